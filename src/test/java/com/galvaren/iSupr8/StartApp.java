/*
 * Runs Host.setUp, launches the app, advances the main looper two seconds, then draws the window's
 * decor view into an ARGB_8888 bitmap and saves it as a PNG. It asserts nothing and fails only if
 * a step throws.
 */
package com.galvaren.iSupr8;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The start command's example: launches the app in Robolectric and saves the screen as
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Host.setUp();
		Activity activity = Host.launch().get();
		// the camera screen sizes its preview a second after it resumes
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

		View screen = activity.getWindow().getDecorView();
		// createBitmap throws for a zero width or height, so the window must have been laid out by
		// now.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// Relative to the working directory; the target folder must already exist for the write to
		// succeed.
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(activity.getLocalClassName() + " is on screen: " + png.getAbsolutePath());
	}
}
