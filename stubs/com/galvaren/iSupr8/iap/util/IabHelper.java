package com.galvaren.iSupr8.iap.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the in-app billing helper: no billing service can be had here. It answers unpaid:
 * setup succeeds, the inventory holds no purchase and a purchase flow ends unpaid. Only a test's
 * own call to recordPayment marks a SKU as paid. The key it is handed is kept, never checked.
 */
public class IabHelper {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

	private static final Set<String> paid = new HashSet<String>();

	private final Context context;
	private final String publicKey;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public IabHelper(Context context, String base64PublicKey) {
		this.context = context;
		this.publicKey = base64PublicKey;
	}

	/**
	 * For tests only: the account has paid for sku.
	 */
	public static synchronized void recordPayment(String sku) {
		paid.add(sku);
	}

	/**
	 * For tests only: the account has paid for nothing.
	 */
	public static synchronized void forgetPayments() {
		paid.clear();
	}

	private static synchronized boolean isPaid(String sku) {
		return paid.contains(sku);
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		// The listener runs before startSetup returns, unlike the library, which binds to the
		// billing service and answers later.
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		if (isPaid(sku))
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"),
					new Purchase(sku, extraData));
		else
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED,
					"Not paid for " + sku), null);
	}

	public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener) {
		Inventory inventory = new Inventory();
		synchronized (IabHelper.class) {
			for (String sku : paid)
				inventory.addPurchase(new Purchase(sku, ""));
		}
		// The listener runs on the caller's thread before this method returns, whereas the library
		// queries on a worker thread and posts the result back.
		listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK,
				"Inventory refresh successful."), inventory);
	}

	/**
	 * Purchase flows end before they return, so no activity result is left for the helper.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
	}
}
