// Stands in for the Yiban sign-in SDK's com.yiban.sso.sdk.SSO. The Yiban client app is not on these
// machines (and TargetType 231 does not use it), so login() has nothing to open and no sign-in ever
// comes back.
package com.yiban.sso.sdk;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class SSO {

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

	/** No Yiban sign-in result ever arrives here: null. */
	public static YiBanUser parserUserData(Intent intent) {
		return null;
	}
}
