// Stands in for the Xiaomi push SDK's com.xiaomi.mipush.sdk.MiPushClient. No push cloud is
// reachable here: registerPush gives this install a registration id of its own (kept across runs)
// and the alias is only remembered; no message ever arrives from it.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class MiPushClient {

	private static final String PREFS = "mipush_standin";
	private static final String KEY_REG_ID = "reg_id";
	private static final String KEY_ALIAS = "alias";

	/** Gives this install its registration id the first time. */
	public static void registerPush(Context context, String appId, String appKey) {
		SharedPreferences prefs = prefs(context);
		if (prefs.getString(KEY_REG_ID, "").length() == 0) {
			// No register result is broadcast, unlike the real client's onReceiveRegisterResult.
			prefs.edit().putString(KEY_REG_ID, UUID.randomUUID().toString().replace("-", "")).apply();
		}
	}

	/** Null until registerPush has run. */
	public static String getRegId(Context context) {
		String id = prefs(context).getString(KEY_REG_ID, "");
		return id.length() == 0 ? null : id;
	}

	public static void setAlias(Context context, String alias, String category) {
		prefs(context).edit().putString(KEY_ALIAS, alias).apply();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
