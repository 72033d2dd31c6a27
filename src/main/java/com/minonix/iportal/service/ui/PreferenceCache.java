/*
 * Stores expiring string values in preferences, scoped either to the logged-in user or to a system
 * id of -1. Each write packs the scope into the key as "pcache_<userId>_<key>" and the expiry into
 * the value as "<expireMillis>_<value>". Each read rebuilds the same key, splits the stored value
 * at its first underscore, and returns null once the current time is past the expiry. Each
 * getInstance call wraps the given context in a new object, and no state is kept between calls.
 */
package com.minonix.iportal.service.ui;

import android.content.Context;

import com.minonix.iportal.db.user.User;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuMobileUtil;

/**
 * 用于保存一些会过期的配置信息
 *
 */
public class PreferenceCache {
	private static final String PEFER_CACHE = "pcache_";
	/**
	 * Scope id for entries not tied to a user; it fills the same key slot that real user ids use.
	 */
	private static final int SYS_USERID = -1;

	private Context context;

	private PreferenceCache(Context context) {
		this.context = context;
	}

	public static PreferenceCache getInstance(Context context) {
		return new PreferenceCache(context);
	}

	/**
	 * 保存不依赖于用户的缓存
	 *
	 * @param key
	 * @param value
	 * @param timeOut
	 *            多长时间后过期
	 *
	 */
	public void saveSysCache(String key, String value, int timeOut) {
		saveCache(SYS_USERID, key, value, timeOut);
	}

	public String getSysCache(String key) {
		return getCache(key, SYS_USERID);
	}

	/**
	 * Throws rather than returning null, so user-scoped reads and writes need a logged-in user.
	 */
	private User getUser() {
		User user = SeuMobileUtil.getCurrentUser();
		if (user == null) {
			throw new RuntimeException("用户未登陆");
		}
		return user;
	}

	public String getUserCache(String key) {
		return getCache(key, getUser().getId());
	}

	public void saveUserCache(String key, String value, int timeOut) {
		saveCache(getUser().getId(), key, value, timeOut);
	}

	private void saveCache(long userId, String key, String value, int timeOut) {
		MCache mcache = new MCache();
		// timeOut is in milliseconds and is added to the current time; with 0, an entry saved at
		// time 1000 gets expireTime 1000 and reads as expired from 1001 on.
		mcache.expireTime = System.currentTimeMillis() + timeOut;
		mcache.userId = userId;
		mcache.value = value;
		mcache.key = key;
		// Both parts are encoded before saving, since getCache looks entries up only by the
		// encoded key.
		buildKey(mcache);
		buildValue(mcache);

		PreferenceUtil.getInstance(context).saveCacheUser(mcache.key,
				mcache.value);
	}

	/**
	 * Reverses buildKey: it strips the prefix, then reads the text up to the next underscore as
	 * the user id, so "pcache_-1_abc" gives userId -1 and key "abc".
	 */
	private void parseKey(MCache mcache) {
		String key = mcache.key;
		key = key.substring(PEFER_CACHE.length());
		int index = key.indexOf("_");
		long userId = Long.valueOf(key.substring(0, index));
		key = key.substring(index + 1);
		mcache.key = key;
		mcache.userId = userId;
	}

	private void parseValue(MCache mcache) {
		String value = mcache.value;
		// Splits at the first underscore only, so underscores inside the value survive: "1700_a_b"
		// gives expireTime 1700 and value "a_b".
		int index = value.indexOf("_");
		mcache.expireTime = Long.valueOf(value.substring(0, index));
		mcache.value = value.substring(index + 1);
	}

	private void buildValue(MCache mcache) {
		mcache.value = mcache.expireTime + "_" + mcache.value;
	}

	private void buildKey(MCache mcache) {
		mcache.key = PEFER_CACHE + mcache.userId + "_" + mcache.key;
	}

	private String getCache(String key, long userId) {
		MCache mcache = new MCache();
		mcache.key = key;
		mcache.userId = userId;
		buildKey(mcache);
		String value = PreferenceUtil.getInstance(context)
				.queryCacheUserString(mcache.key);
		// A missing or empty stored string means there is no entry.
		if (value == null || value.length() == 0) {
			return null;
		} else {
			mcache.value = value;
			parseValue(mcache);
			if (System.currentTimeMillis() > mcache.expireTime) {
				// 已经过期
				return null;
			} else {
				return mcache.value;
			}
		}
	}

	public static class MCache {
		private String key;
		private long userId;
		private String value;
		private long expireTime;
	}
}
