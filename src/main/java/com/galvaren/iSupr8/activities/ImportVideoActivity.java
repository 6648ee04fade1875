/*
 * Queries the video and image stores for paths outside the app's folder, lists their file names,
 * and on a tap copies that file into the undeveloped folder. After a good copy VideoDetails is
 * flagged and a SingleMediaScanner scans the copy. PreviewActivity opens, and this screen
 * finishes, only when the scan reports back. candidates is filled once in onCreate and list
 * positions index into it, so its order must match the adapter's rows.
 */
package com.galvaren.iSupr8.activities;

import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.galvaren.iSupr8.C;
import com.galvaren.iSupr8.model.VideoDetails;
import com.galvaren.iSupr8.preview.PreviewActivity;
import com.galvaren.iSupr8.util.FileUtils;
import com.galvaren.iSupr8.util.Logger;
import com.galvaren.iSupr8.util.SingleMediaScanner;
import com.galvaren.iSupr8.util.SingleMediaScannerListener;
import com.galvaren.iSupr8.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Lists the device's videos and stills outside the app's folders. A tap copies the chosen file into
 * the undeveloped folder, scans it and returns to the gallery.
 */
public class ImportVideoActivity extends ListActivity {

	private static final String TAG = "ImportVideo";
	private ArrayList<String> candidates;

	/**
	 * Runs both full queries just to count the rows.
	 */
	public static int getCountOfImportCandidates(ContentResolver cr) {
		return getImportCandidates(cr).size();
	}

	/**
	 * Paths of the media store's videos, then stills, whose path is outside the app's folder.
	 */
	private static ArrayList<String> getImportCandidates(ContentResolver cr) {
		ArrayList<String> paths = new ArrayList<String>();
		// Bound to the not like clause below, so any path with a folder named by
		// C.gs(C.KEYS.ISUPR8_PATH_NAME) is left out and the app's own files are never offered.
		String[] like = { "%/" + C.gs(C.KEYS.ISUPR8_PATH_NAME) + "/%" };
		Uri[] stores = { MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.EXTERNAL_CONTENT_URI };
		for (Uri store : stores) {
			// Sorted by path within each store, so all videos come first, then all stills.
			Cursor c = cr.query(store, new String[] { MediaStore.MediaColumns.DATA },
					MediaStore.MediaColumns.DATA + " not like ?", like, MediaStore.MediaColumns.DATA);
			// A store that returns no cursor is skipped, and the other store is still read.
			if (c == null)
				continue;
			while (c.moveToNext())
				paths.add(c.getString(0));
			c.close();
		}
		return paths;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		candidates = getImportCandidates(getContentResolver());
		// With nothing to offer, the user is told and the activity finishes before any adapter is
		// set.
		if (candidates.isEmpty()) {
			Util.say(this, "There are no videos or pictures to import.");
			finish();
			return;
		}
		ArrayList<String> names = new ArrayList<String>();
		for (String path : candidates)
			names.add(new File(path).getName());
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		File source = new File(candidates.get(position));
		// The copy keeps the source's name, so a file of that name already in the undeveloped
		// folder is overwritten.
		File target = new File(FileUtils.createPublicUndevelopedFileDir(), source.getName());
		try {
			copy(source, target);
		} catch (Exception e) {
			// After a failed copy nothing is flagged or scanned, and the screen stays open for
			// another choice.
			Logger.logE(TAG, e.getMessage());
			Util.say(this, "Could not import " + source.getName() + ".");
			return;
		}
		VideoDetails.getInstance(getApplicationContext()).SetNeedsUpdate(true);
		new SingleMediaScanner(getApplicationContext(), target.getPath()).setScannerListener(new SingleMediaScannerListener() {
			@Override
			public void scanFinsihed() {
				// scanFinsihed may arrive on the scanner's thread, so starting the gallery and
				// finishing are posted to the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						startActivity(new Intent(ImportVideoActivity.this, PreviewActivity.class));
						finish();
					}
				});
			}
		});
	}

	/**
	 * Copies in 8192-byte chunks until read returns -1 at the end of the stream. The nested
	 * finally blocks close the output first, and they still close the input when opening the
	 * output throws.
	 */
	private static void copy(File source, File target) throws Exception {
		InputStream in = new FileInputStream(source);
		try {
			OutputStream out = new FileOutputStream(target);
			try {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) > 0)
					out.write(buffer, 0, read);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
