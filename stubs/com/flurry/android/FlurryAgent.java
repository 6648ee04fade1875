package com.flurry.android;

import android.content.Context;

/**
 * Stand-in for the Flurry analytics agent, which can't be had here: sessions open and close and
 * nothing is reported.
 */
public class FlurryAgent {

	/**
	 * Empty here, unlike Flurry's agent, which starts a session and reports it to Flurry.
	 */
	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}
}
