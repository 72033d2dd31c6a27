package com.minonix.iportal.util;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The current user's role and the per-role profile rules that SeuMobileAppliaction.loadUserConfig
 * stores in persist-sys "systemConfig" (keys teacher, student, graduate, parents, other).
 */
public class SystemConfigUtil {
	private static final String OTHER = "other";
	private Context context;

	private SystemConfigUtil(Context context) {
		this.context = context;
	}

	public static SystemConfigUtil getInstance(Context context) {
		// A new instance on every call; nothing is cached, so each call reads the latest saved
		// login and config.
		return new SystemConfigUtil(context);
	}

	private JSONObject loginUser() {
		return persistSysJson("login_user");
	}

	private JSONObject systemConfig() {
		return persistSysJson("systemConfig");
	}

	/** The JSON object stored under the persist-sys key, or null when none or unreadable. */
	private JSONObject persistSysJson(String key) {
		String json = PreferenceUtil.getInstance(context).queryPersistSysString(key);
		if (json.length() == 0) {
			return null;
		}
		try {
			return new JSONObject(json);
		} catch (JSONException e) {
			SeuLogUtil.error(e);
			return null;
		}
	}

	/**
	 * The role of the current user, read from the identity of the login JSON: bit 0x80 parents,
	 * 1 teacher, 2 student, 3 graduate, anything else (or no user) "other". A role that the
	 * system config has no rules for is "other" too.
	 */
	public String getType() {
		JSONObject user = loginUser();
		String type = OTHER;
		if (user != null) {
			int identity;
			try {
				String value = user.optString("identity", "0");
				// An empty or non-numeric identity counts as 0, which ends up as "other".
				identity = value.length() > 0 ? Integer.parseInt(value) : 0;
			} catch (NumberFormatException e) {
				identity = 0;
			}
			// The 0x80 bit wins over the low values: 129 (0x81) is "parents", not "teacher".
			if ((identity & 0x80) == 0x80) {
				type = "parents";
			} else if (identity == 1) {
				type = "teacher";
			} else if (identity == 2) {
				type = "student";
			} else if (identity == 3) {
				type = "graduate";
			}
		}
		JSONObject config = systemConfig();
		// Without a stored config the role is kept as read from the login.
		if (config != null && !config.has(type)) {
			type = OTHER;
		}
		return type;
	}

	/** The group the app store signs an app opening for: the user's role. */
	public String getAppOpenType() {
		return getType();
	}

	/**
	 * True when the app's permitted names (comma separated) include the user's role or one of
	 * the user's groups (the login JSON's comma-separated "groups").
	 */
	public boolean hasAppInstallPerm(String permNames) {
		if (permNames == null || permNames.length() == 0) {
			return false;
		}
		// The role is compared after the config fallback, so a role without rules matches only
		// "other".
		String type = getType();
		JSONObject user = loginUser();
		String groups = user == null ? "" : user.optString("groups", "");
		for (String perm : permNames.split(",")) {
			String name = perm.trim();
			// Empty entries such as the one in "student,,teacher" are skipped; names and groups
			// match ignoring case and surrounding spaces.
			if (name.length() == 0) {
				continue;
			}
			if (name.equalsIgnoreCase(type)) {
				return true;
			}
			for (String group : groups.split(",")) {
				if (name.equalsIgnoreCase(group.trim())) {
					return true;
				}
			}
		}
		return false;
	}
}
