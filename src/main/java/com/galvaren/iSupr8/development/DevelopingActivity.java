/*
 * Runs the development of one clip on a full-screen page: it reads the preset, film stock and clip
 * from the launching intent, checks them, and starts a DevelopTask that works through the static
 * VideoProcessor off the UI thread. The task works out the source and output paths, reads the
 * clip's size, length and frame rate, and then runs the video or still processing, scaling two
 * progress bars as it goes. When it succeeds, the shared VideoDetails entry is marked developed
 * and saved, old thumbnails for the output path are removed, and the new file is media-scanned
 * before the completion dialog offers the preview. The task, the back key and the cancel button
 * share finishApped and developTask to decide whether leaving needs a confirmation.
 */
package com.galvaren.iSupr8.development;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.galvaren.iSupr8.C;
import com.galvaren.iSupr8.R;
import com.galvaren.iSupr8.activities.ApplicationConstants;
import com.galvaren.iSupr8.activities.FlurryActivity;
import com.galvaren.iSupr8.model.DevelopingDetails;
import com.galvaren.iSupr8.model.FilmStock;
import com.galvaren.iSupr8.model.FilmStocks;
import com.galvaren.iSupr8.model.Preset;
import com.galvaren.iSupr8.model.VideoDetail;
import com.galvaren.iSupr8.model.VideoDetails;
import com.galvaren.iSupr8.preview.PreviewActivity;
import com.galvaren.iSupr8.util.AlertListener;
import com.galvaren.iSupr8.util.FileUtils;
import com.galvaren.iSupr8.util.SingleMediaScanner;
import com.galvaren.iSupr8.util.SingleMediaScannerListener;
import com.galvaren.iSupr8.util.Util;
import com.galvaren.iSupr8.videoProcessing.JNIVideoDetails;
import com.galvaren.iSupr8.videoProcessing.VideoProcessor;

import java.io.File;

public class DevelopingActivity extends FlurryActivity implements View.OnClickListener {

	public static final String DEVELOPMENT_CANCELLED = "Development has been cancelled.";
	private static final String TAG = "DEVELOP";
	private ImageButton cancelButton;
	public static final String FAILED_TO_PRINT_FILM = "Failed to print film.";
	public static final String FAILED_TO_DEVELOP_FILM = "failed to develop film.";
	private ImageView imagePrintProgress;
	private ImageView imageNewProgress;
	private DevelopingDetails details;
	
	private DevelopTask developTask;

	private TextView textName;
	private TextView textDuration;
	private TextView textFilmStock;
	private TextView textFrameRate;
	private TextView textPreset;
	private TextView textSize;
	private TextView textDate;

	private ImageView casesGlow;

	public Context context;

	private  String developedFileName;
	private boolean replaceOverlayFile;
	public static final int DEVELOP_FILM = 9898;
	/**
	 * Static, so every instance of this activity and every DevelopTask uses the same processor;
	 * killProcess and the task both act on the run in progress.
	 */
	public static VideoProcessor vp = new VideoProcessor();
	
/**
 * Result codes of vp.process and vp.processStill; getErrorString turns each one into a message and
 * isFatalError decides whether the run still counts as a success.
 */
public static final int PROCESSING_ERROR_NONE=					 0;

//ERRORS
public static final int PROCESSING_ERROR_VID_STREAM_NOT_FOUND=	-101;
public static final int PROCESSING_ERROR_VID_CODEC_NOT_FOUND=	-111;
public static final int PROCESSING_ERROR_VID_CODEC_NOT_SUPPORTED=	-121;
public static final int PROCESSING_ERROR_VID_CODEC_COULD_NOT_OPEN=	-131;
public static final int PROCESSING_ERROR_AUDIO_STREAM_NOT_FOUND=	-141;
public static final int PROCESSING_ERROR_AUDIO_CODEC_NOT_FOUND	=-151;
public static final int PROCESSING_ERROR_AUDIO_CODEC_NOT_SUPPORTED	=-161;
public static final int PROCESSING_ERROR_AUDIO_CODEC_COUNLD_NOT_OPEN	=-171;
public static final int PROCESSING_ERROR_FILE_OPEN	=-181;
public static final int PROCESSING_ERROR_MEM_ALLOCATION	=-191;
public static final int PROCESSING_ERROR_INITIALISATION	=-201;
public static final int PROCESSING_ERROR_OP_INITIALISATION	=-211;
public static final int PROCESSING_ERROR_OP_VID_STREAM_INITIALISATION	=-221;
public static final int PROCESSING_ERROR_OP_AUDIO_STREAM_INITIALISATION	=-231;
	
	
	/**
	 * Both start at -1 so that a first report of 0 passes the "greater than last" test;
	 * onPreExecute resets them for each run.
	 */
	private int lastPrintingProgress = -1;
	private int lastNewProgress = -1;
	private String errorMessage = "";

	/**
	 * Set on success and by the cancel button; once true, back leaves at once without the cancel
	 * prompt.
	 */
	boolean finishApped = false;
	
	/**
	 * When true, vp.loadImages runs in doInBackground; when false, preDevelopCheck runs it on the
	 * UI thread before the task starts.
	 */
	private boolean asyncLoadImages = true;
	
	public class DevelopTask extends AsyncTask<DevelopingDetails, Integer,Boolean> {
		

		@Override
		protected void onProgressUpdate(Integer... params) {
			// The first value scales imageNewProgress and the second scales imagePrintProgress;
			// each only moves forward and ignores values above 100.
			int printingProgress = params[0];
			int newProgress = params[1];

			if  (printingProgress <= 100 && printingProgress > lastPrintingProgress) {
				lastPrintingProgress = printingProgress;

				// Stretches the bar horizontally only, from p/100 to (p+1)/100 of its width: 40
				// gives 0.40 to 0.41. The 1 ms duration and fill-after make the bar jump to and
				// hold the new width.
				float from = printingProgress / (float) 100;
				float to   = (printingProgress+1) / (float) 100;

				ScaleAnimation scale =	new ScaleAnimation ( from,to,1,1 ) ;
				scale.setDuration(1);
				scale.setFillAfter(true);
				imageNewProgress.startAnimation(scale);
				imageNewProgress.setVisibility(View.VISIBLE);
			} 
			// Unlike the first bar, 0 is rejected here, so publishProgress(0, 0) shows only the
			// first bar at 0.00 to 0.01.
			if (newProgress <= 100 && newProgress > 0 && newProgress > lastNewProgress) {
				lastNewProgress = newProgress;	

				float from = newProgress / (float) 100;
				float to   = (newProgress+1) / (float) 100;
				ScaleAnimation scale =	new ScaleAnimation ( from,to,1,1 );
				scale.setDuration(1);
				scale.setFillAfter(true);
				imagePrintProgress.startAnimation(scale);
				imagePrintProgress.setVisibility(View.VISIBLE);
			} 
		}

		/**
		 * Public wrapper around the protected AsyncTask publishProgress, so code holding a
		 * reference to this task can report progress; doInBackground passes the task itself to
		 * vp.process.
		 */
		public void myPublishProgress(Integer... params) {
			super.publishProgress(params);
		}

		@Override
		protected void onPreExecute() {
			// Clears state left by an earlier run so the bars restart and a stale path or message
			// is not reused in onPostExecute.
			lastPrintingProgress = -1;
			lastNewProgress = -1;
			developedFileName = "";
			errorMessage = "";
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result)
			{
				// A true result also covers non-fatal processing errors, in which case
				// errorMessage holds their text for the completion dialog.
				finishApped = true;
				// Update video details. Mark it as developed video.
				logD(TAG, "video details after developing = " + details.getVideo().toString());

				// The entry is looked up again by file name on every step; preDevelopCheck
				// resolved details' video to this same stored object so the saved list reflects
				// the change.
				VideoDetails.getInstance(context).getWithName(details.getVideo().getFileName()).setDeveloped(true);
				VideoDetails.getInstance(context).getWithName(details.getVideo().getFileName()).setTimeStamp(System.currentTimeMillis());
				VideoDetails.getInstance(context).getWithName(details.getVideo().getFileName()).setPreset(details.getPreset().getName());
				logD("DEVELOPING", "Filmstock = "+ details.getFilmStock().getIndex());
				VideoDetails.getInstance(context).getWithName(details.getVideo().getFileName()).setFilmstock(details.getFilmStock().getIndex());
				VideoDetails.getInstance(context).SetNeedsUpdate(true);
				VideoDetails.getInstance(context).save();
				logD("DEVELOPING", "DEVELOPING : " + VideoDetails.getInstance(context).getWithName(details.getVideo().getFileName()).getFileName());
				logD("DEVELOPING", "DEVELOPING : " + details.getVideo().getFileName());


				// Walks every external video row to find the one whose file path equals the output
				// path, then drops its thumbnails so they are built again from the new content.
				final String[] mediaColumns = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA};
				ContentResolver cr = context.getContentResolver();
				String[] selectionArgs = null;
				Cursor cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mediaColumns, null, selectionArgs, null);

				// remove stale thumbnails of the developed file so they get regenerated
				boolean dataFound = false;
				// A path match sets dataFound, which stops this loop and also skips the image
				// search below, so thumbnails are removed for at most one row.
				if (cursor != null)
				{
					cursor.moveToFirst();
					String path;
					int id;
					while (!cursor.isAfterLast() && dataFound == false)
					{
						path =  cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
						id =  cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));

						if (path.equals(developedFileName))
						{
							dataFound = true;
							removeVideoThumbnail(DevelopingActivity.this.getContentResolver(), id);
						}
						cursor.moveToNext();
					}
					cursor.close();
				}

				// Stills are written to the same output path, so if no video row matched, the
				// image table is searched the same way.
				cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mediaColumns, null, selectionArgs, null);

				if (cursor != null)
				{
					cursor.moveToFirst();
					String path;
					int id;
					while (!cursor.isAfterLast() && dataFound == false)
					{
						path =  cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
						id =  cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));

						if (path.equals(developedFileName))
						{
							dataFound = true;
							removeImageThumbnail(DevelopingActivity.this.getContentResolver(), id);
						}
						cursor.moveToNext();
					}
					cursor.close();
				}

				// scan just the newly developed file.
				SingleMediaScanner mediaScanner = new SingleMediaScanner(context, developedFileName);
				// The completion dialog waits for the scan of the new file to finish; the callback
				// is posted to the main looper because the dialog must be built on the UI thread.
				mediaScanner.setScannerListener(new SingleMediaScannerListener(){
					@Override
					public void scanFinsihed() {
						Handler mHandler = new Handler(Looper.getMainLooper());
					    mHandler.post(new Runnable() {
					        @Override
					        public void run() {
					        	updateProgressText("Done.");
							    showCompletionDialog(errorMessage);
					        }
					    });
					}
					
				});
				
			}
			else
			{
				// errorMessage was set in doInBackground; it is empty when an exception ended the
				// processing step.
				showErrDialog(errorMessage);
			}
		}


		public void removeVideoThumbnail(ContentResolver cr, long origId)
		{
			// Finds every thumbnail row belonging to the video with this media id.
			Cursor thumbCursor = cr.query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,  
					null,   
					MediaStore.Video.Thumbnails.VIDEO_ID + "=?",  
					new String[]{String.valueOf(origId)}, null);
			thumbCursor.moveToFirst();
			while (!thumbCursor.isAfterLast())
			{
				long id = thumbCursor.getLong(thumbCursor.getColumnIndex(MediaStore.Video.Thumbnails._ID));
				String path = thumbCursor.getString(thumbCursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
				File file = new File(path);
				boolean deleted = file.delete();
				// The thumbnail row is removed only when its file was deleted, so a file that
				// could not be deleted keeps its row.
				if (deleted)
				{
					Uri uri = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;
					cr.delete(uri,  MediaStore.Video.Thumbnails._ID + "=?",  new String[]{ String.valueOf(id)});
				}
				thumbCursor.moveToNext();
			}
			thumbCursor.close();
		}


		/**
		 * Same steps as removeVideoThumbnail, against the image thumbnail table keyed by IMAGE_ID.
		 */
		public void removeImageThumbnail(ContentResolver cr, long origId)
		{
			Cursor thumbCursor = cr.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,  
					null,   
					MediaStore.Images.Thumbnails.IMAGE_ID + "=?",  
					new String[]{String.valueOf(origId)}, null);
			thumbCursor.moveToFirst();
			while (!thumbCursor.isAfterLast())
			{
				long id = thumbCursor.getLong(thumbCursor.getColumnIndex(MediaStore.Images.Thumbnails._ID));
				String path = thumbCursor.getString(thumbCursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA));
				File file = new File(path);
				boolean deleted = file.delete();
				if (deleted)
				{
					Uri uri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
					cr.delete(uri,  MediaStore.Images.Thumbnails._ID + "=?",  new String[]{ String.valueOf(id)});
				}
				thumbCursor.moveToNext();
			}
			thumbCursor.close();
		}
		
		@Override
		protected Boolean doInBackground(DevelopingDetails... params) {
			int retValue=0;
			
			// Until the local details below is declared, this name refers to the activity's field;
			// startDevelopProcess passes that same object as params[0]. The size string is
			// "widthxheight", so "640x480" loads images at 640 by 480; a bad string is only
			// logged.
			if (asyncLoadImages)
			{
				String size = details.getVideo().getSize();
				String [] sizes = size.split("x");
				if (!details.getVideo().isStill())
				{
					updateProgressText("Loading data ...");
					try
					{
						vp.loadImages(DevelopingActivity.this,Integer.parseInt(sizes[0]),Integer.parseInt(sizes[1]));
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
			// Resolves to the task's own progress path, so onProgressUpdate draws the first bar at
			// its start.
			publishProgress(0, 0);
			DevelopingDetails details = params[0];

			// the source is always read from the undeveloped folder
			String sourceFileName = details.getVideo().getPathName();
			
			// The source must come from the undeveloped folder, so a path under the developed
			// folder is mapped back, for example ".../<app>/<developed>/clip.mp4" becomes
			// ".../<app>/<undeveloped>/clip.mp4"; other paths are used as they are.
			if (sourceFileName.contains("/" + C.gs(C.KEYS.ISUPR8_PATH_NAME) + "/" + C.gs(C.KEYS.DEVELOPED_PATH) + "/"))
			{
				sourceFileName = sourceFileName.replace("/" + C.gs(C.KEYS.ISUPR8_PATH_NAME) + "/" + C.gs(C.KEYS.DEVELOPED_PATH) + "/", 
						"/" + C.gs(C.KEYS.ISUPR8_PATH_NAME) + "/" + C.gs(C.KEYS.UNDEVELOPED_PATH) + "/" );
				
			}
			
			// the result is written to the developed folder
			developedFileName = details.getVideo().getPathName();
			
			// The inverse mapping: the output goes to the same file name in the developed folder,
			// so developing again writes over the earlier output.
			if (developedFileName.contains("/" + C.gs(C.KEYS.ISUPR8_PATH_NAME) + "/" + C.gs(C.KEYS.UNDEVELOPED_PATH) + "/"))
			{
				developedFileName = developedFileName.replace("/" + C.gs(C.KEYS.ISUPR8_PATH_NAME) + "/" + C.gs(C.KEYS.UNDEVELOPED_PATH) + "/", 
						"/" + C.gs(C.KEYS.ISUPR8_PATH_NAME) + "/" + C.gs(C.KEYS.DEVELOPED_PATH) + "/" );
				
				
			}
			
			logD(TAG, "source file is = "+sourceFileName);
			logD(TAG, "dest   file is = "+ developedFileName);

			updateProgressText("Developing...");

			// Cancellation is checked between steps; each check reports DEVELOPMENT_CANCELLED and
			// ends the run as a failure.
			if (isCancelled())
			{
				errorMessage = DEVELOPMENT_CANCELLED;
				return false;
			}

			int vidWidth = 0;
			int vidHeight = 0;
			int vidLength=0; // duration in seconds
			int vidNbrFrames=0; // frame rate

			try 
			{
				try
				{
					// Details read from the file come first; zero values fall back to the stored
					// clip data below. An exception here is only logged, leaving the zero values
					// to fail the check that follows.
					JNIVideoDetails res= vp.getVideoDetails(sourceFileName);
					logD(TAG, "videoDetails for source file::  "+res);
					vidWidth = res.getWidth();
					vidHeight = res.getHeight();
					vidLength = res.getDuration();
					vidNbrFrames = res.getFrameRate();
					
					// Fallback from the stored "widthxheight" string, e.g. "1280x720" gives 1280
					// and 720.
					if (vidWidth == 0 || vidHeight == 0)
					{
					
						String size = details.getVideo().getSize();
						String [] sizes = size.split("x");
						
						try
						{
							vidWidth = Integer.parseInt(sizes[0]);
							vidHeight = Integer.parseInt(sizes[1]);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					
					
					// length is stored as hh:mm:ss
					if (vidLength == 0) 
					{
						try
						{
							String lengthStr = details.getVideo().getLength();
							String [] lenParts = lengthStr.split(":");
							// "hh:mm:ss" becomes seconds: "00:01:30" is 0*3600 + 1*60 + 30 = 90.
							vidLength = 	(Integer.parseInt(lenParts[0]) * 60 * 60)
									+ (Integer.parseInt(lenParts[1]) * 60)
									+Integer.parseInt(lenParts[2]); 
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				
				
				// Frame rate has no fallback, so a zero rate from the file always ends the run
				// here with a details error.
				if (vidWidth == 0 || vidHeight == 0 || vidNbrFrames == 0 || vidLength ==0)
				{
					// bad things. we need to report some errors.
					logD("DEVELOP", "gone burger. Something's not right...");
					errorMessage = "Could not get details of film.";
					return false;
				}
				
				if (isCancelled())
				{
					errorMessage = DEVELOPMENT_CANCELLED;
					return false;
				}
			}
			catch (Exception e)
			{
				logE(TAG, e.getMessage());
				errorMessage = FAILED_TO_DEVELOP_FILM;
				return false;
			}

			if (isCancelled())
			{
				errorMessage = DEVELOPMENT_CANCELLED;
				return false;
			}

			updateProgressText("Printing...");

			try 
			{
				logD("DEVELOP", "starting printing process...");
				logD("DEVELOPING", "source Filename = "+sourceFileName+"dest = "+developedFileName);
				// Stills go through processStill with the app's assets; clips go through process
				// with a frame total for progress.
				if (details.getVideo().isStill())
				{
					retValue =  vp.processStill(context.getResources().getAssets(), sourceFileName, 
							developedFileName, 
							details.getFilmStock(), 
							details.getPreset());
				}
				else
				{
					logD("Developing", "DEVELOPING: PRESET " + details.getPreset().toString());
					// The last argument is the expected frame count, frame rate times seconds: 24
					// fps for 90 s gives 2160.
					retValue = vp.process(sourceFileName, 
							details.getFilmStock(), 
							details.getPreset(),
							developedFileName,
							this,
							vidNbrFrames*vidLength);
				}
				
				logD("DEVELOPING", "Result = " + retValue);		
				
				// Any non-zero code stops the run before the final progress update.
				if (retValue != PROCESSING_ERROR_NONE) // error happened we need to stop.
				{
					errorMessage = getErrorString(retValue);
					
					// Codes that isFatalError does not list, audio ones and unknown ones alike,
					// count as success and reach the completion dialog with their message, which
					// is empty for unknown codes.
					return !isFatalError(retValue); // return back true, if we have an error which is still ok.
				}
				else
				{
					errorMessage = "";
				}
			}
			catch (Exception e)
			{
				// An exception ends the run as a failure without setting errorMessage.
				logE("Develpoing", e.getMessage());
				return false;
			}

			// Fills both bars only on a clean run; the early returns above leave them where they
			// were.
			publishProgress(100, 100);
			updateProgressText("finishing up...");

			return true;
		}
	}

	private TextView textProgress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	

		// enable full screen	 
		// this needs to be done before any view is created   
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Full screen and no title must be requested before setContentView builds the views.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Keeps the screen on while this page is shown, so the device does not sleep during a long
		// run.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		context = this;
		overridePendingTransition(R.anim.appear, R.anim.disappear);

		setContentView(R.layout.developpageview);

		// set flag so the videoDetails will refresh its images 
		// when they are needed.
		VideoDetails.getInstance(getApplicationContext()).recycleBitmaps();
    	
		// Marks the shared clip list so its images are rebuilt the next time they are needed.
		VideoDetails.getInstance(getApplicationContext()).SetNeedsUpdate(true);
		
		// initialize must run first: preDevelopCheck can start the task at once, and updateDetails
		// writes to the text views it finds.
		initialize();
		
		// Either starts the development or ends the activity.
		preDevelopCheck();
	}

	/**
	 * Hides the glow that the cancel button shows.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// remove the case glow
		casesGlow.setVisibility(View.INVISIBLE);
	}

	public void doBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onBackPressed() {
		logV(TAG, "onPause");
		// After success or cancel, back leaves at once.
		if (finishApped) {
			doBackPressed();
		}
		else
		{
			// A running task is confirmed before it is stopped; cancel(true) stops the Java task
			// and killProcess stops the native work.
			if (developTask != null && !developTask.isCancelled())
			{	// if we are developing a clip, ask the user before cancelling it.
				logV(TAG, "cancelling task.");
				Util.alert(context, "iSupr8", "Cancel the current development?", "Yes", "No", true, new AlertListener() {
					@Override
					public void okClicked()
					{
						developTask.cancel(true);
						killProcess();
						doBackPressed();
					}

					@Override
					public void cancelClicked() {
							// do nothing
					}
				});

			}
			else
			{
				doBackPressed();
			}
		}
	}	

	private void preDevelopCheck()
	{
		// All three values come from the launching intent and may be null; whether that is
		// acceptable is decided by okToStart.
		Preset preset = getIntent().getParcelableExtra(Preset.PARCELABLE_NAME_PRESET);
		if (preset != null) { logD(TAG, "preset = " + preset.toString() ); }
		FilmStock filmStock = getIntent().getParcelableExtra(FilmStock.PARCELABLE_NAME_FILMSTOCK);
		if (filmStock != null) { logD(TAG, "filmStock = " + filmStock.toString()); }
		VideoDetail video = getIntent().getParcelableExtra(VideoDetail.PARCELABLE_NAME_VIDEOINFO);
		
		// we need to get the correct videoDetail object
		VideoDetail correctVideoReference=null;
		if (video != null)
		{
			logD(TAG, "video = " + video.toString());
			
			// Swaps the parcelled copy for the instance held in VideoDetails, so the updates in
			// onPostExecute change the stored entry; a name not in the list gives null.
			correctVideoReference = VideoDetails.getInstance(context).getWithName(video.getFileName());
			
			if (correctVideoReference != null)
			{	
				logD(TAG, "c video = " + correctVideoReference.toString());
			}
			
		}
		
		
		details = new DevelopingDetails(preset, filmStock, correctVideoReference);
		
		if (details.okToStart()) {
			
			
			// Only moving clips go through checkData; stills skip it.
			if (!details.getVideo().isStill())
			{
				if (!details.getVideo().checkData())
				{
					Util.alert(context, "iSupr8 Development", "Sorry, cannot develop this clip.");
					finishApp();
					return;
				}
			}
			
			// The output folder is created before the task writes into it.
			FileUtils.createPublicDevelopedFileDir();
			
			
			// When asyncLoadImages is false this runs on the UI thread, and a bad size string
			// throws here rather than being caught.
			if (!asyncLoadImages)
			{
				String size = details.getVideo().getSize();
				String [] sizes = size.split("x");
				if (!details.getVideo().isStill())
					vp.loadImages(this,Integer.parseInt(sizes[0]),Integer.parseInt(sizes[1]));
			}
			
			startDevelopProcess();	      
		} 
		else {
			Util.say(this, "Cannot develop this clip."); 
			finishApp();  
		}
        
	}

	private void startDevelopProcess() {

	      updateDetails(details);
	      developTask = new DevelopTask();
	      // Only params[0] is read by doInBackground; the two nulls are ignored.
	      developTask.execute(details,null,null);
	  }

	
	 /**
	  * Fills the information panel from the chosen clip, preset and film stock; each of these must
	  * be non-null, which okToStart is relied on to ensure.
	  */
	 private void updateDetails(DevelopingDetails details) {
	      textName.setText(details.getVideo().getName());
	      textDuration.setText(details.getVideo().getLength());
	      textFilmStock.setText(FilmStocks.getName(details.getFilmStock().getIndex()));
	      textFrameRate.setText(details.getVideo().getFramerate());
	      textPreset.setText(details.getPreset().getName());
	      textSize.setText(details.getVideo().getSize());
	      textDate.setText(details.getVideo().getDate());

	  }
	
	private void initialize() {
		cancelButton = (ImageButton) findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(this);

		casesGlow=(ImageView) findViewById(R.id.caseglow);
		imagePrintProgress = (ImageView) findViewById(R.id.imagePrintProgress);  
		imageNewProgress = (ImageView) findViewById(R.id.imageNewProgress);
		textProgress = (TextView) findViewById(R.id.textProgress);
		textProgress.setText("");
		textName =(TextView)findViewById(R.id.textName);
		textDuration =(TextView)findViewById(R.id.textDuration);
		textFilmStock =(TextView)findViewById(R.id.textFilmStock);
		textFrameRate =(TextView)findViewById(R.id.textFrameRate);
		textPreset =(TextView)findViewById(R.id.textPreset);
		textSize =(TextView)findViewById(R.id.textSize);
		textDate =(TextView)findViewById(R.id.textDate);
	}

	/**
	 * The cancel button leaves without a prompt: finishApped is set first, the task and native
	 * work are stopped if a task exists, and the clip list is flagged for refresh before
	 * finishing.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.cancelButton) {
			// show the case glow
			casesGlow.setVisibility(View.VISIBLE);

			// ok to stop development: the task and the native processing stop, as on back
			finishApped = true;
			if (developTask != null) {
				developTask.cancel(true);
				killProcess();
			}
			VideoDetails.getInstance(this).SetNeedsUpdate(true);
			finishApp();
		}
	}	


	/**
	 * Requests garbage collection and then sleeps one second on the calling thread before
	 * finishing; from the dialogs and the cancel button this is the UI thread.
	 */
	public void finishApp()
	{
		logV(TAG, "finishApp running gc.");
		
	  try {System.gc();}
	  catch (Exception e)
	  {
		  e.printStackTrace();
	  }
	  
	  try {Thread.sleep(1000);}
	  catch (Exception e)
	  {
		  logE(TAG, e.getMessage());
	  }
	  
	  finish();
	}


	/**
	 * Native call that stops the processing run by the shared processor; its return value is
	 * ignored here.
	 */
	private native int killProcess();
	
	/**
	 * Returns the application's assets; this relies on context, which onCreate assigns.
	 */
	@Override
	public AssetManager getAssets()
	{
		return this.context.getApplicationContext().getAssets();
	}
	
	
	/**
	 * Maps a processing code to a user message; 0 and any code not listed give an empty string, so
	 * the dialogs show only their fixed prefix.
	 */
	public String getErrorString(int errorID)
	{   String msg ="";
		switch (errorID)
		{
			case PROCESSING_ERROR_VID_STREAM_NOT_FOUND:
				msg = "Sorry, we could not find a video from in the file.";
				break;
				
			case PROCESSING_ERROR_VID_CODEC_NOT_FOUND:
				msg="Sorry, we could not process the video.";
				break;
				
			case PROCESSING_ERROR_VID_CODEC_NOT_SUPPORTED:
				msg="Sorry, this video format is not supported.";
				break;
				
			case PROCESSING_ERROR_VID_CODEC_COULD_NOT_OPEN:
				msg="Sorry, something went wrong with the video. Please try again.";
				break;
				
			case PROCESSING_ERROR_AUDIO_STREAM_NOT_FOUND:
				msg="Sorry, we could not find any audio from in the file.";
				break;
				
			case PROCESSING_ERROR_AUDIO_CODEC_NOT_FOUND:
				msg="But we could not process the audio.";
				break;
				
			case PROCESSING_ERROR_AUDIO_CODEC_NOT_SUPPORTED:
				msg="But, the audio format is not supported.";
				break;
				
			case PROCESSING_ERROR_AUDIO_CODEC_COUNLD_NOT_OPEN:
				msg="But, something went wrong with the audio there. Please try again.";
				break;
				
			case PROCESSING_ERROR_FILE_OPEN:
				msg="Sorry, an error occurred with opening the file. Please check and try again.";
				break;
				
			case PROCESSING_ERROR_MEM_ALLOCATION:
				msg="Sorry, looks like the device is low on memory. Please check and try again later.";
				break;
				
			case PROCESSING_ERROR_INITIALISATION:
				msg="Sorry, there was an initialisation error. Please try again later.";
				break;
				
			case PROCESSING_ERROR_OP_INITIALISATION:
				msg="Sorry, we could not create an output file. Please try again later.";
				break;
				
			case PROCESSING_ERROR_OP_VID_STREAM_INITIALISATION:
				msg="Sorry, we could not create an output video";
				break;
				
			case PROCESSING_ERROR_OP_AUDIO_STREAM_INITIALISATION:
				msg="But, we could not create an output video. Please check.";
				break;
				
			default:
				break;
		}
	
		return msg;
	}
	
	// audio errors are not fatal; the video is still developed.
	public boolean isFatalError(int errorID)
	{
		// Only the listed video, file, memory and output codes are fatal; the audio codes, the
		// audio output code and any unknown code return false.
		boolean bRet= false;
		switch (errorID)
		{
			case PROCESSING_ERROR_VID_STREAM_NOT_FOUND:
			case PROCESSING_ERROR_VID_CODEC_NOT_FOUND:
			case PROCESSING_ERROR_VID_CODEC_NOT_SUPPORTED:
			case PROCESSING_ERROR_VID_CODEC_COULD_NOT_OPEN:
			case PROCESSING_ERROR_FILE_OPEN:
			case PROCESSING_ERROR_MEM_ALLOCATION:
			case PROCESSING_ERROR_INITIALISATION:
			case PROCESSING_ERROR_OP_INITIALISATION:
			case PROCESSING_ERROR_OP_VID_STREAM_INITIALISATION:
				bRet=true;
				break;
			default:
				break;
		}
		
		return bRet;
		
	}
	
	/**
	 * Posts to the main looper so doInBackground and other threads can update the label safely.
	 */
	public void updateProgressText(String msg)
	{
		final String message = msg;
	    Handler mHandler = new Handler(Looper.getMainLooper());
	    mHandler.post(new Runnable() {
	        @Override
	        public void run() {
	        		textProgress.setText(message);
		        }
	    });
		
		
	}
	
	/**
	 * Same drawing rules as onProgressUpdate, but runnable from any thread through runOnUiThread;
	 * both paths share lastPrintingProgress and lastNewProgress, so an update through either one
	 * blocks lower values on the other.
	 */
	public void publishProgress(final Integer printingProgress, final Integer newProgress)
	{
		  runOnUiThread(new Runnable(){

			@Override
			public void run() {
				if  (printingProgress <= 100 && printingProgress > lastPrintingProgress) {
					lastPrintingProgress = printingProgress;

					float from = printingProgress / (float) 100;
					float to   = (printingProgress+1) / (float) 100;

					ScaleAnimation scale =	new ScaleAnimation ( from,to,1,1 ) ;
					scale.setDuration(1);
					scale.setFillAfter(true);
					imageNewProgress.startAnimation(scale);
					imageNewProgress.setVisibility(View.VISIBLE);
				} 
				if (newProgress <= 100 && newProgress > 0 && newProgress > lastNewProgress) {
					lastNewProgress = newProgress;	

					float from = newProgress / (float) 100;
					float to   = (newProgress+1) / (float) 100;
					ScaleAnimation scale =	new ScaleAnimation ( from,to,1,1 );
					scale.setDuration(1);
					scale.setFillAfter(true);
					imagePrintProgress.startAnimation(scale);
					imagePrintProgress.setVisibility(View.VISIBLE);
				} 
			
			}
			
		});

	}
	
	
	private void launchPreviewActivity() {

	       Intent preview = new Intent(this, PreviewActivity.class);
	       // Passes on the media index this page was started with, or -1 when none was given,
	       // together with the flag for the rating prompt.
	       int mediaPos = getIntent().getIntExtra(ApplicationConstants.DEV_MEDIA_INDEX_KEY,-1);
	       preview.putExtra(ApplicationConstants.LAUNCH_APPRATER_KEY, true);
	       preview.putExtra(ApplicationConstants.DEV_MEDIA_INDEX_KEY, mediaPos);
	       startActivity(preview);
   }

	/**
	 * Both buttons open the preview and close this page; if the dialog cannot be shown, the page
	 * closes without the preview.
	 */
	private void showCompletionDialog(String error) {
		try {
			new AlertDialog.Builder(context)
			.setTitle("iSupr8 Develepment")
			.setMessage("Development completed. "+error)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					launchPreviewActivity();
					finishApp();
					
				}
			})
			.setNegativeButton("Close", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					launchPreviewActivity();
					finishApp();
				}
			})
			.show();
		} catch (Exception e) {
			e.printStackTrace();
			finishApp();
		}
	}
	
	/**
	 * The only way out is OK, which closes the page; a dialog that cannot be shown closes the page
	 * at once.
	 */
	private void showErrDialog(String error) {
		try {
			new AlertDialog.Builder(context)
			.setTitle("iSupr8 Develepment")
			.setMessage("Failed to develop. "+error)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finishApp();
				}
			})
			.show();
		} catch (Exception e) {
			e.printStackTrace();
			finishApp();  
		}
	}

	
	/**
	 * Starts analytics tracking for this page; onStop ends it.
	 */
	@Override
	protected void	onStart()
	{
		super.onStartWithAppCircle(this, findViewById(R.id.adView));
		
			EasyTracker.getInstance(this).activityStart(this);
	}
	
	
	/**
	 * Stops the tracking begun in onStart.
	 */
	@Override
	  protected void onStop() {
	    super.onStop();
	    EasyTracker.getInstance(this).activityStop(this);
	  }
}
