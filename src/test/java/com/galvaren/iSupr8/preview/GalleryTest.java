/*
 * Tests the gallery screen and gives other tests helpers to set it up. put copies a bundled test
 * medium into external storage with a rising modification time and scans it into the media store;
 * openGallery launches the camera screen and follows its gallery button. Robolectric only records
 * started activities, so start turns each recorded intent into a live activity, and settle drains
 * the scanner's background looper and then the main looper so scans and posted results land before
 * the asserts. The gallery shows one page, a child of its container view, for each medium in the
 * undeveloped folder, and reads a same-named file in the developed folder as its developed copy.
 */
package com.galvaren.iSupr8.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.os.BackgroundThread;
import com.galvaren.iSupr8.Host;
import com.galvaren.iSupr8.R;
import com.galvaren.iSupr8.activities.ImportVideoActivity;
import com.galvaren.iSupr8.model.FilmStocks;
import com.galvaren.iSupr8.model.VideoDetail;
import com.galvaren.iSupr8.model.VideoDetails;
import com.galvaren.iSupr8.util.BitmapUtil;
import com.galvaren.iSupr8.util.SingleMediaScanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * The gallery, opened from the camera screen's gallery button, on clips and stills
 * put into the app's folders and scanned as recording does.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

	/**
	 * Paths under external storage: UNDEVELOPED holds the gallery's media, and a file of the same
	 * name in DEVELOPED is the developed copy.
	 */
	public static final String UNDEVELOPED = "iSupr8_full/UndevelopediSupr8", DEVELOPED = "iSupr8_full/DevelopediSupr8";
	/**
	 * Static, so it keeps rising through a run; each put adds 60000 ms first, so the first file is
	 * stamped one minute past the base.
	 */
	private static long taken = 1699963200000L; // 14 Nov 2023 noon UTC; each file a minute later

	@Before
	public void setUp() {
		Host.setUp();
		// the gallery's AsyncTasks work at once; their results reach the screen through the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** Puts a test medium (media/clip.mp4, media/still.jpg) into folder and scans it. */
	public static File put(String folder, String name, String medium) throws Exception {
		// folder may have several levels, such as DCIM/Camera, and mkdirs makes them all.
		File file = new File(Environment.getExternalStorageDirectory(), folder + "/" + name);
		file.getParentFile().mkdirs();
		// The medium is read from the test classpath root; Files.copy without a replace option
		// throws if the file exists, so each name can be put only once per folder in a test.
		try (InputStream in = GalleryTest.class.getResourceAsStream("/media/" + medium)) {
			Files.copy(in, file.toPath());
		}
		// Set before the scan, so the date taken that the media store records from the file's time
		// is this one.
		file.setLastModified(taken += 60000);
		// Only the constructor is called; settle then runs whatever it queued on the background
		// and main loopers.
		new SingleMediaScanner(RuntimeEnvironment.getApplication(), file.getPath());
		settle();
		return file;
	}

	/** Lets the scanner's background thread, then the main looper, run what is queued. */
	public static void settle() {
		// Background first: the scan's work is queued there, and what it posts to the main looper
		// only exists once it has run.
		shadowOf(BackgroundThread.get().getLooper()).idle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the gallery as the camera screen's gallery button does. */
	public static PreviewActivity openGallery() throws Exception {
		// slider is the camera screen's control that starts the gallery; start then brings that
		// gallery up.
		Activity camera = Host.launch().get();
		camera.findViewById(R.id.slider).performClick();
		return start(camera, PreviewActivity.class);
	}

	/** Brings up the activity that from has just started, as Android would. */
	public static <T extends Activity> T start(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Fails at once if another screen was started, rather than building the wrong class from
		// its intent.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// Built from the recorded intent, so its extras reach the new activity; setup takes it to
		// resumed.
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		settle();
		return activity;
	}

	static ViewGroup pages(Activity gallery) {
		return (ViewGroup) gallery.findViewById(R.id.container);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * The decor view lets the id be found anywhere in the window, outside the pages too.
	 */
	static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	/** Scrolls to the page at index as a swipe does; the buttons follow half a second later. */
	private static void showPage(Activity gallery, int index) {
		View scroll = gallery.findViewById(R.id.myscrollview);
		// Pages are stacked vertically, each the scroll view's height, so page 2 starts at y = 2 ×
		// height.
		scroll.scrollTo(0, index * scroll.getHeight());
		// Advances the main looper by 500 ms so the delayed update of share, trash and develop
		// runs.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
	}

	private static void answer(int button) {
		// Clicks a button of the newest dialog, then settles so any file work, save or reload it
		// started is done.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		settle();
	}

	@Test
	public void listsClipsAndStillsWithTheirDetailsAndTheCartridges() throws Exception {
		put(UNDEVELOPED, "trip.mp4", "clip.mp4");
		put(UNDEVELOPED, "pic.jpg", "still.jpg");
		PreviewActivity gallery = openGallery();

		// Two media give two pages in the order they were put, not by name: trip, then pic.
		assertEquals(2, pages(gallery).getChildCount());
		View clip = pages(gallery).getChildAt(0), still = pages(gallery).getChildAt(1);
		assertEquals("trip", text(clip, R.id.textVideoName));
		// Labels and values pair by line; a still has no Length, so its five values start with the
		// date and Framerate reads Still.
		assertEquals("Length: \nDate: \nSize: \nFramerate: \nFilmstock: \nPreset:", text(clip, R.id.textLabel));
		// Two seconds and 160x120 are what the media store read from the clip's headers; stock and
		// preset say undeveloped since neither medium has been developed.
		assertEquals("00:00:02\n14 Nov 2023\n160x120\n24\nundeveloped\nundeveloped", text(clip, R.id.textDetails));
		assertEquals("pic", text(still, R.id.textVideoName));
		assertEquals("Date: \nSize: \nFramerate: \nFilmstock: \nPreset:", text(still, R.id.textLabel));
		assertEquals("14 Nov 2023\n160x120\nStill \nundeveloped\nundeveloped", text(still, R.id.textDetails));
		assertEquals(View.INVISIBLE, gallery.findViewById(R.id.textNoClips).getVisibility());

		// eight stocks; the full version has them all, so the second shows its purchased case
		Gallery cartridges = (Gallery) gallery.findViewById(R.id.cartridgeGallery);
		// The strip's children start at its first visible position, so stock 1 is child 1 minus
		// that position.
		assertEquals(8, cartridges.getCount());
		ImageView second = (ImageView) cartridges.getChildAt(1 - cartridges.getFirstVisiblePosition());
		int size = cartridges.getHeight();
		// sameAs compares size and pixels, so the expected picture is decoded at the same square
		// size, the strip's height.
		assertTrue(((BitmapDrawable) second.getDrawable()).getBitmap().sameAs(BitmapUtil
				.decodeSampledBitmapFromResource(gallery.getResources(), R.drawable.primex_cartridge, size, size)));

		// The counter numbers stocks from one: selection index 3 reads <4 of 8>.
		assertEquals("<1 of 8>", text(gallery, R.id.textpage));
		cartridges.setSelection(3);
		settle();
		assertEquals("<4 of 8>", text(gallery, R.id.textpage));
		gallery.finish();
		// A gallery opened again from the camera screen starts on stock 3, so the choice outlives
		// the finished gallery.
		PreviewActivity again = openGallery();
		assertEquals(3, ((Gallery) again.findViewById(R.id.cartridgeGallery)).getSelectedItemPosition());
		assertEquals("<4 of 8>", text(again, R.id.textpage));
	}

	@Test
	public void withNothingRecordedSaysNoClipsAndOffersNoImport() throws Exception {
		PreviewActivity gallery = openGallery();

		// No pages, the empty message shows, share, trash and develop are INVISIBLE, and with no
		// other media on the device the import button is GONE.
		assertEquals(0, pages(gallery).getChildCount());
		assertEquals(View.VISIBLE, gallery.findViewById(R.id.textNoClips).getVisibility());
		for (int button : new int[] { R.id.shareimage, R.id.trashimage, R.id.developimage })
			assertEquals(View.INVISIBLE, gallery.findViewById(button).getVisibility());
		assertEquals(View.GONE, gallery.findViewById(R.id.photoFileButton).getVisibility());
	}

	@Test
	public void sharesDevelopedClipsAndStillsAndAsksToDevelopOthers() throws Exception {
		put(UNDEVELOPED, "trip.mp4", "clip.mp4");
		// The same names in DEVELOPED make trip and pic developed; raw has no developed copy.
		File developed = put(DEVELOPED, "trip.mp4", "clip.mp4");
		put(UNDEVELOPED, "pic.jpg", "still.jpg");
		File developedStill = put(DEVELOPED, "pic.jpg", "still.jpg");
		put(UNDEVELOPED, "raw.mp4", "clip.mp4");
		PreviewActivity gallery = openGallery();
		assertEquals(3, pages(gallery).getChildCount());

		// Share sends the developed copy, not the original, typed by kind: video/mp4 for the clip
		// page, image/jpeg for the still.
		String[][] shared = { { developed.getPath(), "video/mp4" }, { developedStill.getPath(), "image/jpeg" } };
		for (int page = 0; page < 2; page++) {
			// Each page is shown first, because its buttons only act on it after showPage's delay.
			showPage(gallery, page);
			assertEquals(View.VISIBLE, gallery.findViewById(R.id.shareimage).getVisibility());
			gallery.findViewById(R.id.shareimage).performClick();
			// Share starts a chooser wrapping the ACTION_SEND intent in EXTRA_INTENT.
			Intent chooser = shadowOf(gallery).getNextStartedActivity();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, send.getAction());
			assertEquals(Uri.fromFile(new File(shared[page][0])), send.getParcelableExtra(Intent.EXTRA_STREAM));
			assertEquals(shared[page][1], send.getType());
		}

		showPage(gallery, 2);
		gallery.findViewById(R.id.shareimage).performClick();
		settle();
		// raw has no developed copy, so sharing starts nothing and toasts its name without the
		// extension.
		assertNull(shadowOf(gallery).getNextStartedActivity());
		assertEquals("Please develop raw first.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trashDeletesTheClipsFilesAndPageOnOkOnly() throws Exception {
		put(UNDEVELOPED, "a.mp4", "clip.mp4");
		File original = put(UNDEVELOPED, "b.mp4", "clip.mp4");
		File developed = put(DEVELOPED, "b.mp4", "clip.mp4");
		put(UNDEVELOPED, "c.jpg", "still.jpg");
		PreviewActivity gallery = openGallery();
		// Page 1 is b, the clip with both an original and a developed file.
		showPage(gallery, 1);

		gallery.findViewById(R.id.trashimage).performClick();
		// Cancel leaves both files and all three pages in place.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(3, pages(gallery).getChildCount());
		assertTrue(developed.exists() && original.exists());

		// The dialog is opened again; only OK goes ahead with the delete.
		gallery.findViewById(R.id.trashimage).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		// OK deletes both of b's files and its page, and the pages after it are renumbered: c, now
		// second, has id 1 and thumbnail tag 1.
		assertFalse(developed.exists() || original.exists());
		assertEquals(2, pages(gallery).getChildCount());
		View last = pages(gallery).getChildAt(1);
		assertEquals("c", text(last, R.id.textVideoName));
		assertEquals(1, last.getId());
		assertEquals(1, last.findViewById(R.id.imageThumnail).getTag());

		// the record saved: a fresh load of it holds the two left
		VideoDetails.getInstance(gallery).clear();
		VideoDetails saved = VideoDetails.getInstance(gallery);
		assertEquals(2, saved.size());
		// Records are looked up by file name with the extension.
		assertNull(saved.getWithName("b.mp4"));
	}

	@Test
	public void tappingTheNameRenamesTheClipsFilesKeepingTheExtension() throws Exception {
		File original = put(UNDEVELOPED, "trip.mp4", "clip.mp4");
		File developed = put(DEVELOPED, "trip.mp4", "clip.mp4");
		// its record as developing leaves it
		VideoDetail record = new VideoDetail();
		// Keyed by file name with the extension and saved before the gallery opens, so the gallery
		// reads trip as developed on stock 2 with Default.
		record.setName("trip.mp4");
		record.setDeveloped(true);
		record.setFilmstock(2);
		record.setPreset("Default");
		VideoDetails.getInstance(RuntimeEnvironment.getApplication()).add(record);
		VideoDetails.getInstance(RuntimeEnvironment.getApplication()).save();
		PreviewActivity gallery = openGallery();
		TextView name = (TextView) pages(gallery).getChildAt(0).findViewById(R.id.textVideoName);

		name.performClick();
		// The rename dialog's view is an EditText; the name typed has no extension.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("holiday");
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("holiday", name.getText().toString());
		assertFalse(original.exists() || developed.exists());
		// Both the undeveloped and the developed file take the new base name and keep .mp4.
		assertTrue(new File(original.getParent(), "holiday.mp4").exists());
		assertTrue(new File(developed.getParent(), "holiday.mp4").exists());

		// A second rename, OK pressed without typing, leaves the shown name and the file as they
		// are.
		name.performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("holiday", name.getText().toString());
		assertTrue(new File(original.getParent(), "holiday.mp4").exists());

		// still listed under the new name, developed with its stock and preset, after a refresh
		// and when the gallery is opened again from the camera screen
		String stockAndPreset = FilmStocks.getName(2) + "\nDefault";
		// Refresh finishes this gallery and starts a new one, which start brings up.
		assertTrue(shadowOf(gallery).clickMenuItem(R.id.refresh));
		PreviewActivity fresh = start(gallery, PreviewActivity.class);
		// Both the refreshed gallery and one opened afresh from the camera screen must list
		// holiday once, as developed.
		for (PreviewActivity reloaded : new PreviewActivity[] { fresh, openGallery() }) {
			assertEquals(1, pages(reloaded).getChildCount());
			assertEquals("holiday", text(pages(reloaded).getChildAt(0), R.id.textVideoName));
			assertTrue(text(pages(reloaded).getChildAt(0), R.id.textDetails).endsWith(stockAndPreset));
			assertTrue(VideoDetails.getInstance(reloaded).getWithName("holiday.mp4").isDeveloped());
		}
	}

	@Test
	public void tappingThePicturePlaysDevelopedAtOnceAndOthersAfterSayingSo() throws Exception {
		put(UNDEVELOPED, "trip.mp4", "clip.mp4");
		File developed = put(DEVELOPED, "trip.mp4", "clip.mp4");
		put(UNDEVELOPED, "pic.jpg", "still.jpg");
		File developedStill = put(DEVELOPED, "pic.jpg", "still.jpg");
		File raw = put(UNDEVELOPED, "raw.mp4", "clip.mp4");
		PreviewActivity gallery = openGallery();

		// A developed clip plays its developed file at once in PreviewVideoActivity.
		pages(gallery).getChildAt(0).findViewById(R.id.imageThumnail).performClick();
		Intent play = shadowOf(gallery).getNextStartedActivity();
		assertEquals(PreviewVideoActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(developed.getPath(), play.getStringExtra("vid_name"));

		pages(gallery).getChildAt(1).findViewById(R.id.imageThumnail).performClick();
		Intent view = shadowOf(gallery).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(developedStill), view.getData());
		assertEquals("image/*", view.getType());

		pages(gallery).getChildAt(2).findViewById(R.id.imageThumnail).performClick();
		// An undeveloped clip toasts first and starts nothing yet.
		assertEquals("Film has not been developed.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(gallery).getNextStartedActivity());
		// The player is started while the test only sleeps, so it does not wait on the main
		// looper; the loop polls every 100 ms for up to 5 s, and the player gets the undeveloped
		// file itself.
		long until = System.currentTimeMillis() + 5000;
		while ((play = shadowOf(gallery).getNextStartedActivity()) == null && System.currentTimeMillis() < until)
			Thread.sleep(100);
		assertEquals(raw.getPath(), play.getStringExtra("vid_name"));
	}

	@Test
	public void refreshRebuildsTheGalleryWithWhatWasAddedSince() throws Exception {
		put(UNDEVELOPED, "trip.mp4", "clip.mp4");
		PreviewActivity gallery = openGallery();
		assertEquals(1, pages(gallery).getChildCount());
		// Added after the gallery opened, so the open gallery lacks it until refresh builds a new
		// one.
		put(UNDEVELOPED, "pic.jpg", "still.jpg");

		assertTrue(shadowOf(gallery).clickMenuItem(R.id.refresh));
		assertTrue(gallery.isFinishing());
		PreviewActivity fresh = start(gallery, PreviewActivity.class);
		assertEquals(2, pages(fresh).getChildCount());
		assertEquals("pic", text(pages(fresh).getChildAt(1), R.id.textVideoName));
	}

	@Test
	public void importCopiesTheChosenDeviceFileIntoTheGallery() throws Exception {
		put(UNDEVELOPED, "trip.mp4", "clip.mp4");
		// Media elsewhere on external storage, here DCIM/Camera and Pictures, are what import
		// offers.
		File beach = put("DCIM/Camera", "beach.mp4", "clip.mp4");
		put("Pictures", "dog.jpg", "still.jpg");
		PreviewActivity gallery = openGallery();
		View importButton = gallery.findViewById(R.id.photoFileButton);
		assertEquals(View.VISIBLE, importButton.getVisibility());

		importButton.performClick();
		// Import finishes the gallery and starts the importer, which start brings up.
		assertTrue(gallery.isFinishing());
		ImportVideoActivity importer = start(gallery, ImportVideoActivity.class);
		ListView list = importer.getListView();
		assertEquals(2, list.getCount());
		// Only the device files are listed, not trip, which is already in the gallery's folder.
		assertEquals("beach.mp4", list.getItemAtPosition(0));
		assertEquals("dog.jpg", list.getItemAtPosition(1));

		shadowOf(list).performItemClick(0);
		settle();
		// Importing copies: the source stays, a same-named copy lands in UNDEVELOPED, and the
		// importer finishes and starts a fresh gallery where beach is the page after trip.
		assertTrue(beach.exists() && new File(Environment.getExternalStorageDirectory(), UNDEVELOPED + "/beach.mp4").exists());
		assertTrue(importer.isFinishing());
		PreviewActivity back = start(importer, PreviewActivity.class);
		assertEquals(2, pages(back).getChildCount());
		assertEquals("beach", text(pages(back).getChildAt(1), R.id.textVideoName));
	}

	@Test
	public void importSaysSoWhenThereIsNothingLeftToImport() throws Exception {
		File dog = put("Pictures", "dog.jpg", "still.jpg");
		PreviewActivity gallery = openGallery();
		// Deleted once the gallery is open, so the importer, started after, finds nothing to list.
		dog.delete();

		gallery.findViewById(R.id.photoFileButton).performClick();
		ImportVideoActivity importer = start(gallery, ImportVideoActivity.class);
		assertEquals("There are no videos or pictures to import.", ShadowToast.getTextOfLatestToast());
		assertTrue(importer.isFinishing());
	}
}
