package com.minonix.iportal.util;

import com.alibaba.fastjson.JSON;

/**
 * Objects to JSON text and back, through their getters and setters.
 */
public class ReflectUtil {

	/** The object the JSON text describes, or null for empty or unreadable text. */
	public static <T> T fromJsonString(String json, Class<T> clazz) {
		if (json == null || json.trim().length() == 0) {
			return null;
		}
		try {
			return JSON.parseObject(json, clazz);
		} catch (Exception e) {
			// Parse failures and type mismatches are logged and read as null, the same as empty
			// text.
			SeuLogUtil.error(e);
			return null;
		}
	}

	public static String toJsonString(Object object) {
		return JSON.toJSONString(object);
	}
}
