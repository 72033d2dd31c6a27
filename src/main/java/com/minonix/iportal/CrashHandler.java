/*
 * Saves each uncaught exception to a log file and then hands it on. init must be called with a
 * Context before any crash, because saveCrashInfo reads package information through it. init
 * installs the singleton as the default handler and keeps the handler it replaced. On a crash,
 * uncaughtException writes a text report with the time, app version, device model, SDK level,
 * thread name and stack trace, then calls the previous handler if there was one.
 */
package com.minonix.iportal;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import com.minonix.iportal.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes each uncaught exception to a file under FileUtil.PERSONAL_PATH + "/crash/" (uploaded by
 * WelcomeActivity at the next start), then lets the previous handler end the process.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "CrashHandler";
	/**
	 * Created eagerly; the constructor is private, so getInstance is the only way to reach it.
	 */
	private static final CrashHandler instance = new CrashHandler();

	private Context context;
	private Thread.UncaughtExceptionHandler defaultHandler;

	public static CrashHandler getInstance() {
		return instance;
	}

	private CrashHandler() {
	}

	public void init(Context context) {
		this.context = context;
		// Without this guard, a second init would store this handler as defaultHandler, and a
		// crash would call itself forever. A repeated init still updates context.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// Any failure while saving, Errors included, is caught so that the previous handler still
		// runs.
		try {
			saveCrashInfo(thread, ex);
		} catch (Throwable e) {
			Log.e(TAG, "could not save the crash log", e);
		}
		// If no handler existed before init, nothing more is done here.
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}

	private void saveCrashInfo(Thread thread, Throwable ex) throws Exception {
		Date now = new Date();
		StringBuilder sb = new StringBuilder();
		sb.append("time=").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(now)).append('\n');
		// Missing package info drops only the two version lines; the rest of the report is still
		// written.
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			sb.append("versionName=").append(info.versionName).append('\n');
			sb.append("versionCode=").append(info.versionCode).append('\n');
		} catch (Exception e) {
			Log.e(TAG, "no package info", e);
		}
		sb.append("model=").append(Build.MODEL).append('\n');
		sb.append("manufacturer=").append(Build.MANUFACTURER).append('\n');
		sb.append("sdk=").append(Build.VERSION.SDK_INT).append('\n');
		sb.append("thread=").append(thread.getName()).append('\n');
		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		ex.printStackTrace(printWriter);
		printWriter.close();
		sb.append(writer.toString()).append('\n');

		File dir = new File(FileUtil.PERSONAL_PATH + "/crash/");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// The name is "crash-", then the second-resolution stamp, "-", and the millisecond part of
		// the same instant (0 to 999, no leading zeros). Two crashes in the same second get
		// different files unless their milliseconds match.
		File file = new File(dir, "crash-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.CHINA).format(now)
				+ "-" + now.getTime() % 1000 + ".log");
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(sb.toString().getBytes("UTF-8"));
		} finally {
			// The stream is closed even when write throws; that exception then reaches the catch
			// in uncaughtException.
			out.close();
		}
		Log.e(TAG, "crash saved to " + file.getAbsolutePath(), ex);
	}
}
