package com.minonix.iportal.util;

import android.content.Context;

import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.user.User;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * App-wide settings: sizes, paths and the cached app validation codes.
 */
public class SettingManager {
	/** Memory cache of the image loader, in bytes. */
	public static int MEMORY_CACHE_SIZE = 4 * 1024 * 1024;
	/** How long a login stays valid after LoginService.enableAuth, in milliseconds. */
	public static long AUTH_VALID_TIME = 30 * 60 * 1000L;
	/** Articles per page of a news column. */
	public static int PageSize = 20;
	/** Cache-sys key prefix of a news column's last refresh time; the column id follows. */
	public static String RefershArticleKey = "RefershArticleTime_";
	/** Whether server and connection errors are toasted. */
	public static boolean showToast = true;
	/** Folder of the client's own upgrade apk, ending in "/". */
	public static String DIALOG_APK_PATH = FileUtil.PERSONAL_PATH + "/apk/";
	/** Folder of downloaded app packages, pictures and files, without a trailing "/". */
	public static String DIALOG_OTHER_APK_PATH = FileUtil.PERSONAL_PATH + "/download";
	/** Upload progress in percent, by chat or picture id. */
	public static Map<String, Integer> FILE_PROCESS = new ConcurrentHashMap<String, Integer>();

	private static SettingManager instance;
	private Context context;

	private SettingManager(Context context) {
		this.context = context;
	}

	public static synchronized SettingManager getSettingsManager(Context context) {
		if (instance == null) {
			// Keeps the application context where there is one, so no activity is held. Contexts
			// passed on later calls are ignored.
			instance = new SettingManager(context.getApplicationContext() != null ? context.getApplicationContext() : context);
		}
		return instance;
	}

	/**
	 * The folder an installed app's package is unzipped into (its pages are under "www").
	 */
	public String getAppDirectory(long orginAppId) {
		// Under the internal files folder: id 42 gives "<files>/apps/42". The folder is not
		// created here.
		File dir = new File(context.getFilesDir(), "apps" + File.separator + orginAppId);
		return dir.getAbsolutePath();
	}

	/**
	 * The theme set of this build: ConfigConstant.DifferentThemeNum_IsSuda (0) selects the red
	 * "suda" bar colours.
	 */
	public static int getInitBarNum(Context context) {
		return Urls.DifferentThemeNum;
	}

	private static String validCodeKey(MicroApp app) {
		User user = SeuMobileUtil.getCurrentUser();
		// Without a current user the key uses 0, so app 7 gives "7_code_0".
		long userId = user == null ? 0 : user.getId();
		return app.getId() + "_code_" + userId;
	}

	/**
	 * The validation code the server gave for this app and the current user (cache-sys
	 * "appId_code_userId"), or null when none is cached.
	 */
	public static JSONObject getValidCode(Context context, MicroApp app) {
		String code = PreferenceUtil.getInstance(context).queryCacheSysString(validCodeKey(app));
		// An absent key reads as "", meaning nothing is cached.
		if (code.length() == 0) {
			return null;
		}
		try {
			return new JSONObject(code);
		} catch (JSONException e) {
			// Unreadable cached text counts as no code.
			SeuLogUtil.error(e);
			return null;
		}
	}

	public static boolean containsValidCode(Context context, MicroApp app) {
		// Parses the cached text each time, so an unreadable entry counts as absent.
		return getValidCode(context, app) != null;
	}
}
