package com.galvaren.iSupr8;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.galvaren.iSupr8.util.Logger;

/**
 * Shows a camera preview on its own surface. It registers itself as the holder's callback and
 * starts the preview when the surface appears, then again with the new size when the surface
 * changes; camera errors are caught and dropped.
 */
public class CustomSurfaceview extends SurfaceView implements
		SurfaceHolder.Callback {

	private SurfaceHolder myholder;
	private Camera camera;
	private final String TAG = "CameraView";

	public CustomSurfaceview(Context context, Camera camera) {
		super(context);
		this.camera = camera;
		myholder = getHolder();
		myholder.addCallback(this);
		// Push buffers are needed for camera preview on older Android versions and are ignored on
		// newer ones.
		myholder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		try {
			Logger.logD(TAG,"surfaceChanged.");
			Parameters parameters = camera.getParameters();
			// If w by h is not a preview size the camera supports, setParameters throws, and the
			// catch skips startPreview for this change.
			parameters.setPreviewSize(w, h);
			camera.setParameters(parameters);
			camera.setPreviewDisplay(myholder);
			camera.startPreview();
			

		} catch (Exception e1) 
		{
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		
		if (camera != null) {
			try {
				Logger.logD(TAG,"surface created and camera not nill so Setting proview.");
				camera.setPreviewDisplay(holder);
				camera.startPreview();
			} catch (Exception e) {
				
			}
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		Logger.logD(TAG,"surfaceDestroyed.");
	}

}
