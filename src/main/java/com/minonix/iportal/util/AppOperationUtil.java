package com.minonix.iportal.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.util.LongSparseArray;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.app.AppAddActivity;
import com.minonix.iportal.app.HtmlAppActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.DBQueryUtil;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.IportalApp;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.app.UpdateApp;
import com.minonix.iportal.db.app.UserMicroApp;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.db.index.UserComponent;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyFileHttpResponseHandler;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.MsgMainFragment;
import com.minonix.iportal.msg.dialog.DialogPersonActivity;
import com.minonix.iportal.msg.groupmsg.GroupMsgActivity;
import com.minonix.iportal.my.EditUserDetailActivity;
import com.minonix.iportal.my.ShtvuEditUserDetailActivity;
import com.minonix.iportal.service.LoginService;
import com.minonix.iportal.service.download.FileDownMngr;
import com.minonix.iportal.service.download.FileDownMngr.ProgressChange;
import com.minonix.iportal.service.ui.TransactionCount;
import com.minonix.iportal.service.xmpp.ParameterMap;
import com.minonix.iportal.ui.common.CommonProgressDialog;
import com.minonix.iportal.util.constant.ConfigConstant;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The DefaultLocale lint check is turned off for the class because permission names are
 * lower-cased with toLowerCase() and no explicit locale.
 */
@SuppressLint("DefaultLocale")
public class AppOperationUtil {

	/**
	 * User-driven install: a progress dialog is shown, the install is reported to the server, and
	 * an app version already linked ends at once with only its component links copied.
	 */
	public static final int MODE_NORMAL = 0;
	/**
	 * Silent default install, also forced by installVirtualApp: no dialog, the app may be saved as
	 * a favourite, and components come from the app's stored JSON rather than a server request,
	 * with no server install report.
	 */
	public static final int MODE_DEFAULT = 1;
	/**
	 * Used by checkApp to fetch files before opening: the "already linked" shortcut is skipped so
	 * the download always runs, a dialog is shown, and the result is only stored locally.
	 */
	public static final int MODE_OPEN = 2;
	/**
	 * Like MODE_OPEN but with no progress dialog.
	 */
	public static final int MODE_GENCH_OPEN = 3;
	/**
	 * Silent mode with no dialog that still reports the install to the server through
	 * installToNet.
	 */
	public static final int MODE_GENCH_UPDATE = 4;
	/**
	 * Log tag used when the server returns a failure reason.
	 */
	private String TAG = "AppOperationUtil";

	/**
	 * Shared by every caller of the singleton. Callbacks read it when they run, not when their
	 * request starts, so a later getInstance call changes the branch an in-flight download takes.
	 */
	private static int mode = MODE_NORMAL;
	/**
	 * 单例
	 */
	private static AppOperationUtil util;
	/**
	 * Last activity passed to getInstance. It supplies dialogs, system services, preferences and
	 * startActivity for every method, including async callbacks.
	 */
	private static Activity activity;
	/**
	 * Filled lazily by getHelper from the application context.
	 */
	private static DBHelper dbHelper;
	/**
	 * Cached MicroApp DAO; most methods fetch it again from the helper before use.
	 */
	private static Dao<MicroApp, Long> appDao;
	/**
	 * Cached link DAO. deleteUserApp(long) and deleteUserMicroApp read it without fetching it
	 * again, so an earlier call that sets it, such as queryUserApp, must have run.
	 */
	private static Dao<UserMicroApp, String> userAppDao;
	/**
	 * One dialog shared by downloads and open requests. It is set to null in the silent modes so
	 * that progress and completion callbacks skip it.
	 */
	private static ProgressDialog progressDialog;
	/**
	 * Handle of the most recent zip download. It is given to the progress dialog and cancelled by
	 * removeHandle.
	 */
	private static RequestHandle appInstallHandler;
	/**
	 * Handle of the latest open-check request, which the loading dialog can cancel.
	 */
	public static RequestHandle appOpenHandler;
	/**
	 * Most install and update paths call this without a null check, so setInstallListener must
	 * come before installDefaultApp, updateApp or the download steps. Only the early failure paths
	 * of installApp test it for null.
	 */
	private AppInstallListener installListener;
	/**
	 * Optional and null-checked; told when the user chooses to uninstall an app the server reports
	 * deleted, and when a native app fails to launch.
	 */
	private AppOpenListener openListener;
	/**
	 * Pending-update DAO, fetched again by insertMicroApp, checkApp and updateFromApp.
	 */
	private Dao<UpdateApp, Long> updateAppDao;
	/**
	 * Observers of update downloads only. Each is called with the origin app id as a string, with
	 * a percentage on progress, and on success or failure.
	 */
	private List<ProgressChange> listeners = new ArrayList<FileDownMngr.ProgressChange>();
	/**
	 * In-flight update downloads keyed by origin app id as a string. A key already present blocks
	 * a second download, and uninstallApp uses the map to cancel.
	 */
	private static Map<String, RequestHandle> handles = new HashMap<String, RequestHandle>();
	// 防止重复打开
	public static boolean isOpening = false;

	/**
	 * 获取单例
	 * 
	 * @return
	 */
	public static AppOperationUtil getInstance() {
		// Created lazily on first use; this overload leaves the static activity and mode
		// unchanged.
		if (util == null) {
			util = new AppOperationUtil();
		}
		return util;
	}

	/**
	 * 获取正常的单例
	 * 
	 * @param pActivity
	 * @return
	 */
	public static AppOperationUtil getInstance(Activity pActivity) {
		if (util == null) {
			util = new AppOperationUtil();
		}
		// Rebinds the static activity and resets mode to MODE_NORMAL for every flow on the
		// singleton, including ones already waiting on network callbacks.
		activity = pActivity;
		mode = MODE_NORMAL;
		return util;
	}

	/**
	 * 获取指定模式的单例
	 * 
	 * @param pActivity
	 * @param pMode
	 * @return
	 */
	public static AppOperationUtil getInstance(Activity pActivity, int pMode) {
		if (util == null) {
			util = new AppOperationUtil();
		}
		// Same rebinding, but with the caller's mode, which stays in force until the next
		// getInstance or installVirtualApp call.
		activity = pActivity;
		mode = pMode;
		return util;
	}

	/**
	 * 获取数据库帮助类
	 * 
	 * @return
	 */
	private static DBHelper getHelper() {
		// Obtained once and reused for the life of the process.
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(SeuMobileUtil.getContext());
		}
		return dbHelper;
	}

	/**
	 * ArrayList allows duplicates, so registering the same listener twice makes it receive every
	 * event twice.
	 */
	public void addListenner(ProgressChange listener) {
		listeners.add(listener);
	}

	/**
	 * Removes only the first matching registration.
	 */
	public void removeListenner(ProgressChange listener) {
		listeners.remove(listener);
	}

	/**
	 * 安装应用(手动安装，提示wifi)
	 * 
	 * @param app
	 */
	public void installApp(final IportalApp app) {
		// 判断app本身是否在制作中，若是则提示
		if (app == null) {
			// A null app returns at once and the listener is not told.
			return;
		} else if (app.isBuilding()) {
			// An app still being built shows its forenotice text and stops with no listener call.
			ToastUtil.show(app.getForenotice());
			return;
		}
		// 判断网络连接情况，若有连接则判断是否是wifi模式，若是则直接自动安装，不是则提示用户为非wifi是否继续
		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network means no connection at all, which is handled below.
		NetworkInfo networkInfo = manager.getActiveNetworkInfo();
		if (networkInfo != null) {
			// The network type name is compared to "wifi" ignoring case. On Wi-Fi the install
			// starts at once; on any other network the user must confirm first.
			if (networkInfo.getTypeName().equalsIgnoreCase("wifi")) {
				doInstallApp(app);
			} else {
				// 非wifi给与提示
				AlertDialogUtil.confirm(activity, new AlertDialogConfirmListener() {
					@Override
					public void onConfirm() {
						// Confirming a download on a non-Wi-Fi network runs the same install as
						// the Wi-Fi path.
						doInstallApp(app);
					}

					@Override
					public void onCancel() {
						// Declining ends the install as a failure so callers such as checkApp can
						// clear their state.
						super.onCancel();
						if (installListener != null) {
							installListener.onInstallFailure();
						}
					}
				}, false, "您当前没有连接wifi，是否继续下载？");
			}
		} else {
			// With no network the listener is told before the toast is shown.
			if (installListener != null) {
				installListener.onInstallFailure();
			}
			ToastUtil.show("获取网络失败，请检查网络");
		}
	}

	/**
	 * 安装虚拟应用
	 * 
	 * @param app
	 */
	public static void installVirtualApp(CacheApp app) {
		// Forces MODE_DEFAULT statically, so later calls on the singleton also run in default mode
		// until getInstance resets it.
		mode = MODE_DEFAULT;
		app.getSort();
		// 收藏
		List<CacheApp> rs = AppCollectUtil.listCollect();
		// On the fvti client the app is saved as a favourite only when its JSON has an empty
		// "widget" array and canEnter is 1; apps with widgets are left out of favourites.
		if (Urls.TargetType == ConfigConstant.ClientType_fvti) {
			String jsonStr = app.getJson();
			if (jsonStr != null) {
				try {
					// A missing "widget" key or invalid JSON throws here. It is only logged,
					// favourites are skipped and the install goes on.
					JSONArray widgets = new JSONObject(jsonStr).getJSONArray("widget");
					// 判断应用如果为小部件应用则跳过保存为收藏这一步
					if ((widgets.length() == 0) && mode == MODE_DEFAULT) {
						if (app.getCanEnter() == 1) {
							AppCollectUtil.save(app);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
				}
			}
		} else if ((mode == MODE_DEFAULT && rs.size() < 11 || Urls.AppStyle != ConfigConstant.AppStyle_shtvu) && app.getCanEnter() == 1) {// 判断是否保存为收藏夹
			// Operator precedence groups this as ((default mode and fewer than 11 favourites) or
			// style not shtvu) and canEnter == 1. For example, in the shtvu style with 11
			// favourites the app is not saved, while in any other style it is saved whatever the
			// count.
			AppCollectUtil.save(app);
		}
		// 判断是否已经安装过该应用
		if (queryUserApp(app.getId()).size() > 0) {
			createUserApp(app);
		} else {
			try {
				MicroApp mApp = copyCacheApp2MicroApp(app);
				// download=false records that the files are not on the device yet; checkApp
				// downloads them the first time the app is opened.
				mApp.setDownload(false);
				mApp.setState(1);
				// The DAO is fetched only if no earlier call has cached it.
				if (appDao == null) {
					appDao = getHelper().getMicroAppDao();
				}
				// createOrUpdate keys on the app id, so repeating this for the same cached app
				// overwrites the row rather than duplicating it.
				appDao.createOrUpdate(mApp);
				// 保存用户-应用表信息
				createUserApp(app);
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
		}

	}

	/**
	 * 直接安装应用，不给用户提示
	 * 
	 * @param app
	 */
	public static void addMirApp(CacheApp app) {
		// 判断是否已经安装过该应用
		if (queryUserApp(app.getId()).size() > 0) {
			// Same storage steps as installVirtualApp without the favourite logic and without
			// changing the mode: an existing version only gains a link for the current user.
			createUserApp(app);
		} else {
			try {
				// The row is stored as not yet downloaded with state 1, so its files are fetched
				// on first open.
				MicroApp mApp = copyCacheApp2MicroApp(app);
				mApp.setDownload(false);
				mApp.setState(1);
				if (appDao == null) {
					appDao = getHelper().getMicroAppDao();
				}
				appDao.createOrUpdate(mApp);
				// 保存用户-应用表信息
				createUserApp(app);
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
		}
	}

	/**
	 * 安装应用(自动安装,取消wifi提示)
	 * 
	 * @param app
	 */
	public void installDefaultApp(final IportalApp app) {

		// Skips the Wi-Fi prompt. Mode and listener must already be set through getInstance and
		// setInstallListener.
		doInstallApp(app);
	}

	/**
	 * 进行应用安装
	 * 
	 * @param app
	 */
	private void doInstallApp(final IportalApp app) {
		// 判断app认证类型，部分要先登录才能安装
		if (app.getAuthType() != 2 && app.getAuthType() != 5 && app.getAuthType() != 3) {
			if (SeuMobileUtil.getCurrentUser() == null) {
				// Without a user the login screen opens and the install ends as a failure rather
				// than resuming after login.
				SeuMobileUtil.startLoginActivity(activity);
				installListener.onInstallFailure();
				return;
			} else {
				// Permission checks run only when the persisted system setting "appListType" is
				// "3".
				if (PreferenceUtil.getInstance(activity).queryPersistSysString("appListType").equals("3")) {

					// 判断如果不是公开的就要判断权限
					if (app.getPermissions()!=null && !app.getPermissions().equals("")) {

						// An app with non-empty permissions whose permission names contain
						// "anonymous" in any letter case is open to everyone and skips the
						// install-permission check.
						if (!app.getPermNames().toLowerCase().contains("anonymous".toLowerCase())) {
							// 判断是否有安装应用的权限
							if (!SystemConfigUtil.getInstance(activity).hasAppInstallPerm(app.getPermNames())) {
								// The toast names the roles from getPermDisplayNames that are
								// allowed to install the app.
								ToastUtil.show("此应用只有" + app.getPermDisplayNames() + "可以安装！");
								installListener.onInstallFailure();
								return;
							}

						}

					}

				}
			}
		}
		// 首先判断sd卡是否正常
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// The download is written to local storage, so an unmounted external storage state
			// fails the install before any network work.
			ToastUtil.show("内存卡不可用,应用安装失败！");
			installListener.onInstallFailure();
			return;
		}
		app.getSort();
		// 收藏
		List<CacheApp> rs = AppCollectUtil.listCollect();
		// Favourite rules by configuration. fvti and InCollect == 0 save only widget-free apps in
		// default mode. Otherwise an app is saved in default mode when there are fewer than 11
		// favourites and canEnter is 1. In MODE_NORMAL nothing is saved here.
		if (Urls.TargetType == ConfigConstant.ClientType_fvti) {
			String jsonStr = app.getJson();
			if (jsonStr != null) {
				try {
					JSONArray widgets = new JSONObject(jsonStr).getJSONArray("widget");
					// 判断应用如果为小部件应用则跳过保存为收藏这一步
					if ((widgets.length() == 0) && mode == MODE_DEFAULT) {
						AppCollectUtil.save(app);
					}
				} catch (Exception e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
				}
			}
		} else if (Urls.InCollect == 0) {
			String jsonStr = app.getJson();
			if (jsonStr != null) {
				try {
					JSONArray widgets = new JSONObject(jsonStr).getJSONArray("widget");
					// 判断应用如果为小部件应用则跳过保存为收藏这一步
					if ((widgets.length() == 0) && mode == MODE_DEFAULT) {
						AppCollectUtil.save(app);
					}
				} catch (Exception e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
				}
			}
		} else if (mode == MODE_DEFAULT && rs.size() < 11 && app.getCanEnter() == 1) {// 判断是否保存为收藏夹
			AppCollectUtil.save(app);
		}
		// 判断是否已经安装过该应用
		if (queryUserApp(app.getId()).size() > 0 && mode != MODE_OPEN && mode != MODE_GENCH_OPEN) {
			// The current user's link is written or refreshed first, whichever mode follows.
			createUserApp(app);
			// In normal mode the app's stored components are copied into user links (when the
			// build is set up for that) and the install succeeds with no download.
			if (mode == MODE_NORMAL) {
				// 保存用户-应用组件表信息
				if (Urls.SetCommponet == ConfigConstant.SetCommponet_Need) {
					createCurrentUserCom(app.getOrginAppId());
				}
				installListener.onInstallSuccess();
				return;
			} else if (mode == MODE_DEFAULT) {
				// Default mode parses the components from the app JSON and then falls through to
				// download the files.
				JSONObjectUtil.analysisAppCom(activity, app, null);
			} else {
				// MODE_GENCH_UPDATE succeeds here without downloading.
				installListener.onInstallSuccess();
				return;
			}

		}
		// 安装应用
		String netPath = app.getDownloadUrl();
		// The local name is the last URL segment with its leading slash. For example, a URL ending
		// "/pkg/app.zip" gives DIALOG_OTHER_APK_PATH + "/app.zip". A URL with no "/" makes
		// substring(-1) throw StringIndexOutOfBoundsException.
		String path = SettingManager.DIALOG_OTHER_APK_PATH + netPath.substring(netPath.lastIndexOf("/"));
		// Only .zip packages are downloaded; other URLs end here with no listener call.
		if (path.endsWith(".zip")) {
			File f = new File(path);
			// 判断目录是否存在，不存则创建
			File dir = f.getParentFile();
			// The parent folder is created on demand so the file handler can write the download.
			if (!dir.exists()) {
				dir.mkdirs();
			}

			// The result is reported later, from the download callbacks.
			downloadZip(netPath, f, app);
		}
	}

	/**
	 * 更新应用
	 * 
	 * @param updateApp
	 */
	public void updateApp(UpdateApp updateApp) {
		// Requires a listener to be set, because a null update is reported through it.
		if (updateApp == null) {
			installListener.onInstallFailure();
			return;
		}
		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = manager.getActiveNetworkInfo();
		if (networkInfo != null) {
			// Same Wi-Fi rule as installApp: on Wi-Fi update at once, otherwise ask first.
			if (networkInfo.getTypeName().equalsIgnoreCase("wifi")) {
				doUpdateApp(updateApp);
			} else {
				// 非wifi给与提示
				AlertDialogUtil.confirm(activity, new AlertDialogConfirmListener() {
					@Override
					public void onConfirm() {
						// The user accepted using a non-Wi-Fi network for the update.
						doUpdateApp(updateApp);
					}

					@Override
					public void onCancel() {
						super.onCancel();
						// Declining is reported as a failure.
						installListener.onInstallFailure();
					}
				}, false, "您当前没有连接wifi，是否继续更新？");
			}
		} else {
			// No active network: toast, then failure.
			ToastUtil.show("获取网络失败，请检查网络");
			installListener.onInstallFailure();
		}
	}

	/**
	 * 具体操作更新应用
	 * 
	 * @param updateApp
	 */
	public void doUpdateApp(UpdateApp updateApp) {
		// 判断app认证类型，部分要先登录才能安装
		if (updateApp.getAuthType() != 2 && updateApp.getAuthType() != 5 && updateApp.getAuthType() != 3) {
			if (SeuMobileUtil.getCurrentUser() == null) {
				SeuMobileUtil.startLoginActivity(activity);
				installListener.onInstallFailure();
				return;
			}
		}
		// 更新应用
		String netPath = updateApp.getDownloadUrl();
		// Local zip path built the same way as for installs: the apk directory plus the last URL
		// segment.
		String path = SettingManager.DIALOG_OTHER_APK_PATH + netPath.substring(netPath.lastIndexOf("/"));
		if (path.endsWith(".zip")) {
			File f = new File(path);
			// 判断目录是否存在，不存则创建
			File dir = f.getParentFile();
			if (!dir.exists()) {
				dir.mkdirs();
			}

			// The argument's static type is UpdateApp, so the update overload of downloadZip is
			// chosen, which ends in updateFromApp instead of insertMicroApp.
			downloadZip(netPath, f, updateApp);
		}
	}

	/**
	 * 打开apk文件
	 * 
	 * @param file
	 */
	private void openApk(File file, final IportalApp app) {
		// The apk extracted from the zip is copied under its own name into the apk directory
		// before it is handed to FileUtil.openApk.
		String filePath = SettingManager.DIALOG_OTHER_APK_PATH + "/" + file.getName();
		File f = new File(filePath);
		// 判断目录是否存在，不存则创建
		File dir = f.getParentFile();
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// 拷贝到工作目录
		try {
			// A failed copy is only logged; the file at the target path is still opened.
			FileUtil.copyFile(file, f);
		} catch (IOException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		// 打开apk
		FileUtil.openApk(activity, f);
		// 处理组件
		setAppComponent(app);
	}

	/**
	 * 设置应用组件
	 * 
	 * @param app
	 */
	private void setAppComponent(IportalApp app) {
		// 配置组件信息
		// 1、默认安装的应用，不要去请求接口，直接解析json入库
		// 2、其他应用需要根据安装类型去处理应用入库
		if (mode != MODE_DEFAULT) {
			// 获取应用组件
			getAppComponent(app);
		} else {
			// Default mode neither contacts the server nor waits: components come from the stored
			// JSON, the row is written and success is reported at once.
			JSONObjectUtil.analysisAppCom(activity, app, null);
			insertMicroApp(app);
			installListener.onInstallSuccess();
		}
	}

	/**
	 * 区分安装类型，决定是否请求安装到平台数据接口
	 * 
	 * @param app
	 */
	private void installToNetOrNot(IportalApp app) {
		// 应用显示类型判断
		// 正常安装、更新请求接口，其他类型则只保存至本地数据库
		if (mode == MODE_NORMAL || mode == MODE_GENCH_UPDATE) {
			// Only normal installs and MODE_GENCH_UPDATE report the install to the server; success
			// is reported only after the server accepts.
			installToNet(app);
		} else {
			// Open and silent-open modes just store the app locally and succeed.
			insertMicroApp(app);
			installListener.onInstallSuccess();
		}
	}

	/**
	 * 将数据插入应用表
	 * 
	 * @param app
	 */
	private void insertMicroApp(IportalApp app) {
		// DAOs are fetched again because this runs from network callbacks after the cached ones
		// may have been replaced.
		try {
			appDao = getHelper().getMicroAppDao();
			updateAppDao = getHelper().getUpdateAppDao();
			// 缓存应用需先转换为微应用
			if (app instanceof CacheApp) {
				// A cached app is converted to a MicroApp row and marked downloaded, since its
				// files are now unzipped.
				MicroApp _app = copyCacheApp2MicroApp((CacheApp) app);
				_app.setDownload(true);

				QueryBuilder<MicroApp, Long> builder = appDao.queryBuilder();
				// Finds every other stored version with the same origin app id, which are the
				// versions this install replaces.
				List<MicroApp> apps = builder.where().eq("orginAppId", app.getOrginAppId()).and().ne("id", app.getId()).query();
				// 将旧版本应用与用户关联表的数据更新为新版本
				for (MicroApp tempApp : apps) {
					// Each user link to an old version is deleted under its old key and written
					// again pointing at the new version id, so users keep the app across versions.
					List<UserMicroApp> rs = queryUserApp(tempApp.getId());
					if (rs == null || rs.size() == 0) {
					} else {
						for (UserMicroApp uApp : rs) {
							deleteUserApp(uApp);
							uApp.setAppVersionId(app.getId());
							createUserApp(uApp);
						}
					}
				}

				// The replaced versions are removed only after their links have moved.
				appDao.delete(apps);

				// A pending-update record with this version's id is satisfied by this install and
				// removed.
				UpdateApp upApp = updateAppDao.queryForId(app.getId());
				if (upApp != null) {
					updateAppDao.delete(upApp);
				}
				// 清除缓存
				if (apps != null && apps.size() > 0) {
					// Only when an older version was replaced: the cached "Update_App_List" value
					// is reset to 0 and the WebView cache is cleared, so stale content from the
					// old version is not served.
					PreferenceUtil.getInstance(activity).saveCacheUser("Update_App_List", 0L);
					SeuUtil.clearWebviewCache(activity);
				}
				// State 1 is the value every install path in this class stores for an installed
				// app.
				_app.setState(1);

				// On the dhu client a new app gets a sort one below the current minimum so it
				// comes first in ascending order. For example, a minimum of 3 gives the new app
				// sort 2.
				if (Urls.TargetType == ConfigConstant.ClientType_dhu) {
					long minSort = queryMinSort();
					app.setSort((int) minSort - 1);
					_app.setSort((int) minSort - 1);
				}
				// Written with createOrUpdate, so reinstalling the same version id overwrites the
				// row.
				appDao.createOrUpdate(_app);
			} else {
				QueryBuilder<MicroApp, Long> builder = appDao.queryBuilder();
				// Same replacement of older versions as above, for an app that is already a
				// MicroApp.
				List<MicroApp> apps = builder.where().eq("orginAppId", app.getOrginAppId()).and().ne("id", app.getId()).query();
				// 将旧版本应用与用户关联表的数据更新为新版本
				for (MicroApp tempApp : apps) {
					List<UserMicroApp> rs = queryUserApp(tempApp.getId());
					if (rs == null || rs.size() == 0) {
					} else {
						for (UserMicroApp uApp : rs) {
							// The link is deleted before the version id changes so the row under
							// the old key does not remain.
							deleteUserApp(uApp);
							uApp.setAppVersionId(app.getId());
							createUserApp(uApp);
						}
					}
				}

				// Old versions are deleted after their links have been moved.
				appDao.delete(apps);

				UpdateApp upApp = updateAppDao.queryForId(app.getId());
				// The matching pending-update record is no longer needed.
				if (upApp != null) {
					updateAppDao.delete(upApp);
				}
				// 清除缓存
				if (apps != null && apps.size() > 0) {
					// Same cache reset as in the cached-app branch.
					PreferenceUtil.getInstance(activity).saveCacheUser("Update_App_List", 0L);
					SeuUtil.clearWebviewCache(activity);
				}
				// The in-memory object is marked downloaded and stored as is.
				app.setDownload(true);
				appDao.createOrUpdate((MicroApp) app);
			}
			// 根据本地应用表的应用，更新用户与应用关联表内对应应用信息
			List<UserMicroApp> rs = queryCurrentUserApp(app.getId());
			// A current-user link is created only if none points at the new version yet.
			if (rs == null || rs.size() == 0) {
				createUserApp(app);
			}

		} catch (SQLException e) {
			// Database errors are only logged; callers such as installToNetOrNot still report
			// success afterwards.
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}

	/**
	 * Smallest sort value in the app table, used to place new apps first on the dhu client; 0 if
	 * the query fails.
	 */
	private long queryMinSort() {
		long minSort = 0;
		try {
			appDao = getHelper().getMicroAppDao();
			// Raw aggregate over every stored app, not only the current user's.
			minSort = appDao.queryRawValue("select min(sort) from t_m_microapp");
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}

		return minSort;

	}

	/**
	 * 下载应用到本地服务具体操作(新版本安装，正常安装等)
	 * 
	 * @param netPath
	 * @param f
	 * @param app
	 */
	private void downloadApk(String netPath, File f, final IportalApp app) {
		// Silent modes show no dialog, so progress callbacks see a null dialog and do nothing.
		if (mode == MODE_DEFAULT || mode == MODE_GENCH_OPEN || mode == MODE_GENCH_UPDATE) {
			progressDialog = null;
		} else {
			// This dialog is built without a request handle, unlike the zip download's dialog, and
			// no timeout is set on this request.
			progressDialog = CommonProgressDialog.createDownloadProgressDialog(activity, progressDialog, app.getName());
		}
		RequestParams params = new RequestParams();
		SeuHttpClient.getClient().get(netPath, params, new SudyFileHttpResponseHandler(f) {

			@Override
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			public void onProgress(int bytesWritten, int totalSize) {
				if (progressDialog != null) {
					progressDialog.setProgressNumberFormat("%1d kb/%2d kb");
					progressDialog.setMax(totalSize / 1024);
					progressDialog.setProgress(bytesWritten / 1024);
				}
				// The base handler still receives progress after the dialog update.
				super.onProgress(bytesWritten, totalSize);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, File file) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// 有内容说明下载成功了
				if (file.exists()) {
					try {
						// Only an external-mode native app is acted on: the downloaded apk is
						// opened, then component setup continues the install chain. Other cases
						// end without a listener call.
						if (app.getType() == MicroApp.AppType_NativeApk) {
							if (app.getInstallMode() != null && app.getInstallMode().equals(MicroApp.Install_Mode_External)) {
								FileUtil.openApk(activity, file);
								setAppComponent(app);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						SeuLogUtil.error(e);
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
				// A failed apk download only closes the dialog; the install listener is not told
				// here.
				super.onFailure(statusCode, headers, throwable, file);
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

			}
		});
	}

	/**
	 * 下载应用到本地服务具体操作(安装应用)
	 * 
	 * @param netPath
	 * @param f
	 * @param app
	 */
	private void downloadZip(String netPath, File f, final IportalApp app) {
		// The zip download carries a 15 second timeout through setOvertime.
		RequestParams params = new RequestParams();
		// 超时时间15秒
		params.setOvertime(15000);
		// The handle is kept so removeHandle and the progress dialog can cancel this request.
		appInstallHandler = SeuHttpClient.getClient().get(netPath, params, new SudyFileHttpResponseHandler(f) {

			@Override
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			public void onProgress(int bytesWritten, int totalSize) {
				// Progress is read from the static dialog, which is assigned just after get()
				// returns.
				if (progressDialog != null) {
					progressDialog.setProgressNumberFormat("%1d kb/%2d kb");
					progressDialog.setMax(totalSize / 1024);
					progressDialog.setProgress(bytesWritten / 1024);
				}
				super.onProgress(bytesWritten, totalSize);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, File file) {
				// The dialog closes before any success processing, including unzipping.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// 有内容说明下载成功了
				if (!file.exists()) {
					// A missing file after "success" is treated as a failed install.
					Log.e("app install download", "下载app未成功");
					installListener.onInstallFailure();
				} else {
					// Each app unzips into a folder keyed by origin app id, cleared first so files
					// from an earlier version do not remain next to the new ones.
					String filePath = SettingManager.getSettingsManager(activity).getAppDirectory(app.getOrginAppId());
					File tempFile = new File(filePath);
					SeuUtil.clearFiles(tempFile);
					try {
						// 解压缩
						ZipUtil.UnZipFolder(file, filePath);
						// DAO is refreshed here for the database steps that follow in
						// insertMicroApp.
						appDao = getHelper().getMicroAppDao();
						// What follows depends on app type and, for native apps, on install mode;
						// every branch that continues ends up in setAppComponent.
						if (app.getType() == MicroApp.AppType_NativeApk) {
							// Download mode opens every top-level .apk or .APK file in the
							// unzipped folder. Each one also triggers setAppComponent, so a zip
							// with two apks starts two component requests.
							if (app.getInstallMode() != null && app.getInstallMode().equals(MicroApp.Install_Mode_Download)) {
								File directory = new File(filePath);
								if (directory.exists() && directory.isDirectory()) {
									File[] zipFiles = directory.listFiles();
									for (File zipFile : zipFiles) {
										if (zipFile.getName().endsWith(".apk") || zipFile.getName().endsWith(".APK")) {
											openApk(zipFile, app);
										}
									}
								}
							} else if (app.getInstallMode() != null && app.getInstallMode().equals(MicroApp.Install_Mode_Register)) {
								// Register mode unpacks no apk; it only checks that the package
								// named by installUrl is already installed on the device.
								PackageInfo packageInfo = null;
								try {
									packageInfo = activity.getPackageManager().getPackageInfo(app.getInstallUrl(), 0);
								} catch (PackageManager.NameNotFoundException e) {
									e.printStackTrace();
									SeuLogUtil.error(e);
								}
								// 判断包名是否已经安装
								if (packageInfo == null) {
									// A package that is not installed fails the install.
									ToastUtil.show("应用未找到！");
									installListener.onInstallFailure();
								} else {
									setAppComponent(app);
								}
							} else if (app.getInstallMode() != null && app.getInstallMode().equals(MicroApp.Install_Mode_External)) {
								// 下载外部链接的apk进行处理
								String _netPath = app.getExternalUrl();
								// External mode fetches a separate apk from externalUrl, named by
								// its last URL segment, and the apk download's success callback
								// continues the chain.
								String _path = SettingManager.DIALOG_OTHER_APK_PATH + _netPath.substring(_netPath.lastIndexOf("/"));
								File _f = new File(_path);
								// 判断目录是否存在，不存则创建
								File _dir = _f.getParentFile();
								if (!_dir.exists()) {
									_dir.mkdirs();
								}
								downloadApk(_netPath, _f, app);
							}
						} else if (app.getType() == MicroApp.AppType_LocalHtml) {
							if (app.getMainUrl().length() > 0) {
								if (!app.getMainUrl().startsWith("file:")) {
									if (app.getMainUrl().startsWith("/")) {
										app.setMainUrl("file:///" + filePath + "/www" + app.getMainUrl());
										Log.e("text", "loaclUrl:" + app.getMainUrl());
									} else {
										app.setMainUrl("file:///" + filePath + "/www/" + app.getMainUrl());
										Log.e("text", "loaclUrl:" + app.getMainUrl());
									}
								}
							}
							setAppComponent(app);

						} else if (app.getType() == MicroApp.AppType_PreApk) {
							// Prebuilt apps with placeholder main URLs are mapped to activity
							// class names, which openApp later loads with Class.forName. Id 1 maps
							// to article publishing and id 3 to news site selection.
							if (app.getMainUrl().equals("iportal://app?id=1")) {
								app.setMainUrl("com.minonix.iportal.app.publisharticle.ArticleSiteSelectActivity");
							}
							else if (app.getMainUrl().equals("iportal://app?id=2")) {
								// Id 2 is mapped to the contact screen only in the
								// NanWaiTeacher_Not build.
								if (Urls.NanWaiTeacher == ConfigConstant.NanWaiTeacher_Not) {
									app.setMainUrl("com.minonix.iportal.app.contact.ContactActivity");
								} 								
							}
							else if (app.getMainUrl().equals("iportal://app?id=3")) {
								app.setMainUrl("com.minonix.iportal.news.NewsSiteSelectActivity");
							}
							setAppComponent(app);
						} else {
							// Any other type goes straight to component setup without file
							// handling.
							setAppComponent(app);
						}

					} catch (Exception e) {
						// Unzip and other errors fail the install after being logged.
						e.printStackTrace();
						SeuLogUtil.error(e);
						installListener.onInstallFailure();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
				// Network failure closes the dialog and fails the install.
				super.onFailure(statusCode, headers, throwable, file);
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				installListener.onInstallFailure();
			}
			
			@Override
			public void onCancel() {
				// Cancelling, from the dialog or removeHandle, also ends the install as a failure.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				installListener.onInstallFailure();
				super.onCancel();
			}	
			
			
		});
		// The dialog is created after the request so it can hold the handle for cancelling; silent
		// modes clear any earlier dialog instead.
		if (mode == MODE_DEFAULT || mode == MODE_GENCH_OPEN || mode == MODE_GENCH_UPDATE) {
			progressDialog = null;
		} else {
			progressDialog = CommonProgressDialog.createDownloadProgressDialog(activity, progressDialog, app.getName(), appInstallHandler);
		}
	}

	/**
	 * 将应用安装至服务端
	 * 
	 * @param app
	 */
	public void installToNet(final IportalApp app) {
		// Reports an install to the server; the app is stored locally only once the server accepts
		// it.
		RequestParams params = new RequestParams();
		String url = Urls.Install_App_URL;
		// The device is identified by a hashed serial from SeuMobileUtil, alongside phone model
		// and OS release.
		String mobileId = SeuMobileUtil.getUserSerialNoMd5(SeuMobileUtil.getContext());
		params.put("mobileId", mobileId);
		params.put("mobileType", SeuMobileUtil.getPhoneModel());
		params.put("os", SeuMobileUtil.getPhoneRelease());
		params.put("clientType", "android");
		// A null app sends version "1.2.8" and app id 0, and a successful reply then returns
		// without storing anything or calling the listener.
		params.put("version", app == null ? "1.2.8" : app.getVersion());
		params.put("appId", app == null ? 0 : app.getId());

		SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				// Network failure is passed to the listener after the base handler runs.
				installListener.onInstallFailure();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (response != null) {
					try {
						// A "result" of "1" means the server accepted: the app is stored and
						// success reported. Any other value logs the "reason" field and fails.
						if (response.getString("result").equals("1")) {
							if (app == null) {
								return;
							}
							insertMicroApp(app);
							installListener.onInstallSuccess();
						} else {
							SeuLogUtil.error(TAG, response.getString("reason"));
							installListener.onInstallFailure();
						}

					} catch (JSONException e) {
						// A reply missing "result" or "reason" is only logged, and neither
						// listener method is called.
						SeuLogUtil.error(e);
					}
				}
				// The base success handler runs after the install has been processed.
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}
		});
	}

	/**
	 * 下载应用到本地服务具体操作(更新应用)
	 * 
	 * @param netPath
	 * @param f
	 * @param app
	 */
	private void downloadApk(String netPath, File f, final UpdateApp app) {
		// Same dialog rule as the install apk download.
		if (mode == MODE_DEFAULT || mode == MODE_GENCH_OPEN || mode == MODE_GENCH_UPDATE) {
			progressDialog = null;
		} else {
			progressDialog = CommonProgressDialog.createDownloadProgressDialog(activity, progressDialog, app.getName());
		}
		RequestParams params = new RequestParams();
		// Update apk download; it only opens the apk and does not continue into component setup.
		SeuHttpClient.getClient().get(netPath, params, new SudyFileHttpResponseHandler(f) {

			@Override
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			public void onProgress(int bytesWritten, int totalSize) {
				if (progressDialog != null) {
					// Kilobyte display by integer division, as in the other downloads.
					progressDialog.setProgressNumberFormat("%1d kb/%2d kb");
					progressDialog.setMax(totalSize / 1024);
					progressDialog.setProgress(bytesWritten / 1024);
				}
				super.onProgress(bytesWritten, totalSize);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, File file) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// 有内容说明下载成功了
				if (file.exists()) {
					try {
						// Only external-mode native updates open the downloaded apk.
						if (app.getType() == MicroApp.AppType_NativeApk) {
							if (app.getInstallMode() != null && app.getInstallMode().equals(MicroApp.Install_Mode_External)) {
								FileUtil.openApk(activity, file);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						SeuLogUtil.error(e);
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
				// Failure closes the dialog without telling the install listener.
				super.onFailure(statusCode, headers, throwable, file);
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

			}
		});
	}

	/**
	 * 下载应用到本地服务具体操作(更新应用，解压后更新至某个应用，实际操作为新版本应用)
	 * 
	 * @param netPath
	 * @param f
	 * @param app
	 */
	private void downloadZip(String netPath, File f, final UpdateApp app) {
		// One update download per origin app id. A second request while one is in flight does
		// nothing and gets no listener call.
		if (!handles.containsKey(app.getOrginAppId() + "")) {
			RequestParams params = new RequestParams();
			// 超时时间15秒
			params.setOvertime(15000);
			// The new handle replaces appInstallHandler and is also stored in handles below.
			appInstallHandler = SeuHttpClient.getClient().get(netPath, params, new SudyFileHttpResponseHandler(f) {
				@Override
				@TargetApi(Build.VERSION_CODES.HONEYCOMB)
				public void onProgress(int bytesWritten, int totalSize) {

					// Same kilobyte dialog progress as the install download.
					if (progressDialog != null) {
						progressDialog.setProgressNumberFormat("%1d kb/%2d kb");
						progressDialog.setMax(totalSize / 1024);
						progressDialog.setProgress(bytesWritten / 1024);
					}
					// Percentage complete, truncated. For example, 512,000 of 2,048,000 bytes
					// gives 25. With a total of 0, 0/0 is NaN and casts to 0, while any positive
					// byte count gives Infinity and casts to Integer.MAX_VALUE.
					int process = (int) (((double) bytesWritten / (double) totalSize) * 100);
					// Observers receive the origin app id as a string plus the percentage.
					for (ProgressChange listener : listeners) {
						listener.onProgressChange(app.getOrginAppId() + "", process);
					}

					super.onProgress(bytesWritten, totalSize);
				}

				@SuppressLint("SdCardPath")
				@Override
				public void onSuccess(int statusCode, Header[] headers, File file) {
					// Observers hear of success before the file is checked or unzipped.
					for (ProgressChange listener : listeners) {
						listener.onSuccess(app.getOrginAppId() + "");
					}
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					// 有内容说明下载成功了
					if (!file.exists()) {
						// A missing file frees the origin id in handles so the update can be tried
						// again, then fails.
						Log.e("updateapp install download", "下载app未成功");
						ToastUtil.show("更新文件未下载成功");
						handles.remove(app.getOrginAppId() + "");
						installListener.onInstallFailure();
					} else {
						// The app folder keyed by origin id is cleared and refilled from the new
						// zip.
						String filePath = SettingManager.getSettingsManager(activity).getAppDirectory(app.getOrginAppId());
						File _f = new File(filePath);
						SeuUtil.clearFiles(_f);

						try {
							// 解压缩
							ZipUtil.UnZipFolder(file, filePath);

							// DAO refreshed for updateFromApp.
							appDao = getHelper().getMicroAppDao();
							// Same branching by type and install mode as for installs, but every
							// branch continues into updateFromApp instead of component setup.
							if (app.getType() == MicroApp.AppType_NativeApk) {
								// Every top-level apk in the zip is opened with the update
								// overload of openApk.
								if (app.getInstallMode() != null && app.getInstallMode().equals(MicroApp.Install_Mode_Download)) {
									File directory = new File(filePath);
									if (directory.exists() && directory.isDirectory()) {
										File[] zipFiles = directory.listFiles();
										for (File zipFile : zipFiles) {
											if (zipFile.getName().endsWith(".apk") || zipFile.getName().endsWith(".APK")) {
												openApk(zipFile, app);
											}
										}
									}
								} else if (app.getInstallMode() != null && app.getInstallMode().equals(MicroApp.Install_Mode_Register)) {
									// Register-mode updates require the named package to be
									// installed already.
									PackageInfo packageInfo = null;
									try {
										packageInfo = activity.getPackageManager().getPackageInfo(app.getInstallUrl(), 0);
									} catch (PackageManager.NameNotFoundException e) {
										e.printStackTrace();
										SeuLogUtil.error(e);
									}
									// 判断包名是否已经安装
									if (packageInfo == null) {
										// A missing package frees the handle, fails, and returns
										// before updateFromApp.
										ToastUtil.show("应用未找到！");
										handles.remove(app.getOrginAppId() + "");
										installListener.onInstallFailure();
										return;
									}
								} else if (app.getInstallMode() != null && app.getInstallMode().equals(MicroApp.Install_Mode_External)) {
									// 下载外部链接的apk进行处理
									String _netPath = app.getExternalUrl();
									// External-mode updates fetch a separate apk; the database
									// update below still runs at once.
									String _path = SettingManager.DIALOG_OTHER_APK_PATH + _netPath.substring(_netPath.lastIndexOf("/"));
									File _ff = new File(_path);
									// 判断目录是否存在，不存则创建
									File _dir = _ff.getParentFile();
									if (!_dir.exists()) {
										_dir.mkdirs();
									}
									// Runs the apk download in parallel with the database update
									// that follows.
									downloadApk(_netPath, _ff, app);
								}
							} else if (app.getType() == MicroApp.AppType_LocalHtml) {
								// Same file URL rewrite under the app's www folder as for
								// installs.
								if (app.getMainUrl().length() > 0) {
									if (!app.getMainUrl().startsWith("file:")) {
										if (app.getMainUrl().startsWith("/")) {
											app.setMainUrl("file:///" + filePath + "/www" + app.getMainUrl());
										} else {
											app.setMainUrl("file:///" + filePath + "/www/" + app.getMainUrl());
										}
									}
								}

							} else if (app.getType() == MicroApp.AppType_PreApk) {
								// Same placeholder mapping as for installs, except that id 2 maps
								// to the contact screen in every build.
								if (app.getMainUrl().equals("iportal://app?id=1")) {
									app.setMainUrl("com.minonix.iportal.app.publisharticle.ArticleSiteSelectActivity");
								}
								else if (app.getMainUrl().equals("iportal://app?id=2")) {
									app.setMainUrl("com.minonix.iportal.app.contact.ContactActivity");
								}
								else if (app.getMainUrl().equals("iportal://app?id=3")) {
									app.setMainUrl("com.minonix.iportal.news.NewsSiteSelectActivity");
								}
							}
							// Replaces the installed row with the new version and moves user
							// links; components are then fetched from the server.
							updateFromApp(app);

						} catch (Exception e) {
							e.printStackTrace();
							SeuLogUtil.error(e);
							// Any error fails the update; the handle is still freed below.
							installListener.onInstallFailure();
						}
						// Freeing the origin id allows later updates to start.
						if (handles.containsKey(app.getOrginAppId() + "")) {
							handles.remove(app.getOrginAppId() + "");
						}
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
					// The base handler runs first, then the dialog closes and the listener is
					// told.
					super.onFailure(statusCode, headers, throwable, file);
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					installListener.onInstallFailure();

					// Observers receive the failure by origin app id.
					for (ProgressChange listener : listeners) {
						listener.onFailure(app.getOrginAppId() + "");
					}
					// The entry is freed so a retry can start.
					if (handles.containsKey(app.getOrginAppId() + "")) {
						handles.remove(app.getOrginAppId() + "");
					}

				}

				@Override
				public void onCancel() {
					// Cancellation, from the dialog, removeHandle or uninstallApp, frees the entry
					// and fails.
					super.onCancel();
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					handles.remove(app.getOrginAppId() + "");
					installListener.onInstallFailure();

				}
			});
			// Dialog rule as for installs; the dialog gets the handle so it can cancel the
			// request.
			if (mode == MODE_DEFAULT || mode == MODE_GENCH_OPEN || mode == MODE_GENCH_UPDATE) {
				progressDialog = null;
			} else {
				progressDialog = CommonProgressDialog.createDownloadProgressDialog(activity, progressDialog, app.getName(), appInstallHandler);
			}
			// Recorded after the request starts, under the same string key used by the callbacks
			// and by uninstallApp.
			handles.put(app.getOrginAppId() + "", appInstallHandler);
		}

	}

	/**
	 * 打开apk文件
	 * 
	 * @param file
	 */
	private void openApk(File file, UpdateApp app) {
		// Same copy-then-open as the install overload, but with no component step, because
		// updateFromApp handles components.
		String filePath = SettingManager.DIALOG_OTHER_APK_PATH + "/" + file.getName();
		File f = new File(filePath);
		// 判断目录是否存在，不存则创建
		File dir = f.getParentFile();
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// 拷贝到工作目录
		try {
			// A failed copy is logged and the target path is still opened.
			FileUtil.copyFile(file, f);
		} catch (IOException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		// 打开apk
		FileUtil.openApk(activity, f);
	}

	/**
	 * 更新应用
	 * 
	 * @param updateApp
	 */
	private void updateFromApp(UpdateApp updateApp) {
		// oldAppId names the installed version this update replaces.
		long appId = updateApp.getOldAppId();
		try {
			appDao = getHelper().getMicroAppDao();
			updateAppDao = getHelper().getUpdateAppDao();
			// The installed row is loaded so its fields can be overwritten with the update's
			// values.
			MicroApp app = appDao.queryForId(appId);
			// 若app为空，则更新失败，给予提示
			if (app == null) {
				// A missing installed version fails the update.
				ToastUtil.show("更新失败");
				installListener.onInstallFailure();
				return;
			} else {
				// The update time is stored as a string of milliseconds since the epoch.
				app.setUpdateTime(System.currentTimeMillis() + "");
				app.setName(updateApp.getName());
				app.setOrginAppId(updateApp.getOrginAppId());
				app.setInstallMode(updateApp.getInstallMode());
				app.setIconUrl(updateApp.getIconUrl());
				app.setMainUrl(updateApp.getMainUrl());
				app.setPushShowUrl(updateApp.getPushShowUrl());
				app.setPublishTime(updateApp.getPublishTime());
				app.setDescription(updateApp.getDescription());
				app.setScreenshots(updateApp.getScreenshots());
				app.setDownloadUrl(updateApp.getDownloadUrl());
				app.setInstallCount(updateApp.getInstallCount());
				app.setClickCount(updateApp.getClickCount());
				app.setAppCategoryId(updateApp.getAppCategoryId());
				app.setAuthor(updateApp.getAuthor());
				app.setAppSize(updateApp.getAppSize());
				app.setDeveloper(updateApp.getDeveloper());
				app.setCompatibility(updateApp.getCompatibility());
				app.setRankAmount(updateApp.getRankAmount());
				app.setRankCount(updateApp.getRankCount());
				app.setVersion(updateApp.getVersion());
				app.setNewFunction(updateApp.getNewFunction());
				// The unzipped files are now present, so the row is marked downloaded.
				app.setDownload(true);
				app.setHideActionbar(updateApp.getHideActionbar());
				app.setAuthType(updateApp.getAuthType());
				app.setUrlExtra(updateApp.getUrlExtra());
				app.setPermissions(updateApp.getPermissions());
				app.setPackageName(updateApp.getPackageName());
				app.setCertSHA1(updateApp.getCertSHA1());
				app.setTransactionCountUrl(updateApp.getTransactionCountUrl());
				app.setCategoryIds(updateApp.getCategoryIds());
				app.setFixed(updateApp.getFixed());
				// Once the fields are copied, the row is deleted under its old id. Links are still
				// found by the old id, because setId runs only afterwards; each is rewritten to
				// the update's id.
				app.setCanEnter(updateApp.getCanEnter());
				// 删除原应用
				appDao.delete(app);
				// 将旧结构中的用户-应用数据更新为新增加的应用ID
				List<UserMicroApp> rs = queryUserApp(app.getId());
				for (UserMicroApp uApp : rs) {
					deleteUserApp(uApp);
					uApp.setAppVersionId(updateApp.getId());
					createUserApp(uApp);
				}
				// 使用更新应用的id
				app.setId(updateApp.getId());
				// The same object is stored again under the update's id, which swaps the row's
				// key. After this getAppComponent continues through installToNetOrNot, which
				// reports to the listener, and the pending-update record is removed.
				appDao.createOrUpdate(app);

				// 配置组件信息
				getAppComponent(app);

				// 删除该更新应用记录
				updateAppDao.delete(updateApp);
			}

		} catch (SQLException e) {
			// Any database error shows the message and fails the update.
			e.printStackTrace();
			SeuLogUtil.error(e);
			ToastUtil.show("更新失败" + e.getMessage());
			installListener.onInstallFailure();
		}
	}

	/**
	 * 保存应用访问统计
	 * 
	 * @param app
	 */
	public static void saveVisitStatistic(MicroApp app, Context ctx) {

			// Sends a visit record without waiting; the response callbacks only call the base
			// handler.
			RequestParams params = new RequestParams();
			String url = Urls.Save_Vistit_Statistic_URL;
			// The current user id, a hashed device id and the screen size identify the visit.
			long userId = SeuMobileUtil.getCurrentUserId();
			String mobileId = SeuMobileUtil.getUserSerialNoMd5(ctx);
			String screenSize = SeuMobileUtil.getScreenSize(ctx);

			// The type name "mobile" is sent as "GPRS", other names as they are, and no network as
			// an empty string.
			ConnectivityManager manager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = manager.getActiveNetworkInfo();
			String netType = "";
			if (networkInfo != null) {
				netType = networkInfo.getTypeName();
				if (netType.equalsIgnoreCase("mobile")) {
					netType = "GPRS";
				}
			}
			params.put("userId", userId);
			params.put("mobileId", mobileId);
			params.put("netType", netType);
			params.put("mobileType", "android");
			params.put("screenSize", screenSize);
			// Visits are keyed by the version id and that version's number.
			params.put("appId", app.getId());
			params.put("clientVersion", app.getVersion());
			SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					super.onFailure(statusCode, headers, throwable, errorResponse);
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					super.onSuccess(statusCode, headers, response);
				}

				@Override
				public void onFinish() {
					super.onFinish();
				}

			});

	}

	/**
	 * 获取应用组件
	 * 
	 * @param app
	 */
	private void getAppComponent(final IportalApp app) {
		// Asks the server for the components of this version id; the reply continues the install
		// chain.
		RequestParams params = new RequestParams();
		String url = Urls.Get_App_Component_URL;
		params.put("appId", app.getId());
		SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				// Network failure ends the install.
				installListener.onInstallFailure();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (response != null) {
					try {
						// On "1" the "data" object is parsed into components by JSONObjectUtil,
						// then the install is stored locally and, in some modes, reported to the
						// server.
						if (response.getString("result").equals("1")) {
							JSONObject data = response.getJSONObject("data");
							// 解析组件JSON
							JSONObjectUtil.analysisAppCom(activity, app, data);
							// 安装至平台
							installToNetOrNot(app);
						} else {
							// Any other result logs the reason and fails.
							SeuLogUtil.error(TAG, response.getString("reason"));
							installListener.onInstallFailure();
						}

					} catch (JSONException e) {
						// A malformed reply is logged without a listener call.
						SeuLogUtil.error(e);
					}
				}
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}

		});

	}

	/**
	 * 打开应用
	 * 
	 * @param app
	 */
	public void openAppMethod(final MicroApp app) {
		// isOpening blocks a second open while one is in progress. A null app, or a call made
		// while the flag is set, returns at once, and every later exit path is expected to clear
		// the flag.
		if (app != null && !isOpening) {
			isOpening = true;
		} else {
			return;
		}
		// Type 5 is opened directly, skipping login, download and update checks.
		if (app.getType() == 5) {
			this.openApp(app);
			return;
		}
		// Auth types 2, 3 and 5 open without login, the same exemption used for installs.
		if (app.getAuthType() == 2 || app.getAuthType() == 3 || app.getAuthType() == 5) { // 免登陆
			checkApp(app);
		} else { // 需要登录
			if (SeuMobileUtil.getCurrentUser() == null) {
				SeuMobileUtil.startLoginActivity(activity);
				// Sending the user to login ends this attempt, so the flag is cleared.
				isOpening = false;

			} else {

				if (app.getTransactionCountUrl() != null && app.getTransactionCountUrl().length() > 0) {
					// Apps with a transaction count URL have their notice count reset to 0 when
					// opened.
					TransactionCount.getInstance(activity).saveNoticeCount(app, 0);
				}

				// 检测登陆
				LoginService.getInstance().checkAuth(new LoginService.LoginHandler() {

					@Override
					public void loginBack(boolean isValid) {

						// The open continues only if the login check says the session is valid.
						if (isValid) {
							checkApp(app);
						} else {
							isOpening = false;
						}
					}
				});
			}
		}
	}

	/**
	 * Picks one of four paths from whether the files are downloaded and whether a pending update
	 * exists for this version.
	 */
	private void checkApp(final MicroApp app) {
		try {
			// DAOs are fetched from the activity's context.
			updateAppDao = DBHelper.getInstance(activity).getUpdateAppDao();
			appDao = DBHelper.getInstance(activity).getMicroAppDao();

			// Pending updates are found by oldAppId equal to this version's id.
			final List<UpdateApp> upApps = updateAppDao.queryForEq("oldAppId", app.getId());

			// 已下载且无需更新，直接打开
			if (app.isDownload() && (upApps == null || upApps.size() == 0)) {

				// Downloaded and nothing pending: go straight to the server open check.
				normalOpenApp(app);
			}
			// 无本地备份且无需更新，立即下载 打开
			else if (app.isDownload() == false && (upApps == null || upApps.size() == 0)) {

				// Files are missing and nothing is pending: download in MODE_OPEN, which skips the
				// "already linked" shortcut, then open. getInstance returns this same singleton,
				// rebound to the open mode.
				AppOperationUtil util = AppOperationUtil.getInstance(activity, AppOperationUtil.MODE_OPEN).setInstallListener(new AppInstallListener() {
					@Override
					public void onInstallSuccess() {
						// 更新至本地数据库
						try {
							// The stored row is reloaded and marked downloaded. Its install count
							// is set to the in-memory count plus one, and the update time is set
							// to now.
							MicroApp _app = appDao.queryForId(app.getId());
							_app.setDownload(true);
							_app.setState(1);
							_app.setInstallCount(app.getInstallCount() + 1);
							_app.setUpdateTime(System.currentTimeMillis() + "");
							app.setDownload(true);
							appDao.update(_app);
							// Native apks are not launched after a download; the flag is cleared
							// instead.
							if (_app.getType() != MicroApp.AppType_NativeApk) {
								normalOpenApp(_app);
							} else {
								isOpening = false;
							}
						} catch (Exception e) {
							e.printStackTrace();
							SeuLogUtil.error(e);
							isOpening = false;
						}
					}

					@Override
					public void onInstallFailure() {
						isOpening = false;
					}
				});
				// installApp applies the Wi-Fi prompt before downloading.
				util.installApp(app);
			}
			// 基于最新原则 ，若无备份且有最新版本 提示更新或打开
			else if (app.isDownload() == false && upApps != null && upApps.size() > 0) {

				// Files are missing and an update exists: confirming updates, declining downloads
				// the current version and opens it.
				AlertDialogUtil.confirm(activity, new AlertDialogConfirmListener() {
					@Override
					public void onConfirm() {
						// Only the first pending update is applied.
						final UpdateApp upApp = upApps.get(0);
						// Updates run in normal mode, so the dialog shows and the install is
						// reported to the server.
						AppOperationUtil util = AppOperationUtil.getInstance(activity, AppOperationUtil.MODE_NORMAL);
						util.setInstallListener(new AppInstallListener() {
							@Override
							public void onInstallSuccess() {
								try {
									// After the update the version id has changed, so the app is
									// looked up by origin id and the first match is opened.
									List<MicroApp> _apps = appDao.queryForEq("orginAppId", app.getOrginAppId());
									if (_apps != null && _apps.size() > 0) {
										MicroApp _app = _apps.get(0);

										if (_app.getType() != MicroApp.AppType_NativeApk) {
											normalOpenApp(_app);
										} else {
											isOpening = false;
										}
									}

								} catch (SQLException e) {
									e.printStackTrace();
									SeuLogUtil.error(e);
									isOpening = false;
								}
							}

							@Override
							public void onInstallFailure() {
								isOpening = false;
							}
						}).updateApp(upApp);
					}

					@Override
					public void onCancel() {
						super.onCancel();

						// Declining installs the version the user already has, in open mode.
						AppOperationUtil util = AppOperationUtil.getInstance(activity, AppOperationUtil.MODE_OPEN);
						util.setInstallListener(new AppInstallListener() {
							@Override
							public void onInstallSuccess() {
								// 更新至本地数据库
								try {
									// Same bookkeeping as the plain download path: downloaded,
									// state 1, install count plus one, update time now.
									MicroApp _app = appDao.queryForId(app.getId());
									_app.setDownload(true);
									_app.setState(1);
									_app.setInstallCount(app.getInstallCount() + 1);
									_app.setUpdateTime(System.currentTimeMillis() + "");
									app.setDownload(true);
									appDao.update(_app);
									if (_app.getType() != MicroApp.AppType_NativeApk) {
										normalOpenApp(_app);
									} else {
										isOpening = false;
									}
								} catch (Exception e) {
									e.printStackTrace();
									SeuLogUtil.error(e);
									isOpening = false;
								}
							}

							@Override
							public void onInstallFailure() {
								isOpening = false;
							}
						});
						util.installApp(app);
					}
				}, new String[] { "此应用有新版本，是否立即更新", "", "更新", "打开" });

			} else {
				// Downloaded but an update exists: confirming updates, declining opens the version
				// already on the device.
				AlertDialogUtil.confirm(activity, new AlertDialogConfirmListener() {
					@Override
					public void onConfirm() {
						// The first pending update is applied, as in the branch above.
						final UpdateApp upApp = upApps.get(0);
						AppOperationUtil util = AppOperationUtil.getInstance(activity, AppOperationUtil.MODE_NORMAL);
						util.setInstallListener(new AppInstallListener() {
							@Override
							public void onInstallSuccess() {
								try {
									// Looked up by origin id, because the update changed the
									// version id.
									List<MicroApp> _apps = appDao.queryForEq("orginAppId", app.getOrginAppId());
									if (_apps != null && _apps.size() > 0) {
										MicroApp _app = _apps.get(0);

										if (_app.getType() != MicroApp.AppType_NativeApk) {
											normalOpenApp(_app);
										} else {
											isOpening = false;
										}
									}

								} catch (SQLException e) {
									e.printStackTrace();
									SeuLogUtil.error(e);
									isOpening = false;
								}
							}

							@Override
							public void onInstallFailure() {
								isOpening = false;
							}
						}).updateApp(upApp);
					}

					@Override
					public void onCancel() {
						super.onCancel();
						// Declining opens the current version through the usual server check.
						normalOpenApp(app);
					}
				}, new String[] { "此应用有新版本，是否立即更新", "", "更新", "打开" });
			}

		} catch (SQLException e) {
			// A database error ends the open and clears the flag.
			SeuLogUtil.error(e);
			// 程序出错
			isOpening = false;
		}
	}

	/**
	 * Prebuilt apps open locally; every other type first passes the server open check.
	 */
	private void normalOpenApp(MicroApp app) {
		if (app.getType() == MicroApp.AppType_PreApk) {
			openApp(app);
		} else {
			boolean hasValid = false;
			// No signing is needed when a valid code and a valid timestamp are stored for the app,
			// or when the auth type is 2. For example, auth type 2 gives needValidCode false and
			// sends isSign "0".
			if ((SettingManager.containsValidCode(activity, app) && DateUtil.isValidTimeStamp(activity, app)) || app.getAuthType() == 2) {
				hasValid = true;
			} else {
				hasValid = false;
			}
			openAppOnNet(app, !hasValid);
		}
	}

	/**
	 * @param app
	 * @param needValidCode
	 */
	private void openAppOnNet(final MicroApp app, boolean needValidCode) {
		RequestParams params = new RequestParams();
		User user = SeuMobileUtil.getCurrentUser();
		if (needValidCode) {
			// The request's login requirement follows whether signing is needed.
			params.setNeedLogin(true);
		} else {
			params.setNeedLogin(false);
		}
		if (user == null) {
			// An empty User stands in for no login so the user id and uxid can still be read.
			user = new User();
		}
		// Time of the last server check for this app, cached per app id in user preferences.
		long lastRequestTime = PreferenceUtil.getInstance(activity).queryCacheUserLong("AppLastOpenTime_" + app.getId());

		// Within twenty minutes of the last check the cached result is reused: "0" offers
		// uninstall, while "1", "2" or no cached result open the app.
		if (DateUtil.isInTwentyMinutes(lastRequestTime)) {
			String lastOpenResult = PreferenceUtil.getInstance(activity).queryCacheUserString("AppLastOpenTimeResult_" + app.getId());
			if (lastOpenResult != null) {
				if (lastOpenResult.equals("0")) {
					// Cleared here because this path does not reach openApp, which clears the flag
					// for the other paths.
					isOpening = false;
					AlertDialogUtil.confirm(activity, new AlertDialogConfirmListener() {

						@Override
						public void onConfirm() {
							// Confirming uninstalls the app and lets the open listener refresh its
							// view.
							uninstallApp(app, activity);
							if (openListener != null) {
								openListener.onDelete();
							}
						}
					}, new String[] { "该应用已被管理员删除，是否卸载？" });
				} else if (lastOpenResult.equals("1") || lastOpenResult.equals("2")) {
					openApp(app);
				}
			} else {
				openApp(app);
			}
		} else {
			// Sends the app id, user identity, the configured open group, hashed device id,
			// signing flag and local IP.
			params.put("id", app.getId());
			params.put("userId", user.getId());
			params.put("uxid", user.getUxid());
			params.put("group", SystemConfigUtil.getInstance(SeuMobileUtil.getContext()).getAppOpenType());
			params.put("device", SeuMobileUtil.getUserSerialNoMd5(SeuMobileUtil.getContext()));
			params.put("isSign", needValidCode ? "1" : "0");
			params.put("ip", SeuUtil.getIp(SeuMobileUtil.getContext()));
			// 15秒时间超时
			params.setOvertime(15000);
			appOpenHandler = SeuHttpClient.getClient().post(Urls.Open_App_Method_Url, params, new SudyJsonHttpResponseHandler() {

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					// Failure clears the flag and closes the loading dialog.
					isOpening = false;
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					super.onFailure(statusCode, headers, throwable, errorResponse);
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					// The loading dialog closes before the reply is handled.
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					User _user = SeuMobileUtil.getCurrentUser();
					if (_user == null) {
						// An empty User stands in again so the cache key below can be built
						// without a login.
						_user = new User();
					}

					if (response != null) {
						try {
							// The flag is cleared before handling the reply. The check time is
							// saved for every parsed reply, which starts the twenty-minute reuse
							// window.
							isOpening = false;
							PreferenceUtil.getInstance(activity).saveCacheUser("AppLastOpenTime_" + app.getId(), System.currentTimeMillis());
							// On result "1" the "data" field decides the outcome. Text longer than
							// one character is a JSON object of signing data: result "1" is cached
							// and the app opens. "0" means the app was deleted on the server.
							// Anything else caches "2" and opens.
							if (response.getString("result").equals("1")) {
								String data = response.getString("data");
								if (data.length() > 1) {
									PreferenceUtil.getInstance(activity).saveCacheUser("AppLastOpenTimeResult_" + app.getId(), "1");
									JSONObject obj = response.getJSONObject("data");

									// The signing data is stored in system preferences under the
									// key "<appId>_code_<userId>".
									PreferenceUtil.getInstance(activity).saveCacheSys(app.getId() + "_code_" + _user.getId(), obj.toString());
									openApp(app);
								} else if (data.equals("0")) {
									// A deleted app is remembered so checks in the next twenty
									// minutes offer uninstall without a request.
									PreferenceUtil.getInstance(activity).saveCacheUser("AppLastOpenTimeResult_" + app.getId(), "0");
									AlertDialogUtil.confirm(activity, new AlertDialogConfirmListener() {

										@Override
										public void onConfirm() {
											uninstallApp(app, activity);
											if (openListener != null) {
												openListener.onDelete();
											}
										}
									}, new String[] { "该应用已被管理员删除，是否卸载？" });

								} else {
									// Result "2" still opens the app, and the same happens on
									// reuse within the window.
									PreferenceUtil.getInstance(activity).saveCacheUser("AppLastOpenTimeResult_" + app.getId(), "2");
									openApp(app);
								}
							} else {
								// A server refusal logs the reason and resets the check time to 0,
								// so the next open asks again; the app is not opened.
								SeuLogUtil.error(toString(), response.getString("reason"));
								PreferenceUtil.getInstance(activity).saveCacheUser("AppLastOpenTime_" + app.getId(), 0L);
							}

						} catch (JSONException e) {
							// A malformed reply clears the flag and is logged.
							isOpening = false;
							SeuLogUtil.error(e);
						}
					}
					super.onSuccess(statusCode, headers, response);
				}

				@Override
				public void onFinish() {
					super.onFinish();
				}

				@Override
				public void onCancel() {
					// Cancelling from the loading dialog clears the flag.
					isOpening = false;
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					super.onCancel();
				}

			});

			// The loading dialog appears only while the open is still in progress, and it receives
			// the handle so the user can cancel the request.
			if (isOpening && appOpenHandler != null) {
				progressDialog = CommonProgressDialog.createCommonProgressDialog(activity, progressDialog, "正在加载...", appOpenHandler);
			}
		}
	}

	/**
	 * 打开应用具体操作
	 */
	private void openApp(final MicroApp app) {
		// Prebuilt apps launch screens inside this application; the isNull flag skips placeholder
		// entries.
		if (app.getType() == MicroApp.AppType_PreApk && !app.isNull()) {
			// 访问统计
			saveVisitStatistic(app, activity);
			try {
				// In the NanWaiTeacher_Not build, id 2 or the contact class first refreshes
				// contacts from the network and then starts the class named by mainUrl.
				if (Urls.NanWaiTeacher == ConfigConstant.NanWaiTeacher_Not) {
					if (app.getId() == 2 || app.getMainUrl().equals("com.minonix.iportal.app.contact.ContactActivity")) {
						ContactUtilNew.initContactFomeNet(activity, false);
						// mainUrl holds a class name, set during install from the placeholder
						// mapping.
						Class<?> c = Class.forName(app.getMainUrl());
						Intent intent = new Intent(activity, c);
						activity.startActivity(intent);
					} else if (app.getMainUrl().equals("iportal://app?id=7")) {
						// Placeholder id 7 opens group messages.
						Intent intent = new Intent(activity, GroupMsgActivity.class);
						activity.startActivity(intent);
					} else if (app.getMainUrl().equals("iportal://app?id=8")) {
						// Placeholder id 8 opens the user detail editor.
						Intent intent = new Intent(activity, EditUserDetailActivity.class);
						activity.startActivity(intent);
					} else {
						// Any other prebuilt app starts the activity class named by mainUrl.
						Class<?> c = Class.forName(app.getMainUrl());
						Intent intent = new Intent(activity, c);
						activity.startActivity(intent);
					}
				} else {
					// In other builds the placeholders map to screens and to tabs of MainActivity,
					// chosen through static fields set before starting it.
					if (app.getMainUrl().equals("iportal://app?id=2")) {
						// Id 2 refreshes contacts, then opens MainActivity with showType 1 and
						// MsgMainFragment.loadType 2.
						ContactUtilNew.initContactFomeNet(activity, false);
						Intent intent = new Intent(activity, MainActivity.class);
						MainActivity.showType = 1;
						MsgMainFragment.loadType = 2;
						activity.startActivity(intent);
					} else if (app.getMainUrl().equals("iportal://app?id=4")) {
						Intent intent = new Intent(activity, DialogPersonActivity.class);
						// The chat's user id is "u:" followed by the current user id.
						intent.putExtra("userId", "u:" + SeuMobileUtil.getCurrentUserId());
						String transactionCountUrl = app.getTransactionCountUrl();

						if(transactionCountUrl.startsWith("msgBox")){
							// A leading "msgBox" is removed together with the character after it.
							// For example, "msgBox:123" becomes "123", because the index 0 plus 7
							// skips both.
							transactionCountUrl = transactionCountUrl.substring(transactionCountUrl.indexOf("msgBox") + 7);

						}
						// The cut value becomes the chat target, titled with a fixed name.
						intent.putExtra("targetId", transactionCountUrl);
						intent.putExtra("targetName", "通知");
						activity.startActivity(intent);

					} else if (app.getMainUrl().equals("iportal://app?id=5")) {
						Intent intent = new Intent(activity, MainActivity.class);
						// Id 5 opens MainActivity with showType 1.
						MainActivity.showType = 1;
						activity.startActivity(intent);
					} else if (app.getMainUrl().equals("iportal://app?id=6")) {
						Intent intent = new Intent(activity, MainActivity.class);
						// Id 6 opens MainActivity with showType 3.
						MainActivity.showType = 3;
						activity.startActivity(intent);
					} else if (app.getMainUrl().equals("iportal://app?id=7")) {
						// Id 7 opens group messages in this build too.
						Intent intent = new Intent(activity, GroupMsgActivity.class);
						activity.startActivity(intent);
					} else if (app.getMainUrl().equals("iportal://app?id=8")) {
						// Id 8 opens the shtvu variant of the user editor on that client and the
						// standard editor otherwise.
						if (Urls.TargetType == ConfigConstant.ClientType_shtvu) {
							Intent intent = new Intent(activity, ShtvuEditUserDetailActivity.class);
							activity.startActivity(intent);
						} else {
							Intent intent = new Intent(activity, EditUserDetailActivity.class);
							activity.startActivity(intent);
						}

					} else {
						// Any other value starts the activity class it names.
						Class<?> c = Class.forName(app.getMainUrl());
						Intent intent = new Intent(activity, c);
						activity.startActivity(intent);
					}
				}

			} catch (ClassNotFoundException e) {
				// A class name that does not resolve is logged and only clears the flag.
				isOpening = false;
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
		} else if (app.getType() == MicroApp.AppType_URL || app.getType() == MicroApp.AppType_LocalHtml) {
			// 访问统计
			saveVisitStatistic(app, activity);
			// URL and local HTML apps open in HtmlAppActivity with the full URL passed as an
			// extra.
			Intent intent = new Intent(activity, HtmlAppActivity.class);
			String url = app.getMainUrl();
			if (url.lastIndexOf("?") == -1) {
				url += "?";
			} else {
				url += "&";
			}
			// One-shot extra parameters stored under "PARAMS_" plus the package name; they are
			// used by this open only and cleared below.
			String tempParams = PreferenceUtil.getInstance(activity).queryCacheSysString("PARAMS_" + app.getPackageName());
			// Signed URL parameters for the app, built by constructUrlParams.
			ParameterMap params = constructUrlParams(app, app.getMainUrl(), activity);
			if (tempParams != null && tempParams.length() > 0) {
				// With empty signed parameters the URL is the base plus the one-shot parameters;
				// otherwise the signed parameters come first, joined by "&".
				if (params.toString().length() == 0) {
					intent.putExtra("appUrl", url + tempParams);
				} else {
					intent.putExtra("appUrl", url + params.toString() + "&" + tempParams);
				}
			} else {

				intent.putExtra("appUrl", url + params.toString());
			}
			// The one-shot parameters are cleared so the next open does not repeat them.
			PreferenceUtil.getInstance(activity).saveCacheSys("PARAMS_" + app.getPackageName(), "");
			// Display options from the app row (action bar, status bar, buttons, orientation,
			// title, right button and bar colour) are passed to the HTML screen.
			intent.putExtra("appName", app.getName());
			intent.putExtra("appDisplayBar", app.getHideActionbar());
			intent.putExtra("APP_ID", app.getId() + "");
			intent.putExtra("hideStatusBar",app.getHideStatusBar());
			intent.putExtra("hideBackButton",app.getHideBackButton());
			intent.putExtra("hideCloseButton",app.getHideCloseButton());
			intent.putExtra("orientation",app.getOrientation());
			intent.putExtra("title",app.getTitle());
			intent.putExtra("rightButtonType",app.getRightButtonType());
			intent.putExtra("navBarColor",app.getNavBarColor());
			Log.e("颜色","返回颜色"+app.getNavBarColor());

			// In debug logging mode every extra is logged under the app id.
			if (SeuLogUtil.isLogDebug(activity)) {
				String extra = intent.getExtras().toString();
				SeuLogUtil.error("OpenApp_Appid:" + app.getId(), "Extra:" + extra);
			}
			activity.startActivity(intent);
			Log.e("startActivity", "startActivity  isOpening : " + isOpening);
		} else if (app.getType() == MicroApp.AppType_NativeApk) {
			// 访问统计
			saveVisitStatistic(app, activity);
			String mainUrl;
			// One-shot parameters are appended to a native app's mainUrl with "?" or "&", then
			// parsed into extras.
			String tempParams = PreferenceUtil.getInstance(activity).queryCacheSysString("PARAMS_" + app.getPackageName());
			mainUrl = app.getMainUrl();
			if (tempParams != null && tempParams.length() > 0) {
				if (mainUrl.indexOf("?") != -1) {
					mainUrl += "&" + tempParams;
				} else {
					mainUrl += "?" + tempParams;
				}
			}
			// getIntentPath splits the URL into the target class name and key/value extras.
			IntentPath intentPath = getIntentPath(mainUrl);
			// Cleared so the parameters apply only to this launch.
			PreferenceUtil.getInstance(activity).saveCacheSys("PARAMS_" + app.getPackageName(), "");
			// The package comes from installUrl and the class from the part of mainUrl before "?".
			ComponentName componentName = new ComponentName(app.getInstallUrl(), intentPath.getName());
			PackageInfo packageInfo = null;
			try {
				// PackageManager throws NameNotFoundException for a package that is not installed;
				// the result then stays null.
				packageInfo = activity.getPackageManager().getPackageInfo(app.getInstallUrl(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				packageInfo = null;
				isOpening = false;
				SeuLogUtil.error(e);
			}
			// 判断包名是否已经安装
			if (packageInfo == null) {
				// A missing package offers to install the app again in normal mode, with a success
				// listener that does nothing.
				AlertDialogUtil.confirm(activity, new AlertDialogConfirmListener() {

					@Override
					public void onConfirm() {
						getInstance(activity, AppOperationUtil.MODE_NORMAL).setInstallListener(new AppInstallListener() {
							@Override
							public void onInstallSuccess() {
							}
						}).installApp(app);
					}
				}, new String[] { activity.getResources().getString(R.string.tip_app_install_failed) });
				// Returns before the final flag reset; the flag was already cleared when the
				// lookup failed.
				return;
			} else {
				try {
					// The intent comes from SeuMobileUtil with the signing data, then targets the
					// resolved component.
					Intent intent = SeuMobileUtil.buildSignIntent(activity, app);
					intent.setComponent(componentName);
					// Each parsed key/value pair is added as a string extra.
					if (intentPath.getParams() != null) { // 将参数添加至intent中
						Iterator<String> iter = intentPath.getParams().keySet().iterator();
						while (iter.hasNext()) {
							String key = iter.next().toString();
							intent.putExtra(key, intentPath.getParams().get(key));
						}
					}

					if (SeuLogUtil.isLogDebug(activity)) {
						String extra = intent.getExtras().toString();
						SeuLogUtil.error("OpenApp_Appid:" + app.getId(), "Extra:" + extra + "ClassName:" + intentPath.getName() + "PackageName:" + app.getInstallUrl());
					}
					// NEW_TASK starts the other application in its own task.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					activity.startActivity(intent);
				} catch (Exception e) {
					// A launch error clears the flag, shows a toast and tells the open listener.
					isOpening = false;
					e.printStackTrace();
					SeuLogUtil.error(e);
					ToastUtil.show("打开native应用出错！");
					if (openListener != null) {
						openListener.onOpenFailure();
					}
				}
			}
		} else if (app.isLast()) {
			// The trailing "last" entry of the app list opens the add-app screen.
			Intent intent = new Intent(activity, AppAddActivity.class);
			activity.startActivity(intent);

		}
		// Cleared after every branch that reaches here, once the launch has started.
		isOpening = false;

	}

	/**
	 * Builds the signed query parameters for an app via SeuMobileUtil.buildSignUrlParam.
	 */
	public static ParameterMap constructUrlParams(MicroApp app, String mainUrl, Context ctx) {
		return SeuMobileUtil.buildSignUrlParam(ctx,app);
	}

	/**
	 * Splits "Class?k=v&k2=v2" into a name and a map. For example, "com.a.Main?x=1&y=2" gives name
	 * "com.a.Main" and {x=1, y=2}; "com.a.Main?x=1" gives {x=1}; "com.a.Main?flag" gives null
	 * params. Text without "?" becomes the name with null params.
	 */
	public static IntentPath getIntentPath(String content) {
		IntentPath intentPath = new IntentPath();
		if (!(content.lastIndexOf("?") == -1)) {
			// "[?]" is a regex class matching a literal question mark.
			String[] array = content.split("[?]");
			// A trailing "?" leaves one element, because split drops trailing empty strings, so
			// the whole text, "?" included, becomes the name.
			if (array.length > 1) {
				intentPath.setName(array[0]);
				if (!(array[1].lastIndexOf("&") == -1)) {
					String[] params = array[1].split("&");
					// 收集全部参数
					Map<String, String> map = new HashMap<String, String>();
					for (String s : params) {
						// Only the first "=" separates key from value. For example, "a=b=c" keeps
						// a -> b, and a pair with no value is dropped.
						String[] param = s.split("=");
						if (param.length > 1) {
							map.put(param[0], param[1]);
						}
					}
					// Null rather than an empty map when no pair had a value, so callers test
					// params for null.
					intentPath.setParams(map.isEmpty() ? null : map);
				} else {
					String[] param = array[1].split("=");
					if (param.length > 1) {
						Map<String, String> map = new HashMap<String, String>();
						map.put(param[0], param[1]);
						intentPath.setParams(map);
					} else {
						intentPath.setParams(null);
					}
				}
			} else {
				intentPath.setName(content);
				intentPath.setParams(null);
			}
		} else {
			intentPath.setName(content);
			intentPath.setParams(null);
		}
		return intentPath;
	}

	/**
	 * Returns the singleton so the call can be chained with installApp or updateApp.
	 */
	public AppOperationUtil setInstallListener(AppInstallListener installListener) {
		this.installListener = installListener;
		return util;
	}

	/**
	 * Returns the singleton for chaining.
	 */
	public AppOperationUtil setOpenListener(AppOpenListener openListener) {
		this.openListener = openListener;
		return util;
	}

	/**
	 * Copies fields one by one into a new MicroApp with the same id, so the row matches the cached
	 * app; a field not set here keeps MicroApp's default.
	 */
	public static MicroApp copyCacheApp2MicroApp(CacheApp cacheApp) {
		MicroApp microApp = new MicroApp();
		microApp.setAppCategoryId(cacheApp.getAppCategoryId());
		microApp.setAppSize(cacheApp.getAppSize());
		microApp.setAuthor(cacheApp.getAuthor());
		microApp.setAuthType(cacheApp.getAuthType());
		microApp.setClickCount(cacheApp.getClickCount());
		microApp.setCompatibility(cacheApp.getCompatibility());
		microApp.setDescription(cacheApp.getDescription());
		microApp.setDeveloper(cacheApp.getDeveloper());
		microApp.setDownload(cacheApp.isDownload());
		microApp.setDownloadUrl(cacheApp.getDownloadUrl());
		microApp.setExternalUrl(cacheApp.getExternalUrl());
		microApp.setFiveRank(cacheApp.getFiveRank());
		microApp.setFourRank(cacheApp.getFourRank());
		microApp.setHideActionbar(cacheApp.getHideActionbar());
		microApp.setIconUrl(cacheApp.getIconUrl());
		microApp.setId(cacheApp.getId());
		microApp.setInstallCount(cacheApp.getInstallCount());
		microApp.setInstallMode(cacheApp.getInstallMode());
		microApp.setInstallUrl(cacheApp.getInstallUrl());
		microApp.setIsIndexApp(cacheApp.getIsIndexApp());
		microApp.setJson(cacheApp.getJson());
		microApp.setJsPermission(cacheApp.getJsPermission());
		microApp.setKeywords(cacheApp.getKeywords());
		microApp.setLast(cacheApp.isLast());
		microApp.setMainUrl(cacheApp.getMainUrl());
		microApp.setName(cacheApp.getName());
		microApp.setNeedUpdate(cacheApp.isNeedUpdate());
		microApp.setNewFunction(cacheApp.getNewFunction());
		microApp.setNull(cacheApp.isNull());
		microApp.setOneRank(cacheApp.getOneRank());
		microApp.setOrginAppId(cacheApp.getOrginAppId());
		microApp.setPreLoginUrl(cacheApp.getPreLoginUrl());
		microApp.setProxyEncoding(cacheApp.getProxyEncoding());
		microApp.setProxyMothod(cacheApp.getProxyMothod());
		microApp.setProxyPassword(cacheApp.getProxyPassword());
		microApp.setProxyUrl(cacheApp.getProxyUrl());
		microApp.setProxyUserName(cacheApp.getProxyUserName());
		microApp.setPublishTime(cacheApp.getPublishTime());
		microApp.setPushShowUrl(cacheApp.getPushShowUrl());
		microApp.setRankAmount(cacheApp.getRankAmount());
		microApp.setRankCount(cacheApp.getRankCount());
		microApp.setRecommend(cacheApp.isRecommend());
		microApp.setScreenshots(cacheApp.getScreenshots());
		microApp.setShowBottomSpec(cacheApp.isShowBottomSpec());
		microApp.setShowLeftSpec(cacheApp.isShowLeftSpec());
		microApp.setShowNewFunction(cacheApp.isShowNewFunction());
		microApp.setShowRightSpec(cacheApp.isShowRightSpec());
		microApp.setShowTopSpec(cacheApp.isShowTopSpec());
		microApp.setState(cacheApp.getState());
		microApp.setThreeRank(cacheApp.getThreeRank());
		microApp.setTwoRank(cacheApp.getTwoRank());
		microApp.setType(cacheApp.getType());
		microApp.setUpdateTime(cacheApp.getUpdateTime());
		microApp.setUrlScope(cacheApp.getUrlScope());
		microApp.setVersion(cacheApp.getVersion());
		microApp.setUrlExtra(cacheApp.getUrlExtra());
		microApp.setPackageName(cacheApp.getPackageName());
		microApp.setPermissions(cacheApp.getPermissions());
		microApp.setTest(cacheApp.isTest());
		microApp.setCertSHA1(cacheApp.getCertSHA1());
		microApp.setTransactionCountUrl(cacheApp.getTransactionCountUrl());
		microApp.setIndexSort(cacheApp.getIndexSort());
		microApp.setSort(cacheApp.getSort());
		microApp.setCategoryIds(cacheApp.getCategoryIds());
		microApp.setFixed(cacheApp.getFixed());
		microApp.setCanEnter(cacheApp.getCanEnter());
		return microApp;
	}

	/**
	 * 检查某版本应用是否安装成功，如果有，将返回true，否则返回false
	 * 
	 * @param cacheAppId
	 * @return
	 */
	public static boolean checkState(long cacheAppId) {
		// True only when the current user has a link to this exact version id; false on any
		// database error.
		boolean flag = false;
		try {
			QueryBuilder<UserMicroApp, String> builder = getHelper().getUserMicroAppDao().queryBuilder();
			List<UserMicroApp> uapps = builder.where().eq("appVersionId", cacheAppId).and().eq("userId", SeuMobileUtil.getCurrentUserId()).query();
			if (uapps != null && uapps.size() > 0) {
				flag = true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		return flag;
	}

	/**
	 * 检查用户是否也安装了iportal应用的老版本
	 * 
	 * @param iportalApp
	 * @return
	 */
	public static boolean hasInstallOldVersion(IportalApp iportalApp) {
		boolean flag = false;
		try {
			// Matches on the link's appId column, which holds the origin id, so any installed
			// version of the app counts.
			QueryBuilder<UserMicroApp, String> builder = getHelper().getUserMicroAppDao().queryBuilder();
			List<UserMicroApp> uapps = builder.where().eq("appId", iportalApp.getOrginAppId()).and().eq("userId", SeuMobileUtil.getCurrentUserId()).query();
			if (uapps != null && uapps.size() > 0) {
				flag = true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		return flag;
	}

	/**
	 * 加载微应用，优先找当前用户安装的应用
	 * 
	 * @param appId
	 * @return
	 */
	public static MicroApp load(long appId) {
		try {
			// Uses the current user's first link for the origin id and loads the version it points
			// to; null when there is no link or the query fails.
			QueryBuilder<UserMicroApp, String> builder = getHelper().getUserMicroAppDao().queryBuilder();
			List<UserMicroApp> uapps = builder.where().eq("appId", appId).and().eq("userId", SeuMobileUtil.getCurrentUserId()).query();
			if (uapps != null && uapps.size() > 0) {
				UserMicroApp uapp = uapps.get(0);
				return getHelper().getMicroAppDao().queryForId(uapp.getAppVersionId());
			}
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}

		return null;
	}

	/**
	 * 加载当前用户安装的指定版本微应用
	 * 
	 * @param appVersionId
	 * @return
	 */
	public static MicroApp loadVersion(long appVersionId) {
		try {
			// Link keys have the form userId + "_" + versionId. For example, user 7 and version 42
			// give "7_42".
			UserMicroApp uapp = getHelper().getUserMicroAppDao().queryForId(SeuMobileUtil.getCurrentUserId() + "_" + appVersionId);
			if (uapp != null) {
				return getHelper().getMicroAppDao().queryForId(uapp.getAppVersionId());
			}
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		return null;
	}

	/**
	 * 根据包名查询应用表
	 * 
	 * @param packageName
	 * @return
	 */
	public static List<MicroApp> listEqPackage(String packageName) {
		// An empty key adds no ordering; only the package filter applies.
		return listOrderBy("", packageName, null);
	}

	public static List<MicroApp> listEqIndex(boolean isIndex) {
		// For example, listEqIndex(true) appends " and ua.isIndex = 1 order by ua.indexSort".
		return listOrderBy("indexSort", null, isIndex);
	}

	public static List<MicroApp> listOrderBy(String key, String packageName, Boolean isIndex) {
		// Joins apps to the current user's links, with optional package, index-flag and ordering
		// clauses.
		List<MicroApp> result = new ArrayList<MicroApp>();
		String sub = "";
		String userId = SeuMobileUtil.getCurrentUserId() + "";
		// The user id is always the first bound argument.
		String[] args = new String[] { userId };
		if (packageName != null) {
			// 包名作为绑定参数传入
			sub = " and ua.packageName = ?";
			// The package name is bound as a second argument instead of being pasted into the SQL.
			args = new String[] { userId, packageName };
		}
		if (isIndex != null) {
			// The index flag is written into the SQL as the literal 1 or 0.
			sub += " and ua.isIndex = " + (isIndex ? "1" : "0");
		}
		if (key != null && key.length() > 0) {
			// key is appended as a column name of the link table; it is not a bound parameter.
			sub += " order by ua." + key;
		}
		String sql = "select a.* from t_m_microapp a, t_m_user_microapp ua where ua.appVersionId=a.id " + " and ua.userId=? " + sub;
		result.addAll(DBQueryUtil.list(sql, MicroApp.class, args));
		return result;
	}

	public static List<MicroApp> listIndex() {
		List<MicroApp> result = new ArrayList<MicroApp>();
		// The current user's apps with a non-empty mainUrl, in the user's own sort order.
		String sql = "select a.* from t_m_microapp a, t_m_user_microapp ua where" + " ua.appVersionId=a.id and ua.userId=? and a.mainUrl <>'' order by"
				+ " ua.sort ";
		result.addAll(DBQueryUtil.list(sql, MicroApp.class, SeuMobileUtil.getCurrentUserId() + ""));
		return result;
	}

	public static List<MicroApp> listDefault() {
		List<MicroApp> result = new ArrayList<MicroApp>();
		// Same as listIndex restricted to links with fixed = 1.
		String sql = "select a.* from t_m_microapp a, t_m_user_microapp ua where" + " ua.appVersionId=a.id and ua.userId=? and a.mainUrl <>'' and ua.fixed=1"
				+ " order by" + " ua.sort ";
		result.addAll(DBQueryUtil.list(sql, MicroApp.class, SeuMobileUtil.getCurrentUserId() + ""));
		return result;
	}

	public static List<MicroApp> listButDefault() {
		List<MicroApp> result = new ArrayList<MicroApp>();
		// Same as listIndex restricted to links with fixed = 0.
		String sql = "select a.* from t_m_microapp a, t_m_user_microapp ua where" + " ua.appVersionId=a.id and ua.userId=? and a.mainUrl <>'' and ua.fixed=0"
				+ " order by" + " ua.sort ";
		result.addAll(DBQueryUtil.list(sql, MicroApp.class, SeuMobileUtil.getCurrentUserId() + ""));
		return result;
	}

	public static void uninstallApp(MicroApp app, Context context) {
		// A null app is ignored.
		if (app == null) {

		} else if (queryUserApp(app.getId()).size() > 1) {
			// More than one link to this version, from any user, means others still use it: only
			// the current user's app and component links are removed, and files and rows stay.
			deleteUserApp(app.getOrginAppId());
			deleteUserCom(app.getOrginAppId());
		} else {
			// 只有原生apk包含删除包操作
			if (app.getType() == MicroApp.AppType_NativeApk) {

				// Only native apks involve a system uninstall; if the package is already gone, a
				// toast just reports success.
				PackageInfo packageInfo = null;
				try {
					packageInfo = context.getPackageManager().getPackageInfo(app.getInstallUrl(), 0);
				} catch (PackageManager.NameNotFoundException e) {
					packageInfo = null;
					e.printStackTrace();
					SeuLogUtil.error(e);
				}
				// 判断包名是否已经安装，若已安装，则删除该包
				if (packageInfo == null) {
					ToastUtil.show("卸载成功");
				} else {
					// Asks the system to uninstall the package named by installUrl.
					Uri packageURI = Uri.parse("package:" + app.getInstallUrl());
					Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
					context.startActivity(uninstallIntent);
				}

			}
			// 删除应用关联
			try {
				// Removes the app row, the current user's app and component links, message
				// components and pending updates for the origin id. The queryUserApp call above
				// has just set userAppDao, which deleteUserApp(long) depends on.
				DBHelper.getInstance(context).getMicroAppDao().delete(app);
				deleteUserApp(app.getOrginAppId());
				deleteUserCom(app.getOrginAppId());
				DBHelper.getInstance(context).getMsgComponentDao().executeRaw("delete from t_m_msgcomponent where appId=?", app.getOrginAppId() + "");

				DBHelper.getInstance(context).getUpdateAppDao().executeRaw("delete from t_m_updateapp where orginAppId=?", app.getOrginAppId() + "");
			} catch (SQLException e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			// 删除应用
			String filePath = SettingManager.getSettingsManager(context).getAppDirectory((app.getOrginAppId()));
			// The unzipped files in the app's origin-id folder are cleared.
			File _f = new File(filePath);
			SeuUtil.clearFiles(_f);

			// 停止相关服务
			RequestHandle request = handles.get(app.getOrginAppId() + "");
			// An in-flight update download for this app is cancelled; its entry is removed only if
			// the cancel returned true.
			if (request != null) {
				boolean result = request.cancel(true);
				if (result) {
					handles.remove(app.getOrginAppId() + "");
				}
			}
		}
	}

	/**
	 * 保存用户与应用关联
	 * 
	 * @param uApp
	 */
	public static void createUserApp(UserMicroApp uApp) {
		// createOrUpdate overwrites an existing link with the same id.
		try {
			userAppDao = getHelper().getUserMicroAppDao();
			userAppDao.createOrUpdate(uApp);
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}

	/**
	 * 保存用户与应用关联
	 * 
	 * @param app
	 */
	public static void createUserApp(IportalApp app) {
		// A link from this version id and its origin id; index is on only when isIndexApp is 1.
		// Sort, index sort, package, fixed and canEnter are copied from the app.
		UserMicroApp uApp = new UserMicroApp(app.getId(), app.getOrginAppId());
		uApp.setSort(app.getSort());
		uApp.setIndex(app.getIsIndexApp() == 1);
		uApp.setIndexSort(app.getIndexSort());
		uApp.setPackageName(app.getPackageName());
		uApp.setFixed(app.getFixed());
		uApp.setCanEnter(app.getCanEnter());
		createUserApp(uApp);
	}

	/**
	 * 删除用户与应用关联
	 * 
	 * @param appId
	 */
	public static void deleteUserApp(long appId) {
		// Matches the origin id in appId for the current user, so links to every version are
		// removed.
		try {
			List<UserMicroApp> uapps = userAppDao.queryBuilder().where().eq("appId", appId).and().eq("userId", SeuMobileUtil.getCurrentUserId()).query();
			for (UserMicroApp uApp : uapps) {
				deleteUserApp(uApp);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}

	/**
	 * 删除用户与应用关联
	 * 
	 * @param appId
	 */
	public static void deleteUserMicroApp(long appId) {
		// Matches the version id for the current user.
		try {
			List<UserMicroApp> uapps = userAppDao.queryBuilder().where().eq("appVersionId", appId).and().eq("userId", SeuMobileUtil.getCurrentUserId())
					.query();
			for (UserMicroApp uApp : uapps) {
				deleteUserApp(uApp);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}

	/**
	 * 删除用户与应用关联
	 * 
	 * @param uApp
	 * @throws SQLException
	 */
	public static void deleteUserApp(UserMicroApp uApp) throws SQLException {
		// The DAO is refreshed first, so this overload works without an earlier call; null is
		// ignored and SQL errors reach the caller.
		userAppDao = getHelper().getUserMicroAppDao();
		if (uApp != null) {
			userAppDao.delete(uApp);
		}
	}

	/**
	 * 查询应用与用户关联数据
	 * 
	 * @param appId
	 * @return
	 */
	public static List<UserMicroApp> queryUserApp(long appId) {
		// Matches links from every user. Returns an empty list when the DAO yields null, and null
		// when the query throws; callers call size() on the result directly.
		List<UserMicroApp> rs = null;
		try {
			userAppDao = getHelper().getUserMicroAppDao();
			rs = userAppDao.queryForEq("appVersionId", appId);
			if (rs == null) {
				rs = new ArrayList<UserMicroApp>();
			}
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		return rs;
	}

	/**
	 * 查询应用与用户关联数据
	 * 
	 * @param appId
	 * @return
	 */
	public static List<UserMicroApp> queryCurrentUserApp(long appId) {
		// Current user's links to this version; null only when the query throws.
		List<UserMicroApp> rs = null;
		try {
			userAppDao = getHelper().getUserMicroAppDao();
			rs = userAppDao.queryBuilder().where().eq("appVersionId", appId).and().eq("userId", SeuMobileUtil.getCurrentUserId()).query();
			if (rs == null) {
				rs = new ArrayList<UserMicroApp>();
			}
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		return rs;
	}

	/**
	 * 判断当前用户是否有安应用
	 * 
	 * @return
	 */
	public static boolean hasUserApp() {
		// False when the current user has no links or the query fails.
		boolean flag = false;
		try {
			userAppDao = getHelper().getUserMicroAppDao();
			List<UserMicroApp> rs = userAppDao.queryForEq("userId", SeuMobileUtil.getCurrentUserId());
			if (rs == null || rs.size() == 0) {
				flag = false;
			} else {
				flag = true;
			}

		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		return flag;
	}

	/**
	 * 根据用户id查询安装的应用
	 * 
	 * @return
	 */
	public static List<UserMicroApp> queryUserMicroApp() {
		// Null on a database error, otherwise the current user's links.
		List<UserMicroApp> list;
		try {
			userAppDao = getHelper().getUserMicroAppDao();
			list = userAppDao.queryForEq("userId", SeuMobileUtil.getCurrentUserId());
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
			list = null;
		}
		return list;
	}

	/**
	 * 设置应用排序
	 * 
	 * @param appId
	 * @param sort
	 */
	public static void setUserAppSort(long appId, long sort) {
		// The link key uses the version id. The link must exist, since setSort runs on the lookup
		// result without a null check and only SQLException is caught.
		try {
			userAppDao = getHelper().getUserMicroAppDao();
			UserMicroApp uApp = userAppDao.queryForId(SeuMobileUtil.getCurrentUserId() + "_" + appId);
			uApp.setSort(sort);
			userAppDao.createOrUpdate(uApp);
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}

	/**
	 * 设置应用默认显示排序
	 * 
	 * @param appId
	 * @param indexSort
	 */
	public static void setUserAppIndexSort(long appId, long indexSort) {
		// Same key form and the same requirement that the link exists.
		try {
			userAppDao = getHelper().getUserMicroAppDao();
			UserMicroApp uApp = userAppDao.queryForId(SeuMobileUtil.getCurrentUserId() + "_" + appId);
			uApp.setIndexSort(indexSort);
			userAppDao.createOrUpdate(uApp);
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}

	/**
	 * 设置应用默认显示标志
	 * 
	 * @param appId
	 * @param index
	 */
	public static void setUserAppIndex(long appId, boolean index) {
		// Unlike the sort setters, a missing link is skipped.
		try {
			userAppDao = getHelper().getUserMicroAppDao();
			UserMicroApp uApp = userAppDao.queryForId(SeuMobileUtil.getCurrentUserId() + "_" + appId);
			// 关联记录可能已不存在
			if (uApp != null) {
				uApp.setIndex(index);
				userAppDao.createOrUpdate(uApp);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}

	/**
	 * 删除用户与应用组件关联
	 * 
	 * @param appId
	 */
	public static void deleteAllUserCom(long appId) {
		// Raw SQL that removes the component links of every user for this app.
		try {
			Dao<UserComponent, String> userComDao = getHelper().getUserComDao();
			userComDao.executeRaw("delete from t_m_user_component where appId=?", appId + "");
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}

	/**
	 * 删除当前用户与应用组件关联
	 * 
	 * @param appId
	 */
	private static void deleteUserCom(long appId) {
		// Current user's component links for the app, each removed through the overload that may
		// also delete the component.
		try {
			Dao<UserComponent, String> userComDao = getHelper().getUserComDao();
			List<UserComponent> ucoms = userComDao.queryBuilder().where().eq("appId", appId).and().eq("userId", SeuMobileUtil.getCurrentUserId()).query();
			for (UserComponent uCom : ucoms) {
				deleteUserCom(uCom);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}

	/**
	 * 删除用户组件关联，无其他用户使用时同时删除组件
	 * 
	 * @param uCom
	 */
	private static void deleteUserCom(UserComponent uCom) {
		// Counts links to this component across all users. If this is the only one, the component
		// is deleted too. For example, with links from two users only this link goes. If no link
		// is found, all components of the app are deleted and the link object is left as is.
		try {
			Dao<UserComponent, String> userComDao = getHelper().getUserComDao();
			List<UserComponent> ucoms = userComDao.queryBuilder().where().eq("componentId", uCom.getComponentId()).query();
			if (ucoms != null && ucoms.size() > 0) {
				if (ucoms.size() == 1) {
					getHelper().getComponentDao().executeRaw("delete from t_m_component where id=?", uCom.getComponentId() + "");
				}
				getHelper().getUserComDao().delete(uCom);
			} else {
				getHelper().getComponentDao().executeRaw("delete from t_m_component where appId=?", uCom.getAppId() + "");
			}
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}

	/**
	 * 查询安装了该应用的用户
	 * 
	 * @param appId
	 */
	public static LongSparseArray<Long> queryUser(long appId) {
		// LongSparseArray used as a set of user ids (value 0) that have any link with this app id.
		LongSparseArray<Long> map = new LongSparseArray<Long>();
		try {
			Dao<UserMicroApp, String> userMicroAppDao = getHelper().getUserMicroAppDao();
			List<UserMicroApp> uapps = userMicroAppDao.queryBuilder().where().eq("appId", appId).query();
			for (UserMicroApp uApp : uapps) {
				map.put(uApp.getUserId(), 0L);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		return map;
	}

	/**
	 * 保存用户组件关联
	 * 
	 * @param uCom
	 */
	public static void createUserCom(UserComponent uCom) {
		// createOrUpdate overwrites a link with the same id.
		try {
			Dao<UserComponent, String> userComDao = getHelper().getUserComDao();
			userComDao.createOrUpdate(uCom);
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}

	/**
	 * Key is userId + "_" + component id; null if absent or on error.
	 */
	public static UserComponent queryUserCom(long comId) {
		UserComponent component = null;
		try {
			String id = SeuMobileUtil.getCurrentUserId() + "_" + comId;
			Dao<UserComponent, String> userComDao = getHelper().getUserComDao();
			component = userComDao.queryForId(id);
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		return component;
	}

	/**
	 * False when the current user has no link to the component.
	 */
	public static boolean isComFixed(long comId) {
		boolean flag = false;
		UserComponent uc = queryUserCom(comId);
		if (uc != null) {
			flag = uc.getFixed() == 1;
		}
		return flag;
	}

	/**
	 * 保存或更新用户组件数据(批量)
	 * 
	 * @param appId
	 */
	private static void createCurrentUserCom(long appId) {
		// Links every stored component of the app to the current user with fixed 0; an existing
		// link with the same id is overwritten.
		List<Component> coms = queryAllComponent(appId);

		for (Component com : coms) {
			UserComponent uCom = new UserComponent(com);
			uCom.setFixed(0);
			createUserCom(uCom);
		}
	}

	/**
	 * 查询应用的所有组件
	 * 
	 * @return
	 */
	private static List<Component> queryAllComponent(long appId) {
		// Null on a database error.
		List<Component> list;
		try {
			Dao<Component, Long> comDao = getHelper().getComponentDao();
			list = comDao.queryBuilder().where().eq("appId", appId).query();
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
			list = null;
		}
		return list;
	}

	/**
	 * The current user's index components, in the user's sort order.
	 */
	public static List<Component> queryIndex() {
		String sql = "select c.* from t_m_component c, t_m_user_component uc where uc.componentId=c.id and "
				+ "uc.isIndex=? and uc.userId=? order by uc.sort";
		return DBQueryUtil.list(sql, Component.class, "1", SeuMobileUtil.getCurrentUserId() + "");
	}

	/**
	 * Binds componentId to "1", so only the component with id 1 is returned for the current user.
	 */
	public static List<Component> queryIndexNews() {
		String sql = "select c.* from t_m_component c, t_m_user_component uc where uc.componentId=c.id and "
				+ "uc.componentId=? and uc.userId=? order by uc.sort";
		return DBQueryUtil.list(sql, Component.class, "1", SeuMobileUtil.getCurrentUserId() + "");
	}

	/**
	 * Index or non-index components of the current user, excluding fixed ones.
	 */
	public static List<Component> queryComponent(boolean isIndex) {
		String sub = "";
		sub += "and uc.fixed != 1";
		String sql = "select c.* from t_m_component c, t_m_user_component uc where uc.componentId=c.id and "
				+ "uc.isIndex=? and uc.userId=? " + sub + " order by uc.sort";

		return DBQueryUtil.list(sql, Component.class, isIndex ? "1" : "0", SeuMobileUtil.getCurrentUserId() + "");
	}

	/**
	 * Highest sort among the current user's index components, found by descending order and the
	 * first row; 0 when there are none or on error.
	 */
	public static int queryMaxSort() {
		int i = 0;
		try {
			Dao<UserComponent, String> userComDao = getHelper().getUserComDao();
			QueryBuilder<UserComponent, String> builder = userComDao.queryBuilder();
			builder.orderBy("sort", false);//根据sort降序查询
			Where<UserComponent, String> w = builder.where();
			w.eq("userId", "" + SeuMobileUtil.getCurrentUserId());
			w.and().eq("isIndex", true);
			UserComponent uCom;
			uCom = builder.queryForFirst();
			if (uCom != null) {
				i = uCom.getSort();
			}
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		return i;
	}

	/**
	 * Cancels the latest zip download, which fires its onCancel handler and a listener failure;
	 * entries in handles are removed by that handler only for update downloads.
	 */
	public static void removeHandle() {
		if (appInstallHandler != null) {
			appInstallHandler.cancel(true);
		}
	}
}
