// Stands in for the maker's missing library com.lornera.elementlib (written from its callers).
package com.lornera.elementlib.common;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class FileUtil {

	/**
	 * Returns external storage root + dir (e.g. "/Wuliubao/upload/"), the same path the app writes
	 * its recordings to, and creates the folder if it is missing.
	 */
	public static String getFilePath(Context context, String dir) {
		String path = Environment.getExternalStorageDirectory().getPath() + (dir == null ? "" : dir);
		try {
			File folder = new File(path);
			if (!folder.exists()) {
				folder.mkdirs();
			}
		} catch (Exception e) {
			LogTool.e("FileUtil", e);
		}
		return path;
	}
}
