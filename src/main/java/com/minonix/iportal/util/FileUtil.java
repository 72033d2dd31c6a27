package com.minonix.iportal.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.Locale;

/**
 * The app's folder on external storage and the file helpers around it. allFilesSize and
 * allFilesCount are the totals of the files selected in the file picker.
 */
public class FileUtil {
	/** The app's own folder on external storage, without a trailing "/". */
	public static String PERSONAL_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/iportal";
	private static final String FILES_PATH = PERSONAL_PATH + "/files/";
	/**
	 * getFilePathByFormat picks from this array by index, so the order is fixed.
	 */
	private static final String[] STORES = { "image", "audio", "video", "document", "other" };

	public static long allFilesSize = 0;
	public static int allFilesCount = 0;

	/** Creates the folders received files are stored in, one per kind of file. */
	public static void createFileStore() {
		for (String store : STORES) {
			File dir = new File(FILES_PATH + store);
			if (!dir.exists()) {
				dir.mkdirs();
			}
		}
	}

	/**
	 * The folder, ending in "/", that a received file of this format (its extension, with or
	 * without the dot) is stored in.
	 */
	public static String getFilePathByFormat(Context context, String format) {
		// A null format goes to "other". Locale.US keeps "JPG" becoming "jpg" on every device
		// language.
		String f = format == null ? "" : format.toLowerCase(Locale.US);
		if (f.startsWith(".")) {
			f = f.substring(1);
		}
		String store;
		// matches needs the whole string, so "jpg.bak" and "" go to "other".
		if (f.matches("jpg|jpeg|png|gif|bmp|webp")) {
			store = STORES[0];
		} else if (f.matches("mp3|amr|wav|aac|m4a|ogg|wma")) {
			store = STORES[1];
		} else if (f.matches("mp4|3gp|avi|rmvb|rm|mkv|mov|wmv|flv")) {
			store = STORES[2];
		} else if (f.matches("doc|docx|xls|xlsx|ppt|pptx|pdf|txt|wps|rtf|zip|rar")) {
			store = STORES[3];
		} else {
			store = STORES[4];
		}
		File dir = new File(FILES_PATH + store);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return FILES_PATH + store + "/";
	}

	/** A byte count as people read it: "512B", "1.5KB", "2.25MB", "1.02GB". */
	public static String changeBtoKb(long size) {
		// "#.##" gives at most two decimals and drops trailing zeros: 1023 gives "1023B" and 1024
		// gives "1KB". The decimal separator follows the device locale.
		DecimalFormat df = new DecimalFormat("#.##");
		if (size < 1024) {
			return size + "B";
		} else if (size < 1024L * 1024) {
			return df.format(size / 1024.0) + "KB";
		} else if (size < 1024L * 1024 * 1024) {
			return df.format(size / (1024.0 * 1024)) + "MB";
		}
		return df.format(size / (1024.0 * 1024 * 1024)) + "GB";
	}

	/** The whole file as UTF-8 text, or "" when it cannot be read. */
	public static String read(File file) {
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out);
			// Decoding runs after the whole file is read, so multi-byte characters split across
			// buffers stay intact.
			return new String(out.toByteArray(), "UTF-8");
		} catch (IOException e) {
			SeuLogUtil.error(e);
			return "";
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					SeuLogUtil.error(e);
				}
			}
		}
	}

	/** Copies source over target, creating target's folder when needed. */
	public static void copyFile(File source, File target) throws IOException {
		// The source is opened first, so a missing source throws before target is created or
		// truncated.
		InputStream in = new FileInputStream(source);
		try {
			write(in, target);
		} finally {
			in.close();
		}
	}

	/** Writes the rest of in into target, creating target's folder when needed; in stays open. */
	public static void write(InputStream in, File target) throws IOException {
		File dir = target.getParentFile();
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		// An existing target is truncated.
		OutputStream out = new FileOutputStream(target);
		try {
			copy(in, out);
		} finally {
			out.close();
		}
	}

	/** Copies the rest of in to out; neither is closed. */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
	}

	/** Hands an apk file to the system package installer. */
	public static void openApk(Context context, File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK is needed when context is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		context.startActivity(intent);
	}
}
