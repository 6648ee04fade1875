/*
 * Robolectric tests for LargeCameraActivity, reached the way a user reaches it. The camera screen
 * is launched and, for stills, switched by its framerate button. Its preview is tapped twice, the
 * small screen is paused and stopped, and the returned intent starts the large screen. Tests then
 * tap views by id and read the ShadowMediaRecorder, the Camera parameters and the next started
 * activity. HeldCamera lets a test make Camera.open fail at any chosen moment.
 */
package com.galvaren.iSupr8.activities;

import static com.galvaren.iSupr8.activities.CameraControlsTest.camera;
import static com.galvaren.iSupr8.activities.CameraControlsTest.launchCameraScreen;
import static com.galvaren.iSupr8.activities.CameraControlsTest.recorder;
import static com.galvaren.iSupr8.activities.CameraControlsTest.shows;
import static com.galvaren.iSupr8.activities.CameraControlsTest.tapPreviewTwice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.view.View;

import com.galvaren.iSupr8.Host;
import com.galvaren.iSupr8.R;
import com.galvaren.iSupr8.activities.CameraPreferences.QualityType;
import com.galvaren.iSupr8.preview.PreviewActivity;
import com.galvaren.iSupr8.util.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.util.concurrent.TimeUnit;

/** The full-screen camera, opened by two taps on the camera screen's preview. */
@RunWith(RobolectricTestRunner.class)
public class LargeCameraTest {

	private ActivityController<? extends Activity> screen;
	private Intent intent;
	private ActivityController<LargeCameraActivity> largeScreen;
	private LargeCameraActivity large;

	/** The device's camera, which another app may hold: then Camera.open fails. */
	@Implements(Camera.class)
	public static class HeldCamera extends ShadowCamera {
		/**
		 * The flag is static so the test and the shadow share it. setUp resets it, so a failing
		 * flag never reaches the next test.
		 */
		static boolean held;

		@Implementation
		protected static Camera open() {
			// While held, open throws instead of returning a camera, so the code under test meets
			// a failure it must survive.
			if (held)
				throw new RuntimeException("Fail to connect to camera service");
			// When not held, open falls through to Robolectric's normal camera shadow.
			return ShadowCamera.open();
		}
	}

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		HeldCamera.held = false;
	}

	/**
	 * open fills the four fields in the order later helpers need them: screen, intent,
	 * largeScreen, then large.
	 */
	private void open(boolean still) throws Exception {
		screen = launchCameraScreen();
		if (still)
			screen.get().findViewById(R.id.framerate).performClick();
		intent = tapPreviewTwice(screen.get());
		// The small screen is stopped before the large one is built, following the lifecycle
		// Android drives when one activity covers another.
		screen.pause().stop();
		// setup runs create, start and resume, so the large screen can be tapped at once.
		largeScreen = Robolectric.buildActivity(LargeCameraActivity.class, intent).setup();
		large = largeScreen.get();
	}

	private void tap(int id) {
		large.findViewById(id).performClick();
	}

	private String nextStarted() {
		Intent next = shadowOf(large).getNextStartedActivity();
		// Returns null when nothing was started, so a test can assert that no activity followed.
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void previewTapsOpenItAndRecRecordsThenOpensTheGallery() throws Exception {
		open(false);
		assertEquals(LargeCameraActivity.class.getName(), intent.getComponent().getClassName());
		// The extras carry the small screen's defaults: 640x480 at 30 fps, STILL false, and the
		// two qualities as enum ordinals. Reordering QualityType changes these expected numbers.
		assertEquals(30, intent.getIntExtra("FRAMERATE", 0));
		assertEquals(480, intent.getIntExtra("VIDEO_HEIGHT", 0));
		assertEquals(640, intent.getIntExtra("VIDEO_WIDTH", 0));
		assertFalse(intent.getBooleanExtra("STILL", true));
		assertEquals(QualityType.QUALITY_TYPE_LOW480.ordinal(), intent.getIntExtra("iSupr8_vid_quality", -1));
		assertEquals(QualityType.QUALITY_TYPE_HIGH.ordinal(), intent.getIntExtra("iSupr8_pic_quality", -1));

		tap(R.id.rec);
		ShadowMediaRecorder recorder = recorder(large);
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
		assertEquals(640, recorder.getVideoWidth());
		assertEquals(480, recorder.getVideoHeight());
		assertEquals(30, recorder.getVideoFrameRate());
		// A second tap straight after the first leaves the recorder recording. Only after 1500 ms
		// of looper time does the third tap stop and release it.
		tap(R.id.rec);
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());

		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		tap(R.id.rec);
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
		// Stopping a recording opens PreviewActivity and finishes the large screen.
		assertEquals(PreviewActivity.class.getName(), nextStarted());
		assertTrue(large.isFinishing());
	}

	@Test
	public void stillModeTakesAStill() throws Exception {
		open(true);
		// Clicking framerate before the double tap is what sets STILL true in the intent.
		assertTrue(intent.getBooleanExtra("STILL", false));
		Camera camera = camera(large);

		tap(R.id.rec);
		// In still mode, tapping rec sets the picture width to 3264. Host.deliverStill then
		// completes the capture, and exactly one file must appear in the undeveloped folder.
		assertEquals(3264, camera.getParameters().getPictureSize().width);
		Host.deliverStill(camera);
		assertEquals(1, FileUtils.createPublicUndevelopedFileDir().list().length);
		assertEquals(PreviewActivity.class.getName(), nextStarted());
	}

	@Test
	public void ledTogglesTheTorchAndBackStopsARecordingAndReturns() throws Exception {
		open(false);
		View led = large.findViewById(R.id.ledon);
		tap(R.id.ledon);
		assertTrue(shows(led.getBackground(), R.drawable.ledon3));
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera(large).getParameters().getFlashMode());
		tap(R.id.ledon);
		assertTrue(shows(led.getBackground(), R.drawable.ledoff3));
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera(large).getParameters().getFlashMode());

		tap(R.id.rec);
		ShadowMediaRecorder recorder = recorder(large);
		// Back during a recording releases the recorder, finishes the screen and, unlike stopping
		// with rec, starts no gallery.
		tap(R.id.back);
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
		assertTrue(large.isFinishing());
		assertNull(nextStarted());

		// After the large screen has finished, the resumed camera screen must hold a camera that
		// is not released.
		screen.restart().resume();
		assertFalse(shadowOf(camera(screen.get())).isReleased());
	}

	@Test
	@Config(shadows = HeldCamera.class)
	public void withTheCameraHeldElsewhereItStaysOpenAndAStoppedRecordingOpensTheGallery() throws Exception {
		open(false);
		// The flag is set only after open, so the first launch got a camera. The pause and resume
		// that follow make the activity try again and fail, which leaves it with no camera.
		HeldCamera.held = true;
		largeScreen.pause().resume();
		assertNull(camera(large));
		// surfaceCreated and the LED tap are made with no camera. The test passes here only if
		// neither throws.
		large.surfaceCreated(((SurfaceView) large.findViewById(R.id.cameraView)).getHolder());
		tap(R.id.ledon);

		// The camera is free again so rec can start recording. It is held again before the stop,
		// so stopping must still release the recorder and open the gallery while Camera.open is
		// failing.
		HeldCamera.held = false;
		tap(R.id.rec);
		ShadowMediaRecorder recorder = recorder(large);
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		HeldCamera.held = true;
		tap(R.id.rec);
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
		assertEquals(PreviewActivity.class.getName(), nextStarted());
		assertTrue(large.isFinishing());
	}
}
