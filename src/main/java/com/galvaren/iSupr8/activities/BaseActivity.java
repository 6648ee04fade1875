/*
 * Base activity that lifts StrictMode's main-thread checks for each subclass by installing a
 * permit-all thread policy. It also offers logging shortcuts that forward to Logger, and the
 * one-argument forms tag messages with getLocalClassName().
 */
package com.galvaren.iSupr8.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.StrictMode;

import com.galvaren.iSupr8.util.Logger;

public class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Installed after super.onCreate, so subclasses that call super first may do disk or
		// network work on the main thread without penalties.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
	}
	
	public void logD(String msg) {
		Logger.logD(getLocalClassName(), msg);
	}
	
	public void logD(String tag, String msg) {
		Logger.logD(tag, msg);
	}
	
	public void logW(String msg) {
		Logger.logW(getLocalClassName(), msg);
	}
	
	public void logW(String tag, String msg) {
		Logger.logW(tag, msg);
	}
	
	public void logI(String msg) {
		Logger.logI(getLocalClassName(), msg);
	}
	
	public void logI(String tag, String msg) {
		Logger.logI(tag, msg);
	}
	
	public void logE(String msg) {
		Logger.logE(getLocalClassName(), msg);
	}
	
	public void logE(String tag, String msg) {
		Logger.logE(tag, msg);
	}
	
	public void logV(String msg) {
		Logger.logV(getLocalClassName(), msg);
	}
	
	public void logV(String tag, String msg) {
		Logger.logV(tag, msg);
	}

}
