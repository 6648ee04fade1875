/*
 * Static helpers used across the app: string emptiness checks, modal alert dialogs and toasts,
 * dp-to-pixel conversion, great-circle distance, query-string parsing and logging, and Google
 * Analytics event and transaction reporting. No fields are kept, and each method works from its
 * arguments and the singletons it looks up. Dialog and analytics helpers catch and print any
 * exception from showing or sending, so callers never see those failures. Each analytics event
 * sender checks ApplicationConstants.PUBLISH_TO_GOOGLE_ANALYTICS before sending.
 */
package com.galvaren.iSupr8.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.FloatMath;
import android.util.TypedValue;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.galvaren.iSupr8.activities.ApplicationConstants;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;

public class Util
{
	/**
	 * Unlike isEmpty, this treats the literal text "null" as present. Only null and "" return
	 * false.
	 */
	public static boolean notNullOrEmpty(String thisString)
	{
		if(thisString == null)
			return false;
		if(thisString.length() > 0)
			return true;
		return false;
	}

	/**
	 * Treats null, "" and the text "null" in any case ("NULL", "Null") as empty. A string of
	 * spaces is not empty.
	 */
	public static boolean isEmpty(String string)
	{
		if (string == null || string.length() == 0 || string.equalsIgnoreCase("null"))
			return true;
		else
			return false;
	}

	/**
	 * Uses the same emptiness rule as isEmpty(String) but returns "" instead of a flag, so the
	 * result is never null.
	 */
	public static String getBlankOrValue(String string)
	{
		if (string == null || string.length() == 0 || string.equalsIgnoreCase("null"))
			return "";
		else
			return string;
	}

	/**
	 * Returns true when the view has no text, after trying to show an OK dialog with the message.
	 * The result stays true even if the dialog could not be shown, so callers can stop on it
	 * either way.
	 */
	public static boolean isEmpty(Context con, TextView view, String message)
	{
		if (view.getText() == null || view.getText().length() == 0)
		{
			try
			{
				new AlertDialog.Builder(con).setMessage(message).setPositiveButton("OK", null).show();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			return true;
		}
		return false;
	}

	/**
	 * Converts density-independent pixels using the screen's display metrics, then truncates
	 * toward zero. At density 1.5, 10 dp gives 15 px, while 3 dp at density 1.33 gives 3.99 and so
	 * 3.
	 */
	public static int toPixel(Context ctx, int dp)
	{
		Resources r = ctx.getResources();
		int px = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
		return px;
	}

	/**
	 * Follows the same pattern as the TextView check: it shows the message and returns true only
	 * when obj is null.
	 */
	public static boolean isObjectNull(Context con, Object obj, String message)
	{
		if (obj == null)
		{
			try
			{
				new AlertDialog.Builder(con).setMessage(message).setPositiveButton("OK", null).show();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			return true;
		}
		return false;
	}

	/**
	 * The null listener on the OK button means the button just dismisses the dialog.
	 */
	public static void alert(Context con, String message)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(con).setMessage(message);
		alert.setPositiveButton("OK", null);
		try
		{
			alert.create().show();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The OK button is always added. The cancel button is added only when hasCancel is true, and
	 * listener may be null, in which case both buttons just dismiss.
	 */
	public static void alert(Context con, String title, String message, String okText, String cancelTxt, boolean hasCancel, final AlertListener listener)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(con).setTitle(title).setMessage(message);

		alert.setPositiveButton(okText, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				if (listener != null)
					listener.okClicked();
			}
		});

		if (hasCancel)
		{
			alert.setNegativeButton(cancelTxt, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					if (listener != null)
						listener.cancelClicked();
				}
			});
		}
		try
		{
			alert.create().show();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void alert(Context con, String title, String message)
	{
		try
		{
			new AlertDialog.Builder(con).setTitle(title).setMessage(message).setPositiveButton("OK", null).show();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Posting to the main looper lets callers on any thread show a toast, since the toast is
	 * created on the UI thread. The method returns before the toast appears.
	 */
	public static void say(final Context applicationContext, final String text)
	{
		Handler mHandler = new Handler(Looper.getMainLooper());
		mHandler.post(new Runnable()
		{
			public void run()
			{
				try
				{
					Toast.makeText(applicationContext, text, Toast.LENGTH_SHORT).show();
				}
				catch (Exception e)
				{
					Logger.logE("Util", e.getMessage());
				}
			}
		});
	}

	/**
	 * Uses the spherical law of cosines: t1 + t2 + t3 expands to cos(lat1)cos(lat2)cos(lng1 −
	 * lng2) + sin(lat1)sin(lat2), the cosine of the central angle, which acos turns into radians
	 * and the radius turns into meters. Inputs are degrees, and dividing by pk (degrees per
	 * radian) converts them. Two equator points one degree of longitude apart give cos(1°), an
	 * angle of about 0.01745 rad and a distance of about 111 km.
	 */
	public static double getDistance(float lat1, float lng1, float lat2, float lng2)
	{
		double earthRadius = 6366000; // meters
		float pk = (float) (180 / Math.PI);

		float a1 = lat1 / pk;
		float a2 = lng1 / pk;
		float b1 = lat2 / pk;
		float b2 = lng2 / pk;

		float t1 = FloatMath.cos(a1) * FloatMath.cos(a2) * FloatMath.cos(b1) * FloatMath.cos(b2);
		float t2 = FloatMath.cos(a1) * FloatMath.sin(a2) * FloatMath.cos(b1) * FloatMath.sin(b2);
		float t3 = FloatMath.sin(a1) * FloatMath.sin(b1);
		// Rounding can push the sum just past 1 for the same point, where acos gives NaN.
		double tt = Math.acos(Math.min(1, t1 + t2 + t3));

		return earthRadius * tt;
	}

	/**
	 * Narrows to float before computing, so double inputs get only float precision. The result is
	 * boxed.
	 */
	public static Double getDistance(double lat1, double lng1, double lat2, double lng2)
	{
		return getDistance((float) lat1, (float) lng1, (float) lat2, (float) lng2);
	}

	/**
	 * Splits on & and then on =, keeping only pieces with exactly one name and one value, so
	 * "a=1&b&c=x=y" yields just a→1. Values are URL-decoded ("a+b" becomes "a b") but names are
	 * not, and a repeated name keeps its last value. An empty string gives an empty map.
	 */
	public static HashMap<String, String> splitParameters(String params)
	{
		HashMap<String, String> values = new HashMap<String, String>();
		String[] paramArray = params.split("&");
		for(int i = 0; i < paramArray.length; i++)
		{
			String[] nameValue = paramArray[i].split("=");
			if (nameValue != null & nameValue.length == 2){
				values.put(nameValue[0], URLDecoder.decode(nameValue[1]));
			}
		}
		return values;
	}

	/**
	 * Logs each entry at debug level in the HashMap's iteration order, which is unspecified.
	 */
	public static void printHashMap(String tag, HashMap<String, String> map)
	{
		Iterator<String> it = map.keySet().iterator();
		while (it.hasNext())
		{
			String key = it.next().toString();
			String value = map.get(key).toString();
			Logger.logD(tag, "KEY:" + key + "   VALUE: " + value);
		}
	}

	/*** GOOGLE ANALYTICS *******************************/
	public static void publishGAPurchaseSuccessEvent(Context ctx)
	{
		// The flag is read on every call, so turning it off stops all of the event methods from
		// sending. Category, action and label differ per method, and the value is always 0.
		try
		{
			if (ApplicationConstants.PUBLISH_TO_GOOGLE_ANALYTICS)
			{
				EasyTracker easyTracker = EasyTracker.getInstance(ctx);
				easyTracker.send(MapBuilder.createEvent("IAP",
					"Purchase",
					"Success",
					0L).build());
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	public static void publishGAPurchaseFailEvent(Context ctx)
	{
		try
		{
			if (ApplicationConstants.PUBLISH_TO_GOOGLE_ANALYTICS)
			{
				EasyTracker easyTracker = EasyTracker.getInstance(ctx);
				easyTracker.send(MapBuilder.createEvent("IAP",
					"Purchase",
					"Fail",
					0L).build());
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	/**
	 * Recording events use category "FilmDev" and action "Recording", and the label marks Start,
	 * Complete or Fail.
	 */
	public static void publishGARecordingStartEvent(Context ctx)
	{
		try
		{
			if (ApplicationConstants.PUBLISH_TO_GOOGLE_ANALYTICS)
			{
				EasyTracker easyTracker = EasyTracker.getInstance(ctx);
				easyTracker.send(MapBuilder.createEvent("FilmDev",
					"Recording",
					"Start",
					0L).build());
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	public static void publishGARecordingCompleteEvent(Context ctx)
	{
		try
		{
			if (ApplicationConstants.PUBLISH_TO_GOOGLE_ANALYTICS)
			{
				EasyTracker easyTracker = EasyTracker.getInstance(ctx);
				easyTracker.send(MapBuilder.createEvent("FilmDev",
					"Recording",
					"Complete",
					0L).build());
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	public static void publishGARecordingFailEvent(Context ctx)
	{
		try
		{
			if (ApplicationConstants.PUBLISH_TO_GOOGLE_ANALYTICS)
			{
				EasyTracker easyTracker = EasyTracker.getInstance(ctx);
				easyTracker.send(MapBuilder.createEvent("FilmDev",
					"Recording",
					"Fail",
					0L).build());
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	/**
	 * Development events share category "FilmDev" with recording events and differ only in action.
	 */
	public static void publishGADevStartEvent(Context ctx)
	{
		try
		{
			if (ApplicationConstants.PUBLISH_TO_GOOGLE_ANALYTICS)
			{
				EasyTracker easyTracker = EasyTracker.getInstance(ctx);
				easyTracker.send(MapBuilder.createEvent("FilmDev",
					"Development",
					"Start",
					0L).build());
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	public static void publishGADevCompleteEvent(Context ctx)
	{
		try
		{
			if (ApplicationConstants.PUBLISH_TO_GOOGLE_ANALYTICS)
			{
				EasyTracker easyTracker = EasyTracker.getInstance(ctx);
				easyTracker.send(MapBuilder.createEvent("FilmDev",
					"Development",
					"Complete",
					0L).build());
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	public static void publishGADevFailEvent(Context ctx)
	{
		try
		{
			if (ApplicationConstants.PUBLISH_TO_GOOGLE_ANALYTICS)
			{
				EasyTracker easyTracker = EasyTracker.getInstance(ctx);
				easyTracker.send(MapBuilder.createEvent("FilmDev",
					"Development",
					"Fail",
					0L).build());
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Unlike the event methods, this sends a transaction without checking
	 * PUBLISH_TO_GOOGLE_ANALYTICS. The amounts are passed through unchanged, and any failure is
	 * printed and swallowed.
	 */
	public static void publishTransaction(Context ctx,
	  String transactionId,
	  String affId,
	  double orderRevenue,
	  double tax,
	  double shipping,
	  String currencycode){
		try{

			EasyTracker easyTracker = EasyTracker.getInstance(ctx);

			easyTracker.send(MapBuilder.createTransaction(
			  transactionId, // (String) Transaction ID
			  affId, // (String) Affiliation
			  orderRevenue, // (Double) Order revenue
			  tax, // (Double) Tax
			  shipping, // (Double) Shipping
			  currencycode // (String) Currency code
			).build()
			);
		}
		catch (Exception ex){
			ex.printStackTrace();
		}
	}
}
