/*
 * Holds the camera mode and the video and picture quality levels as a process-wide singleton
 * backed by default SharedPreferences, and turns a quality level into a Camera.Size. getInstance
 * loads saved settings once, and the setters update memory and persist through the context
 * captured on that load. getSizeForQuality sorts the supported sizes by area and asks
 * getRightSizeForQuality for a 480- or 720-high match. Failing that, it counts positions back from
 * the largest size, with fixed offsets for device types Devices recognizes.
 */
package com.galvaren.iSupr8.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.preference.PreferenceManager;

import com.galvaren.iSupr8.util.Devices;
import com.galvaren.iSupr8.util.Util;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraPreferences {

    /**
     * Saved as ordinals, so reordering or inserting constants changes what stored settings mean,
     * and removing one can leave an old index out of range.
     */
    public enum QualityType {
        QUALITY_TYPE_LOW,
        QUALITY_TYPE_LOW480,
        QUALITY_TYPE_MEDIUM,
        QUALITY_TYPE_MEDIUM720,
        QUALITY_TYPE_HIGH,
        QUALITY_TYPE_HIGH1080
    }

    /**
     * PREFERRED means the 480p, 720p and 1080p camcorder profiles all exist, and only
     * decideQualityMode changes the video mode.
     */
    public enum QualityMode {
        QUALITY_MODE_PREFERRED,
        QUALITY_MODE_RESTRICTED
    }

    /**
     * Stored under MODE_KEY, and the default is video.
     */
    public static final int MODE_STILL = 0;
    public static final int MODE_VIDEO = 1;

    /**
     * Created and loaded on the first getInstance call; later calls return it unchanged and ignore
     * their context.
     */
    private static CameraPreferences _instance = null;

    /**
     * Captured in loadSettings and reused by every setter to reach SharedPreferences.
     */
    private Context context;
    private int mode = MODE_VIDEO;
    private QualityType vidQuality = QualityType.QUALITY_TYPE_LOW;
    private QualityType picQuality = QualityType.QUALITY_TYPE_LOW;
    private QualityMode vidQualityMode = QualityMode.QUALITY_MODE_PREFERRED;
    private QualityMode picQualityMode = QualityMode.QUALITY_MODE_PREFERRED;

    private CameraPreferences() {
    }

    public static CameraPreferences getInstance(Context context) {
        if (_instance == null) {
            _instance = new CameraPreferences();
            _instance.loadSettings(context);
        }
        return _instance;
    }

    /**
     * Calling it again reloads all values and replaces the stored context.
     */
    public void loadSettings(Context context) {
        this.context = context;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        if (sp != null) {
            this.mode = sp.getInt(ApplicationConstants.MODE_KEY, MODE_VIDEO);

            // Must run before the video quality is read, because the default depends on it: LOW
            // when restricted, LOW480 when preferred.
            decideQualityMode();

            if (vidQualityMode == QualityMode.QUALITY_MODE_RESTRICTED) {
                // A stored ordinal outside QualityType's range throws
                // ArrayIndexOutOfBoundsException here.
                this.vidQuality = QualityType.values()[sp.getInt(ApplicationConstants.VID_QUALITY_KEY, QualityType.QUALITY_TYPE_LOW.ordinal())];
            } else {
                this.vidQuality = QualityType.values()[sp.getInt(ApplicationConstants.VID_QUALITY_KEY, QualityType.QUALITY_TYPE_LOW480.ordinal())];
            }

            this.picQuality = QualityType.values()[sp.getInt(ApplicationConstants.PIC_QUALITY_KEY, QualityType.QUALITY_TYPE_LOW.ordinal())];

        } else {
            // The field defaults stay in effect: video mode and LOW qualities.
            Util.say(context, "Could not load Camera settings.");
        }
    }

    /**
     * Missing any one of the three profiles makes the mode RESTRICTED.
     */
    public void decideQualityMode() {
        if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P) && CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_720P)
                && CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_1080P)) {
            vidQualityMode = QualityMode.QUALITY_MODE_PREFERRED;
        } else {
            vidQualityMode = QualityMode.QUALITY_MODE_RESTRICTED;
        }
    }

    public QualityMode getVidQualityMode() {
        return vidQualityMode;
    }

    public QualityMode getPicQualityMode() {
        return picQualityMode;
    }

    public int getMode() {
        return this.mode;
    }

    public QualityType getVidQuality() {
        return this.vidQuality;
    }

    public QualityType getPicQuality() {
        return this.picQuality;
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background.
     * context must already be set, which getInstance ensures.
     */
    public void setMode(int m) {
        this.mode = m;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(ApplicationConstants.MODE_KEY, this.mode);
        editor.apply();
    }

    public void setVidQuality(QualityType q) {
        this.vidQuality = q;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(ApplicationConstants.VID_QUALITY_KEY, this.vidQuality.ordinal());
        editor.apply();
    }

    public void setPicQuality(QualityType q) {
        this.picQuality = q;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(ApplicationConstants.PIC_QUALITY_KEY, this.picQuality.ordinal());
        editor.apply();
    }


    /**
     * isStill selects picture sizes. Otherwise video sizes are used, falling back to preview sizes
     * when the camera reports no separate video sizes.
     */
    public static Camera.Size getSizeForQuality(Camera camera, QualityType quality, boolean isStill) {
        Camera.Size temp;

        List<Camera.Size> sizes;
        if (isStill) {
            sizes = camera.getParameters().getSupportedPictureSizes();
            try {
                // Sorts ascending by width times height in place, so index 0 is the smallest size
                // and the last index the largest.
                Collections.sort(sizes, new Comparator<Camera.Size>() {
                    @Override
                    public int compare(Camera.Size lhs, Camera.Size rhs) {
                        return lhs.height * lhs.width > rhs.height * rhs.width ? 1 : -1;
                    }
                });

                temp = getRightSizeForQuality(quality, sizes);

                if (temp == null) {
                    // Positional fallback with five sizes: LOW takes index 1, MEDIUM index 2, HIGH
                    // index 4, and LOW480, MEDIUM720 and HIGH1080 take index 3 through default.
                    // With three sizes, LOW takes 0, while MEDIUM and default both take 1.
                    switch (quality) {
                        case QUALITY_TYPE_LOW:
                            temp = sizes.size() > 3 ? sizes.get(sizes.size() - 4) : sizes.get(0);
                            break;
                        case QUALITY_TYPE_MEDIUM:
                            temp = sizes.size() > 3 ? sizes.get(sizes.size() - 3) : sizes.size() > 2 ? sizes.get(sizes.size() - 2) : sizes.get(sizes.size() - 1);
                            break;
                        case QUALITY_TYPE_HIGH:
                            temp = sizes.get(sizes.size() - 1);
                            break;
                        default:
                            temp = sizes.size() > 2 ? sizes.get(sizes.size() - 2) : sizes.get(sizes.size() - 1);
                            break;
                    }
                }
            } catch (Exception ex) {
                // Any exception during sorting or selection falls back to the smallest size.
                ex.printStackTrace();
                temp = sizes.get(0);
            }
        } else {
            sizes = camera.getParameters().getSupportedVideoSizes();
            // getSupportedVideoSizes returns null when the camera has no video sizes separate from
            // its preview sizes.
            if (sizes == null) {
                sizes = camera.getParameters().getSupportedPreviewSizes();
            }
            try {
                Collections.sort(sizes, new Comparator<Camera.Size>() {
                    @Override
                    public int compare(Camera.Size lhs, Camera.Size rhs) {
                        return lhs.height * lhs.width > rhs.height * rhs.width ? 1 : -1;
                    }
                });

                temp = getRightSizeForQuality(quality, sizes);

                if (temp == null) {
                    // For recognized device types, offsets are applied without length checks. A
                    // list too short throws IndexOutOfBoundsException, and the catch below turns
                    // that into the smallest size.
                    Devices.DeviceType deviceType = Devices.getDeviceType();
                    if (deviceType == Devices.DeviceType.SAMSUNG_S2) {
                        switch (quality) {
                            case QUALITY_TYPE_LOW:
                            case QUALITY_TYPE_LOW480:
                                // With ten sizes this gives index 6 for low, 8 for medium and 9
                                // for high.
                                temp = sizes.get(sizes.size() - 4);
                                break;
                            case QUALITY_TYPE_MEDIUM:
                            case QUALITY_TYPE_MEDIUM720:
                                temp = sizes.get(sizes.size() - 2);
                                break;
                            case QUALITY_TYPE_HIGH:
                            case QUALITY_TYPE_HIGH1080:
                                temp = sizes.get(sizes.size() - 1);
                                break;
                            default:
                                temp = sizes.get(sizes.size() - 2);
                                break;
                        }
                    } else if (deviceType == Devices.DeviceType.SAMSUNG_S3) {
                        switch (quality) {
                            case QUALITY_TYPE_LOW:
                            case QUALITY_TYPE_LOW480:
                                // With ten sizes this gives index 5 for low, 6 for medium and 9
                                // for high.
                                temp = sizes.get(sizes.size() - 5);
                                break;
                            case QUALITY_TYPE_MEDIUM:
                            case QUALITY_TYPE_MEDIUM720:
                                temp = sizes.get(sizes.size() - 4);
                                break;
                            case QUALITY_TYPE_HIGH:
                            case QUALITY_TYPE_HIGH1080:
                                temp = sizes.get(sizes.size() - 1);
                                break;
                            default:
                                temp = sizes.get(sizes.size() - 3);
                                break;
                        }
                    } else if (deviceType == Devices.DeviceType.NEXUS) {
                        switch (quality) {
                            case QUALITY_TYPE_LOW:
                            case QUALITY_TYPE_LOW480:
                                temp = sizes.get(sizes.size() - 5);
                                break;
                            case QUALITY_TYPE_MEDIUM:
                            case QUALITY_TYPE_MEDIUM720:
                                temp = sizes.get(sizes.size() - 4);
                                break;
                            case QUALITY_TYPE_HIGH:
                            case QUALITY_TYPE_HIGH1080:
                                temp = sizes.get(sizes.size() - 1);
                                break;
                            default:
                                temp = sizes.get(sizes.size() - 1);
                                break;
                        }
                    } else {
                        // Same formulas as the still fallback, but here each 480, 720 and 1080
                        // variant shares its plain level's branch. With two sizes, LOW takes index
                        // 0 and MEDIUM and HIGH both take index 1.
                        switch (quality) {
                            case QUALITY_TYPE_LOW:
                            case QUALITY_TYPE_LOW480:
                                temp = sizes.size() > 3 ? sizes.get(sizes.size() - 4) : sizes.get(0);
                                break;
                            case QUALITY_TYPE_MEDIUM:
                            case QUALITY_TYPE_MEDIUM720:
                                temp = sizes.size() > 3 ? sizes.get(sizes.size() - 3) : sizes.size() > 2 ? sizes.get(sizes.size() - 2) : sizes.get(sizes.size() - 1);
                                break;
                            case QUALITY_TYPE_HIGH:
                            case QUALITY_TYPE_HIGH1080:
                                temp = sizes.get(sizes.size() - 1);
                                break;
                            default:
                                temp = sizes.size() > 2 ? sizes.get(sizes.size() - 2) : sizes.get(sizes.size() - 1);
                                break;
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                temp = sizes.get(0);
            }
        }

        return temp;
    }

    /**
     * HIGH and HIGH1080 always get null. Null means no match, and getSizeForQuality then uses its
     * positional fallback. Example with sorted [640x480, 720x480] for LOW: the first loop picks
     * 720x480, then the second replaces it with 640x480.
     */
    public static Camera.Size getRightSizeForQuality(QualityType quality, List<Camera.Size> sizes) {
        Camera.Size temp = null;
        switch (quality) {
            case QUALITY_TYPE_LOW:
            case QUALITY_TYPE_LOW480:

                for (Camera.Size item : sizes) {
                    if (item.height == 480 && item.width == 720) {
                        temp = item;
                        break;
                    }
                }
                // The first narrower 480-high size takes precedence
                for (Camera.Size item : sizes) {
                    if (item.height == 480 && item.width < 720) {
                        temp = item;
                        break;
                    }
                }
                break;
            case QUALITY_TYPE_MEDIUM:
            case QUALITY_TYPE_MEDIUM720:

                for (Camera.Size item : sizes) {
                    if (item.height == 720 && item.width == 1280) {
                        temp = item;
                        break;
                    }
                }
                // The first narrower 720-high size takes precedence
                for (Camera.Size item : sizes) {
                    if (item.height == 720 && item.width < 1280) {
                        temp = item;
                        break;
                    }
                }
                break;
            default:
                break;
        }
        return temp;
    }
}
