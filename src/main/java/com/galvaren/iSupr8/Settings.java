/*
 * Keeps one shared Settings object: the first getInstance call creates it and runs loadSettings,
 * which stores the context only if default shared preferences are found and otherwise shows a
 * message through Util.
 */
package com.galvaren.iSupr8;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galvaren.iSupr8.util.Util;

public class Settings {
	
	static private Settings instance = null;
	/**
	 * Stays null until loadSettings finds preferences, and setWho needs it set.
	 */
	private Context context; 

	
	/**
	 * Later calls ignore their context argument and return the first instance.
	 */
	public static Settings getInstance(Context context){
		if(instance == null){
			instance = new Settings();
			instance.loadSettings(context);
		}
		return instance; 
	}
	

	public void loadSettings(Context context){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		if(sp != null){
			this.context = context;  
		}else{
			Util.say(context,"Could not load iSupr8 settings.");
		}
	}
	

	public int getWho(){
		return 0; 
	}
	
	public void setWho(int who){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
	 	SharedPreferences.Editor editor = sp.edit();
	    editor.commit();		
	}
	
}
