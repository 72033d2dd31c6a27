/*
 * Manages the app's single sign-on session. It logs in either with user name and password or
 * silently with a device serial number. It copies the session cookies the server returns into both
 * the shared HTTP client and the WebView cookie store, and it tracks locally how long a login
 * counts as valid. The single shared instance holds an auth flag, its expiry time and an
 * in-progress flag, which checkAuth, enableAuth, clearAuth and tryLoginWithSerial read and write.
 * doLogin posts credentials asynchronously and reports through the caller's handler. checkAuth
 * answers from the local flag while it is fresh, and otherwise runs tryLoginWithSerial on a worker
 * thread and calls back on the main thread.
 */
package com.minonix.iportal.service;

import android.content.Context;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.loopj.android.http.AsyncHttpResponseHandler;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.service.async.AsyncUtil;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ToastUtil;
import com.minonix.iportal.util.Urls;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 登陆服务，负责执行登录、判断登录状态相关的操作。
 * 很多功能直接请求LoginService中提供的checkAuth()方法即可。
 */

public class LoginService {
    public static final String LOGIN_ACTION_URL = "actionUrl";
	public static final String LOGIN_ERR_TEXT = "loginErrorText";
    private static final String SSO_COOKIE = "ssoCookie";
    public static final String LOGIN_ERR_CODE = "loginErrCode";
    /**
     * The 2xxxx codes arrive in the loginErrCode header of a 401 response; tryLoginWithSerial
     * returns "200" as text after a successful serial login.
     */
    public static final String ACCOUNT_SUCCESS_CODE = "200";
    /**
     * Also returned by tryLoginWithSerial without any request when no current user exists locally.
     */
    public static final String NO_USER = "20000";
    public static final String ACCOUNT_OR_PASSWORD_ERROR = "20001";
    public static final String ACCOUNT_DISABLED = "20002";
    // 第一次登录认证
    public static final String FIRST_LOGIN_AUTH = "20003";
    public static final String ACCOUNT_STOP_USING = "20004";
    public static final String ACCOUNT_FORBIDDEN = "20005";
    public static final String ACCOUNT_LOCKED = "20010";

    public static final String USER_AGENT = "Mozilla/5.0 (Linux; U; Android 4.0.2; en-us; Galaxy Nexus Build/ICL53F) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30";
	public static final int PUSH_REGISTER_ERROR = -10;
    public static final int MIPUSH_REGISTER_ERROR = -11;
	/**
	 * Returned by tryLoginWithSerial for any exception thrown during the serial login, not only
	 * for connection failures.
	 */
	public static final String NETWORK_ERROR = "-1";
    /**
     * Created eagerly, so getInstance always returns this same object and all callers share its
     * auth state.
     */
    private static final LoginService instance = new LoginService();
    /**
     * Blocking client used only by tryLoginWithSerial; each call gives it the shared async
     * client's cookie store, so cookies set through either client are visible to both.
     */
    private DefaultHttpClient httpClient = new DefaultHttpClient();
    /**
     * Epoch milliseconds after which AUTH_STATUS is treated as stale; 0 after clearAuth. The
     * fields are volatile because a worker thread writes them and the main thread reads them.
     */
    private volatile long VALID_TIME;
    private volatile boolean AUTH_STATUS;
    private volatile boolean isAuthing;
    private String ua;

    public static LoginService getInstance() {
        return instance;
    }

    /**
     * After this, the next checkAuth cannot answer locally and falls through to a serial login.
     */
    public void clearAuth() {
        AUTH_STATUS = false;
        VALID_TIME = 0;
    }

    public void enableAuth() {
        AUTH_STATUS = true;
        // A login at time T stays valid until T plus AUTH_VALID_TIME; checkAuth compares the
        // current time against this value.
        VALID_TIME = System.currentTimeMillis() + SettingManager.AUTH_VALID_TIME;
    }

    /*
     * 检查登录状态，先在本地判断认证是否仍在有效期内，如果无效，再用串号登录来确定当前可用性。
     * 传null时使用一个空的回调。
     * 此方法在登录认证无效时会处理登出的操作。
     * 根据handler进行回调。
     */
    public void checkAuth(LoginHandler handler) {
        // A null handler is replaced by a no-op so every later path can call loginBack without a
        // null check.
        LoginHandler tempHandler = handler;
        if (tempHandler == null) {
            tempHandler = new LoginHandler() {
                @Override
                public void loginBack(boolean isOK) {
                    // default
                }
            };
        }
        User user = SeuMobileUtil.getCurrentUser();
        // Without a local user, no request is made and the caller gets false at once on its own
        // thread.
        if (user == null) {
            // no param user
            ToastUtil.show("未登录或登录身份失效，请重新登录。");
            tempHandler.loginBack(false);
            return;
        }

        // Expires the flag lazily; with VALID_TIME 1000 and a current time of 1001, the flag drops
        // to false and a serial login follows.
        if (AUTH_STATUS && System.currentTimeMillis() > VALID_TIME) {
            AUTH_STATUS = false;
        }
        if (AUTH_STATUS) {
            tempHandler.loginBack(true);
        } else {
            // While a serial login is already running, a second caller gets false immediately
            // instead of waiting for that attempt's result.
            if (isAuthing) {
                Log.e("yang 串号返回：", "loginBack isAuthing");
                tempHandler.loginBack(false);
                return;
            }

            Log.e("yang 串号返回：", "isAuthing:" + isAuthing);
            // Set before the task is scheduled so concurrent callers already see the attempt in
            // progress.
            isAuthing = true;
            final LoginHandler finalHandler = tempHandler;
            // 认证失效时，重新执行一次串号登录
            AsyncUtil.execute(new Runnable() {
                @Override
                public void run() {
                    final String returnCode;
                    try {
                        // Runs the blocking request on a worker thread; the callback is then
                        // posted to the main thread.
                        returnCode = tryLoginWithSerial(true);
                        AsyncUtil.runOnMainThread(new Runnable() {

                            @Override
                            public void run() {
                                // Success is judged by AUTH_STATUS, which tryLoginWithSerial sets
                                // through enableAuth on a 200 reply, rather than by the returned
                                // code.
                                if (AUTH_STATUS) {
                                    Log.e("yang 串号返回：", "登录成功");
                                    finalHandler.loginBack(true);
                                } else {
                                    // Account-level rejections ask for a new login, NETWORK_ERROR
                                    // reports no connection, and any other code (such as the
                                    // default "400") gets a generic message.
                                    if (ACCOUNT_OR_PASSWORD_ERROR.equals(returnCode)||ACCOUNT_DISABLED.equals(returnCode)||NO_USER.equals(returnCode)) {
                                        ToastUtil.show("登录身份失效，请重新登录。");
                                    }else if(NETWORK_ERROR.equals(returnCode)){//登录失败
                                        ToastUtil.show("无法连接到服务器");
                                    } else {
                                        ToastUtil.show("无法登录到统一身份认证，请稍后再试。");
                                    }
                                    Log.e("yang 串号返回：", "loginBack false");
                                    finalHandler.loginBack(false);

                                }
                            }
                        });

                    } finally {
                        // Runs even if tryLoginWithSerial throws; it runs once the callback is
                        // posted, which can be before the callback itself executes.
                        isAuthing = false;
                    }
                }
            });
        }
    }

    /**
     * Callback for checkAuth. It runs on the main thread after a serial login, and on the caller's
     * thread for the immediate answers.
     */
    public interface LoginHandler {
        void loginBack(boolean isOK);
    }

    public void doLogin(String userName, String password,
            final AsyncHttpResponseHandler handler) {

        // 开始登陆前，清空cookie
        CookieStore cookieStore = SeuHttpClient.getClient().cookieStore();
        // Clears the shared store before posting so cookies from an earlier session are not sent
        // with this login.
        cookieStore.clear();
        final Context ctx = SeuMobileUtil.getContext();

        // 申请参数
        RequestParams params = new RequestParams();
        params.put("serialNo", getSerial());
        params.put("username", userName);
        params.put("password", password);
        // The push id and the Xiaomi key are sent even when empty or null.
        final String pushId =SeuMobileUtil.getJpushId();//推送
        params.put("apnsKey", pushId);
        final String miKey;
        // When Urls.AppBadge is 1 the Xiaomi registration id is never read, and an empty key is
        // sent.
        if(Urls.AppBadge==1){
            miKey ="";
        }else{
            miKey = MiPushClient.getRegId(ctx);//小米推送
        }

        params.put("miApnsKey",miKey);
        params.put("deviceName", SeuMobileUtil.getPhoneModel());
        params.put("name", SeuMobileUtil.getPhoneModel());
        params.put("code", "2");
        params.put("appName","teacher");
        // 进行登陆
        SeuHttpClient.getClient().post(Urls.MI_Login_URL, params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                            byte[] responseBody) {
                        // 登录成功
                        if (statusCode == 200) {
                            // Registration state is recorded only for keys that were non-empty, so
                            // an empty key leaves its flag unchanged.
                            if(pushId!=null && pushId.length()>0){
                                PreferenceUtil.getInstance(ctx).saveCacheSys(
                                        SeuMobileUtil.REG_STATE_JPUSH, true);
                            }
                            if(miKey!=null && miKey.length()>0){
                                PreferenceUtil.getInstance(ctx).saveCacheSys(
                                        SeuMobileUtil.REG_STATE_MIPUSH, true);
                            }
                            // ssoCookie carries a JSON array of cookies; userPwd carries the
                            // password value that tryLoginWithSerial later sends back.
                            String ssoCookie = getHeader(headers, SSO_COOKIE);
                            String password = getHeader(headers, "userPwd");
                            // A 200 reply without ssoCookie is passed to the caller as a failure,
                            // and auth stays off.
                            if (ssoCookie == null) {
                                Log.w("doLogin",
                                        "statusCode:" + statusCode + "headers:"
                                                + Arrays.toString(headers)
                                                + "\nbody:"
                                                + new String(responseBody,
                                                        Charset.forName("UTF-8")));

                                handler.sendFailureMessage(statusCode, headers,
                                        responseBody, null);
                            } else {
                                // 保存服务器返回的密码
                                PreferenceUtil.getInstance(ctx).savePersistSys(SeuMobileUtil.USER_PASSWORD, password);

                                // The second argument is not read by parseCookie; blank cookie
                                // domains fall back to the host of the first login address.
                                setCookies(parseCookie(ssoCookie,
                                        getUrlHost(Urls.MI_Login_URL)));
                                // Auth is enabled before the success message is sent, so code in
                                // the caller's handler already sees a valid session in checkAuth.
                                LoginService.this.enableAuth();
                                // 登陆成功，给回调处理
                                handler.sendSuccessMessage(statusCode, headers,
                                        responseBody);//登录成功

                            }
                        } else {
                            // Any other success status below 300 is treated as a failure.
                            handler.sendFailureMessage(statusCode, headers,
                                    responseBody, null);
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                            byte[] responseBody, Throwable error) {
                        // 登录失败
                        if (statusCode == 401) {
                            // 登录需要二次认证
                            String errCode = getHeader(headers, LOGIN_ERR_CODE);
                            if (FIRST_LOGIN_AUTH.equals(errCode)) {
                                String ssoCookie = getHeader(headers,
                                        SSO_COOKIE);
                                if (ssoCookie != null) {
                                    setCookies(parseCookie(ssoCookie,
                                            null));
                                }
                            }
                        }
                        // Every failure reaches the caller with the original status, headers, body
                        // and error.
                        handler.sendFailureMessage(statusCode, headers,
                                responseBody, error);
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        // The caller's finish message follows this handler's own finish handling.
                        handler.sendFinishMessage();
                    }

                });
    }

    /*
     * 传入cookie的json，解析为cookie列表；cookie没有domain时使用认证中心地址的host。
     */
    public List<Cookie> parseCookie(String ssoCookie, String miUrl) {
        // URL_IDS_LOGIN may hold several addresses separated by "|"; only the first one's host is
        // used as the fallback domain.
        String casUrl = getUrlHost(Urls.URL_IDS_LOGIN.split("\\|")[0]);
        List<Cookie> cookies = new ArrayList<Cookie>();
        if (ssoCookie != null) {
            try {
                // Expects an array of objects, each with cookieName, cookieValue, cookieDomain and
                // cookiePath; a missing key makes getString throw JSONException.
                JSONArray cookieArray = new JSONArray(ssoCookie);
                for (int i = 0; i < cookieArray.length(); i++) {
                    JSONObject json = cookieArray.getJSONObject(i); // for
                                                                    // multiple
                    BasicClientCookie cookie = new BasicClientCookie(
                            json.getString("cookieName"),
                            json.getString("cookieValue"));

                    String domain = json.getString("cookieDomain");
                    if (domain == null || domain.trim().length() == 0) {
                        domain = casUrl;
                    }
                    cookie.setDomain(domain);

                    // Other attributes such as version are not read, so the version stays at the
                    // cookie's default and buildCookie writes the value unquoted.
                    cookie.setPath(json.getString("cookiePath"));
                    // ignore bool and version fellows.

                    cookies.add(cookie);
                }
            } catch (JSONException e) {
                // A parse error stops the loop at that element; cookies parsed before it stay in
                // the returned list.
                Log.w("doLogin", "bad sso cookie: " + ssoCookie);
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
        } else {
            // A missing header yields an empty list, so setCookies installs nothing.
            Log.w("doLogin", "login header is null, no ssoCookie header");
        }
        return cookies;
    }

    /**
     * Keeps cookies whose domain is a suffix of the address's host; a malformed address yields an
     * empty list.
     */
    private List<Cookie> findCookie(String miUrl, List<Cookie> cookies) {
        List<Cookie> temp = new ArrayList<Cookie>();
        URL url = null;
        try {
            url = new URL(miUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);

        }
        if (url != null) {
            for (Cookie cookie : cookies) {
                if (url.getHost().endsWith(cookie.getDomain())) {
                    temp.add(cookie);
                }
            }
        }
        return temp;
    }

    /**
     * 获取header中对应的值
     */
    private String getHeader(final Header[] headers, String headerLabel) {
        // Names are compared exactly and case-sensitively; the first match wins, and null is
        // returned when the name is absent or headers is null.
        String returnValue = null;
        if (headers != null) {
            for (Header header : headers) {
                if (header.getName().equals(headerLabel)) {
                    returnValue = header.getValue();
                    break;
                }
            }
        }
        return returnValue;
    }

    /**
     * 利用串号进行登录，这是无感知的登陆。
     * 此方法会设置自动登录成功与否的标识值：AUTH_STATUS
     */
    public String tryLoginWithSerial(boolean silence) {
        // Stays "400" when the status is neither 200 nor 401, for example on a 500 reply.
        String returnCode = "400";
        Context ctx = SeuMobileUtil.getContext();
        User user = SeuMobileUtil.getCurrentUser();
        if (user == null) {
            returnCode = NO_USER;
        } else {
            try {
                ua = PreferenceUtil.getInstance(SeuMobileUtil.getContext()).
                        queryPersistSysString("user-agent");
                // 拿到自己的httpClient
                httpClient.setCookieStore(SeuHttpClient.getClient()
                        .cookieStore());
                HttpPost request = new HttpPost(Urls.Serial_Login);
                Log.e("串号登录时间test：", "开始：" + System.currentTimeMillis());
                List<NameValuePair> parameters = new ArrayList<NameValuePair>();
                parameters.add(new BasicNameValuePair("serialNo", getSerial()));
                parameters
                        .add(new BasicNameValuePair("username", SeuMobileUtil
                                .getCurrentUser().getLoginName()));
                // Sends the password stored by doLogin from the userPwd header, not the one the
                // user typed.
                parameters
                        .add(new BasicNameValuePair("password", PreferenceUtil
                                .getInstance(ctx).queryPersistSysString(
                                        SeuMobileUtil.USER_PASSWORD)));
                Log.d("tryLoginWithSerial", Urls.Serial_Login);
                request.setEntity(new UrlEncodedFormEntity(parameters));
                request.addHeader("User-Agent", ua);

                // Blocking network call, so this method must not run on the main thread; checkAuth
                // calls it through AsyncUtil.
                HttpResponse response = httpClient.execute(request);

                HttpEntity responseEntity = response.getEntity();
                // The body is read fully, consuming the entity, before the status is examined.
                String responseString = EntityUtils.toString(responseEntity);
                Log.i("tryLoginWithSerial", responseString);
                int statusCode = response.getStatusLine().getStatusCode();
                Log.e("response", "串号登录时间testresponse" + response);

                Log.e("串号登录时间test：", "ceode:" + statusCode + "结束：" + System.currentTimeMillis());
                // On 200, cookies are installed and enableAuth sets AUTH_STATUS, which is what
                // checkAuth reads afterwards.
                if (statusCode == 200) {
                    returnCode = String.valueOf(statusCode);
                    String ssoCookie = getHeader(response.getAllHeaders(),
                            SSO_COOKIE);
                    // use JSON.

                    setCookies(parseCookie(ssoCookie,
                            getUrlHost(Urls.Serial_Login)));
                    LoginService.this.enableAuth();

                    Log.e("yang 串号返回：", "登录成功 200");
                    Log.e("串号登录时间test：", "结束：" + System.currentTimeMillis());

                } else {
                    Log.d("cookie", httpClient.getCookieStore().getCookies().toString());
                    Log.d("tryLoginWithSerial", "login failure!");
                    SeuLogUtil
                            .error("tryLoginWithSerial", response.getStatusLine()
                                    + Arrays.toString(response.getAllHeaders()));
                }
                // On 401 the returned code is the loginErrCode header value, which is null if the
                // header is absent.
                if (statusCode == 401) {
                    String errCode = getHeader(response.getAllHeaders(),
                            LoginService.LOGIN_ERR_CODE);
                    returnCode = errCode;

                    // A wrong password or a disabled account wipes local user data; silence only
                    // suppresses the toast.
                    if (ACCOUNT_OR_PASSWORD_ERROR.equals(errCode)) {
                        // 用户名密码错误
                        clearUser();
                        if (!silence) {
                            toast(null);
                        }

                    }
                    if (ACCOUNT_DISABLED.equals(errCode)) {
                        // 账号未启用
                        clearUser();
                        if (!silence) {
                            toast(null);
                        }
                    }

                }

            } catch (Exception e) {

                // Any exception, including a read or parse failure, maps to NETWORK_ERROR.
                if (!silence) {
                    toast("无法连接到服务器");
                }

                returnCode = NETWORK_ERROR;// "-1";
                SeuLogUtil.error(e);
            }
        }
        return returnCode;
    }

    /**
     * Posts to the main thread so worker threads can call it; a null message shows the default
     * expired-login text.
     */
    private void toast(String message) {
        final String msg = message;
        AsyncUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                String info = msg;
                if (msg == null) {
                    info = "登录状态失效，请重新登录";
                }
                ToastUtil.show(info);
            }
        });
    }

    /**
     * 清理用户数据，清理登录数据，回到未登录状态。
     * 当前账号密码，会被清空！
     */
    private void clearUser() {// 清除密码
        // Wipes persisted and cached preferences, the current user and the XMPP connection, then
        // flags MainActivity as logged out and kicked; it does not call clearAuth or clearCookie.
        Context ctx = SeuMobileUtil.getContext();
        PreferenceUtil.getInstance(ctx).clearPersistUser();
        PreferenceUtil.getInstance(ctx).clearCacheUser();
        PreferenceUtil.getInstance(ctx).clearCacheSys();
        SeuMobileUtil.updateUser("");
        SeuMobileUtil.clearCurrentUser();
        XMPPManager.getInstance().disconnect();

        MainActivity.isLogin = false;
        MainActivity.isKick = true;
    }

    /**
     * Returns an empty string for null or malformed input, so callers never receive null.
     */
    private String getUrlHost(String urlString) {
        if (urlString == null) {
            return "";
        }
        String host = "";
        try {
            URL url = new URL(urlString);
            host = url.getHost();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }

        return host;
    }

    public void setCookies(List<Cookie> cookies) {
        CookieStore cookieStore = SeuHttpClient.getClient().cookieStore();
        Log.d("allCookies:", cookieStore.getCookies().toString());
        Log.d("setCookies:", cookies.toString());
        // Copies the list so the loops below do not iterate the caller's list directly.
        List<Cookie> newCookies = new ArrayList<Cookie>(cookies.size());
        newCookies.addAll(cookies);
        CookieManager webCookieManager = SeuMobileUtil.getCookieManager();
        // Each cookie is added to the shared store and set in the WebView for each full login
        // address, so n addresses mean n rounds over the list.
        String[] hosts = Urls.URL_IDS_LOGIN.split("\\|");
        for (String host : hosts) {
            try {
                new URL(host);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }

            for (Cookie cookie : newCookies) {
                cookieStore.addCookie(cookie);
                webCookieManager.setCookie(host, buildCookie(cookie));
                Log.d("allCookies: httpClient", buildCookie(cookie));
            }
        }
        // 立刻同步WebView的cookie
        CookieSyncManager.getInstance().sync();
        Log.d("allCookies:", cookieStore.getCookies().toString());
    }

    // For webView default login
    private String buildCookie(Cookie cookie) {
        // Name "a", value "b", domain "d", path "/" and version 0 give "a=b; Domain=d; Path=/;
        // Version=0"; with version 1 the value is quoted.
        StringBuilder value = new StringBuilder();
        value.append(cookie.getName());
        value.append("=");
        if (cookie.getVersion() == 1) {
            value.append("\"");
            value.append(cookie.getValue());
            value.append("\"");
        } else {
            value.append(cookie.getValue());
        }
        value.append("; Domain=");
        value.append(cookie.getDomain());
        value.append("; Path=");
        value.append(cookie.getPath());
        value.append("; Version=");
        value.append(cookie.getVersion());

        return value.toString();
    }

    /**
     * 判断一个地址是否是认证中心地址
     * 
     * @param url
     * @return
     */
    public boolean isLoginUrl(String url) {
        // A URL matches only if it equals a login address or is that address followed directly by
        // "?"; the address plus "/x" does not match.
        if (url != null) {
            final String[] hosts = Urls.URL_IDS_LOGIN.split("\\|");
            for (String host : hosts) {
                if (host.equals(url) || url.startsWith(host + "?")) {
                    return true;
                }
            }
        }
        return false;
    }

    public String getSerial() {
        Context ctx = SeuMobileUtil.getContext();
        String serial = SeuMobileUtil.getUserSerialNo(ctx);
        Log.d("getSerial:", serial);
        return serial;
    }

    /**
     * 退出登录时调用 清理SDK中由LoginService处理的cookie
     */
    public void clearCookie() {
        // Clears both the HTTP client store and the WebView cookies; the local auth flag is left
        // as it is.
        SeuHttpClient.getClient().cookieStore().clear();
        SeuMobileUtil.getCookieManager().removeAllCookie();
        CookieSyncManager.getInstance().sync();
    }
}
