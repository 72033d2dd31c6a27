package com.minonix.iportal.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Logging. Errors go to logcat; errors that web apps report are also written to the crash folder,
 * which WelcomeActivity uploads on the next start.
 */
public class SeuLogUtil {
	private static final String TAG = "SeuLogUtil";

	public static void error(Throwable e) {
		// String.valueOf keeps a null throwable printable as "null".
		Log.e(TAG, String.valueOf(e), e);
	}

	public static void error(String tag, String msg) {
		// String.valueOf turns a null msg into "null", so the log call gets text even then.
		Log.e(tag, String.valueOf(msg));
	}

	/** A failed request: its status, headers, parsed body and cause. */
	public static void error(String tag, JSONObject response, Throwable throwable, Header[] headers, int statusCode) {
		Log.e(tag, "status:" + statusCode + " headers:" + (headers == null ? "null" : Arrays.toString(headers))
				+ " response:" + response, throwable);
	}

	public static void debug(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	/** True while the client is in debug mode (persist-sys CLIENT_IN_DEBUG_MODEL). */
	public static boolean isLogDebug(Context context) {
		return PreferenceUtil.getInstance(context).queryPersistSysBoolean("CLIENT_IN_DEBUG_MODEL");
	}

	/**
	 * Keeps an error reported by a web app: logs it and writes it as one file into
	 * FileUtil.PERSONAL_PATH/crash/.
	 */
	public static void saveErrorLog2DB(String tag, String msg, String appId, String appVersionId) {
		// Locale.CHINA fixes the digits and separators of the timestamp whatever the device's
		// locale.
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
		String text = time + " [" + tag + "] appId:" + appId + " appVersionId:" + appVersionId + "\n" + msg + "\n";
		Log.e(tag, text);
		// A failed mkdirs shows up as an IOException when the file is opened, and is only logged.
		File dir = new File(FileUtil.PERSONAL_PATH + "/crash/");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		FileOutputStream out = null;
		try {
			// One file per call, named by the current time in milliseconds.
			out = new FileOutputStream(new File(dir, "applog-" + System.currentTimeMillis() + ".log"));
			out.write(text.getBytes("UTF-8"));
		} catch (IOException e) {
			error(e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					error(e);
				}
			}
		}
	}
}
