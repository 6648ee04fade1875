/*
 * Launches the app through Host and drives the camera screen by its real click handlers. Results
 * are checked through Robolectric shadows: a drawable's resource id, the camera's flash mode, the
 * recorder's state and size, toasts and started intents. Helpers read ISupr8Activity's camera and
 * recordVideo fields and RecordVideo's mediaRecorder by name through reflection, so renaming those
 * fields breaks these tests. launch and relaunch share controller and activity. relaunch tears the
 * old screen down and runs Host.setUp again, so what the app stored survives while its statics
 * start over.
 */
package com.galvaren.iSupr8.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galvaren.iSupr8.C;
import com.galvaren.iSupr8.CustomSurfaceview;
import com.galvaren.iSupr8.Host;
import com.galvaren.iSupr8.R;
import com.galvaren.iSupr8.preview.PreviewActivity;
import com.galvaren.iSupr8.util.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/** The camera screen's controls, tapped as a user taps them. */
@RunWith(RobolectricTestRunner.class)
public class CameraControlsTest {

	private ActivityController<? extends Activity> controller;
	private ISupr8Activity activity;

	@Before
	public void setUp() throws Exception {
		// Runs before each test, so every test starts with fresh statics and the full camera
		// device. Tests that change the device, such as ledIsHiddenWithoutFlash and the profile
		// tests, do so after this and before launch.
		Host.setUp();
	}

	private void launch() throws Exception {
		controller = launchCameraScreen();
		// The cast holds only while the manifest's launcher is ISupr8Activity.
		activity = (ISupr8Activity) controller.get();
	}

	static ActivityController<? extends Activity> launchCameraScreen() throws Exception {
		ActivityController<? extends Activity> controller = Host.launch();
		// the preview is sized and shown a second after resume
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		return controller;
	}

	/** A new launch in a new process: the stored preferences stay, the app's statics start fresh. */
	private void relaunch() throws Exception {
		// The old screen goes through pause, stop and destroy first, so its own teardown runs
		// before Host.setUp and the new launch.
		controller.pause().stop().destroy();
		Host.setUp();
		launch();
	}

	private void tap(int id) {
		// performClick runs the view's click listener at once, without touch events.
		activity.findViewById(id).performClick();
	}

	static boolean shows(Drawable drawable, int res) {
		// Returns false rather than throwing for a missing drawable, so an unset image fails the
		// assertTrue. The resource id comes from the shadow's record of how the drawable was
		// created.
		return drawable != null && shadowOf(drawable).getCreatedFromResId() == res;
	}

	/** The camera the screen holds (Robolectric keeps no list of opened cameras). */
	static Camera camera(Activity activity) {
		// Reads whatever camera the activity holds now; after a still it holds a new one, which
		// recInStillModeWritesTheJpegAndRecWorksAgain checks.
		return ReflectionHelpers.getField(activity, "camera");
	}

	/** The recorder of the screen's recording (ShadowMediaRecorder keeps no list of recorders). */
	static ShadowMediaRecorder recorder(Activity activity) {
		// Valid only while recording: stopRecording sets mediaRecorder to null, so the recording
		// test keeps this shadow from before the stop.
		MediaRecorder recorder = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "recordVideo"),
				"mediaRecorder");
		return shadowOf(recorder);
	}

	/** Taps the preview twice, as a user opens the full-screen camera, and returns the intent sent. */
	static Intent tapPreviewTwice(Activity activity) {
		ViewGroup viewfinder = (ViewGroup) activity.findViewById(R.id.contie);
		// Every CustomSurfaceview child gets two clicks; the result is null if they started
		// nothing.
		for (int i = 0; i < viewfinder.getChildCount(); i++)
			if (viewfinder.getChildAt(i) instanceof CustomSurfaceview) {
				viewfinder.getChildAt(i).performClick();
				viewfinder.getChildAt(i).performClick();
			}
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void ledTurnsTheTorchOnAndOff() throws Exception {
		launch();
		View led = activity.findViewById(R.id.ledon);
		assertEquals(View.VISIBLE, led.getVisibility());

		tap(R.id.ledon);
		assertTrue(shows(led.getBackground(), R.drawable.ledon3));
		// ShadowCamera keeps one Parameters per camera id, so this reads what the tap set.
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera(activity).getParameters().getFlashMode());

		tap(R.id.ledon);
		assertTrue(shows(led.getBackground(), R.drawable.ledoff3));
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera(activity).getParameters().getFlashMode());
	}

	@Test
	public void ledIsHiddenWithoutFlash() throws Exception {
		// Set after Host.setUp and before launch, so the screen starts without the flash feature.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
		launch();
		// INVISIBLE, not GONE, so the control still takes its place in the layout.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.ledon).getVisibility());
	}

	@Test
	public void modeSwitchesAndIsRememberedAcrossLaunches() throws Exception {
		launch();
		ImageView mode = (ImageView) activity.findViewById(R.id.imageframes);
		assertTrue(shows(mode.getDrawable(), R.drawable.mode_video));
		tap(R.id.framerate);
		assertTrue(shows(mode.getDrawable(), R.drawable.mode_still));

		// Still mode survives a new process, so it is stored, not held in a static.
		relaunch();
		mode = (ImageView) activity.findViewById(R.id.imageframes);
		assertTrue(shows(mode.getDrawable(), R.drawable.mode_still));
		tap(R.id.framerate);
		assertTrue(shows(mode.getDrawable(), R.drawable.mode_video));
	}

	@Test
	public void qualityCyclesIsRememberedAndResizesTheCapture() throws Exception {
		launch();
		tap(R.id.mediumImage);
		assertTrue(shows(((ImageView) activity.findViewById(R.id.mediumImage)).getDrawable(),
				R.drawable.quality_medium));

		relaunch();
		assertTrue(shows(((ImageView) activity.findViewById(R.id.mediumImage)).getDrawable(),
				R.drawable.quality_medium));
		// One more tap, after the relaunch kept medium, selects the 1080p quality. The double
		// tap's intent carries it as the enum's ordinal with a 1920x1080 size, matching Host's
		// 1080P row.
		tap(R.id.qualitybg);
		Intent large = tapPreviewTwice(activity);
		assertEquals(CameraPreferences.QualityType.QUALITY_TYPE_HIGH1080.ordinal(),
				large.getIntExtra("iSupr8_vid_quality", -1));
		assertEquals(1920, large.getIntExtra("VIDEO_WIDTH", 0));
		assertEquals(1080, large.getIntExtra("VIDEO_HEIGHT", 0));
	}

	@Test
	public void infoShowsTheOverlayAndTheThirdClickHidesIt() throws Exception {
		launch();
		ViewGroup main = (ViewGroup) activity.findViewById(R.id.mainView);
		// The overlay is taken to be the last child of mainView, so a view added after it would be
		// checked instead.
		View overlay = main.getChildAt(main.getChildCount() - 1);
		assertEquals(View.INVISIBLE, overlay.getVisibility());

		tap(R.id.info);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		tap(R.id.info);
		assertEquals(View.INVISIBLE, overlay.getVisibility());

		// With the overlay shown, a tap on another control both hides it and does its own job,
		// here switching to still mode.
		tap(R.id.info);
		tap(R.id.framerate);
		assertEquals(View.INVISIBLE, overlay.getVisibility());
		assertTrue(shows(((ImageView) activity.findViewById(R.id.imageframes)).getDrawable(), R.drawable.mode_still));
	}

	@Test
	public void recRecordsIntoTheUndevelopedFolderAndOpensTheGallery() throws Exception {
		launch();
		View led = activity.findViewById(R.id.recLed);
		ImageView viewfinder = (ImageView) activity.findViewById(R.id.imgVViewFinder);

		tap(R.id.rec);
		// Idles the looper so work the tap posted has run before the recorder is read.
		ShadowLooper.idleMainLooper();
		ShadowMediaRecorder recorder = recorder(activity);
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
		File file = new File(recorder.getOutputPath());
		assertEquals(FileUtils.createPublicUndevelopedFileDir(), file.getParentFile());
		// The name is C.gs(C.KEYS.ISUPR8_PATH_NAME), followed by the 36 characters of a UUID's
		// string form and .mp4, as RecordVideo builds it.
		assertTrue(file.getName().matches(C.gs(C.KEYS.ISUPR8_PATH_NAME) + "[-0-9a-f]{36}\\.mp4"));
		// 640x480 at 30 comes from the screen's own settings. 2,000,000 is the bit rate of Host's
		// 480P profile alone, so the default quality uses the QUALITY_480P profile.
		assertEquals(640, recorder.getVideoWidth());
		assertEquals(480, recorder.getVideoHeight());
		assertEquals(30, recorder.getVideoFrameRate());
		assertEquals(2000000, recorder.getVideoEncodingBitRate());
		assertTrue(shows(led.getBackground(), R.drawable.recordled_flash));
		assertTrue(shows(viewfinder.getDrawable(), R.drawable.vf_vid_recording));

		tap(R.id.rec);
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
		assertTrue(shows(led.getBackground(), R.drawable.recordled_dull));
		assertTrue(shadowOf(camera(activity)).isPreviewing());
		// The gallery is not opened at once; 750 ms of looper time is enough for the delayed
		// start.
		assertNull(shadowOf(activity).getNextStartedActivity());
		ShadowLooper.idleMainLooper(750, TimeUnit.MILLISECONDS);
		assertEquals(PreviewActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aFailingRecordingStartSaysSoAndRestoresTheIdleScreen() throws Exception {
		launch();
		// Profiles are removed only after launch, so the screen comes up normally and only the
		// recording start fails.
		ShadowCamcorderProfile.reset();

		tap(R.id.rec);
		ShadowLooper.idleMainLooper();
		// This is RecordVideo's catch message; the screen must then look idle again, with the
		// preview still running.
		assertEquals("There was a problem with recording, try to change shooting mode", ShadowToast.getTextOfLatestToast());
		assertTrue(shows(activity.findViewById(R.id.recLed).getBackground(), R.drawable.recordled_dull));
		assertTrue(shows(((ImageView) activity.findViewById(R.id.imgVViewFinder)).getDrawable(), R.drawable.vf_off));
		assertTrue(shadowOf(camera(activity)).isPreviewing());
	}

	@Test
	public void recInStillModeWritesTheJpegAndRecWorksAgain() throws Exception {
		launch();
		tap(R.id.framerate);
		Camera camera = camera(activity);

		tap(R.id.rec);
		// In still mode a rec tap first asks for focus; Host.deliverStill then plays the camera's
		// reply.
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());
		Host.deliverStill(camera);
		File[] files = FileUtils.createPublicUndevelopedFileDir().listFiles();
		// Exactly one file is expected, so the folder must be empty when the test begins.
		assertEquals(1, files.length);
		assertTrue(files[0].getName().matches(C.gs(C.KEYS.ISUPR8_PATH_NAME) + "[-0-9a-f]{36}\\.jpg"));
		// Byte for byte the resource deliverStill sent, read by a path relative to the working
		// directory.
		assertArrayEquals(Files.readAllBytes(new File("src/test/resources/media/still.jpg").toPath()),
				Files.readAllBytes(files[0].toPath()));

		Camera reopened = camera(activity);
		// After the still the screen holds a different camera, and a second rec tap asks it for
		// focus.
		assertNotSame(camera, reopened);
		assertTrue(activity.findViewById(R.id.rec).isEnabled());
		tap(R.id.rec);
		assertTrue(shadowOf(reopened).hasRequestedAutoFocus());
	}

	@Test
	public void withoutA1080pProfileQualityCyclesLowMediumHighAndRecordsWithTheLowProfile() throws Exception {
		// Only LOW and HIGH exist, both 640x480, with bit rates of 1000 + quality, so the
		// recorder's bit rate tells which profile was used: 1000 for QUALITY_LOW (0), 1001 for
		// QUALITY_HIGH (1).
		ShadowCamcorderProfile.reset();
		for (int quality : new int[] { CamcorderProfile.QUALITY_LOW, CamcorderProfile.QUALITY_HIGH })
			ShadowCamcorderProfile.addProfile(0, quality, ShadowCamcorderProfile.createProfile(30, quality,
					MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 1000 + quality, 30, 640, 480,
					MediaRecorder.AudioEncoder.AAC, 96000, 48000, 2));
		launch();
		ImageView quality = (ImageView) activity.findViewById(R.id.mediumImage);
		// Without a 1080p profile the screen starts at low and cycles through three states:
		// medium, high, low.
		assertTrue(shows(quality.getDrawable(), R.drawable.quality_low));
		for (int image : new int[] { R.drawable.quality_medium, R.drawable.quality_high, R.drawable.quality_low }) {
			tap(R.id.mediumImage);
			assertTrue(shows(quality.getDrawable(), image));
		}

		tap(R.id.rec);
		ShadowLooper.idleMainLooper();
		// Back at low, the recording used the QUALITY_LOW profile.
		assertEquals(1000 + CamcorderProfile.QUALITY_LOW, recorder(activity).getVideoEncodingBitRate());
		assertEquals(640, recorder(activity).getVideoWidth());
	}
}
