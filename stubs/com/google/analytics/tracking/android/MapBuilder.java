package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Analytics v3's MapBuilder, which can't be had here: builds the fields of one
 * hit for EasyTracker.send.
 */
public class MapBuilder {

	private final Map<String, String> fields = new HashMap<String, String>();

	public MapBuilder set(String name, Object value) {
		fields.put(name, value == null ? null : value.toString());
		return this;
	}

	public static MapBuilder createAppView() {
		// Keys here are plain names, whereas the library's builders key hits by
		// measurement-protocol parameters such as "&t".
		return new MapBuilder().set("hitType", "appview");
	}

	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		return new MapBuilder().set("hitType", "event").set("category", category).set("action", action)
				.set("label", label).set("value", value);
	}

	public static MapBuilder createTransaction(String transactionId, String affiliation, Double revenue,
			Double tax, Double shipping, String currencyCode) {
		return new MapBuilder().set("hitType", "transaction").set("transactionId", transactionId)
				.set("affiliation", affiliation).set("revenue", revenue).set("tax", tax)
				.set("shipping", shipping).set("currencyCode", currencyCode);
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(fields);
	}
}
