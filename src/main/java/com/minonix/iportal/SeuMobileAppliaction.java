/*
 * Sets up the whole app process when it is created and reacts as the app moves between foreground
 * and background. Push registration, skin loading and a crash handler run in every process; the
 * heavier init() runs only in the main process. A started-activity counter, mFinalCount, drives
 * the XMPP link: the first start after all activities stopped reconnects a logged-in user, and the
 * last stop disconnects and may set a launcher badge. init() brings up image loading, push
 * commands, XMPP, cookie cleanup, the built-in HTTP service, login state, JPush and Urls, in that
 * order. loadUserConfig builds a per-role table of profile-field edit rights and stores it as
 * JSON.
 */
package com.minonix.iportal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import cn.feng.skin.manager.loader.SkinManager;
import cn.jpush.android.api.JPushInterface;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LRULimitedMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.minonix.iportal.service.LoginService;
import com.minonix.iportal.service.httpserver.HttpService;
import com.minonix.iportal.service.httpserver.SimpleServer;
import com.minonix.iportal.service.pushcmd.RegisterPushCmd;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.util.ChatOperationUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.util.constant.ConfigConstant;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class SeuMobileAppliaction extends MultiDexApplication {

	// 已启动（可见）的Activity数量，用于判断前后台切换
	public static int mFinalCount = 0;

	public static boolean indexAppEdit = false;// 是否编辑首页微应用

	public static boolean genAppEdit = false;
	public static boolean cleanMircroApp = false;

	@Override
	public void onCreate() {
		super.onCreate();
		// The hidden-API warning dialog exists only from Android 9 onward, so the reflection is
		// attempted only there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			closeAndroidPDialog();
		}
		// Stores the application context in SeuMobileUtil before the other SeuMobileUtil calls in
		// this method run.
		SeuMobileUtil.setContext(getApplicationContext());
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(getApplicationContext());
		String processName = SeuMobileUtil.getProcessName();
		// Secondary processes are named "package:suffix", so a name with no colon marks the main
		// process. A null name skips init entirely.
		if (processName != null && processName.indexOf(":") == -1) {
			//只在主进程执行
			init(this);
		}
		//注册push服务
		if (SeuMobileUtil.shouldInit()) { 
            try {
                // If metaData or either key is missing, the resulting NullPointerException lands
                // in the catch below. Push registration is then skipped and startup goes on.
                ApplicationInfo appInfo = this.getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA); 
                if(appInfo!=null) {
                	String APP_ID = appInfo.metaData.get("MIPUSH_APPID").toString();
                    String APP_KEY = appInfo.metaData.get("MIPUSH_APPKEY").toString();
                    MiPushClient.registerPush(this, APP_ID, APP_KEY);
                    // The alias is the user's serial number in hashed form, the same value
                    // startJPush uses as its JPush alias.
                    String serial = SeuMobileUtil.getUserSerialNoMd5(this);
                    MiPushClient.setAlias(this, serial, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
		initSkinLoader();
		registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			}
			
			@Override
			public void onActivityStarted(Activity activity) {
				// The count rises on each start and falls on each stop. When screen B starts
				// before screen A stops, it goes 1 → 2 → 1 and never reaches 0, so moving between
				// screens is not taken as going to the background.
				mFinalCount++;
				Log.e("onActivityStarted", mFinalCount + "");
				//如果mFinalCount ==1，说明是从后台到前台
				if (mFinalCount == 1){
					//说明从后台回到了前台
					if(SeuMobileUtil.getCurrentUser() != null){
						// Reconnects only when a user is logged in; otherwise there is no account
						// to connect with.
						XMPPManager.getInstance().start();
					}
					Log.d("onActivityStopped", "说明从后台回到了前台test"+mFinalCount);
				}
			}

			@Override
			public void onActivityResumed(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity){
				// A count of 0 after a stop means no activity is visible, so the app has gone to
				// the background.
				mFinalCount--;
				Log.i("onActivityStopped", mFinalCount + "");
				//说明从前台回到了后台
				if (mFinalCount == 0){
					if(SeuMobileUtil.getCurrentUser() != null){
						XMPPManager.getInstance().disconnect();
						//塞入联系人提醒消息数
						if(Urls.AppBadge == 1){
							int count = (int) ChatOperationUtil.localQueryConvCount(getApplicationContext());
							SeuMobileUtil.setBadge(activity,count,"查看详情");
							Log.e("yang", "执行顺序2");
						}
					}
					Log.d("onActivityStopped", "说明从前台回到了后台test"+mFinalCount);
				}
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
			}
		});

	}
	/**
	 * Uses reflection to mark the platform's hidden-API warning as already shown, so Android 9
	 * does not show its dialog. Each block catches its own exceptions, so a missing class or field
	 * is only printed and startup continues.
	 */
	private void closeAndroidPDialog() {
		try {
			Class<?> aClass = Class.forName("android.content.pm.PackageParser$Package");
			Constructor<?> declaredConstructor = aClass.getDeclaredConstructor(String.class);
			declaredConstructor.setAccessible(true);
		} catch (Exception e) {
			e.printStackTrace();
		}try {
			Class<?> cls = Class.forName("android.app.ActivityThread");
			Method declaredMethod = cls.getDeclaredMethod("currentActivityThread");
			declaredMethod.setAccessible(true);
			Object activityThread = declaredMethod.invoke(null);
			Field mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown");
			mHiddenApiWarningShown.setAccessible(true);
			mHiddenApiWarningShown.setBoolean(activityThread, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * init must run before load, because load reads the skin through the manager that init has
	 * just set up.
	 */
	private void initSkinLoader() {
		SkinManager.getInstance().init(this);
		SkinManager.getInstance().load();
	}

	/**
	 * Turns on JPush debug logging, starts JPush and aliases the device with the hashed user
	 * serial. It is called from init(), so it runs only in the main process.
	 */
	public static void startJPush(Context mContext) {
		JPushInterface.setDebugMode(true);
		JPushInterface.init(mContext);
		String serialNo = SeuMobileUtil.getUserSerialNoMd5(mContext);
		JPushInterface.setAlias(mContext, serialNo, null);
	}
	
	public static void init(Context context){
		Log.e("SeuMobileAppliaction", "--init-");
		// Marks this process as the main one for PreferenceUtil, before any other setup here.
		PreferenceUtil.setMainProccess(true);
		// Sets image loading to 3 threads and an LRU memory cache capped at
		// SettingManager.MEMORY_CACHE_SIZE. Disk-cache file names are MD5 hashes of the image URI.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).threadPoolSize(3).memoryCache(new LRULimitedMemoryCache(SettingManager.MEMORY_CACHE_SIZE)) // 设置缓存
				.diskCacheFileNameGenerator(new Md5FileNameGenerator()).build();
		ImageLoader.getInstance().init(config);
		RegisterPushCmd.init();
		XMPPManager.getInstance().init(context);
		// Clears expired and session cookies at startup, so web views begin without the previous
		// run's session.
		SeuMobileUtil.getCookieManager().removeExpiredCookie();
		SeuMobileUtil.getCookieManager().removeSessionCookie();
		//启动内置httpserver
		Intent intent = new Intent(context, HttpService.class);
		context.startService(intent);
		// Login authorization is cleared after the HTTP service is started, so each new main
		// process starts without stored auth.
		LoginService.getInstance().clearAuth();
		//启动jpush服务
		startJPush(context);
		
		Urls.init();
	}
	@Override
	public void onTerminate() {
		super.onTerminate();
		SeuMobileUtil.getCookieManager().removeExpiredCookie();
		SeuMobileUtil.getCookieManager().removeSessionCookie();
		XMPPManager.getInstance().disconnect();
		SimpleServer.stopServer();
	}
	/**
	 * Returns true for API 11 (Honeycomb) and everything below it.
	 */
	public static boolean smallVersionHoneycomb(){
        return android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.HONEYCOMB; 
  		  
    }
	
	/**
	 * Builds a JSON table, written with single quotes, holding one array per role: teacher,
	 * student, graduate, parents and other. Each entry gives a profile property, whether the user
	 * may edit it ("0"/"1"), a tip text, and whether its sharing setting may be changed. The table
	 * is saved under "systemConfig".
	 */
	public static void loadUserConfig(Context mContext){
		String teacherNotice = "";
		String studentOtherNotice = "";
		// Tips are filled in only for IndexCardType_NotNeed; for any other card type every tip
		// stays empty.
		if(Urls.IndexCardType == ConfigConstant.IndexCardType_NotNeed){
			teacherNotice="请进入my.portal.example->个人详细信息维护->工号->非常用信息页面中修改。联系方式默认设为了部门内公开，希望您修改为正确值并设置为全部公开（对校内教职工），有利于校内工作联系，学校也可通过短信、微信、邮件、校园移动APP等通道向您发待办提醒消息及各部门通知。";
			studentOtherNotice = "请进入my.portal.example->基本信息维护中修改。";
		}
		// canEdit starts as "1" and becomes "0" if either the card type is NotNeed or
		// NanWaiTeacher is Yes. It governs mobilePhone, Email and, in most cases, ContactTel.
		String canEdit = "1";
		if(Urls.IndexCardType == ConfigConstant.IndexCardType_NotNeed){
			canEdit = "0";
		}
		if(Urls.NanWaiTeacher == ConfigConstant.NanWaiTeacher_Yes){
			canEdit = "0";
		}
		String jsonString = "{'teacher': [{'propertyName': 'loginName','canEdit': '0','tip':'','canUpdateShare': '0'},{'propertyName': 'userName','canEdit': '0','tip':'','canUpdateShare': '0'},{'propertyName': 'Gender','canEdit': '0','tip':'" + teacherNotice + "','canUpdateShare': '1'},{'propertyName': 'mobilePhone','canEdit': '" + canEdit + "','tip':'" + teacherNotice + "','canUpdateShare': '1'},";
		if(Urls.NanWaiTeacher == ConfigConstant.NanWaiTeacher_Yes){
			// When NanWaiTeacher is Yes, the teacher ContactTel entry is forced editable ("1")
			// even though canEdit was just set to "0" for that same case.
			jsonString += "{'propertyName': 'ContactTel','canEdit': '" +  1 + "','tip':'" + teacherNotice +"','canUpdateShare': '1'},";
		}else{
			jsonString += "{'propertyName': 'ContactTel','canEdit': '" + canEdit + "','tip':'" + teacherNotice + "','canUpdateShare': '1'},";
		}
		// Field4 and selfIntro are editable for teachers regardless of configuration.
		jsonString += "{'propertyName': 'Field4','canEdit': '1','tip':'','canUpdateShare': '1'},{'propertyName':\t'selfIntro','canEdit': '1','tip':'','canUpdateShare': '1'},{'propertyName':\t'Email','canEdit': '" + canEdit + "','tip':'" + teacherNotice + "','canUpdateShare': '1'}]," ;
		
		jsonString += "'student': [{'propertyName': 'loginName','canEdit': '0','tip':'','canUpdateShare': '0'},{'propertyName': 'userName','canEdit': '0','tip':'','canUpdateShare': '0'},{'propertyName': 'Gender','canEdit': '0','tip':'"+ studentOtherNotice +"','canUpdateShare': '1'},{'propertyName': 'mobilePhone','canEdit': '" + canEdit + "','tip':'"+ studentOtherNotice +"','canUpdateShare': '1'},";
		//如果是新版,学生的寝室电话也不让个人修改
		if(Urls.IndexCardType == ConfigConstant.IndexCardType_NotNeed){
			;
		}else{
			jsonString += "{'propertyName': 'dormitoryTel','canEdit': '1','tip':'','canUpdateShare': '1'},";
		}
		if(Urls.IndexCardType == ConfigConstant.IndexCardType_Need){
			;
		}else{
			jsonString += "{'propertyName': 'dormitory','canEdit': '0','tip':'" + studentOtherNotice +"','canUpdateShare': '1'},";
		}
		// Closes the student array and opens graduate, which repeats the student dormitory rules
		// below.
		jsonString += "{'propertyName': 'selfIntro','canEdit': '1','tip':'','canUpdateShare': '1'},{'propertyName':\t'Email','canEdit': '" + canEdit + "','tip':'" + studentOtherNotice + "','canUpdateShare': '1'}], 'graduate': [{'propertyName': 'loginName','canEdit': '0','tip':'','canUpdateShare': '0'},{'propertyName': 'userName','canEdit': '0','tip':'','canUpdateShare': '0'},{'propertyName': 'Gender','canEdit': '0','tip':'" + studentOtherNotice + "','canUpdateShare': '1'},{'propertyName': 'mobilePhone','canEdit': '" + canEdit +"','tip':'" + studentOtherNotice + "','canUpdateShare': '1'},";
		
		//如果是新版,学生的寝室电话也不让个人修改
		if(Urls.IndexCardType == ConfigConstant.IndexCardType_NotNeed){
			;
		}else{
			jsonString += "{'propertyName': 'dormitoryTel','canEdit': '1','tip':'','canUpdateShare': '1'},";
		}
		if(Urls.IndexCardType == ConfigConstant.IndexCardType_Need){
			;
		}else{
			jsonString += "{'propertyName': 'dormitory','canEdit': '0','tip':'" + studentOtherNotice +"','canUpdateShare': '1'},";
		}
		// The parents entries never allow a sharing change (canUpdateShare "0"), and the other
		// role has no dormitory fields.
		jsonString += "{'propertyName': 'selfIntro','canEdit': '1','tip':'','canUpdateShare': '1'},{'propertyName':\t'Email','canEdit': '" + canEdit + "','tip':'" + studentOtherNotice + "','canUpdateShare': '1'}]," +
				" 'parents': [{'propertyName': 'loginName','canEdit': '0','tip':'','canUpdateShare': '0'},{'propertyName': 'userName','canEdit': '0','tip':'','canUpdateShare': '0'},{'propertyName': 'mobilePhone','canEdit': '" + canEdit +"','tip':'" + studentOtherNotice + "','canUpdateShare': '0'},{'propertyName': 'ContactTel','canEdit': '" + canEdit + "','tip':'" + teacherNotice + "','canUpdateShare': '0'},{'propertyName': 'Email','canEdit': '" + canEdit + "','tip':'" + studentOtherNotice + "','canUpdateShare': '0'}]," +
				" 'other': [{'propertyName': 'loginName','canEdit': '0','tip':'','canUpdateShare': '0'},{'propertyName': 'userName','canEdit': '0','tip':'','canUpdateShare': '0'},{'propertyName': 'Gender','canEdit': '0','tip':'" + studentOtherNotice + "','canUpdateShare': '1'},{'propertyName': 'mobilePhone','canEdit': '" + canEdit +"','tip':'" + studentOtherNotice + "','canUpdateShare': '1'},{'propertyName':\t'selfIntro','canEdit': '1','tip':'','canUpdateShare': '1'},{'propertyName':\t'Email','canEdit': '" + canEdit +"','tip':'" + studentOtherNotice + "','canUpdateShare': '1'}]}";
		// Stored with savePersistSys under the key "systemConfig", where the profile screens can
		// read these rules.
		PreferenceUtil.getInstance(mContext).savePersistSys("systemConfig", jsonString);
	}
}
