/*
 * Runs a landscape, full-screen capture screen with a live camera preview, where the record button
 * either takes a still through TakePhoto or records video through RecordVideo and then moves on to
 * PreviewActivity. Frame rate, size, qualities and still mode arrive as intent extras in onCreate.
 * The single camera field is opened and released by resetCamera, releaseCamera and the surface
 * callbacks. The flags processingStill, recordingCalled, redLight, delayStop and recordingON gate
 * onClick so that a tap starts at most one capture and a stop cannot land within 1.5 s of a start.
 */
package com.galvaren.iSupr8.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.google.analytics.tracking.android.EasyTracker;
import com.galvaren.iSupr8.CameraSettings;
import com.galvaren.iSupr8.R;
import com.galvaren.iSupr8.TakePhoto;
import com.galvaren.iSupr8.preview.PreviewActivity;

import java.io.IOException;
import java.util.List;

public class LargeCameraActivity extends FlurryActivity implements
		View.OnClickListener, SurfaceHolder.Callback {

	/**
	 * Torch helper; it also decides at setup whether the flash button is shown at all.
	 */
	private CameraSettings light;
	private Button recButton;
	private Button flashB;
	private RecordVideo recordVideo;
	private SurfaceView cameraView;
	private SurfaceHolder surfaceHolder;
	private Camera camera;
	private TakePhoto takePicture;
	private int framerate;
	private int videoHeight;
	private int videoWidth;
	private ImageView recLed;
	private ImageView imgVBack;
	/**
	 * Decoded from ordinal extras in onCreate and handed to the capture helpers.
	 */
	private CameraPreferences.QualityType picQuality;
	private CameraPreferences.QualityType vidQuality;
	private ImageView imgVViewFinder;
	private ImageView casesGlow;
	private static final String TAG = null;

	private boolean flashOn;
	/**
	 * Set only by surfaceChanged, so a later surface change stops the running preview before
	 * reattaching it.
	 */
	private boolean previewing = false;
	/**
	 * Shared counter for every click that gets through the processingStill gate; it cycles 1, 2,
	 * 3, 0, 1 and so on, and a camera-view tap finishes the screen only when it reads 2.
	 */
	private int tabCount = 0;
	private boolean takeStill = false;
	private int clickCount = 1;
	/**
	 * True while a recording runs, which sends the next record tap down the stop branch.
	 */
	private boolean redLight;
	private Runnable startedRec;
	/**
	 * Set when recording starts and cleared by the delayed runnable 1500 ms later; while set,
	 * record taps do nothing.
	 */
	private boolean delayStop = false;
	private Camera.Parameters mparameters;
	/**
	 * Read by the back button, onBackPressed and onPause to choose between stopping a recording
	 * and just releasing the camera.
	 */
	private boolean recordingON = false;
	
	private boolean recordingCalled = false;
	
	/**
	 * While true, onClick ignores every click; resetCamera clears it.
	 */
	private boolean processingStill = false;

	
	/**
	 * Reopens the camera and restores the idle screen. Clearing processingStill lets clicks
	 * through again. Torch is reapplied because a freshly opened camera starts with default
	 * parameters. A camera that cannot be opened is left null, with no preview.
	 */
	public Runnable resetCamera = new Runnable()
	{
		@Override
		public void run() {
			// The held camera is released before reopening, because Camera.open fails while this
			// process still holds it.
			releaseCamera();
			camera = getCameraInstance();
			if (camera != null) {
				try {
					camera.setPreviewDisplay(surfaceHolder);
				} catch (IOException e) {
					logE(TAG,e.getMessage());
				}
				camera.startPreview();
			}
			processingStill = false;
			recLed.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.recordled_dull));
			imgVViewFinder.setImageResource(R.drawable.vf_off);
			// Restores the listener that was removed when a capture started, so the torch can be
			// toggled again.
			flashB.setOnClickListener(LargeCameraActivity.this);
			if (flashOn && camera != null) {
				flashB.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.ledon3));
				light.onlight(camera);
			}
		}
	};
	
	/**
	 * Runs the full reset first, so the camera and the idle UI are restored before the screen
	 * finishes into PreviewActivity; TakePhoto receives it as a callback, and stopRecording(true)
	 * uses it.
	 */
	public Runnable resetCameraAndGoToPreview = new Runnable()
	{

		@Override
		public void run() {
			resetCamera.run();
			openPreviewActivity();
		}
		
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		overridePendingTransition(R.anim.appear, R.anim.disappear);

		setContentView(R.layout.largeview);
		// Missing extras default to -1 and are passed unchanged to RecordVideo and TakePhoto.
		framerate = getIntent().getIntExtra(ApplicationConstants.FRAMERATE_KEY,-1);
		videoHeight = getIntent().getIntExtra(ApplicationConstants.VIDEO_HEIGHT_KEY,-1);
		videoWidth = getIntent().getIntExtra(ApplicationConstants.VIDEO_WIDTH_KEY, -1);
		takeStill = getIntent().getBooleanExtra(ApplicationConstants.STILL_KEY, false);
		// The extra is an ordinal index; the default 0 picks the first constant, and an index past
		// the end throws ArrayIndexOutOfBoundsException.
		vidQuality = CameraPreferences.QualityType.values()[getIntent().getIntExtra(ApplicationConstants.VID_QUALITY_KEY,0)];
		picQuality = CameraPreferences.QualityType.values()[getIntent().getIntExtra(ApplicationConstants.PIC_QUALITY_KEY,0)];
		// Must follow setContentView, since initialize looks up views in that layout.
		initialize();
		
		
	}

	private void initialize() {
		recButton = (Button) findViewById(R.id.rec);
		recLed = (ImageView) findViewById(R.id.recLed);
		flashB = (Button) findViewById(R.id.ledon);

		recButton.setOnClickListener(this);
		flashB.setOnClickListener(this);

		casesGlow = (ImageView) findViewById(R.id.caseglow);
		imgVBack = (ImageView) findViewById(R.id.back);
		imgVBack.setOnClickListener(this);
		imgVViewFinder = (ImageView) findViewById(R.id.farme);

		// set the orientation of the activity to landscape
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		getWindow().setFormat(PixelFormat.UNKNOWN);

		cameraView = (SurfaceView) findViewById(R.id.cameraView);
		surfaceHolder = cameraView.getHolder();
		surfaceHolder.addCallback(this);
		// Push buffers are required for camera preview surfaces on older Android versions; newer
		// ones ignore the setting.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		cameraView.setOnClickListener(this);

		light = new CameraSettings();
		if (!light.isLightSupported(this)) {
			// GONE removes the button from the layout, unlike the INVISIBLE used later when the
			// camera lacks a torch mode.
			flashB.setVisibility(View.GONE);
		}
		takePicture = new TakePhoto(LargeCameraActivity.this);

		imgVViewFinder.setImageResource(R.drawable.vf_off);

	}

	private void openPreviewActivity() {
		
		Intent openPreview = new Intent(this, PreviewActivity.class);
		startActivity(openPreview);
		// Finishing here means Back from the preview does not return to this screen.
		finish();
	}

	/**
	 * Release Camera Function
	 **/
	public void releaseCamera() {
		try {
			if (camera != null) {
				camera.stopPreview();
				logD(TAG,"Releasing camera! and nulling.");
				camera.release(); // release the camera for other applications
				// Nulling the field lets every later camera != null check skip a released camera.
				camera = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Get the camera instance itself
	private Camera getCameraInstance() {
		Camera c = null;
		try {
			// Camera.open opens the first back-facing camera and returns null when there is none.
			c = Camera.open();
		} catch (Exception e) {
			// Camera is not available (in use or does not exist)
			e.printStackTrace();
		}
		return c;
	}

	/**
	 * Blocks stopping a freshly started recording until a short delay
	 * has passed.
	 * **/
	private void delayStop() {
		// Created on the UI thread, so the runnable also runs there and writes delayStop without
		// any synchronisation.
		Handler myhandler = new Handler();
		startedRec = new Runnable() {
			public void run() {
				delayStop = false;
			}
		};
		// duration = ms
		myhandler.postDelayed(startedRec, 1500);
	}

	// determine which button is clicked
	@Override
	public void onClick(View v) {
		if (!processingStill) {
			tabCount++;
			// Example: from 3, the next click makes 4, which wraps to 0.
			if (tabCount > 3) {
				tabCount = 0;
			}
			switch (v.getId()) {
			case R.id.rec: {

				// The stop branch is also entered while delayStop is set, but the inner check
				// makes such a tap do nothing.
				if (redLight || delayStop) {
					if (!delayStop) {
						// Buttons stay disabled until onResume re-enables them, since
						// stopRecording(true) leaves for the preview.
						recButton.setEnabled(false);
						flashB.setEnabled(false);
						recLed.setBackgroundDrawable(getResources().getDrawable(
								R.drawable.recordled_dull));
						imgVViewFinder.setImageResource(R.drawable.vf_off);
						flashB.setOnClickListener(this);

						redLight = false;
						recordingON = false;
						
						stopRecording(true);

					}
				}

				else {
					/* Buttons are not available until the conditions below */
					flashB.setOnClickListener(null);

					if (takeStill && (clickCount == 1)) {
						
						// recordingCalled stops a second tap from starting another capture. It is
						// cleared in onResume or when a start fails. Without a camera there is
						// nothing to capture.
						if(!recordingCalled && camera != null)
						{
							recordingCalled = true;
							recLed.setBackgroundDrawable(getResources()
									.getDrawable(R.drawable.recordled_flash));

							if (takeStill)
								imgVViewFinder
										.setImageResource(R.drawable.vf_photo_on);
							else {
								imgVViewFinder
										.setImageResource(R.drawable.vf_vid_recording);
							}
							processingStill = true;
							// processingStill stays true until TakePhoto runs one of the two reset
							// runnables, so every click is ignored during the capture.
							takePicture.openCamera(camera, videoHeight, videoWidth, this, resetCamera, resetCameraAndGoToPreview);

							recButton.setEnabled(false);
							flashB.setEnabled(false);
							redLight = false;
						}
					}

					else {

						if(!recordingCalled)
						{
							recordingCalled = true;
							// On success the recording is marked as running; on failure the idle
							// UI is restored and recordingCalled is cleared so a later tap can try
							// again.
							if (startRecording()) {
								delayStop = true;
								redLight = true;
								recordingON = true;
								delayStop();
							} else {
								recordingCalled = false;
								recLed.setBackgroundDrawable(getResources()
										.getDrawable(R.drawable.recordled_dull));
								imgVViewFinder
										.setImageResource(R.drawable.vf_off);
								flashB.setOnClickListener(this);

								redLight = false;
								recordingON = false;
								
								// Reopens the camera that startRecording released.
								resetCamera.run();
								
							}
						}
					}
				}
				break;
			}

			// Use LED
			case R.id.ledon: {
				// Toggling needs an open camera.
				if (camera == null) {
					break;
				}
				if (flashOn == false) {
					flashB.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.ledon3));
					flashOn = true;
					light.onlight(camera);
				} else {
					flashB.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.ledoff3));
					flashOn = false;
					light.offLight(camera);
				}
				break;
			}
			case R.id.cameraView:
				// Example: on a fresh screen, two taps on the preview finish it, but a record or
				// flash tap in between moves the count on.
				if (tabCount == 2) {
					finish();
				}
				break;

			// Back Button Pressed
			case R.id.back: {
				v.setSelected(v.isSelected() ? false : true);
				
				// Stops without going to the preview, because the screen finishes right after.
				if (recordingON == true)
				{
					recLed.setBackgroundDrawable(getResources().getDrawable(
	                        R.drawable.recordled_dull));
	                imgVViewFinder.setImageResource(R.drawable.vf_off);
	                flashB.setOnClickListener(this);
	                
	                redLight = false;
	                recordingON = false;
	                stopRecording(false);
				}
				else
				{
					releaseCamera();
				}
				
				
				finish();
				break;
			}

			}

		}
	}
	
	private void stopRecording(boolean goToPreview)
	{
		// Uses the RecordVideo instance made in startRecording, with the same frame rate and size;
		// either runnable then reopens the camera.
		recordVideo.stopRecording(getApplicationContext(), framerate,
                videoHeight, videoWidth);

		if (goToPreview)
		{
			resetCameraAndGoToPreview.run();
		}
		else
		{
			resetCamera.run();
		}
	}
	
	@Override
	public void onBackPressed() {
		
		// Mirrors the back button and ends with finish instead of calling super.
		if (recordingON == true)
		{
			recLed.setBackgroundDrawable(getResources().getDrawable(
                    R.drawable.recordled_dull));
            imgVViewFinder.setImageResource(R.drawable.vf_off);
            flashB.setOnClickListener(this);
            
            redLight = false;
            recordingON = false;
            stopRecording(false);
		}
		else
		{
			releaseCamera();
		}
		
		
		finish();
	}

	@Override
	protected void onResume() {
		casesGlow.setVisibility(View.INVISIBLE);
		super.onResume();
		// onPause released the camera, so each resume reopens it and restores the idle UI.
		resetCamera.run();
		
		// re-enable the buttons and allow a new recording to be started
		
		recButton.setEnabled(true);
		flashB.setEnabled(true);
		
		// Cleared here so that a capture started before the pause does not block the next tap.
		recordingCalled = false;  
		
	}

	private boolean startRecording() {
		recLed.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.recordled_flash));

		if (takeStill)
			imgVViewFinder.setImageResource(R.drawable.vf_photo_on);
		else {
			imgVViewFinder.setImageResource(R.drawable.vf_vid_recording);
		}

		// A new recorder is made for each recording; if it fails, the caller reverts the LED and
		// viewfinder set above.
		recordVideo = new RecordVideo();
		releaseCamera();
		return recordVideo.startRecording(getApplicationContext(), camera,
				cameraView, framerate, videoHeight, videoWidth, flashOn, vidQuality);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// Stops the current preview before reattaching it to the changed surface.
		if (previewing && camera != null) {
			camera.stopPreview();
			previewing = false;
		}

		if (camera != null) {
			try {
				camera.setPreviewDisplay(surfaceHolder);
				camera.startPreview();
				previewing = true;
			} catch (IOException e) {
				logE(TAG,e.getMessage());
			}
		}

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// resetCamera in onResume usually opens the camera first, so one is opened here only if
		// none is held.
		if (camera == null) {
			camera = getCameraInstance();
		}
		if (camera == null) {
			return;
		}

		mparameters = camera.getParameters();
		List<String> listofFlashModes = mparameters.getSupportedFlashModes();

		// Without a torch flash mode, the button is hidden but keeps its space in the layout.
		if (listofFlashModes == null || !listofFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH))
		{
			flashB.setVisibility(View.INVISIBLE);
		}// if there are no flash options, the flash button is not visible.
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	protected void onPause() {
		// Stops a running recording, or else releases the camera so other apps can use it;
		// onResume reopens it.
		if (recordingON == true)
		{
			recLed.setBackgroundDrawable(getResources().getDrawable(
                    R.drawable.recordled_dull));
            imgVViewFinder.setImageResource(R.drawable.vf_off);
            flashB.setOnClickListener(this);
            
            redLight = false;
            recordingON = false;
            stopRecording(false);
		}
		else
		{
			releaseCamera();
		}
		super.onPause();
	}

	@Override
	public void finishActivity(int requestCode) {
		super.finishActivity(requestCode);

	}

	@Override
	protected void onStart() {
		super.onStartWithAppCircle(this, findViewById(R.id.adView));
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// A second release is harmless, because releaseCamera skips a null camera.
		releaseCamera();
		EasyTracker.getInstance(this).activityStop(this);
	}
}
