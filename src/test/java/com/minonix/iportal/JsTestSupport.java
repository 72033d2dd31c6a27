package com.minonix.iportal;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.minonix.iportal.app.HtmlAppActivity;
import com.minonix.iportal.service.js.JsInterface;
import com.minonix.iportal.util.SeuWebView;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * The JavaScript bridge as a page uses it: exec(JSON) on the JsInterface object that a screen's SeuWebView
 * registers, and the javascript:callback(...) URL that the app loads back into the page.
 */
final class JsTestSupport {

	static final String PAGES = "http://m.univ18.example/mobile/page/";

	/**
	 * Static and never reset, so callback names stay unique for the whole JVM. A prefix can't
	 * match an answer left from an earlier call.
	 */
	private static int calls;

	private JsTestSupport() {
	}

	/** A web page opened as a link in a chat text opens it (MyURLSpan): no app, so no JS permission. The started
	 * activities are dropped here and in openFromAppTab. */
	static HtmlAppActivity linkPage() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HtmlAppActivity.class);
		intent.putExtra("appUrl", PAGES + "map.html");
		// The name is the URL as well, since no app stands behind the page.
		intent.putExtra("appName", PAGES + "map.html");
		HtmlAppActivity page = (HtmlAppActivity) PhoneTestCase.launch(intent);
		// Later started() checks then see only activities that the page itself starts.
		dropStarted();
		return page;
	}

	/** The web view of a web-app screen (HtmlAppActivity and its kin). */
	static SeuWebView webView(Activity activity) {
		return (SeuWebView) activity.findViewById(R.id.html_app_webview);
	}

	/** A JSON object of key, value pairs. */
	static JSONObject json(Object... keyValues) {
		// The ordered JSONObject keeps keys in insertion order. An odd number of arguments throws
		// on the last key.
		JSONObject o = new JSONObject(true);
		for (int i = 0; i < keyValues.length; i += 2) {
			o.put((String) keyValues[i], keyValues[i + 1]);
		}
		return o;
	}

	/** Calls exec as a page does; params are key, value pairs (objects arrive as JSON text). Returns exec's answer. */
	static String exec(SeuWebView webView, String callback, String service, String action, Object... params) {
		// Params nest as an object under "params", beside service, action and callback.
		return execRaw(webView, json("service", service, "action", action, "callback", callback, "params", json(params))
				.toJSONString());
	}

	static String execRaw(SeuWebView webView, String cmd) {
		JsInterface bridge = (JsInterface) shadowOf(webView).getJavascriptInterface(SeuWebView.JS_INTERFACE_NAME);
		assertNotNull("window." + SeuWebView.JS_INTERFACE_NAME + " on the page", bridge);
		return bridge.exec(cmd);
	}

	/** A callback name not used before. */
	static String callback() {
		// Pre-increment: the first name is cb1.
		return "cb" + ++calls;
	}

	/** Calls a service and waits for the page's callback; returns the result given to it. */
	static JSONObject call(SeuWebView webView, String service, String action, Object... params) throws Exception {
		String callback = callback();
		exec(webView, callback, service, action, params);
		return JSON.parseObject(answer(webView, callback));
	}

	/** Waits for the app to load javascript:callback(...) into the page; returns the argument's text. */
	static String answer(final SeuWebView webView, String callback) throws Exception {
		final String prefix = "javascript:" + callback + "(";
		PhoneTestCase.waitUntil(prefix, 20000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Only the last loaded URL is seen, so a later load hides an earlier answer.
				String url = shadowOf(webView).getLastLoadedUrl();
				return url != null && url.startsWith(prefix);
			}
		});
		String url = shadowOf(webView).getLastLoadedUrl();
		// The prefix and the last two characters are stripped. "javascript:cb3({\"result\":0});"
		// gives {"result":0}.
		return url.substring(prefix.length(), url.length() - 2);
	}

	/** Drops the activities started so far. */
	static void dropStarted() {
		Application app = RuntimeEnvironment.getApplication();
		// The loop drains the queue; the body is empty on purpose.
		while (shadowOf(app).getNextStartedActivity() != null) {
		}
	}

	/** The first view under root that shows the text. */
	static View findText(View root, String text) {
		// The whole text must match. The search is depth-first and the first hit wins.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = findText(((ViewGroup) root).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** A first start, zhangsan's login, the app tab, and a tap on the app's row; returns the screen it opens. */
	static HtmlAppActivity openFromAppTab(final String name) throws Exception {
		final MainActivity main = PhoneTestCase.startToMain(new ArrayList<String>());
		PhoneTestCase.logIn("zhangsan", "zs123456");
		main.findViewById(R.id.app_footer).performClick();
		PhoneTestCase.waitUntil(name + " on the app tab", 20000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return findText(main.findViewById(R.id.app_gen_categories), name) != null;
			}
		});
		// Emptied before the tap, so started() finds the screen that the row opens.
		dropStarted();
		View row = findText(main.findViewById(R.id.app_gen_categories), name);
		// Walks up to the nearest clickable ancestor. It fails with a NullPointerException if
		// there is none.
		while (!row.hasOnClickListeners()) {
			row = (View) row.getParent();
		}
		row.performClick();
		HtmlAppActivity app = (HtmlAppActivity) PhoneTestCase.launch(PhoneTestCase.started(HtmlAppActivity.class));
		dropStarted();
		return app;
	}
}
