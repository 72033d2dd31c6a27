/*
 * Copies a raw resource, found by name at run time, into a file.
 */
package com.minonix.iportal.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {

	/**
	 * 把 res/raw 下名为 rawName 的资源复制到 destPath；没有该资源时不做任何事
	 */
	public static void moveRawToDir(Context context, String rawName, String destPath) {
		// Raw resource names carry no extension, so the text after the last dot is cut: "data.db"
		// is looked up as "data".
		String name = rawName.contains(".") ? rawName.substring(0, rawName.lastIndexOf('.')) : rawName;
		int id = context.getResources().getIdentifier(name, "raw", context.getPackageName());
		if (id == 0) {
			return;
		}
		try {
			InputStream in = context.getResources().openRawResource(id);
			try {
				FileUtil.write(in, new File(destPath));
			} finally {
				in.close();
			}
		} catch (IOException e) {
			SeuLogUtil.error(e);
		}
	}
}
