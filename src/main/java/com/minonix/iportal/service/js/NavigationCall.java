/*
 * Lets a page set its window title. "setTitle" stores the title in HtmlAppActivity's static
 * pageTitle, answers SUCCESS through the callback, then posts an HtmlTitleEvent on the shared bus
 * for subscribers.
 */
package com.minonix.iportal.service.js;

import android.webkit.WebView;

import com.minonix.iportal.app.HtmlAppActivity;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.HtmlTitleEvent;

import java.util.Map;

public class NavigationCall implements JsCall {

    @Override
    public Result call(WebView webView, String action,
            Map<String, String> params, Callback callback) {
        if ("setTitle".equals(action)) {
            
            String title = params.get("title");
            HtmlAppActivity.pageTitle = title;
            Result result = new Result(Result.SUCCESS, "title获取成功", null);
            callback.sendResult(result);
            HtmlTitleEvent htmlTitleEvent = new HtmlTitleEvent(title);
            BusProvider.getInstance().post(htmlTitleEvent);
        }
        
        // Other actions are ignored and receive no answer.
        return null;
    }
}
