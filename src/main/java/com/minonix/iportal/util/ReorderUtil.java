package com.minonix.iportal.util;

import com.minonix.iportal.db.app.CacheApp;

import java.util.List;

/**
 * Stores the order of the favourite apps as the user arranged it.
 */
public class ReorderUtil {
	private static ReorderUtil instance;

	private ReorderUtil() {
	}

	public static synchronized ReorderUtil getInstance() {
		if (instance == null) {
			instance = new ReorderUtil();
		}
		return instance;
	}

	/** Gives each favourite its position in the list (1, 2, ...) as its collect sort. */
	public void reorder(List<CacheApp> apps) {
		for (int i = 0; i < apps.size(); i++) {
			// Positions start at 1: the first favourite gets sort 1, the third gets 3.
			AppCollectUtil.setSort(apps.get(i), i + 1);
		}
	}
}
