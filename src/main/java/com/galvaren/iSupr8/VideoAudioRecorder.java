/*
 * A SurfaceView that records microphone audio and camera video into one fixed file in the app's
 * private Camera directory. The constructor configures the MediaRecorder, and surfaceCreated sets
 * the output and preview surface and prepares it. start() then begins recording, and stop() ends
 * and releases it, leaving the field null so surfaceCreated does nothing afterwards.
 */
package com.galvaren.iSupr8;

import android.content.Context;
import android.content.ContextWrapper;
import android.media.MediaRecorder;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.galvaren.iSupr8.util.Logger;

import java.io.File;
import java.io.IOException;

public class VideoAudioRecorder extends SurfaceView implements SurfaceHolder.Callback {

	private SurfaceHolder sufaceHolder;
	private MediaRecorder mediaRecorder;
	private File mypath;

	private String recFile = null;

	@SuppressWarnings("deprecation")
	public VideoAudioRecorder(Context context, SurfaceHolder sur) {
		super(context);
		// Replaced just below by this view's own holder, so callbacks and the preview surface come
		// from this view.
		this.sufaceHolder = sur;

		// Initiate the Surface Holder properly
		this.sufaceHolder = this.getHolder();
		this.sufaceHolder.addCallback(this);
		this.sufaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		// Initiate Media Recorder
		this.mediaRecorder = new MediaRecorder();
		recFile = "test8.mp4";

		// MediaRecorder requires sources, then output format, then encoders and size, all before
		// prepare in surfaceCreated.
		this.mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		this.mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		this.mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		this.mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		this.mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.MPEG_4_SP);

		this.mediaRecorder.setVideoSize(320, 240);
		this.mediaRecorder.setVideoFrameRate(12);

		ContextWrapper contextWrapper = new ContextWrapper(getContext());
		File directory = contextWrapper.getDir("Camera", Context.MODE_PRIVATE);

		// Resolves to test8.mp4 in the directory getDir creates, the same path for every instance.
		mypath = new File(directory, recFile);

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The output file and preview surface must be set before prepare. After stop() there is
		// no recorder left to prepare.
		if (mediaRecorder != null) {
			mediaRecorder.setOutputFile(mypath.toString());
			mediaRecorder.setOutputFile(mypath.toString());

			mediaRecorder.setPreviewDisplay(this.sufaceHolder.getSurface());
			try {
				mediaRecorder.prepare();
			} catch (IllegalStateException e) {
				Logger.logD("error", "==[A]====>" + e.toString());
			} catch (IOException e) {
				Logger.logD("error", "==[B]====>" + e.toString());
			}
		}

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	public MediaRecorder getRecorder() {
		return this.mediaRecorder;
	}

	public void setRecorder(MediaRecorder recorder) {
		this.mediaRecorder = recorder;
	}

	/**
	 * Valid only after surfaceCreated has prepared the recorder, and throws after stop() because
	 * the field is then null.
	 */
	public void start() {
		this.mediaRecorder.start();

	}

	/**
	 * stop throws when nothing valid was recorded. That is logged and the recorder is still
	 * released.
	 */
	public void stop() {
		try {
			this.mediaRecorder.stop();

		} catch (Exception e) {
			Logger.logD("so?", "===>>>><<<<===" + e.toString());
		}
		this.mediaRecorder.release();
		this.mediaRecorder = null;

	}

	public void savetoInternalStorage() {
	}

}
