/*
 * Runs the small camera screen: it opens the camera in appInitUI, rebuilds a preview surface for
 * that camera on each resume, and sends every control tap through onClick, which switches mode and
 * quality, toggles the light, takes a still via TakePhoto, or starts and stops a RecordVideo. The
 * camera field is shared state that is released before recording, before opening the large view
 * and on stop, and is reopened by onResume or by the two reset runnables. The flags recordingON,
 * recordingCalled and processingStill decide what a rec tap does. Mode and quality changes are
 * written back to CameraPreferences and recompute videoWidth and videoHeight.
 */
package com.galvaren.iSupr8.activities;

import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardLock;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import appRater.AppRater;

import com.google.analytics.tracking.android.EasyTracker;
import com.galvaren.iSupr8.CameraSettings;
import com.galvaren.iSupr8.CustomSurfaceview;
import com.galvaren.iSupr8.R;
import com.galvaren.iSupr8.TakePhoto;
import com.galvaren.iSupr8.activities.CameraPreferences.QualityMode;
import com.galvaren.iSupr8.activities.CameraPreferences.QualityType;
import com.galvaren.iSupr8.iap.Purchases;
import com.galvaren.iSupr8.model.VideoDetails;
import com.galvaren.iSupr8.preview.PreviewActivity;
import com.galvaren.iSupr8.util.Util;

public class ISupr8Activity extends FlurryActivity implements OnClickListener {
	private final static String TAG = "iSupr8";
	/**
	 * Counts taps on the preview and wraps to 0 after 3. Taps one and two reach 2 and open the
	 * large view. A blocked tap at 2 goes on to 3, and the next tap resets it to 0.
	 */
	private int tabCount = 0;

	private CameraSettings cameraSettingClass;

	/**
	 * Every assignment in this class sets HIGH, including the quality tap in still mode.
	 */
	private QualityType mPicQuality = QualityType.QUALITY_TYPE_HIGH;

	/**
	 * Stays null until CameraPreferences is read in appInitUI or appSetupCamPreview. Each quality
	 * tap in video mode advances it through getNextQualityType.
	 */
	private QualityType mVidQuality;

	/**
	 * Changed only through utilChangeCamMode, which wraps it and stores it in CameraPreferences.
	 */
	private int mode = CameraPreferences.MODE_VIDEO;

	/**
	 * Kept across camera reopens so onResume and the reset runnables can switch the light back on
	 * for the new Camera.
	 */
	private boolean flashOn;

	/**
	 * Never changed here; the same value goes to RecordVideo and to the large view.
	 */
	private int framerate = 30;

	private boolean infoOn;

	private Animation myanimationFadeout;

	private Animation myanimationFadeIn;

	/**
	 * Becomes true only after RecordVideo.startRecording reports success. A rec tap while it is
	 * true stops the recording.
	 */
	private boolean recordingON = false;

	private CustomSurfaceview cameraView;

	private Camera camera;

	private Button recButton;

	private ImageView flashB;

	private ImageView recLed;

	private Button infoButton;

	private ImageView qualityBackground;

	private ImageView mediumImage;

	private ImageView frameImages;

	private ImageView framerateImage;

	/**
	 * Set when a rec tap starts a still or a recording, so repeat taps are ignored while that
	 * runs. It is cleared by onResume, by the still-mode reset and by a failed start.
	 */
	private boolean recordingCalled = false;

	private ImageView infotext;

	/**
	 * Counts clicks while the info overlay shows; at 3 the overlay is hidden (see the end of
	 * onClick).
	 */
	private int infotextCount = 0;

	/**
	 * All four runnables are built once in appInitRunnables and reused for every recording and
	 * still.
	 */
	private Runnable bgChangeRunnable;
	private Runnable recoBeginRunnable;
	private Runnable resetCameraRunnable;

	private Runnable camResetAndPreviewLaunchRunnable;

	/**
	 * Frame size from CameraPreferences.getSizeForQuality; stays 0 until a quality has been
	 * resolved against an open camera.
	 */
	private int videoHeight = 0;
	private int videoWidth = 0;

	private RecordVideo recordVideo;

	private TakePhoto takePicture;

	private ImageView viewFrame;

	private ImageView pushImage;

	private ImageView casesGlow;

	/**
	 * True from the moment a still is requested until a reset runnable clears it; while true, rec
	 * taps do nothing.
	 */
	private boolean processingStill = false;

	/** Keeps the lock screen off while this screen is started; onStop turns it back on. */
	private KeyguardLock generalLock;

	private boolean isModeStill() {
		return (mode == CameraPreferences.MODE_STILL);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get restored/updated in-app purchases
		Purchases.refreshPurchases(this, null, null);
		
		// requestWindowFeature must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		overridePendingTransition(R.anim.appear, R.anim.disappear);
		setContentView(R.layout.camera_view);

		appInitUI();
		// The runnables are built after the views exist because they touch recLed, viewFrame and
		// flashB when they run.
		appInitRunnables();

		// Make sure video details get refreshed.
		VideoDetails.getInstance(getApplicationContext()).SetNeedsUpdate(true);

		// We call it after super view has been set.
		AppRater.app_launched(this, false);
	}

	@Override
	protected void onStart() {
		super.onStartWithAppCircle(this, findViewById(R.id.adView));
		generalLock.disableKeyguard();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Frees the camera while the screen is hidden; onResume opens a new one because the field
		// is null by then.
		utilsReleaseCam();
		generalLock.reenableKeyguard();
		EasyTracker.getInstance(this).activityStop(this);
	}

	private void appInitUI() {
		KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		// Also disabled here in onCreate, before onStart disables it again.
		generalLock = km.newKeyguardLock(KEYGUARD_SERVICE);
		generalLock.disableKeyguard();

		// INIT ALL VIEWS OF THE CAMERA SCREEN
		recButton = (Button) findViewById(R.id.rec);
		flashB = (ImageView) findViewById(R.id.ledon);
		recLed = (ImageView) findViewById(R.id.recLed);
		infoButton = (Button) findViewById(R.id.info);
		qualityBackground = (ImageView) findViewById(R.id.qualitybg);
		mediumImage = (ImageView) findViewById(R.id.mediumImage);
		frameImages = (ImageView) findViewById(R.id.imageframes);
		framerateImage = (ImageView) findViewById(R.id.framerate);
		pushImage = (ImageView) findViewById(R.id.slider);

		recButton.setOnClickListener(this);

		cameraSettingClass = new CameraSettings();
		if (!cameraSettingClass
				.isLightSupported(this)) {
			// The light control is hidden when the device has no light.
			flashB.setVisibility(View.INVISIBLE);
		} else {
			flashB.setOnClickListener(this);
		}

		infoButton.setOnClickListener(this);
		qualityBackground.setOnClickListener(this);
		mediumImage.setOnClickListener(this);
		frameImages.setOnClickListener(this);
		framerateImage.setOnClickListener(this);

		casesGlow = (ImageView) findViewById(R.id.caseglow);

		// Locks the screen to landscape.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		takePicture = new TakePhoto(this);

		pushImage.setOnClickListener(this);

		// May be null if the camera is busy or missing; then the screen shows a toast and
		// finishes.
		camera = utilsGetCamInstance();

		if (camera != null) {
			CameraPreferences camPref = CameraPreferences.getInstance(this);
			if (camPref != null) {
				// The starting video quality is the stored one. Unstored, it matches the cycle
				// getNextQualityType uses for the mode: preferred starts on LOW480, any other on LOW.
				mVidQuality = camPref.getVidQuality();
				// This size is what TakePhoto, RecordVideo and the large view receive as height
				// and width.
				Size size = CameraPreferences.getSizeForQuality(camera, mVidQuality,
									isModeStill());
				videoHeight = size.height;
				videoWidth = size.width;
			}
		} else {
			// Do something here for exit
			Toast toast = Toast.makeText(this,
					"Can not connect to camera. Please try later.", Toast.LENGTH_SHORT);
			toast.show();

			this.finish();
		}
	}

	/**
	 * Called whenever a new Camera has been opened, because each CustomSurfaceview is built around
	 * one Camera instance; the previous view is removed before the new one is added.
	 */
	private void appSetupCamPreview() {
		RelativeLayout myCameraPreview = (RelativeLayout) findViewById(R.id.contie);
		myCameraPreview.removeView(cameraView);

		cameraView = new CustomSurfaceview(this, camera);
		// Hidden until the delayed sizing below has given it its final layout.
		cameraView.setVisibility(View.INVISIBLE);

		myCameraPreview.addView(cameraView);
		// this Listen for large view creation
		cameraView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (camera != null) {
					tabCount = tabCount + 1;
					if (tabCount > 3) {
						tabCount = 0;
					}
					// The large view opens only on the second tap, and never while recording or
					// taking a still. This camera is released first so the other screen can open
					// one.
					if (!recordingON && (tabCount == 2) && !processingStill) {
						utilsReleaseCam();

						Intent openLargeCameraView = new Intent(ISupr8Activity.this,
								LargeCameraActivity.class);

						openLargeCameraView.putExtra(ApplicationConstants.FRAMERATE_KEY, framerate);

						openLargeCameraView.putExtra(ApplicationConstants.VIDEO_HEIGHT_KEY,
								videoHeight);
						openLargeCameraView.putExtra(ApplicationConstants.VIDEO_WIDTH_KEY, videoWidth);

						openLargeCameraView
								.putExtra(ApplicationConstants.STILL_KEY, isModeStill());

						openLargeCameraView.putExtra(ApplicationConstants.VID_QUALITY_KEY,
								mVidQuality.ordinal());
						openLargeCameraView.putExtra(ApplicationConstants.PIC_QUALITY_KEY,
								mPicQuality.ordinal());

						startActivity(openLargeCameraView);

						tabCount = 0;

						// Calls onPause directly; recordingON is false here, so this only resets
						// the info overlay.
						onPause();
					}
				}
			}
		});

		viewFrame = (ImageView) findViewById(R.id.imgVViewFinder);

		Handler hand = new Handler();
		// Runs a second later, presumably after viewFrame has been laid out, since it reads
		// viewFrame's measured size.
		hand.postDelayed(new Runnable() {

			@Override
			public void run() {
				Drawable drawableThing = viewFrame.getDrawable();

				Rect rectThing = drawableThing.getBounds();

				int drawWidth = rectThing.width();

				int imgVHeight = viewFrame.getHeight();
				int imgVWidth = viewFrame.getWidth();
				int newWidth = imgVWidth;
				// Keeps the view width and scales the view height by the ratio of view width to
				// drawable width. For example, width 800, height 480 and drawable width 1000 give
				// 800 * 480 / 1000 = 384.
				int newHeight = newWidth * imgVHeight / drawWidth;

				final int padding = Util.toPixel(ISupr8Activity.this, 30);

				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

				layoutParams.height = newHeight - padding;
				// The padding is subtracted from both sides, so the preview sits inside the finder
				// frame; in the example it becomes (800 - padding) by (384 - padding).
				layoutParams.width = newWidth - padding;

				layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

				cameraView.setLayoutParams(layoutParams);
				// Puts the finder frame above the newly added preview view.
				viewFrame.bringToFront();
				cameraView.setVisibility(View.VISIBLE);
			}
		}, 1000);
		// The tutorial overlay is recreated with each preview rebuild and starts hidden; the info
		// button fades it in.
		RelativeLayout myCameraPreview2 = (RelativeLayout) findViewById(R.id.mainView);

		myCameraPreview2.removeView(infotext);
		infotext = new ImageView(this);

		infotext.setImageDrawable(getResources().getDrawable(
				R.drawable.tutorialcamera2a));

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		infotext.setLayoutParams(layoutParams);
		infotext.setVisibility(View.INVISIBLE);

		infotext.setScaleType(ScaleType.FIT_XY);

		myCameraPreview2.addView(infotext);

		CameraPreferences prefs = CameraPreferences.getInstance(this);
		
		if(prefs != null) {
			// utilChangeCamMode already applies the quality once. The second utilChangeCamQuality
			// call below runs after the stored video quality has been reloaded.
			utilChangeCamMode(prefs.getMode());

			if (isModeStill()) {
				mPicQuality = QualityType.QUALITY_TYPE_HIGH;
			} else {				
				mVidQuality = prefs.getVidQuality();
			}

			utilChangeCamQuality();
		}
	}

	public void onClick(View v) {
		// The done flag stands in for early returns, so the info counter at the end of the method
		// still runs for every click.
		final int id = v.getId();
		boolean done = false;

		if ((id == R.id.rec)) {
			// recording needs a camera unless one is already running
			if (camera == null && !recordingON) {
				try {
					Toast toast = Toast.makeText(this,
							"Can not connect to camera", Toast.LENGTH_SHORT);
					toast.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
				done = true;
			}

			if (!done && processingStill) {
				done = true;
			}

			if (!done) {
				// The light can't be toggled while a still or a recording runs; its listener is
				// set again when recording stops or the camera is reset.
				if (flashB.isShown()) {
					flashB.setOnClickListener(null);
				}

				if (isModeStill() && !recordingCalled) {
					recordingCalled = true;

					recLed.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.recordled_flash));
					viewFrame.setImageResource(R.drawable.vf_photo_on);

					processingStill = true;
					recButton.setEnabled(false);
					if (flashB.isShown()) {
						flashB.setEnabled(false);
					}

					// processingStill stays true and rec stays disabled until one of the two
					// runnables passed here runs.
					takePicture.openCamera(camera, videoHeight, videoWidth,
							this, resetCameraRunnable,
							camResetAndPreviewLaunchRunnable);

					VideoDetails.getInstance(getApplicationContext())
								.SetNeedsUpdate(true);
					done = true;
				}

				// Starts a video. recordingCalled blocks a second start while recoBeginRunnable is
				// still queued.
				if (!done && !recordingON) {
					if (!recordingCalled) {
						recordingCalled = true;
						recLed.setBackgroundDrawable(getResources()
								.getDrawable(R.drawable.recordled_lit));

						if (isModeStill()) {
							viewFrame.setImageResource(R.drawable.vf_off);
						} else {
							viewFrame.setImageResource(R.drawable.vf_vid_waiting);
						}

						utilsInitRecording();
					}
				} else if (!done) {
					recLed.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.recordled_dull));
					viewFrame.setImageResource(R.drawable.vf_off);

					recButton.setEnabled(false);

					if (flashB.isShown()) {
						flashB.setEnabled(false);
						flashB.setOnClickListener(this);
					}

					recordingON = false;

					utilsStopRecording(true);

					VideoDetails.getInstance(getApplicationContext())
							.SetNeedsUpdate(true);
				}
			}
		} else if ((id == R.id.ledon)) {
			if (camera == null) {
				done = true;
			}

			if (!done && !flashOn) {
				flashB.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.ledon3));
				flashOn = true;
				cameraSettingClass.onlight(camera);
			} else if (!done) {
				flashB.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.ledoff3));
				flashOn = false;
				cameraSettingClass.offLight(camera);
			}
		} else if ((id == R.id.info)) {
			// The info overlay is locked while recording.
			if (!recordingON) {
				if (!infoOn) {
					infoButton.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.info3));
					myanimationFadeIn = AnimationUtils.loadAnimation(this,
							R.anim.fadein);
					myanimationFadeIn.setDuration(1000);
					infotext.setAnimation(myanimationFadeIn);
					infotext.setVisibility(View.VISIBLE);
					infotextCount = 1;
					infoOn = true;
				} else {
					infoButton.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.info3));
					myanimationFadeout = AnimationUtils.loadAnimation(this,
							R.anim.fadeout);
					myanimationFadeout.setDuration(1000);
					infotext.setAnimation(myanimationFadeout);
					infotext.setVisibility(View.INVISIBLE);
					infoOn = false;
					infotextCount = 0;
				}
			}
		} else if ((id == R.id.mediumImage) || (id == R.id.qualitybg)) {
			if (!recordingON) {
				if (isModeStill()) {
					mPicQuality = QualityType.QUALITY_TYPE_HIGH;
				} else {
					// Video quality moves to the next step of the active cycle, then the icon,
					// stored value and frame size are updated.
					mVidQuality = getNextQualityType();

					utilChangeCamQuality();
				}
			}
		} else if ((id == R.id.framerate)) {
			if (!recordingON) {
				// utilChangeCamMode turns any value above MODE_VIDEO into MODE_STILL, so from
				// video this switches to still.
				utilChangeCamMode(mode + 1);
			}
		} else if ((id == R.id.slider)) {
			if (!recordingON) {
				// Nudges the slider 30 pixels left for 100 ms; with fillAfter false it snaps back.
				Animation slideAnimation = new TranslateAnimation(0, -30, 0, 0);
				slideAnimation.setDuration(100);
				slideAnimation.setFillAfter(false);
				pushImage.startAnimation(slideAnimation);

				launchPreviewActivity();
				onPause();
			}
		}

		// Showing the overlay sets the counter to 1 and this adds 1 more, making 2. The next click
		// of any listened view makes 3 and hides it, unless that click is info, which hides it
		// directly.
		if (infoOn) {
			infotextCount++;
		}

		if (infoOn && infotextCount == 3) {
			infoButton.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.info3));
			myanimationFadeout = AnimationUtils.loadAnimation(this,
					R.anim.fadeout);
			infotext.setAnimation(myanimationFadeout);
			infotext.setVisibility(View.INVISIBLE);
			infotextCount = 0;
			infoOn = false;
		}

	}

	/**
	 * Leaving the screen mid-recording stops it without opening the gallery; resetCameraRunnable
	 * then reopens the camera.
	 */
	protected void onPause() {
		super.onPause();

		if (infoButton != null && infotext != null) {
			infoButton.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.info3));
			infotext.setVisibility(View.INVISIBLE);
			infoOn = false;
			infotextCount = 0;
		}

		if (recordingON) {
			recLed.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.recordled_dull));
			viewFrame.setImageResource(R.drawable.vf_off);
			if (flashB.isShown()) {
				flashB.setOnClickListener(this);
			}
			recordingON = false;
			utilsStopRecording(false);

			VideoDetails.getInstance(getApplicationContext()).SetNeedsUpdate(
					true);
		}
	}

	@Override
	protected void onDestroy() {
		utilsReleaseCam();

		super.onDestroy();
	}

	@Override
	protected void onResume() {
		casesGlow.setVisibility(View.INVISIBLE);

		PreviewActivity.scrollPosition = -1;
		PreviewActivity.lastIndex = -1;

		super.onResume();

		// The camera is null after onStop or after the large view was opened, so it is reopened
		// here.
		if (camera == null) {
			camera = utilsGetCamInstance();
		}

		if (camera != null) {
			appSetupCamPreview();

			if (flashB.isShown()) {
				flashB.setOnClickListener(this);
				if (flashOn) {
					flashB.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.ledon3));
					cameraSettingClass.onlight(camera);
				}
				flashB.setEnabled(true);
			}

			// The still and stop paths disable rec and set recordingCalled, so they are reset for
			// the new session.
			recButton.setEnabled(true);
			recordingCalled = false;
		} else {
			try {
				Toast toast = Toast.makeText(this,
						"Can not connect to camera ...", Toast.LENGTH_LONG);
				toast.show();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Without a camera, every control that needs one is hidden.
			infoButton.setVisibility(View.INVISIBLE);
			recButton.setVisibility(View.INVISIBLE);
			flashB.setVisibility(View.INVISIBLE);
			mediumImage.setVisibility(View.INVISIBLE);
			mediumImage.setOnClickListener(null);
			frameImages.setVisibility(View.INVISIBLE);
			framerateImage.setVisibility(View.INVISIBLE);

			ImageView imgV = (ImageView) findViewById(R.id.frameChangerImage);
			imgV.setVisibility(View.INVISIBLE);

			imgV = (ImageView) findViewById(R.id.frameShadow);
			imgV.setVisibility(View.INVISIBLE);

			imgV = (ImageView) findViewById(R.id.panel);
			imgV.setVisibility(View.INVISIBLE);

			qualityBackground.setVisibility(View.INVISIBLE);
		}
	}

	private void launchPreviewActivity() {
		Intent openPreview = new Intent(this, PreviewActivity.class);
		startActivity(openPreview);
	}

	/**
	 * Waits 750 ms before opening the gallery, then hides the progress bar that
	 * camResetAndPreviewLaunchRunnable made visible.
	 */
	private void launchPreviewActivityDelayed() {

		Handler hand = new Handler();
		try {
			hand.postDelayed(new Runnable() {

				@Override
				public void run() {
					Intent openPreview = new Intent(ISupr8Activity.this,
							PreviewActivity.class);
					startActivity(openPreview);

					ProgressBar previewLaunchProgressBar = (ProgressBar) findViewById(R.id.previewLaunchProgressBar);
					previewLaunchProgressBar.setVisibility(View.GONE);
				}
			}, 750);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Camera utilsGetCamInstance() {
		Camera c = null;
		try {
			// Camera.open() picks the first back-facing camera and returns null when there is
			// none.
			c = Camera.open(); // attempt to get a Camera instance
		} catch (Exception e) {
			// Camera is not available (in use or does not exist)
			logD("CAMERA", "ERROR GETTING CAMERA " + e.toString());
		}
		return c; // returns null if camera is unavailable
	}

	/**
	 * Picks the quality icon for the current mode, flashes the glow, stores the quality and
	 * recomputes videoHeight and videoWidth. In still mode the 480, 720 and 1080 types fall to
	 * default, so nothing is stored. In video mode each of them shares an icon with LOW, MEDIUM or
	 * HIGH.
	 */
	private void utilChangeCamQuality() {
		boolean bQualityChanged = true;
		if (mode == CameraPreferences.MODE_STILL) {
			switch (mPicQuality) {
			case QUALITY_TYPE_LOW:
				mediumImage.setImageResource(R.drawable.quality_low);
				utilsChangeCamViewBG();
				break;
			case QUALITY_TYPE_MEDIUM:
				mediumImage.setImageResource(R.drawable.quality_medium);
				utilsChangeCamViewBG();
				break;
			case QUALITY_TYPE_HIGH:
				mediumImage.setImageResource(R.drawable.quality_high);
				utilsChangeCamViewBG();
				break;
				
			case QUALITY_TYPE_LOW480:
			case QUALITY_TYPE_MEDIUM720:
			case QUALITY_TYPE_HIGH1080:
				
			default:
				bQualityChanged = false;
			}
		} else {
			switch (mVidQuality) {
			case QUALITY_TYPE_LOW:
				mediumImage.setImageResource(R.drawable.quality_low);
				utilsChangeCamViewBG();
				break;
			case QUALITY_TYPE_LOW480:
				mediumImage.setImageResource(R.drawable.quality_low);
				utilsChangeCamViewBG();
				break;
			case QUALITY_TYPE_MEDIUM:
				mediumImage.setImageResource(R.drawable.quality_medium);
				utilsChangeCamViewBG();
				break;
			case QUALITY_TYPE_MEDIUM720:
				mediumImage.setImageResource(R.drawable.quality_medium);
				utilsChangeCamViewBG();
				break;
			case QUALITY_TYPE_HIGH:
				mediumImage.setImageResource(R.drawable.quality_high);
				utilsChangeCamViewBG();
				break;
			case QUALITY_TYPE_HIGH1080:
				mediumImage.setImageResource(R.drawable.quality_high);
				utilsChangeCamViewBG();
				break;
			default:
				bQualityChanged = false;
			}
		}

		if (bQualityChanged) {
			// A failure while storing or sizing is logged and shown as a toast; the fields keep
			// their previous size.
			try {
				CameraPreferences prefs = CameraPreferences.getInstance(this);
				if (mode == CameraPreferences.MODE_STILL) {
					if(prefs != null) {
						prefs.setPicQuality(mPicQuality);
	
						Size size = CameraPreferences.getSizeForQuality(camera, mPicQuality,
								isModeStill());
						videoHeight = size.height;
						videoWidth = size.width;
					}
				} else {
					if(prefs != null) {
						prefs.setVidQuality(mVidQuality);
						
						Size size = CameraPreferences.getSizeForQuality(camera,
								mVidQuality, isModeStill());
						videoHeight = size.height;
						videoWidth = size.width;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();

				try {
					Toast toast = Toast
							.makeText(
									this,
									"Could not launch the camera at this time.",
									Toast.LENGTH_SHORT);
					toast.show();
				} catch (Exception e2) {
				}
			}
		}
	}

	private void utilChangeCamMode(int newValue) {
		mode = newValue;
		// Only values above MODE_VIDEO are wrapped, so mode + 1 from video returns to still.
		if (mode > CameraPreferences.MODE_VIDEO) {
			mode = CameraPreferences.MODE_STILL;
		}
		switch (mode) {
		case CameraPreferences.MODE_STILL:
			frameImages.setImageResource(R.drawable.mode_still);
			viewFrame.setImageResource(R.drawable.vf_off);
			utilsChangeCamViewBG();
			break;
		case CameraPreferences.MODE_VIDEO:
			frameImages.setImageResource(R.drawable.mode_video);
			viewFrame.setImageResource(R.drawable.vf_off);
			utilsChangeCamViewBG();
			break;
		}

		CameraPreferences prefs = CameraPreferences.getInstance(this);
		
		if(prefs != null) {
			prefs.setMode(mode);
		}

		utilChangeCamQuality();
	}

	/**
	 * Returns the next quality without applying it. Restricted video cycles LOW, MEDIUM, HIGH; any
	 * other mode cycles LOW480, MEDIUM720, HIGH1080. A value outside the active cycle, such as LOW
	 * in the unrestricted cycle, or missing preferences, leaves it unchanged.
	 */
	private QualityType getNextQualityType() {
		QualityType nextType;
		if (mode == CameraPreferences.MODE_STILL) {
			nextType = mPicQuality;
			switch (mPicQuality) {
			case QUALITY_TYPE_LOW:
				nextType = QualityType.QUALITY_TYPE_MEDIUM;
				break;
			case QUALITY_TYPE_MEDIUM:
				nextType = QualityType.QUALITY_TYPE_HIGH;
				break;
			case QUALITY_TYPE_HIGH:
				nextType = QualityType.QUALITY_TYPE_LOW;
				break;
			}
		} else {
			nextType = mVidQuality;
			
			CameraPreferences prefs = CameraPreferences.getInstance(this);
			if(prefs != null) {
				if(prefs.getVidQualityMode() == QualityMode.QUALITY_MODE_RESTRICTED) {
					switch (mVidQuality) {
					case QUALITY_TYPE_LOW:
						nextType = QualityType.QUALITY_TYPE_MEDIUM;
						break;
					case QUALITY_TYPE_MEDIUM:
						nextType = QualityType.QUALITY_TYPE_HIGH;
						break;
					case QUALITY_TYPE_HIGH:
						nextType = QualityType.QUALITY_TYPE_LOW;
						break;
		
					default:
						break;
					}
				} else {
					switch (mVidQuality) {
					case QUALITY_TYPE_LOW480:
						nextType = QualityType.QUALITY_TYPE_MEDIUM720;
						break;
					case QUALITY_TYPE_MEDIUM720:
						nextType = QualityType.QUALITY_TYPE_HIGH1080;
						break;
					case QUALITY_TYPE_HIGH1080:
						nextType = QualityType.QUALITY_TYPE_LOW480;
						break;
		
					default:
						break;
					}
				}
			}
		}
		return nextType;
	}

	/**
	 * Shows the glow background, and bgChangeRunnable clears it a second later; with no camera the
	 * glow stays.
	 */
	private void utilsChangeCamViewBG() {
		cameraView.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.glow));
		if (camera != null) {
			Handler hand = new Handler();
			hand.postDelayed(bgChangeRunnable, 1000);
		}
	}

	private void utilsInitRecording() {
		cameraView.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.viewloader3));
		if (camera != null) {
			Handler initRec = new Handler();
			// Posted rather than run inline; see recoBeginRunnable.
			initRec.post(recoBeginRunnable);
		}
	}

	/**
	 * The LED and finder show recording before the result is known; on failure recoBeginRunnable
	 * puts them back. This screen's camera is released first, so the camera argument passed on is
	 * null.
	 */
	public boolean utilsBeginRecording() {
		boolean bReturn = false;

		recLed.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.recordled_flash));
		viewFrame.setImageResource(R.drawable.vf_vid_recording);

		recordVideo = new RecordVideo();

		utilsReleaseCam();

		bReturn = recordVideo.startRecording(getApplicationContext(), camera,
				cameraView, framerate, videoHeight, videoWidth, flashOn,
				mVidQuality);

		return bReturn;
	}

	/**
	 * goToPreview is true from the rec button and false from onPause; either way a new camera is
	 * opened afterwards.
	 */
	public void utilsStopRecording(boolean goToPreview) {
		recordVideo.stopRecording(getApplicationContext(), framerate,
				videoHeight, videoWidth);

		if (goToPreview) {
			camResetAndPreviewLaunchRunnable.run();
		} else {
			resetCameraRunnable.run();
		}
	}

	/**
	 * The field is set to null so onResume and the reset runnables know to open a new camera.
	 */
	public void utilsReleaseCam() {
		try {
			if (camera != null) {
				camera.stopPreview();
				camera.release();
				camera = null;
			}
		} catch (Exception e) {
			logD("RELEASE CAMERA", "ERROR " + e.toString());
		}
	}

	private void appInitRunnables() {
		bgChangeRunnable = new Runnable() {
			public void run() {
				cameraView.setBackgroundDrawable(null);
			}
		};

		// Posted rather than run inline so the loader background is drawn before recording starts.
		// On failure, or an exception, the idle state is restored and recordingCalled is cleared,
		// so the rec button can try again.
		recoBeginRunnable = new Runnable() {
			public void run() {
				cameraView.setBackgroundDrawable(null);

				boolean begun = false;
				try {
					begun = utilsBeginRecording();
				} catch (Exception e) {
					logD("BEGIN RECORDING", "ERROR " + e.toString());
				}
				if (begun) {
					recordingON = true;
				} else {
					recordingCalled = false;
					recLed.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.recordled_dull));
					viewFrame.setImageResource(R.drawable.vf_off);
					if (flashB.isShown()) {
						flashB.setOnClickListener(ISupr8Activity.this);
					}
					recordingON = false;

					resetCameraRunnable.run();
				}
			}
		};

		// Swaps in a new camera and preview, clears processingStill, restores the idle LED and
		// finder and reapplies the light. Any error along the way, such as no camera to reopen, is
		// only logged and skips the remaining steps.
		resetCameraRunnable = new Runnable() {
			public void run() {
				try {
					utilsReleaseCam();

					camera = utilsGetCamInstance();
					appSetupCamPreview();

					processingStill = false;
					recLed.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.recordled_dull));
					viewFrame.setImageResource(R.drawable.vf_off);

					// Started explicitly so the preview resumes with the new camera.
					camera.startPreview();

					if (flashB.isShown()) {
						flashB.setOnClickListener(ISupr8Activity.this);
						if (flashOn) {
							flashB.setBackgroundDrawable(getResources()
									.getDrawable(R.drawable.ledon3));
							cameraSettingClass.onlight(camera);
						}
					}
				} catch (Exception e) {
					logD("RESET CAMERA", "ERROR " + e.toString());
				}
			}
		};

		// This runnable is used to update the camera as well
		// to launch preview gallery
		camResetAndPreviewLaunchRunnable = new Runnable() {
			public void run() {
				try {
					utilsReleaseCam();

					camera = utilsGetCamInstance();
					appSetupCamPreview();

					processingStill = false;
					recLed.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.recordled_dull));
					viewFrame.setImageResource(R.drawable.vf_off);

					camera.startPreview();

					if (flashB.isShown()) {
						flashB.setOnClickListener(ISupr8Activity.this);
						if (flashOn) {
							flashB.setBackgroundDrawable(getResources()
									.getDrawable(R.drawable.ledon3));
							cameraSettingClass.onlight(camera);
						}
					}

					// In still mode this re-arms rec and the light so another photo can be taken.
					// In video mode it opens the gallery instead, and recordingCalled stays set
					// until onResume clears it.
					if (isModeStill()) {
						recButton.setEnabled(true);
						if (flashB.isShown()) {
							flashB.setEnabled(true);
						}

						recordingCalled = false;
					} else {
						// go for preview activity after a short delay
						ProgressBar previewLaunchProgressBar = (ProgressBar) findViewById(R.id.previewLaunchProgressBar);
						previewLaunchProgressBar.setVisibility(View.VISIBLE);

						launchPreviewActivityDelayed();
					}
				} catch (Exception e) {
					logD("RESET CAMERA", "ERROR " + e.toString());
				}
			}
		};
	}

}
