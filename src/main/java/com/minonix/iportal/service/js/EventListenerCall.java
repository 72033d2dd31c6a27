/*
 * Bridges Android broadcasts to page JavaScript. On "addEventListener" the dispatcher instance
 * builds a fresh EventListenerCall and registers it for the push or XMPP action that the event
 * type selects. That receiver holds the calling WebView weakly, along with the JS callback name.
 * Its onReceive wraps the intent's "data" extra as {type, data} and runs the callback through
 * loadUrl. The dispatcher keeps one receiver per type string in receiverMap. It unregisters that
 * receiver on "removeEventListener" or at finalization, using the context saved by the latest
 * call.
 */
package com.minonix.iportal.service.js;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class EventListenerCall extends BroadcastReceiver implements JsCall {

	// 消息推送
	public static String FLAG_RECEIVER_PUSH = "com.minonix.iportal.service.js.EventListenerCall_receiver_push";
	public static String FLAG_RECEIVER_XMPP = "com.minonix.iportal.service.js.EventListenerCall_receiver_xmpp";
	private WeakReference<WebView> webView;
	private String eventCallback;
	private Context context; // 注销广播的时候用到这个变量

	/**
	 * Keyed by the type string exactly as the page sent it, so "PushMsg" and "pushmsg" get
	 * separate entries even though both register the same action.
	 */
	private Map<String, EventListenerCall> receiverMap = new HashMap<String, EventListenerCall>();

	@Override
	public Result call(WebView webView, String action,
			Map<String, String> params, Callback callback) {

		context = webView.getContext();

		if ("addEventListener".equals(action)) {
			String type = params.get("type");
			EventListenerCall receiver = new EventListenerCall();

			receiver.webView = new WeakReference<WebView>(webView);
			receiver.eventCallback = params.get("eventCallback");
			IntentFilter filter = new IntentFilter();
			if (type.equalsIgnoreCase("PushMsg")) {
				filter.addAction(FLAG_RECEIVER_PUSH);

			} else if (type.equalsIgnoreCase("XmppMsg")) {
				filter.addAction(FLAG_RECEIVER_XMPP);

			} else {
				return null;
			}
			// A second add for a type already present is ignored, so the first callback stays in
			// force and the newly built receiver is dropped.
			if (!receiverMap.containsKey(type)) {
				receiverMap.put(type, receiver);
				context.registerReceiver(receiver, filter);
			}
		} else if ("removeEventListener".equals(action)) {
			String type = params.get("type");
			EventListenerCall receiver = null;
			if (receiverMap.containsKey(type)) {
				receiver = receiverMap.get(type);
				receiverMap.remove(type);
			}

			if (receiver != null) {
				context.unregisterReceiver(receiver);
			}

		}
		return null;
	}

	// 接收广播，然后把数据发送到webview
	@Override
	public void onReceive(Context context, Intent intent) {
		com.alibaba.fastjson.JSONObject obj = new com.alibaba.fastjson.JSONObject();
		String action = intent.getAction();
		// Any action other than the push flag is reported as "XmppMsg"; each receiver's filter
		// carries only one of the two actions.
		if (action.equals(FLAG_RECEIVER_PUSH)) {
			obj.put("type", "PushMsg");
		} else {
			obj.put("type", "XmppMsg");
		}

		// fastjson parses the "data" extra into a JSON object, so the page receives structured
		// data rather than a string.
		obj.put("data", JSON.parseObject(intent.getStringExtra("data")));
		sendMsg(obj);
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			if (receiverMap != null && !receiverMap.isEmpty()) {
				Set<String> keySet = receiverMap.keySet();
				for (String key : keySet) {
					// 注销仍然登记着的广播接收者
					EventListenerCall receiver = receiverMap.get(key);
					if (receiver != null && context != null) {
						context.unregisterReceiver(receiver);
					}

				}
			}
		} finally {
			super.finalize();
		}
	}

	private void sendMsg(com.alibaba.fastjson.JSONObject result) {
		if (webView != null) {
			WebView view = webView.get();
			if (view != null) {
				// For example, callback "onMsg" yields "javascript:onMsg({...});". Because the
				// WebView is held weakly, a collected WebView makes the message drop silently.
				view.loadUrl(MessageFormat.format("javascript:{0}({1});",
						eventCallback, JSON.toJSONString(result)));
			}
		}
	}
}
