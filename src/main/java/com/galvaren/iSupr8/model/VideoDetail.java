/*
 * Holds the metadata for one captured clip or photo. It travels between components either as a
 * Parcel or by Java serialization. The Parcel carries only name, length, date, size, framerate,
 * filmstock, preset and timestamp. Serialization skips the transient bitmap, loaded and
 * actualPathName. The developed flag changes what getFilmstock, getPreset and getPathName return,
 * and which media id generateBitmap uses. A thumbnail kept in bitmap is released through
 * recycleBitmap, which setBitmap calls before replacing it.
 */
package com.galvaren.iSupr8.model;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.galvaren.iSupr8.C;
import com.galvaren.iSupr8.util.Logger;
import com.galvaren.iSupr8.util.Util;

import java.io.Serializable;

public class VideoDetail implements Parcelable, Serializable {

	private static final long serialVersionUID = -7289452584662929190L;

	public static final transient String PARCELABLE_NAME_VIDEOINFO = "VIDEOINFO";

	private boolean still = false;

	private String name = "";
	private String length = "unknown";
	private String date = "";
	private String size = "unknown";
	private String framerate = "unknown";
	private int filmstock = -1;
	private String preset = "Default";
	private transient Bitmap bitmap = null;
	private String tags;

	private boolean shared = false;
	private String sharedName = "";
	private boolean developed;
	private long mediaId;
	private transient boolean loaded;
	private long timeStamp;

    private long developed_mediaId;

	private transient String actualPathName;

	public VideoDetail() {

	}

	/**
	 * Reads values in exactly the order writeToParcel writes them, so the two must change
	 * together. Fields not in the parcel keep their defaults, so developed is false and
	 * getFilmstock returns -1 after unparceling. A null source leaves every initializer value in
	 * place.
	 */
	public VideoDetail(Parcel src) {
		if (src != null) {
			name = src.readString();
			length = src.readString();
			date = src.readString();
			size = src.readString();
			framerate = src.readString();
			filmstock = src.readInt();
			preset = src.readString();
			timeStamp = src.readLong();
		}
	}

	public boolean isStill() {
		return still;
	}

	public void setStill(boolean still) {
		this.still = still;
	}

	public void setMediaId(long _mediaId) {
		mediaId = _mediaId;
	}

	public long getMediaId() {
		return mediaId;
	}

    public void setDevelopedMediaId(long _developedMediaId) {
        developed_mediaId = _developedMediaId;
    }


	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long newTime) {
		this.timeStamp = newTime;
	}

	public static final Parcelable.Creator<VideoDetail> CREATOR = new Creator<VideoDetail>() {

		@Override
		public VideoDetail createFromParcel(Parcel source) {
			return new VideoDetail(source);
		}

		@Override
		public VideoDetail[] newArray(int size) {
			return new VideoDetail[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order must match the Parcel constructor's reads one for one.
		dest.writeString(name);
		dest.writeString(length);
		dest.writeString(date);
		dest.writeString(size);
		dest.writeString(framerate);
		dest.writeInt(filmstock);
		dest.writeString(preset);
		dest.writeLong(timeStamp);
	}

	@Override
	public String toString() {
		return "VideoInfo developed " + developed + " Name:" + name + " Length:" + getLength() + " Date: " + getDate() + " Size: "
				+ getSize() + " fps:" + getFramerate() + " filmstock:" + getFilmstock() + " DATA:" + getPathName() + " TAGS: "
				+ getTags() + " shared:" + shared + " sharename:" + sharedName;
	}

	/**
	 * Names that start with the app's path-name key and contain "-" get a generic label chosen by
	 * still. Otherwise the text after the last dot is cut off, so "clip.mp4" gives "clip" and
	 * "a.b.mp4" gives "a.b", and a name with no dot is returned unchanged.
	 */
	public String getName() {

		String ret = "";

		if (name.startsWith(C.gs(C.KEYS.ISUPR8_PATH_NAME)) && name.contains("-"))
			ret = still ? "My iSupr8 Photo" : "My iSupr8 Clip";
		else
			ret = name.contains(".") ? name.substring(0, name.lastIndexOf(".")) : name;

		return ret;
	}

	public String getFileName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLength() {
		return length;
	}

	public void setLength(String length) {
		this.length = length;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getFramerate() {
		return framerate;
	}

	public void setFramerate(String framerate) {
		this.framerate = framerate;
	}

	public int getFilmstock() {
		Logger.logD("FILMSTOCK REQUESTED", "DEVELOPED = " + developed);
		// Until the item is developed, callers always see -1 whatever filmstock holds.
		return developed ? filmstock : -1;
	}

	public void setFilmstock(int filmstock) {
		this.filmstock = filmstock;
	}

	public String getPreset() {
		return developed ? preset : "undeveloped";
	}

	public void setPreset(String preset) {
		this.preset = preset;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	/**
	 * Uses the image thumbnail store for stills and the video store otherwise. It looks up
	 * developed_mediaId when developed and mediaId when not. A found thumbnail is rescaled to
	 * exactly w by h without filtering, and null is returned when none exists. The result is not
	 * stored, so callers must pass it to setBitmap to keep it.
	 */
	public Bitmap generateBitmap(ContentResolver cr, int h, int w) {

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.outHeight = h;
		options.outWidth = w;

		Bitmap img = null;
		if (isStill())
			img = MediaStore.Images.Thumbnails.getThumbnail(cr, isDeveloped() ? developed_mediaId : mediaId, MediaStore.Images.Thumbnails.MINI_KIND, options);
		else
			img = MediaStore.Video.Thumbnails.getThumbnail(cr, isDeveloped() ? developed_mediaId : mediaId, MediaStore.Video.Thumbnails.MINI_KIND, options);

		if (img != null) {
			img = Bitmap.createScaledBitmap(img, w, h, false);
		}
		return img;
	}

	/**
	 * The previously held bitmap is recycled first, so callers must not go on using it or pass it
	 * in again.
	 */
	public void setBitmap(Bitmap bitmap) {
		recycleBitmap();
		this.bitmap = bitmap;
	}

	public String getPathName() {
		Logger.logI("VideoDetails", "getPathName: developed = " + developed);
		// Example path: external storage root, then the app folder key, then the developed or
		// undeveloped subfolder key, then the raw file name from getFileName.
		return developed ? (Environment.getExternalStorageDirectory() + "/" + C.gs(C.KEYS.ISUPR8_PATH_NAME) + "/"
				+ C.gs(C.KEYS.DEVELOPED_PATH) + "/" + getFileName()) : (Environment.getExternalStorageDirectory() + "/"
				+ C.gs(C.KEYS.ISUPR8_PATH_NAME) + "/" + C.gs(C.KEYS.UNDEVELOPED_PATH) + "/" + getFileName());
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public boolean isShared() {
		return shared;
	}

	public void setShared(boolean shared) {
		this.shared = shared;
	}

	public String getSharedName() {
		return sharedName;
	}

	public void setSharedName(String sharedName) {
		this.sharedName = sharedName;
	}

	public boolean isDeveloped() {
		return developed;
	}

	public void setDeveloped(boolean developed) {
		this.developed = developed;
	}

	public void setLoaded(boolean b) {
		loaded = b;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public String getActualPathName() {
		return actualPathName;
	}

	public void setActualPathName(String string) {
		actualPathName = string;
	}

	/**
	 * Recycling frees the pixel memory, and nulling the field makes repeat calls do nothing.
	 */
	public void recycleBitmap() {
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
			System.gc();
		}
	}

	/**
	 * Returns false if length is empty or "0", size is empty, or framerate is empty, not an
	 * integer, or above 100. For example, "30" passes but "29.97" fails the parse. A default
	 * instance fails because its framerate is "unknown".
	 */
	public boolean checkData() {

		boolean ret = true;
		if (Util.isEmpty(length) || length.equals("0"))
			ret = false;
		if (Util.isEmpty(size))
			ret = false;
		if (Util.isEmpty(framerate))
			ret = false;
		else {
			// a non-numeric frame rate (such as the default "unknown") is invalid data
			try {
				if (Integer.parseInt(framerate) > 100)
					ret = false;
			} catch (NumberFormatException e) {
				ret = false;
			}
		}

		return ret;
	}

}
