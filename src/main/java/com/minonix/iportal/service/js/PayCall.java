/*
 * Starts a payment screen for the page, but only when the window's micro-app holds PermPay.
 * Without it, the page gets an ERROR whose message is filled from the permJsCheck string resource.
 * "wxpay" and "alipay" each store the callback through ParameterPipe. Only its key and the payReq
 * text go into the intent, so the payment screen can report back.
 */
package com.minonix.iportal.service.js;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import cn.edu.zju.iportal.wxapi.WXPayEntryActivity;

import com.minonix.iportal.R;
import com.minonix.iportal.util.SeuWebView;

import java.text.MessageFormat;
import java.util.Map;

public class PayCall implements JsCall {

	private Context context;

	@Override
	public Result call(WebView webView, String action,
			Map<String, String> params, Callback callback) {
		context = webView.getContext();
		// The cast requires the bridge's WebView to be a SeuWebView, whose current window id
		// selects the app to check.
		boolean isPermission = JSCheckPermission.getInstance().hasPermission(
				context, JSCheckPermission.PermPay,
				((SeuWebView) webView).getCurWindowId());
		if (!isPermission) {
			String message = context.getResources().getString(
					R.string.permJsCheck);
			message = MessageFormat.format(message, "支付",
					JSCheckPermission.PermPay);
			Result result = new Result(Result.ERROR, message, null);
			callback.sendResult(result);
		} else {
			if ("wxpay".equals(action)) {
				Intent intent = new Intent(webView.getContext(),
						WXPayEntryActivity.class);
				String key = ParameterPipe.putParam(callback);
				intent.putExtra("jsKey", key);
				// payReq is required; without it, calling toString here throws and exec reports
				// the error.
				intent.putExtra("payReq", params.get("payReq").toString());
				JSUtil.startActivity(webView.getContext(), intent);
			}else if("alipay".equals(action)){
				Intent intent=new Intent(webView.getContext(),ZFBPayApi.class);
				String key = ParameterPipe.putParam(callback);
				intent.putExtra("jsKey", key);
				intent.putExtra("payReq", params.get("payReq").toString());
				JSUtil.startActivity(webView.getContext(), intent);
			}
		}
		return null;
	}
}
