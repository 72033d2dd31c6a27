package com.minonix.iportal.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's key-value stores, each a SharedPreferences file:
 * persist-sys (kept until uninstall), cache-sys (dropped by clearCacheSys), persist-user and
 * cache-user (one file per current user id, dropped by clearPersistUser / clearCacheUser),
 * not-clean-user (per user, never cleared) and persist-update (app-wide, never cleared).
 * A string that is absent reads as "", a number as 0 and a boolean as false.
 */
public class PreferenceUtil {
	private static final String PERSIST_SYS = "persist_sys";
	private static final String CACHE_SYS = "cache_sys";
	private static final String PERSIST_USER = "persist_user_";
	private static final String CACHE_USER = "cache_user_";
	private static final String NOT_CLEAN_USER = "not_clean_user_";
	private static final String PERSIST_UPDATE = "persist_update";

	/**
	 * True until a process has said whether it is the main one. While it is true, or in any
	 * process other than the main one, the files are opened in multi-process mode so that
	 * values written by another process are read again.
	 */
	public static boolean isDefault = true;
	/**
	 * Read only once isDefault is false.
	 */
	private static boolean mainProcess;

	private static PreferenceUtil instance;
	private Context context;

	private PreferenceUtil(Context context) {
		this.context = context;
	}

	public static synchronized PreferenceUtil getInstance(Context context) {
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		// A call with another application context replaces the instance, so it always wraps the
		// latest context.
		if (instance == null || instance.context != app) {
			instance = new PreferenceUtil(app);
		}
		return instance;
	}

	public static void setMainProccess(boolean isMain) {
		mainProcess = isMain;
		// From here on isDefault stays false for this process.
		isDefault = false;
	}

	@SuppressWarnings("deprecation")
	private SharedPreferences prefs(String name) {
		// MODE_MULTI_PROCESS rereads the file on opening if another process changed it. A process
		// declared main skips that.
		int mode = (isDefault || !mainProcess) ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE;
		return context.getSharedPreferences(name, mode);
	}

	private SharedPreferences userPrefs(String prefix) {
		// Resolved at each call, so after a user change the same key reads another user's file.
		return prefs(prefix + SeuMobileUtil.getCurrentUserId());
	}

	private static String getString(SharedPreferences sp, String key) {
		return sp.getString(key, "");
	}

	// persist-sys

	public void savePersistSys(String key, String value) {
		// commit writes synchronously and blocks the caller until the file is written.
		prefs(PERSIST_SYS).edit().putString(key, value).commit();
	}

	public void savePersistSys(String key, boolean value) {
		prefs(PERSIST_SYS).edit().putBoolean(key, value).commit();
	}

	public void savePersistSys(String key, long value) {
		prefs(PERSIST_SYS).edit().putLong(key, value).commit();
	}

	public String queryPersistSysString(String key) {
		return getString(prefs(PERSIST_SYS), key);
	}

	public boolean queryPersistSysBoolean(String key) {
		return prefs(PERSIST_SYS).getBoolean(key, false);
	}

	public long queryPersistSysLong(String key) {
		return prefs(PERSIST_SYS).getLong(key, 0);
	}

	// cache-sys

	public void saveCacheSys(String key, String value) {
		prefs(CACHE_SYS).edit().putString(key, value).commit();
	}

	public void saveCacheSys(String key, boolean value) {
		prefs(CACHE_SYS).edit().putBoolean(key, value).commit();
	}

	public void saveCacheSys(String key, long value) {
		prefs(CACHE_SYS).edit().putLong(key, value).commit();
	}

	public String queryCacheSysString(String key) {
		return getString(prefs(CACHE_SYS), key);
	}

	public boolean queryCacheSysBoolean(String key) {
		return prefs(CACHE_SYS).getBoolean(key, false);
	}

	public long queryCacheSysLong(String key) {
		return prefs(CACHE_SYS).getLong(key, 0);
	}

	public void clearCacheSys() {
		// Removes every key of this file only; the other stores stay.
		prefs(CACHE_SYS).edit().clear().commit();
	}

	// persist-user

	public void savePersistUser(String key, String value) {
		userPrefs(PERSIST_USER).edit().putString(key, value).commit();
	}

	public void savePersistUser(String key, boolean value) {
		userPrefs(PERSIST_USER).edit().putBoolean(key, value).commit();
	}

	public String queryPersistUserString(String key) {
		return getString(userPrefs(PERSIST_USER), key);
	}

	public void clearPersistUser() {
		// Clears only the current user's file.
		userPrefs(PERSIST_USER).edit().clear().commit();
	}

	// cache-user

	public void saveCacheUser(String key, String value) {
		userPrefs(CACHE_USER).edit().putString(key, value).commit();
	}

	public void saveCacheUser(String key, long value) {
		userPrefs(CACHE_USER).edit().putLong(key, value).commit();
	}

	public String queryCacheUserString(String key) {
		return getString(userPrefs(CACHE_USER), key);
	}

	public long queryCacheUserLong(String key) {
		return userPrefs(CACHE_USER).getLong(key, 0);
	}

	public void clearCacheUser() {
		userPrefs(CACHE_USER).edit().clear().commit();
	}

	// not-clean-user: per user, survives every clear

	public void saveNotCleanUserSys(String key, int value) {
		// Per user, and no method here ever clears it.
		userPrefs(NOT_CLEAN_USER).edit().putInt(key, value).commit();
	}

	public int queryNotCleanUserInt(String key) {
		return userPrefs(NOT_CLEAN_USER).getInt(key, 0);
	}

	// persist-update

	public void savePersistUpdate(String key, boolean value) {
		prefs(PERSIST_UPDATE).edit().putBoolean(key, value).commit();
	}

	public boolean queryPersistUpdateBoolean(String key) {
		return prefs(PERSIST_UPDATE).getBoolean(key, false);
	}
}
