package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Analytics v3's EasyTracker, which can't be had here: it keeps the hits it is
 * sent, in order, and sends nothing.
 */
public class EasyTracker {

	private static EasyTracker instance = null;

	private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

	public static synchronized EasyTracker getInstance(Context context) {
		if (instance == null)
			instance = new EasyTracker();
		return instance;
	}

	/**
	 * Records the activity as a screen view, as EasyTracker's automatic activity tracking does.
	 */
	public void activityStart(Activity activity) {
		send(MapBuilder.createAppView().set("screenName", activity.getClass().getName()).build());
	}

	/**
	 * It is empty here, though the library's EasyTracker uses this call in its automatic activity
	 * and session tracking.
	 */
	public void activityStop(Activity activity) {
	}

	public synchronized void send(Map<String, String> hit) {
		hits.add(hit);
	}

	public synchronized List<Map<String, String>> getHits() {
		return new ArrayList<Map<String, String>>(hits);
	}
}
