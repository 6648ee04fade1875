/*
 * startRecording opens the camera, sets the torch if asked, and builds a MediaRecorder from the
 * CamcorderProfile of the chosen quality, with the caller's size and frame rate in place of the
 * profile's. stopRecording stops it, writes those values into the file's media-store row, scans
 * the file and frees the recorder and camera. The two methods share camera, mediaRecorder and
 * recFileUndeveloped, so stopRecording needs a prior startRecording that returned true. Every
 * failure path deletes the file it may have begun and releases what it holds.
 */
package com.galvaren.iSupr8.activities;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.provider.MediaStore;
import android.util.Log;
import android.view.SurfaceView;

import com.galvaren.iSupr8.C;
import com.galvaren.iSupr8.util.FileUtils;
import com.galvaren.iSupr8.util.Logger;
import com.galvaren.iSupr8.util.SingleMediaScanner;
import com.galvaren.iSupr8.util.Util;

import java.io.File;
import java.util.List;
import java.util.UUID;

/**
 * Records one video to a uniquely named .mp4 file in the public undeveloped folder. It opens its
 * own camera, so cameraOr is not used.
 */
public class RecordVideo implements MediaRecorder.OnErrorListener, MediaRecorder.OnInfoListener {

    private static final String TAG = "RecordVideo";
    /**
     * Null until the size and rate checks pass, and null again after releaseMediaRecorder.
     * CameraControlsTest reads this field by name through reflection.
     */
    private MediaRecorder mediaRecorder;
    /**
     * Full path of the current recording, for example <undeveloped
     * folder>/<C.gs(C.KEYS.ISUPR8_PATH_NAME)><random UUID>.mp4; the UUID gives each recording its
     * own name.
     */
    private String recFileUndeveloped;
    /**
     * Opened anew by every startRecording, and released both by its failure path and by
     * stopRecording.
     */
    Camera camera;

	
	/**
	 * Returns true only once the recorder has started. Size and frame rate come from the caller,
	 * while output format, codecs, bit rates and audio sample rate come from the profile.
	 */
	public boolean startRecording(Context context, Camera cameraOr, SurfaceView cameraView, int framerate, int videoHeight, int videoWidth, boolean flashOn, CameraPreferences.QualityType quality)
	{
		// Besides logging, this call creates the undeveloped folder if it is missing.
		Logger.logD("iSupr8", FileUtils.createPublicUndevelopedFileDir() + " file path");
		try {
			// Torch mode must be set before the camera is unlocked for the recorder.
			camera = Camera.open();
			// One Parameters object carries both the torch and the cam_mode change, so the second
			// setParameters resends the torch setting too.
			Camera.Parameters cameraParams = camera.getParameters();
			List<String> listofFlashModes = cameraParams.getSupportedFlashModes();
			// A camera without flash reports null here, and then the flash mode is left as it was.
			if (flashOn && listofFlashModes != null && listofFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)){
				cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				camera.setParameters(cameraParams);
			}
			
			// tell the app to use the preferred quality type
			CamcorderProfile profile = CamcorderProfile.get(mapToPreferredQuality(quality));
			// CameraControlsTest removes all camcorder profiles to drive this method into its
			// catch, and it checks the toast shown there.
			Logger.logD("iSupr8",  "requested        width: " + videoWidth + " height: " + videoHeight + " frame rate = " + framerate + " quality = " + quality);
			// Zero and negative values, such as the activity's -1 defaults, are refused.
			if ( videoHeight > 0 && videoWidth > 0 && framerate > 0)
			{
	            
	            // The recording still proceeds if the camera refuses this parameter.
	            cameraParams.set("cam_mode", 1);
	            try {
	                camera.setParameters(cameraParams);
	            } catch (Exception e) {
	                Log.e(TAG, "cam_mode fail but thats ok");
	            }
				
	            //create the file
	            
	            recFileUndeveloped = FileUtils.createPublicUndevelopedFileDir() +
	                    File.separator + C.gs(C.KEYS.ISUPR8_PATH_NAME) + UUID.randomUUID().toString() + ".mp4";
	            
	            // The camera must be unlocked before it is handed to MediaRecorder.
	            camera.unlock();
	            mediaRecorder = new MediaRecorder();
	            // Both listeners only log; neither stops or releases anything.
	            mediaRecorder.setOnErrorListener(this);
	            mediaRecorder.setOnInfoListener(this);
	            
	            // Hands the unlocked camera to the recorder; this must come before the sources are
	            // set.
	            mediaRecorder.setCamera(camera);
	            // MediaRecorder requires this order: sources, then output format, then size, rates
	            // and encoders, then output file, prepare and start.
	            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
	            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
	            
	            
	            mediaRecorder.setOutputFormat(profile.fileFormat);

	            Log.e("record actual", "ht:"+videoHeight+":wd:"+videoWidth);
	            // These are the caller's values, not the profile's: with the 480P profile's
	            // 720x480, the recorder still gets 640x480 at 30, as CameraControlsTest expects.
	            mediaRecorder.setVideoSize(videoWidth, videoHeight);
	            mediaRecorder.setVideoFrameRate(framerate);

	            Logger.logD("iSupr8",  "Detected bitrate at: " + profile.videoBitRate);
	            mediaRecorder.setVideoEncodingBitRate(profile.videoBitRate);
	            mediaRecorder.setVideoEncoder(profile.videoCodec);
	            
	            mediaRecorder.setAudioEncodingBitRate(profile.audioBitRate);
	            mediaRecorder.setAudioSamplingRate(profile.audioSampleRate);
	            mediaRecorder.setAudioEncoder(profile.audioCodec);
	           
	            mediaRecorder.setPreviewDisplay(cameraView.getHolder().getSurface());
	            mediaRecorder.setOutputFile(recFileUndeveloped);
	            // prepare throws if the configuration is inconsistent or the file cannot be
	            // opened, and that lands in the catch below.
	            mediaRecorder.prepare();
	            mediaRecorder.start();
	            return true;
			} else {
				// The camera was never unlocked on this path, so it is released directly, and no
				// recorder exists.
				Util.say(context, "Can't start the recording. Settings are not set correctly.");
				camera.release();
				return false;
			}
		} catch (Exception e) {
			// This is the message CameraControlsTest checks when no profile exists.
			Util.say(context, "There was a problem with recording, try to change shooting mode");
			Logger.logE(TAG, e.getMessage());
			try {
				// Throws if the recorder was never started or never created; this is only logged.
				mediaRecorder.stop();
			} catch (Exception ee) {
				Logger.logE(TAG,ee.getMessage());
			}

            try {
    			// The recorder is reset and released before the camera is locked back and
    			// released, so a later Camera.open can get it.
    			releaseMediaRecorder(mediaRecorder, camera);
                camera.lock();
                camera.release();

                // delete the file so it doesn't get into the screens.
                File file = new File(recFileUndeveloped);
                // The file may not exist yet, depending on where the failure happened.
                if ( file.exists() )
                    file.delete();
			
            } catch ( Exception ee) {
            	Logger.logE(TAG,e.getMessage());
            }
            
            return false;
		}
    }

    /**
     * framerate, videoHeight and videoWidth only feed the media-store tag; they do not change the
     * file.
     */
    public void stopRecording(Context context, int framerate, int videoHeight, int videoWidth) {
         boolean error = false;
         try {
             // stop throws a RuntimeException when no valid data was recorded, for example right
             // after start; the catch then deletes the file.
             mediaRecorder.stop();

             // confirm recording information
             ContentValues values = new ContentValues();
             // With the activity's settings this gives "Framerate=30:height=480:width=640".
             values.put(MediaStore.Video.Media.TAGS, "Framerate=" + framerate +
            		 ":height=" + videoHeight + ":width=" + videoWidth);
             // The file name is the part after the last '/'. For example, ".../x.mp4" gives
             // "x.mp4", which is matched against DISPLAY_NAME.
             String filename = recFileUndeveloped.substring(recFileUndeveloped.lastIndexOf("/") + 1);

             ContentResolver cr = context.getContentResolver();

             String where = MediaStore.Video.Media.DISPLAY_NAME + " = ?";
             String[] args = {filename};
             
             // Matches rows by file name alone. ret is the number of rows updated, and 0 is only
             // logged.
             int ret = cr.update(MediaStore.Video.Media.EXTERNAL_CONTENT_URI , values, where , args);

             Logger.logV(TAG, "number of rows updated = " + ret + " (note should be one!) " + filename);

         } catch (Exception e) {
             error = true;
        	
        	 Logger.logD("Media recording Stoping error Look into the prepartion setup ^:", "\n"
                     + "    ===>>>> Could not stop the Media Recorder <<<<===    |"
                     + e.toString());
        	 
             // delete the file
             File file = new File(recFileUndeveloped);
             // A failed stop leaves an unusable file, so it is deleted and not scanned.
             if (file.exists())
                 file.delete();
         }
         if (!error) {
        	 new SingleMediaScanner(context, recFileUndeveloped);
         }

         // Runs on both outcomes, so the camera is always locked again and released.
         releaseMediaRecorder(mediaRecorder, camera);
         camera.lock();
         camera.release();

     }

     /**
      * Does nothing when given null. It clears the field, not its parameter, so passing the field,
      * as both callers do, leaves mediaRecorder null for a later call.
      */
     private void releaseMediaRecorder(MediaRecorder mediaRecorder, Camera camera) {
         if(mediaRecorder != null) {
             // Reset comes before release. The camera parameter is not used.
             mediaRecorder.reset();   // clears recorder configuration
             mediaRecorder.release(); // release the recorder object
             this.mediaRecorder = null;
         }
     }

     /**
      * <p>Translate the preferred quality of the application to an index for the
      * CameraProfiles.  This enables the app to use the higher quality
      * modes.</p>
      * @param appQuality the quality type set for the application
      * @return the int used in the @code{CamcorderProfile}
      */
     private int mapToPreferredQuality(CameraPreferences.QualityType appQuality) {
         // Any quality not listed below falls back to QUALITY_HIGH.
         int nMappedProfile = CamcorderProfile.QUALITY_HIGH;

         // A null quality throws NullPointerException at this switch; startRecording calls this
         // inside its try, so it becomes the failure toast. For example, QUALITY_TYPE_MEDIUM720
         // gives QUALITY_720P.
         switch (appQuality) {
             case QUALITY_TYPE_LOW:
                 nMappedProfile = CamcorderProfile.QUALITY_LOW;
                 break;
             case QUALITY_TYPE_LOW480:
                 nMappedProfile = CamcorderProfile.QUALITY_480P;
                 break;
             case QUALITY_TYPE_MEDIUM720:
                 nMappedProfile = CamcorderProfile.QUALITY_720P;
                 break;
             case QUALITY_TYPE_HIGH1080:
                 nMappedProfile = CamcorderProfile.QUALITY_1080P;
                 break;
             default:
                 break;
         }
         return nMappedProfile;
     }

     // Error from MediaRecorder
    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
    	// Only logs; stopRecording is still what stops and releases.
    	Logger.logE(TAG, "Error received in media recorder: " + what + ", " + extra);
    }

     // Info from media recorder.
    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
    	Logger.logE(TAG, "Info received from media recorder: " + what + ", " + extra);
    }


}
