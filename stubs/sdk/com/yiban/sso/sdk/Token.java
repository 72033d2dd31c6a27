// Stands in for the Yiban sign-in SDK's com.yiban.sso.sdk.Token (see SSO).
package com.yiban.sso.sdk;

import android.content.Context;

public class Token {

	public String token;

	/** No Yiban sign-in is ever read here: null. */
	public static Token loadToken(Context context) {
		return null;
	}
}
