/*
 * Two memory helpers for bitmaps: one lets go of an ImageView's bitmap, the other decodes a
 * resource no larger than needed. Sampling takes two decodes. The first, bounds-only pass gives a
 * size that VideoProcessor.calculateInSampleSize turns into options.inSampleSize, and the second
 * is the real decode.
 */
package com.galvaren.iSupr8.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.galvaren.iSupr8.videoProcessing.VideoProcessor;

public class BitmapUtil {

	/**
	 * Recycles the bitmap the view shows and clears the view, so the view never draws a recycled
	 * bitmap.
	 */
	public static void recycleTheShit(ImageView view) {
		if (view == null)
			return;
		Drawable drawable = view.getDrawable();
		view.setImageDrawable(null);
		if (drawable instanceof BitmapDrawable) {
			Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
			if (bitmap != null && !bitmap.isRecycled())
				bitmap.recycle();
		}
	}

	/**
	 * Decodes the resource sampled down towards the requested size. A size of 0, as a view that
	 * has not been laid out reports, decodes at full size.
	 */
	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		if (reqWidth > 0 && reqHeight > 0) {
			// This pass returns no bitmap, but it fills the options with the image's width and
			// height.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(res, resId, options);
			options.inSampleSize = VideoProcessor.calculateInSampleSize(options, reqWidth, reqHeight);
			// Must be reset, or the final decode would also return no bitmap.
			options.inJustDecodeBounds = false;
		}
		return BitmapFactory.decodeResource(res, resId, options);
	}
}
