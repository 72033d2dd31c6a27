/*
 * Holds values for web pages under random UUID keys in one static map, each value tied to a
 * Context through a weak reference. Every put and get first sweeps out entries whose Context was
 * collected or is a destroyed Activity. Until then, a value can be read any number of times.
 */
package com.minonix.iportal.service.js;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * 与Context同生命周期的参数：可多次读取，Context销毁后参数被清除
 */
public class WeakParameter {

	private static final Map<String, Entry> params = new HashMap<String, Entry>();

	public static synchronized String put(Context context, Object value) {
		clean();
		String key = UUID.randomUUID().toString();
		params.put(key, new Entry(context, value));
		return key;
	}

	public static synchronized Object get(String key) {
		if (key == null) {
			return null;
		}
		clean();
		Entry entry = params.get(key);
		return entry == null ? null : entry.value;
	}

	// 清除所属Context已经销毁的参数
	private static void clean() {
		// This runs only inside the synchronized put and get, so the sweep always holds the class
		// lock.
		Iterator<Entry> it = params.values().iterator();
		while (it.hasNext()) {
			Context context = it.next().context.get();
			if (context == null || (context instanceof Activity && ((Activity) context).isDestroyed())) {
				it.remove();
			}
		}
	}

	private static class Entry {
		private WeakReference<Context> context;
		private Object value;

		Entry(Context context, Object value) {
			this.context = new WeakReference<Context>(context);
			this.value = value;
		}
	}
}
