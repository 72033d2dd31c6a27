/*
 * Forwards a widget's getNews request as an event on the app's bus, carrying siteId, columnId and
 * columnName. It then reports success at once, whether or not anything handles the event.
 */
package com.minonix.iportal.service.js;

import android.webkit.WebView;

import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.WidgetGetNewsEvent;

import java.util.Map;

/**
 * 首页组件打开新闻栏目：通知主界面切换到新闻并显示该栏目
 */
public class WidgetGetNewsCall implements JsCall {

	@Override
	public Result call(WebView webView, String action, Map<String, String> params, Callback callback) {
		if ("getNews".equals(action)) {
			WidgetGetNewsEvent event = new WidgetGetNewsEvent(params.get("siteId"), params.get("columnId"),
					params.get("columnName"));
			BusProvider.getInstance().post(event);
			callback.sendResult(new Result(Result.SUCCESS, "", null));
		}
		return null;
	}
}
