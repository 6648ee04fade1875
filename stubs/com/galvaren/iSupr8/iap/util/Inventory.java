package com.galvaren.iSupr8.iap.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Part of the in-app billing stand-in (see IabHelper): the purchases the account owns.
 */
public class Inventory {
	/**
	 * It holds no SKU details, unlike the library's Inventory.
	 */
	private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	void addPurchase(Purchase purchase) {
		purchases.put(purchase.getSku(), purchase);
	}

	public boolean hasPurchase(String sku) {
		return purchases.containsKey(sku);
	}
}
