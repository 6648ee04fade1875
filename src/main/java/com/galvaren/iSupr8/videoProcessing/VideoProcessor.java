/*
 * Connects the Java side of film development to native video code. The constructor loads two
 * native libraries. process hands a source file, a JNIFilmStock built from a FilmStock, a Preset
 * and an output path to naProcess. processStill decodes an image, runs it through naProcessStill
 * and saves the result as JPEG. overlay prepares a VideoBlender, a Canvas and frame counters
 * before calling naOverlay, and getNewOverlayFrame uses that state to draw one overlay bitmap per
 * call and report percent progress to the stored DevelopTask or DevelopingActivity.
 */
package com.galvaren.iSupr8.videoProcessing;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.galvaren.iSupr8.development.DevelopingActivity;
import com.galvaren.iSupr8.model.FilmStock;
import com.galvaren.iSupr8.model.Preset;
import com.galvaren.iSupr8.overlay.VideoBlender;
import com.galvaren.iSupr8.util.Logger;

import java.io.FileOutputStream;

public class VideoProcessor
{
	/**
	 * Set by the DevelopTask overloads of process and overlay and never cleared, so it keeps
	 * receiving progress after a later call stores an activity.
	 */
	private DevelopingActivity.DevelopTask developTask = null;
	private DevelopingActivity developActivity = null;
	/**
	 * Counts frames drawn so far; lastPercent holds the last percent published. overlay resets
	 * both to 0.
	 */
	private int frames = 0;
	private int lastPercent = 0;
    private int width;
    private int height;
    private int totalFrames;
    private Preset preset;
    private VideoBlender videoBlender;
    private Bitmap bitmap;
    private Canvas canvas;

	/**
	 * Both libraries load here, ffmpeg first, so an instance must be constructed before any call
	 * below.
	 */
	public VideoProcessor()
	{
		System.loadLibrary("ffmpeg");
        System.loadLibrary("ffmpeg-video-processor");
	}

	private static final String TAG = "VideoProcessor";

	/**
	 * Returns null, after logging, if the native call throws, so callers must handle a null
	 * result.
	 */
	public JNIVideoDetails getVideoDetails(String filename)
	{
		JNIVideoDetails details = null;
		try
		{
			details = naGetVideoDetails(filename);
		}
		catch (Exception e)
		{
			Logger.logD(TAG, "failed to get details " + e.getMessage());
		}
		return details;
	}

	/**
	 * Passes only the film stock's title to the native side, not its values.
	 */
	public int process(String filePath, String filmStock, String outputFilename)
	{
		int returnVal = naProcessOld(filePath, filmStock, outputFilename);
		return returnVal;
	}

	private long startTime;

	/**
	 * Returns the native result, or 1 if building the film stock or the native call throws. config
	 * must not be null, because it is read before the try.
	 */
	public int process(String filePath, FilmStock filmStock, Preset config, String outputFilename, DevelopingActivity.DevelopTask task, long totalFrames)
	{
    Logger.logV(TAG, "ENTERING THROUGH DEVELOP TASK");
    Logger.logI(TAG, "DEVELOPING: BURN START = "+config.isFilmBurnStart());
    this.developTask = task;

    int returnVal = 1;
		try
		{
			JNIFilmStock theFilmStock = new JNIFilmStock(
				filmStock.getBlueChromaAtShadow(),
				filmStock.getBlueChromaAtMidtone(),
				filmStock.getBlueChromaAtHighlight(),
				filmStock.getRedChromaAtShadow(),
				filmStock.getRedChromaAtMidtone(),
				filmStock.getRedChromaAtHighlight(),
				filmStock.getBrightness(),
				filmStock.getSaturation());

			Logger.logV(TAG, "FILMSTOCK ::: " + theFilmStock);
			Logger.logD("DEVELOPING", "about to call naProcess");
			// startTime is a field shared by both process overloads and is used only for this
			// timing log.
			startTime = System.currentTimeMillis();
			returnVal = naProcess(filePath, theFilmStock, config, outputFilename, totalFrames);
			Logger.logI("TIMING", "Done in: " + (System.currentTimeMillis() - startTime) + " Milliseconds");
			Logger.logD("DEVELOPING", "naProcess return value = " + returnVal);
		}
		catch (Exception e)
		{
			Logger.logE(TAG, "failed to process " + e.getMessage());
		}
		return returnVal;
	}


  /**
   * Works like the DevelopTask overload but stores the activity, which getNewOverlayFrame then
   * uses for progress. It does not log the native return value.
   */
  public int process(String filePath, FilmStock filmStock, Preset config, String outputFilename, DevelopingActivity task, long totalFrames)
	{
    Logger.logV(TAG, "ENTERING THROUGH DEVELOP ACTIVITY");
    Logger.logI(TAG, "DEVELOPING: BURN START = "+config.isFilmBurnStart());

      this.developActivity = task;

      int returnVal = 1;
		try
		{
			JNIFilmStock theFilmStock = new JNIFilmStock(
				filmStock.getBlueChromaAtShadow(),
				filmStock.getBlueChromaAtMidtone(),
				filmStock.getBlueChromaAtHighlight(),
				filmStock.getRedChromaAtShadow(),
				filmStock.getRedChromaAtMidtone(),
				filmStock.getRedChromaAtHighlight(),
				filmStock.getBrightness(),
				filmStock.getSaturation());

			Logger.logV(TAG, "FILMSTOCK ::: " + theFilmStock);

			startTime = System.currentTimeMillis();
			returnVal = naProcess(filePath, theFilmStock, config, outputFilename, totalFrames);
			Logger.logI("TIMING", "Done in: " + (System.currentTimeMillis() - startTime) + " Milliseconds");
		}
		catch (Exception e)
		{
			Logger.logE(TAG, "failed to process " + e.getMessage());
		}
		return returnVal;
	}


	/**
	 * Loads native images at the given size from the activity's assets, and keeps the activity for
	 * getAssets.
	 */
	public void loadImages(DevelopingActivity task, int width, int height)
	{
		developActivity = task;
		AssetManager assets = task.context.getResources().getAssets();
		naMyLoadImages(assets, width, height);
	}

	/**
	 * totalFrames is fps × length, so 24 fps for 10 s gives 240. Each call builds a fresh
	 * VideoBlender and Canvas and restarts the counters before the native overlay runs.
	 */
	public int overlay(Resources res, int width, int height, int fps, int length, DevelopingActivity.DevelopTask task, Preset preset)
	{
		this.width = width;
        this.height = height;
        developTask = task;
		this.preset = preset;
		totalFrames = (fps * length);
		frames = 0;
		lastPercent = 0;

		videoBlender = new VideoBlender(res, width, height, preset);
		canvas = new Canvas();

		int returnVal = 1;

		try
		{
			returnVal = naOverlay(width, height, fps, length);
		}
		catch (Exception e)
		{
			Logger.logE(TAG, "failed to overlay " + e.getMessage());
		}
		return returnVal;
	}

	public int overlay(Resources res, int width, int height, int fps, int length, DevelopingActivity task, Preset preset)
	{
		this.width = width;
        this.height = height;
        developActivity = task;
		this.preset = preset;
		totalFrames = (fps * length);
		frames = 0;
		lastPercent = 0;

		videoBlender = new VideoBlender(res, width, height, preset);
		canvas = new Canvas();

		// Assigned on both paths: the native result, or 1 after an exception.
		int returnVal;

		try
		{
			returnVal = naOverlay(width, height, fps, length);
		}
		catch (Exception e)
		{
			Logger.logE(TAG, "failed to overlay " + e.getMessage());
			returnVal = 1;
		}
		return returnVal;
	}

	/**
	 * Reports progress as a (100, currentValue) pair to the task only; no activity is notified
	 * here.
	 */
	private void updateProgress(int currentValue)
	{
		if (developTask != null)
		{
			Logger.logV(TAG, "progress = " + currentValue);
			developTask.myPublishProgress(100, currentValue);
		}
	}

	/**
	 * Relies on developActivity having been stored by loadImages or an activity overload.
	 */
	public AssetManager getAssets()
	{
		return developActivity.getAssets();
	}

	public Bitmap getNewOverlayFrame()
	{
        Logger.logI("Videoprocessor", "THIS HAPPENED -------------------------");

		// frames is incremented before the percent is taken, so frame 60 of 240 reports 25. The
		// cast truncates the fraction, and progress is sent only when the percent changes.
		frames++;
		int currentPercent = (int) (((float) frames / (float) totalFrames) * 100);

		if (developTask != null && lastPercent != currentPercent)
		{
			Logger.logV(TAG, "progress = " + currentPercent);
			developTask.myPublishProgress(currentPercent, 0);
			lastPercent = currentPercent;
		}
		// If both a task and an activity are stored, the task block has already updated
		// lastPercent, so this check fails and only the task hears of the change.
		if (developActivity != null && lastPercent != currentPercent)
		{
			Logger.logV(TAG, "progress = " + currentPercent);
			developActivity.publishProgress(currentPercent, 0);
			lastPercent = currentPercent;
		}

		// A new bitmap is allocated for each frame and the canvas is pointed at it. The layers are
		// then drawn in this order, each over the ones before.
		createBitmap();
		videoBlender.addNoise(canvas);
		videoBlender.addFlicker(canvas);
		videoBlender.buildScratchAnimation(canvas);
		videoBlender.addFrame(canvas);
		videoBlender.addVignette(canvas);

		// frames counts from 1, so a start burn covers frames 1 to 24. An end burn covers the
		// frames above totalFrames − 25, which for 240 frames is 216 to 240. With both flags on,
		// the start burn wins wherever the ranges meet, as in clips under 49 frames.
		if (preset.isFilmBurnStart() && frames < 25)
		{
			videoBlender.addBurn(canvas, frames, true);
		}
		else if (preset.isFilmBurnEnd() && frames > (totalFrames - 25))
		{
			videoBlender.addBurn(canvas, frames, false);
		}

		// The returned bitmap is replaced, not reused, on the next call.
		return bitmap;
	}

	private void createBitmap()
	{
		Logger.logD(TAG, "createBitmap - start");
		// ARGB_8888 takes four bytes per pixel, so a 640×480 frame is 1,228,800 bytes.
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		canvas.setBitmap(bitmap);
		Logger.logD(TAG, "createBitmap - end");
	}

	/**
	 * Decoded by loadBitmap, then consumed, recycled and cleared by processStill.
	 */
	Bitmap still;

	/**
	 * An out-of-memory error becomes false, so processStill can retry at a smaller size.
	 */
	private boolean loadBitmap(String srcPath, int width, int height)
	{
		try
		{
			still = decodeSampledBitmapFromFile(srcPath, width, height);
			return (still != null);
		}
		catch (OutOfMemoryError e)
		{
			return false;
		}
	}

	public int processStill(AssetManager am, String sourceFilename, String developedFileName, FilmStock filmStock, Preset preset)
	{
		int returnVal = 0;
		FileOutputStream out;

    Logger.logI("Videoprocessor", "Loading Still...");

		Logger.logD("STILLS", "sourceFileName = " + sourceFilename);
		Logger.logD("STILLS", "developedFileName = " + developedFileName);

		System.gc();
		BitmapFactory.Options dimensionsOptions = new BitmapFactory.Options();
		dimensionsOptions.inJustDecodeBounds = true;
		// Reads only the bounds, without decoding pixels. For an unreadable file outWidth and
		// outHeight come back as -1, the first decode fails and the loop is skipped, giving
		// PROCESSING_ERROR_FILE_OPEN.
		BitmapFactory.decodeFile(sourceFilename, dimensionsOptions);
		int height = dimensionsOptions.outHeight;
		int width = dimensionsOptions.outWidth;
		// Shrink the requested size until the still fits in memory
		boolean success = loadBitmap(sourceFilename, width, height);
		// Each retry asks for 90% of the previous size, for example 4000×3000, then 3600×2700,
		// then 3240×2430. The loop ends when a decode succeeds or the size reaches zero, and a
		// still that never decodes cannot be opened.
		while (success == false && width > 0 && height > 0)
		{
			width = (int) (width * 0.90);
			height = (int) (height * 0.90);
			success = loadBitmap(sourceFilename, width, height);
		}
		if (success == false)
		{
			return DevelopingActivity.PROCESSING_ERROR_FILE_OPEN;
		}

        Logger.logD("STILLS", "about to call naMyLoadImages");
		// Sizes the native images to the decoded still, which can be smaller than the file after
		// sampling.
		naMyLoadImages(am, still.getWidth(), still.getHeight());

        Logger.logD("STILLS", "about to call naProcessStill");

		JNIFilmStock theFilmStock = new JNIFilmStock(
			filmStock.getBlueChromaAtShadow(),
			filmStock.getBlueChromaAtMidtone(),
			filmStock.getBlueChromaAtHighlight(),
			filmStock.getRedChromaAtShadow(),
			filmStock.getRedChromaAtMidtone(),
			filmStock.getRedChromaAtHighlight(),
			filmStock.getBrightness(),
			filmStock.getSaturation());

		// Burns are switched off on the caller's Preset object itself, so the change remains after
		// this method returns.
		preset.setFilmBurnStart(false);
		preset.setFilmBurnEnd(false);
		try
		{
			// The same bitmap is passed as both arguments, and whatever it holds afterwards is
			// what gets written out. Nothing is saved unless the result is PROCESSING_ERROR_NONE.
			returnVal = naProcessStill(still, still, theFilmStock, preset);
			if (returnVal == DevelopingActivity.PROCESSING_ERROR_NONE)
			{
				Logger.logD("STILLS", "finished naProcessStill");
				out = new FileOutputStream(developedFileName);
				try
				{
					// Writes JPEG at quality 90; the finally closes the stream even if compress
					// throws.
					still.compress(Bitmap.CompressFormat.JPEG, 90, out);
				}
				finally
				{
					out.close();
				}
			}

		}
		catch (Exception e)
		{
			Logger.logD("STILLS", "ERROR SAVING " + e.getMessage());
			// Any exception, including one from opening or writing the output file, is reported as
			// PROCESSING_ERROR_OP_INITIALISATION.
			returnVal = DevelopingActivity.PROCESSING_ERROR_OP_INITIALISATION;
		}
		finally
		{
			// Might as well recycle the bitmap when done.
			still.recycle();
			still = null;
			System.gc();
		}
		// Return an id of 0 for success and anything else for failure.
		return returnVal;
	}

	/**
	 * Returns the rounded ratio of the image's shorter side to the matching requested side when
	 * the image is larger than requested, and 1 otherwise. A 4000×3000 file asked at 2000×1500
	 * gives round(3000 / 1500) = 2. During processStill's 90% retries the ratio stays under 1.5
	 * for the first three, so those decode at full size again, and the fourth (height 1968) gives
	 * round(1.52) = 2.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
	                                        int reqWidth, int reqHeight)
	{
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth)
		{
			if (width > height)
			{
				inSampleSize = Math.round((float) height / (float) reqHeight);
			}
			else
			{
				inSampleSize = Math.round((float) width / (float) reqWidth);
			}
		}
		return inSampleSize;
	}

	/**
	 * Decodes twice: once for bounds to choose inSampleSize, then for pixels. Returns null if the
	 * decode fails or runs out of memory.
	 */
	public static Bitmap decodeSampledBitmapFromFile(String res,
	                                                 int reqWidth, int reqHeight)
	{
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(res, options);
		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		Bitmap output = null;
		try
		{
			output = BitmapFactory.decodeFile(res, options);
		}
		catch (OutOfMemoryError e)
		{
			return null;
		}
		return output;
	}

	private native int naProcess(String filename, JNIFilmStock filmStock, Preset config, String outFilename, long totalFrames);

	private native int naProcessOld(String filename, String filmStockTitle, String outFilename);

	private native JNIVideoDetails naGetVideoDetails(String filename);

	private native int naLoadImages();

	private native int naMyLoadImages(AssetManager assets, int w, int h);

	private native int naOverlay(int width, int height, int fps, int length);

	/**
	 * processStill compares its result with DevelopingActivity.PROCESSING_ERROR_NONE.
	 */
	private native int naProcessStill(Bitmap bitmap, Bitmap bitmap2, JNIFilmStock filmStock, Preset config);

}
