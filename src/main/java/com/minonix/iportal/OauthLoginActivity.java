/*
 * Hosts a login web page and turns a successful login into a stored session, then moves on to the
 * next screen. onCreate reads the target class, the gesture-lock and offline flags and the
 * previous user id from the Intent, clears cookies, and picks one of two paths by the persisted
 * "loginType". For "OAuth", JavaScript is enabled and JsInterface.closeWindow copies WebView
 * cookies into the HTTP client, then getLoginedUserFromNet fetches the user. Any other type uses a
 * SeuWebView close listener that parses a JSON result carrying cookies, user and password. Both
 * success paths end in afterLogin, which records push state, starts XMPP, fires three config
 * requests and navigates.
 */
package com.minonix.iportal;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.app.DefaultAppInstallActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Cluster;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.lock.LockRegisterActivity;
import com.minonix.iportal.service.LoginService;
import com.minonix.iportal.service.net.WifiProcess;
import com.minonix.iportal.service.xmpp.ParameterMap;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.util.AlertDialogConfirmListener;
import com.minonix.iportal.util.AlertDialogUtil;
import com.minonix.iportal.util.AppOperationUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuWebView;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.util.constant.ConfigConstant;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.client.CookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * oauth登陆界面
 *
 */

public class OauthLoginActivity extends SudyActivity {
    /**
     * The login page view; the load URL and the JavaScript setup depend on which login type
     * onCreate chose.
     */
    protected SeuWebView webView;
    /**
     * Screen to open after login, loaded by name from the "toClass" extra; while null, afterLogin
     * falls back to the installed-app check.
     */
    private Class<?> toClazz = null;
    /**
     * Set in afterLogin from the stored current user, after the user has been saved, and compared
     * with logBeforeUserId and the persisted last login id.
     */
    private long userId = 0;
    // jpush id
    private String pushId = "";
    // 小米push id
    private String miApnsKey = "";
    /**
     * True when login was opened from the gesture lock; it decides the back behaviour and whether
     * afterLogin offers to reset the lock.
     */
    private boolean isGestureLock;
    /**
     * True when login was opened from offline mode; exit and afterLogin then open MainActivity
     * with showType 2.
     */
    private boolean fromOffline;
    // 进入登录界面之前的用户id
    private long logBeforeUserId;
    /**
     * Order matters here: the cookies are cleared and the push ids are read before the page URL is
     * built, because both ids go into its query string.
     */
    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // The extra must be a fully qualified class name; if it can't be found, the error is
        // logged and toClazz stays null, so afterLogin uses its other branches.
        if (bundle != null && bundle.getString("toClass") != null) {
            String toClassName = bundle.getString("toClass");
            try {
                toClazz = Class.forName(toClassName);
            } catch (ClassNotFoundException e) {
                SeuLogUtil.error(e);
                e.printStackTrace();
            }
        }
        isGestureLock = intent.getBooleanExtra("isGestureLock", false);
        fromOffline = intent.getBooleanExtra("fromOffline", false);
        // Defaults to 0 when the caller did not pass it; afterLogin only offers the gesture reset
        // when this equals the newly logged-in user id.
        logBeforeUserId = intent.getLongExtra("logBeforeUserId", 0l);
        initActionBar();

        // 先清除cookie
        LoginService.getInstance().clearCookie();
        // Only the exact value "OAuth" selects the JavaScript bridge path; any other value,
        // including a missing one, takes the close-listener path below.
        String loginType = PreferenceUtil.getInstance(getApplicationContext())
                .queryPersistSysString("loginType");

        // Either id may be empty; afterLogin marks a push channel as registered only when its id
        // is non-empty.
        pushId = SeuMobileUtil.getJpushId();
        miApnsKey = MiPushClient.getRegId(this);

        setContentView(R.layout.activity_login_oauth);

        webView = (SeuWebView) findViewById(R.id.webview);

        // initWebView runs only on this branch, so the myLoginJsCall bridge and the link filter
        // exist only for OAuth login.
        if ("OAuth".equals(loginType)) {
            initWebView();
            // MessageFormat fills {0} with the login base URL and {1}…{5} with the serial number,
            // the phone model (used for both deviceName and name) and the two push ids, giving
            // "base?serialNo=…&os=android&…".
            String longinUrl = MessageFormat.format(
                    "{0}?serialNo={1}&os=android&deviceName={2}&name={3}&apnsKey={4}&miApnsKey={5}",
                    Urls.MI_Login_URL, SeuMobileUtil.getUserSerialNo(this),
                    SeuMobileUtil.getPhoneModel(), SeuMobileUtil.getPhoneModel(), pushId,
                    miApnsKey);

            Log.d("logurl", longinUrl);
            webView.loadUrl(longinUrl);
        } else {
            String longinUrl = MessageFormat.format(
                    "{0}?serialNo={1}&os=android&deviceName={2}&name={3}&apnsKey={4}&miApnsKey={5}",
                    Urls.MI_LOGIN_URL_WEB, SeuMobileUtil.getUserSerialNo(this),
                    SeuMobileUtil.getPhoneModel(), SeuMobileUtil.getPhoneModel(), pushId,
                    miApnsKey);

            // The listener receives the page's result as JSON text holding "result", "ssoCookie",
            // "user.data" and "userPwd"; it is the only login handling on this branch.
            webView.addCloseListener(new SeuWebView.CloseListener() {

                @Override
                public boolean onClose(String result) {
                    try {
                        JSONObject obj = new JSONObject(result);
                        int returnCode = obj.getInt("result");
                        // Any code but 1 shows a failure toast and closes; a missing key or bad
                        // JSON throws into the catch below, which closes without a toast.
                        if (returnCode == 1) {
                            //保存cookie
                            JSONArray ssoCookie = obj.getJSONArray("ssoCookie");
                            // The SSO cookies are parsed with no domain argument, unlike
                            // closeWindow, which passes the login host.
                            List<org.apache.http.cookie.Cookie> cookies = LoginService.getInstance().parseCookie(ssoCookie.toString(), null);
                            LoginService.getInstance().setCookies(cookies);

                            //保存user
                            JSONObject user = obj.getJSONObject("user").getJSONObject("data");
                            String userPwd = obj.getString("userPwd");
                            // The old current user is cleared before the returned user JSON is
                            // stored, and the password is saved under USER_PASSWORD beside it.
                            SeuMobileUtil.clearCurrentUser();
                            SeuMobileUtil.updateUser(user.toString());
                            PreferenceUtil.getInstance(getApplicationContext()).savePersistSys(SeuMobileUtil.USER_PASSWORD,userPwd);

                            // Auth is enabled only after the cookies and the user are in place.
                            LoginService.getInstance().enableAuth();

                            //nju 添加自动连接wifi代码
                            if (getPackageName().equals("cn.edu.nju.iportal")) {
                                AlertDialogUtil.confirm(activity, new AlertDialogConfirmListener() {
                                    @Override
                                    public void onConfirm() {
                                        // Confirming saves the per-user "wifi_self_login" flag and
                                        // starts WifiProcess before afterLogin runs.
                                        PreferenceUtil.getInstance(getApplicationContext()).savePersistUser("wifi_self_login", true);
                                        Intent service = new Intent(OauthLoginActivity.this,
                                                WifiProcess.class);
                                        startService(service);

                                        afterLogin();
                                    }

                                    @Override
                                    public void onCancel() {
                                        super.onCancel();
                                        afterLogin();
                                    }
                                }, false, new String[]{"是否开启自动登录上网功能\n友情提示:\n开启后,无需手动登陆，自动帮助您连接校园网络", "校园网络认证设置", "开启"});
                            } else {
                                afterLogin();
                            }

                        } else {
                            toast("登录失败。");
                            finish();
                        }
                    } catch (Exception e) {
                        SeuLogUtil.error(e);
                        e.printStackTrace();
                        finish();
                    }
                    return true;
                }
            });
            Log.d("logurl", longinUrl);
            webView.loadUrl(longinUrl);
        }

    }

    /**
     * Sets up the OAuth page: JavaScript on, JsInterface exposed to page scripts as myLoginJsCall,
     * links filtered by host, and certificate errors handled.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        webView.getSettings().setJavaScriptEnabled(true);

        webView.addJavascriptInterface(new JsInterface(), "myLoginJsCall");

        // Alerts are passed to the default handling, so page alert() calls behave as in a plain
        // WebView.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // only the login server's and the authentication centres' pages keep the login bridge
                // (myLoginJsCall); a page of another site opens in the browser
                if (isLoginSite(url)) {
                    view.loadUrl(url);
                } else {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
                // Returning true in both cases stops the WebView from also loading the URL itself.
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error cancels the load instead of proceeding.
                handler.cancel();
            }
        });
    }

    /**
     * Both login base URLs are joined with "|" into one argument and the host check is left to
     * Urls.isHostOf.
     */
    private static boolean isLoginSite(String url) {
        return Urls.isHostOf(url, Urls.MI_Login_URL + "|" + Urls.URL_IDS_LOGIN);
    }

    /**
     * The action bar's back area goes through the same exit path as the system back key.
     */
    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            exitActivity();
        }
    };

    /**
     * Builds a custom action bar with only the back area and the login title; home, logo and
     * default title are turned off.
     */
    private void initActionBar() {
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setCustomView(R.layout.actionbar_common_two);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

        View view = actionBar.getCustomView();
        LinearLayout leftActionBar = (LinearLayout) view.findViewById(R.id.left_actionbar_base);
        leftActionBar.setOnClickListener(backListener);
        dynamicAddSkinEnableView(leftActionBar, "background",
                R.drawable.app_bg);
        TextView textView = (TextView) view.findViewById(R.id.title_actionbar_base);
        textView.setText("登录");

        // With one theme number the bar, the back area and the right area take the suda
        // background, and the back icon and title colour change to match.
        if (SettingManager.getInitBarNum(activity) == ConfigConstant.DifferentThemeNum_IsSuda) {
            RelativeLayout action_common_two = (RelativeLayout) view.findViewById(R.id.action_common_two);
            action_common_two.setBackgroundColor(getResources().getColor(R.color.suda_bg));
            leftActionBar.setBackgroundColor(getResources().getColor(R.color.suda_bg));
            ImageView leftFun_actionbar_base = (ImageView) findViewById(R.id.leftFun_actionbar_base);
            leftFun_actionbar_base.setImageResource(R.drawable.red_back);
            textView.setTextColor(getResources().getColor(R.color.actionbar_bg_normal));
            LinearLayout rightActionBar = (LinearLayout) view.findViewById(R.id.right_actionbar_base);
            rightActionBar.setBackgroundColor(getResources().getColor(R.color.suda_bg));
        }
    }

    /**
     * From the gesture lock or from offline mode, leaving reopens MainActivity (showType 2 only
     * for offline); otherwise the activity just closes.
     */
    private void exitActivity() {
        if (isGestureLock || fromOffline) {
            if (fromOffline) {
                MainActivity.showType = 2;
            }
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(intent);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        exitActivity();
    }

    /**
     * Sends an empty POST and relies on the cookies closeWindow put into the shared client to
     * identify the session.
     */
    private void getLoginedUserFromNet() {
        RequestParams params = new RequestParams();
        SeuHttpClient.getClient().post(Urls.Get_Logined_User_URL,
                params, new SudyJsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        if (response != null) {
                            try {
                                // getString also accepts a numeric result, so both 1 and "1" in
                                // the JSON pass this check.
                                if (response.getString("result").equals("1")) {
                                    JSONObject obj = response
                                            .getJSONObject("data");
                                    User user = SeuMobileUtil.parseUser(obj.toString());
                                    // A user that fails to parse, or that has no device number,
                                    // stops here: afterLogin is not called and the activity stays
                                    // open.
                                    if (user == null) {
                                        return;
                                    }
                                    if (user.getDevice() == null || user.getDevice().isEmpty()) {
                                        SeuLogUtil.error("loginuserError",
                                                MessageFormat.format("login header[{0}] \n get user [{1}], userjson[{2}]",
                                                        Arrays.toString(headers), Arrays.toString(headers), obj.toString()));
                                        toast("获取不到用户的设备号");
                                        return;
                                    }
                                    SeuMobileUtil.clearCurrentUser();
                                    SeuMobileUtil.updateUser(obj.toString());
                                    // NEED_REFRESH_INDEX is set so the index is reloaded after
                                    // this login.
                                    PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("NEED_REFRESH_INDEX", true);

                                    afterLogin();

                                } else {
                                    SeuLogUtil.error(TAG,
                                            response.getString("reason"));
                                }

                            } catch (JSONException e) {
                                SeuLogUtil.error(e);
                            }
                        }
                        // The base handler is called after the custom handling, on every branch
                        // including a non-"1" result.
                        super.onSuccess(statusCode, headers, response);
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }
                });
    }


    /**
     * Finishes a login already stored by either path, so current user and cookies must be set
     * before it is called.
     */
    public void afterLogin() {
        if (pushId != null && pushId.length() > 0) {
            PreferenceUtil.getInstance(getApplicationContext()).saveCacheSys(
                    SeuMobileUtil.REG_STATE_JPUSH, true);
        }
        if (miApnsKey != null && miApnsKey.length() > 0) {
            PreferenceUtil.getInstance(getApplicationContext()).saveCacheSys(
                    SeuMobileUtil.REG_STATE_MIPUSH, true);
        }

        // Per-user cached column times are reset to 0 here and below.
        PreferenceUtil.getInstance(getApplicationContext()).saveCacheUser(
                SeuMobileUtil.Navigation_Rss_Column_Time, 0L);// 清空

        XMPPManager.getInstance().start();
        // 获取user

        userId = SeuMobileUtil.getCurrentUserId();

        // These three requests run asynchronously; afterLogin does not wait for them before
        // navigating.
        getMsgVoiceConfig();
        getGmsgConfig();
        saveUserMobile();

        PreferenceUtil.getInstance(getApplicationContext()).saveCacheUser(
                SeuMobileUtil.Rss_Main_Column_Time, 0L);// 清空头条用的时间

        //判断是否换新用户登录，清除最新应用入口信息
        long lastUserId = PreferenceUtil.getInstance(getApplicationContext()).queryPersistSysLong("Last_Login_User_Id");
        // A new user clears the new-app entries: with last id 42 and now 57 they are reset; 57 is
        // then saved, so 57 logging in again keeps them.
        if (lastUserId != userId) {
            PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("NEW_APPS_NAMES", "");
            PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("NEW_APPS_TIME", 0L);
            PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("NEW_APPS_IDS", "");
        }
        PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("Last_Login_User_Id", userId);

        MainActivity.isLogin = true;
        // 跳转到需要跳转的界面或者finish()
        if (toClazz != null) {
            // Same user back from the gesture lock: confirming opens LockRegisterActivity with
            // request code 3044, cancelling goes to toClazz with RESULT_OK.
            if (isGestureLock && logBeforeUserId == userId) {
                AlertDialogUtil.confirm(activity, new AlertDialogConfirmListener() {
                    @Override
                    public void onConfirm() {
                        Intent intent1 = new Intent(activity, LockRegisterActivity.class);
                        intent1.putExtra("isGestureLock", isGestureLock);
                        startActivityForResult(intent1, 3044);
                        finish();
                    }

                    @Override
                    public void onCancel() {
                        super.onCancel();
                        Intent intent1 = new Intent(activity, toClazz);
                        startActivity(intent1);
                        setResult(RESULT_OK);
                        finish();
                    }
                }, false, new String[]{"旧的手势密码已被清除，是否重新设置？"});
            } else {
                Intent intent = new Intent(this, toClazz);
                startActivity(intent);
                setResult(RESULT_OK);
                finish();
            }
        } else if (AppOperationUtil.hasUserApp()) {
            if (fromOffline) {
                Intent intent = new Intent(activity, MainActivity.class);
                MainActivity.showType = 2;
                startActivity(intent);
                finish();
            } else {
                setResult(RESULT_OK);
                finish();
            }
        } else {
            Intent intent = new Intent(activity, DefaultAppInstallActivity.class);
            startActivity(intent);
            setResult(RESULT_OK);
            finish();
        }
    }


    /**
     * Stores data.voiceWarn from the server as the per-user "msgVoiceConfig"; any other result or
     * a failure leaves the old value.
     */
    private void getMsgVoiceConfig() {
        RequestParams params = new RequestParams();
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(Urls.GET_EMAIL_WARN_URL,
                params, new SudyJsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            if (response != null) {
                                if (response.getString("result").equals("1")) {
                                    String voiceWarn = response.getJSONObject(
                                            "data").getString("voiceWarn");
                                    PreferenceUtil.getInstance(
                                                    getApplicationContext()).savePersistUser(
                                            "msgVoiceConfig",
                                            voiceWarn);
                                }
                            }

                        } catch (JSONException e) {
                            SeuLogUtil.error(e);
                        }
                        super.onSuccess(statusCode, headers, response);
                    }
                });
    }

    /**
     * Reports the current user id with the MD5 of the device serial; the response is not used.
     */
    private void saveUserMobile() {
        RequestParams params = new RequestParams();
        params.setNeedLogin(true);
        params.put("userId", SeuMobileUtil.getCurrentUserId());
        params.put("mobileId", SeuMobileUtil.getUserSerialNoMd5(getApplicationContext()));
        SeuHttpClient.getClient().post(Urls.Save_User_Mobile_URL, params,
                new SudyJsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                    }
                });
    }


    /**
     * Mirrors each group's notice setting into the local cluster table; a network failure only
     * shows a toast.
     */
    private void getGmsgConfig() {
        RequestParams params = new RequestParams();
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(Urls.GROUP_GET_MSG_CONFIG, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                toast(getString(R.string.networkerror));
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null) {
                        if (response.getString("result").equals("1")) {
                            JSONArray array = response.getJSONArray("data");
                            if (array == null) return;
                            // Each entry becomes a Cluster with boxId = groupId and msgToggle 1
                            // only when isEnableGroupNotice is "1"; "0" or any other value gives
                            // 0.
                            for (int i = 0; i < array.length(); ++i) {
                                JSONObject obj = (JSONObject) array.get(i);
                                String clusterId = obj.getString("groupId");
                                String type = obj.getJSONObject("config").getString("isEnableGroupNotice");
                                Cluster cluster = new Cluster();
                                cluster.setBoxId(clusterId);
                                cluster.setMsgToggle(type.equals("1") ? 1 : 0);
                                // A database error on one group is logged and the loop moves on; a
                                // JSON error ends the whole loop.
                                try {
                                    DBHelper.getInstance(getApplicationContext()).getClusterDao().createOrUpdate(cluster);
                                } catch (SQLException e) {
                                    SeuLogUtil.error(e);
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            SeuLogUtil.error(TAG,
                                    response.getString("reason"));
                        }
                    }
                } catch (JSONException e) {
                    SeuLogUtil.error(e);
                }
                super.onSuccess(statusCode, headers, response);
            }
        });
    }


    /**
     * Called by page scripts as myLoginJsCall.closeWindow(result, ssoCookies); as a JavaScript
     * interface it runs on the WebView's bridge thread, not the UI thread.
     */
    class JsInterface {
        @JavascriptInterface
        public void closeWindow(String result, String ssoCookies) {
            // Only "1" counts as success; any other result is ignored and the page stays open.
            if ("1".equals(result)) {
                // 登录成功
                CookieManager cookieManager = SeuMobileUtil.getCookieManager();
                // The WebView's cookie string for the login URL, like "a=1; b=2", is split with
                // ";" as separator into name/value pairs.
                String cookieString = cookieManager.getCookie(Urls.MI_Login_URL);
                ParameterMap dict = new ParameterMap(";");
                dict.parseParameters(cookieString);

                Set<String> names = dict.getAllNames();
                List<org.apache.http.cookie.Cookie> cookies = new ArrayList<org.apache.http.cookie.Cookie>();
                CookieStore cookieStore = SeuHttpClient.getClient().cookieStore();

                URL url = null;
                try {
                    url = new URL(Urls.MI_Login_URL);
                } catch (MalformedURLException e) {
                    SeuLogUtil.error(e);
                }

                BasicClientCookie cookie;
                // Each WebView cookie is copied into the HTTP client's store with path "/" and the
                // login host as domain, so the client sends them to that host.
                for (String name : names) {
                    cookie = new BasicClientCookie(name,
                            dict.getParameterValue(name));
                    cookie.setPath("/");
                    cookie.setDomain(url.getHost());

                    cookieStore.addCookie(cookie);
                }

                try {
                    // The SSO cookies arrive URL-encoded; they are decoded as UTF-8 and parsed
                    // with the login host, and on a decode error the list stays empty.
                    cookies = LoginService.getInstance().parseCookie(URLDecoder.decode(ssoCookies, "UTF-8"), url.getHost());
                } catch (UnsupportedEncodingException e) {
                    SeuLogUtil.error(e);
                }
                // The cookies must be set and auth enabled before the user request, which depends
                // on that session.
                LoginService.getInstance().setCookies(cookies);
                LoginService.getInstance().enableAuth();
                getLoginedUserFromNet();
            }
        }
    }

    /**
     * Every exit through finish, whether the login succeeded, failed or was left, sends the
     * "com.minonix.iportal.LoginCast" broadcast before closing.
     */
    @Override
    public void finish() {
        Intent intent = new Intent("com.minonix.iportal.LoginCast");
        sendBroadcast(intent);
        super.finish();
    }

}
