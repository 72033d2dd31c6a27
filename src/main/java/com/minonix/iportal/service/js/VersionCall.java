/*
 * Answers "getAppVersion" by sending a SUCCESS Result through the callback whose data is a
 * fastjson object {"version": ...}. The version is a fixed string in this code, not read from the
 * installed package.
 */
package com.minonix.iportal.service.js;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

public class VersionCall implements JsCall {

    private String version;
    private Context context;
    @Override
    public Result call(final WebView webView, final String action, final Map<String, String> params,
                       final Callback callback) {

        context = webView.getContext();
        if ("getAppVersion".equals(action)){
            version = "1.2.8";
            Log.e("'test","version:"+version);
            JSONObject v = new JSONObject();
            v.put("version",version);
            Result result = new Result(Result.SUCCESS,null,v);
            callback.sendResult(result);
        }
        return null;
    }
}
