/*
 * Keeps the current user's collected apps in a local ORMLite table and drives the flow that opens
 * an app from the portal. Static helpers query, add, remove and reorder collection rows, keyed by
 * the app's origin id and the current user id. Opening runs open (login and permission gates,
 * local lookup), then openAppMethod (re-entry guard, auth check), then checkApp (install or update
 * through AppOperationUtil), then normalOpenApp and openAppOnNet (a server check cached for a time
 * window), and finally openApp, which starts the target chosen by app type. These steps share
 * static state: the last Activity given to getInstance, the progress dialog, the request handle
 * and the isOpening flag, which the exit paths reset.
 */
package com.minonix.iportal.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.app.AppAddActivity;
import com.minonix.iportal.app.HtmlAppActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.DBQueryUtil;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.CollectApp;
import com.minonix.iportal.db.app.IportalApp;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.app.UpdateApp;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.db.index.UserComponent;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.groupmsg.GroupMsgActivity;
import com.minonix.iportal.my.EditUserDetailActivity;
import com.minonix.iportal.my.ShtvuEditUserDetailActivity;
import com.minonix.iportal.service.LoginService;
import com.minonix.iportal.service.ui.TransactionCount;
import com.minonix.iportal.service.xmpp.ParameterMap;
import com.minonix.iportal.ui.common.CommonProgressDialog;
import com.minonix.iportal.util.constant.ConfigConstant;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single lazily created instance that holds the open listener and the update DAO; the Activity,
 * dialog, request handle, other DAOs and isOpening are static and shared by every caller.
 */
public class AppCollectUtil {

	private Dao<UpdateApp, Long> updateAppDao;
	/**
	 * Fetched again from DBHelper inside each static method before use, so it only holds the last
	 * DAO obtained.
	 */
	private static Dao<CollectApp, Long> collectAppDao;
	private static Dao<MicroApp, Long> appDao;// 应用
	private static ProgressDialog progressDialog;// 打开应用提示框
	private String TAG = "AppCollectUtil";
	/**
	 * Overwritten on every getInstance call; dialogs, intents and preference lookups use the most
	 * recent Activity, so getInstance must be called with the current screen before open.
	 */
	private static Activity activity;
	/**
	 * Handle of the latest open-check POST; the dialog's cancel listener uses it to cancel that
	 * request.
	 */
	private static RequestHandle appOpenHandler;
	private static DBHelper dbHelper;// DBhelper
	/**
	 * Guards openAppMethod against a second open while one is in progress; it is set there and
	 * cleared on dismiss, on failure and at the end of openApp.
	 */
	public static boolean isOpening = false;// 应用是否打开中
	/**
	 * Notified when an open fails and when the user confirms uninstalling an app the server
	 * reports as deleted; may be null.
	 */
	private AppOpenListener openListener;

	public void setOpenListener(AppOpenListener openListener) {
		this.openListener = openListener;
	}

	private static AppCollectUtil collUtil = null;

	/**
	 * Not synchronized; the shared activity is replaced on every call, while the listener set on
	 * the instance carries over across screens.
	 */
	public static AppCollectUtil getInstance(Activity pActivity) {
		if (collUtil == null) {
			collUtil = new AppCollectUtil();
		}

		activity = pActivity;
		return collUtil;
	}

	/**
	 * 查询出收藏的列表
	 * 
	 * @return
	 */
	public static List<CacheApp> listCollect() {
		List<CacheApp> result = new ArrayList<CacheApp>();
		// Joins the current user's collection rows to cached apps by origin id, drops apps with an
		// empty mainUrl and orders by the collection sort; the string also carries a second
		// statement that deletes collection rows whose appId has no cached app.
		String sql = "select a.* from t_m_collectapp c, t_m_cacheapp a where a.orginAppId=c.appId and c.userId=? and a.mainUrl <>'' order by c.sort;"
				+ "delete from t_m_collectapp where appId NOT in (SELECT a.orginAppId from t_m_cacheapp a ); ";
		// The user id is bound as a string to the single ? placeholder.
		result.addAll(DBQueryUtil.list(sql, CacheApp.class,
				"" + SeuMobileUtil.getCurrentUserId()));
		return result;
	}

	/**
	 * 获取某条收藏信息
	 * 
	 * @return
	 */
	public static CollectApp query(IportalApp app) {
		CollectApp collectApp = null;
		try {
			collectAppDao = DBHelper.getInstance(SeuMobileUtil.getContext())
					.getCollectDao();
			// Matches on the origin id, not the version id, so one row covers every version of an
			// app; returns null when the app is not collected or the query fails.
			collectApp = collectAppDao.queryBuilder().where()
					.eq("appId", app.getOrginAppId()).and()
					.eq("userId", SeuMobileUtil.getCurrentUserId())
					.queryForFirst();
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		return collectApp;
	}

	/**
	 * 获取某用户最大排序号
	 * 
	 * @return
	 */
	public static int queryMaxSort() {
		int maxSort = 0;
		try {
			collectAppDao = DBHelper.getInstance(SeuMobileUtil.getContext())
					.getCollectDao();
			String sql = "select max(sort) from t_m_collectapp where userId=?";
			// The raw long from the query is cast to int; save places a new row at max + 1, so
			// existing sorts 1, 2 and 5 give the new row 6.
			maxSort = (int) collectAppDao.queryRawValue(sql, ""
					+ SeuMobileUtil.getCurrentUserId());
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		return maxSort;
	}

	/**
	 * 收藏
	 * 
	 * @param app
	 */
	public static void save(IportalApp app) {
		CollectApp cpp = query(app);
		// Inserts only when no row exists for this app and user, so saving again neither
		// duplicates nor reorders an entry.
		if (cpp == null) {
			CollectApp newCollectApp = new CollectApp();
			newCollectApp.setAppId(app.getOrginAppId());
			// appId keeps the origin id used for lookups, and appVersionId keeps this version's
			// own id.
			newCollectApp.setAppVersionId(app.getId());
			newCollectApp.setFixed(app.getFixed());
			int sort = queryMaxSort() + 1;
			newCollectApp.setSort(sort);
			newCollectApp.setUserId(SeuMobileUtil.getCurrentUserId());

			saveCollectApp(newCollectApp);
		}
	}

	public static void saveCollectApp(CollectApp cpp) {
		try {
			collectAppDao = DBHelper.getInstance(SeuMobileUtil.getContext())
					.getCollectDao();
			// ORMLite createOrUpdate inserts a new row or updates the row with the same id, so
			// setSort reuses it for existing entries.
			collectAppDao.createOrUpdate(cpp);
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}

	/**
	 * 取消收藏
	 * 
	 * @param app
	 */
	public static void delete(IportalApp app) {
		CollectApp cpp = query(app);
		// Rows with a non-zero fixed flag are not removed here; for example fixed=1 leaves the
		// collection unchanged.
		if (cpp != null && cpp.getFixed() == 0) {
			deleteCollectApp(cpp);
		}
	}

	/**
	 * 删除收藏表的
	 * 
	 * @param cpp
	 */
	public static void deleteCollectApp(CollectApp cpp) {
		try {
			collectAppDao = DBHelper.getInstance(SeuMobileUtil.getContext())
					.getCollectDao();
			collectAppDao.delete(cpp);
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}

	/**
	 * 设置收藏排序
	 * 
	 * @param app
	 */
	public static void setSort(IportalApp app, int sort) {
		CollectApp cpp = query(app);
		if (cpp != null) {
			cpp.setSort(sort);
		}
		saveCollectApp(cpp);
	}

	/**
	 * 判断是否固定的
	 * 
	 * @param app
	 */
	public static boolean isFixed(IportalApp app) {
		// The initial value is overwritten in both branches: true only when a row exists and fixed
		// is exactly 1, and false when no row exists.
		boolean fixed = true;
		CollectApp cpp = query(app);
		if (cpp != null) {
			fixed = cpp.getFixed() == 1 ? true : false;
		} else {
			fixed = false;
		}

		return fixed;
	}

	/** 公用进度条 */
	public void startDialogProgress() {
		// CommonProgressDialog receives the current dialog and request handle, and its result
		// replaces the shared dialog field.
		progressDialog = CommonProgressDialog.createCommonProgressDialog(
				activity, progressDialog, "正在加载...", appOpenHandler);
		// Cancelling the dialog clears the install handler pending in AppOperationUtil and cancels
		// the in-flight open-check request, if there is one.
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// 取消等待时清除安装动作handler
				AppOperationUtil.removeHandle();

				if (appOpenHandler != null)
					appOpenHandler.cancel(true);
			}
		});
	}

	/**
	 * Entry point for a cached app: it gates non-anonymous apps on login and, when appListType is
	 * "3", on install permission, then shows the dialog and hands the matching local MicroApp to
	 * openAppMethod.
	 */
	public void open(final CacheApp app) {
		// 非匿名验证方式的应用需先登录并校验权限
		if (app.getAuthType() != 2
				&& app.getAuthType() != 5
				&& app.getAuthType() != 3) {
			if (SeuMobileUtil.getCurrentUser() == null) {
				SeuMobileUtil.startLoginActivity(activity);
				return;
			}

			// 如果选择用户管理应用，需要验证权限
			if (PreferenceUtil
					.getInstance(activity)
					.queryPersistSysString("appListType")
					.equals("3")) {
				// Blocks the app only when it lists permissions, no permission name contains
				// "anonymous" in any case, and the system config finds no install permission for
				// those names; the toast then shows the display names and the open stops.
				if (app.getPermissions() != null
						&& !app.getPermissions().equals("")
						&& !app.getPermNames()
								.toLowerCase()
								.contains(
										"anonymous"
												.toLowerCase())
						&& !SystemConfigUtil.getInstance(activity)
								.hasAppInstallPerm(app.getPermNames())) {
					ToastUtil.show("此应用只有" + app.getPermDisplayNames() + "可以安装！");
					isOpening = false;
					if (progressDialog != null
							&& progressDialog.isShowing()) {
						progressDialog.dismiss();
						isOpening = false;
					}

					return;
				}
			}
		}
		// No progress dialog is shown for the ClientType_suda target; later dismiss calls check
		// for null and isShowing.
		if(Urls.TargetType!=ConfigConstant.ClientType_suda){
			startDialogProgress();
		}
		try {
			appDao = DBHelper.getInstance(SeuMobileUtil.getContext())
					.getMicroAppDao();
			MicroApp microApp = appDao.queryBuilder().where()
					.eq("id", app.getId()).queryForFirst();
			if (microApp != null) {
				// openAppMethod runs first, then the app is recorded as a user app and, when
				// SetCommponet_Need is configured, its components are copied for the current user.
				openAppMethod(microApp);
				// 同步保存为当前用户的应用
				AppOperationUtil.createUserApp(microApp);
				if (Urls.SetCommponet == ConfigConstant.SetCommponet_Need) {
					createCurrentUserCom(microApp.getOrginAppId());
				}
			} else {
				// 本地没有此应用时先添加，再重新查询
				AppOperationUtil.addMirApp(app);
				// Queries again after addMirApp so openAppMethod gets the stored row; if no row
				// was added the result is null and openAppMethod returns at once.
				MicroApp addedApp = appDao.queryBuilder().where()
						.eq("id", app.getId()).queryForFirst();
				openAppMethod(addedApp);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clears isOpening only when a showing dialog is dismissed.
	 */
	public static void cancleDialogPress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			isOpening = false;
		}
	}

	public void openAppMethod(final MicroApp app) {
		// Rejects null and any call made while another open is under way; the flag is set before
		// any asynchronous step, so a second tap during the auth or network check is ignored.
		if (app == null || isOpening)
			return;
		isOpening = true;
		// 类型为5的应用直接打开
		if (app.getType() == 5) {
			openApp(app);
		} else {
			// 非匿名验证方式的应用需先登录并校验身份
			if (app.getAuthType() != 2
					&& app.getAuthType() != 3
					&& app.getAuthType() != 5) {
				if (SeuMobileUtil.getCurrentUser() == null) {// 如果应用接口验证方式非匿名，则判断系统是否已经登录
					SeuMobileUtil.startLoginActivity(activity);
					isOpening = false;

					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
						isOpening = false;
					}

					return;
				}
				// 有事务计数地址时先将计数置0
				if(app.getTransactionCountUrl()!=null&&app.getTransactionCountUrl().length()>0){
					// Sets the stored transaction count for this app to zero before the auth check
					// runs.
					TransactionCount.getInstance(activity).saveNoticeCount(app, 0);
				}
				// checkAuth answers through a callback; only a valid result goes on to checkApp,
				// and otherwise the flag is cleared and the dialog closed.
				LoginService.getInstance().checkAuth(new LoginService.LoginHandler() {

					@Override
					public void loginBack(boolean isValid) {
						if (isValid) {
							checkApp(app);
						} else {
							isOpening = false;
							if (progressDialog != null
									&& progressDialog.isShowing()) {
								progressDialog.dismiss();
								isOpening = false;
							}
						}
					}

				});
			} else {
				// Auth types 2, 3 and 5 skip the login check and go straight to the install and
				// update check.
				checkApp(app);
			}
		}
	}

	// 按应用类型打开应用
	private void openApp(MicroApp app) {
		// Branches on app type, logging a visit statistic before each target starts; the method
		// ends by clearing isOpening, except where the native branch returns to install.
		if (app.getType() == MicroApp.AppType_PreApk && !app.isNull()) {
			AppOperationUtil.saveVisitStatistic(app, activity);
			// 打开预装应用---利用类名反射实现
			try {
				// Id 2, or mainUrl naming the contact activity, refreshes contacts from the
				// network before the class is started by reflection.
				if (app.getId() == 2
						|| app.getMainUrl().equals(
								"com.minonix.iportal.app.contact.ContactActivity")) {
					ContactUtilNew.initContactFomeNet(activity, false);
					// For preinstalled apps mainUrl holds a fully qualified Activity class name;
					// if it does not resolve, ClassNotFoundException clears the flag and is
					// logged.
					Class<?> clazz = Class.forName(app.getMainUrl());
					Intent intent = new Intent(activity, clazz);
					activity.startActivity(intent);
				} else if (app.getMainUrl().equals("iportal://app?id=7")) {
					Intent intent = new Intent(activity, GroupMsgActivity.class);
					activity.startActivity(intent);
				} else if (app.getMainUrl().equals("iportal://app?id=8")) {
					if (Urls.TargetType == ConfigConstant.ClientType_shtvu) {
						Intent intent = new Intent(activity, ShtvuEditUserDetailActivity.class);
						activity.startActivity(intent);
					} else {
						Intent intent = new Intent(activity, EditUserDetailActivity.class);
						activity.startActivity(intent);
					}
				} else {
					Class<?> clazz = Class.forName(app.getMainUrl());
					Intent intent = new Intent(activity, clazz);
					activity.startActivity(intent);
				}
			} catch (ClassNotFoundException e) {
				isOpening = false;
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				isOpening = false;
			}
		} else if (app.getType() == MicroApp.AppType_URL
				|| app.getType() == MicroApp.AppType_LocalHtml) {
			// 打开url类型应用
			AppOperationUtil.saveVisitStatistic(app, activity);
			Intent intent = new Intent(activity, HtmlAppActivity.class);
			String url = app.getMainUrl();
			// Adds '?' when the URL has no query yet and '&' otherwise, so parameters can follow
			// directly; 'page' becomes 'page?' and 'page?a=1' becomes 'page?a=1&'.
			if (url.lastIndexOf("?") == -1) {
				url = url + "?";
			} else {
				url = url + "&";
			}
			// Temporary parameters are stored per package under PARAMS_ plus the package name and
			// are blanked right after they are read, so they apply to one open only.
			String tempParams = PreferenceUtil
					.getInstance(activity)
					.queryCacheSysString(
							"PARAMS_"
									+ app.getPackageName());// 获取临时的动态参数
			ParameterMap params = AppOperationUtil.constructUrlParams(app,
					app.getMainUrl(), activity);

			// With temporary params the result is url + params + '&' + temp, or url + temp when
			// params is empty; without them it is url + params. For example 'page?' with params
			// 'a=1' and temp 'b=2' gives 'page?a=1&b=2'.
			if (tempParams != null && tempParams.length() > 0) {
				if (params.toString().length() == 0) {
					intent.putExtra("appUrl", url + tempParams);
				} else {
					intent.putExtra("appUrl", url + params.toString() + "&"
							+ tempParams);
				}
			} else {
				intent.putExtra("appUrl", url + params.toString());
			}
			// 清除动态参数
			PreferenceUtil.getInstance(activity).saveCacheSys(
					"PARAMS_"
							+ app.getPackageName(), "");

			intent.putExtra("appName", app.getName());
			intent.putExtra("appDisplayBar", app.getHideActionbar());
			intent.putExtra("APP_ID", String.valueOf(app.getId()));
			intent.putExtra("hideStatusBar", app.getHideStatusBar());
			intent.putExtra("hideBackButton", app.getHideBackButton());
			intent.putExtra("hideCloseButton", app.getHideCloseButton());
			intent.putExtra("orientation", app.getOrientation());
			intent.putExtra("title", app.getTitle());
			intent.putExtra("rightButtonType", app.getRightButtonType());
			intent.putExtra("navBarColor", app.getNavBarColor());
			Log.e("颜色", "返回颜色" + app.getNavBarColor());
			// When debug logging is on, the whole extras bundle is logged with the app id.
			if (SeuLogUtil.isLogDebug(activity)) {
				String extra = intent.getExtras().toString();
				SeuLogUtil.error("OpenApp_Appid:" + app.getId(), "Extra:"
						+ extra);
			}

			activity.startActivity(intent);
			Log.e("startActivity", "startActivity  isOpening : " + isOpening);
			// isOpening is cleared here only if the dialog was showing; the reset at the end of
			// the method covers the other case.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();

				isOpening = false;
			}

		} else if (app.getType() == MicroApp.AppType_NativeApk) {
			// 打开原生应用(安卓原生)
			AppOperationUtil.saveVisitStatistic(app, activity);
			// 用包名获取对应的安装包Temp参数信息，补到src后面
			String tempParams = PreferenceUtil.getInstance(activity)
					.queryCacheSysString(
							"PARAMS_"
									+ app.getPackageName());
			// Temporary params join with '&' when the URL already has '?', otherwise with '?'; for
			// example 'x.Main' plus 'k=v' gives 'x.Main?k=v', which getIntentPath then splits into
			// a class name and params.
			String mainUrl = app.getMainUrl();
			if (tempParams != null && tempParams.length() > 0) {
				if (mainUrl.indexOf("?") != -1) {
					mainUrl = mainUrl + "&" + tempParams;
				} else {
					mainUrl = mainUrl + "?" + tempParams;
				}
			}
			// 解析原生应用的类名和参数
			final IntentPath intentPath = AppOperationUtil
					.getIntentPath(mainUrl);
			// 清除动态参数
			PreferenceUtil.getInstance(activity).saveCacheSys(
					"PARAMS_"
							+ app.getPackageName(), "");
			// 构造调用应用ComponentName
			ComponentName componentName = new ComponentName(
					app.getInstallUrl(), intentPath.getName());
			// installUrl holds the native package name; getPackageInfo throws
			// NameNotFoundException when the package is not installed, which leaves packageInfo
			// null.
			PackageInfo packageInfo = null;
			try {
				packageInfo = activity.getPackageManager().getPackageInfo(
						app.getInstallUrl(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				isOpening = false;
				packageInfo = null;
				SeuLogUtil.error(e);
			}
			// A missing package starts the default install and returns without launching; the
			// success callback is empty, so the app is not opened after it installs.
			if (packageInfo == null) {
				// 未安装则开始安装
				AppOperationUtil
						.getInstance(activity, AppOperationUtil.MODE_GENCH_OPEN)
						.setInstallListener(new AppInstallListener() {

							@Override
							public void onInstallSuccess() {

							}

						}).installDefaultApp(app);
				return;
			}
			// 启动应用
			try {
				Intent intent;
				// For the ClientType_lvu target this one package is started through its launcher
				// intent, so the parsed class name, parameters and signed intent are not used.
				if (Urls.TargetType == ConfigConstant.ClientType_lvu&& app.getInstallUrl().equals("com.chaoxing.mobile")) {
					intent = new Intent();
					PackageManager packageManager = activity.getPackageManager();
					intent = packageManager.getLaunchIntentForPackage("com.chaoxing.mobile");
				}else{
					intent = SeuMobileUtil.buildSignIntent(activity, app);
					// The signed intent is aimed at the package and the class parsed from mainUrl,
					// and each parsed parameter is added as an extra under its own key.
					intent.setComponent(componentName);
					// 将原生应用参数加入到intent
					if (intentPath.getParams() != null) {
						Iterator<String> iter = intentPath.getParams().keySet()
								.iterator();
						while (iter.hasNext()) {
							String key = iter.next().toString();
							intent.putExtra(key, intentPath.getParams()
									.get(key));
						}
					}

					if (SeuLogUtil.isLogDebug(activity)) {
						String extra = intent.getExtras().toString();
						SeuLogUtil.error("OpenApp_Appid:" + app.getId(),
								"Extra:" + extra + "ClassName:"
										+ intentPath.getName()
										+ "PackageName:"
										+ app.getInstallUrl());
					}

				}
				// NEW_TASK starts the external app in its own task.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity(intent);
			} catch (Exception e) {
				isOpening = false;
				e.printStackTrace();
				SeuLogUtil.error(e);
				ToastUtil.show("打开native应用出错！");
				if (openListener != null) {
					openListener.onOpenFailure();
				}
			}
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();

				isOpening = false;
			}
		} else if (app.isLast()) {
			Intent intent = new Intent(activity, AppAddActivity.class);
			activity.startActivity(intent);
		}
		// Final reset, so the guard is released even when no dialog was showing.
		isOpening = false;
	}

	/***
	 * 检测应用是否下载，是否需要升级
	 * 
	 * @param
	 * 
	 */
	private void checkApp(final MicroApp app) {
		// 检查应用是否已经安装
		// 检查应用是否需要更新
		try {
			updateAppDao = DBHelper.getInstance(activity).getUpdateAppDao();
			appDao = DBHelper.getInstance(activity).getMicroAppDao();

			// Pending updates are keyed by this app's id as oldAppId; together with isDownload
			// this picks one of four cases: downloaded with no update opens, not downloaded with
			// no update installs, and either state with a pending update applies the first
			// UpdateApp.
			List<UpdateApp> upApps = updateAppDao.queryForEq("oldAppId",
					app.getId());
			// 应用已下载 不需要更新
			if (app.isDownload() && (upApps == null || upApps.size() == 0)) {
				normalOpenApp(app);
			}
			// 应用未下载 不需要升级
			else if (!app.isDownload()
					&& (upApps == null || upApps.size() == 0)) {

				AppOperationUtil util = AppOperationUtil.getInstance(activity,
						AppOperationUtil.MODE_GENCH_OPEN);
				util.setInstallListener(new AppInstallListener() {

					@Override
					public void onInstallSuccess() {
						try {

							// Reloads the row by id, marks it downloaded with state 1, sets the
							// install count to the passed app's count plus one (4 becomes 5) and
							// stamps the update time in milliseconds before saving.
							MicroApp _app = appDao.queryForId(app.getId());
							_app.setDownload(true);
							_app.setState(1);
							_app.setInstallCount(app.getInstallCount() + 1);
							_app.setUpdateTime("" + System.currentTimeMillis());
							app.setDownload(true);
							appDao.update(_app);
							// A non-native app goes on to the server open check; a native app is
							// only installed here, and the dialog is closed.
							if (_app.getType() != MicroApp.AppType_NativeApk) {
								normalOpenApp(_app);
							} else {
								isOpening = false;
								cancleDialogPress();
							}
						} catch (Exception e) {
							e.printStackTrace();
							SeuLogUtil.error(e);
							isOpening = false;
							if (progressDialog != null
									&& progressDialog.isShowing()) {
								progressDialog.dismiss();

								isOpening = false;
							}
						}
					}

					@Override
					public void onInstallFailure() {
						isOpening = false;
						if (progressDialog != null
								&& progressDialog.isShowing()) {
							progressDialog.dismiss();

							isOpening = false;
						}
						if (openListener != null) {
							openListener.onOpenFailure();
						}
					}

				}).installDefaultApp(app);

			}
			// 应用未下载 需要升级
			else if (!app.isDownload() && upApps != null && upApps.size() > 0) {

				final UpdateApp upApp = upApps.get(0);
				AppOperationUtil util = AppOperationUtil.getInstance(activity,
						AppOperationUtil.MODE_GENCH_UPDATE);
				util.setInstallListener(new AppInstallListener() {

					@Override
					public void onInstallSuccess() {
						try {
							// After the update the app is looked up by origin id rather than the
							// old id; when no row matches, nothing is opened.
							List<MicroApp> _apps = appDao.queryForEq(
									"orginAppId", app.getOrginAppId());
							if (_apps != null && _apps.size() > 0) {
								MicroApp _app = _apps.get(0);
								if (_app.getType() != MicroApp.AppType_NativeApk) {
									normalOpenApp(_app);
								} else {
									isOpening = false;
									cancleDialogPress();
								}
							}
						} catch (SQLException e) {
							e.printStackTrace();
							SeuLogUtil.error(e);
							isOpening = false;
							if (progressDialog != null
									&& progressDialog.isShowing()) {
								progressDialog.dismiss();

								isOpening = false;
							}
						}
					}

					@Override
					public void onInstallFailure() {
						isOpening = false;
						if (progressDialog != null
								&& progressDialog.isShowing()) {
							progressDialog.dismiss();
							isOpening = false;
						}
						if (openListener != null) {
							openListener.onOpenFailure();
						}
					}

				}).doUpdateApp(upApp);

			}
			// 应用已下载 需要更新
			else {

				// Reached only when the app is downloaded and upApps is non-empty; this follows
				// the same update flow as the branch above.
				final UpdateApp upApp = upApps.get(0);
				AppOperationUtil util = AppOperationUtil.getInstance(activity,
						AppOperationUtil.MODE_GENCH_UPDATE);
				util.setInstallListener(new AppInstallListener() {

					@Override
					public void onInstallSuccess() {
						try {
							List<MicroApp> _apps = appDao.queryForEq(
									"orginAppId", app.getOrginAppId());
							if (_apps != null && _apps.size() > 0) {
								MicroApp _app = _apps.get(0);
								if (_app.getType() != MicroApp.AppType_NativeApk) {
									normalOpenApp(_app);
								} else {
									isOpening = false;
									cancleDialogPress();
								}
							}
						} catch (SQLException e) {
							e.printStackTrace();
							SeuLogUtil.error(e);
							isOpening = false;
							if (progressDialog != null
									&& progressDialog.isShowing()) {
								progressDialog.dismiss();

								isOpening = false;
							}
						}
					}

					@Override
					public void onInstallFailure() {
						isOpening = false;
						if (progressDialog != null
								&& progressDialog.isShowing()) {
							progressDialog.dismiss();

							isOpening = false;
						}
						if (openListener != null) {
							openListener.onOpenFailure();
						}
					}

				}).doUpdateApp(upApp);

			}
		} catch (SQLException e1) {

			// A failed DAO lookup releases the guard and closes the dialog.
			SeuLogUtil.error(e1);
			isOpening = false;
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();

				isOpening = false;
			}
		}
	}

	/**
	 * 普通类型应用的打开控制
	 * 
	 */
	private void normalOpenApp(MicroApp app) {
		// Preinstalled apps open directly, without the server check.
		if (app.getType() == MicroApp.AppType_PreApk) {
			openApp(app);
		} else {
			boolean validCodeNeeded = true;
			// For example a stored code with an expired timestamp and authType 1 leaves
			// validCodeNeeded true, so the server is asked for a sign code.
			if ((SettingManager.containsValidCode(activity, app) && DateUtil
					.isValidTimeStamp(activity, app))
					|| app.getAuthType() == 2) {

				validCodeNeeded = false;
			}
			// 已有有效验证码或验证方式为2时不需要登录验证
			openAppOnNet(app, validCodeNeeded);
		}
	}

	/**
	 * 请求后台判断能否打开应用。
	 * 
	 * @param app
	 * @param needValidCode
	 */
	private void openAppOnNet(final MicroApp app, final boolean needValidCode) {
		RequestParams params = new RequestParams();
		User user = SeuMobileUtil.getCurrentUser();
		// needValidCode sets both the request's login flag and the isSign parameter.
		if (needValidCode) {
			params.setNeedLogin(true);
		} else {
			params.setNeedLogin(false);
		}
		if (user == null) {
			// A missing user is replaced by an empty User so the id and uxid parameters can still
			// be read.
			user = new User();
		}
		// 判断上次请求和有效期
		long lastRequestTime = PreferenceUtil
				.getInstance(activity)
				.queryCacheUserLong(
						"AppLastOpenTime_"
								+ app.getId());
		// Within twenty minutes of the last saved open time the cached result is reused instead of
		// posting: '0' offers uninstall, '1' or '2' opens, no stored result opens, and any other
		// value does nothing more.
		if (DateUtil.isInTwentyMinutes(lastRequestTime)) {
			String lastOpenResult = PreferenceUtil.getInstance(activity)
					.queryCacheUserString(
							"AppLastOpenTimeResult_"
									+ app.getId());
			if (lastOpenResult != null) {
				if (lastOpenResult.equals("0")) {// 已删除应用
					isOpening = false;
					cancleDialogPress();
					AlertDialogUtil.confirm(activity,
							new AlertDialogConfirmListener() {

								@Override
								public void onConfirm() {
									AppOperationUtil.uninstallApp(app,
											activity);

									if (openListener != null) {
										openListener.onDelete();
									}
								}
							}, "该应用已被管理员删除，是否卸载？");
				} else if (lastOpenResult.equals("1")
						|| lastOpenResult.equals("2")) {// 验证码正确或者不需要验证
					openApp(app);
				}
			} else {
				openApp(app);
			}
		} else {
			// Outside that window the server is asked, sending the app id, user id and uxid, the
			// admin open type, the value from getUserSerialNoMd5, the sign flag and the IP.
			params.put("id", app.getId());
			params.put("userId", user.getId());
			params.put("uxid", user.getUxid());
			// 管理员应用打开方式
			params.put("group", SystemConfigUtil.getInstance(
					SeuMobileUtil.getContext()).getAppOpenType());
			// 设备号
			params.put("device",
					SeuMobileUtil.getUserSerialNoMd5(SeuMobileUtil
							.getContext()));
			// 是否需要验证码
			params.put("isSign", needValidCode ? "1" : "0");
			// 获取ip
			params.put("ip", SeuUtil.getIp(SeuMobileUtil.getContext()));
			params.setOvertime(15000);
			// The handle is kept so that cancelling the progress dialog can cancel this request.
			appOpenHandler = SeuHttpClient.getClient().post(
					Urls.Open_App_Method_Url, params,
					new SudyJsonHttpResponseHandler() {

						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONObject errorResponse) {
							// A network failure clears the guard, closes the dialog and notifies
							// the listener; no result is saved here.
							isOpening = false;
							if (progressDialog != null) {
								progressDialog.dismiss();

								isOpening = false;
							}
							if (openListener != null) {
								openListener.onOpenFailure();
							}
							super.onFailure(statusCode, headers, throwable,
									errorResponse);
						}

						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							User _user = SeuMobileUtil.getCurrentUser();
							if (_user == null) {
								_user = new User();
							}
							if (response != null) {
								try {
									isOpening = false;
									// The open time is saved before the result is parsed. A result
									// other than "1" sets it back, so that the next call asks again.
									PreferenceUtil
											.getInstance(activity)
											.saveCacheUser(
													"AppLastOpenTime_"
															+ app.getId(),
													System.currentTimeMillis());
									// Only result '1' counts as success, and data then decides:
									// longer than one character is sign-code JSON stored as result
									// '1', exactly '0' means the admin deleted the app, and
									// anything else is stored as '2' and opened.
									if (response.getString("result").equals(
											"1")) {// 后台返回成功
										String data = response.getString("data");
										// A data string longer than one character is read as a
										// JSON object; a one-character value such as '0' or '5'
										// falls through to the branches below.
										if (data.length() > 1) {// 验证码信息
											PreferenceUtil
													.getInstance(activity)
													.saveCacheUser(
															"AppLastOpenTimeResult_"
																	+ app.getId(),
															"1");

											// The code object is cached under appId + '_code_' +
											// userId, so app 12 and user 34 give the key
											// '12_code_34'.
											JSONObject obj = response
													.getJSONObject("data");
											// 按应用Id和用户Id缓存验证码信息
											PreferenceUtil
													.getInstance(activity)
													.saveCacheSys(
															app.getId()
																	+ "_code_"
																	+ _user.getId(),
															obj.toString());
											openApp(app);
										} else if (data.equals("0")) {// 此移动应用被管理员删除，如果应用存在则卸载
											PreferenceUtil
													.getInstance(activity)
													.saveCacheUser(
															"AppLastOpenTimeResult_"
																	+ app.getId(),
															"0");

											AlertDialogUtil
													.confirm(activity,
															new AlertDialogConfirmListener() {

																@Override
																public void onConfirm() {
																	AppOperationUtil
																			.uninstallApp(
																					app,
																					activity);

																	if (openListener != null) {
																		openListener
																				.onDelete();
																	}
																}
															}, "该应用已被管理员删除，是否卸载？");

										} else {// 其他结果直接打开
											PreferenceUtil
													.getInstance(activity)
													.saveCacheUser(
															"AppLastOpenTimeResult_"
																	+ app.getId(),
															"2");
											openApp(app);
										}
									} else {
										// Logs the server's reason; the app is not opened for this
										// result.
										SeuLogUtil.error(toString(),
												response.getString("reason"));
										PreferenceUtil.getInstance(activity)
												.saveCacheUser("AppLastOpenTime_" + app.getId(), 0L);
									}
								} catch (JSONException e) {
									// A missing 'result', 'data' or 'reason' key, or data longer
									// than one character that is not a JSON object, lands here and
									// reports failure.
									isOpening = false;
									if (openListener != null) {
										openListener.onOpenFailure();
									}
									SeuLogUtil.error(e);
								}
							}
							// The dialog is closed after every successful response, whatever the
							// outcome.
							if (progressDialog != null) {
								progressDialog.dismiss();
								isOpening = false;
							}
							super.onSuccess(statusCode, headers, response);
						}

						public void onFinish() {
							super.onFinish();
						}

						@Override
						public void onCancel() {
							isOpening = false;
							if (progressDialog != null
									&& progressDialog.isShowing()) {
								progressDialog.dismiss();

								isOpening = false;
							}
							if (openListener != null) {
								openListener.onOpenFailure();
							}
							super.onCancel();
						}
					});
		}
	}

	/**
	 * Caches the DBHelper in a static field on first use; within this class only the component
	 * query uses it.
	 */
	private static DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(SeuMobileUtil.getContext());
		}
		return dbHelper;
	}

	// 为当前用户创建应用的组件
	private static void createCurrentUserCom(long valueAppId) {
		// Copies each component of the app into a UserComponent marked not fixed and saves it for
		// the current user.
		List<Component> coms = queryAllComponent(valueAppId);
		UserComponent userComponent = null;
		for (Component component : coms) {
			userComponent = new UserComponent(component);
			userComponent.setFixed(0);
			AppOperationUtil.createUserCom(userComponent);
		}

	}

	private static List<Component> queryAllComponent(long valueAppId) {
		List<Component> list = null;
		try {
			Dao<Component, Long> comDao = getHelper().getComponentDao();
			// Returns every component whose appId equals the given origin app id, or null when the
			// query fails.
			list = comDao.queryBuilder().where()
					.eq("appId", valueAppId).query();
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		return list;
	}
}
