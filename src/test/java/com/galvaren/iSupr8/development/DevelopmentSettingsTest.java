/*
 * Drives the development settings screen end to end under Robolectric. Each test puts one clip or
 * still into the undeveloped folder, opens the gallery from the camera screen and taps its preview
 * to start the settings activity. It then works the activity's sliders, buttons, dialogs and
 * toasts. The gallery is kept in a field so a test can return to it after the settings finish and
 * check the intent its develop button starts. After every click that posts work, idle runs the
 * main looper so rows, dialogs and toasts are current before the asserts, and saved presets are
 * read back from the app's private presets file.
 */
package com.galvaren.iSupr8.development;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galvaren.iSupr8.Host;
import com.galvaren.iSupr8.R;
import com.galvaren.iSupr8.model.Preset;
import com.galvaren.iSupr8.preview.GalleryTest;
import com.galvaren.iSupr8.preview.PreviewActivity;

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
import org.robolectric.shadows.ShadowToast;

import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Development settings, opened from the gallery's previewImage.
 */
@RunWith(RobolectricTestRunner.class)
public class DevelopmentSettingsTest {

	/**
	 * Set by open and kept after the settings activity is destroyed, so a test can press develop
	 * in the gallery that launched it.
	 */
	private PreviewActivity gallery;

	@Before
	public void setUp() {
		Host.setUp();
	}

	@Test
	public void editSaveSelectDeleteAndLeaveKeepsTheWorkingPresetForTheNextDevelop() throws Exception {
		ActivityController<DevelopmentSettingsActivity> controller = open(false);
		DevelopmentSettingsActivity settings = controller.get();
		// Nothing is saved yet, so the stock lists only Default, and it is ticked.
		assertEquals("Tru8", ((TextView) settings.findViewById(R.id.textFilmName)).getText().toString());
		assertEquals("[Default+]", rows(settings));

		// Moving a slider away from the ticked preset's value leaves the settings matching no row,
		// so no row is ticked.
		seekBar(settings, R.id.seekBarGrain).setProgress(30);
		idle();
		assertEquals("[Default]", rows(settings));

		// save returns its dialog; a closed dialog means the name was accepted, the new preset is
		// ticked and it is written to the presets file.
		assertFalse(save(settings, "Mine").isShowing());
		assertEquals("[Default, Mine+]", rows(settings));
		assertEquals("[Default, Mine]", savedNames());

		// Clicking Default applies it, so grain goes back from the 30 set above to 95.
		row(settings, 0).performClick();
		idle();
		assertEquals("[Default+, Mine]", rows(settings));
		assertEquals(95, seekBar(settings, R.id.seekBarGrain).getProgress());

		// Deleting asks first, and only the positive answer removes Mine from both the list and
		// the file; Default, chosen above, stays ticked.
		row(settings, 1).findViewById(R.id.buttonDelete).performClick();
		idle();
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure you want to delete 'Mine' preset?", shadowOf(ask).getTitle().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("[Default+]", rows(settings));
		assertEquals("[Default]", savedNames());

		// Turning audio off changes the working settings, so no row is ticked any more; back then
		// finishes the activity.
		settings.findViewById(R.id.buttonAudio).performClick();
		idle();
		assertEquals("[Default]", rows(settings));
		settings.findViewById(R.id.backButton).performClick();
		assertTrue(settings.isFinishing());
		// The controller takes the finished activity through pause, stop and destroy, as leaving
		// it would, before the gallery is used again.
		controller.pause().stop().destroy();

		// back in the gallery, develop uses the stock's working preset
		gallery.findViewById(R.id.developimage).performClick();
		// The develop intent carries the working settings as a Preset named Custom: audio off and
		// grain 95 from Default, not the 30 of the deleted Mine.
		Intent develop = shadowOf(gallery).getNextStartedActivity();
		Preset preset = develop.getParcelableExtra("PRESET");
		assertEquals(DevelopingActivity.class.getName(), develop.getComponent().getClassName());
		assertEquals("Custom", preset.getName());
		assertFalse(preset.isAudio());
		assertEquals(95, preset.getGrain());
	}

	@Test
	public void aStillHidesFlickerAudioBurnsAndLeader() throws Exception {
		// On a still the clip-only controls are INVISIBLE, so they keep their layout space, while
		// grain, scratches, vignette and frame stay usable.
		DevelopmentSettingsActivity settings = open(true).get();
		for (int id : new int[] { R.id.seekBarFlicker, R.id.buttonAudio, R.id.buttonBurnStart, R.id.buttonBurnEnd,
				R.id.buttonLeader })
			assertEquals(View.INVISIBLE, settings.findViewById(id).getVisibility());
		for (int id : new int[] { R.id.seekBarGrain, R.id.seekBarScratches, R.id.seekBarVignette, R.id.buttonFrame })
			assertEquals(View.VISIBLE, settings.findViewById(id).getVisibility());
	}

	@Test
	public void saveRefusesEmptyReservedTakenNamesAndASeventhPreset() throws Exception {
		DevelopmentSettingsActivity settings = open(false).get();
		// Each refusal leaves the dialog open with a toast; even lowercase custom is refused, the
		// name the develop intent gives the working settings.
		assertRefused(settings, "", "Please enter a value for the preset name.");
		assertRefused(settings, "custom", "Choose different preset name.");
		assertRefused(settings, "Default", "Choose different preset name.");
		// Six saves beside Default fill the stock.
		for (int i = 1; i <= 6; i++)
			assertFalse(save(settings, "P" + i).isShowing());
		// A taken name gets the name message even with the list full, so the name is checked
		// before the limit.
		assertRefused(settings, "P3", "Choose different preset name.");
		// A seventh user preset is refused with the limit message.
		assertRefused(settings, "P7", "Maximum number of presets saved. Please delete one before save.");
		// The last preset saved stays ticked, and none of the refused saves added a row.
		assertEquals("[Default, P1, P2, P3, P4, P5, P6+]", rows(settings));
	}

	/**
	 * Checks the latest toast and that the dialog is still showing, then dismisses it so the next
	 * save finds a fresh dialog as the latest.
	 */
	private static void assertRefused(DevelopmentSettingsActivity settings, String name, String message) {
		AlertDialog dialog = save(settings, name);
		assertEquals(message, ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		dialog.dismiss();
	}

	/** The gallery, from the camera screen, on a clip or a still, and the settings its previewImage opens. */
	private ActivityController<DevelopmentSettingsActivity> open(boolean still) throws Exception {
		// the gallery's AsyncTasks work at once, their results come through the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Only one medium, so the gallery opens on it and the preview tap opens settings for that
		// clip or still.
		GalleryTest.put(GalleryTest.UNDEVELOPED, still ? "snap.jpg" : "trip.mp4", still ? "still.jpg" : "clip.mp4");
		gallery = GalleryTest.openGallery();
		gallery.findViewById(R.id.previewImage).performClick();
		// Robolectric only records the started intent; it is built here into the settings
		// activity, and setup takes it through create, start and resume.
		ActivityController<DevelopmentSettingsActivity> controller = Robolectric
				.buildActivity(DevelopmentSettingsActivity.class, shadowOf(gallery).getNextStartedActivity()).setup();
		// Lets anything posted during setup run before the caller looks at views.
		idle();
		return controller;
	}

	private static void idle() {
		// Advances the paused main looper's clock by 100 ms and runs what falls due; work posted
		// with a longer delay stays queued.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
	}

	private static SeekBar seekBar(DevelopmentSettingsActivity settings, int id) {
		return (SeekBar) settings.findViewById(id);
	}

	private static View row(DevelopmentSettingsActivity settings, int position) {
		// getChildAt counts laid-out children, so the index matches a list position only while the
		// list shows all its rows from the top.
		return settings.getListView().getChildAt(position);
	}

	/** The rows' names as shown, a ticked one marked with +. */
	private static String rows(DevelopmentSettingsActivity settings) {
		ListView list = settings.getListView();
		List<String> rows = new ArrayList<String>();
		// Default and Mine with Mine ticked read [Default, Mine+], in List.toString's form.
		for (int i = 0; i < list.getChildCount(); i++)
			rows.add(((TextView) row(settings, i).findViewById(R.id.textName)).getText()
					+ (row(settings, i).findViewById(R.id.buttonTick).getVisibility() == View.VISIBLE ? "+" : ""));
		return rows.toString();
	}

	/**
	 * The file holds one serialized ArrayList of Preset for all stocks; the unchecked cast takes
	 * it as that, and only stock 0's names are kept, in file order.
	 */
	@SuppressWarnings("unchecked")
	/** The names of the first stock's presets in the presets file. */
	private static String savedNames() throws Exception {
		List<String> names = new ArrayList<String>();
		try (ObjectInputStream in = new ObjectInputStream(
				RuntimeEnvironment.getApplication().openFileInput("iSupr8-presets.conf"))) {
			for (Preset preset : (ArrayList<Preset>) in.readObject())
				if (preset.getFilmStock() == 0)
					names.add(preset.getName());
		}
		return names.toString();
	}

	/** Save, the name typed, Ok: the dialog stays open when the name is refused. */
	private static AlertDialog save(DevelopmentSettingsActivity settings, String name) {
		// Each click opens a new dialog; idle lets it show, so ShadowAlertDialog's latest is this
		// one.
		settings.findViewById(R.id.savePresetButton).performClick();
		idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		// The positive button tries the save; callers tell accepted from refused by whether the
		// dialog is still showing.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		return dialog;
	}
}
