package com.minonix.mobile.init.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.util.Log;

/**
 * Start-up upgrade check: notes when the installed version differs from the one that ran last
 * and records the current one. No version needs a data migration, so the app may always go on.
 */
public class Upgrader {
	private static final String PREFS = "upgrader";
	private static final String KEY_VERSION = "version_code";

	/**
	 * Returns true when the app can go on.
	 */
	public static boolean init(Context context) {
		int current;
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			current = info.versionCode;
		} catch (Exception e) {
			Log.e("Upgrader", "no package info", e);
			return true;
		}
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// A first run reads 0, so a fresh install also logs a change.
		int last = prefs.getInt(KEY_VERSION, 0);
		if (last != current) {
			Log.i("Upgrader", "version " + last + " -> " + current);
			// commit() writes synchronously, so the new version is stored before start-up
			// continues.
			prefs.edit().putInt(KEY_VERSION, current).commit();
		}
		return true;
	}
}
