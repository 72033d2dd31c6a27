/*
 * Launches the QR scanner activity for the "scan" action and returns the scanned text to the page
 * as {"code": text}. Any other action does nothing and returns null.
 */
package com.minonix.iportal.service.js;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;
import com.minonix.zxing.client.MipcaActivityCapture;

import java.util.Map;

/**
 * 扫描二维码，返回{"code":"扫描到的文本"}
 */
public class ScanServiceCall implements JsCall {

	@Override
	public Result call(WebView webView, String action, Map<String, String> params, final Callback callback) {
		if ("scan".equals(action)) {
			Intent intent = new Intent(webView.getContext(), MipcaActivityCapture.class);
			JSUtil.startActivityForResult(webView.getContext(), intent, new JSUtil.ResultListener() {
				@Override
				public void onResult(boolean started, int resultCode, Intent data) {
					// Only a started activity that returns RESULT_OK with data counts as a scan.
					// Every other outcome, including a failure to start, is reported as a
					// cancelled scan.
					if (started && resultCode == Activity.RESULT_OK && data != null) {
						JSONObject object = new JSONObject();
						object.put("code", data.getStringExtra(MipcaActivityCapture.EXTRA_RESULT));
						callback.sendResult(new Result(Result.SUCCESS, "", object));
					} else {
						callback.sendResult(new Result(Result.ERROR, "已取消扫描", null));
					}
				}
			});
		}
		return null;
	}
}
