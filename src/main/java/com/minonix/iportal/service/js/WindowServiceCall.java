/*
 * Handles window actions from page script: opening a URL in a new OpenWindowActivity, closing the
 * current window, and resizing a widget WebView with optional saving of the height. call posts
 * each request to the main thread and returns null at once, so all the work in call0 runs on the
 * UI thread. Each opened window gets a random handler id, registered in the static handlers map
 * together with the opener's WebView and its JS callback name. The new activity receives that id
 * as an extra, and code holding it can find the handler through getHandlers to call back into the
 * opener page.
 */
package com.minonix.iportal.service.js;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.service.async.AsyncUtil;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuWebView;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class WindowServiceCall implements JsCall {

    /**
     * Static, so it is shared by all instances and keyed by the UUID sent as the "handlerId"
     * extra. Each openWindow call adds one entry, and nothing in this class removes entries.
     */
    private static final Map<String, CallbackHandler> handlers = new HashMap<String, CallbackHandler>();

    @Override
    public Result call(final WebView webView, final String action, final Map<String, String> params, final Callback callback) {
        // The WebView and Activity calls in call0 need the main thread. Because the work is
        // posted, the page never gets a return value from call.
        AsyncUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                call0(webView, action, params, callback);
            }
        });
        return null;
    }

    public Result call0(final WebView webView, final String action, final Map<String, String> params,
                        final Callback callback) {

        if ("openWindow".equals(action)) {
            String url = params.get("url");
            String callbackJs = params.get("callback");
            String options = params.get("options");
            if (options == null) {
                options = "{}";
            }
            Intent intent = new Intent(webView.getContext(), OpenWindowActivity.class);

            try {
                // Each option is copied only when present, and booleans become int extras 1 or 0.
                // hideNavigationBar is stored under the extra name "appDisplayBar". For example,
                // {"hideStatusBar":true} gives hideStatusBar=1 and no appDisplayBar extra.
                JSONObject optionsObj = new JSONObject(options);

                if(optionsObj.has("hideNavigationBar")){
                    intent.putExtra("appDisplayBar", optionsObj.getBoolean("hideNavigationBar") ? 1 : 0);
                }
                if(optionsObj.has("hideStatusBar")){
                    intent.putExtra("hideStatusBar", optionsObj.getBoolean("hideStatusBar") ? 1 : 0);
                }
                if (optionsObj.has("hideCloseButton")){
                    intent.putExtra("hideCloseButton",optionsObj.getBoolean("hideCloseButton") ? 1 : 0);
                }
                if (optionsObj.has("hideBackButton")){
                    intent.putExtra("hideBackButton",optionsObj.getBoolean("hideBackButton") ? 1 : 0);
                }
                if (optionsObj.has("orientation")){
                    intent.putExtra("orientation",optionsObj.getString("orientation"));
                }
                // The title falls back to the opener page's title when it is missing or empty.
                if (optionsObj.has("title")) {
                    String title = optionsObj.getString("title");
                    if (title == null || title.length() <= 0) {
                        title = webView.getTitle();
                    }
                    intent.putExtra("title", title);
                } else {
                    intent.putExtra("title", webView.getTitle());
                }
                if (optionsObj.has("rightButton")) {
                    intent.putExtra("rightButtonType", optionsObj.getString("rightButton"));
                }
                if (optionsObj.has("navBarColor")) {
                    intent.putExtra("navBarColor", optionsObj.getString("navBarColor"));
                }
            } catch (JSONException e) {
                // With malformed options, only the extras set before the error are kept. The
                // window still opens with the url and handlerId.
                SeuLogUtil.error(e);
            }
            intent.putExtra("url", url);
            String handlerId = UUID.randomUUID().toString();
            intent.putExtra("handlerId", handlerId);
            // Registered before the activity starts, so the handler id is already in the map when
            // the new window reads it.
            handlers.put(handlerId, new CallbackHandler(webView, callbackJs));

            webView.getContext().startActivity(intent);
            //是否需要刷新index
            PreferenceUtil.getInstance(webView.getContext()).savePersistSys("NEED_REFRESH_INDEX", false);
        } else if ("closeWindow".equals(action)) {
            String result = params.get("result");
            //是否消耗掉了这个回调
            boolean notClose = false;
            if (webView instanceof SeuWebView) {
                SeuWebView seuWebView = (SeuWebView) webView;
                // A true return means the WebView handled the result itself, so the activity is
                // left open.
                notClose = seuWebView.closeWebview(result);
            }
            // An OpenWindowActivity closes through finishWithResult, which passes it the result.
            // MainActivity is never finished. Any other Activity context is finished plainly
            // unless the WebView consumed the close.
            if (webView.getContext() instanceof OpenWindowActivity) {
                OpenWindowActivity seuActivity = (OpenWindowActivity) webView.getContext();
                if (!notClose) {
                    seuActivity.finishWithResult(result);
                }
            } else if (webView.getContext() instanceof MainActivity) {
                // 无论如何都不关闭MainActivity
            } else if (!notClose) {
                ((Activity) webView.getContext()).finish();
            }
        } else if ("setWidgetHeight".equals(action)) {
            //设置桌面的高度
            String height = params.get("height");
            String persistent = params.get("isPersistent");
            String windowId = params.get("windowId");
            // Both height and windowId are required. If either is missing, an ERROR Result goes to
            // the callback and nothing is resized or saved.
            if (height == null || height.length() == 0 || windowId == null || windowId.length() == 0) {
                Result result = new Result(Result.ERROR, "setWidgetHeight请传人正确的参数！", null);
                callback.sendResult(result);
            } else {
                Log.e("setWidgetHeight", "setWidgetHeight 动态的高度" + height);
                // Height is taken in dp and rounded before conversion, so "120.6" becomes 121 dp.
                // The width matches the parent.
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, UICommonUtil.dp2px(SeuMobileUtil.getContext(), Math.round(Float.parseFloat(height))));
                webView.setLayoutParams(layoutParams);
                // Only the exact string "true" saves the height. The component row id is the path
                // of windowId, parsed as a long.
                if ("true".equals(persistent)) {
                    JSAddress jsAddress = new JSAddress(windowId);
                    Dao<Component, Long> dao;
                    try {
                        dao = DBHelper.getInstance(webView.getContext()).getComponentDao();
                        Component component = dao.queryForId(Long.parseLong(jsAddress.getPath()));

                        // When no row matches, the method returns early; the finally block below
                        // still closes the DB helper.
                        if (component == null) return null;
                        component.setHeight(Math.round(Float.parseFloat(height)));
                        dao.update(component);
                    } catch (Exception e) {
                        e.printStackTrace();
                        SeuLogUtil.error(e);
                    } finally {
                        DBHelper.getInstance(webView.getContext()).close();
                    }
                }
            }
        }
        return null;
    }

    /**
     * A Handler created through its no-argument constructor is bound to the creating thread's
     * Looper, which is the main thread here because call0 runs there. doCallback posts a message,
     * and handleMessage turns it into a javascript: URL that calls the stored function with the
     * message quoted as a JSON string. For example, callback "onDone" with message hi loads
     * javascript:onDone("hi");.
     */
    static class CallbackHandler extends Handler {
        private static final int doCallback = 1;

        private WebView webView;
        private String callback;

        public CallbackHandler(WebView webView, String callback) {
            this.webView = webView;
            this.callback = callback;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // String.valueOf turns a null obj into the text "null", which is passed to the page as
            // that string.
            final String result = String.valueOf(msg.obj);

            if (msg.what == doCallback) {
                // The cast requires the opener WebView's context to be an Activity; loadUrl then
                // runs on that activity's UI thread.
                Activity activity = (Activity) webView.getContext();
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        webView.loadUrl("javascript:" + callback + "(" + JSONObject.quote(result) + ");");
                    }
                });
            }
        }

        public void doCallback(String message) {
            Message msg = obtainMessage(doCallback);
            msg.obj = message;
            sendMessage(msg);
        }

        public WebView getWebView() {
            return webView;
        }

    }

    public static Map<String, CallbackHandler> getHandlers() {
        return handlers;
    }

}
