/*
 * Callers that touch views must post to the UI thread, as ImportVideoActivity does.
 */
package com.galvaren.iSupr8.util;

/**
 * Told by SingleMediaScanner once its file has been scanned.
 */
public interface SingleMediaScannerListener {
	public void scanFinsihed();
}
