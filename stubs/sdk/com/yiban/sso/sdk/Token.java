// Stands in for the Yiban sign-in SDK's com.yiban.sso.sdk.Token: the access token of the last
// Yiban sign-in read by SSO.parserUserData.
package com.yiban.sso.sdk;

import android.content.Context;

public class Token {

	private static final String PREFS = "yiban_sso_standin";
	private static final String KEY_TOKEN = "token";

	public String token;

	/** The saved token, or null when no sign-in has been read. */
	public static Token loadToken(Context context) {
		String value = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_TOKEN, null);
		if (value == null) {
			return null;
		}
		Token t = new Token();
		t.token = value;
		return t;
	}

	static void save(Context context, String value) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_TOKEN, value).apply();
	}
}
