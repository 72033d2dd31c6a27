// Stands in for the skin loader library cn.feng.skin.manager (android-skin-loader): a small skin
// loader. The default skin is the app's own resources; an external skin is an apk file whose
// resources replace the app's resources of the same type and name.
package cn.feng.skin.manager.loader;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import cn.feng.skin.manager.listener.ILoaderListener;
import cn.feng.skin.manager.listener.ISkinUpdate;

public class SkinManager {

	private static final String PREFS_NAME = "skin_manager";
	private static final String KEY_SKIN_PATH = "skin_path";
	/** The colour resource a skin may define for the status bar. */
	private static final String STATUS_BAR_COLOR = "status_bar_color";

	private static SkinManager instance;

	private final List<ISkinUpdate> observers = new ArrayList<ISkinUpdate>();
	private Context context;
	// Null while the default skin is in use.
	private Resources skinResources;
	private String skinPackageName;

	private SkinManager() {
	}

	public static synchronized SkinManager getInstance() {
		if (instance == null) {
			instance = new SkinManager();
		}
		return instance;
	}

	public void init(Context ctx) {
		context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
	}

	/** Loads the skin saved by the last successful load(path, listener), if its file still exists. */
	public void load() {
		String path = prefs().getString(KEY_SKIN_PATH, "");
		if (path.length() > 0 && new File(path).isFile()) {
			load(path, null);
		}
	}

	/**
	 * Reads the skin apk at path on a background thread. On success the skin is remembered for
	 * load(), every attached ISkinUpdate is told, then the listener.
	 */
	public void load(final String path, final ILoaderListener callback) {
		if (callback != null) {
			callback.onStart();
		}
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				Resources res = null;
				String pkg = null;
				try {
					if (path != null && new File(path).isFile()) {
						PackageInfo info = context.getPackageManager().getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
						if (info != null) {
							pkg = info.packageName;
							AssetManager assets = AssetManager.class.newInstance();
							Method addAssetPath = assets.getClass().getMethod("addAssetPath", String.class);
							addAssetPath.invoke(assets, path);
							Resources base = context.getResources();
							res = new Resources(assets, base.getDisplayMetrics(), base.getConfiguration());
						}
					}
				} catch (Exception e) {
					res = null;
				}
				final Resources loaded = res;
				final String loadedPackage = pkg;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (loaded == null) {
							if (callback != null) {
								callback.onFailed();
							}
							return;
						}
						skinResources = loaded;
						skinPackageName = loadedPackage;
						prefs().edit().putString(KEY_SKIN_PATH, path).apply();
						notifySkinUpdate();
						if (callback != null) {
							callback.onSuccess();
						}
					}
				});
			}
		}, "SkinLoader").start();
	}

	public void attach(ISkinUpdate observer) {
		if (!observers.contains(observer)) {
			observers.add(observer);
		}
	}

	public void detach(ISkinUpdate observer) {
		observers.remove(observer);
	}

	public void notifySkinUpdate() {
		for (ISkinUpdate observer : new ArrayList<ISkinUpdate>(observers)) {
			observer.onThemeUpdate();
		}
	}

	/** The current skin's "status_bar_color", or -1 when the skin defines none. */
	public int getColorStatusBar() {
		if (skinResources != null) {
			int id = skinResources.getIdentifier(STATUS_BAR_COLOR, "color", skinPackageName);
			if (id != 0) {
				return skinResources.getColor(id);
			}
			return -1;
		}
		if (context == null) {
			return -1;
		}
		int id = context.getResources().getIdentifier(STATUS_BAR_COLOR, "color", context.getPackageName());
		return id != 0 ? context.getResources().getColor(id) : -1;
	}

	/** True while an external skin, not the app's own resources, is in use. */
	public boolean isExternalSkin() {
		return skinResources != null;
	}

	public int getColor(int resId) {
		int skinId = skinId(resId);
		if (skinId != 0) {
			return skinResources.getColor(skinId);
		}
		return context.getResources().getColor(resId);
	}

	public ColorStateList getColorStateList(int resId) {
		int skinId = skinId(resId);
		if (skinId != 0) {
			return skinResources.getColorStateList(skinId);
		}
		return context.getResources().getColorStateList(resId);
	}

	public Drawable getDrawable(int resId) {
		int skinId = skinId(resId);
		if (skinId != 0) {
			return skinResources.getDrawable(skinId);
		}
		return context.getResources().getDrawable(resId);
	}

	/** The id in the skin of the app resource's type and name; 0 for the default skin or none. */
	private int skinId(int resId) {
		if (skinResources == null) {
			return 0;
		}
		Resources appRes = context.getResources();
		String name = appRes.getResourceEntryName(resId);
		String type = appRes.getResourceTypeName(resId);
		return skinResources.getIdentifier(name, type, skinPackageName);
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
