/*
 * Compares the upper-cased Build.MODEL against model-number prefixes for the two Samsung types,
 * checked first, then looks for NEXUS anywhere in it; a null model counts as empty and gives
 * OTHER.
 */
package com.galvaren.iSupr8.util;

import android.os.Build;

/**
 * The devices whose video sizes CameraPreferences picks by position, told apart by Build.MODEL.
 */
public class Devices {

	public static enum DeviceType {
		SAMSUNG_S2, SAMSUNG_S3, NEXUS, OTHER
	}

	public static DeviceType getDeviceType() {
		String model = Build.MODEL == null ? "" : Build.MODEL.toUpperCase();
		if (model.startsWith("GT-I9100") || model.startsWith("SGH-I777") || model.startsWith("SC-02C"))
			return DeviceType.SAMSUNG_S2;
		if (model.startsWith("GT-I9300") || model.startsWith("SGH-I747") || model.startsWith("SC-06D"))
			return DeviceType.SAMSUNG_S3;
		if (model.contains("NEXUS"))
			return DeviceType.NEXUS;
		return DeviceType.OTHER;
	}
}
