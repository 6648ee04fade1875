package com.galvaren.iSupr8;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.provider.MediaStore;

import com.galvaren.iSupr8.activities.CameraPreferences;
import com.galvaren.iSupr8.host.MediaStoreProvider;
import com.galvaren.iSupr8.iap.Purchases;
import com.galvaren.iSupr8.iap.util.IabHelper;
import com.galvaren.iSupr8.model.FilmStock;
import com.galvaren.iSupr8.model.FilmStocks;
import com.galvaren.iSupr8.model.Preset;
import com.galvaren.iSupr8.model.Presets;
import com.galvaren.iSupr8.model.VideoDetails;
import com.galvaren.iSupr8.preview.PreviewActivity;
import com.google.analytics.tracking.android.EasyTracker;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;

/**
 * The host's part, shared by the start command and the tests: what a device gives the app and
 * Robolectric does not.
 */
public final class Host {

	private Host() {
	}

	public static void setUp() {
		resetApp();

		// the device's back camera
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);

		// the device's media store and scanner, in place of Robolectric's FakeMediaProvider
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
	}

	/**
	 * A process starts with the app's static state fresh; Robolectric keeps one process for all
	 * tests, so each begins by putting it back.
	 */
	private static void resetApp() {
		try {
			setStatic(VideoDetails.class, "instance", null);
			setStatic(Presets.class, "instance", null);
			setStatic(CameraPreferences.class, "_instance", null);
			setStatic(Purchases.class, "purchases", null);
			setStatic(EasyTracker.class, "instance", null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		Presets.default_presets = new Preset[9];
		Presets.default_presets[0] = Preset.DEFAULT_PRESETS[0];
		FilmStocks.availableFilmStocks = new FilmStock[] { FilmStock.DEFAULT_TRU8_FILMSTOCK, null, null, null,
				null, null, null, null, null };
		PreviewActivity.scrollPosition = -1;
		PreviewActivity.lastIndex = -1;
		IabHelper.forgetPayments();
	}

	private static void setStatic(Class<?> owner, String name, Object value) throws ReflectiveOperationException {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/**
	 * Starts the manifest's launcher activity as Android does: create, start, resume, visible.
	 */
	public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		return Robolectric.buildActivity(launcher, intent).setup();
	}
}
