/*
 * Handles the sendSMS and sendEmail JS actions. Each action first checks the page window's
 * permission, reporting an error through the callback if it is denied, then builds an
 * ACTION_SENDTO Intent with the recipient in the URI and the content as extras and starts it
 * through JSUtil, which reports the launch result.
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
 * 发送短信(sendSMS)和邮件(sendEmail)：打开短信/邮件应用并填好内容
 */
public class MessageSendCall implements JsCall {

	@Override
	public Result call(WebView webView, String action, Map<String, String> params, Callback callback) {
		Context context = webView.getContext();
		// The WebView must be a SeuWebView; its current window id decides which permissions apply.
		String windowId = ((SeuWebView) webView).getCurWindowId();
		if ("sendSMS".equals(action)) {
			if (!hasPermission(context, JSCheckPermission.PermSend_SMS, "发送短信", windowId, callback)) {
				return null;
			}
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + params.get("phone")));
			intent.putExtra("sms_body", params.get("content"));
			JSUtil.startActivity(context, intent, callback);
		} else if ("sendEmail".equals(action)) {
			if (!hasPermission(context, JSCheckPermission.PermSend_Email, "发送邮件", windowId, callback)) {
				return null;
			}
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + params.get("to")));
			intent.putExtra(Intent.EXTRA_SUBJECT, params.get("subject"));
			intent.putExtra(Intent.EXTRA_TEXT, params.get("content"));
			JSUtil.startActivity(context, intent, callback);
		}
		// The result always goes through the callback; any other action does nothing and never
		// calls back.
		return null;
	}

	private boolean hasPermission(Context context, String perm, String feature, String windowId, Callback callback) {
		if (JSCheckPermission.getInstance().hasPermission(context, perm, windowId)) {
			return true;
		}
		// The error fills the permJsCheck string resource with the feature name and the permission
		// key.
		String message = MessageFormat.format(context.getResources().getString(R.string.permJsCheck), feature, perm);
		callback.sendResult(new Result(Result.ERROR, message, null));
		return false;
	}
}
