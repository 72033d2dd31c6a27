/*
 * Exposes the JavaScript bridge for one WebView. exec parses a JSON command into service, action,
 * callback and params, looks the service up in a fixed registry and calls it. A Result returned
 * directly becomes exec's return string. A Result sent later through the Callback is passed to the
 * page's named callback function on the UI thread. sendReuslt routes a string from JavaScript to a
 * native JsReceiver registered earlier under the same id, and does so only once.
 */
package com.minonix.iportal.service.js;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.minonix.iportal.service.async.AsyncUtil;
import com.minonix.iportal.util.SeuLogUtil;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * JS调用原生接口
 */
public class JsInterface {

	// 注册的与js通信的组件的接口
	private Map<String, JsCall> callService;
	// 存储receiver
	private Map<String, JsReceiver> receivers;
	// 当前与js通信的webView实例
	private WebView webView;

	/**
	 * Each JsInterface builds its own service instances, so state kept inside a service, such as
	 * EventListenerCall's registrations, belongs to this bridge alone.
	 */
	public JsInterface(WebView webView) {

		// 将具体的业务组件注册到JsInterface
		callService = new HashMap<String, JsCall>();
		callService.put("Ajax", new AjaxCall());
		callService.put("WindowService", new WindowServiceCall());
		callService.put("PhotoService", new PhotoServiceCall());
		callService
				.put("LocationService", new CurrentPositionServiceCall());
		callService.put("NewsService", new WidgetGetNewsCall());
		callService.put("LogService", new ErrorLogCall());
		callService.put("PhoneService", new PhoneCall());
		callService.put("MessageService", new MessageSendCall());
		callService.put("UserService", new OpenUserInfoCall());
		callService.put("ScanService", new ScanServiceCall());
		callService.put("SystemService", new SystemCall());
		callService.put("IMService", new IMCall());
		callService.put("CryptorService",new EncryptorCall());
		callService.put("AppService",new AppCall());
		callService.put("PayService", new PayCall());
		callService.put("EventListenerService",new EventListenerCall());//消息推送监听服务
		callService.put("NavigationService",new NavigationCall());
		callService.put("ShareService", new ShareCall());
		callService.put("ColorService", new ColorCall());
		callService.put("VersionService", new VersionCall());
		receivers = new HashMap<String, JsInterface.JsReceiver>();
		this.webView = webView;
	}

	// 添加receiverId
	public void addReceiver(String receiverId, JsReceiver receiver) {
		receivers.put(receiverId, receiver);
	}

	/**
	 * 调用本地方法返回结果给JS
	 * 
	 * @param receiverId
	 * @param result
	 * @return
	 */
	@JavascriptInterface
	public String sendReuslt(final String receiverId, final String result) {
		// JavascriptInterface methods run off the main thread, so the lookup and onResult are
		// posted to it. The receiver is removed before it runs, so a second result for the same id
		// is ignored.
		AsyncUtil.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				JsReceiver receiver = receivers.get(receiverId);
				if (receiver != null) {
					receivers.remove(receiverId);
					receiver.onResult(result);
				}
			}
		});
		return "";
	}

	/**
	 * 在JS调用的方法
	 * 
	 * @param cmdStr
	 * @return
	 */
	@JavascriptInterface
	public String exec(String cmdStr) {
		final Cmd cmd = new Cmd(cmdStr);
		final JsCall jsCall = getJsCall(cmd.service);

		final JsCall.Result[] result = new JsCall.Result[1];
		try {
			// An unknown service leaves jsCall null, so this line throws and the catch turns the
			// failure into an ERROR result carrying the exception message.
			result[0] = jsCall.call(webView, cmd.action, cmd.params,
					new JsCall.Callback() {
						private static final long serialVersionUID = 1L;

						@Override
						public void sendResult(final JsCall.Result result) {
							// The WebView's context is cast to Activity to reach its UI thread.
							// Result.toString supplies the argument, giving for example
							// "javascript:cb({"result":1,"desc":"",...});".
							Activity activity = (Activity) webView.getContext();
							activity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									webView.loadUrl(MessageFormat.format(
											"javascript:{0}({1});",
											cmd.callback, result));
								}
							});
						}
					});
		} catch (Exception e) {
			SeuLogUtil.error(e);
			result[0] = new JsCall.Result(JsCall.Result.ERROR, e.getMessage(), null);

		}
		// A null Result means any answer arrives through the callback, and JavaScript gets an
		// empty string now.
		if (result[0] == null) {
			return "";
		} else {
			return result[0].toString();
		}
	}

	private JsCall getJsCall(String service) {
		return callService.get(service);
	}

	class Sync {

		private volatile boolean end;

		private boolean waiting;

		private Thread waitingThread;

		public void block() {
			waiting = true;
			waitingThread = Thread.currentThread();
			while (waiting && !end) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					SeuLogUtil.error(e);
				}
			}
		}

		public void wakeUp() {
			end = true;
			waiting = false;
			if (waitingThread != null) {
				waitingThread.interrupt();
			}
		}
	}

	/**
	 * JS调用原生方法的基本信息
	 */
	class Cmd {

		private String service;
		private String action;
		private String callback;
		private Map<String, String> params;

		Cmd(String json) {
			parse(json);
		}

		private void parse(String json) {
			JSONObject jsonObject = null;
			// If service, action or callback is missing, getString throws. The error is logged,
			// fields read before it stay set, and the rest stay null.
			try {
				jsonObject = new JSONObject(json);
				service = jsonObject.getString("service");
				action = jsonObject.getString("action");
				callback = jsonObject.getString("callback");
				params = new HashMap<String, String>();
				if (jsonObject.has("params")) {
					JSONObject paramsObject = jsonObject
							.getJSONObject("params");
					// Every parameter value is read as a string, so numbers or nested objects
					// reach services as their JSON text.
					Iterator<?> it = paramsObject.keys();
					while (it.hasNext()) {
						String key = (String) it.next();
						String value = paramsObject.getString(key);
						params.put(key, value);
					}
				}
			} catch (Exception e) {
				SeuLogUtil.error(e);
			}
		}
	}

	public interface JsReceiver {
		public void onResult(String result);
	}

}
