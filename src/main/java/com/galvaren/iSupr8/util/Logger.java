/*
 * Each method calls enabled() on every log, so the current value of C.gb(C.KEYS.ENABLE_LOGS)
 * decides each time, not a value read once. The five methods differ only in the Log level they
 * write: debug, info, warning, error or verbose.
 */
package com.galvaren.iSupr8.util;

import android.util.Log;

import com.galvaren.iSupr8.C;

/**
 * Writes to android.util.Log while C.KEYS.ENABLE_LOGS is on. Callers often pass e.getMessage(),
 * which may be null, so a null message is logged as "null".
 */
public class Logger {

	private static boolean enabled() {
		return C.gb(C.KEYS.ENABLE_LOGS);
	}

	public static void logD(String tag, String msg) {
		if (enabled())
			Log.d(tag, String.valueOf(msg));
	}

	public static void logI(String tag, String msg) {
		if (enabled())
			Log.i(tag, String.valueOf(msg));
	}

	public static void logW(String tag, String msg) {
		if (enabled())
			Log.w(tag, String.valueOf(msg));
	}

	public static void logE(String tag, String msg) {
		if (enabled())
			Log.e(tag, String.valueOf(msg));
	}

	public static void logV(String tag, String msg) {
		if (enabled())
			Log.v(tag, String.valueOf(msg));
	}
}
