/*
 * This screen lists the user's recorded or imported clips in a vertical scroll view and shows a
 * horizontal gallery of film-stock cartridges. The user can develop, share, delete or open
 * settings for whichever clip is currently scrolled into view. onStart runs LoadFilesTask, which
 * loads files in the background through PreviewImageviewAdder and then, on the UI thread, lays
 * them out and either restores a saved scroll offset or steps through the children. The current
 * clip is found everywhere by dividing the scroll view's vertical offset by its height and
 * truncating. The develop action saves that offset in the static scrollPosition and in the
 * DEV_MEDIA_INDEX_KEY extra, which onStart reads back from its launching intent.
 */
package com.galvaren.iSupr8.preview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import appRater.AppRater;

import com.google.analytics.tracking.android.EasyTracker;
import com.galvaren.iSupr8.C;
import com.galvaren.iSupr8.R;
import com.galvaren.iSupr8.activities.ApplicationConstants;
import com.galvaren.iSupr8.activities.FlurryActivity;
import com.galvaren.iSupr8.activities.ImportVideoActivity;
import com.galvaren.iSupr8.development.DevelopingActivity;
import com.galvaren.iSupr8.development.DevelopmentSettingsActivity;
import com.galvaren.iSupr8.activities.InAppPurchaseActivity;
import com.galvaren.iSupr8.model.FilmStock;
import com.galvaren.iSupr8.model.FilmStocks;
import com.galvaren.iSupr8.model.Preset;
import com.galvaren.iSupr8.model.Presets;
import com.galvaren.iSupr8.model.VideoDetail;
import com.galvaren.iSupr8.model.VideoDetails;
import com.galvaren.iSupr8.util.BitmapUtil;
import com.galvaren.iSupr8.util.Util;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * Controller for the Preview activity.
 * 
 */
public class PreviewActivity extends FlurryActivity implements
		View.OnClickListener {
	/**
	 * Large preview of the selected stock; clicking it opens development settings for the current
	 * clip.
	 */
	private ImageView preview;
	/**
	 * Shows the gallery position as "<n of m>", or is cleared when nothing is selected.
	 */
	private TextView textPage;
	/**
	 * Bound to the backButton view, whose click simply finishes this screen.
	 */
	private ImageView cameraButton;
	/**
	 * A gallery position doubles as the index into every FilmStocks array used here:
	 * availableFilmStocks, names, previewIds, purchasedIds and unpurchasedIds.
	 */
	private Gallery cartridgeGallery;
	private ImageAdapter adapter;
	private static final String TAG = "Preview";
	/**
	 * Holds the clip list; every lookup, delete and count of clips goes through it.
	 */
	private PreviewImageviewAdder previewWindowAdder;
	/**
	 * Scroll offset to restore after loading; -1 means none. It is static so it survives this
	 * activity being finished and recreated.
	 */
	public static int scrollPosition = -1;
	private LinearLayout videoSlider;
	private PreviewScrollView filmsScrollView;
	private PreviewScrollViewListener mScrollViewListener;
	/**
	 * Main-thread handler used to show the buttons again 500 ms after scrolling stops.
	 */
	private Handler mHandler = new Handler();
	private ImageView shareButt, developButt, trashButt, importButt;
	private TextView textNoClips;
	/**
	 * Clip index recorded when develop is pressed; it is only written in this class.
	 */
	public static int lastIndex = -1;
	ProgressBar progress;
	private ImageView casesGlow;
	private ImageView caseglowIAP;
	/**
	 * Runs showHideButtons(true), which recomputes the current clip, so the share button appears
	 * only if that clip is developed.
	 */
	private Runnable mImgVisibility = new Runnable() {
		@Override
		public void run() {
			PreviewActivity.this.showHideButtons(true);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    // Window features must be requested before setContentView, so the title and fullscreen
	    // flags come first.
	    requestWindowFeature(Window.FEATURE_NO_TITLE); 
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		overridePendingTransition(R.anim.appear, R.anim.disappear);
		setContentView(R.layout.preview);
		// Runs after setContentView because every view lookup in initialize depends on the
		// inflated layout.
		initialize();
		
		// The extra defaults to false, so the rating prompt runs only when a caller asks for it
		// explicitly.
		if(getIntent().getBooleanExtra(ApplicationConstants.LAUNCH_APPRATER_KEY, false))
			AppRater.app_launched(this, true);	

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The glow shown before opening development settings is hidden again when the user
		// returns.
		this.casesGlow.setVisibility(View.INVISIBLE);
		this.caseglowIAP.setVisibility(View.INVISIBLE);

		VideoDetails.getInstance(this).SetNeedsUpdate(true);
		// Reselects the persisted stock, because the purchase or settings screens may have changed
		// it.
		this.cartridgeGallery.setSelection(FilmStocks
				.getSelectedFilmstock(this));

		// Redraws the cartridges, so a stock bought in the purchase screen switches from its
		// unpurchased art to its purchased art.
		this.adapter.notifyDataSetChanged();

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Builds the clip's path under external storage from two configured folder names and the file
	 * name, then offers it to a chooser. Stills are sent as image/jpeg and everything else as
	 * video/mp4. A null clip does nothing, and an undeveloped one only gets a message.
	 */
	private void share(VideoDetail videoInfo) {
		if (videoInfo != null) {
			if (videoInfo.isDeveloped()) {
				String video = Environment.getExternalStorageDirectory() + "/"
						+ C.gs(C.KEYS.ISUPR8_PATH_NAME) + "/"
						+ C.gs(C.KEYS.DEVELOPED_PATH) + "/"
						+ videoInfo.getFileName();
				File videoFile = new File(video);
				Uri uri = Uri.fromFile(videoFile);

				Intent shareIntent = new Intent();
				shareIntent.setAction(Intent.ACTION_SEND);
				shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT,
						"Check out My iSupr8 clip!");
				if (videoInfo.isStill())
					shareIntent.setType("image/jpeg");
				else
					shareIntent.setType("video/mp4");
				startActivity(Intent.createChooser(shareIntent,
						"Select Sharing Places"));
			} else {
				Util.say(this, "Please develop " + videoInfo.getName()
						+ " first.");
			}
		}
	}

	@Override
	public void onClick(View v) {
		Intent openimportView;
		switch (v.getId()) {
		case R.id.backButton:
			finish();
			break;
		case R.id.photoFileButton:
			openimportView = new Intent(this, ImportVideoActivity.class);
			startActivity(openimportView);
			// Finishes this screen so it is not left underneath the import screen.
			finish();
			break;
		case R.id.developimage:
			int fIndex = this.cartridgeGallery.getSelectedItemPosition();
			// A null entry in availableFilmStocks marks a stock that has not been bought, and
			// names supplies its label for the message.
			FilmStock filmstock = FilmStocks.availableFilmStocks[fIndex];
			if (filmstock == null) {
				Util.say(this, "Please purchase " + FilmStocks.names[fIndex]
						+ " to develop.");
			} else {
				findViewById(R.id.progressBar).setVisibility(View.VISIBLE);

				Intent develop = new Intent(this, DevelopingActivity.class);
				int selectedFilm = this.cartridgeGallery
						.getSelectedItemPosition();
				// Uses the stock's current preset, or falls back to its selected preset when there
				// is none.
				Preset preset = Presets.getInstance(this).getCurrent(
						selectedFilm);
				if (preset == null)
					preset = Presets.getInstance(this)
							.getSelectPreset(selectedFilm);

				filmstock = FilmStocks.availableFilmStocks[selectedFilm];

				// Each clip is taken to fill one scroll-view height. For example, scrollY 1600
				// with height 800 gives 2.0, which is clip 2; scrollY 1200 gives 1.5, which
				// truncates to clip 1.
				float index = (float) this.filmsScrollView.getScrollY()
						/ this.filmsScrollView.getHeight();
				VideoDetail videoInfo = previewWindowAdder
						.getVideoInfoAt((int) index);

				logD(TAG, "develop film! video = " + videoInfo);

				Bundle bundle = new Bundle();
				bundle.putParcelable(Preset.PARCELABLE_NAME_PRESET, preset);
				bundle.putParcelable(FilmStock.PARCELABLE_NAME_FILMSTOCK, filmstock);
				bundle.putParcelable(VideoDetail.PARCELABLE_NAME_VIDEOINFO, videoInfo);

				develop.putExtras(bundle);
				develop.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				// Saves the offset both statically and as an extra so the preview can reopen at
				// the same clip after developing.
				scrollPosition = this.filmsScrollView.getScrollY();
				lastIndex = (int) index;
				develop.putExtra(ApplicationConstants.DEV_MEDIA_INDEX_KEY, scrollPosition);

				startActivity(develop);
				finish();
			}
			break;

		case R.id.shareimage:
			logD(TAG, "share film!");

			this.cartridgeGallery.getSelectedItemPosition();
			// Uses the same offset-over-height index as develop; a null result, such as when there
			// are no clips, ends the case silently.
			float shareIndex = (float) this.filmsScrollView.getScrollY()
					/ this.filmsScrollView.getHeight();
			VideoDetail videoInfo = previewWindowAdder
					.getVideoInfoAt((int) shareIndex);
			if (videoInfo == null)
				break;

			logI(TAG, "ABOUT TO SHARE " + videoInfo.getActualPathName());
            // share() also checks the developed flag, but this check gives the message before any
            // path is built.
            if (!videoInfo.isDeveloped())
			    Util.say(this, "Please develop " + videoInfo.getName() + " first.");
            else 
                share(videoInfo);
			break;
		case R.id.trashimage:
			// Any exception while building or showing the confirmation dialog is printed and
			// swallowed.
			try {
				AlertDialog.Builder alert = new AlertDialog.Builder(this);

				alert.setTitle("Are you sure you want to delete this clip?");
				alert.setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// The index is recomputed when Ok is pressed, not when trash was
								// clicked, so it reflects the scroll position at confirmation
								// time.
								float index = (float) PreviewActivity.this.filmsScrollView
										.getScrollY()
										/ PreviewActivity.this.filmsScrollView
												.getHeight();
								VideoDetail videoInfo = PreviewActivity.this.previewWindowAdder
										.getVideoInfoAt((int) index);

								logD(TAG, "delete film! video = " + videoInfo);
								PreviewActivity.this.previewWindowAdder
										.deleteVideoAt(index);
								// With no clips left, all action buttons are hidden and the "no
								// clips" text is shown.
								boolean bshow = PreviewActivity.this.previewWindowAdder
										.getVideoCount() > 0;
								showHideButtons(bshow);
								showHideNoClipsText();

								// step back to the previous clip when the last one was deleted
								int moveto = (int) index;
								if (moveto == PreviewActivity.this.previewWindowAdder
										.getVideoCount())
									moveto = moveto - 1;

								if (PreviewActivity.this.previewWindowAdder.layout
										.getChildAt(moveto) != null) {
									PreviewActivity.this.filmsScrollView.setImage(
											PreviewActivity.this.previewWindowAdder.layout
													.getChildAt(moveto),
											moveto);

								}
							}
						});
				alert.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Canceled.
							}
						});
				// Avoids showing a dialog over an activity that is already finishing.
				if (!this.isFinishing())
					alert.show();

			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.previewImage:

			showClickAnimation(v);

			logD(TAG, "open settings!");
			int photoIndex = this.cartridgeGallery.getSelectedItemPosition();
			
			// Settings open only for a purchased stock and only when a clip is in view; the still
			// flag lets the settings screen match the media type.
			if (FilmStocks.availableFilmStocks[photoIndex] == null) {
				Util.say(this, "Need to purchase "
						+ FilmStocks.names[photoIndex] + " first.");
			} else {
				float settingsIndex = (float) this.filmsScrollView.getScrollY()
						/ this.filmsScrollView.getHeight();
				VideoDetail settingsVideoInfo = previewWindowAdder
						.getVideoInfoAt((int) settingsIndex);
                if (settingsVideoInfo == null) {
                    Util.say(this, "No video or picture Available. First record or import using the camera or import button.");
                } else { 
				    this.casesGlow.setVisibility(View.VISIBLE);
					Intent devInts = new Intent(this,
							DevelopmentSettingsActivity.class);
					devInts.putExtra("IAP_INDEX", photoIndex);
					devInts.putExtra("IS_STILL", settingsVideoInfo.isStill());

					startActivity(devInts);
			    }
			}
			break;
		}
	}

	private void showClickAnimation(View v) {
		// Two alpha steps, 0.1 to 0.6 and then 0.6 to 1.0, give a short fade-in flash on the
		// touched view.
		AnimationSet animationSet = new AnimationSet(true);
		Animation animation = new AlphaAnimation(0.1f, 0.6f);
		animation.setDuration(100);
		animationSet.addAnimation(animation);
		animation = new AlphaAnimation(0.6f, 1.0f);
		animation.setDuration(100);
		animationSet.addAnimation(animation);
		v.startAnimation(animationSet);
	}

	/**
	 * When visible, trash and develop are always shown, and share is shown only if the clip in
	 * view exists and is developed. When hidden, all three are made invisible.
	 */
	private void showHideButtons(boolean visible) {
		if (visible) {
			
			float index = (float) this.filmsScrollView.getScrollY()
					/ this.filmsScrollView.getHeight();
			VideoDetail videoInfo = previewWindowAdder
					.getVideoInfoAt((int) index);
			if (videoInfo != null && videoInfo.isDeveloped())
				this.shareButt.setVisibility(View.VISIBLE);
			this.trashButt.setVisibility(View.VISIBLE);
			this.developButt.setVisibility(View.VISIBLE);
		} else {
			this.trashButt.setVisibility(View.INVISIBLE);
			this.developButt.setVisibility(View.INVISIBLE);
			this.shareButt.setVisibility(View.INVISIBLE);
		}
	}

	private void initialize() {

		this.textPage = (TextView) findViewById(R.id.textpage);
		progress = (ProgressBar) findViewById(R.id.progressBar1);
		this.casesGlow = (ImageView) findViewById(R.id.caseglow);
		this.caseglowIAP = (ImageView) findViewById(R.id.caseglowIAP);

		this.textNoClips = (TextView) this.findViewById(R.id.textNoClips);

		this.filmsScrollView = (PreviewScrollView) findViewById(R.id.myscrollview);

		this.importButt = (ImageView) findViewById(R.id.photoFileButton);

		// Counting import candidates can be slow, so it runs in a background task that reveals the
		// import button afterwards; its parameters are ignored.
		try {
			ImportButtonRendererTask importButtonRendererTask = new ImportButtonRendererTask();
			importButtonRendererTask
					.execute(new Integer[] { null, null, null });
		} catch (Exception exc) {
			exc.printStackTrace();
		}

		this.mScrollViewListener = new PreviewScrollViewListener() {

			// the last scroll
			int lastY = 0;

			@Override
			public void onScrollChanged(PreviewScrollView scrollView, int x,
					int y, int oldx, int oldy) {
				// During a drag, or with no clips, the buttons hide at once. Otherwise they
				// reappear 500 ms after each scroll change through mImgVisibility.
				if (!scrollView.isTouching()
						&& PreviewActivity.this.previewWindowAdder
								.getVideoCount() > 0) {
					PreviewActivity.this.mHandler.postDelayed(
							PreviewActivity.this.mImgVisibility, 500);
				} else {
					PreviewActivity.this.showHideButtons(false);
				}
				lastY = y;

			}

		};

		this.filmsScrollView.setScrollViewListener(this.mScrollViewListener);
		this.filmsScrollView.firstcounter();

		this.videoSlider = (LinearLayout) findViewById(R.id.container);
		// The adder fills the container layout that sits inside the scroll view.
		this.previewWindowAdder = new PreviewImageviewAdder(this, this,
				this.videoSlider);

		this.cameraButton = (ImageView) findViewById(R.id.backButton);
		this.cameraButton.setOnClickListener(this);
		this.preview = (ImageView) findViewById(R.id.previewImage);

		this.preview.setOnClickListener(this);

		this.cartridgeGallery = (Gallery) findViewById(R.id.cartridgeGallery);
		this.cartridgeGallery.setHorizontalFadingEdgeEnabled(true);
		this.cartridgeGallery.setFadingEdgeLength(20);
		this.adapter = new ImageAdapter(this);
		this.cartridgeGallery.setAdapter(this.adapter);
		this.cartridgeGallery.setSelection(FilmStocks
				.getSelectedFilmstock(this));
		// register for click events
		this.cartridgeGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {

				showClickAnimation(v);

				Intent openInAppPurchases = new Intent(PreviewActivity.this,
						InAppPurchaseActivity.class);
				openInAppPurchases.putExtra("IAP_INDEX", position);
				startActivity(openInAppPurchases);
			}
		});
		this.cartridgeGallery
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {

						// Frees the old preview bitmap before decoding the new one, which is sized
						// to the gallery height in both dimensions.
						BitmapUtil.recycleTheShit(PreviewActivity.this.preview);
						PreviewActivity.this.preview
								.setImageBitmap(BitmapUtil
										.decodeSampledBitmapFromResource(
												PreviewActivity.this
														.getResources(),
												FilmStocks.previewIds[position],
												PreviewActivity.this.cartridgeGallery
														.getHeight(),
												PreviewActivity.this.cartridgeGallery
														.getHeight()));

						AnimationSet animationSet = new AnimationSet(true);

						Animation animation = new AlphaAnimation(0.25f, 1.0f);
						animation.setDuration(500);
						animation.setInterpolator(new DecelerateInterpolator());
						animationSet.addAnimation(animation);

						animationSet.addAnimation(animation);
						PreviewActivity.this.preview.startAnimation(animation);

						// Position 0 in a gallery of 5 shows "<1 of 5>".
						PreviewActivity.this.textPage.setText("<" + (position + 1)
								+ " of " + parent.getCount() + ">");

						// Persists the choice so onResume and later launches reselect the same
						// stock.
						FilmStocks.setSelectedFilmstock(PreviewActivity.this, position);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						PreviewActivity.this.textPage.setText("");
					}
				});

		// Long-pressing a cartridge only shows a toast with its position; see
		// onContextItemSelected.
		registerForContextMenu(this.cartridgeGallery);

		this.trashButt = (ImageView) findViewById(R.id.trashimage);
		this.shareButt = (ImageView) findViewById(R.id.shareimage);
		this.developButt = (ImageView) findViewById(R.id.developimage);

		this.trashButt.setOnClickListener(this);
		this.developButt.setOnClickListener(this);
		this.shareButt.setOnClickListener(this);

		this.casesGlow.setVisibility(View.INVISIBLE);
		this.caseglowIAP.setVisibility(View.INVISIBLE);
	}

	private void showHideNoClipsText() {
		// The "no clips" text is visible exactly when the clip count is zero.
		int i = this.previewWindowAdder.getVideoCount();
		if (i > 0)
			this.textNoClips.setVisibility(View.INVISIBLE);
		else
			this.textNoClips.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		try {
			Toast.makeText(this, "Longpress: " + info.position,
					Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Finishes on back and then still passes the key to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The length of unpurchasedIds sets how many cartridges there are. Each view reuses
	 * convertView when possible and shows purchased or unpurchased art depending on whether
	 * availableFilmStocks has an entry at that position.
	 */
	public class ImageAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;

		public ImageAdapter(Context c) {
			this.inflater = (LayoutInflater) PreviewActivity.this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return FilmStocks.unpurchasedIds.length;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View frame = convertView;
			if (frame == null)
				frame = this.inflater.inflate(R.layout.preview_case_item,
						parent, false);
			
		
		    ImageView im = (ImageView)frame.findViewById(R.id.previewCaseImage);
		    FilmStock filmstock = FilmStocks.availableFilmStocks[position];		
		    if ( filmstock == null) {
				
		    	// Frees the recycled view's previous bitmap before decoding a new one at gallery
		    	// height.
		    	BitmapUtil.recycleTheShit(im);
				im.setImageBitmap(BitmapUtil
						.decodeSampledBitmapFromResource(
								PreviewActivity.this.getResources(),
								FilmStocks.unpurchasedIds[position],
								PreviewActivity.this.cartridgeGallery
										.getHeight(),
								PreviewActivity.this.cartridgeGallery
										.getHeight()));
			
			} else {
				BitmapUtil.recycleTheShit(im);
				im.setImageBitmap(BitmapUtil
						.decodeSampledBitmapFromResource(
								PreviewActivity.this.getResources(),
								FilmStocks.purchasedIds[position],
								PreviewActivity.this.cartridgeGallery
										.getHeight(),
								PreviewActivity.this.cartridgeGallery
										.getHeight()));
				
			}
			
		    return frame;
		}

	}

	/**
	 * Counts import candidates off the UI thread. The import button is shown and made clickable
	 * only when that count is above zero; otherwise it keeps its layout state and gets no
	 * listener.
	 */
	private class ImportButtonRendererTask extends
			AsyncTask<Integer, Integer, Integer> {
		public ImportButtonRendererTask() {

		}

		protected Integer doInBackground(Integer... photo) {
			int count = ImportVideoActivity
					.getCountOfImportCandidates(getContentResolver());
			return count;
		}

		/** The system calls this to perform work in the UI thread and delivers
		 * the result from doInBackground() */
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			if (result > 0) {
				PreviewActivity.this.importButt.setVisibility(View.VISIBLE);
				PreviewActivity.this.importButt
						.setOnClickListener(PreviewActivity.this);

			}
		}
	}

	/**
	 * Loads the clip files in the background; the 0 and 100 progress values are only logged. The
	 * layout and scrolling then run on the UI thread.
	 */
	private class LoadFilesTask extends AsyncTask<String, Integer, Long> {
		// Do the long-running work in here
		protected Long doInBackground(String... urls) {

			int progressInt = 0;
			publishProgress(progressInt);
			PreviewActivity.this.previewWindowAdder.loadFiles();
			publishProgress(100);

			return null;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			logD("loadFilesTask", "progress = " + progress[0]);
		}

		// The system calls this to perform work in the UI thread and delivers
		// the result from doInBackground()
		protected void onPostExecute(Long result) {
			// layout the files
			VideoDetails videos = PreviewActivity.this.previewWindowAdder
					.layoutFileData();
			// Hands the laid-out clip list to the scroll view, which uses it when moving between
			// images.
			PreviewActivity.this.filmsScrollView.setVideos(videos);

			// Posted so that the scroll runs after the next layout pass, when children have real
			// heights.
			PreviewActivity.this.filmsScrollView.post(new Runnable() {
				
				@Override
				public void run() {
					
					// A saved offset is restored directly. Without one, the view scrolls by each
					// direct child's height in turn, pausing 200 ms between steps.
					if (scrollPosition > -1) {
						PreviewActivity.this.filmsScrollView.scrollTo(0,
								scrollPosition);
					} else {
						int all = PreviewActivity.this.filmsScrollView
								.getChildCount();
						for (int i = 0; i < all; i++) {
							int ht = PreviewActivity.this.filmsScrollView
									.getChildAt(i).getHeight();
							PreviewActivity.this.filmsScrollView.smoothScrollBy(0,
									ht);
							try {
								TimeUnit.MILLISECONDS.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					// Clears the touching flag so the listener treats later scroll changes as
					// settled and can show the buttons.
					PreviewActivity.this.filmsScrollView.setTouching(false);

					showHideNoClipsText();
					showHideButtons(PreviewActivity.this.previewWindowAdder
							.getVideoCount() > 0);
					PreviewActivity.this.progress.setVisibility(ProgressBar.INVISIBLE);
				}

			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.preview, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Refresh starts a new instance and finishes this one. The new intent has no extras, so
		// onStart leaves scrollPosition at -1 and the files are reloaded.
		if (id == R.id.refresh) {
			startActivity(new Intent(this, PreviewActivity.class));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStartWithAppCircle(this, findViewById(R.id.adView));
		EasyTracker.getInstance(this).activityStart(this);

		// Reset first so a missing intent or missing extras leaves -1. If getExtras() returns
		// null, the exception is caught and -1 stays. If extras exist without the key, getInt
		// returns 0 and the view scrolls to the top.
		PreviewActivity.scrollPosition = -1;
		try {
			if (getIntent() != null) {
				PreviewActivity.scrollPosition = getIntent().getExtras().getInt(
						ApplicationConstants.DEV_MEDIA_INDEX_KEY);
			}
		} catch (Exception exc2) {
			exc2.printStackTrace();
		}

		logD(TAG, "on resume - reload the films");
		// Files reload on every start, not only on creation, so clips developed or imported
		// elsewhere appear on return; the spinner is hidden after layout.
		this.progress.setVisibility(ProgressBar.VISIBLE);
		LoadFilesTask loadfileTask = new LoadFilesTask();
		loadfileTask.execute(new String[] { null, null, null });

	}

	@Override
	protected void onStop() {
		super.onStop();

		// Pairs the analytics activityStart in onStart.
		EasyTracker.getInstance(this).activityStop(this);

	}

}
