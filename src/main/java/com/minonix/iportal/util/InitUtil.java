/*
 * Runs the startup sequence of a launch activity. It sets the welcome layout, stores device and
 * login defaults, and requests client configuration from the server at most once every 240
 * minutes. If Upgrader.init succeeds, it waits one second and then either opens the guide screen
 * or chooses between an upgrade prompt, a popup window, and the main, login or gesture-lock
 * screen. Progress between steps is kept in the persisted preference Init_Net_Config_Tag (0
 * pending, 1 success, 2 failure): the config request writes it and upgradeAdvert reads it. While
 * the result is pending, the instance registers on the event bus and resumes in onInitClientConfig
 * when the request posts an InitClientConfigEvent.
 */
package com.minonix.iportal.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.GuideActivity;
import com.minonix.iportal.LoginActivity;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.PopWindowActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SeuMobileAppliaction;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.InitClientConfigEvent;
import com.minonix.iportal.http.SudyFileHttpResponseHandler;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.lock.LockLoginActivity;
import com.minonix.iportal.ui.common.CommonProgressDialog;
import com.minonix.iportal.util.constant.ConfigConstant;
import com.minonix.mobile.init.core.Upgrader;
import com.squareup.otto.Subscribe;

import java.io.File;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class InitUtil {
	/**
	 * Activity that owns the startup: every dialog, preference access and screen switch goes
	 * through it, and it is finished whenever the next screen is started.
	 */
	public SudyActivity context;
	public final long SLEEP_TIME = 3000;
	public static String Use_Agent = "";
	/**
	 * Loaded from preferences in init and persisted as true only after a config request succeeds;
	 * when true, upgradeAdvert goes to the main flow instead of waiting or offering a retry.
	 */
	public boolean Enter_App_Tag = false;
	/**
	 * Copy of the persisted tag, read in upgradeAdvert: 1 means success, 0 means the request is
	 * pending, and any other value (the handlers write 2) means failure.
	 */
	public long Init_Net_Config_Tag = 0;
	/**
	 * Set by upgradeAdvertAgent, while Has_Advert_Tag is set only by saveForAd; the two flags
	 * decide where the user goes after the upgrade step.
	 */
	public boolean Has_Upgrade_Tag = false;
	public boolean Has_Advert_Tag = false;
	public String TAG = this.toString();

	public InitUtil(SudyActivity context) {
		super();
		this.context = context;

	}

	public void init() {
		// Must be read before initClientConfig, which sends isFirst based on it.
		this.Enter_App_Tag = PreferenceUtil.getInstance(context).queryPersistSysBoolean("Enter_App_Tag");
		// If this returns false, init never schedules guideRunnable, so nothing in this class
		// moves past the welcome screen.
		boolean upgradeOk = Upgrader.init(context);
		String imei = SeuMobileUtil.getUserSerialNo(context);
		// The hash is stored before the request because initClientConfig sends it as deviceKey.
		String serialMd5 = MdUtil.MD5_key(imei);
		SeuMobileUtil.setUserSerialNoMd5(context, serialMd5);
		SeuMobileAppliaction.loadUserConfig(context);
		PreferenceUtil.getInstance(context).savePersistSys("supportMutiDevice", "1");

		PreferenceUtil.getInstance(context).savePersistSys("NEED_REFRESH_INDEX", true);

		// A persisted login type always wins; only an empty one is filled from Urls.LoginType, and
		// if that matches none of the three constants, the value read is saved back unchanged.
		String loginType = PreferenceUtil.getInstance(context).queryPersistSysString("loginType");
		if (loginType == null || loginType.length() == 0) {
			if (Urls.LoginType == ConfigConstant.LoginType_normal) {
				loginType = "normal";
			} else if (Urls.LoginType == ConfigConstant.LoginType_OAuth) {
				loginType = "OAuth";
			} else if (Urls.LoginType == ConfigConstant.LoginType_WebView) {
				loginType = "WebView";
			}
			PreferenceUtil.getInstance(context).savePersistSys("loginType", loginType);
		}

		//更换为logo图片
		initLogoView(context);

		// 初始化客户端配置
		initClientConfig();

		// The one-second delay keeps the welcome layout visible while the config request runs;
		// guideRunnable then takes over.
		if (upgradeOk) {
			new Handler().postDelayed(guideRunnable, 1000);
		}

	}

	public void upgradeAdvertAgent() {
		// A persisted string of two characters or fewer, such as "{}", counts as no pending
		// upgrade.
		String jsonPass = PreferenceUtil.getInstance(context).queryPersistSysString("upgrade_json25.2");

		String content = "";
		if (jsonPass != null && jsonPass.length() > 2) {
			try {
				JSONObject obj = new JSONObject(jsonPass);
				// A JSON string that parses resets the cached check time to 0, while a missing or
				// unparsable one stamps it with the current time; sudy_version is set to "1" or
				// "0" to match.
				PreferenceUtil.getInstance(context).saveCacheSys("CheckForUpdateTime25.2", 0l);
				if (obj != null) {
					// A missing downloadUrl, newVersion or versionContent makes getString throw,
					// so the catch branch leaves Has_Upgrade_Tag false.
					downloadUrl = obj.getString("downloadUrl");
					newVersion = obj.getString("newVersion");
					content = obj.getString("versionContent");

					if (obj.has("forceUpdate")) {
						// When the key is absent, the previous value (false initially) is kept and
						// passed to the dialog.
						forceUpdate = obj.getInt("forceUpdate") == 1 ? true : false;
					}
					
					PreferenceUtil.getInstance(context).savePersistSys("sudy_version", "1");
				}

				Has_Upgrade_Tag = true;
			} catch (JSONException e) {
				Has_Upgrade_Tag = false;
				PreferenceUtil.getInstance(context).saveCacheSys("CheckForUpdateTime25.2", System.currentTimeMillis());
				PreferenceUtil.getInstance(context).savePersistSys("sudy_version", "0");
				SeuLogUtil.error(e);
			}
		} else {
			Has_Upgrade_Tag = false;
			PreferenceUtil.getInstance(context).saveCacheSys("CheckForUpdateTime25.2", System.currentTimeMillis());
			PreferenceUtil.getInstance(context).savePersistSys("sudy_version", "0");
		}

		String adJson = PreferenceUtil.getInstance(context).queryPersistSysString("ad_json");

		if (adJson != null && adJson.length() > 2) {
			try {
				JSONObject obj = new JSONObject(adJson);
				saveForAd(obj);
			} catch (JSONException e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
		}

		// An upgrade dialog takes priority; otherwise the next screen opens after 500 ms, and the
		// popup window is chosen only when saveForAd found an advert.
		if (Has_Upgrade_Tag) {
			showDialog(content);
		} else {
			if (Urls.TargetType != ConfigConstant.ClientType_Inner46 && Urls.TargetType != ConfigConstant.ClientType_fvti) {
				if (Has_Advert_Tag) {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							passToPopWindow();
						}
					}, 500);
				} else {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							passToMainActivity();
						}
					}, 500);
				}
			} else {

				// For these two client types, the popup also requires noNeedGuide1.2.8 to equal
				// "1", which passToMainActivity writes.
				String guideOver = PreferenceUtil.getInstance(context).queryPersistSysString("noNeedGuide1.2.8");
				if (Has_Advert_Tag && guideOver != null && guideOver.equals("1")) {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							passToPopWindow();
						}
					}, 500);
				} else {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							passToMainActivity();
						}
					}, 500);
				}
			}
		}
	}

	/**
	 * Filled by upgradeAdvertAgent and read later by showDialog and its confirm listener.
	 */
	private String downloadUrl = "";
	private String newVersion = "";
	private boolean forceUpdate = false;

	/**
	 * 展示对话框
	 * 
	 * @param content
	 */
	@SuppressLint("InflateParams")
	private void showDialog(String content) {
		// For example, newVersion "2.0" and content "fixes" give "最新版本：2.0\r\nfixes".
		String versionContent = "最新版本：" + newVersion + "\r\n" + content;
		AlertDialogUtil.dialog(context, new AlertDialogConfirmListener() {
			@Override
			public void onConfirm() {
				// The parent directory is created first so the file handler can write the APK into
				// it.
				String filePath = SettingManager.DIALOG_APK_PATH + "seu_mobile.apk";
				File file = new File(filePath);
				File dir = file.getParentFile();
				if (!dir.exists()) {
					dir.mkdirs();
				}
				downloadApk(downloadUrl, file);
			}

			// Skipping the upgrade routes like the no-upgrade case, but with no client-type check
			// and no delay.
			public void onCancel() {
				super.onCancel();
				if (Has_Advert_Tag) {
					passToPopWindow();
				} else {
					passToMainActivity();
				}
			}
		}, false, forceUpdate, versionContent, "新版本发布啦", "更新", "跳过");
	}

	/**
	 * A popup opens only when a stored popup id exists and its remaining-count entry is non-empty;
	 * saveForAd writes "" once the shows are used up, so that case falls through to the main flow,
	 * while a server count of 0 is stored as "0" and still opens the popup.
	 */
	private void passToPopWindow() {
		String windowId = PreferenceUtil.getInstance(context).queryPersistSysString("POPUP_WINDOW_ID");

		if (windowId.length() > 0) {
			String windowShowCount = PreferenceUtil.getInstance(context).queryPersistSysString(
					"POPUP_WINDOW_COUNT_" + windowId);
			if (windowShowCount.length() > 0) {
				Intent intent = new Intent(context, PopWindowActivity.class);
				context.startActivity(intent);
				context.finish();
			} else {
				passToMainActivity();
			}
		} else {
			passToMainActivity();
		}
	}

	/**
	 * Dispatches on the persisted result of the most recent initClientConfig call.
	 */
	public void upgradeAdvert() {
		Init_Net_Config_Tag = PreferenceUtil.getInstance(context).queryPersistSysLong("Init_Net_Config_Tag");

		if (Init_Net_Config_Tag == 1) {
			upgradeAdvertAgent();
		} else if (Init_Net_Config_Tag == 0) {
			if (!Enter_App_Tag) {
				// A pending request makes a first-time user wait behind a progress dialog until
				// the bus event arrives, while a returning user continues with the previously
				// stored configuration.
				progressDialog = CommonProgressDialog.createLoginProgressDialog(context, progressDialog);
				BusProvider.getInstance().register(this);
			} else {
				passToMainActivity();
			}
		} else {
			if (!Enter_App_Tag) {
				// A failure with no earlier successful fetch offers a retry; otherwise the
				// previously stored configuration is used.
				alertDialogLoadFaliedTip();
			} else {
				passToMainActivity();
			}
		}
	}

	// 等待中的启动在初始化配置返回后继续
	@Subscribe
	public void onInitClientConfig(InitClientConfigEvent event) {
		// Unregistering first means each registration handles exactly one event; the retry path
		// registers again before it requests. Posting to the main looper keeps the dialogs and
		// activity starts in upgradeAdvert on the UI thread, whatever thread delivered the event.
		BusProvider.getInstance().unregister(this);
		new Handler(context.getMainLooper()).post(new Runnable() {
			public void run() {
				upgradeAdvert();
			}
		});
	}

	/**
	 * The argument must be a SherlockFragmentActivity, or the cast throws ClassCastException.
	 */
	public void initLogoView(Context contex) {
		((SherlockFragmentActivity) contex).setContentView(R.layout.activity_welcome);
	}

	@SuppressLint("InflateParams")
	public void alertDialogLoadFaliedTip() {
		// Retry registers on the bus before requesting again so that the next result event reaches
		// onInitClientConfig; cancel closes the launch activity.
		AlertDialogUtil.confirm(context, new AlertDialogConfirmListener() {
			@Override
			public void onConfirm() {
				BusProvider.getInstance().register(InitUtil.this);
				initClientConfig();
			}

			public void onCancel() {
				super.onCancel();
				context.finish();
			}
		}, false, new String[] { "初始化失败,是否重试？", "", "重试" });
	}

	/**
	 * The guide screen is shown until noNeedGuide1.2.8 equals "1"; after that, launches go
	 * straight to the upgrade and advert check.
	 */
	private Runnable guideRunnable = new Runnable() {
		public void run() {
			String tag = PreferenceUtil.getInstance(context).queryPersistSysString("noNeedGuide1.2.8");

			// 如果是不需要引导页
			if (tag != null && tag.equals("1")) {
				// 直接检查升级和广告
				upgradeAdvert();
			} else {
				Intent intent = new Intent(context, GuideActivity.class);
				context.startActivity(intent);
				context.finish();
			}

		}
	};

	/**
	 * The timestamp is written only on success, so a failed request is repeated on the next
	 * launch; a success 180 minutes ago skips the request, while one 300 minutes ago sends it.
	 * When the request is skipped, Init_Net_Config_Tag keeps its last value, and upgradeAdvert
	 * acts on that directly.
	 */
	private void initClientConfig() {
		long currentTimeMillis = System.currentTimeMillis();
		long lastFetchTime = PreferenceUtil.getInstance(context).queryCacheSysLong("getDefaultDiteFromNet1.2.8");
		boolean fetchedRecently = DateUtil.isInMinutes(lastFetchTime, currentTimeMillis, 240);

		//如果已经获取过一次 那么接下来的240分钟内都不再获取
		if (!fetchedRecently) {
			AppCategoryUtil categoryUtil = new AppCategoryUtil(context, 1);
			categoryUtil.saveCategorys();
			// Marks the result as pending before the request, so upgradeAdvert waits until one of
			// the handlers writes 1 or 2.
			PreferenceUtil.getInstance(context).savePersistSys("Init_Net_Config_Tag", 0l);
			RequestParams params = new RequestParams();
			params.put("deviceKey", SeuMobileUtil.getUserSerialNoMd5(context));
			params.put("version", "1.2.8");
			params.put("clientType", "android");
			// isFirst stays 1 until one config request has succeeded.
			params.put("isFirst", Enter_App_Tag ? 0 : 1);
			params.put("os", SeuMobileUtil.getPhoneRelease());
			params.put("mobileType", SeuMobileUtil.getPhoneModel());

			String secretUpdate = PreferenceUtil.getInstance(context).queryPersistSysString("DEBUG_SECRET_UPDATE");
			// The debug flag is sent only while DEBUG_SECRET_UPDATE is "1"; onSuccess resets it to
			// "0", so it applies to a single successful response.
			if (secretUpdate.length() == 1 && secretUpdate.equals("1")) {
				params.put("isDebug", secretUpdate);
			}

			//http请求 post请求
			SeuHttpClient.getShortClient().post(Urls.URL_APP_INITCONFIG, params, new SudyJsonHttpResponseHandler() {
				public void onFinish() {
					super.onFinish();
				};

				//请求失败
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					super.onFailure(statusCode, headers, throwable, errorResponse);
					//初始化客户端配置失败
					PreferenceUtil.getInstance(context).savePersistSys("Init_Net_Config_Tag", 2l);
					InitClientConfigEvent event = new InitClientConfigEvent("ok");
					BusProvider.getInstance().post(event);

					if (progressDialog != null) {
						progressDialog.dismiss();
					}
				};

				//请求成功时调用
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					// The reset happens on every HTTP success, even when result is not "1".
					PreferenceUtil.getInstance(context).savePersistSys("DEBUG_SECRET_UPDATE", "0");
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					if (response != null) {
						try {
							String readStatus = response.getString("result");
							//存在result这个字段
							if (readStatus.equals("1")) {
								// Only result "1" counts as success, and only this branch persists
								// Enter_App_Tag and the fetch time used for the 240-minute
								// throttle.
								PreferenceUtil.getInstance(context).savePersistSys("Init_Net_Config_Tag", 1l);
								InitClientConfigEvent event = new InitClientConfigEvent("ok");
								BusProvider.getInstance().post(event);

								PreferenceUtil.getInstance(context).savePersistSys("Enter_App_Tag", true);
								PreferenceUtil.getInstance(context).saveCacheSys("getDefaultDiteFromNet1.2.8", System.currentTimeMillis());

								JSONObject data = response.getJSONObject("data");
								SeuMobileUtil.analyzeClientConfig(context, data);

							} else {
								//result不为1 记录失败原因
								SeuLogUtil.error(TAG, response.getString("reason"));
								PreferenceUtil.getInstance(context).savePersistSys("Init_Net_Config_Tag", 2l);
								InitClientConfigEvent event = new InitClientConfigEvent("ok");
								BusProvider.getInstance().post(event);

							}

						} catch (JSONException e) {
							// If getJSONObject("data") throws after the success branch has already
							// saved 1 and posted, this overwrites the tag with 2 and posts a
							// second event.
							PreferenceUtil.getInstance(context).savePersistSys("Init_Net_Config_Tag", 2l);
							InitClientConfigEvent event = new InitClientConfigEvent("ok");
							BusProvider.getInstance().post(event);

							SeuLogUtil.error(e);
						}
					} else {
						PreferenceUtil.getInstance(context).savePersistSys("Init_Net_Config_Tag", 2l);
						InitClientConfigEvent event = new InitClientConfigEvent("ok");
						BusProvider.getInstance().post(event);

					}

					super.onSuccess(statusCode, headers, response);
				};

			});
		}
	}

	public void passToMainActivity() {
		// Marks the guide as done, so later launches skip GuideActivity in guideRunnable.
		PreferenceUtil.getInstance(context).savePersistSys("noNeedGuide1.2.8", "1");

		int needGestureLock = 0;
		// A user id of 0 skips the lock check; otherwise the per-user JSON's openClose value of 1
		// selects the gesture-lock screen.
		long userId = SeuMobileUtil.getCurrentUserId();
		if (userId != 0) {
			String lockOC = PreferenceUtil.getInstance(context).queryPersistSysString("gestureLock" + userId);
			JSONObject jsonObj = null;
			if (lockOC != null && lockOC.length() > 1) {
				try {
					jsonObj = new JSONObject(lockOC);
					needGestureLock = Integer.parseInt(jsonObj.get("openClose").toString().trim());
				} catch (JSONException e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
				}
			}
		}

		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		User user = SeuMobileUtil.getCurrentUser();
		if (needGestureLock == 1) {
			// 手势解锁
			Intent intent = new Intent(context, LockLoginActivity.class);
			context.startActivity(intent);
			context.finish();
		} else {
			// 必须需要登陆，且当前用户不存在时
			if (Urls.MandatoryLogin == ConfigConstant.MandatoryLogin && user == null) {
				Intent intent = new Intent(context, LoginActivity.class);
				context.startActivity(intent);
				context.finish();
			} else {
				Intent intent = new Intent(context, MainActivity.class);
				context.startActivity(intent);
				context.finish();
			}
		}
	}

	/**
	 * Stores the remaining number of popup shows rather than the server total. For the same id
	 * with showCount 5 and 2 shows already made, it stores "3"; with 5 already made, it stores "".
	 * A new id stores the full showCount, and an object without id clears every key for the old
	 * id. Has_Advert_Tag is set before the other fields are read, so it stays true even if a later
	 * getString or getInt throws.
	 */
	private void saveForAd(JSONObject obj) {

		try {
			String oldId = PreferenceUtil.getInstance(context).queryPersistSysString("POPUP_WINDOW_ID");
			if (obj.has("id")) {
				Has_Advert_Tag = true;
				String id = obj.get("id").toString();
				String url = obj.getString("url");
				String disappearType = obj.getString("disappearType");
				int showTime = obj.getInt("showTime");
				int showCount = obj.getInt("showCount");
				String title = "";
				if (obj.has("title")) {
					title = obj.getString("title");
				}

				if (oldId.equals(id)) {
					String oldShowCount = PreferenceUtil.getInstance(context).queryPersistSysString("POPUP_WINDOW_ALREADY_COUNT_" + id);
					int alreadyCount = 0;
					if (oldShowCount != null && oldShowCount.trim().length() > 0) {
						// The already-shown count is kept as a string and is parsed only when it
						// is non-blank.
						alreadyCount = Integer.parseInt(oldShowCount);
					}
					// 如果设定的显示次数为0
					if (showCount == 0) {

						PreferenceUtil.getInstance(context).savePersistSys("POPUP_WINDOW_COUNT_" + id, "" + showCount);
					} else {
						// 如果还未达到服务器设定值
						if (alreadyCount < showCount) {
							showCount = showCount - alreadyCount;
							PreferenceUtil.getInstance(context).savePersistSys("POPUP_WINDOW_COUNT_" + id, "" + showCount);
						} else {
							PreferenceUtil.getInstance(context).savePersistSys("POPUP_WINDOW_COUNT_" + id, "");
						}
					}

				} else {
					PreferenceUtil.getInstance(context).savePersistSys("POPUP_WINDOW_COUNT_" + id, "" + showCount);
				}

				PreferenceUtil.getInstance(context).savePersistSys("POPUP_WINDOW_ID", id);
				PreferenceUtil.getInstance(context).savePersistSys("POPUP_WINDOW_URL_" + id, url);
				PreferenceUtil.getInstance(context).savePersistSys("POPUP_WINDOW_TYPE_" + id, disappearType);
				PreferenceUtil.getInstance(context).savePersistSys("POPUP_WINDOW_TIME_" + id, "" + showTime);
				PreferenceUtil.getInstance(context).savePersistSys("POPUP_WINDOW_TITLE_" + id, "" + title);

			} else {
				if (oldId.length() > 0) {
					PreferenceUtil.getInstance(context).savePersistSys("POPUP_WINDOW_ID", "");
					PreferenceUtil.getInstance(context).savePersistSys("POPUP_WINDOW_URL_" + oldId, "");
					PreferenceUtil.getInstance(context).savePersistSys("POPUP_WINDOW_TYPE_" + oldId, "");
					PreferenceUtil.getInstance(context).savePersistSys("POPUP_WINDOW_TIME_" + oldId, "");
					PreferenceUtil.getInstance(context).savePersistSys("POPUP_WINDOW_COUNT_" + oldId, "");

					PreferenceUtil.getInstance(context).savePersistSys("POPUP_WINDOW_TITLE_" + oldId, "");
					PreferenceUtil.getInstance(context).savePersistSys("POPUP_WINDOW_ALREADY_COUNT_" + oldId, "");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}

	/**
	 * Starts the request first and then builds the progress dialog; the callbacks reach the dialog
	 * through the field. Success opens the downloaded APK without finishing the launch activity,
	 * while failure or cancel continues through passToPopWindow.
	 */
	private void downloadApk(String url, File file) {
		RequestParams reqParams = new RequestParams();

		final RequestHandle handle = SeuHttpClient.getClient().get(url, reqParams, new SudyFileHttpResponseHandler(file) {
			@Override
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			public void onProgress(int bytesWritten, int totalSize) {
				// 判断下载进度
				progressDialog.setProgressNumberFormat("%1d kb/%2d kb");

				// 安装包总大小
				progressDialog.setMax(totalSize / 1024);

				Log.e("test", "安装包大小totalSize：" + totalSize / 1024 + "kb");
				// 已下载大小
				progressDialog.setProgress(bytesWritten / 1024);
				Log.e("test", "安装包大小bytesWritten：" + bytesWritten / 1024 + "kb");

				super.onProgress(bytesWritten, totalSize);
			}

			@Override
			// result 为下载的安装包文件
			public void onSuccess(int statusCode, Header[] arg1, File result) {
				// 当文件收到以后，停止进度条
				progressDialog.dismiss();

				if (result.exists()) {
					// sudy_version returns to "0" once the package is handed to the installer.
					PreferenceUtil.getInstance(context).savePersistSys("sudy_version", "0");
					FileUtil.openApk(context, result);
				}
			}

			@Override
			public void onFailure(int code, Header[] arg1, Throwable arg2, File arg3) {
				progressDialog.dismiss();
				passToPopWindow();
			}

		});
		// 弹出进度的对话框
		progressDialog = new ProgressDialog(context);
		// 设置最大值，100
		progressDialog.setMax(100);
		// 水平进度条
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

		progressDialog.setMessage(context.getResources().getString(R.string.download_tips));
		// 显示确定的下载进度
		progressDialog.setIndeterminate(false);
		// Back press cancels the dialog, which aborts the download through the handle and
		// continues startup, while touches outside the dialog are ignored.
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface arg0) {
				SeuHttpClient.getClient().cancel(handle);
				passToPopWindow();

			}
		});
		progressDialog.show();
	}

	// 进度条对话框
	private ProgressDialog progressDialog = null;

}
