/*
 * Saves a log message from page script to the local error-log table, tagged with the micro app
 * that owns the page's window. logComment reads the window id and resolves the app id, app version
 * id and app name into fields. call then passes those fields to SeuLogUtil.saveErrorLog2DB.
 * "error" always saves, while "log" saves only in debug mode and otherwise tells the user to enter
 * it. The fields live on the instance, so any value a call does not resolve keeps that of an
 * earlier call or its default.
 */
package com.minonix.iportal.service.js;

import android.content.Context;
import android.webkit.WebView;

import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.AppComment;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuWebView;
import com.minonix.iportal.util.ToastUtil;

import java.sql.SQLException;
import java.util.Map;

public class ErrorLogCall implements JsCall {

    private Context context;
    private String msg;
    /**
     * The defaults "0", "0" and "" are what is saved when no app is resolved and no earlier call
     * set these fields.
     */
    private String appId = "0";
    private String appVersionId = "0";
    private String tag = "";

    @Override
    public Result call(WebView webView, String action, Map<String, String> params, final Callback callback) {
        context = SeuMobileUtil.getContext();
        if ("log".equals(action)) {
            logComment(webView, action, params, callback);
            boolean isDebug = PreferenceUtil.getInstance(context).queryPersistSysBoolean("CLIENT_IN_DEBUG_MODEL");
            if (isDebug) {
                SeuLogUtil.saveErrorLog2DB(tag, msg, appId, appVersionId);
            }else {
                ToastUtil.show("请进入调试模式");
            }

        } else if ("error".equals(action)) {
            logComment(webView, action, params, callback);
            SeuLogUtil.saveErrorLog2DB(tag, msg, appId, appVersionId);
        }
        return null;
    }

    private void logComment(WebView webView, String action, Map<String, String> params, final Callback callback) {
        msg = params.get("content");
        MicroApp app = null;
        String windowId = ((SeuWebView) webView).getCurWindowId();
        JSAddress address = new JSAddress(windowId);
        String protocol = address.getProtocol();
        // For "a" and "m" windows the path is the app version id, which is the MicroApp primary
        // key. The app id is read from that row's orginAppId.
        if (protocol.equals("a") || protocol.equals("m")) {
            appVersionId = address.getPath();
            try {
                if (address.getPath() != null) {
                    app = DBHelper.getInstance(context).getMicroAppDao()
                            .queryForId(Long.parseLong(address.getPath()));
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            } catch (SQLException e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
            if (app != null) {
                appId = app.getOrginAppId() + "";
            }
        } else if (protocol.equals("w")) {
            appId = address.getPath();
            try {
                if (address.getPath() != null) {
                    AppComment appComment = DBHelper.getInstance(context).getAppCommentDao()
                            .queryForId(Long.parseLong(address.getPath()));
                    if (appComment != null) {
                        app = DBHelper.getInstance(context).getMicroAppDao().queryBuilder().where()
                                .eq("orginAppId", appComment.getAppId()).queryForFirst();
                    }
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            } catch (SQLException e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
            if (app != null) {
                appVersionId = app.getId() + "";
            }
        }
        // tag, the app name, changes only when a MicroApp row was found.
        if (app != null) {
            tag = app.getName();
        }
    }
}
