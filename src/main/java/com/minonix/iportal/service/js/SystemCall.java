/*
 * Dispatches three system actions requested from page script: launching an activity described by
 * parameters, opening a URI with ACTION_VIEW, and opening the feedback screen. Launches go through
 * JSUtil.startActivity with FLAG_ACTIVITY_NEW_TASK, which lets a start from the WebView's context
 * work even when that context is not an Activity. Feedback opens only for a signed-in user;
 * otherwise the login screen starts. Every branch returns null.
 */
package com.minonix.iportal.service.js;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.minonix.iportal.db.user.User;
import com.minonix.iportal.my.UserFeedBackActivity;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemCall implements JsCall {

    @Override
    public Result call(final WebView webView, final String action, final Map<String, String> params,
                       final Callback callback) {

        if("startActivity".equals(action)){
            String packageName = params.get("packageName");
            String className = params.get("className");
            // An empty or missing className falls back to the "calssName" key, so pages that send
            // either spelling reach the same component.
            if(className == null || className.trim().length() == 0)
                className = params.get("calssName");
            String mAction = params.get("action");
            String data = params.get("data");
            String type = params.get("type");
            String extraJson = params.get("extras");

            Intent intent = new Intent();

            // A package name makes the intent explicit and the action parameter is then ignored.
            // Without a package name, the intent is implicit on the given action.
            if(packageName != null && packageName.length() > 0)
                intent.setComponent(new ComponentName(packageName, className));
            else
                intent.setAction(mAction);

            // Data and type are set together when both are present, because setData clears the
            // type and setType clears the data.
            if(data != null && data.length() > 0 && type != null && type.length() > 0)
                intent.setDataAndType(Uri.parse(data), type);
            else if(data != null && data.length() > 0)
                intent.setData(Uri.parse(data));
            else if(type != null && type.length() > 0)
                intent.setType(type);
            try {
                // Missing extras parse as an empty object. Each value is read with getString, so a
                // number such as 3 arrives as the string "3". Malformed extras are logged, and the
                // intent still launches with the extras added before the error.
                JSONObject extrasObj = new JSONObject(extraJson != null ? extraJson : "{}");
                Iterator<String> iter = extrasObj.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    String value = extrasObj.getString(key);
                    intent.putExtra(key, value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            JSUtil.startActivity(webView.getContext(), intent, callback);
        }else if("openSchema".equals(action)){
            // The schema string becomes the data URI unchanged, and the system chooses the handler
            // for its scheme.
            String schema = params.get("schema");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri content_url = Uri.parse(schema);
            intent.setData(content_url);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            JSUtil.startActivity(webView.getContext(), intent, callback);
        } else if ("openFeedback".equals(action)) {
            User u = SeuMobileUtil.getCurrentUser();
            if (u == null) {
                SeuMobileUtil.startLoginActivity(webView.getContext());
            } else {
                Intent intent = new Intent(webView.getContext(), UserFeedBackActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                JSUtil.startActivity(webView.getContext(), intent);
            }
        }

        return null;
    }

}
