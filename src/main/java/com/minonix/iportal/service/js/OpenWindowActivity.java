/*
 * Window opened by a page; its URL comes from the Intent, and its handlerId extra names the
 * opener's callback handler.
 */
package com.minonix.iportal.service.js;

import android.webkit.WebView;

import com.minonix.iportal.app.HtmlAppActivity;
import com.minonix.iportal.events.HtmlTitleEvent;
import com.minonix.iportal.util.SeuWebView;
import com.squareup.otto.Subscribe;

/**
 * WindowService.openWindow打开的新窗口，关闭时把结果交给打开它的页面
 */
public class OpenWindowActivity extends HtmlAppActivity {

	@Override
	protected String getWindowUrl() {
		return getIntent().getStringExtra("url");
	}

	/**
	 * 新窗口属于打开它的页面所在的应用
	 */
	@Override
	protected String getWindowId() {
		// get rather than remove keeps the handler available for finishWithResult.
		WindowServiceCall.CallbackHandler handler = WindowServiceCall.getHandlers().get(getHandlerId());
		if (handler != null) {
			WebView opener = handler.getWebView();
			if (opener instanceof SeuWebView) {
				return ((SeuWebView) opener).getCurWindowId();
			}
		}
		// null when the handler is already gone or the opener is not a SeuWebView.
		return null;
	}

	private String getHandlerId() {
		return getIntent().getStringExtra("handlerId");
	}

	/**
	 * 关闭窗口，把result回调给打开者
	 */
	public void finishWithResult(String result) {
		// Removing before calling back makes the opener receive at most one result.
		WindowServiceCall.CallbackHandler handler = WindowServiceCall.getHandlers().remove(getHandlerId());
		if (handler != null) {
			handler.doCallback(result);
		}
		finish();
	}

	@Subscribe
	@Override
	public void onHtmlTitle(HtmlTitleEvent event) {
		super.onHtmlTitle(event);
	}

	@Override
	protected void onDestroy() {
		// 未带结果关闭时不再回调打开者
		if (isFinishing()) {
			WindowServiceCall.getHandlers().remove(getHandlerId());
		}
		super.onDestroy();
	}
}
