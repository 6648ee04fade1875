/*
 * Both public methods go through createPublicDir, each with its own subfolder name. mkdirs runs
 * only when the folder is missing. When it fails, the error is only logged and the File is still
 * returned, so callers get a path that may not exist.
 */
package com.galvaren.iSupr8.util;

import android.os.Environment;

import com.galvaren.iSupr8.C;

import java.io.File;

/**
 * The app's public folders: <external storage>/<ISUPR8_PATH_NAME>/<UNDEVELOPED_PATH or
 * DEVELOPED_PATH>. Each call creates the folder when it is missing and returns it.
 */
public class FileUtils {

	public static File createPublicUndevelopedFileDir() {
		return createPublicDir(C.gs(C.KEYS.UNDEVELOPED_PATH));
	}

	public static File createPublicDevelopedFileDir() {
		return createPublicDir(C.gs(C.KEYS.DEVELOPED_PATH));
	}

	private static File createPublicDir(String name) {
		File dir = new File(Environment.getExternalStorageDirectory() + "/" + C.gs(C.KEYS.ISUPR8_PATH_NAME) + "/" + name);
		if (!dir.exists() && !dir.mkdirs())
			Logger.logE("FileUtils", "could not create " + dir);
		return dir;
	}
}
