package com.minonix.iportal.util;

import com.minonix.iportal.view.MsgHorizontalScrollView;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The swipe rows of the conversation list, by conversation id, so that at most one row shows
 * its delete panel at a time.
 */
public class MsgUtil {
	/**
	 * Insertion-ordered. Each conversation id has at most one view, and addView keeps each view
	 * under one id only.
	 */
	private static final Map<Long, MsgHorizontalScrollView> views = new LinkedHashMap<Long, MsgHorizontalScrollView>();

	public static synchronized void addView(long convId, MsgHorizontalScrollView view) {
		Iterator<Map.Entry<Long, MsgHorizontalScrollView>> it = views.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Long, MsgHorizontalScrollView> entry = it.next();
			// A recycled row view now stands for another conversation.
			if (entry.getValue() == view && entry.getKey() != convId) {
				it.remove();
			}
		}
		// Replaces any earlier view held for this id.
		views.put(convId, view);
	}

	public static synchronized void removeView(MsgHorizontalScrollView view) {
		Iterator<Map.Entry<Long, MsgHorizontalScrollView>> it = views.entrySet().iterator();
		while (it.hasNext()) {
			if (it.next().getValue() == view) {
				it.remove();
			}
		}
	}

	/**
	 * Whether a row other than view is open.
	 */
	public static synchronized boolean hasOpen(MsgHorizontalScrollView view) {
		for (MsgHorizontalScrollView v : views.values()) {
			// BACK is the state of a row whose delete panel is showing.
			if (v != view && v.getStatus() == MsgHorizontalScrollView.MsgSwipState.BACK) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Closes every open row other than view.
	 */
	public static synchronized void recoverViews(MsgHorizontalScrollView view) {
		for (MsgHorizontalScrollView v : views.values()) {
			if (v != view && v.getStatus() == MsgHorizontalScrollView.MsgSwipState.BACK) {
				v.coverClick();
			}
		}
	}

	public static synchronized void clear() {
		// Views are held strongly until removed or cleared here.
		views.clear();
	}
}
