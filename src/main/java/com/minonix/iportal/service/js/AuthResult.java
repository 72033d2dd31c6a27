/*
 * Parses an authorization result map: it keeps the resultStatus and result entries and then scans
 * the result text, split on '&', for a result_code pair. Other keys are ignored, and a null map or
 * a missing result leaves the fields null.
 */
package com.minonix.iportal.service.js;

import android.text.TextUtils;

import java.util.Map;

/**
 * 支付宝授权结果
 */
public class AuthResult {
	private String resultStatus;
	private String result;
	private String resultCode;

	public AuthResult(Map<String, String> rawResult, boolean removeBrackets) {
		if (rawResult == null) {
			return;
		}
		for (String key : rawResult.keySet()) {
			if (TextUtils.equals(key, "resultStatus")) {
				resultStatus = rawResult.get(key);
			} else if (TextUtils.equals(key, "result")) {
				result = rawResult.get(key);
			}
		}
		if (result == null) {
			return;
		}
		// result形如 success=true&auth_code=xxx&result_code=200&user_id=xxx
		for (String value : result.split("&")) {
			if (value.startsWith("result_code=")) {
				// If several result_code pairs appear, the last one wins.
				resultCode = removeBrackets(value.substring("result_code=".length()), removeBrackets);
			}
		}
	}

	private String removeBrackets(String str, boolean remove) {
		// With remove true, one leading and one trailing double quote are dropped, so "\"200\""
		// becomes "200"; null or empty strings are returned unchanged.
		if (remove && !TextUtils.isEmpty(str)) {
			if (str.startsWith("\"")) {
				str = str.substring(1);
			}
			if (str.endsWith("\"")) {
				str = str.substring(0, str.length() - 1);
			}
		}
		return str;
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResultCode() {
		return resultCode;
	}
}
