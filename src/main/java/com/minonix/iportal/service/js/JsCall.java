/*
 * Contract for native services the page can call. Each service takes an action name, string
 * parameters and a Callback for later answers, and may also return a Result directly. Result
 * renders as the JSON {result, desc, data} that JavaScript receives.
 */
package com.minonix.iportal.service.js;

import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;
import com.minonix.iportal.util.SeuLogUtil;

import java.io.Serializable;
import java.util.Map;

public interface JsCall {

	public abstract Result call(WebView webView, String action,
			Map<String, String> params, Callback callback);

	public class Result {

		private int result;
		private String desc;
		private JSONObject data;
		public final static int ERROR = 0;
		public final static int SUCCESS = 1;

		public Result(int result, String desc, JSONObject data) {
			super();

			this.result = result;
			this.desc = desc;
			this.data = data;
		}

		@Override
		public String toString() {
			JSONObject json = new JSONObject();

			String jsonStr = null;
			try {
				json.put("result", this.result);
				json.put("desc", this.desc);
				json.put("data", this.data);
				jsonStr = json.toString();
			} catch (Exception e) {
				SeuLogUtil.error(e);
				// If building the JSON throws, the default Object string is returned instead.
				jsonStr = super.toString();
			}
			return jsonStr;
		}

	}

	public interface Callback extends Serializable {
		public void sendResult(Result result);
	}
}
