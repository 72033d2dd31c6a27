// Stands in for the Yiban sign-in SDK's com.yiban.sso.sdk.SSO. The Yiban client app is not on these
// machines, so login() has nothing to open and no sign-in comes back by itself. A returning intent
// that carries the extras below (as the Yiban client would send) is read as a signed-in user, and
// its token is kept for Token.loadToken.
package com.yiban.sso.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SSO {

	public static final String EXTRA_USER_ID = "yiban_user_id";
	public static final String EXTRA_USER_NAME = "yiban_user_name";
	public static final String EXTRA_ACCESS_TOKEN = "yiban_access_token";

	private static Activity activity;

	public static void init(Activity act) {
		activity = act;
	}

	/** Would open the Yiban client for the activity given to init; there is none here. */
	public static void login() {
		if (activity == null) {
			throw new IllegalStateException("SSO.init was not called");
		}
		Log.w("SSO", "Yiban client not available; no sign-in started");
	}

	/** The user in a Yiban sign-in result, or null when the intent is not one. */
	public static YiBanUser parserUserData(Intent intent) {
		if (intent == null || intent.getStringExtra(EXTRA_ACCESS_TOKEN) == null) {
			return null;
		}
		YiBanUser user = new YiBanUser();
		user.userId = intent.getStringExtra(EXTRA_USER_ID);
		user.userName = intent.getStringExtra(EXTRA_USER_NAME);
		Context context = activity != null ? activity.getApplicationContext() : null;
		if (context != null) {
			Token.save(context, intent.getStringExtra(EXTRA_ACCESS_TOKEN));
		}
		return user;
	}
}
