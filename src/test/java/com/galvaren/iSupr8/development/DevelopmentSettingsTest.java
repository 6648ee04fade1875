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
import org.robolectric.shadows.ShadowToast;

import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Development settings (job 12), opened with the extras the gallery's previewImage gives it.
 */
@RunWith(RobolectricTestRunner.class)
public class DevelopmentSettingsTest {

	@Before
	public void setUp() {
		Host.setUp();
	}

	@Test
	public void editSaveSelectDeleteAndLeaveKeepsTheWorkingPresetForTheNextDevelop() throws Exception {
		ActivityController<DevelopmentSettingsActivity> controller = open(false);
		DevelopmentSettingsActivity settings = controller.get();
		assertEquals("Tru8", ((TextView) settings.findViewById(R.id.textFilmName)).getText().toString());
		assertEquals("[Default+]", rows(settings));

		seekBar(settings, R.id.seekBarGrain).setProgress(30);
		idle();
		assertEquals("[Default]", rows(settings));

		assertFalse(save(settings, "Mine").isShowing());
		assertEquals("[Default, Mine+]", rows(settings));
		assertEquals("[Default, Mine]", savedNames());

		row(settings, 0).performClick();
		idle();
		assertEquals("[Default+, Mine]", rows(settings));
		assertEquals(95, seekBar(settings, R.id.seekBarGrain).getProgress());

		row(settings, 1).findViewById(R.id.buttonDelete).performClick();
		idle();
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure you want to delete 'Mine' preset?", shadowOf(ask).getTitle().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("[Default+]", rows(settings));
		assertEquals("[Default]", savedNames());

		settings.findViewById(R.id.buttonAudio).performClick();
		idle();
		assertEquals("[Default]", rows(settings));
		settings.findViewById(R.id.backButton).performClick();
		assertTrue(settings.isFinishing());
		controller.pause().stop().destroy();

		// the gallery develops the stock with the working preset
		PreviewActivity gallery = Robolectric.buildActivity(PreviewActivity.class).setup().get();
		// the gallery lists its clips in the background; it hides its spinner when done
		for (int i = 0; i < 100 && gallery.findViewById(R.id.progressBar1).getVisibility() == View.VISIBLE; i++) {
			Thread.sleep(50);
			idle();
		}
		gallery.findViewById(R.id.developimage).performClick();
		Intent develop = shadowOf(gallery).getNextStartedActivity();
		Preset preset = develop.getParcelableExtra("PRESET");
		assertEquals(DevelopingActivity.class.getName(), develop.getComponent().getClassName());
		assertEquals("Custom", preset.getName());
		assertFalse(preset.isAudio());
		assertEquals(95, preset.getGrain());
	}

	@Test
	public void aStillHidesFlickerAudioBurnsAndLeader() {
		DevelopmentSettingsActivity settings = open(true).get();
		for (int id : new int[] { R.id.seekBarFlicker, R.id.buttonAudio, R.id.buttonBurnStart, R.id.buttonBurnEnd,
				R.id.buttonLeader })
			assertEquals(View.INVISIBLE, settings.findViewById(id).getVisibility());
		for (int id : new int[] { R.id.seekBarGrain, R.id.seekBarScratches, R.id.seekBarVignette, R.id.buttonFrame })
			assertEquals(View.VISIBLE, settings.findViewById(id).getVisibility());
	}

	@Test
	public void saveRefusesEmptyReservedTakenNamesAndASeventhPreset() {
		DevelopmentSettingsActivity settings = open(false).get();
		assertRefused(settings, "", "Please enter a value for the preset name.");
		assertRefused(settings, "custom", "Choose different preset name.");
		assertRefused(settings, "Default", "Choose different preset name.");
		for (int i = 1; i <= 6; i++)
			assertFalse(save(settings, "P" + i).isShowing());
		assertRefused(settings, "P3", "Choose different preset name.");
		assertRefused(settings, "P7", "Maximum number of presets saved. Please delete one before save.");
		assertEquals("[Default, P1, P2, P3, P4, P5, P6+]", rows(settings));
	}

	private static void assertRefused(DevelopmentSettingsActivity settings, String name, String message) {
		AlertDialog dialog = save(settings, name);
		assertEquals(message, ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		dialog.dismiss();
	}

	private static ActivityController<DevelopmentSettingsActivity> open(boolean still) {
		// the extras the gallery's previewImage gives it, for the first stock
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DevelopmentSettingsActivity.class);
		intent.putExtra("IAP_INDEX", 0);
		intent.putExtra("IS_STILL", still);
		ActivityController<DevelopmentSettingsActivity> controller = Robolectric
				.buildActivity(DevelopmentSettingsActivity.class, intent).setup();
		idle();
		return controller;
	}

	private static void idle() {
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
	}

	private static SeekBar seekBar(DevelopmentSettingsActivity settings, int id) {
		return (SeekBar) settings.findViewById(id);
	}

	private static View row(DevelopmentSettingsActivity settings, int position) {
		return settings.getListView().getChildAt(position);
	}

	/** The rows' names as shown, a ticked one marked with +. */
	private static String rows(DevelopmentSettingsActivity settings) {
		ListView list = settings.getListView();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			rows.add(((TextView) row(settings, i).findViewById(R.id.textName)).getText()
					+ (row(settings, i).findViewById(R.id.buttonTick).getVisibility() == View.VISIBLE ? "+" : ""));
		return rows.toString();
	}

	@SuppressWarnings("unchecked")
	private static String savedNames() throws Exception {
		List<String> names = new ArrayList<String>();
		try (ObjectInputStream in = new ObjectInputStream(
				RuntimeEnvironment.getApplication().openFileInput("iSupr8-presets.conf"))) {
			for (Preset preset : (ArrayList<Preset>) in.readObject())
				names.add(preset.getName());
		}
		return names.toString();
	}

	/** Save, the name typed, Ok: the dialog stays open when the name is refused. */
	private static AlertDialog save(DevelopmentSettingsActivity settings, String name) {
		settings.findViewById(R.id.savePresetButton).performClick();
		idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		return dialog;
	}
}
