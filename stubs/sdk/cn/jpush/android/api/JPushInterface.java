// Stands in for the JPush SDK's cn.jpush.android.api.JPushInterface. No push cloud is reachable
// here: init gives this install a registration id of its own (kept across runs) and the alias is
// only remembered; no message ever arrives from it.
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class JPushInterface {

	public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";

	public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
	public static final String EXTRA_NOTIFICATION_TITLE = "cn.jpush.android.NOTIFICATION_CONTENT_TITLE";
	public static final String EXTRA_ALERT = "cn.jpush.android.ALERT";

	private static final String PREFS = "jpush_standin";
	private static final String KEY_REGISTRATION_ID = "registration_id";
	private static final String KEY_ALIAS = "alias";

	/**
	 * Does nothing here; JPush's setDebugMode switches its debug logging.
	 */
	public static void setDebugMode(boolean debug) {
	}

	/** Gives this install its registration id the first time. */
	public static void init(Context context) {
		SharedPreferences prefs = prefs(context);
		if (prefs.getString(KEY_REGISTRATION_ID, "").length() == 0) {
			String id = UUID.randomUUID().toString().replace("-", "").substring(0, 19);
			prefs.edit().putString(KEY_REGISTRATION_ID, id).apply();
		}
	}

	/** "" until init has run. */
	public static String getRegistrationID(Context context) {
		return prefs(context).getString(KEY_REGISTRATION_ID, "");
	}

	/** Remembers the alias; the callback, if any, is told it was set (code 0). */
	public static void setAlias(Context context, String alias, TagAliasCallback callback) {
		prefs(context).edit().putString(KEY_ALIAS, alias).apply();
		if (callback != null) {
			// Told at once with 0; JPush answers once its server replies.
			callback.gotResult(0, alias, null);
		}
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
