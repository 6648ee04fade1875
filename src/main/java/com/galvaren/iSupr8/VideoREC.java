package com.galvaren.iSupr8;

import android.app.Activity;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.galvaren.iSupr8.util.Logger;

import java.io.File;
import java.io.IOException;

/**
 * Records camera video with microphone audio into mytempFile, capped at 20 seconds or 500000
 * bytes, whichever comes first.
 */
public class VideoREC {

    //Default video capture time in milliseconds.
    //Used as the limit in mediaRecorder.setMaxDuration(...)
    private final int maxDurationInMs = 20000;

    //Default video capture file size limit in bytes.
    //Used as the limit in mediaRecorder.setMaxFileSize(...)
    private final long maxFileSizeInBytes = 500000;

    //Default video frame rate
    //Used in mediaRecorder.setVideoFrameRate(...)
    private final int videoFramesPerSecond = 20;

    //The Surface where frames of video will be rendered from media recorder
    private SurfaceHolder surfaceholder;

    //Temporary file used while all the media recording (audio + video)
    private File mytempFile;

    private Activity activity;

    //The camera that allows to work with low level part of camera's device
    private Camera camera;

    //Android's class that is used for recording audio and video, then writing the result to a file
    private MediaRecorder mediaRecorder;

    private SurfaceView surfaceview;

    public VideoREC(Camera camera, Activity activity, SurfaceView surfaceview) {

        this.activity = activity;
        this.camera = camera;
        this.surfaceview = surfaceview;
        this.surfaceholder = surfaceview.getHolder();
    }

    /**
     * Returns false if creating the temporary file, configuring, preparing or starting threw
     * IllegalStateException or IOException, after releasing the recorder and locking the camera
     * again; other exceptions propagate.
     */
    public boolean startRecording() {

        boolean b = true;
        try
        {
            mytempFile = File.createTempFile("iSupr8", ".mp4", activity.getCacheDir());

            //Unlock the camera to have access to it.
            camera.unlock();

            mediaRecorder = new MediaRecorder();
            // setCamera needs the camera unlocked just above.
            mediaRecorder.setCamera(camera);
            // Sources must be set before the output format, and encoders and limits after it.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
            //The setMaxDuration correspond to about 20 seconds.
            mediaRecorder.setMaxDuration(maxDurationInMs);
            mediaRecorder.setOutputFile(mytempFile.getPath());
            mediaRecorder.setVideoFrameRate(videoFramesPerSecond);
            // Uses the view's current pixel size, which is 0x0 until the view has been laid out.
            mediaRecorder.setVideoSize(surfaceview.getWidth(), surfaceview.getHeight());
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.DEFAULT);
            mediaRecorder.setPreviewDisplay(surfaceholder.getSurface());
            mediaRecorder.setMaxFileSize(maxFileSizeInBytes);

            // prepare comes after every setting and before start.
            mediaRecorder.prepare();

            mediaRecorder.start();

        } catch (IllegalStateException e) {

            Logger.logE("camera Error;", e.getMessage());
            b = false;

        } catch (IOException e) {

            Logger.logE("camera Error;", e.getMessage());

            b = false;

        }

        if (!b && mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
            camera.lock();
        }

        return b;
    }

    /**
     * The recorder and the camera are released whether or not stop succeeds. stop throws when no
     * valid data was recorded, and then false is returned.
     */
    public boolean stopRecording() {

        boolean b = true;
        try {

            mediaRecorder.stop();

        } catch (RuntimeException e) {

            Logger.logE("camera Error;", e.getMessage());
            b = false;

        }
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
        camera.release();


        return b;
    }


}
