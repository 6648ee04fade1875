/*
 * Central lookup for string-valued settings keyed by KEYS. Each accessor first makes sure the
 * shared ConfGetter exists, then reads or writes through it: gb parses the value as a boolean, and
 * gs joins the license key from two parts.
 */
package com.galvaren.iSupr8;

public class C {

	public static enum KEYS {
		IF_SOMETHING_PURCHASED_NO_ADS,
		SHOW_ADS,
		ENABLE_FLURRY,
		FLURRY_APP_ID,
		ENABLE_LOGS,
		PACKAGE,
		ISUPR8_PATH_NAME,
		DEVELOPED_PATH,
		UNDEVELOPED_PATH,
		SHARED_THUMBNAIL_PATH,
		LICENSE_KEY, FULL, DEV_PATH_SUFFIX;
	}

	private static ConfGetter conf = null;

	public static interface ConfGetter {
		public String getConf(KEYS key);

		public void setConf(KEYS key, String value);

		public String gs();

	}

	/**
	 * Builds the ConfGetter on first use only. If that throws, the stack trace is printed and conf
	 * stays null.
	 */
	private static void setConf() {
		if (conf == null) {
			try {
				Class<?> c = Class
						.forName("com.galvaren.iSupr8.CClass");
				conf = (ConfGetter) c.newInstance();
				conf = new CClass();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	public static boolean gb(KEYS key) {
		setConf();
		// parseBoolean is true only for "true" in any letter case, so "false", null or any other
		// text gives false.
		return Boolean.parseBoolean((conf.getConf(key)));
	}

	public static String gs(KEYS key) {
		setConf();

		// the license key is stored split; its tail comes from gs()
		return (key.equals(KEYS.LICENSE_KEY) ? (conf.getConf(KEYS.LICENSE_KEY) + conf.gs()) : conf
				.getConf(key));

	}

	public static void ss(KEYS key, String value) {
		setConf();
		conf.setConf(key, value);

	}
}
