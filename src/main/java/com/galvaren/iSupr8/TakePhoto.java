/*
 * Takes one still photo with the legacy Camera API and saves it as a JPEG. openCamera sets the
 * picture size, starts autofocus and returns at once. The focus callback adjusts the flash and
 * calls takePicture. The JPEG callback then writes the bytes into the undeveloped folder, flags
 * VideoDetails, scans the file and runs one of the two caller-supplied Runnables.
 */
package com.galvaren.iSupr8;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.os.Environment;

import com.galvaren.iSupr8.model.VideoDetails;
import com.galvaren.iSupr8.util.FileUtils;
import com.galvaren.iSupr8.util.Logger;
import com.galvaren.iSupr8.util.SingleMediaScanner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.UUID;

public class TakePhoto {

	Camera.Size chosenSize;

	Context context;

	public TakePhoto(Context context) {

		this.context = context;
	}

	/**
	 * Height comes before width here, but setPictureSize takes width first.
	 * resetCameraAndGoToPreview runs after a successful write, and resetCamera runs after a failed
	 * one.
	 */
	public void openCamera(final Camera camera, int height, int width, final Activity activity,final Runnable resetCamera, final Runnable resetCameraAndGoToPreview) {

		// Built once before capture, so the written file and the scanned path match, and the
		// random UUID keeps shots apart.
		final String imageName = C.gs(C.KEYS.ISUPR8_PATH_NAME) + UUID.randomUUID().toString() + ".jpg";

		try {
			Camera.Parameters params = camera.getParameters();
			params.setPictureSize(width, height);
			camera.setParameters(params);
		} catch (Exception ex) {
			Logger.logD("PHOTO", "ERROR SETTING CAMERA PARAMS");
		}
		
		final Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {

			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
				try {
					Logger.logD("PHOTO", "CAMERA - JPEG Recieved");
					// The folder must exist before FileOutputStream opens, or the open throws into
					// the outer catch.
					FileUtils.createPublicUndevelopedFileDir();
                    File file = new File(Environment.getExternalStorageDirectory() + "/" + C.gs(C.KEYS.ISUPR8_PATH_NAME) + "/" + C.gs(C.KEYS.UNDEVELOPED_PATH) + "/" + imageName);
					FileOutputStream filecon = new FileOutputStream(file);
					try {
						filecon.write(data);
					} finally {
						filecon.close();
					}

					// Errors here are only logged, so a failed scan or callback does not also run
					// the failure branch below.
					try {
						VideoDetails.getInstance(activity.getApplicationContext()).SetNeedsUpdate(true);
                        new SingleMediaScanner(TakePhoto.this.context, Environment.getExternalStorageDirectory() + "/" + C.gs(C.KEYS.ISUPR8_PATH_NAME) + "/" + C.gs(C.KEYS.UNDEVELOPED_PATH) + "/" + imageName);

						resetCameraAndGoToPreview.run();
					} catch (Exception ex) {
						Logger.logD("PHOTO ERROR", ex.toString());
					}

				} catch (Exception e) {
					// After a failed write, the update flag and the scan still run, but
					// resetCamera replaces the return to preview.
					Logger.logE("Takepoto", e.getMessage());
					try {
						VideoDetails.getInstance(activity.getApplicationContext()).SetNeedsUpdate(true);
                        new SingleMediaScanner(TakePhoto.this.context, Environment.getExternalStorageDirectory() + "/" + C.gs(C.KEYS.ISUPR8_PATH_NAME) + "/" + C.gs(C.KEYS.UNDEVELOPED_PATH) + "/" + imageName);

						resetCamera.run();
					} catch (Exception ex) {
						Logger.logD("PHOTO ERROR", ex.toString());
					}
				}
			}
		};

		camera.autoFocus(new Camera.AutoFocusCallback() {

			Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {

				@Override
				public void onShutter() {

				}
			};

			@Override
			public void onAutoFocus(boolean success, Camera camera) {
				Logger.logD("PHOTO", "ABOUT TO TAKE PHOTO");
								// Change Flash mode
								try {
									Camera.Parameters mParameters = camera.getParameters();
									List<String> listofFlashModes = mParameters.getSupportedFlashModes();
									// Torch is swapped for ordinary flash only when both modes are
									// supported. Any error, such as a null current mode, is
									// swallowed so the shot still happens.
									if (listofFlashModes != null){
										if (listofFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH) && listofFlashModes.contains(Camera.Parameters.FLASH_MODE_ON)){
											if (mParameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH)) {
												mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
												camera.setParameters(mParameters);
											}
										}
									}
								} catch (Exception ignored) {
								}


				camera.takePicture(shutterCallback, null, null, jpegCallback);
			}
		});

	}

	/**
	 * Restarts the preview, which takePicture leaves stopped, with no per-frame preview callback
	 * attached.
	 */
	public void stopCamera(Camera camera) {
		camera.setPreviewCallback(null);
		camera.startPreview();
	}

}
