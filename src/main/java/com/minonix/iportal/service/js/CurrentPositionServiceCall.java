/*
 * Returns the device's current position to page script after checking that the page's window holds
 * the location permission. The permission check runs before the action is looked at, so a page
 * without it gets an error for any action. For "currentPosition", GPS must be on and PositionUtil
 * must give a non-empty location string, which is parsed as JSON and sent. Otherwise the user sees
 * a toast and the page gets the same text as an error. The method always returns null.
 */
package com.minonix.iportal.service.js;

import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.minonix.iportal.R;
import com.minonix.iportal.util.PositionUtil;
import com.minonix.iportal.util.SeuWebView;
import com.minonix.iportal.util.ToastUtil;

import java.text.MessageFormat;
import java.util.Map;

public class CurrentPositionServiceCall implements JsCall {

    @Override
    public Result call(WebView webView, String action, Map<String, String> params, Callback callback) {
        if (!JSCheckPermission.getInstance().hasPermission(webView.getContext(),
                JSCheckPermission.PermAccess_Location, ((SeuWebView) webView).getCurWindowId())) {
            // The denial message fills the permJsCheck string format with the feature description
            // and the permission name.
            String format = webView.getContext().getResources().getString(R.string.permJsCheck);
            String desc = MessageFormat.format(format, "获取地理位置",
                    JSCheckPermission.PermAccess_Location);
            Result result = new Result(Result.ERROR, desc, null);
            callback.sendResult(result);
            return null;
        }
        if ("currentPosition".equals(action)) {
            PositionUtil util = new PositionUtil(webView.getContext());
            if (!util.isGpsEnable()) {
                ToastUtil.show("请打开GPS定位");
                callback.sendResult(new Result(Result.ERROR, "请打开GPS定位", null));
            } else {
                String location = util.getLocationStr();
                if (location == null || location.length() == 0) {
                    ToastUtil.show("当前GPS信号不好，建议到户外重新定位");
                    callback.sendResult(new Result(Result.ERROR, "当前GPS信号不好，建议到户外重新定位", null));
                } else {
                    // The location string must be valid JSON; the parsed object goes to the page
                    // unchanged.
                    JSONObject object = JSON.parseObject(location);
                    Result result = new Result(Result.SUCCESS, null, object);
                    callback.sendResult(result);
                }
            }
        }
        return null;
    }
}
