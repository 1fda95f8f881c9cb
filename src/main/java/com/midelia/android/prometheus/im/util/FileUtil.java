/*
 * Creates an empty file in a folder on external storage, creating the folder first if needed, and
 * returns its absolute path.
 */
package com.midelia.android.prometheus.im.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * 文件工具类
 */
public class FileUtil {
	private static final String TAG = "FileUtil";

	/**
	 * 在SD卡的目录dir下创建文件name（目录不存在时先建目录）
	 * 
	 * @return 文件的绝对路径
	 */
	public static String createFileOnSD(String dir, String name) {
		File folder = new File(Environment.getExternalStorageDirectory(), dir);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		File file = new File(folder, name);
		try {
			// An existing file is left untouched. A failure is only logged, so the path is
			// returned even if no file could be created.
			file.createNewFile();
		} catch (IOException e) {
			Log.e(TAG, "----createFileOnSD----e:" + e);
		}
		return file.getAbsolutePath();
	}
}
