/*
 * Passes objects that cannot go into an Intent: putParam stores one under a random UUID key, and
 * takeParam removes and returns it, so a second take gives null.
 */
package com.minonix.iportal.service.js;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 在Intent之间传递不能序列化的参数：放入时得到一个key，取出时移除
 */
public class ParameterPipe {

	private static final Map<String, Object> params = new HashMap<String, Object>();

	public static synchronized String putParam(Object param) {
		String key = UUID.randomUUID().toString();
		params.put(key, param);
		return key;
	}

	public static synchronized Object takeParam(String key) {
		return params.remove(key);
	}
}
