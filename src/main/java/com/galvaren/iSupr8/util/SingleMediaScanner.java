/*
 * The constructor connects a MediaScannerConnection. Once connected, it scans the path; on
 * completion it closes the connection and tells the listener. finished and listener are read and
 * written together under the object's lock, so one listener is told exactly once, whether it is
 * set before or after completion. The listener is called outside the lock, on whichever thread ran
 * onScanCompleted or setScannerListener.
 */
package com.galvaren.iSupr8.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.net.Uri;

/**
 * Scans one file into the media store as soon as it is constructed. The listener is told when the
 * scan completes, or at once when it is set after the scan has already finished.
 */
public class SingleMediaScanner implements MediaScannerConnectionClient {

	private static final String TAG = "SingleMediaScanner";
	private final MediaScannerConnection connection;
	private final String path;
	private SingleMediaScannerListener listener;
	private boolean finished = false;

	public SingleMediaScanner(Context context, String path) {
		this.path = path;
		connection = new MediaScannerConnection(context, this);
		connection.connect();
	}

	public void setScannerListener(SingleMediaScannerListener listener) {
		boolean tell;
		synchronized (this) {
			this.listener = listener;
			tell = finished;
		}
		if (tell && listener != null)
			listener.scanFinsihed();
	}

	@Override
	public void onMediaScannerConnected() {
		connection.scanFile(path, null);
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		Logger.logD(TAG, "scanned " + path + " as " + uri);
		connection.disconnect();
		SingleMediaScannerListener tell;
		synchronized (this) {
			finished = true;
			tell = listener;
		}
		if (tell != null)
			tell.scanFinsihed();
	}
}
