/*
 * Static helper hub for the portal client: it keeps the application Context, the cached logged-in
 * User and a fallback push id in static fields, and most other methods read that shared state.
 * setContext has to run before anything that uses the stored context, since those methods never
 * check it for null. The logged-in user is kept as JSON under the persistent key "login_user":
 * getCurrentUser parses it lazily into the static cache, and updateUser rewrites the JSON and
 * clears the cache. Album picture uploads chain checkLimitAndSpace, then checkFileExist, then
 * either uploadToServer or secondUploadToServer, with each request handle registered in
 * FileDownMngr under the picture id. The remaining methods cover device info, login screens,
 * signed app parameters, server config parsing, push registration, skins and launcher badges.
 */
package com.minonix.iportal.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.EditText;
import android.widget.Toast;

import cn.feng.skin.manager.listener.ILoaderListener;
import cn.feng.skin.manager.loader.SkinManager;
import cn.jpush.android.api.JPushInterface;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.IndexAdapter;
import com.minonix.iportal.LoginActivity;
import com.minonix.iportal.OauthLoginActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.app.conncat.Department;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.db.msg.group.AlbumPicture;
import com.minonix.iportal.db.msg.group.GroupAlbum;
import com.minonix.iportal.db.msg.group.GroupPicture;
import com.minonix.iportal.db.user.CurrentUser;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.NetWorkEvent;
import com.minonix.iportal.events.ProgressEvent;
import com.minonix.iportal.events.SkinChangeEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.my.AttributesItem;
import com.minonix.iportal.my.MyMainActivity;
import com.minonix.iportal.service.download.FileDownMngr;
import com.minonix.iportal.service.xmpp.ParameterMap;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.minonix.iportal.util.constant.ConfigConstant;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static except escapeCharacter, which needs an instance to be called.
 */
public class SeuMobileUtil {
    /**
     * Preference key names for the stored last-update times of several lists; this class only
     * defines the names and does not read these times itself.
     */
    public static String Site_Select_Time = "siteSelectTime";//站点选择更新时间
    public static String Article_Site_Select_Time = "articleSiteSelectTime";//快讯站点选择更新时间
    public static String Dept_Select_Time = "deptSelectTime";//部门选择更新时间
    public static String Rss_Column_Time = "rssColumnTime";//rss列表更新时间
    public static String Rss_Main_Column_Time = "rssMainColumnTime";//快讯主栏目更新时间
    public static String Navigation_Rss_Column_Time = "navigationRssTime";
    public static String Column_Time = "columnTime";//新闻栏目更新时间
    public static String HomePage_Time = "homePageTime";//主页面更新时间

    /**
     * Key name under which a password value is stored; this class does not read or write it.
     */
    public static String USER_PASSWORD = "USER_PASSWORD";

    /**
     * Key names for flags that say whether data must be fetched from the network again and whether
     * binding or the contact list is being loaded for the first time.
     */
    public static String isNeedGetNet = "isNeedGetNet";//是否需要网络获取信息
    public static String isComNeedGetNet = "isComNeedGetNet";//ation是否需要网络获取信息
    public static String phoneBindState = "phoneBindState";//判断是否是第一次绑定成功

    public static String isOncommDay = "isOncommDay";//通讯列表是否是第一次加载

    /**
     * ACTION_JPUSHID is the action the receiver registered in setContext listens for. Its Intent
     * carries the id as the "jpushId" string extra.
     */
    public static final String ACTION_LOGIN = "com.minonix.iportal.util.SeuMobileUtil_login";
    public static final String ACTION_JPUSHID = "com.minonix.iportal.util.SeuMobileUtil_jpushId";
    /**
     * Set by setContext and read by most methods here without a null check, so it must be set
     * before them.
     */
    private static Context context;
    /**
     * In-memory cache of the parsed login user. parseUser fills it, and clearCurrentUser and any
     * failed parse reset it to null.
     */
    private static User user;

    /**
     * Built on the first getCookieManager call. setContext resets it to null so that the next call
     * rebuilds it against the new context.
     */
    private static CookieManager cookieManager;
    /**
     * Push id received by broadcast, used by getJpushId only when the SDK itself reports none.
     */
    private static String jpushId;
    public static final String CHAT_ID = "CHAT";
    /**
     * Shared target box ("b:" plus a box id) that checkLimitAndSpace and the three-argument
     * checkFileExist read. The album checkFileExist sets it before each step.
     */
    public static String boxId = "";
    /**
     * Cache-flag keys that regApns and regMiApns set after a successful registration, so
     * registration is sent only once.
     */
    public static String REG_STATE_JPUSH = "REG_STATE_JPUSH_";
    public static String REG_STATE_MIPUSH = "REG_STATE_MIPUSH";

    /**
     * Finds this process by its pid among the running app processes and returns its name, or null
     * when no entry has that pid.
     */
    public static String getProcessName() {
        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        return null;
    }

    /**
     * True only when this pid's process name equals the package name, which is the name Android
     * gives an app's default process. A separately named process, or no entry for this pid, gives
     * false, so callers can run one-time setup only in the main process.
     */
    public static boolean shouldInit() {
        ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = context.getPackageName();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each call stores the context, drops the cookie manager so it is rebuilt, and registers a new
     * receiver. No receiver is unregistered here, so repeated calls leave several receivers
     * active.
     */
    public static void setContext(Context cont) {
        context = cont;
        cookieManager = null;
        IntentFilter filter = new IntentFilter();
        filter.addAction(SeuMobileUtil.ACTION_JPUSHID);
        BroadcastReceiver jpushIdReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context arg0, Intent intent) {
                String action = intent.getAction();
                // Only ACTION_JPUSHID broadcasts are handled. The extra may be null, in which case
                // the fallback id is cleared.
                if (SeuMobileUtil.ACTION_JPUSHID.equals(action)) {
                    String jpushId = intent.getStringExtra("jpushId");
                    SeuMobileUtil.setJpushId(jpushId);
                }
            }
        };
        // From API 33 (TIRAMISU) onward a receiver registered at run time must state whether it is
        // exported. RECEIVER_NOT_EXPORTED limits it to broadcasts sent from within this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(jpushIdReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(jpushIdReceiver, filter);
        }
    }

    public static Context getContext() {
        return context;
    }

    public static String getJpushId() {
        // Prefers the registration id the JPush SDK reports. A null or empty id falls back to the
        // id received by broadcast, which may itself be null.
        String id = JPushInterface.getRegistrationID(context);
        if (id == null || id.length() <= 0) {
            id = jpushId;
        }
        return id;
    }

    public static void setJpushId(String jpushId) {
        SeuMobileUtil.jpushId = jpushId;
    }


    public static interface CheckFileExistListener {
        public void doUpload();

        public void doSecondUpload(String id);
    }

    public static int getLoginType(Context ct) {//获得当前的登录方式，0正常，1oauth
        // The value comes from the "loginType" key that analyzeClientConfig saves from the server
        // config. "OAuth" and "WebView" map to 1, and anything else, including null, maps to 0.
        // preIntent and backToLoginActivity use 1 to choose OauthLoginActivity.
        String loginType = PreferenceUtil.getInstance(ct).queryPersistSysString("loginType");
        if ("OAuth".equals(loginType) || "WebView".equals(loginType)) {
            return 1;
        }
        return 0;
    }

    public static String handleTitle(int length, String title) {
        // The title is cut only when it is longer than length, and "..." is then appended. For
        // example, length 5 and "Campus News" give "Campu...", while a null title is returned as
        // is.
        if (title != null && title.length() > length)
            return title.substring(0, length) + "...";
        return title;
    }

    //获取手机型号，如CANTATA
    public static String getPhoneModel() {
        return Build.MODEL;
    }

    //获取手机版本，如4.2
    public static String getPhoneRelease() {
        return "android" + Build.VERSION.RELEASE;
    }

    //获取手机CPU指令集 如armeabi-v7a
    public static String getPhoneCpu() {
        return Build.CPU_ABI;
    }

    /**
     * Runs the getprop shell command with propName appended and returns all of its output. It
     * returns null when the process cannot be started or reading it fails.
     */
    public static String getSystemProperties(final String propName) {
        StringBuilder propSb = new StringBuilder();
        BufferedReader input = null;
        try {
            Process p = Runtime.getRuntime().exec("getprop " + propName);
            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            String line = "";
            while ((line = input.readLine()) != null) {
                // Each line read gets "\r\n" appended, so even a single-value property comes back
                // with a trailing "\r\n".
                propSb.append(line).append("\r\n");
            }
        } catch (IOException ex) {
            SeuLogUtil.error(ex);
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    SeuLogUtil.error(e);
                }
            }
        }
        return propSb.toString();
    }

    /**
     * Same command as getSystemProperties, but only the first output line is kept, without its
     * line terminator. The result is null on an IOException or when the command prints nothing.
     */
    public static String getSystemProperty(final String propName) {
        String result = null;
        BufferedReader input = null;
        try {
            Process p = Runtime.getRuntime().exec("getprop " + propName);
            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            result = input.readLine();
            input.close();
        } catch (IOException ex) {
            SeuLogUtil.error(ex);
            result = null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    SeuLogUtil.error(e);
                }
            }
        }
        return result;
    }

    //获取sd卡根目录路径，sd卡不存在时返回null
    public static String getSDPath() {
        File sdDir = null;
        // Only the MEDIA_MOUNTED state counts as present, so storage mounted read-only also gives
        // null.
        boolean sdCardExist = Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
        if (sdCardExist) {
            sdDir = Environment.getExternalStorageDirectory();// 获取跟目录
        }
        return sdDir == null ? null : sdDir.toString();

    }

    public static String getUserSerialNoMd5(Context ctx) {
        // Returns the value saved by setUserSerialNoMd5, or "" when nothing is stored, so callers
        // never get null from here.
        String mobileId = PreferenceUtil.getInstance(ctx).queryPersistSysString("USER_SERIAL_NUMBER_MD5");
        if (mobileId == null || "".equals(mobileId)) {
            mobileId = "";
        }
        return mobileId;
    }

    //获取用户的设备号，如果为空就按自己的逻辑产生一个，并保存
    public static String getUserSerialNo(Context ctx) {
        // Once a value exists under USER_SERIAL_NUMBER it is returned directly, so the id stays
        // the same across launches.
        String mobileId = PreferenceUtil.getInstance(ctx).queryPersistSysString("USER_SERIAL_NUMBER");
        if (mobileId == null || mobileId.length() == 0) {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                try {
                    // A device id from telephony gets a "0" prefix, for example "0" plus the
                    // reported id. A null device id becomes the bare "0". A SecurityException
                    // leaves the stored value unchanged.
                    mobileId = tm.getDeviceId() == null ? "0" : "0" + tm.getDeviceId();
                } catch (SecurityException e) {
                    // Android 10 and later (or no phone permission): no device id, the UUID below
                    SeuLogUtil.error(e);
                }
            }
            // Length 1 is the bare "0" produced from a null device id, so that case also gets a
            // random id: "0" followed by a 36-character UUID, 37 characters in all.
            if (mobileId.length() == 0 || mobileId.length() == 1) {                          // 设备号为空时自动产生一个
                mobileId = "0" + UUID.randomUUID().toString();
            }
            // The id is saved however it was produced, so every later call takes the early return
            // above.
            PreferenceUtil.getInstance(ctx).savePersistSys("USER_SERIAL_NUMBER", mobileId);
        }
        return mobileId;
    }

    public static void setUserSerialNoMd5(Context ctx, String mobileId) {
        PreferenceUtil.getInstance(ctx).savePersistSys("USER_SERIAL_NUMBER_MD5", mobileId);
    }


    public static CookieManager getCookieManager() {
        // The sync manager is created from the stored context before the CookieManager singleton
        // is taken, so setContext must already have run.
        if (cookieManager == null) {
            CookieSyncManager.createInstance(context);
            cookieManager = CookieManager.getInstance();
        }
        return cookieManager;
    }

    //获取当前是否登录
    public static boolean hasLogin(Context ct) {
        try {
            // Login state comes from the CurrentUser table holding at least one row, not from the
            // cached User. A database error counts as logged out.
            Dao<CurrentUser, Long> dao = DBHelper.getInstance(ct).getCurrentUserDao();
            return dao.countOf() > 0;
        } catch (SQLException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        return false;
    }

    public static void clearCurrentUser() {
        // Only the in-memory copy is dropped. The "login_user" JSON stays stored, so the next
        // getCurrentUser parses it again.
        user = null;
    }

    private static User getCurrentUser(Context context) {
        User user = null;
        // On a cache miss, parseUser both returns the user and stores it in the cache, so the JSON
        // is parsed once until the cache is cleared. Missing or unparsable JSON returns null and
        // is read again on every call.
        if (SeuMobileUtil.user == null) {
            String json = PreferenceUtil.getInstance(context).queryPersistSysString("login_user");
            user = parseUser(json);
        } else {
            user = SeuMobileUtil.user;
        }
        return user;
    }

    public static User getCurrentUser() {
        // Uses the context stored by setContext.
        return getCurrentUser(context);
    }

    public static long getCurrentUserId() {
        // Returns 0 when there is no current user.
        long userId = 0;
        User user = getCurrentUser();
        if (user != null) {
            userId = user.getId();
        }
        return userId;
    }

    public static long getOrgId() {
        // The org id is the first department id taken from the login JSON by parseUser. It is 0
        // when there is no user or the JSON had no departmentId.
        long orgId = 0;
        User user = getCurrentUser();
        if (user != null) {
            orgId = user.getOrgId();
        }
        return orgId;
    }

    public static String getCurrentLoginName() {
        // Returns an empty string, not null, when no user is logged in.
        String loginName = "";
        User user = getCurrentUser();
        if (user != null) {
            loginName = user.getLoginName();
        }
        return loginName;
    }

    /**
     * Parses the login JSON and, on success, stores the result in the static user cache. Returns
     * null for null or empty input and on any exception; on an exception the cache is cleared too,
     * so no partly filled User stays in it.
     */
    public static User parseUser(String json) {
        User user = null;
        if (json == null || "".equals(json))
            return user;
        try {
            // getLong and getString throw JSONException for a missing key, so userId, username,
            // loginName, uxid, hasPhoto, sex and device are all required. A missing one ends in
            // the catch below, which clears the cache.
            JSONObject obj = new JSONObject(json);
            SeuMobileUtil.user = new User();
            SeuMobileUtil.user.setId(obj.getLong("userId"));
            SeuMobileUtil.user.setUserName(obj.getString("username"));
            SeuMobileUtil.user.setLoginName(obj.getString("loginName"));
            SeuMobileUtil.user.setUxid(obj.getString("uxid"));
            // An empty uxid falls back to the numeric id as text. For example, user id 1024 gives
            // uxid "1024".
            if (SeuMobileUtil.user.getUxid() == null || SeuMobileUtil.user.getUxid().equals("")) {
                SeuMobileUtil.user.setUxid(SeuMobileUtil.user.getId() + "");
            }
            // hasPhoto is true only for the exact string "1". Any other value, such as "true",
            // gives false.
            SeuMobileUtil.user.setHasPhoto(obj.getString("hasPhoto").equals("1") ? true : false);
            SeuMobileUtil.user.setActivated(true);
            if (obj.has("departmentId")) {
                String departmentIds = obj.getString("departmentId");
                // departmentId may list several ids separated by commas, and only the first is
                // kept. For example, " 12,34" trims to "12,34" and gives orgId 12. A first entry
                // that is not a number throws NumberFormatException, which the catch below handles
                // by clearing the user.
                long orgId = Long.parseLong(departmentIds.trim().split("\\,")[0]);
                SeuMobileUtil.user.setOrgId(orgId);
            }

            SeuMobileUtil.user.setSex(obj.getString("sex"));
            String device = obj.getString("device");
            SeuMobileUtil.user.setDevice(device);

            // When the JSON has no device, the saved device MD5 is used instead. If that is empty
            // too, the stored login JSON is blanked, the cache is cleared and null is returned, so
            // getCurrentUser then reports no user.
            if (StringUtil.isEmpty(device)) {
                String p_device = SeuMobileUtil.getUserSerialNoMd5(context);
                if (StringUtil.isEmpty(p_device)) {
                    SeuMobileUtil.updateUser("");
                    SeuMobileUtil.user = null;
                    return user;
                } else {
                    SeuMobileUtil.user.setDevice(p_device);
                }
            }
            //设置身份
            if (obj.has("identity")) {
                // An empty identity string counts as 0. An identity that is not a number throws
                // and clears the cached user.
                SeuMobileUtil.user.setIdentity(
                        Integer.parseInt(obj.getString("identity").length() > 0 ? obj.getString("identity") : "0"));
            }

            if (obj.has("groups")) {
                SeuMobileUtil.user.setGroups(obj.getString("groups"));
            }

        } catch (Exception e) {
            SeuLogUtil.error(e);
            SeuMobileUtil.user = null;
            return user;
        }
        // This line is reached only when every step above succeeded, so a non-null result is
        // always fully filled.
        user = SeuMobileUtil.user;

        return user;
    }

    public static void updateUser(String key, Object value) {
        // Patches one key in the stored login JSON and clears the cache so the next read parses
        // the new JSON. When no JSON is stored, for example before login, nothing happens.
        String userJson = PreferenceUtil.getInstance(context).queryPersistSysString("login_user");
        if (userJson != null && userJson.length() > 0) {
            try {
                JSONObject obj = new JSONObject(userJson);
                obj.put(key, value);
                clearCurrentUser();
                PreferenceUtil.getInstance(context).savePersistSys("login_user", obj.toString());
                updateUser(obj.toString());
            } catch (JSONException e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
        }
    }

    public static void updateUser(String value) {
        // Replaces the stored login JSON without clearing the cache, so an already cached user
        // stays in memory until clearCurrentUser. parseUser passes "" here to drop the stored
        // login.
        PreferenceUtil.getInstance(context).savePersistSys("login_user", value);
    }

    public static void startLoginActivity(Context ctx) {
        // The target screen depends on the stored login type, and the Intent is built from the
        // stored context. Only the start goes through ctx.
        Intent intent = preIntent();
        ctx.startActivity(intent);
    }

    public static void startLoginActivityForResult(Activity activity) {
        // Request code 3002 is shared by the Activity and fragment variants, while the dialog
        // variant below uses 3045, so a result handler can tell the two cases apart.
        startLoginActivityForResult(activity, 3002);
    }

    public static void startLoginActivityForResult(SherlockFragment fragment) {
        startLoginActivityForResult(fragment, 3002);
    }

    public static void startLoginActivityForResultToDialog(Activity activity) {
        startLoginActivityForResult(activity, 3045);
    }

    public static void startLoginActivityForResult(Activity activity, int requestCode) {
        Intent intent = preIntent();
        activity.startActivityForResult(intent, requestCode);
    }

    private static void startLoginActivityForResult(SherlockFragment fragment, int requestCode) {
        Intent intent = preIntent();
        // Starting from the fragment delivers the result to the fragment's own onActivityResult.
        fragment.startActivityForResult(intent, requestCode);
    }

    private static Intent preIntent() {
        // Login type 1 opens OauthLoginActivity, and any other type opens LoginActivity. Unlike
        // backToLoginActivity, no "toClass" extra is added.
        Intent intent;
        if (getLoginType(context) == 1) {
            intent = new Intent(context, OauthLoginActivity.class);
        } else {
            intent = new Intent(context, LoginActivity.class);
        }
        return intent;
    }

    public static boolean isIntentAvailable(Context context, Intent intent) {
        // True when at least one activity can handle the intent. Checking this first lets callers
        // avoid an ActivityNotFoundException from startActivity.
        final PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list =
                packageManager.queryIntentActivities(intent,
                        PackageManager.GET_ACTIVITIES);
        return list != null && list.size() > 0;
    }

    public static void backToLoginActivity(Context ct) {
        // Does nothing while a user can be read from the cache or the stored JSON. Otherwise it
        // opens the login screen for the stored type, with the "toClass" extra set to
        // MyMainActivity's class name.
        if (getCurrentUser() == null) {
            if (getLoginType(ct) == 1) {
                Intent intent = new Intent(ct, OauthLoginActivity.class);
                intent.putExtra("toClass", MyMainActivity.class.getName());
                ct.startActivity(intent);
            } else {
                Intent intent = new Intent(ct, LoginActivity.class);
                intent.putExtra("toClass", MyMainActivity.class.getName());
                ct.startActivity(intent);
            }
        }
    }


    /**
     * 获取屏幕大小
     */
    public static String getScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Returns width by height in pixels for the current orientation, for example "1080*2340".
        return dm.widthPixels + "*" + dm.heightPixels;
    }

    public static int getScreenWidth(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }


    public static int getIndexAppCols(Context context) {
        // Converts the screen width to dp, reserves 20 dp, and fits one 75 dp column in the rest,
        // rounding down. For example, if the width is 360 dp, then (360 - 20) / 75 gives 4
        // columns.
        int width = getScreenWidth(context);
        int widthDp = UICommonUtil.px2dp(context, width);
        return (widthDp - 20) / 75;
    }

    public static int getIndexAppRows(Context context) {
        // Row count comes from "indexAppRows", which analyzeClientConfig writes only when it is
        // not yet set. The default is 2 when nothing is stored, and a stored value that is not a
        // number throws NumberFormatException.
        String indexAppRowsStr = PreferenceUtil.getInstance(context).queryPersistSysString("indexAppRows");
        if (indexAppRowsStr == null || indexAppRowsStr.equals("")) {
            return 2;
        } else {
            return Integer.parseInt(indexAppRowsStr);
        }
    }

    public static int getIndexAppTotal(Context context) {
        // Rows times columns, for example 2 rows and 4 columns give 8 slots.
        return getIndexAppRows(context) * getIndexAppCols(context);
    }

    /**
     * 获取屏幕分辨率密度
     */
    public static String getScreenDpi() {
        // density is the ratio to the 160 dpi baseline, so density 2.75 gives "440" and 1.5 gives
        // "240". The int cast truncates any fraction.
        float density = context.getResources().getDisplayMetrics().density;
        return String.valueOf((int) (160 * density));
    }

    //第一次要添加两个数据到表中
    public static void initChatAndConv(Context ctx) {
        // Seeds a system conversation with id -1 and its first chat with id "-1", once per
        // install. The flag is saved before the inserts, so a database failure is not retried on
        // later calls.
        boolean isFirstInitChatAndConv = PreferenceUtil.getInstance(ctx).queryPersistSysBoolean("isFirstInitChatAndConv");
        // The empty branch is the skip path: seeding was already done, or the build settings
        // TargetType hhu or AppBadge 1 apply.
        if (isFirstInitChatAndConv || Urls.TargetType == ConfigConstant.ClientType_hhu || Urls.AppBadge == 1) {
        } else {
            PreferenceUtil.getInstance(ctx).savePersistSys("isFirstInitChatAndConv", true);
            try {
                Dao<Chat, String> chatDao = DBHelper.getInstance(ctx).getChatDao();
                Dao<Conversation, Long> convDao = DBHelper.getInstance(ctx).getConversationDao();

                // Looks up the fixed id first, so an existing row is never overwritten.
                Conversation conv = convDao.queryForId(-1L);
                if (conv == null) {
                    Conversation conv1 = new Conversation();
                    conv1.setId(-1L);
                    // The welcome text comes from the first matching build setting. A
                    // NanWaiTeacher build then replaces whatever was chosen.
                    if (Urls.IndexCardType == ConfigConstant.IndexCardType_NotNeed) {
                        conv1.setMsgContent("欢迎使用示例学院官方移动门户！");
                    } else if (Urls.NeedMsg == ConfigConstant.NeedMsg_AdressBook) {
                        conv1.setMsgContent("欢迎使用消息通知！");
                    } else if (Urls.TargetType == ConfigConstant.ClientType_suda) {
                        conv1.setMsgContent("您好，欢迎使用“掌上校园”APP");
                    } else {
                        conv1.setMsgContent("欢迎使用即时消息！");
                    }
                    if (Urls.NanWaiTeacher == ConfigConstant.NanWaiTeacher_Yes) {
                        conv1.setMsgContent("欢迎使用示例中学移动APP");
                    }
                    // Ids carry a prefix: "u:" for the user and "b:0" for the system target. With
                    // no logged-in user the user id is "u:0".
                    conv1.setUserId("u:" + SeuMobileUtil.getCurrentUserId());
                    conv1.setTargetId("b:0");
                    conv1.setIsTroubleFree(0);
                    conv1.setTimeStamp(System.currentTimeMillis());
                    conv1.setMsgTimeStamp(System.currentTimeMillis());
                    conv1.setTargetName("系统消息");
                    // Starts with one unread item, the welcome chat created below.
                    conv1.setUnReadCount(1);
                    convDao.createOrUpdate(conv1);
                }


                // The chat key is the string "-1", matching the String key type of the chat DAO.
                Chat chat = chatDao.queryForId("-1");
                if (chat == null) {
                    Chat chat1 = new Chat();
                    chat1.setId("-1");
                    chat1.setMessageType(0);
                    chat1.setImReadtype("0");
                    chat1.setImUnReadStyle("app");
                    chat1.setInOut(0);
                    chat1.setTimeStamp(System.currentTimeMillis());
                    chat1.setChatterId("b:0");
                    chat1.setMyId("u:" + SeuMobileUtil.getCurrentUserId());
                    chat1.setBusinessType(1);
                    chat1.setContentType(20);
                    // Same precedence as for the conversation, plus one more branch for several
                    // TargetType values or SendMsg turned off. After the chain, NanWaiTeacher and
                    // then Inner49 can each replace the text, so Inner49 wins when both apply.
                    if (Urls.IndexCardType == ConfigConstant.IndexCardType_NotNeed) {
                        chat1.setContent("<html><decoration bubble=\"false\" showBorder=\"true\" borderCorner=\"arc\" bgColor=\"#FF000000\" />"
                                + "欢迎使用示例学院官方移动门户，在这里您可以使用教务、办公、校园资讯等各类方便快捷的服务，让您的校园生活更简单，更舒心。在使用过程中有任何疑问和建议，欢迎拨打咨询电话000-00000000。</html>");
                    } else if (Urls.NeedMsg == ConfigConstant.NeedMsg_AdressBook) {
                        chat1.setContent("<html><decoration bubble=\"false\" showBorder=\"true\" borderCorner=\"arc\" bgColor=\"#FF000000\" />"
                                + "欢迎登陆手机客户端！您现在可以收到学校重要通知消息啦！"
                                + "</html>");
                    } else if (Urls.TargetType == ConfigConstant.ClientType_suda) {
                        chat1.setContent("<html><decoration bubble=\"false\" showBorder=\"true\" borderCorner=\"arc\" bgColor=\"#FF000000\" />" +
                                "您好，欢迎使用“掌上校园”APP！</html>");
                    } else if (Urls.TargetType == ConfigConstant.ClientType_ldxy || Urls.TargetType == ConfigConstant.ClientType_shtvu || Urls.TargetType == ConfigConstant.ClientType_bidcenter || Urls.SendMsg == ConfigConstant.SendMsg_NotNeed) {
                        chat1.setContent("<html><decoration bubble=\"false\" showBorder=\"true\" borderCorner=\"arc\" bgColor=\"#FF000000\" />"
                                + "欢迎使用即时消息！</html>");

                    } else {
                        chat1.setContent("<html><decoration bubble=\"false\" showBorder=\"true\" borderCorner=\"arc\" bgColor=\"#FF000000\" />"
                                + "欢迎使用即时消息！您可以和通讯录中的联系人聊天了！如果对方设置了不接收陌生人消息，您需先申请加为好友，对方同意后就可以开心畅聊了。</html>");
                    }
                    if (Urls.NanWaiTeacher == ConfigConstant.NanWaiTeacher_Yes) {
                        chat1.setContent("<html><decoration bubble=\"false\" showBorder=\"true\" borderCorner=\"arc\" bgColor=\"#FF000000\" />"
                                + "欢迎使用示例中学移动APP，这里有便捷的交流方式、多样的办公应用，我们将为您带来全新高效的办公体验，快来试试吧！</html>");
                    }
                    if (Urls.TargetType == ConfigConstant.ClientType_Inner49) {
                        chat1.setContent("<html><decoration bubble=\"false\" showBorder=\"true\" borderCorner=\"arc\" bgColor=\"#FF000000\" />"
                                + "欢迎使用示例集团移动门户，它提供公司内部及相关单位组织架构和人员的通讯录功能，并可实时查看最新的新闻资讯、日常待办、工程待办、及各类管理信息，让工程管理更方便更快捷……</html>");
                    }

                    chatDao.createOrUpdate(chat1);
                }

            } catch (SQLException e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
        }
    }


    /**
     * Turns a fixed set of numeric HTML entities into their characters and trims the result. The
     * spacing entities become plain spaces. A null str throws. The &#38; replacement runs after
     * &#60; and &#62;, so "&#38;#60;" becomes "&#60;", not "<".
     */
    public String escapeCharacter(String str) {
        // replaceAll treats its first argument as a regular expression. These entity strings
        // contain only '&', '#', digits and ';', none of which is special in a regex, so they
        // match literally.
        str = str.replaceAll("&#8194;", " ");
        str = str.replaceAll("&#8195;", " ");
        str = str.replaceAll("&#160;", " ");
        str = str.replaceAll("&#60;", "<");
        str = str.replaceAll("&#62;", ">");
        str = str.replaceAll("&#38;", "&");
        str = str.replaceAll("&#34;", "\"");
        str = str.replaceAll("&#169;", "©");
        str = str.replaceAll("&#174;", "®");
        str = str.replaceAll("&#8482;", "™");
        str = str.replaceAll("&#215;", "×");
        str = str.replaceAll("&#247;", "÷");
        str = str.replaceAll("&#8226;", "•");

        return str.trim();
    }

    public static String getCurrentActivityClassPath() {
        // Reads the top activity of the most recent task. Since API 21, getRunningTasks reports
        // only the caller's own tasks, so the result is an activity of this app, or null when
        // there is no task or no top activity.
        ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        ActivityManager.RunningTaskInfo cinfo = null;
        if (tasks != null && tasks.size() > 0) {
            cinfo = tasks.get(0);
        }
        ComponentName component = null;
        if (cinfo != null) {
            component = cinfo.topActivity;
        }

        String componentName = null;
        if (component != null) {
            componentName = component.getClassName();
        }
        return componentName;
    }

    public static void startSecurity(Context context) {
        try {
            // Tries to open a vendor security app's auto-start settings page for this package. On
            // devices without that activity the ActivityNotFoundException is swallowed and nothing
            // is shown.
            Intent localIntent = new Intent("miui.intent.action.OP_AUTO_START");
            localIntent.setClassName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
            localIntent.putExtra("extra_pkgname", context.getPackageName());
            // FLAG_ACTIVITY_NEW_TASK allows the start from any Context, not only an Activity.
            localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(localIntent);
        } catch (ActivityNotFoundException e) {
        }
    }

    /**
     * 构建带签名参数的Intent
     *
     * @param ctx
     * @param app
     */
    public static Intent buildSignIntent(Context ctx, MicroApp app) {
        // With a null app, an Intent without extras is returned.
        Intent intent = new Intent();
        if (app != null) {
            User user = SeuMobileUtil.getCurrentUser();
            // Each signed key is read in turn, so a missing key ends the copy at that point.
            // Extras already put stay, and the later ones are skipped.
            JSONObject obj = SettingManager.getValidCode(ctx, app);
            if (obj != null) {

                try {
                    intent.putExtra("iportal.timestamp", obj.getString("iportal.timestamp"));
                    intent.putExtra("iportal.nonce", obj.getString("iportal.nonce"));
                    intent.putExtra("iportal.signature", obj.getString("iportal.signature"));
                    intent.putExtra("iportal.signature2", obj.getString("iportal.signature2"));
                    intent.putExtra("iportal.ip", obj.getString("iportal.ip"));
                    intent.putExtra("iportal.signature3", obj.getString("iportal.signature3"));
                    intent.putExtra("iportal.device", obj.getString("iportal.device"));
                    intent.putExtra("iportal.group", obj.getString("iportal.group"));
                } catch (JSONException e) {
                    Log.e("buildSigIntent", "buildSigIntent" + e.getMessage());
                    SeuLogUtil.error(e);
                }
            }


            // Auth types 0 and 1 add uid, uxid and uname. Type 3 also adds the proxy user name and
            // password. Type 4, or any other value, adds no identity extras. With no current user,
            // each identity extra is "".
            if (app.getAuthType() == 0 || app.getAuthType() == 1) {
                intent.putExtra("iportal.uid", user == null ? "" : user.getId() + "");
                intent.putExtra("iportal.uxid", user == null ? "" : user.getUxid());
                intent.putExtra("iportal.uname", user == null ? "" : user.getUserName());
            } else if (app.getAuthType() == 3) {
                intent.putExtra("iportal.uid", user == null ? "" : user.getId() + "");
                intent.putExtra("iportal.uxid", user == null ? "" : user.getUxid());
                intent.putExtra("iportal.uname", user == null ? "" : user.getUserName());
                intent.putExtra("iportal.proxyUid", app.getProxyUserName());
                intent.putExtra("iportal.proxyCredit", app.getProxyPassword());
            } else if (app.getAuthType() == 4) {
                // 不需要添加参数
            }

            // When chat parameters exist, all five keys must be in the map, since each value is
            // dereferenced with toString.
            if (app.getChatParams() != null) {
                Map<String, String> param = app.getChatParams();
                intent.putExtra("iportal.im.imid", param.get("iportal.im.imid").toString());
                intent.putExtra("iportal.im.recvUid", param.get("iportal.im.recvUid").toString());
                intent.putExtra("iportal.im.recvUxid", param.get("iportal.im.recvUxid").toString());
                intent.putExtra("iportal.im.recvBoxId", param.get("iportal.im.recvBoxId").toString());
                intent.putExtra("ucp_sendMsgId", param.get("ucp_sendMsgId").toString());
            }
        }
        return intent;
    }

    /**
     * 构建带签名的url参数
     *
     * @param ctx
     * @param app
     */
    public static ParameterMap buildSignUrlParam(Context ctx, MicroApp app) {
        // Builds the same keys as buildSignIntent, with the same auth-type rules and the same
        // stop-on-first-missing-key behaviour, into a ParameterMap constructed with "&". A null
        // app returns it empty.
        ParameterMap params = new ParameterMap("&");
        if (app != null) {
            User user = SeuMobileUtil.getCurrentUser();
            JSONObject obj = SettingManager.getValidCode(ctx, app);
            if (obj != null) {
                try {
                    params.putParameter("iportal.timestamp", obj.getString("iportal.timestamp"));
                    params.putParameter("iportal.nonce", obj.getString("iportal.nonce"));
                    params.putParameter("iportal.signature", obj.getString("iportal.signature"));
                    params.putParameter("iportal.signature2", obj.getString("iportal.signature2"));
                    params.putParameter("iportal.ip", obj.getString("iportal.ip"));
                    params.putParameter("iportal.signature3", obj.getString("iportal.signature3"));
                    params.putParameter("iportal.device", obj.getString("iportal.device"));
                    params.putParameter("iportal.group", obj.getString("iportal.group"));
                } catch (JSONException e) {
                    Log.e("buildSignUrlParam", "buildSignUrlParam" + e.getMessage());
                    SeuLogUtil.error(e);
                }
            }
            if (app.getAuthType() == 0 || app.getAuthType() == 1) {
                params.putParameter("iportal.uid", user == null ? "" : user.getId() + "");
                params.putParameter("iportal.uname", user == null ? "" : user.getUserName());
                params.putParameter("iportal.uxid", user == null ? "" : user.getUxid());
            } else if (app.getAuthType() == 3) {
                params.putParameter("iportal.uid", user == null ? "" : user.getId() + "");
                params.putParameter("iportal.uname", user == null ? "" : user.getUserName());
                params.putParameter("iportal.uxid", user == null ? "" : user.getUxid());
                params.putParameter("iportal.proxyUid", app.getProxyUserName());
                params.putParameter("iportal.proxyCredit", app.getProxyPassword());
            } else if (app.getAuthType() == 4) {
                // 不需要添加参数
            }

            if (app.getChatParams() != null) {
                Map<String, String> param = app.getChatParams();
                params.putParameter("iportal.im.imid", param.get("iportal.im.imid").toString());
                params.putParameter("iportal.im.recvUid", param.get("iportal.im.recvUid").toString());
                params.putParameter("iportal.im.recvUxid", param.get("iportal.im.recvUxid").toString());
                params.putParameter("iportal.im.recvBoxId", param.get("iportal.im.recvBoxId").toString());
                params.putParameter("ucp_sendMsgId", param.get("ucp_sendMsgId").toString());
            }
        }
        return params;
    }

    public static void checkFileExist(File file, final CheckFileExistListener listener) {
        // Sends the whole-file, head and tail MD5s so the server can report whether it already
        // holds the file. Result "1" with non-empty data calls doSecondUpload with that data.
        // Every other outcome calls doUpload, including an HTTP failure, another result, empty
        // data, a JSON error or a null response.
        RequestParams params = new RequestParams();
        String fullMd5 = FileMetaUtil.getFileMeta(file).getMd5();
        String headMd5 = FileMetaUtil.getFileMeta(file).getHeader();
        String footMd5 = FileMetaUtil.getFileMeta(file).getTail();
        params.put("fullMD5", fullMd5);
        params.put("headMD5", headMd5);
        params.put("tailMD5", footMd5);
        SeuHttpClient.getClient().post(Urls.MSG_CHECK_FILE_URL, params, new SudyJsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, org.json.JSONObject errorResponse) {
                // A failed check falls back to a normal upload, so the check never blocks sending.
                listener.doUpload();
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null) {
                        if (response.getString("result").equals("1")) {
                            String data = response.getString("data");
                            if (data != null && data.length() > 0) {
                                listener.doSecondUpload(data);
                                // The return skips doUpload and the super call, so each response
                                // triggers exactly one listener method.
                                return;
                            }
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    SeuLogUtil.error(e);
                }
                listener.doUpload();
                super.onSuccess(statusCode, headers, response);
            }


            @Override
            public void onFinish() {
                super.onFinish();
            }

        });
    }


    public static String getAttributePriviledge(ArrayList<AttributesItem> list) {
        String returnStr;
        // Maps visibility items to a label. No items, or a single "p", gives "(不公开)", and a single
        // "a" gives "(公开)". Anything else, for example two items or one item with another id,
        // gives "(半公开)".
        if (list == null || list.size() == 0) {
            returnStr = "(不公开)";
        } else if (list.size() == 1 && "p".equals(list.get(0).getId())) {
            returnStr = "(不公开)";
        } else if (list.size() == 1 && "a".equals(list.get(0).getId())) {
            returnStr = "(公开)";
        } else {
            returnStr = "(半公开)";
        }
        return returnStr;


    }

    /**
     * Save time of the chat draft for targetId (cache-user "lastTime_<targetId>"), 0 if none.
     */
    public static long queryLastTime(Context ctx, String targetId) {
        return PreferenceUtil.getInstance(ctx).queryCacheUserLong("lastTime_" + targetId);
    }

    /**
     * Text of the chat draft for targetId (cache-user "lastContent_<targetId>").
     */
    public static String queryLastContent(Context ctx, String targetId) {
        return PreferenceUtil.getInstance(ctx).queryCacheUserString("lastContent_" + targetId);
    }

    /**
     * Receives the server resource and thumbnail ids. uploadToServer passes two empty strings on
     * failure, on cancel, and when the result is not "1".
     */
    public static interface UploadFileListener {
        public void uploadDone(String resId, String thumbId);
    }

    /**
     * Checks quota and then deduplicates before uploading an album picture. The static boxId is
     * set to the picture's box right before checkLimitAndSpace and checkFileExist read it, so
     * concurrent uploads to different boxes keep their own target. Pictures without a local path
     * are skipped with no callback.
     */
    public static void checkFileExist(AlbumPicture pic, final UploadFileListener listener) {
        boxId = "b:" + pic.getBoxId();
        final GroupPicture picture = ReflectUtil.fromJsonString(pic.getPicContent(), GroupPicture.class);
        if (picture != null && picture.getPic() != null && picture.getPic().getPath() != null && picture.getPic().getPath().length() > 0) {
            final File file = new File(picture.getPic().getPath());
            // The quota check uses the file's size in bytes. File.length returns 0 for a file that
            // does not exist.
            checkLimitAndSpace(file.length(), new CheckLimitSpaceListener() {

                @Override
                public void checkDone() {
                    // From here on, the photo id is the key for FileDownMngr and the progress map.
                    boxId = "b:" + pic.getBoxId();
                    checkFileExist(pic.getPhotoId(), file, listener);
                }

                @Override
                public void checkFail() {
                    // On a refused quota, every picture of this album and box still in state 1 or
                    // 2 is set to state 3, not only this one. The listener is not called on this
                    // path.
                    try {
                        Dao<AlbumPicture, String> picDao = DBHelper.getInstance(context).getAlbumPictureDao();
                        String sql = "update t_m_albumpicture set state=3 where albumId=? and boxId=? and (state=1 or state=2)";
                        picDao.executeRaw(sql, pic.getAlbumId(), pic.getBoxId());
                    } catch (SQLException e) {
                        e.printStackTrace();
                        SeuLogUtil.error(e);
                    }
                }
            });
        }
    }

    /**
     * Picks a real upload or a server-side copy for id. The request handle is registered under id
     * with FileDownMngr. The upload goes to the static boxId as it is at this call.
     */
    public static void checkFileExist(final String id, final File file, final UploadFileListener listener) {
        // Copied into a local at this point because the static boxId can change before the
        // asynchronous callbacks run.
        final String toUserId = boxId;
        RequestParams params = new RequestParams();
        String fullMd5 = FileMetaUtil.getFileMeta(file).getMd5();
        String headMd5 = FileMetaUtil.getFileMeta(file).getHeader();
        String footMd5 = FileMetaUtil.getFileMeta(file).getTail();
        params.put("fullMD5", fullMd5);
        params.put("headMD5", headMd5);
        params.put("tailMD5", footMd5);
        RequestHandle request = SeuHttpClient.getClient().post(Urls.MSG_CHECK_FILE_URL, params, new SudyJsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, org.json.JSONObject errorResponse) {
                // A failed check falls back to a full upload to the box captured above.
                SeuMobileUtil.uploadToServer(id, file, listener, toUserId);
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null) {
                        if (response.getString("result").equals("1")) {
                            String data = response.getString("data");
                            if (data != null && data.length() > 0) {
                                // The data returned by the check is not passed on, because
                                // secondUploadToServer computes the MD5s again itself.
                                SeuMobileUtil.secondUploadToServer(id, file, listener);
                                return;
                            }
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    SeuLogUtil.error(e);
                }
                SeuMobileUtil.uploadToServer(id, file, listener, toUserId);
                super.onSuccess(statusCode, headers, response);
            }


            @Override
            public void onFinish() {
                super.onFinish();
            }

        });
        // The check's handle is registered under id. The upload step that follows registers its
        // own handle under the same id.
        FileDownMngr.getInstance().uploadTask(id, request);
    }

    /**
     * Uploads the file and a base64 JPEG thumbnail. A FileNotFoundException is only logged and the
     * request is still sent, without the file. The upload goes to toUserId from the "u:" + current
     * user id.
     */
    private static void uploadToServer(final String id, final File file, final UploadFileListener listener, String toUserId) {
        RequestParams params = new RequestParams();


        try {
            // A thumbnail is decoded from the file and sent base64-encoded with its pixel width
            // and height. thumbFormat is always "jpg", whatever the source format.
            Bitmap bitmap = ImageUtil.readBitmapAutoSize(file.getAbsolutePath());
            String data = ImageUtil.imgToBase64(bitmap);
            params.put("thumb", data);
            params.put("thumbFormat", "jpg");
            params.put("thumbWidth", bitmap.getWidth());
            params.put("thumbHeight", bitmap.getHeight());
            params.put("upload", file, "application/octet-stream");

            // format is the extension without the dot, for example "IMG_1.png" gives "png", and a
            // name without a dot gives "". secondUploadToServer keeps the dot instead.
            int index = file.getName().lastIndexOf(".");
            if (index != -1) {
                params.put("format", file.getName().substring(index + 1));
            } else {
                params.put("format", "");
            }
            params.put("fileName", file.getName());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        params.put("toUserId", toUserId);
        params.put("fromUserId", "u:" + SeuMobileUtil.getCurrentUserId());
        RequestHandle request = SeuHttpClient.getClient().post(Urls.MSG_FILE_UPLOAD_URL, params, new SudyJsonHttpResponseHandler() {

            public void onFailure(int statusCode, Header[] headers, Throwable throwable, org.json.JSONObject errorResponse) {
                // Sets the local picture to state 3, reports empty ids, then posts
                // "upload_failure" for id. If the picture row is gone, the method returns before
                // both the listener call and the event.
                super.onFailure(statusCode, headers, throwable, errorResponse);
                try {
                    Dao<AlbumPicture, String> picDao = DBHelper.getInstance(SeuMobileUtil.getContext()).getAlbumPictureDao();
                    AlbumPicture pic = picDao.queryForId(id);
                    if (pic == null)
                        return;
                    pic.setState(3);
                    picDao.createOrUpdate(pic);
                    listener.uploadDone("", "");
                } catch (SQLException e) {
                    e.printStackTrace();
                    SeuLogUtil.error(e);
                }
                BusProvider.getInstance().post(new NetWorkEvent(id, "upload_failure"));
            }

            public void onCancel() {
                // A cancelled request is handled exactly like a failure: state 3, empty ids, and
                // the "upload_failure" event.
                super.onCancel();
                try {
                    Dao<AlbumPicture, String> picDao = DBHelper.getInstance(SeuMobileUtil.getContext()).getAlbumPictureDao();
                    AlbumPicture pic = picDao.queryForId(id);
                    if (pic == null)
                        return;
                    pic.setState(3);
                    picDao.createOrUpdate(pic);
                    listener.uploadDone("", "");
                } catch (SQLException e) {
                    e.printStackTrace();
                    SeuLogUtil.error(e);
                }
                BusProvider.getInstance().post(new NetWorkEvent(id, "upload_failure"));
            }

            public void onProgress(int bytesWritten, int totalSize) {
                super.onProgress(bytesWritten, totalSize);
                // Percent done with integer maths, for example 512 of 2048 bytes gives 25. The
                // product is an int, so it overflows once more than 21,474,836 bytes have been
                // written, and a totalSize of 0 throws ArithmeticException.
                int process = bytesWritten * 100 / totalSize;
                // An empty id gets no progress tracking. Otherwise the percentage goes into
                // SettingManager.FILE_PROCESS under id, and the posted event carries only the id.
                if (id.length() > 0) {
                    SettingManager.FILE_PROCESS.put(id, process);
                    BusProvider.getInstance().post(new ProgressEvent(id, 0));
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // The progress entry is removed first, so it does not outlive the finished
                // request.
                if (id.length() > 0 && SettingManager.FILE_PROCESS.containsKey(id)) {
                    SettingManager.FILE_PROCESS.remove(id);
                }
                String resId = "";
                String thumbId = "";
                try {
                    if (response != null) {
                        // Only result "1" yields ids. If reading data fails partway, the ids
                        // parsed so far are kept, and the listener always runs with them, using ""
                        // for any id not set.
                        if (response.getString("result").equals("1")) {
                            JSONObject data = response.getJSONObject("data");
                            resId = data.getString("resId");
                            thumbId = data.getString("thumbId");
                            Log.e("onSuccess", resId + "\n" + thumbId);
                        } else {
                            SeuLogUtil.error(toString(), response.getString("reason"));

                        }
                    }
                } catch (JSONException e) {
                    SeuLogUtil.error(e);
                }
                listener.uploadDone(resId, thumbId);
                super.onSuccess(statusCode, headers, response);
            }


            @Override
            public void onFinish() {
                super.onFinish();
            }

        });
        FileDownMngr.getInstance().uploadTask(id, request);
    }

    /**
     * Registers the file with the server by its three MD5s, its extension and its name, plus an
     * empty thumb object. No file bytes are sent. The handle is registered under id like the other
     * steps.
     */
    private static void secondUploadToServer(final String id, final File file, final UploadFileListener listener) {
        RequestParams params = new RequestParams();
        String fullMd5 = FileMetaUtil.getFileMeta(file).getMd5();
        String headMd5 = FileMetaUtil.getFileMeta(file).getHeader();
        String footMd5 = FileMetaUtil.getFileMeta(file).getTail();

        JSONObject fileSign = new JSONObject();
        try {
            fileSign.put("fullMD5", fullMd5);
            fileSign.put("headMD5", headMd5);
            fileSign.put("tailMD5", footMd5);

            int index = file.getName().lastIndexOf(".");
            if (index != -1) {
                // Unlike uploadToServer, format keeps the dot here, for example ".png". A name
                // without a dot gives "".
                fileSign.put("format", file.getName().substring(index));
            } else {
                fileSign.put("format", "");
            }
            fileSign.put("name", file.getName());
        } catch (JSONException e1) {
            e1.printStackTrace();
            SeuLogUtil.error(e1);
        }
        params.put("fileSign", fileSign.toString());
        params.put("thumb", "{}");


        RequestHandle request = SeuHttpClient.getClient().post(Urls.MSG_FILE_SECOND_UPLOAD_URL, params, new SudyJsonHttpResponseHandler() {

            public void onFailure(int statusCode, Header[] headers, Throwable throwable, org.json.JSONObject errorResponse) {
                // Sets state 3 and posts "upload_failure", but unlike uploadToServer it does not
                // call the listener.
                super.onFailure(statusCode, headers, throwable, errorResponse);
                try {
                    Dao<AlbumPicture, String> picDao = DBHelper.getInstance(SeuMobileUtil.getContext()).getAlbumPictureDao();
                    AlbumPicture pic = picDao.queryForId(id);
                    if (pic == null)
                        return;
                    pic.setState(3);
                    picDao.createOrUpdate(pic);
                } catch (SQLException e) {
                    e.printStackTrace();
                    SeuLogUtil.error(e);
                }
                BusProvider.getInstance().post(new NetWorkEvent(id, "upload_failure"));
            }

            public void onProgress(int bytesWritten, int totalSize) {
                super.onProgress(bytesWritten, totalSize);
                int process = bytesWritten * 100 / totalSize;
                if (id.length() > 0) {
                    SettingManager.FILE_PROCESS.put(id, process);
                    BusProvider.getInstance().post(new ProgressEvent(id, 0));
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (id.length() > 0 && SettingManager.FILE_PROCESS.containsKey(id)) {
                    SettingManager.FILE_PROCESS.remove(id);
                }
                try {
                    if (response != null) {
                        // uploadDone runs only for result "1" with both ids present. Any other
                        // result, a JSON error or a null response leaves the listener uncalled.
                        if (response.getString("result").equals("1")) {
                            JSONObject data = response.getJSONObject("data");
                            String resId = data.getString("resId");
                            String thumbId = data.getString("thumbId");
                            Log.e("onSuccess", "-------" + resId + "\n" + thumbId);
                            listener.uploadDone(resId, thumbId);
                        } else {
                            SeuLogUtil.error(toString(), response.getString("reason"));
                        }
                    }
                } catch (JSONException e) {
                    SeuLogUtil.error(e);
                }
                super.onSuccess(statusCode, headers, response);
            }


            @Override
            public void onFinish() {
                super.onFinish();
            }

        });
        FileDownMngr.getInstance().uploadTask(id, request);
    }

    /**
     * checkLimitAndSpace calls checkDone when the server accepts the size and checkFail when it
     * refuses or the request fails.
     */
    public interface CheckLimitSpaceListener {
        public void checkDone();

        public void checkFail();
    }

    /**
     * checkNet calls checkDone on Wi-Fi or when the user confirms on another network, and
     * checkFail when the user cancels.
     */
    public interface CheckNetListener {
        public void checkDone();

        public void checkFail();
    }

    /**
     * Posts to the edit URL when the album already has an id, and to the create URL otherwise. The
     * response shape differs between the two: edit returns the photo id as "data", while create
     * returns an object with albumId and photoId. An album without a cover picture gets its id and
     * event alone.
     */
    public static void createAlbum(final GroupAlbum album) {
        String url;
        RequestParams params = new RequestParams();
        params.put("subject", album.getSubject());
        params.put("remark", album.getRemark() == null ? "" : album.getRemark());
        params.put("boxId", album.getBoxId());
        // The cover picture is sent as JSON, or "{}" when the album has none.
        if (album.getCoverPicture() != null && album.getCoverPicture().getPicture() != null) {
            params.put("picture", ReflectUtil.toJsonString(album.getCoverPicture().getPicture()));
        } else {
            params.put("picture", "{}");
        }
        // An existing albumId selects the edit URL and is sent along. onSuccess repeats this check
        // to decide how to read the response.
        if (album.getAlbumId() != null && album.getAlbumId().length() != 0) {
            url = Urls.GROUP_EDIT_ALBUM_URL;
            params.put("albumId", album.getAlbumId());
        } else {
            url = Urls.GROUP_CREATE_ALBUM_URL;
        }
        SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, org.json.JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null) {
                        if (response.getString("result").equals("1")) {
                            // tempId is the cover's photo id before this response. An empty one
                            // makes the block below store the cover as a new local row.
                            String tempId = album.getCoverPicture() == null ? null : album.getCoverPicture().getPhotoId();
                            String photoId;
                            if (album.getAlbumId() != null && album.getAlbumId().length() != 0) {
                                photoId = response.getString("data");
                                if (album.getCoverPicture() != null)
                                    album.getCoverPicture().setPhotoId(photoId);
                                album.setPicContent(album.getCoverPicture() == null ? "{}" : ReflectUtil.toJsonString(album.getCoverPicture()));
                            } else {
                                JSONObject data = response.getJSONObject("data");
                                String albumId = data.getString("albumId");
                                photoId = data.getString("photoId");
                                if (album.getCoverPicture() != null)
                                    album.getCoverPicture().setPhotoId(photoId);
                                album.setAlbumId(albumId);
                                album.setPicContent(album.getCoverPicture() == null ? "{}" : ReflectUtil.toJsonString(album.getCoverPicture()));
                            }
                            // The album event is posted before the local cover row is written.
                            BusProvider.getInstance().post(new NetWorkEvent(album));
                            AlbumPicture pic = album.getCoverPicture();
                            // A cover row is written only for a cover whose picture has a
                            // non-empty resId, and the nested getPic must not be null here.
                            if (pic != null && pic.getPicture() != null && pic.getPicture().getPic().getResId().length() > 0) {
                                if (tempId == null || tempId.length() == 0) {
                                    pic.setAlbumId(album.getAlbumId());
                                    pic.setBoxId(album.getBoxId());
                                    pic.setCreaterId(SeuMobileUtil.getCurrentUserId() + "");
                                    pic.setPhotoId(photoId);
                                    pic.setCreaterName(SeuMobileUtil.getCurrentUser().getUserName());
                                    pic.setCreateTime(System.currentTimeMillis() + "");
                                    pic.setIsCover(0);
                                    pic.setRemark("");
                                    // State 0 is the same value uploadAlbumPicture's success
                                    // writes, while failure paths write 3.
                                    pic.setState(0);
                                    pic.setSubCreateTime(DateUtil.getSubTime(System.currentTimeMillis()));
                                    pic.setPicContent(ReflectUtil.toJsonString(pic.getPicture()));
                                    try {
                                        Dao<AlbumPicture, String> picDao = DBHelper.getInstance(SeuMobileUtil.getContext()).getAlbumPictureDao();
                                        picDao.createOrUpdate(pic);
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                        SeuLogUtil.error(e);
                                    }
                                }
                            }

                        } else {
                            // With any result other than "1", only the reason is logged. No event
                            // is posted and the album is not changed.
                            SeuLogUtil.error(toString(), response.getString("reason"));

                        }
                    }
                } catch (JSONException e) {
                    SeuLogUtil.error(e);
                }
                super.onSuccess(statusCode, headers, response);
            }


            @Override
            public void onFinish() {
                super.onFinish();
            }

        });
    }

    public static void deleteAlbum(final GroupAlbum album) {
        RequestParams params = new RequestParams();
        // Posts NetWorkEvent("success") only for result "1". HTTP failures and other results only
        // log, and no local rows are touched here.
        params.put("albumId", album.getAlbumId());
        params.put("boxId", album.getBoxId());
        SeuHttpClient.getClient().post(Urls.GROUP_DELETE_ALBUM_URL, params, new SudyJsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, org.json.JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null) {
                        if (response.getString("result").equals("1")) {
                            BusProvider.getInstance().post(new NetWorkEvent("success"));
                        } else {
                            SeuLogUtil.error(toString(), response.getString("reason"));

                        }
                    }
                } catch (JSONException e) {
                    SeuLogUtil.error(e);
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
     * 获取应用有效码
     *
     * @param app
     * @param success
     */
    public static void getAppValidCode(final MicroApp app, final IndexAdapter.OnGetAppValidateCodeSuccess success) {
        RequestParams params = new RequestParams();
        final User user = SeuMobileUtil.getCurrentUser();
        // With no logged-in user, the callback gets false at once and no request is sent.
        if (user == null) {
            success.onSucess(false);
        } else {
            final Context mCtx = SeuMobileUtil.getContext();
            params.put("id", app.getId());
            params.put("userId", user.getId());
            params.put("uxid", user.getUxid());
            params.put("group", SystemConfigUtil.getInstance(mCtx).getAppOpenType());
            // The device value is the stored serial MD5, or "" when none is saved.
            params.put("device", SeuMobileUtil.getUserSerialNoMd5(mCtx));
            params.put("ip", SeuUtil.getIp(mCtx));

            SeuHttpClient.getClient().post(Urls.Get_App_Valid_Code, params, new SudyJsonHttpResponseHandler() {

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, org.json.JSONObject errorResponse) {
                    success.onSucess(false);
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        // A null response leaves the callback uncalled.
                        if (response != null) {
                            if (response.getString("result").equals("1")) {
                                //{"reason":"","result":"1","data":"0","total":0}
                                String data = response.getString("data");
                                // data "0" uninstalls the app through AppOperationUtil and reports
                                // false. Any other data must be a JSON object. A plain string
                                // other than "0" throws JSONException, which also reports false.
                                if (data != null && data.equals("0")) {
                                    AppOperationUtil.uninstallApp(app, mCtx);
                                    success.onSucess(false);
                                } else {
                                    final JSONObject obj = response.getJSONObject("data");
                                    User user = SeuMobileUtil.getCurrentUser();
                                    if (user == null) {
                                        user = new User();
                                    }
                                    // The signed object is cached under app id, "_code_" and user
                                    // id, for example "15_code_1024".
                                    PreferenceUtil.getInstance(mCtx).saveCacheSys(app.getId() + "_code_" + user.getId(), obj.toString());
                                    success.onSucess(true);
                                }
                            } else {
                                SeuLogUtil.error(LoginActivity.class.getName(), response.getString("reason"));
                                success.onSucess(false);
                            }
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(e);
                        success.onSucess(false);
                    }
                    super.onSuccess(statusCode, headers, response);
                }


                @Override
                public void onFinish() {
                    super.onFinish();
                }

            });
        }
    }

    public static void uploadAlbumPicture(final AlbumPicture pic, final UploadFileListener listener) {
        RequestParams params = new RequestParams();
        // Sends the picture JSON (or "{}") to add a photo to the album, always with isCover 0. The
        // handle is registered under the local photo id.
        params.put("albumId", pic.getAlbumId());
        params.put("boxId", pic.getBoxId());
        params.put("isCover", 0);
        params.put("remark", pic.getRemark());
        params.put("picture", pic.getPicture() == null ? "{}" : ReflectUtil.toJsonString(pic.getPicture()));
        RequestHandle request = SeuHttpClient.getClient().post(Urls.GROUP_CREATE_ALBUM_PHOTO_URL, params, new SudyJsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, org.json.JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // Failure stores state 3, reports empty ids, and then posts "upload_failure" with
                // the local photo id.
                try {
                    pic.setState(3);
                    DBHelper.getInstance(SeuMobileUtil.getContext()).getAlbumPictureDao().createOrUpdate(pic);
                } catch (SQLException e) {
                    e.printStackTrace();
                    SeuLogUtil.error(e);
                }
                listener.uploadDone("", "");
                BusProvider.getInstance().post(new NetWorkEvent(pic.getPhotoId(), "upload_failure"));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null) {
                        if (response.getString("result").equals("1")) {
                            String photoId = response.getString("data");
                            try {
                                // The row keyed by the local photo id is switched to the server id
                                // and state 0 in a single statement.
                                DBHelper.getInstance(SeuMobileUtil.getContext()).getAlbumPictureDao().executeRaw("update t_m_albumpicture set photoId=?, state=0 where photoId=?",
                                        photoId, pic.getPhotoId());
                            } catch (SQLException e) {
                                e.printStackTrace();
                                SeuLogUtil.error(e);
                            }

                            // The success event carries the old local id, because pic switches to
                            // the server id only on the next line.
                            BusProvider.getInstance().post(new NetWorkEvent(pic.getPhotoId(), "upload_success"));
                            pic.setPhotoId(photoId);
                            listener.uploadDone("", "");
                        } else {
                            // With any other result, only the reason is logged. The listener is
                            // not called and no event is posted.
                            SeuLogUtil.error(toString(), response.getString("reason"));

                        }
                    }
                } catch (JSONException e) {
                    SeuLogUtil.error(e);
                }
                super.onSuccess(statusCode, headers, response);
            }


            @Override
            public void onFinish() {
                super.onFinish();
            }

        });
        FileDownMngr.getInstance().uploadTask(pic.getPhotoId(), request);
    }

    /**
     * 解析一级服务器返回的信息
     *
     * @param data
     */
    public static void analyzeClientConfig(final Context context, final JSONObject data) {
        try {
            // host, im_host, im_server, mi_host, redirectUrl, appUrl and loginType are required. A
            // missing one throws JSONException, which skips every later save and Urls.init too.
            final JSONObject config = data.getJSONObject("config");
            PreferenceUtil.getInstance(context).savePersistSys("host", config.getString("host"));
            PreferenceUtil.getInstance(context).savePersistSys("im_host", config.getString("im_host"));
            PreferenceUtil.getInstance(context).savePersistSys("im_server", config.getString("im_server"));
            PreferenceUtil.getInstance(context).savePersistSys("mi_host", config.getString("mi_host"));
            PreferenceUtil.getInstance(context).savePersistSys("loginUrlPrefix", config.getString("redirectUrl"));
            PreferenceUtil.getInstance(context).savePersistSys("mi_sll", config.has("mi_sll") ? config.getString("mi_sll") : "");
            PreferenceUtil.getInstance(context).savePersistSys("app_url", config.getString("appUrl"));
            PreferenceUtil.getInstance(context).savePersistSys("ucp_url", config.has("ucp_host") ? config.getString("ucp_host") : "");
            PreferenceUtil.getInstance(context).savePersistSys("publishServerUrl", config.has("publishServerUrl") ? config.getString("publishServerUrl") : "");
            PreferenceUtil.getInstance(context).savePersistSys("loginType", config.getString("loginType"));
            // 用户可添加快讯站点最大数
            PreferenceUtil.getInstance(context).savePersistSys("maxAttrNumber", config.has("maxAttrNumber") ? config.getString("maxAttrNumber") : "0");
            JSONArray array;
            if (config.has("snsConfig")) {
                array = config.getJSONArray("snsConfig");// 获取数组
            } else {
                array = null;
            }
            // snsConfig is cleared first, so a config without the array leaves it empty rather
            // than keeping an old list.
            PreferenceUtil.getInstance(context).savePersistSys("snsConfig", "");
            if (array != null) {
                // Known ids 1 to 4 are collected into a comma-wrapped list, and other ids are
                // ignored. For example, entries 1, 3 and 7 store ",1,3,", and an array with none
                // of them stores ",".
                String ids = ",";
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    if (object.get("id").toString().equals("1")) {
                        ids = ids + object.get("id").toString() + ",";
                        // Only entry 1 supplies receScope, which defaults to "1".
                        PreferenceUtil.getInstance(context).savePersistSys("receScope",
                                object.has("receScope") ? object.getString("receScope") : "1");
                    } else if (object.get("id").toString().equals("2")) {
                        ids = ids + object.get("id").toString() + ",";
                    } else if (object.get("id").toString().equals("3")) {
                        ids = ids + object.get("id").toString() + ",";
                    } else if (object.get("id").toString().equals("4")) {
                        ids = ids + object.get("id").toString() + ",";
                    }
                }
                PreferenceUtil.getInstance(context).savePersistSys("snsConfig", ids);
            }
            String rowsNum = PreferenceUtil.getInstance(context).queryPersistSysString("indexAppRows");
            // indexAppRows is written only when nothing is stored, so a local value is kept over
            // the server's.
            if (rowsNum != null && rowsNum.length() != 0) {
                //本地已有rowsNum，不再保存
                Log.e("rowsNum", "这里不需要保存了rowsNum:" + rowsNum);
            } else {
                Log.e("rowsNum", "保存rowsNum到本地");
                PreferenceUtil.getInstance(context).savePersistSys("indexAppRows", config.has("indexAppRows") ? config.getString("indexAppRows") : "2");
            }
            // appListType and appDisplayType default to "1", and appTopDisplayType defaults to
            // "scroll", when missing.
            if (config.has("appListType")) {
                String appListType = config.getString("appListType");
                PreferenceUtil.getInstance(context).savePersistSys("appListType", appListType);
            } else {
                PreferenceUtil.getInstance(context).savePersistSys("appListType", "1");
            }

            if (config.has("appDisplayType")) {
                String appDisplayType = config.getString("appDisplayType");
                PreferenceUtil.getInstance(context).savePersistSys("appDisplayType", appDisplayType);
            } else {
                PreferenceUtil.getInstance(context).savePersistSys("appDisplayType", "1");
            }
            if (config.has("appTopDisplayType")) {
                String appTopDisplayType = config.getString("appTopDisplayType");
                PreferenceUtil.getInstance(context).savePersistSys("appTopDisplayType", appTopDisplayType);
            } else {
                PreferenceUtil.getInstance(context).savePersistSys("appTopDisplayType", "scroll");
            }
            // The keys from here on are written only when present and non-empty, so earlier values
            // survive a config that leaves them out.
            if (config.has("ucpsrv_host")) {
                String ucpsrv = config.getString("ucpsrv_host");
                if (ucpsrv != null && ucpsrv.length() > 0) {
                    PreferenceUtil.getInstance(context).savePersistSys("ucp_server_url", ucpsrv);
                }
            }

            if (config.has("scrollTime")) {
                String scrollTime = config.getString("scrollTime");
                if (scrollTime != null && scrollTime.length() > 0) {
                    PreferenceUtil.getInstance(context).savePersistSys("scrollTime", scrollTime);
                }
            }
            if (config.has("njuSSID")) {
                String ssid = config.getString("njuSSID");
                if (ssid != null && ssid.length() > 0) {
                    PreferenceUtil.getInstance(context).savePersistSys("nju_ssid", ssid);
                }
            }
            if (config.has("clusterIsOpen")) {
                String clusterIsOpen = config.getString("clusterIsOpen");
                if (clusterIsOpen != null && clusterIsOpen.length() > 0) {
                    PreferenceUtil.getInstance(context).savePersistSys("clusterIsOpen", clusterIsOpen);
                }
            }
            if (config.has("videoIsOpen")) {
                String videoIsOpen = config.getString("videoIsOpen");
                if (videoIsOpen != null && videoIsOpen.length() > 0) {
                    PreferenceUtil.getInstance(context).savePersistSys("videoIsOpen", videoIsOpen);
                }
            }

            // The version and popupBox objects are stored unchanged as JSON text.
            if (data.has("version")) {
                JSONObject upgradeJson = data.getJSONObject("version");
                PreferenceUtil.getInstance(context).savePersistSys("upgrade_json25.2", upgradeJson.toString());
            }

            if (data.has("popupBox")) {
                JSONObject adJson = data.getJSONObject("popupBox");
                PreferenceUtil.getInstance(context).savePersistSys("ad_json", adJson.toString());
            }

            // Reached only when every required key was read without a JSON error, and after all
            // keys are saved.
            Urls.init();

        } catch (JSONException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
    }


    public static boolean isNanwaiParent(int identity) {
        // Tests bit 0x80 (128) of identity, and only NanWaiTeacher_Yes builds count it. For
        // example, identity 0x81 gives true in such a build and 0x01 gives false.
        boolean isNanWai = Urls.NanWaiTeacher == ConfigConstant.NanWaiTeacher_Yes;
        boolean isParent = (identity & 0x80) == 0x80;
        return isNanWai && isParent;
    }

    public static boolean isNanwaiParent(long userId, Context mCtx) {
        boolean isParent = false;
        // Runs only when NanWaiTeacher is not set to _Not, and returns false otherwise.
        if (Urls.NanWaiTeacher != ConfigConstant.NanWaiTeacher_Not) {
            try {
                Dao<Department, Long> deptDao = DBHelper.getInstance(mCtx).getDeptDao();
                // Lists the user's departments by their sort order. For the first row whose parent
                // is not "0", the result of walking up from that parent is returned. A top-level
                // department named "家长" returns true at once.
                GenericRawResults<String[]> depts = deptDao.queryRaw("select d.parentDeptId,d.name from t_m_department d join t_m_dept_user du on d.id=du.deptId where du.userId=? order by du.sort", userId + "");
                Iterator<String[]> iter = depts.iterator();
                while (iter.hasNext()) {
                    String[] result = iter.next();

                    // Only a parentDeptId of "0" counts as top level. A null or any other value
                    // goes to the upward walk.
                    if (result[0] == null || !result[0].trim().equals("0")) {
                        //有父级部门，需要递归查询
                        return recursion(result[0], mCtx);
                    }
                    if (result[1].equals("家长")) {
                        return true;
                    }
                    depts.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
        }
        return isParent;
    }


    private static boolean recursion(String deptId, Context mCtx) {
        // Follows parentDeptId upward until a department whose parent is 0, and returns true only
        // if that root is named "家长". A missing department or a database error gives false.
        boolean isParent = false;

        try {
            Dao<Department, Long> deptDao = DBHelper.getInstance(mCtx).getDeptDao();
            Department dept = deptDao.queryBuilder().where().eq("id", deptId).queryForFirst();
            if (dept != null) {
                if (dept.getParentDeptId() == 0) {
                    if (dept.getName().equals("家长")) {
                        isParent = true;
                    }
                } else {
                    isParent = recursion(dept.getParentDeptId() + "", mCtx);
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }

        return isParent;
    }


    public static void checkNet(final SherlockFragmentActivity ctx, final CheckNetListener listener, String size) {
        // Wi-Fi calls checkDone at once. Any other network type shows a confirm dialog with the
        // file size and calls checkDone or checkFail depending on the choice. With no active
        // network only a toast appears and neither callback runs.
        ConnectivityManager connectionManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectionManager.getActiveNetworkInfo();
        if (networkInfo != null) {
            if (networkInfo.getTypeName().equalsIgnoreCase("wifi")) {
                listener.checkDone();
            } else {
                AlertDialogUtil.confirm(ctx, new AlertDialogConfirmListener() {

                    @Override
                    public void onConfirm() {
                        listener.checkDone();
                    }

                    @Override
                    public void onCancel() {
                        super.onCancel();
                        listener.checkFail();
                    }
                }, new String[]{"您当前没有连接WIFI,此操作会消耗流量,是否继续(文件大小:" + size + ")", "", "继续"});
            }
        } else {
            ToastUtil.show("获取网络失败，请检查网络");
        }

    }


    /**
     * Asks the server whether the current user may send length bytes to the static boxId. A result
     * of "1" calls checkDone, and any other result or an HTTP failure calls checkFail. A null
     * response calls neither.
     */
    public static void checkLimitAndSpace(long length, final CheckLimitSpaceListener listener) {
        RequestParams params = new RequestParams();
        params.put("fromUserId", "u:" + SeuMobileUtil.getCurrentUserId());
        // boxId is read now, when the request is built, not when the response arrives.
        params.put("toUserId", boxId);
        params.put("size", length);
        SeuHttpClient.getClient().post(Urls.MSG_CHECK_FILE_LIMIT_URL, params, new SudyJsonHttpResponseHandler() {

            @Override
            public void onFinish() {
                super.onFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null) {
                        if (response.getString("result").equals("1")) {
                            listener.checkDone();
                        } else {
                            listener.checkFail();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    SeuLogUtil.error(e);
                }
                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, org.json.JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                SeuLogUtil.error(SeuUtil.SUDY_TAG, "检查文件是否有权限和空间 fail:" + statusCode + ";" + errorResponse);
                listener.checkFail();
            }
        });

    }


    public static void regApns() {
        // Registers the push id with the server once. The REG_STATE_JPUSH flag is set only on HTTP
        // success, so failed attempts and calls without an id are tried again on the next call.
        Log.e("regApns", "regApns");
        boolean state = PreferenceUtil.getInstance(SeuMobileUtil.getContext()).queryCacheSysBoolean(REG_STATE_JPUSH);
        if (!state) {
            Log.e("regApns", "regApns1");
            RequestParams params = new RequestParams();
            params.put("serialNo", SeuMobileUtil.getUserSerialNoMd5(SeuMobileUtil.getContext()));
            Log.e("regApns", "pushId:" + SeuMobileUtil.getJpushId());
            String pushId = SeuMobileUtil.getJpushId();
            Log.e("zjj", "regApns: apnskey-->" + pushId);
            // Returns without a request while no push id is known yet.
            if (pushId == null || pushId.length() == 0)
                return;
            params.put("apnsKey", pushId);
            // appName is always "teacher" in this request.
            params.put("appName", "teacher");

            SeuHttpClient.getClient().post(Urls.REG_APNSKEY_URL, params,
                    new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(final int statusCode, final Header[] headers,
                                              final byte[] responseBody) {
                            PreferenceUtil.getInstance(SeuMobileUtil.getContext()).saveCacheSys(
                                    REG_STATE_JPUSH, true);
                            Log.e("regApns", "responseBody:" + responseBody.toString());
                            Log.e("regApns", "regApns2");
                        }

                        @Override
                        public void onFailure(final int statusCode, final Header[] headers,
                                              final byte[] responseBody, final Throwable error) {
                            Log.e("regApns", "onFailure:regApns2-失败 ");
                        }

                        @Override
                        public void onFinish() {
                            super.onFinish();
                        }
                    });
        }
    }

    public static void regMiApns() {
        // Same once-only flow as regApns, but with the MiPush registration id sent as "miApnsKey"
        // and its own flag. An HTTP failure is ignored without a log, so it simply retries on a
        // later call.
        Log.e("regMiApns", "regMiApns");
        boolean state = PreferenceUtil.getInstance(SeuMobileUtil.getContext()).queryCacheSysBoolean(REG_STATE_MIPUSH);
        if (!state) {
            Log.e("regMiApns", "regMiApns1");
            RequestParams params = new RequestParams();
            params.put("serialNo", SeuMobileUtil.getUserSerialNoMd5(SeuMobileUtil.getContext()));
            String miApnsKey = MiPushClient.getRegId(context);
            if (miApnsKey == null || miApnsKey.length() == 0)
                return;
            params.put("miApnsKey", miApnsKey);

            params.put("appName", "teacher");

            SeuHttpClient.getClient().post(Urls.REG_APNSKEY_URL, params,
                    new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(final int statusCode, final Header[] headers,
                                              final byte[] responseBody) {
                            PreferenceUtil.getInstance(SeuMobileUtil.getContext()).saveCacheSys(
                                    REG_STATE_MIPUSH, true);
                            Log.e("regMiApns", "regMiApns2");
                        }

                        @Override
                        public void onFailure(final int statusCode, final Header[] headers,
                                              final byte[] responseBody, final Throwable error) {
                        }

                        @Override
                        public void onFinish() {
                            super.onFinish();
                        }
                    });
        }
    }

    /**
     * 加载皮肤包
     *
     * @param activity
     * @param name
     */
    public static void setSkinPackage(final Context activity, String name, final String saveString) {
        // The named raw resource is copied to SKIN_DIR and then loaded by SkinManager. On success,
        // saveString is stored as "skin_color" and a SkinChangeEvent(0) is posted.
        String skinFullName = SKIN_DIR + File.separator + name;
        FileUtils.moveRawToDir(activity, name, skinFullName);
        final File skin = new File(skinFullName);
        // If no file exists after the copy, a toast shows the path and loading is skipped.
        if (!skin.exists()) {
            Toast.makeText(activity, "请检查" + skinFullName + "是否存在", Toast.LENGTH_SHORT).show();
            return;
        }
        SkinManager.getInstance().load(skin.getAbsolutePath(),
                new ILoaderListener() {
                    @Override
                    public void onStart() {
                        Log.e("TAG", "loadSkinStart");
                    }

                    @Override
                    public void onSuccess() {
                        Log.i("TAG", "loadSkinSuccess");
                        PreferenceUtil.getInstance(activity).savePersistSys("skin_color", saveString);
                        SkinChangeEvent event = new SkinChangeEvent(0);
                        BusProvider.getInstance().post(event);
                        ToastUtil.show("换肤成功");
                    }

                    @Override
                    public void onFailed() {
                        Log.i("TAG", "loadSkinFail");
                        ToastUtil.show("切换失败");
                    }
                });
    }


    //弹出软键盘
    public static void showSoftInputFromWindow(Activity activity, EditText editText) {
        // Makes the field focusable and focused, then sets the window to always show the soft
        // keyboard. InputMethodManager is not called directly.
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    private static final String SKIN_NAME = "BlackFantacy.skin";
    /**
     * Computed when the class is initialised, from the external storage root. The skin file name
     * is also the directory name, so paths look like storage root, "BlackFantacy.skin", then name.
     */
    private static final String SKIN_DIR = android.os.Environment.getExternalStorageDirectory() + File.separator + SKIN_NAME;

    /**
     * 设置角标
     *
     * @param context
     * @param count
     */
    public static void setBadge(Context context, int count, String con) {
        // The count is always stored under "messageCount" first. The launcher update is chosen by
        // comparing Build.MANUFACTURER case-insensitively with four names, and other manufacturers
        // get no badge. Each branch swallows its own exceptions.
        PreferenceUtil.getInstance(context).saveNotCleanUserSys("messageCount", count);
        if (Build.MANUFACTURER.equalsIgnoreCase("huawei")) {
            try {
                setHUAWEIIconBadgeNum(context, count);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
            try {
                setXIAOMIIconBadgeNum(context, count, con);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (Build.MANUFACTURER.equalsIgnoreCase("vivo")) {
            try {
                Log.e("yang", "yang vivo ");
                vivoShortCut(context, count);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
            try {
                // The badge provider is queried only to check that it exists. A null cursor skips
                // the broadcast.
                Uri uri = Uri.parse("content://com.sec.badge/apps");
                Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
                if (cursor != null) {
                    setSAMSUNGIconBadgeNum(context, count);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void setHUAWEIIconBadgeNum(Context context, int count) {
        // Calls the launcher provider method "change_badge" with the package, the fixed entry
        // activity class and the count.
        Bundle bundle = new Bundle();
        bundle.putString("package", context.getPackageName());
        bundle.putString("class", "com.minonix.iportal.WelcomeActivity");
        bundle.putInt("badgenumber", count);
        context.getContentResolver().call(Uri.parse("content://com.huawei.android.launcher.settings/badge/"), "change_badge", null, bundle);
    }

    private static void setXIAOMIIconBadgeNum(Context context, int count, String con) {
        try {
            // Cancels all of this app's notifications, then posts one with id 0 whose hidden
            // extraNotification field gets the count by reflection. The title is set only when con
            // equals "查看详情". If reflection fails, the notifications stay cancelled and nothing is
            // posted.
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancelAll();
            Notification.Builder builder = new Notification.Builder(context.getApplicationContext())
                    .setContentTitle(con.equals("查看详情") ? "消息提醒" : "")
                    .setContentText(con)
                    .setSmallIcon(R.drawable.ic_launcher);
            Notification notification = builder.build();
            Field field = notification.getClass().getDeclaredField("extraNotification");
            Object extraNotification = field.get(notification);
            Method method = extraNotification.getClass().getDeclaredMethod("setMessageCount", int.class);
            method.invoke(extraNotification, count);
            // Stores the count a second time, after the reflective call has succeeded.
            PreferenceUtil.getInstance(context).saveNotCleanUserSys("messageCount", count);
            Log.e("yang", "yang xiaomi push save count" + count);
            nm.notify(0, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void setSAMSUNGIconBadgeNum(Context context, int count) {
        // Sends the count with this package and the fixed entry activity class in a
        // BADGE_COUNT_UPDATE broadcast.
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", "com.minonix.iportal.WelcomeActivity");
        context.sendBroadcast(intent);
    }

    private static void vivoShortCut(Context context, int num) {
        Intent intent = new Intent("launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM");
        intent.putExtra("packageName", context.getPackageName());
        // The class name is looked up from the package's launch intent at run time, rather than
        // fixed as in the other branches.
        String launchClassName = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent().getClassName();
        intent.putExtra("className", launchClassName);
        // The count is clamped to 0..99. For example, 150 sends 99 and -3 sends 0.
        if (num > 0) {
            if (num <= 99) {
                intent.putExtra("notificationNum", num);
            } else {
                intent.putExtra("notificationNum", 99);
            }
        } else {
            intent.putExtra("notificationNum", 0);
        }
        context.sendBroadcast(intent);
    }

}
