/*
 * setUp runs before every launch: it clears the app's static state, registers a back camera,
 * installs MediaStoreProvider under the media authority, and fills that camera's parameters and
 * camcorder profiles. launch starts the manifest's launcher activity, and deliverStill does the
 * camera's part once the app has asked for a still. Calling setUp again, as a relaunch does,
 * brings back fresh statics, while what the app stored elsewhere stays.
 */
package com.galvaren.iSupr8;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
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
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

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
		// Id 0 is the only camera. Camera.open() with no id opens the first back camera, so both
		// it and the profiles added for camera 0 find this one.
		ShadowCamera.addCameraInfo(0, back);

		// the device's media store and scanner, in place of Robolectric's FakeMediaProvider
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);

		setUpCameraDevice();
	}

	// ---- the camera device: flash with torch, a phone's sizes, camcorder profiles, still delivery

	/**
	 * ShadowCamera keeps one Parameters per camera id from its first open until the test ends, and
	 * every later Camera.open() gets it: so the host opens the back camera once and sets up what the
	 * device reports. The profiles are those of camera 0 for each quality RecordVideo asks for.
	 */
	private static void setUpCameraDevice() {
		Context context = RuntimeEnvironment.getApplication();
		// The flash feature lets the screen show its LED control; ledIsHiddenWithoutFlash turns it
		// off again after setUp.
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		Camera camera = Camera.open(0);
		Camera.Parameters parameters = camera.getParameters();
		// torch is listed so the LED control and RecordVideo can set FLASH_MODE_TORCH; the mode
		// starts as off.
		shadowOf(parameters).setSupportedFlashModes("off", "auto", "on", "torch");
		parameters.setFlashMode("off");
		// These are raw parameter strings in the platform's comma-separated WxH form, which the
		// getSupported...Sizes calls parse.
		parameters.set("preview-size-values", "1920x1080,1280x720,720x480,640x480,320x240,176x144");
		parameters.set("video-size-values", "1920x1080,1280x720,720x480,640x480,320x240,176x144");
		parameters.set("picture-size-values", "3264x2448,2592x1944,2048x1536,1600x1200,1280x720,640x480");
		// setParameters stores these values in the Parameters the shadow keeps, and release frees
		// the camera for the app's own open.
		camera.setParameters(parameters);
		camera.release();

		// Each row is quality, width, height and video bit rate. For example, the 480P row gives
		// 720x480 at 2,000,000 bit/s, the bit rate CameraControlsTest sees in a default recording.
		int[][] qualities = { { CamcorderProfile.QUALITY_LOW, 176, 144, 192000 },
				{ CamcorderProfile.QUALITY_HIGH, 1920, 1080, 17000000 },
				{ CamcorderProfile.QUALITY_480P, 720, 480, 2000000 },
				{ CamcorderProfile.QUALITY_720P, 1280, 720, 12000000 },
				{ CamcorderProfile.QUALITY_1080P, 1920, 1080, 17000000 } };
		// All profiles share the rest: MPEG-4 output, H.264 at 30 frames per second, and AAC audio
		// at 96,000 bit/s, 48,000 Hz, two channels.
		for (int[] q : qualities)
			ShadowCamcorderProfile.addProfile(0, q[0], ShadowCamcorderProfile.createProfile(30, q[0],
					MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, q[3], 30, q[1], q[2],
					MediaRecorder.AudioEncoder.AAC, 96000, 48000, 2));
	}

	/**
	 * The device's side of a still that the app asked of the camera: focus succeeds, then the
	 * compressed picture (a real JPEG) reaches the JPEG callback given to takePicture. Robolectric
	 * keeps the focus callback in ShadowCamera, and the 4-argument takePicture's callbacks in the
	 * framework Camera's fields, and delivers neither.
	 */
	public static void deliverStill(Camera camera) throws IOException {
		// Callers check hasRequestedAutoFocus first, as CameraControlsTest does, so a focus
		// callback is there to receive this.
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		// Null when the app never called takePicture; the call below then throws
		// NullPointerException.
		Camera.PictureCallback jpeg = ReflectionHelpers.getField(camera, "mJpegCallback");
		// The classpath resource /media/still.jpg, which CameraControlsTest compares byte for byte
		// with the saved file.
		try (InputStream in = Host.class.getResourceAsStream("/media/still.jpg")) {
			jpeg.onPictureTaken(in.readAllBytes(), camera);
		}
	}

	/**
	 * A process starts with the app's static state fresh; Robolectric keeps one process for all
	 * tests, so each begins by putting it back.
	 */
	private static void resetApp() {
		try {
			// Each field is looked up by name, so renaming any of them in the app makes this
			// throw, and the test fails with an AssertionError.
			setStatic(VideoDetails.class, "instance", null);
			setStatic(Presets.class, "instance", null);
			setStatic(CameraPreferences.class, "_instance", null);
			setStatic(Purchases.class, "purchases", null);
			setStatic(EasyTracker.class, "instance", null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		// New arrays with only the first slot filled, so changes a test made to the old ones do
		// not carry over.
		Presets.default_presets = new Preset[9];
		Presets.default_presets[0] = Preset.DEFAULT_PRESETS[0];
		FilmStocks.availableFilmStocks = new FilmStock[] { FilmStock.DEFAULT_TRU8_FILMSTOCK, null, null, null,
				null, null, null, null, null };
		PreviewActivity.scrollPosition = -1;
		PreviewActivity.lastIndex = -1;
		IabHelper.forgetPayments();
	}

	private static void setStatic(Class<?> owner, String name, Object value) throws ReflectiveOperationException {
		// getDeclaredField sees only owner's own fields, not inherited ones. set with a null
		// target works for static fields, and a static final one would throw
		// IllegalAccessException.
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/**
	 * Starts the manifest's launcher activity as Android does: create, start, resume, visible.
	 */
	public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
		Context context = RuntimeEnvironment.getApplication();
		// Null when the manifest declares no launcher activity; the next line would then throw.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		// The controller is returned so callers can later pause, stop and destroy the screen, as
		// CameraControlsTest's relaunch does.
		return Robolectric.buildActivity(launcher, intent).setup();
	}
}
