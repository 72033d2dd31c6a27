/*
 * Handles the call JS action: once the page window is allowed to make phone calls, it opens the
 * dialer with the given number filled in and reports the launch through the callback.
 */
package com.minonix.iportal.service.js;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.minonix.iportal.R;
import com.minonix.iportal.util.SeuWebView;

import java.text.MessageFormat;
import java.util.Map;

/**
 * 拨打电话：打开拨号界面并填好号码
 */
public class PhoneCall implements JsCall {

	@Override
	public Result call(WebView webView, String action, Map<String, String> params, Callback callback) {
		Context context = webView.getContext();
		// The permission check comes before the action check, so a page without permission gets an
		// error even for an unknown action.
		if (!JSCheckPermission.getInstance().hasPermission(context, JSCheckPermission.PermCall_Phone,
				((SeuWebView) webView).getCurWindowId())) {
			String message = MessageFormat.format(context.getResources().getString(R.string.permJsCheck), "拨打电话",
					JSCheckPermission.PermCall_Phone);
			callback.sendResult(new Result(Result.ERROR, message, null));
			return null;
		}
		if ("call".equals(action)) {
			String phone = params.get("phone");
			// ACTION_DIAL only fills in the number; the user still has to place the call.
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
			JSUtil.startActivity(context, intent, callback);
		}
		return null;
	}
}
