/*
 * Brackets each started activity with a FlurryAgent session, opened in onStart and ended in
 * onStop, and checks C.gb(C.KEYS.ENABLE_FLURRY) on every call. The static helpers let other code
 * open and close a session for any context. Screens with an ad view call onStartWithAppCircle from
 * their own onStart.
 */
package com.galvaren.iSupr8.activities;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.flurry.android.FlurryAgent;
import com.galvaren.iSupr8.C;

/**
 * Opens a Flurry session while the activity is started, when C.KEYS.ENABLE_FLURRY is on.
 */
public class FlurryActivity extends BaseActivity {

	public static void startFlurry(Context context) {
		if (C.gb(C.KEYS.ENABLE_FLURRY))
			FlurryAgent.onStartSession(context, C.gs(C.KEYS.FLURRY_APP_ID));
	}

	public static void stopFlurry(Context context) {
		if (C.gb(C.KEYS.ENABLE_FLURRY))
			FlurryAgent.onEndSession(context);
	}

	@Override
	protected void onStart() {
		super.onStart();
		startFlurry(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		stopFlurry(this);
	}

	/**
	 * Takes the place of onStart for screens with an ad view: the Activity's own onStart, the
	 * session, and the ad view shown only while C.KEYS.SHOW_ADS is on.
	 */
	protected void onStartWithAppCircle(Activity activity, View adView) {
		// super here is BaseActivity's onStart, so this class's onStart, which would open a second
		// session, is skipped.
		super.onStart();
		startFlurry(activity);
		if (adView != null)
			adView.setVisibility(C.gb(C.KEYS.SHOW_ADS) ? View.VISIBLE : View.GONE);
	}
}
