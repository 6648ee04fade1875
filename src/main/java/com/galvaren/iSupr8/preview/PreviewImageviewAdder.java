/*
 * Builds a vertical list of clip rows inside a given LinearLayout from the media store videos and
 * images kept under the app's undeveloped and developed folders, and handles playing, renaming and
 * deleting those clips. loadFiles fetches the list from VideoDetails.getInstance and, when it is
 * flagged for update, rebuilds it through loadingFilms, which merges media store rows into the
 * existing entries. layoutFileData then inflates one display-height row per entry. Each row's view
 * id and its thumbnail's tag equal the entry's list index, and deleteVideoAt relies on this to
 * find and renumber rows. Deletes and renames change files, save the list and have the media store
 * rescan the paths, and deletes also set the update flag so a later load rebuilds the list.
 */
package com.galvaren.iSupr8.preview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvaren.iSupr8.C;
import com.galvaren.iSupr8.R;
import com.galvaren.iSupr8.model.FilmStocks;
import com.galvaren.iSupr8.model.VideoDetail;
import com.galvaren.iSupr8.model.VideoDetails;
import com.galvaren.iSupr8.util.BitmapUtil;
import com.galvaren.iSupr8.util.Logger;
import com.galvaren.iSupr8.util.SingleMediaScanner;
import com.galvaren.iSupr8.videoProcessing.JNIVideoDetails;
import com.galvaren.iSupr8.videoProcessing.VideoProcessor;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class PreviewImageviewAdder {

	
 private static final String TAG = "PreviewImage";
	/**
	 * Null until loadFiles runs, so getVideoCount, getVideoInfoAt, deleteVideoAt and
	 * layoutFileData all need loadFiles to be called first.
	 */
	private VideoDetails videos = null;
	/**
	 * Used for toasts, dialogs, the window service, media scanning and the VideoDetails lookups.
	 */
	private Context context ;
	/**
	 * Used to inflate rows, query the content resolver and start the image or video viewer.
	 */
	private final Activity activity ;
	/**
	 * Parent of every clip row; rows are looked up in it by an id equal to their list index.
	 */
	public LinearLayout layout;
	/**
	 * Row height in pixels, set to the display height in the constructor so each clip row fills
	 * one screen height.
	 */
	private int VIDEO_HEIGHT = 0 ;

	/**
	 * Chooses the viewer from the path's extension: still images go to the system image viewer
	 * through a file URI, and anything else goes to PreviewVideoActivity.
	 */
	private void play(String name)
	{
		// The match is case-sensitive, so a path ending in ".JPG" is sent to the video activity.
		if(name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".bmp") || name.endsWith(".png"))
		{
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			File file = new File(name);
			intent.setDataAndType(Uri.fromFile(file), "image/*");
			activity.startActivity(intent);
		}
		else
		{
			// The full path travels in the "vid_name" extra.
			Intent openvideoView = new Intent(context,	PreviewVideoActivity.class);
			openvideoView.putExtra("vid_name",name);
			activity.startActivity(openvideoView);
		}
	}
	public PreviewImageviewAdder(Activity activity,Context context, LinearLayout myframeLayout) 
	{
		// Assigned before the try block, so the activity is kept even if a later step throws; any
		// exception is only logged and may leave layout or the row height unset.
		this.activity = activity;	
		try{
			this.context = context;
			layout = myframeLayout;
			layout.setOrientation(LinearLayout.VERTICAL);
			// The field starts at 0 in every new instance, so this check always passes and the
			// height is always read from the default display.
			if(VIDEO_HEIGHT == 0)
				VIDEO_HEIGHT = ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
		}catch (Exception e) {
			Logger.logE("PreviewAdder", e.getMessage());
		}
	}


	/**
	 * Throws NullPointerException if loadFiles has not run yet.
	 */
	public int getVideoCount() {
			return videos.size() ;
	}

	public VideoDetail getVideoInfoAt(int index) {
		VideoDetail info = null ;
		Logger.logV(TAG, "VIDEO INDEX IS: " + index);
		// Out-of-range indexes such as -1 or size() give null instead of throwing.
		if(index >= 0 && index < videos.size())
			info = videos.get(index);
		return info;
	}

	/**
	 * Deletes the clip file for a row, removes its row and its list entry, and asks the media
	 * store to forget the file.
	 */
	public void deleteVideoAt(float position){

		// The position is truncated, so 2.7 selects index 2.
		int index = (int)position;
		VideoDetail info = null ;
		if(index >= 0 && index < videos.size())
			info = videos.get(index);
		
		if(info != null)
			{
				// Row ids equal list indexes, so the row is found directly; without a row nothing
				// happens, not even the file delete.
				View v = layout.findViewById(index);
				
				if(v != null){
					String fileName = info.getPathName();
					String undevFileName = "";
					File file = new File(fileName);
					if(file.exists())
					{
						// If the delete fails only a toast is shown, and the entry and row stay.
						if(file.delete()){
							// For a developed clip the undeveloped counterpart returned by
							// getUndevelopedVideo is deleted too; if that fails a toast is shown
							// but the developed deletion still goes ahead.
							if(info.isDeveloped()){
								
								String fName = videos.getUndevelopedVideo(info);
								if(fName != null)
								{
									File f = new File(fName);
									if(f.exists()){
										
										if(!f.delete()){
											try{
												Toast.makeText(context, "Failed to delete undeveloped clip.", Toast.LENGTH_LONG).show();
											}catch(Exception e){
												e.printStackTrace();
											}
										}else{
											// Only a successfully deleted counterpart path is
											// handed to the media scanner.
											undevFileName = fName;
										}
									}
									
								}
							}
							
							// Above API 17 only the deleted paths are scanned; older versions use
							// the storage-wide broadcast in the no-argument overload.
							if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1)
								notifyDelete(new String[]{fileName, undevFileName});
							else
								notifyDelete();

							// The row goes first because relayoutViews counts up to videos.size()
							// while the deleted entry is still in the list, which reaches the last
							// row; removing the entry first would leave the last row unrenumbered.
							removeView(index, v);
							removeVideo(index);
						} else{
							try{
								Toast.makeText(context, "Failed to delete clip.", Toast.LENGTH_LONG).show();
							}catch(Exception e){
								e.printStackTrace();
							}
						}
					} else { //remove video from inventory if file does not exist

						removeView(index, v);
						removeVideo(index);
					}
				}
			}
	}
	

	/**
	 * Broadcasts ACTION_MEDIA_MOUNTED for the whole external storage root and flags the list for
	 * update at once.
	 */
	private void notifyDelete(){
		try{
			context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
			VideoDetails.getInstance(context).SetNeedsUpdate(true);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	

	/**
	 * The update flag is set inside the scan callback, which runs once per path after that path
	 * has been scanned.
	 */
	private void notifyDelete(String[] filenames){
		
		MediaScannerConnection.scanFile(context, filenames, null, new MediaScannerConnection.OnScanCompletedListener(){

			@Override
			public void onScanCompleted(String path, Uri uri) {
				VideoDetails.getInstance(context).SetNeedsUpdate(true);
			}
		});
	}
	
	/**
	 * Saves right away so the stored list matches the files on disk.
	 */
	private void removeVideo(int index){
		videos.remove(index);
		videos.save();
	}
	
	/**
	 * Finds rows by ids 0 to size()-1, so it has to run before the list shrinks; any exception is
	 * silently ignored.
	 */
	private void removeAllViews() {
		try{
			for(int i = 0; i < videos.size(); i++)
			{
				View v = layout.findViewById(i);
				if(v != null)
					layout.removeView(v);
			}
		}catch(Exception e){
			
		}
	}
	private void removeView(int index, View v) {
	
		layout.removeView(v);
		Logger.logD("deleteVideoAt", "view removed at index "+index);
		// Example: with five rows and index 2 removed, rows 3 and 4 become 2 and 3.
		relayoutViews(index);
	}

	private void relayoutViews(int index) {
		for(int i = index + 1; i < videos.size() ; i++)
		{
			View v = layout.findViewById(i);
			if(v == null)
				continue;
			// Both the row id and the thumbnail tag are shifted down, keeping the id-equals-index
			// rule that deleteVideoAt and removeAllViews depend on.
			v.setId(i - 1);
			// The tag was set as a boxed Integer in addVideoInfo, and findViewWithTag matches it
			// by equals.
			v.findViewWithTag(i).setTag(i - 1);
		}
	}

	public void clearExistingData() {
		if(videos != null)
		{
			// Views are removed before the list is cleared because removeAllViews needs the old
			// size to find them.
			removeAllViews();
			videos.clear();
		}
	}	

	/**
	 * Loads the list and rebuilds it from the media store only when the needs-update flag is set,
	 * then saves it sorted and clears the flag.
	 */
	public void loadFiles()
	{
		videos = VideoDetails.getInstance(context);
		videos.logVideos("JUST LOADED FROM SAVED FILE:");

		if(videos.needsToUpdate())
		{
			Logger.logI("PreviewAdder", "NEED TO RELOAD FILES-----------");
			clearExistingData();
			loadingFilms();
			videos.sort();
			videos.SetNeedsUpdate(false);
			videos.save();
			VideoDetails.getInstance(context).clear();
			VideoDetails.getInstance(context).SetNeedsUpdate(false);
			// The clear empties the list just rebuilt when it is the shared one, so the list shown
			// is the one reloaded from what was saved.
			videos = VideoDetails.getInstance(context);
			videos.logVideos("AFTER LOADING FROM FILES FOUND");
		}
	}
	/**
	 * Adds one row per entry to the layout and returns the same list; loadFiles must have run
	 * first.
	 */
	public VideoDetails layoutFileData(){
		addVideoInfo();
		return videos ;
	}

	private View getView(){
		// Inflated with no parent; the row's layout params are supplied when it is added in
		// addVideoInfo.
		View view = activity.getLayoutInflater().inflate(R.layout.preview_film_item, null);
		return view;
	}

	/**
	 * Inflates and fills one row per list entry and appends it to the layout.
	 */
	private void addVideoInfo() {
		boolean update = false;
		for(int i = 0 ; i < videos.size() ; i++)
		{
			View view = getView();
			// The first entry found without a bitmap triggers one media store reload, which may
			// add or drop entries; the loop rereads size() on every pass.
			if(!update && videos.get(i).getBitmap() == null)
			{
				loadingFilms();
				update = true;
			}				
			view.setId(i);
			ImageView image = (ImageView) view.findViewById(R.id.imageThumnail);
			ImageView playOverlay = (ImageView) view.findViewById(R.id.playOverlay);
			image.setTag(i);

			// To limit decoding, a thumbnail is generated only for the last entry and for the
			// entry at PreviewActivity.lastIndex.
			if(i == videos.size()-1 || i == PreviewActivity.lastIndex )
			{
				// The bitmap is requested at the thumbnail view's layout height and width.
				Bitmap b = videos.get(i).generateBitmap(activity.getContentResolver(), image.getLayoutParams().height,image.getLayoutParams().width);

				if(b != null)
				{
					videos.get(i).setBitmap(b);
					Logger.logD("Bitmap = ", videos.get(i).getBitmap().getHeight()+" "+videos.get(i).getBitmap().getWidth());
					BitmapUtil.recycleTheShit(image);
					image.setImageBitmap(videos.get(i).getBitmap());
					image.setScaleType(ImageView.ScaleType.FIT_XY);
				}
			}
			// Tapping the thumbnail opens the clip by its path, with the undeveloped delay handled
			// in PlayVideoClickListener.
			image.setOnClickListener(new PlayVideoClickListener(videos.get(i).getPathName()));

			//video name
			float fromDegrees = 0.0f;
			float toDegrees = -2.5f; 
			// The text turns from 0 to -2.5 degrees in 1 ms, and setFillAfter keeps it tilted.
			Animation myAnim = new RotateAnimation(fromDegrees,toDegrees);
			myAnim.setDuration(1);
			myAnim.setRepeatCount(0);
			myAnim.setFillAfter(true);
			final TextView textVideoName = (TextView) view.findViewById(R.id.textVideoName);    
			// Since i is always in range here this is the same entry as videos.get(i), never null.
			final VideoDetail video = getVideoInfoAt(i);
			video.isDeveloped();
			textVideoName.setText(video.getName());
			// Tapping the name opens the rename dialog, and the row text updates only after a
			// successful rename.
			textVideoName.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					changeVideoName(textVideoName,video);
				}
			});

			// The same animation object is shared by the name, label and details texts.
			textVideoName.setAnimation(myAnim);			

			//video label
			TextView textLabel = (TextView) view.findViewById(R.id.textLabel);
			// Labels and values line up line by line: a movie has six lines starting with Length,
			// and a still has five with no Length line.
			if(!video.isStill())
			{
				textLabel.setText("Length: "+"\n" + "Date: " + "\n" + "Size: " +
						"\n" + "Framerate: " +  "\n" + "Filmstock: "+ "\n"+ "Preset:");
				playOverlay.setVisibility(View.VISIBLE);
			}
			else
			{
				textLabel.setText( "Date: " + "\n" + "Size: " + 
						"\n" + "Framerate: " +  "\n" + "Filmstock: "+ "\n"+ "Preset:");
				playOverlay.setVisibility(View.INVISIBLE);
			}
			textLabel.setAnimation(myAnim);

			TextView textDetails = (TextView) view.findViewById(R.id.textDetails);                                         
			Logger.logI("PreviewAdder", "VIDEO ADDER : filmstock = "+video.getFilmstock());	
			if(!video.isStill())
				textDetails.setText(video.getLength()			   +"\n"+
						video.getDate()            +"\n"+
						video.getSize()            +"\n"+
						video.getFramerate()	   +"\n"+
						FilmStocks.getName(video.getFilmstock())+"\n"+
						video.getPreset());
			else{
				// For a still the Framerate line shows "Still" instead of a rate, keeping the five
				// lines aligned with the labels.
				textDetails.setText(video.getDate()            +"\n"+
						video.getSize()            +"\n"+
						"Still"   + " " + "\n" +
						FilmStocks.getName(video.getFilmstock())+"\n"+
						video.getPreset());
			}
			textDetails.setAnimation(myAnim);


			// Full parent width and one display height per row.
			LinearLayout.LayoutParams params =	new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,VIDEO_HEIGHT);
			layout.addView(view, params);
		}
	}

	/**
	 * Reads the single character just before the extension as a digit: for "clip_3.mp4", ext is
	 * ".mp4", start is 6 and the digit is "3", giving 3.
	 */
	private int getFilmStockTypeFromFileName(String filename){
		int id = -1;
		try{
			String ext = filename.substring(filename.lastIndexOf("."));
			int start = filename.indexOf(ext);
			String digit = filename.substring(start - 1,start);
			// A non-digit gives NumberFormatException, which is caught and leaves -1; a name with
			// no dot makes substring throw an uncaught StringIndexOutOfBoundsException.
			id= Integer.parseInt(digit);
		}catch(NumberFormatException e){
			e.printStackTrace();
		}

		return id;
	}


	/**
	 * Rebuilds the list from the media store: videos first, then images, each merged into existing
	 * entries by file name, and finally every entry not marked loaded is dropped.
	 */
	private void loadingFilms()
	{	
		VideoProcessor vp = new VideoProcessor();
		ContentResolver cr = activity.getContentResolver();

		String[] PROJECTION = new String[] {
									MediaStore.Video.VideoColumns._ID,
									MediaStore.Video.VideoColumns.DISPLAY_NAME,
									MediaStore.Video.VideoColumns.DATA,
									MediaStore.Video.VideoColumns.DURATION,
									MediaStore.Video.VideoColumns.DATE_TAKEN,
									MediaStore.Video.VideoColumns.RESOLUTION,
									MediaStore.Video.VideoColumns.TAGS,
							};
		String[] PhotoPROJECTION = new String[] {
				MediaStore.Images.ImageColumns._ID,
				MediaStore.Images.ImageColumns.DISPLAY_NAME,
				MediaStore.Images.ImageColumns.DATA,
				MediaStore.Images.ImageColumns.DATE_TAKEN,
				MediaStore.Images.ImageColumns.SIZE,
		};
		String where = MediaStore.Video.Media.DATA + " like ?";
		String photoWhere = MediaStore.Images.ImageColumns.DATA + " like ?";
		// The LIKE pattern matches any path containing the app folder name; the exact folder check
		// is made per row below.
		String pathName = "%"+C.gs(C.KEYS.ISUPR8_PATH_NAME)+"%";
		String[] like = {pathName};
		Cursor c = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,PROJECTION,where,like, null);
		Cursor photoCursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PhotoPROJECTION, photoWhere, like, null);
		// A non-null cursor always has a count of at least 0, so only the null check filters here.
		if(c != null && c.getCount() >= 0)
		{
			if(c.moveToFirst())
			{
				do {

					int mediaID = c.getInt(0);
					try{
						int pathColumn = c.getColumnIndex(PROJECTION[2]);
						String pathn = c.getString(pathColumn);
						Logger.logI("PreviewAdder", "Importing : Pathname = "+pathn);
						String s[] = pathn.split("/");
						Logger.logI("PreviewAdder", "AFTER SPLITTING "+s[s.length-1]);
						// Only files directly under the undeveloped or developed subfolder of the
						// app folder are taken; the developed flag comes from which of the two
						// matched.
						if(pathn.contains("/" + C.gs(C.KEYS.ISUPR8_PATH_NAME) + "/" + C.gs(C.KEYS.UNDEVELOPED_PATH) + "/") || pathn.contains("/" + C.gs(C.KEYS.ISUPR8_PATH_NAME) + "/" + C.gs(C.KEYS.DEVELOPED_PATH) + "/")){
							VideoDetail myVideoInfo = new VideoDetail();
							myVideoInfo.setDeveloped(pathn.contains("/" + C.gs(C.KEYS.ISUPR8_PATH_NAME) + "/" + C.gs(C.KEYS.DEVELOPED_PATH) + "/"));
							int nameColumn = c.getColumnIndex(PROJECTION[1]);
							String name = c.getString(nameColumn);
							myVideoInfo.setMediaId(mediaID);
							int durationColumn = c.getColumnIndex(PROJECTION[3]);
							int dateColumn = c.getColumnIndex(PROJECTION[4]);
							// The size field starts as the RESOLUTION column text.
							int sizeColumn = c.getColumnIndex(PROJECTION[5]);
							int tagColumn = c.getColumnIndex(PROJECTION[6]);

							myVideoInfo.setLength(lengthConvert(c.getInt(durationColumn)));
							myVideoInfo.setDate(convertDate(c.getLong(dateColumn)));

							Logger.logD("PreviewImage","path = "+pathn);
							myVideoInfo.setSize(c.getString(sizeColumn));
							myVideoInfo.setName(name);
							myVideoInfo.setTags(c.getString(tagColumn));
							myVideoInfo.setTimeStamp(c.getLong(dateColumn));

							// Frame rate and dimensions come from the native reader; any failure
							// is ignored, leaving the frame rate unset.
							try{
								JNIVideoDetails vd = vp.getVideoDetails(pathn);
								int width = vd.getWidth();
								int height = vd.getHeight();
								vd.getDuration();
								int frame_rate = vd.getFrameRate();
								Logger.logI("PreviewAdder", "JNI SAYS FPS = "+frame_rate);
								myVideoInfo.setFramerate(frame_rate+"");

								// Native width x height, for example "1280x720", is used only when
								// the media store gave no resolution.
								if(width != 0 && height != 0 && (myVideoInfo.getSize() == null || myVideoInfo.getSize().length() == 0))
								{
									String strSize = width+"x"+height;
									myVideoInfo.setSize(strSize);
								}
							}catch(Exception e){

							}

							// An existing entry with the same file name is updated in place
							// instead of being added again.
							VideoDetail video = findIfAlreadyLoadedAndSetDevelopedIfRequired(myVideoInfo);
							if(video == null)
							{
								Logger.logI(TAG, "not foud video adding: "+myVideoInfo);
								// A new developed entry copies filmstock and preset from the
								// same-named entry in the VideoDetails instance, if there is one.
								if(myVideoInfo.isDeveloped())
								{
									VideoDetails vds =  VideoDetails.getInstance(context);
									myVideoInfo.setDevelopedMediaId(myVideoInfo.getMediaId());

									if(vds.getWithName(myVideoInfo.getFileName()) != null){
										myVideoInfo.setFilmstock(vds.getWithName(myVideoInfo.getFileName()).getFilmstock());
										myVideoInfo.setPreset(vds.getWithName(myVideoInfo.getFileName()).getPreset());
									}
								}


									// Marking it loaded keeps it through the removal pass at the
									// end.
									myVideoInfo.setLoaded(true);
								videos.add(myVideoInfo);
							}


							Logger.logV(TAG,"FOUND on FILE SYSTEM: "+myVideoInfo);
						}	
					}catch(Exception e){
						Logger.logD(TAG, "Not a valid Video");
						
						Logger.logE("PreviewAdder", e.getMessage());
					}	
                    


				} while (c.moveToNext());		
			}
			c.close();
		}
		if(photoCursor != null && photoCursor.getCount() >= 0)
		{
			if(photoCursor.moveToFirst())
			{
				do {

					int mediaID = photoCursor.getInt(0);
					try{
						int pathColumn = photoCursor.getColumnIndex(PhotoPROJECTION[2]);
						String pathn = photoCursor.getString(pathColumn);
						pathn.split("/");
						if(pathn.contains("/" + C.gs(C.KEYS.ISUPR8_PATH_NAME) + "/" + C.gs(C.KEYS.UNDEVELOPED_PATH) + "/") || pathn.contains("/" + C.gs(C.KEYS.ISUPR8_PATH_NAME) + "/" + C.gs(C.KEYS.DEVELOPED_PATH) + "/")){
							VideoDetail myVideoInfo = new VideoDetail();
							myVideoInfo.setDeveloped(pathn.contains("/" + C.gs(C.KEYS.ISUPR8_PATH_NAME) + "/" + C.gs(C.KEYS.DEVELOPED_PATH) + "/"));
							int nameColumn = photoCursor.getColumnIndex(PhotoPROJECTION[1]);
							String name = photoCursor.getString(nameColumn);
							myVideoInfo.setMediaId(mediaID);
							// Column 0 is _ID, so length and tags are first read from the id
							// column; the length is replaced below when the bounds read succeeds.
							int durationColumn = 0; //No Duration on stills
							int dateColumn = photoCursor.getColumnIndex(PhotoPROJECTION[3]);
							Logger.logI("PreviewAdder", "IMAGE DATE TAKEN = "+photoCursor.getLong(dateColumn));
							int sizeColumn = photoCursor.getColumnIndex(PhotoPROJECTION[4]);
							int tagColumn = 0;

							myVideoInfo.setLength(lengthConvert(photoCursor.getInt(durationColumn)));
							myVideoInfo.setDate(convertDate(photoCursor.getLong(dateColumn)));

							Logger.logD("PreviewImage","path = "+pathn);
							myVideoInfo.setSize(photoCursor.getString(sizeColumn));
							myVideoInfo.setName(name);
							myVideoInfo.setTags(photoCursor.getString(tagColumn));
							myVideoInfo.setTimeStamp(photoCursor.getLong(dateColumn));

							try{
								JNIVideoDetails vd = vp.getVideoDetails(pathn);
								vd.getWidth();
								vd.getHeight();
								vd.getDuration();


								BitmapFactory.Options options = new BitmapFactory.Options();
								// Decoding bounds only fills outWidth and outHeight without
								// loading pixels, and these replace the byte size from the SIZE
								// column.
								options.inJustDecodeBounds = true;
								BitmapFactory.decodeFile(myVideoInfo.getPathName(), options);
								Logger.logD("STILL", myVideoInfo.getPathName());


								myVideoInfo.setFramerate("Still Image");
								myVideoInfo.setLength("Still Image");
								myVideoInfo.setSize(options.outWidth+"x"+options.outHeight);

								// This is inside the try block, so if anything above throws, the
								// entry is not marked as a still.
								myVideoInfo.setStill(true);
							}catch(Exception e){

							}

							VideoDetail video = findIfAlreadyLoadedAndSetDevelopedIfRequired(myVideoInfo);
							if(video == null)
							{
								Logger.logI(TAG, "not foud video adding: "+myVideoInfo);
								if(myVideoInfo.isDeveloped())
								{
									VideoDetails vds =  VideoDetails.getInstance(context);
									myVideoInfo.setDevelopedMediaId(myVideoInfo.getMediaId());

									if(vds.getWithName(myVideoInfo.getFileName()) != null){
										myVideoInfo.setFilmstock(vds.getWithName(myVideoInfo.getFileName()).getFilmstock());
										myVideoInfo.setPreset(vds.getWithName(myVideoInfo.getFileName()).getPreset());
									}
								}


									myVideoInfo.setLoaded(true);
								videos.add(myVideoInfo);
							}


							Logger.logV(TAG,"FOUND on FILE SYSTEM: "+myVideoInfo);
						}	
					}catch(Exception e){
						Logger.logD(TAG, "Not a valid Video");

						Logger.logE("PreviewAdder", e.getMessage());
					}	



				} while (photoCursor.moveToNext());		
			}
			// Each cursor is closed only when the query returned one.
			photoCursor.close();
		}

		
		//remove all non loaded videos
		ArrayList<VideoDetail> removeList = new ArrayList<VideoDetail>();
		
	// Entries are collected first and removed afterwards so removal does not shift the indexes
	// being iterated.
	for(int i = 0; i < videos.size(); i++) {
		VideoDetail detail = videos.get(i);

		if(!detail.isLoaded())
			removeList.add(detail);
		}
	//remove items from actual list
	for(VideoDetail detail : removeList){
		videos.remove(detail);
	}
	
	removeList.clear();
	
	}


	/**
	 * Returns the first entry whose file name matches, after marking it loaded and taking the new
	 * entry's bitmap, or null if none matches.
	 */
	private VideoDetail findIfAlreadyLoadedAndSetDevelopedIfRequired(VideoDetail newVideo) {
			VideoDetail currentVideo = null;

			VideoDetails vds =  VideoDetails.getInstance(context);
			for(int i = 0; i < videos.size(); i++)
			{
					currentVideo = videos.get(i);
					if(currentVideo.getFileName().equals(newVideo.getFileName()))
					{
						videos.get(i).setBitmap(newVideo.getBitmap());
						videos.get(i).setLoaded(true);
						// The change is one-way: an entry can become developed here but is never
						// set back to undeveloped.
						if(!currentVideo.isDeveloped() && newVideo.isDeveloped()){
						Logger.logI(TAG,"setting developed true for : "+videos.get(i));
						currentVideo.setDeveloped(true);
						currentVideo.setDevelopedMediaId(newVideo.getMediaId());
								if(vds.getWithName(currentVideo.getFileName()) != null)
								{
									currentVideo.setFilmstock(vds.getWithName(currentVideo.getFileName()).getFilmstock());
									currentVideo.setPreset(vds.getWithName(currentVideo.getFileName()).getPreset());
								}
						}
						return currentVideo;
					}
				}


	return null ;
	}

	/**
	 * Shows a dialog with a text field; OK renames the clip and updates the row's name text,
	 * Cancel does nothing.
	 */
	private void changeVideoName(final TextView clipName,final VideoDetail video){
		AlertDialog.Builder alert = new AlertDialog.Builder(context);

		alert.setTitle("Please name your clip:");

		// Set an EditText view to get user input 
		final EditText input = new EditText(context);
		alert.setView(input);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString();

				Logger.logD(TAG,"Input is :"+value);
				// Empty input or the current name leaves the file and the row untouched.
				if(value.length() != 0 && !value.equals(video.getName())){
					renameTo(video, value);
					clipName.setText(video.getName());
				}
			}
		});

		alert.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {

					}
				});
		try{
			alert.show();
		}catch(Exception e){
			e.printStackTrace();
		}
	}


	/**
	 * Renames the clip's files in the undeveloped folder and, if it is developed, in the developed
	 * folder too, keeping the current extension.
	 */
	public void renameTo(VideoDetail video, String value)
	{
		if(value == null || value.length() == 0)
			return;
		String currentName = video.getFileName();
		int index = currentName.lastIndexOf(".");
		String currentExt = null;
		if(index > -1)
			currentExt = currentName.substring(index);
		
		// Only text before the first dot in the input is kept: with a current name of "clip1.mp4",
		// "holiday.avi" becomes "holiday.mp4" and "beach" becomes "beach.mp4".
		index = value.indexOf(".");
		String newName;
		if(index > -1)
			newName = value.substring(0,index);
		else
			newName = value;
		if(currentExt != null)
			newName+=currentExt;


		 // Both old paths are built from the stored file name under the external storage root, not
		 // from the entry's own path.
		 String undevFilename = Environment.getExternalStorageDirectory() + "/" + C.gs(C.KEYS.ISUPR8_PATH_NAME)
					+ "/" + C.gs(C.KEYS.UNDEVELOPED_PATH) + "/" + video.getFileName();
		 String develFilename = Environment.getExternalStorageDirectory() + "/" + C.gs(C.KEYS.ISUPR8_PATH_NAME)
					+ "/" + C.gs(C.KEYS.DEVELOPED_PATH) + "/" + video.getFileName();

		 File file = new File(undevFilename);
		 File newFile = new File(Environment.getExternalStorageDirectory() + "/" + C.gs(C.KEYS.ISUPR8_PATH_NAME)
					+ "/" + C.gs(C.KEYS.UNDEVELOPED_PATH) + "/" + newName);

		 // The undeveloped file is renamed first. The developed copy is renamed only if that
		 // worked and the clip is developed, and if that fails the undeveloped file gets its old
		 // name back. The stored name changes only if every rename succeeded. Then the list is
		 // saved and the media store scans the old and new paths, so the next load finds the clip
		 // under its new name.
		 boolean ok =file.renameTo(newFile);
		 String[] renamed = {undevFilename, newFile.getPath()};
		 if(ok && video.isDeveloped()){
			file = new File(develFilename);
			newFile = new File(Environment.getExternalStorageDirectory() + "/" + C.gs(C.KEYS.ISUPR8_PATH_NAME)
						+ "/" + C.gs(C.KEYS.DEVELOPED_PATH) + "/" + newName);
			ok =file.renameTo(newFile);
			if(!ok)
				new File(renamed[1]).renameTo(new File(undevFilename));
			renamed = new String[]{undevFilename, renamed[1], develFilename, newFile.getPath()};
		 }
		
		 if(ok){
			video.setName(newName);
			videos.save();
			for(String path : renamed)
				new SingleMediaScanner(context, path);
		 }
		 else
			 Logger.logE(TAG, "file rename failed.");
	}
	

	/**
	 * Formats a millisecond count as HH:mm:ss in GMT so the local offset does not shift it: 83000
	 * becomes "00:01:23", and 25 hours (90000000) wraps to "01:00:00".
	 */
	private String lengthConvert(int length)
	{
		//length in milliseconds
		DateFormat outFormat = new SimpleDateFormat("HH:mm:ss");
		outFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		Date d = new Date(length);
		String result = outFormat.format(d);

		return result ;
	}

	private String convertDate(long date)
	{
		// Uses the default locale and time zone, giving a two-digit day, abbreviated month and
		// four-digit year.
		DateFormat formater  = new SimpleDateFormat("dd MMM yyyy");
		return formater.format(date);
	}
	/**
	 * Opens a clip by path when its thumbnail is tapped; clips in the undeveloped folder first
	 * show a "not developed" toast and then open after a delay.
	 */
	private final class PlayVideoClickListener implements View.OnClickListener
	{
		
		private final String name;

		private PlayVideoClickListener(final String name) {
			this.name = name; 
		}

		@Override
		public void onClick(View arg0) {

			Logger.logD("SHOWING", name);
			// Any path outside the undeveloped subfolder, developed ones included, opens at once.
			if(!name.contains("/" + C.gs(C.KEYS.ISUPR8_PATH_NAME) + "/" + C.gs(C.KEYS.UNDEVELOPED_PATH)+ "/"))
			{
				play(name);
			}
			else
			{
				// The wait runs on a separate thread so the UI thread is not blocked while the
				// toast shows; play is then called from that thread after 3.5 seconds.
				Thread thread = new Thread() {
			        public void run() {
			            try {
			                // Delay before opening an undeveloped clip
			            	sleep(3500);
			            	play(name);
			                } catch (Exception e) {
			                e.printStackTrace();
			                }
			            }
			        };
			    if(name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".bmp") || name.endsWith(".png")){
			    	try{
			    		Toast.makeText(context, "Picture has not been developed.", Toast.LENGTH_LONG).show();
			    	}catch(Exception e){
			    		e.printStackTrace();
			    	}

			    }else{
			    	try{
			    		Toast.makeText(context, "Film has not been developed.", Toast.LENGTH_LONG).show();
			    	}catch(Exception e){
			    		e.printStackTrace();
			    	}
			    }

				thread.start();
			}
		}
	}
}
