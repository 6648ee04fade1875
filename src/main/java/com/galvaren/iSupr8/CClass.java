/*
 * Backs C with a static map filled once in the static block, so every key starts with a string
 * value and booleans are kept as "true"/"false" text. Since the map is static, setConf from any
 * instance changes what all instances return.
 */
package com.galvaren.iSupr8;

import com.galvaren.iSupr8.C.ConfGetter;
import com.galvaren.iSupr8.C.KEYS;

import java.util.HashMap;
import java.util.Map;

public class CClass implements ConfGetter {

	private static Map<KEYS, String> settings = new HashMap<C.KEYS, String>();

	static {
		settings.put(KEYS.IF_SOMETHING_PURCHASED_NO_ADS, "true");
		settings.put(KEYS.SHOW_ADS, "false");
		settings.put(KEYS.ENABLE_FLURRY, "false");
		settings.put(KEYS.FLURRY_APP_ID, "YOUR_FLURRY_APP_ID");
		settings.put(KEYS.ENABLE_LOGS, "true");
		settings.put(KEYS.PACKAGE, "com.galvaren.iSupr8");
		settings.put(KEYS.ISUPR8_PATH_NAME, "iSupr8_full");
		settings.put(KEYS.DEVELOPED_PATH, "DevelopediSupr8");
		settings.put(KEYS.UNDEVELOPED_PATH, "UndevelopediSupr8");
		settings.put(KEYS.SHARED_THUMBNAIL_PATH, "Thumbnails");
		settings.put(
				KEYS.LICENSE_KEY,
				"YOUR_LICENSE_KEY_PREFIX");

		settings.put(KEYS.FULL, "true");
		settings.put(KEYS.DEV_PATH_SUFFIX, "__mea_is8_dev");

	}

	@Override
	public String getConf(KEYS key) {
		return settings.get(key);
	}

	@Override
	public void setConf(KEYS key, String value) {
		// Overwrites the current value in memory only; a null value is stored and later read back
		// as null.
		settings.put(key, value);

	}

	@Override
	public String gs() {
		return "QAB";
	}

}
