/*
 * Sets up a WebView for the app's pages. It turns on JavaScript, DOM storage and file access, and
 * exposes a JsInterface built on this view under JS_INTERFACE_NAME. Code that hosts the view
 * records which window it shows with setCurWindowId and registers CloseListeners, and closeWebview
 * asks them when a page wants to close.
 */
package com.minonix.iportal.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.minonix.iportal.service.js.JsInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用的WebView，页面通过window.JsInterface.exec(...)调用原生服务
 */
public class SeuWebView extends WebView {

	// 页面中JS桥的名字
	public static final String JS_INTERFACE_NAME = "JsInterface";

	// 当前窗口的地址："a:"/"m:"+微应用id，"w:"+组件id，普通页面为null
	private String curWindowId;
	/**
	 * Kept in the order added with no check for duplicates, so a listener added twice is asked
	 * twice.
	 */
	private List<CloseListener> closeListeners = new ArrayList<CloseListener>();

	public SeuWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	@SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
	private void init() {
		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		// 本地应用从file:///.../www/加载
		settings.setAllowFileAccess(true);
		// A WebViewClient is set so that links open inside this view rather than in a browser.
		setWebViewClient(new WebViewClient());
		setWebChromeClient(new WebChromeClient());
		addJavascriptInterface(new JsInterface(this), JS_INTERFACE_NAME);
	}

	public String getCurWindowId() {
		return curWindowId;
	}

	public void setCurWindowId(String curWindowId) {
		this.curWindowId = curWindowId;
	}

	public void addCloseListener(CloseListener listener) {
		closeListeners.add(listener);
	}

	/**
	 * 页面请求关闭窗口
	 * 
	 * @return true 表示结果已被监听者处理，窗口不再关闭
	 */
	public boolean closeWebview(String result) {
		boolean consumed = false;
		// Works on a copy so a listener may add listeners while it runs, and every listener is
		// asked even after one has already consumed the result.
		for (CloseListener listener : new ArrayList<CloseListener>(closeListeners)) {
			if (listener.onClose(result)) {
				consumed = true;
			}
		}
		return consumed;
	}

	public interface CloseListener {
		public boolean onClose(String result);
	}
}
