/*
 * Lets page script install or open a portal app, reporting the outcome through the callback; call
 * itself always returns null. "install" answers at once when the current user already has the app
 * version, and otherwise fetches the app details from the server. "open" looks the package up in
 * the local CacheApp table and falls back to the same server query when the app is absent or the
 * lookup throws. A server answer is stored as a CacheApp and then handed to install or open, which
 * wait on AppOperationUtil or AppCollectUtil listeners. The type field, set by call, tells
 * queryApp and its handler which action is running.
 */
package com.minonix.iportal.service.js;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;
import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.UserMicroApp;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.AppCollectUtil;
import com.minonix.iportal.util.AppInstallListener;
import com.minonix.iportal.util.AppOpenListener;
import com.minonix.iportal.util.AppOperationUtil;
import com.minonix.iportal.util.JSONObjectUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.Urls;

import java.util.List;
import java.util.Map;

import org.apache.http.Header;

public class AppCall implements JsCall {
    private Dao<CacheApp, Long> cappDao = null;
    /**
     * 0 means install and 1 means open. It is set by each call and read again when the server
     * reply arrives, so it holds whatever the latest call set.
     */
    private int type = 0;

    @Override
    public Result call(final WebView webView, String action, Map<String, String> params, final Callback callback) {

        if ("install".equals(action)) {
            type = 0;
            final String appVersionId = params.get("appVersionId");
            // appVersionId must parse as a long.
            List<UserMicroApp> rs = AppOperationUtil.queryCurrentUserApp(Long.parseLong(appVersionId));
            if (rs == null || rs.size() == 0) {
                // For install the version id is sent to the server as "id"; the empty urlParam is
                // not used on this path.
                queryApp(webView.getContext(), appVersionId, callback, "");
            } else {
                JSONObject object = new JSONObject();
                Result result = new Result(Result.SUCCESS, "应用安装成功", object);
                callback.sendResult(result);
            }

        } else if ("open".equals(action)) {
            type = 1;
            final String packageName = params.get("packageName");
            final String urlParam = params.get("urlParam");
            try {
                cappDao = DBHelper.getInstance(webView.getContext()).getCacheAppDao();
                List<CacheApp> apps = cappDao.queryForEq("packageName", packageName);
                if (apps != null && apps.size() > 0) {
                    CacheApp app = apps.get(0);
                    // A non-empty urlParam is saved in preferences under "PARAMS_" plus the
                    // package name before the app opens, e.g. "PARAMS_com.example.app".
                    if (urlParam != null && urlParam.length() > 0) {
                        PreferenceUtil.getInstance(webView.getContext()).saveCacheSys(
                                "PARAMS_" + app.getPackageName(), urlParam);
                    }
                    open(webView.getContext(), app, callback);
                } else {
                    queryApp(webView.getContext(), packageName, callback, urlParam);
                }

            } catch (Exception e) {
                SeuLogUtil.error(e);
                // A database exception is treated like a cache miss, so the details are fetched
                // from the server instead.
                queryApp(webView.getContext(), packageName, callback, urlParam);
            }
        }
        return null;
    }

    private void queryApp(final Context context, String value, final Callback callback, final String urlParam) {
        RequestParams params = new RequestParams();
        // Picks the query key from type: install sends the value as "id", open sends it as
        // "packageName".
        if (type == 0) {
            params.put("id", value);
        } else if (type == 1) {
            params.put("packageName", value);
        }
        SeuHttpClient.getClient().post(Urls.Query_AppDetails_URL, params, new SudyJsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                    org.json.JSONObject errorResponse) {
                JSONObject object = new JSONObject();
                Result result = new Result(Result.ERROR, "应用安装失败", object);
                callback.sendResult(result);
                // Any HTTP failure reports the install-failed message, whether install or open was
                // asked for.
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, org.json.JSONObject response) {
                try {
                    if (response != null) {

                        // "result" equal to "1" marks success. The "data" object is copied into a
                        // CacheApp and saved with createOrUpdate, so a later open finds it
                        // locally.
                        if (response.getString("result").equals("1")) {
                            org.json.JSONObject object = response.getJSONObject("data");
                            cappDao = DBHelper.getInstance(context).getCacheAppDao();
                            CacheApp app = new CacheApp();
                            JSONObjectUtil.setApp(object, app);
                            cappDao.createOrUpdate(app);

                            if (type == 0) {
                                install(context, app, callback);
                            } else if (type == 1) {
                                if (urlParam != null && urlParam.length() > 0) {
                                    PreferenceUtil.getInstance(context).saveCacheSys("PARAMS_" + app.getPackageName(),
                                            urlParam);
                                }
                                open(context, app, callback);
                            }

                        } else {
                            // Otherwise the server's "reason" goes to the page as the error
                            // message.
                            callback.sendResult(new Result(Result.ERROR, response.optString("reason"), new JSONObject()));
                            SeuLogUtil.error("AppCall", response.getString("reason"));
                        }
                    }
                } catch (Exception e) {
                    // When the response is null or handling it throws, no Result reaches the
                    // callback; an exception is only logged.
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
     * The context must be an Activity because of the cast. The listener turns install success or
     * failure into the callback Result.
     */
    private void install(final Context context, final CacheApp app, final Callback callback) {
        AppOperationUtil.getInstance((Activity) context, AppOperationUtil.MODE_NORMAL).setInstallListener(new AppInstallListener() {

            @Override
            public void onInstallSuccess() {
                JSONObject object = new JSONObject();
                Result result = new Result(Result.SUCCESS, "应用安装成功", object);
                callback.sendResult(result);
            }

            @Override
            public void onInstallFailure() {
                super.onInstallFailure();
                JSONObject object = new JSONObject();
                Result result = new Result(Result.ERROR, "应用安装失败", object);
                callback.sendResult(result);
            }

        }).installApp(app);
    }

    /**
     * Only failure and deletion send a Result from this listener; a successful open sends nothing
     * here.
     */
    private void open(final Context context, final CacheApp app, final Callback callback) {
        AppCollectUtil util = AppCollectUtil.getInstance((Activity) context);

        util.setOpenListener(new AppOpenListener() {

            @Override
            public void onOpenFailure() {
                JSONObject object = new JSONObject();
                Result result = new Result(Result.ERROR, "应用打开失败", object);
                callback.sendResult(result);
            }

            @Override
            public void onDelete() {
                JSONObject object = new JSONObject();
                Result result = new Result(Result.ERROR, "应用已经被删除，打开失败", object);
                callback.sendResult(result);
            }

        });
        util.open(app);
    }
}
