package appRater;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Stand-in for the AppRater rating prompt library, which can't be had here. It counts app launches
 * and developments in preferences and, once either passes its threshold, asks the user to rate the
 * app: Rate opens the app's store page, Later starts the counts again, Never stops asking.
 */
public class AppRater {

	private static final String PREFS = "apprater";
	private static final int LAUNCHES_UNTIL_PROMPT = 7;
	private static final int DEVELOPS_UNTIL_PROMPT = 3;

	/**
	 * developed is true when the app comes back from a development, false for an app launch.
	 */
	public static void app_launched(Context context, boolean developed) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs.getBoolean("dontshowagain", false))
			return;

		String key = developed ? "develop_count" : "launch_count";
		prefs.edit().putLong(key, prefs.getLong(key, 0) + 1).commit();

		if (prefs.getLong("launch_count", 0) >= LAUNCHES_UNTIL_PROMPT
				|| prefs.getLong("develop_count", 0) >= DEVELOPS_UNTIL_PROMPT)
			showRateDialog(context, prefs);
	}

	private static void showRateDialog(final Context context, final SharedPreferences prefs) {
		new AlertDialog.Builder(context)
				.setTitle("Rate iSupr8")
				.setMessage("If you enjoy iSupr8, please take a moment to rate it. Thanks for your support!")
				.setPositiveButton("Rate iSupr8", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean("dontshowagain", true).commit();
						context.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + context.getPackageName())));
					}
				})
				.setNeutralButton("Remind me later", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putLong("launch_count", 0).putLong("develop_count", 0).commit();
					}
				})
				.setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean("dontshowagain", true).commit();
					}
				})
				.show();
	}
}
