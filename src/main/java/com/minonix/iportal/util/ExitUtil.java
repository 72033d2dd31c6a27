package com.minonix.iportal.util;

import android.content.Context;
import android.util.Log;

import com.minonix.iportal.MainActivity;
import com.minonix.iportal.service.LoginService;
import com.minonix.iportal.service.xmpp.XMPPManager;

/**
 * Logs the user out on this device: messaging stops, the user's stored data and the login state
 * and cookies are cleared. The listener hears when it is done.
 */
public class ExitUtil {
	private Context context;
	private ExitDoneListener exitDoneListener;

	public interface ExitDoneListener {
		void onDone();

		void onFail();
	}

	public ExitUtil(Context context) {
		this.context = context;
	}

	public void setExitDoneListener(ExitDoneListener exitDoneListener) {
		this.exitDoneListener = exitDoneListener;
	}

	/**
	 * The steps run in order, and the first exception skips the rest and calls onFail. onDone
	 * follows only when every step ran. The listener may be null.
	 */
	public void exitClear(long userId) {
		try {
			Log.i("ExitUtil", "exit user " + userId);
			XMPPManager.getInstance().disconnect();
			PreferenceUtil pref = PreferenceUtil.getInstance(context);
			pref.clearPersistUser();
			pref.clearCacheUser();
			pref.clearCacheSys();
			SeuMobileUtil.updateUser("");
			SeuMobileUtil.clearCurrentUser();
			// the stored news columns were the user's: the guest's are fetched again, as after a login
			pref.saveCacheUser(SeuMobileUtil.Navigation_Rss_Column_Time, 0L);
			// Clearing auth and cookies comes after the stored data, so the session is dropped
			// last.
			LoginService.getInstance().clearAuth();
			LoginService.getInstance().clearCookie();
			MainActivity.isLogin = false;
		} catch (Exception e) {
			SeuLogUtil.error(e);
			if (exitDoneListener != null) {
				exitDoneListener.onFail();
			}
			return;
		}
		if (exitDoneListener != null) {
			exitDoneListener.onDone();
		}
	}
}
