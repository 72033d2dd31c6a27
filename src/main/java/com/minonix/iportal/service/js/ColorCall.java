/*
 * Answers the page's "getThemeColor" request with the action-bar color of the current skin as a
 * "#rrggbb" string. The skin name is read from persistent preferences, matched against a fixed set
 * of names and mapped to a color resource. Unknown names fall back to the normal color. Other
 * actions do nothing, and every call returns null, so the color arrives only through the callback.
 */
package com.minonix.iportal.service.js;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;
import com.minonix.iportal.R;
import com.minonix.iportal.util.PreferenceUtil;

import java.util.Map;

public class ColorCall implements JsCall {

    /**
     * Reset from the WebView on every call.
     */
    private Context context;

    @Override
    public Result call(WebView webView, String action, Map<String, String> params, Callback callback) {
        JSONObject object;
        context = webView.getContext();
        if ("getThemeColor".equals(action)) {
            Log.e("'test", "colorcall");
            String color;
            // skin_color must not be null, since equals is called on it directly.
            String skin_color = PreferenceUtil.getInstance(context).queryPersistSysString("skin_color");
            if (skin_color.equals("blue")) {
                // Integer.toHexString gives the ARGB value in hex, and substring(2) drops the
                // alpha byte. An opaque 0xFF3366CC becomes "ff3366cc", then "3366cc", so color is
                // "#3366cc". This assumes eight hex digits, which holds when alpha is 0x10 or
                // more.
                color = "#"
                        + Integer.toHexString((context.getResources().getColor(R.color.actionbar_bg_blue))).substring(
                                2);
            } else if (skin_color.equals("red")) {
                color = "#"
                        + Integer.toHexString((context.getResources().getColor(R.color.actionbar_bg_red))).substring(2);
            } else if (skin_color.equals("green")) {
                color = "#"
                        + Integer.toHexString((context.getResources().getColor(R.color.actionbar_bg_green)))
                                .substring(2);
            } else if (skin_color.equals("skyblue")) {
                color = "#"
                        + Integer.toHexString((context.getResources().getColor(R.color.actionbar_bg_sky_blue)))
                                .substring(2);
            } else if (skin_color.equals("defined_yellow")) {
                color = "#"
                        + Integer.toHexString((context.getResources().getColor(R.color.actionbar_bg_defined_yellow)))
                                .substring(2);
            } else if (skin_color.equals("defined_green")) {
                color = "#"
                        + Integer.toHexString((context.getResources().getColor(R.color.actionbar_bg_defined_green)))
                                .substring(2);
            } else if (skin_color.equals("defined_blue")) {
                color = "#"
                        + Integer.toHexString((context.getResources().getColor(R.color.actionbar_bg_defined_blue)))
                                .substring(2);
            } else if (skin_color.equals("defined_violet")) {
                color = "#"
                        + Integer.toHexString((context.getResources().getColor(R.color.actionbar_bg_defined_violet)))
                                .substring(2);
            } else if (skin_color.equals("defined_red")) {
                color = "#"
                        + Integer.toHexString((context.getResources().getColor(R.color.actionbar_bg_defined_red)))
                                .substring(2);
            } else {
                // Any other skin name, empty included, uses the normal action-bar color.
                color = "#"
                        + Integer.toHexString((context.getResources().getColor(R.color.actionbar_bg_normal)))
                                .substring(2);
            }
            Log.e("'test", "colorcall:" + color);
            object = new JSONObject();
            object.put("color", color);
            // The message is null on success; the color is under "color" in the data object.
            Result result = new Result(Result.SUCCESS, null, object);
            callback.sendResult(result);
        }
        return null;
    }
}
