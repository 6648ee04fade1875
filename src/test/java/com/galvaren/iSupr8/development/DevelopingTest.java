/*
 * Robolectric tests for developing recordings. Test media go into the undeveloped folder along
 * with matching VideoDetail records. DevelopingActivity is started either from the gallery's
 * develop button or directly with PRESET, FILMSTOCK and VIDEOINFO extras. Results are read from
 * the dialog it shows, the developed folder and the stored VideoDetails. VideoProcessor is also
 * called directly to check greyscale output and its error codes.
 * ShadowPausedAsyncTask.overrideExecutor decides whether background tasks run at once or wait in a
 * list until a test runs them.
 */
package com.galvaren.iSupr8.development;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.galvaren.iSupr8.Host;
import com.galvaren.iSupr8.R;
import com.galvaren.iSupr8.iap.Purchases;
import com.galvaren.iSupr8.model.FilmStock;
import com.galvaren.iSupr8.model.FilmStocks;
import com.galvaren.iSupr8.model.Preset;
import com.galvaren.iSupr8.model.VideoDetail;
import com.galvaren.iSupr8.model.VideoDetails;
import com.galvaren.iSupr8.preview.GalleryTest;
import com.galvaren.iSupr8.preview.PreviewActivity;
import com.galvaren.iSupr8.util.FileUtils;
import com.galvaren.iSupr8.videoProcessing.VideoProcessor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DevelopingTest {

	private Application app;

	@Before
	public void setUp() {
		Host.setUp();
		app = RuntimeEnvironment.getApplication();
		// as the camera screen does at start: with CClass's FULL every stock is owned
		Purchases.refreshPurchases(app, null, null);
	}

	/** Puts a test file into the undeveloped folder and its record into the stored list. */
	private VideoDetail record(String media, String name, boolean still) throws Exception {
		// Stills record "Still Image" as their length and framerate. Clips record two seconds at
		// 24 fps. Both record the size as 160x120.
		GalleryTest.put(GalleryTest.UNDEVELOPED, name, media);
		VideoDetail video = new VideoDetail();
		video.setName(name);
		video.setSize("160x120");
		video.setLength(still ? "Still Image" : "00:00:02");
		video.setFramerate(still ? "Still Image" : "24");
		video.setStill(still);
		VideoDetails.getInstance(app).add(video);
		return video;
	}

	private ActivityController<DevelopingActivity> develop(VideoDetail video, int stock) {
		Bundle bundle = new Bundle();
		// PRESET is a new copy of the default preset for the stock, so the activity cannot change
		// the shared default. FILMSTOCK is taken from availableFilmStocks, which setUp's refresh
		// fills.
		bundle.putParcelable("PRESET", new Preset(Preset.DEFAULT_PRESETS[stock]));
		bundle.putParcelable("FILMSTOCK", FilmStocks.availableFilmStocks[stock]);
		bundle.putParcelable("VIDEOINFO", video);
		Intent intent = new Intent(app, DevelopingActivity.class).putExtras(bundle);
		// setup runs create, start and resume, so the develop begins as it would in use.
		return Robolectric.buildActivity(DevelopingActivity.class, intent).setup();
	}

	/** Runs the main looper until a dialog shows, while the develop works in the background. */
	private AlertDialog awaitDialog() throws InterruptedException {
		// The wait is bounded at 600 rounds of 50 ms, about 30 seconds of real time. Sleeping
		// between rounds gives the background work time, and the first dialog seen ends the wait.
		for (int i = 0; i < 600 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// If no dialog appeared in time, the test fails here with "no dialog".
		assertNotNull("no dialog", dialog);
		return dialog;
	}

	private static File developed(String name) {
		// The path where a developed file named name is expected under external storage.
		return new File(Environment.getExternalStorageDirectory(), "iSupr8_full/DevelopediSupr8/" + name);
	}

	/** Opens the gallery on its only clip and taps develop, with the stock selected there. */
	private DevelopingActivity developFromGallery(String name, String medium, int stock) throws Exception {
		// the gallery's and the develop's AsyncTasks work at once, their results come through the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		GalleryTest.put(GalleryTest.UNDEVELOPED, name, medium);
		// The stock is selected before the gallery opens, so the develop button passes that stock
		// on.
		FilmStocks.setSelectedFilmstock(app, stock);
		PreviewActivity gallery = GalleryTest.openGallery();
		gallery.findViewById(R.id.developimage).performClick();
		return GalleryTest.start(gallery, DevelopingActivity.class);
	}

	@Test
	public void developsAClipIntoTheDevelopedFolderAndMarksItsRecord() throws Exception {
		DevelopingActivity activity = developFromGallery("trip.mp4", "clip.mp4", 0);

		AlertDialog dialog = awaitDialog();
		// The completion message ends in a space. Stock 0 is shown as "Tru8", and both progress
		// images stay visible after the develop.
		assertEquals("Development completed. ", shadowOf(dialog).getMessage().toString());
		assertEquals("Tru8", ((TextView) activity.findViewById(R.id.textFilmStock)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.imageNewProgress).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.imagePrintProgress).getVisibility());
		assertTrue(developed("trip.mp4").length() > 0);
		VideoDetail stored = VideoDetails.getInstance(app).getWithName("trip.mp4");
		assertTrue(stored.isDeveloped());
		// The stored record is marked developed with preset "Default" and stock 0.
		assertEquals("Default", stored.getPreset());
		assertEquals(0, stored.getFilmstock());

		// Confirming the dialog returns to the gallery with LAUNCH_APPRATER set to true.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(PreviewActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("LAUNCH_APPRATER", false));
	}

	@Test
	public void developsAStillIntoTheDevelopedFolderAndMarksItsRecord() throws Exception {
		developFromGallery("snap.jpg", "still.jpg", 3);

		assertEquals("Development completed. ", shadowOf(awaitDialog()).getMessage().toString());
		// The developed still must be a decodable picture, not just a non-empty file.
		assertNotNull(BitmapFactory.decodeFile(developed("snap.jpg").getPath()));
		VideoDetail stored = VideoDetails.getInstance(app).getWithName("snap.jpg");
		assertTrue(stored.isDeveloped());
		assertEquals(3, stored.getFilmstock());
	}

	@Test
	public void aBlackAndWhiteStockDevelopsGrey() throws Exception {
		VideoDetail still = record("still.jpg", "snap.jpg", true);
		String out = developed("snap.jpg").getPath();
		// processStill writes into the developed folder, so the folder is created first. Without
		// it the call returns PROCESSING_ERROR_OP_INITIALISATION, as the next test shows.
		FileUtils.createPublicDevelopedFileDir();
		// processStill returns 0 on success.
		assertEquals(0, new VideoProcessor().processStill(app.getAssets(), still.getPathName(), out,
				FilmStocks.availableFilmStocks[1], new Preset(Preset.DEFAULT_PRESETS[1])));

		Bitmap source = BitmapFactory.decodeFile(still.getPathName());
		Bitmap grey = BitmapFactory.decodeFile(out);
		int colourful = 0;
		// Every 8th pixel in each direction is sampled. A sample counts as grey when its red and
		// green each lie within 15 of its blue. Source pixels are read at the same coordinates, so
		// the source must be at least as large as the output.
		for (int x = 0; x < grey.getWidth(); x += 8) {
			for (int y = 0; y < grey.getHeight(); y += 8) {
				int p = grey.getPixel(x, y), s = source.getPixel(x, y);
				assertTrue(Math.abs(Color.red(p) - Color.blue(p)) < 16 && Math.abs(Color.green(p) - Color.blue(p)) < 16);
				if (Math.abs(Color.red(s) - Color.blue(s)) > 64)
					colourful++;
			}
		}
		// At least one source sample had red and blue more than 64 apart. This shows the greyness
		// came from stock 1, not from a picture that was already grey.
		assertTrue(colourful > 0);
	}

	@Test
	public void theProcessorReportsFilesItCannotDevelop() throws Exception {
		VideoProcessor vp = new VideoProcessor();
		VideoDetail sound = record("audio.m4a", "sound.mp4", false);
		String out = developed("x.mp4").getPath();
		Preset preset = new Preset(Preset.DEFAULT_PRESETS[0]);

		// getVideoDetails returns null both for a missing path and for an audio-only file stored
		// under a .mp4 name.
		assertNull(vp.getVideoDetails("/no/such/file.mp4"));
		assertNull(vp.getVideoDetails(sound.getPathName()));
		// With a null DevelopTask, process reports failures as DevelopingActivity's error codes: a
		// file that cannot be opened, and a file with no video stream.
		assertEquals(DevelopingActivity.PROCESSING_ERROR_FILE_OPEN,
				vp.process("/no/such/file.mp4", FilmStock.DEFAULT_TRU8_FILMSTOCK, preset, out, (DevelopingActivity.DevelopTask) null, 48));
		assertEquals(DevelopingActivity.PROCESSING_ERROR_VID_STREAM_NOT_FOUND,
				vp.process(sound.getPathName(), FilmStock.DEFAULT_TRU8_FILMSTOCK, preset, out, (DevelopingActivity.DevelopTask) null, 48));

		// stills: one that is no picture, and one whose developed folder is missing
		VideoDetail still = record("still.jpg", "snap.jpg", true);
		// Passing an audio file as the still gives the same file-open code that process gives for
		// a missing file.
		assertEquals(DevelopingActivity.PROCESSING_ERROR_FILE_OPEN,
				vp.processStill(app.getAssets(), sound.getPathName(), out, FilmStock.DEFAULT_TRU8_FILMSTOCK, preset));
		assertEquals(DevelopingActivity.PROCESSING_ERROR_OP_INITIALISATION,
				vp.processStill(app.getAssets(), still.getPathName(), developed("snap.jpg").getPath(), FilmStock.DEFAULT_TRU8_FILMSTOCK, preset));
	}

	@Test
	public void refusesAClipWhoseDetailsAreIncomplete() throws Exception {
		VideoDetail video = record("clip.mp4", "trip.mp4", false);
		// The framerate is spoiled after the record is stored, so only the extras passed to the
		// activity carry "unknown".
		video.setFramerate("unknown");
		DevelopingActivity activity = develop(video, 0).get();

		// The refusal happens during setup: the dialog already shows and the activity is finishing
		// before any task runs.
		assertEquals("Sorry, cannot develop this clip.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backAsksAndYesCancelsTheDevelopmentAsTheCancelButtonDoes() throws Exception {
		List<Runnable> queued = new ArrayList<Runnable>();
		// Background tasks are held in queued, so no develop can finish before the cancellations.
		ShadowPausedAsyncTask.overrideExecutor(queued::add);
		VideoDetail video = record("clip.mp4", "trip.mp4", false);
		DevelopingActivity activity = develop(video, 0).get();

		activity.onBackPressed();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Cancel the current development?", shadowOf(ask).getMessage().toString());
		// Confirming the question finishes the first activity.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());

		activity = develop(video, 0).get();
		// The cancel button finishes the second activity without asking first.
		activity.findViewById(R.id.cancelButton).performClick();
		assertTrue(activity.isFinishing());

		// The queued tasks run only after both activities have finished. They must write no
		// developed file, leave the record undeveloped and show no new dialog, so the latest
		// dialog is still the question.
		for (Runnable task : queued)
			task.run();
		ShadowLooper.idleMainLooper();
		assertFalse(developed("trip.mp4").exists());
		assertFalse(VideoDetails.getInstance(app).getWithName("trip.mp4").isDeveloped());
		assertEquals(ask, ShadowAlertDialog.getLatestAlertDialog());
	}
}
