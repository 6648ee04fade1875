/*
 * Robolectric tests for InAppPurchaseActivity. openStoreAt drives PreviewActivity to start the
 * store for one cartridge position. Tests then click buy or restore and check the
 * availableFilmStocks slots, the page label, the buy button's visibility, the selected picture,
 * toasts, dialogs and EasyTracker hits. IabHelper.recordPayment is what lets a buy succeed;
 * without it a buy reaches the error dialog. Results come through the main looper, so every click
 * is followed by idle().
 */
package com.galvaren.iSupr8.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvaren.iSupr8.Host;
import com.galvaren.iSupr8.R;
import com.galvaren.iSupr8.iap.util.IabHelper;
import com.galvaren.iSupr8.model.FilmStocks;
import com.galvaren.iSupr8.model.Preset;
import com.galvaren.iSupr8.model.Presets;
import com.galvaren.iSupr8.preview.GalleryTest;
import com.galvaren.iSupr8.preview.PreviewActivity;
import com.google.analytics.tracking.android.EasyTracker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The film stock store, opened by tapping a cartridge in the gallery.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

	@Before
	public void setUp() {
		Host.setUp();
	}

	@Test
	public void buyFailsUnpaidAndARecordedPaymentUnlocksTheStock() throws Exception {
		InAppPurchaseActivity store = openStoreAt(2);
		View buy = store.findViewById(R.id.purchaseButton);
		// The page label is 1-based: position 2 of eight films reads "<3 of 8>".
		assertEquals("<3 of 8>", text(store, R.id.textpage));
		assertEquals(View.VISIBLE, buy.getVisibility());
		assertTrue(shows(store, R.drawable.pennemaker_iap_unpurchased));

		// An unpaid buy must show the purchase error dialog, send an IAP/Purchase/Fail event and
		// leave slot 2 empty.
		buy.performClick();
		idle();
		assertEquals(Integer.valueOf(InAppPurchaseActivity.DIALOG_PURCHASE_ERROR_ID),
				shadowOf(store).getLastShownDialogId());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(sentEvent(store, "IAP", "Purchase", "Fail"));
		assertNull(FilmStocks.availableFilmStocks[2]);

		// Once a payment for "pennemaker" is recorded, the same click fills slot 2 with the stock
		// of index 2.
		IabHelper.recordPayment("pennemaker");
		buy.performClick();
		idle();
		assertEquals(2, FilmStocks.availableFilmStocks[2].getIndex());
		// assertSame requires that Presets holds the very DEFAULT_PRESETS object, not a copy.
		assertSame(Preset.DEFAULT_PRESETS[2], Presets.default_presets[2]);
		assertEquals(store.getString(R.string.purchase_success_message), ShadowToast.getTextOfLatestToast());
		// After a successful buy the button is hidden and the selected picture switches from the
		// unpurchased artwork to the owned one.
		assertEquals(View.GONE, buy.getVisibility());
		assertTrue(shows(store, R.drawable.pennemaker_iap));
	}

	@Test
	public void restoreRefreshesWhatIsOwnedAndThePageFollowsTheSelection() throws Exception {
		InAppPurchaseActivity store = openStoreAt(5);
		View buy = store.findViewById(R.id.purchaseButton);
		assertEquals(View.VISIBLE, buy.getVisibility());

		store.findViewById(R.id.restorePurchasesButton).performClick();
		idle();
		// A restore first shows the restoring toast, then marks all eight slots owned.
		assertEquals(store.getString(R.string.restoring_transactions), ShadowToast.getTextOfLatestToast());
		// CClass's FULL owns every stock
		for (int i = 0; i < 8; i++)
			assertNotNull(FilmStocks.availableFilmStocks[i]);
		assertEquals(View.GONE, buy.getVisibility());
		assertTrue(shows(store, R.drawable.thermachrome_iap));

		((Gallery) store.findViewById(R.id.galleryFilms)).setSelection(7);
		// Moving the film gallery to position 7 updates the label to "<8 of 8>", and the buy
		// button stays hidden because that stock is owned too.
		idle();
		assertEquals("<8 of 8>", text(store, R.id.textpage));
		assertEquals(View.GONE, buy.getVisibility());
	}

	private static boolean sentEvent(InAppPurchaseActivity store, String category, String action, String label) {
		// Returns true at the first recorded hit whose category, action and label all match. A hit
		// lacking one of these keys never matches.
		for (Map<String, String> hit : EasyTracker.getInstance(store).getHits())
			if (category.equals(hit.get("category")) && action.equals(hit.get("action"))
					&& label.equals(hit.get("label")))
				return true;
		return false;
	}

	/** The gallery, its cartridge at position brought to the middle and tapped, and the store it opens. */
	private static InAppPurchaseActivity openStoreAt(int position) throws Exception {
		// the gallery's AsyncTasks work at once, their results come through the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// setup takes the gallery through create, start and resume before its cartridges are read.
		PreviewActivity gallery = Robolectric.buildActivity(PreviewActivity.class).setup().get();
		GalleryTest.settle();
		Gallery cartridges = (Gallery) gallery.findViewById(R.id.cartridgeGallery);
		cartridges.setSelection(position);
		idle();
		// getChildAt counts only visible children, so the position is shifted by the first visible
		// one. For example, position 5 with first visible position 3 is child 2.
		View cartridge = cartridges.getChildAt(position - cartridges.getFirstVisiblePosition());
		// The item id passed is the position itself.
		cartridges.performItemClick(cartridge, position, position);
		Intent intent = shadowOf(gallery).getNextStartedActivity();
		assertEquals(InAppPurchaseActivity.class.getName(), intent.getComponent().getClassName());
		// IAP_INDEX must carry the tapped position unchanged.
		assertEquals(position, intent.getIntExtra("IAP_INDEX", -1));
		// The store is built from the captured intent, as Android would start it.
		InAppPurchaseActivity store = Robolectric.buildActivity(InAppPurchaseActivity.class, intent).setup().get();
		idle();
		return store;
	}

	/** Whether the selected film stock is drawn with that picture. */
	private static boolean shows(InAppPurchaseActivity store, int drawable) {
		Gallery films = (Gallery) store.findViewById(R.id.galleryFilms);
		// The picture is read from the selected item's previewCaseImage. The cast fails if that
		// drawable is not a BitmapDrawable.
		ImageView image = (ImageView) films.getSelectedView().findViewById(R.id.previewCaseImage);
		// sameAs compares the pixels against a fresh decode of the resource, so an equal but
		// separately loaded image still counts.
		return ((BitmapDrawable) image.getDrawable()).getBitmap()
				.sameAs(BitmapFactory.decodeResource(store.getResources(), drawable));
	}

	private static String text(InAppPurchaseActivity store, int id) {
		return ((TextView) store.findViewById(id)).getText().toString();
	}

	private static void idle() {
		// 100 ms of looper time is the fixed step these tests allow for posted results after each
		// action.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
	}
}
