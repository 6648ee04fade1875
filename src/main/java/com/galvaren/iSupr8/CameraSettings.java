/*
 * Toggles a camera's torch by rewriting its Parameters, and reads or sets the preview frame rate.
 * Each method takes the Camera to act on; most also store its Parameters in mParameters for later
 * calls.
 */
package com.galvaren.iSupr8;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;

import com.galvaren.iSupr8.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class CameraSettings {

	private Camera mCamera;
	private Parameters mParameters;

	public boolean isLightSupported(Context context) {

		return (context.getPackageManager()
				.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH));
	}

	public void onlight(Camera cam) {
		mCamera = cam;
		mParameters = mCamera.getParameters();
		List<String> listofFlashModes = mParameters.getSupportedFlashModes();

		// getSupportedFlashModes is null on cameras without flash control, so the torch is set
		// only when it is listed.
		if (listofFlashModes != null
				&& listofFlashModes.contains(Parameters.FLASH_MODE_TORCH)) {
			mParameters.setFlashMode(Parameters.FLASH_MODE_TORCH);
			mCamera.setParameters(mParameters);


		}
	}

	public void offLight(Camera cam) {
		mCamera = cam;
		mParameters = mCamera.getParameters();
		List<String> listofFlashModes = mParameters.getSupportedFlashModes();

		// Turning off is also gated on torch support, so on a camera without it setParameters is
		// skipped.
		if (listofFlashModes != null
				&& listofFlashModes.contains(Parameters.FLASH_MODE_TORCH)) {
			mParameters.setFlashMode(Parameters.FLASH_MODE_OFF);
			mCamera.setParameters(mParameters);

			
		}
	}

	public void FrameRate(Camera camera, int rate) {
		List<Integer> fps = new ArrayList<Integer>();
		 mParameters=camera.getParameters();
	
			Logger.logI("CameraSetting","hp-//-<-\\-nothp-//-<-\\-not"+camera.getParameters().getPreviewFrameRate());


	}

	/**
	 * Relies on mParameters from an earlier onlight, offLight or FrameRate call, so one of those
	 * must run first. The preview is stopped before setParameters and restarted after it.
	 */
	public void FrameRate1(Camera camera, int frameRate) {
		camera.stopPreview();
		mParameters.setPreviewFrameRate(frameRate);
		camera.setParameters(mParameters);

		camera.startPreview();

	}

}
