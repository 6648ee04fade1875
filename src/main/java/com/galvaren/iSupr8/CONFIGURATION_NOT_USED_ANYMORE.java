/*
 * Fixed settings held as plain constants rather than KEYS lookups, with booleans kept as real
 * booleans instead of text.
 */
package com.galvaren.iSupr8;

public class CONFIGURATION_NOT_USED_ANYMORE {
	public static final boolean IF_SOMETHING_PURCHASED_NO_ADS = true;
	/**
	 * The only non-final field, so it alone can be changed while the app runs, and any change is
	 * seen process-wide.
	 */
	public static boolean SHOW_ADS = false;
	public static final boolean ENABLE_FLURRY = true;
	public static final String FLURRY_APP_ID = "YOUR_FLURRY_APP_ID";
	public static final boolean ENABLE_LOGS = true;
	public static final String APP_NAME = "iSupr8Full";
	public static final String ISUPR8_PATH_NAME = "iSupr8_full";
	public static final String PACKAGE = "com.galvaren.iSupr8full";
	public static final String SHARED_THUMBNAIL_PATH = "Thumbnails";
	public static final String DEVELOPED_PATH = "DevelopediSupr8";
	public static final String UNDEVELOPED_PATH = "UndevelopediSupr8";

	public static final String IAP = "YOUR_LICENSE_KEY";

}
