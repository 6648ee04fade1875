package com.galvaren.iSupr8.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.MediaFile;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;

/**
 * The host's part, not the app's: stand-in for Android's media store (the "media" provider) and
 * its scanner, which Robolectric lacks (its FakeMediaProvider allows only DCIM, Movies and Pictures
 * and keeps one table). A video and an image table in SQLite answer query, update and delete on
 * Video.Media and Images.Media; it keeps no thumbnails. call("scan_file", path), which
 * MediaScannerConnection uses, indexes a file by its type as Android's scanner does, or forgets
 * it when it is gone. Rows whose file no longer exists are dropped before each query.
 */
public class MediaStoreProvider extends ContentProvider {

	private static final String VIDEO = "video", IMAGES = "images";
	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), "host-media-store.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				for (String table : new String[] { VIDEO, IMAGES })
					db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
							+ " _display_name TEXT, _data TEXT UNIQUE, duration INTEGER, datetaken INTEGER,"
							+ " resolution TEXT, tags TEXT, _size INTEGER, mime_type TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/** The table of a content://media/<volume>/(video|images)/media uri, or null (thumbnails). */
	private static String table(Uri uri) {
		List<String> path = uri.getPathSegments();
		if (path.size() != 3 || !path.get(2).equals("media"))
			return null;
		return path.get(1).equals(VIDEO) ? VIDEO : path.get(1).equals(IMAGES) ? IMAGES : null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table = table(uri);
		if (table == null)
			return new MatrixCursor(projection != null ? projection : new String[] { MediaStore.MediaColumns._ID,
					MediaStore.MediaColumns.DATA });
		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor rows = db.query(table, new String[] { "_id", "_data" }, null, null, null, null, null);
		while (rows.moveToNext())
			if (!new File(rows.getString(1)).exists())
				db.delete(table, "_id = ?", new String[] { rows.getString(0) });
		rows.close();
		return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String table = table(uri);
		return table == null ? 0 : helper.getWritableDatabase().update(table, values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String table = table(uri);
		return table == null ? 0 : helper.getWritableDatabase().delete(table, selection, selectionArgs);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Android's media provider takes inserts into these tables and returns the new row's uri;
		// here every insert throws.
		throw new UnsupportedOperationException("the app only scans files into the media store");
	}

	@Override
	public String getType(Uri uri) {
		// Always null here, whereas Android's media provider answers its media uris with a MIME
		// type, a directory type for a collection and an item type for a single row.
		return null;
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		if (!MediaStore.SCAN_FILE_CALL.equals(method))
			return super.call(method, arg, extras);
		Bundle result = new Bundle();
		result.putParcelable(Intent.EXTRA_STREAM, scan(new File(arg)));
		return result;
	}

	/** Indexes the file under its type's table and returns its uri; a gone file loses its row. */
	private Uri scan(File file) {
		SQLiteDatabase db = helper.getWritableDatabase();
		String[] path = { file.getPath() };
		String mime = MediaFile.getMimeTypeForFile(file.getName());
		boolean video = MediaFile.isVideoMimeType(mime);
		if (!file.isFile() || !(video || MediaFile.isImageMimeType(mime))) {
			db.delete(VIDEO, "_data = ?", path);
			db.delete(IMAGES, "_data = ?", path);
			return null;
		}
		ContentValues values = new ContentValues();
		values.put("_display_name", file.getName());
		values.put("_data", file.getPath());
		values.put("_size", file.length());
		values.put("datetaken", file.lastModified());
		values.put("mime_type", mime);
		if (video)
			readMovieHeaders(file, values);
		String table = video ? VIDEO : IMAGES;
		Uri volume = video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		Cursor row = db.query(table, new String[] { "_id" }, "_data = ?", path, null, null, null);
		long id = row.moveToFirst() ? row.getLong(0) : -1;
		row.close();
		if (id < 0)
			id = db.insert(table, null, values);
		else
			db.update(table, values, "_id = ?", new String[] { String.valueOf(id) });
		return ContentUris.withAppendedId(volume, id);
	}

	/**
	 * Duration (ms) from an MP4's movie header and resolution from its first track header with a
	 * picture size, as the scanner's metadata reader gives them; other files get neither.
	 */
	private static void readMovieHeaders(File file, ContentValues values) {
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			readBoxes(in, 0, in.length(), values);
		} catch (IOException e) {
			// not readable as MP4: no duration or resolution
		}
	}

	private static void readBoxes(RandomAccessFile in, long start, long end, ContentValues values) throws IOException {
		for (long at = start, size; at + 8 <= end; at += size) {
			in.seek(at);
			size = in.readInt() & 0xffffffffL;
			byte[] type = new byte[4];
			in.readFully(type);
			String name = new String(type, "ISO-8859-1");
			long body = at + 8;
			if (size == 1) {
				size = in.readLong();
				body += 8;
			} else if (size == 0)
				size = end - at;
			if (size < 8)
				return;
			if (name.equals("moov") || name.equals("trak"))
				readBoxes(in, body, at + size, values);
			int version = name.equals("mvhd") || name.equals("tkhd") ? in.read() : 0;
			if (name.equals("mvhd")) {
				in.skipBytes(3 + (version == 1 ? 16 : 8));
				long scale = in.readInt() & 0xffffffffL;
				long duration = version == 1 ? in.readLong() : in.readInt() & 0xffffffffL;
				if (scale > 0)
					values.put("duration", duration * 1000 / scale);
			} else if (name.equals("tkhd") && !values.containsKey("resolution")) {
				in.skipBytes(3 + (version == 1 ? 32 : 20) + 52);
				int width = in.readInt() >> 16, height = in.readInt() >> 16;
				if (width > 0 && height > 0)
					values.put("resolution", width + "x" + height);
			}
		}
	}
}
