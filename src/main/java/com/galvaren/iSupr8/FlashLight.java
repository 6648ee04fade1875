/*
 * Switches the torch of a given Camera on or off, changing the flash mode only when the camera
 * lists torch among its supported modes. The Camera and its Parameters from the latest call are
 * kept in fields.
 */
package com.galvaren.iSupr8;

import android.hardware.Camera;
import android.hardware.Camera.Parameters;

import java.util.List;

public class FlashLight {

	private Camera camera;
	private Parameters parameters;

	public void onlight(Camera cam) {
		camera = cam;
		parameters = camera.getParameters();
		List<String> listofFlashModes = parameters.getSupportedFlashModes();

		if (listofFlashModes != null
				&& listofFlashModes.contains(Parameters.FLASH_MODE_TORCH)) {
			parameters.setFlashMode(Parameters.FLASH_MODE_TORCH);
			camera.setParameters(parameters);
		}
	}

	public void offLight(Camera cam) {
		camera = cam;
		parameters = camera.getParameters();
		List<String> listofFlashModes = parameters.getSupportedFlashModes();

		// Off is written only where torch is supported, so on cameras without flash control
		// setParameters is never called.
		if (listofFlashModes != null
				&& listofFlashModes.contains(Parameters.FLASH_MODE_TORCH)) {
			parameters.setFlashMode(Parameters.FLASH_MODE_OFF);
			camera.setParameters(parameters);
		}
	}
}
