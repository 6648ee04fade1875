package com.galvaren.iSupr8.iap.util;

/**
 * Part of the in-app billing stand-in (see IabHelper): one paid SKU.
 */
public class Purchase {
	private final String sku;
	private final String developerPayload;

	/**
	 * The stub takes its fields directly, whereas the library's Purchase parses purchase JSON.
	 */
	Purchase(String sku, String developerPayload) {
		this.sku = sku;
		this.developerPayload = developerPayload;
	}

	public String getSku() {
		return sku;
	}

	public String toString() {
		return "Purchase: " + sku + " payload: " + developerPayload;
	}
}
