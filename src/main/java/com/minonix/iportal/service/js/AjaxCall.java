/*
 * Lets page script send an HTTP GET or POST to the portal's own servers through the shared
 * HttpClient and get the reply back as JSON. call reads the JSON in the "request" parameter into a
 * Request. Request rejects hosts outside the portal list and adds the WebView's cookies for the
 * URL. buildRequest then turns it into an HttpGet or HttpPost, and Response packs the reply into
 * an object with statusLine, status, statusText, headers and body. A synchronous request returns
 * that object as the call's Result; an asynchronous one returns null and delivers the object, or
 * an error, through the callback from a background task.
 */
package com.minonix.iportal.service.js;

import android.webkit.CookieManager;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.minonix.iportal.service.async.AsyncUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.util.EntityUtils;

public class AjaxCall implements JsCall {

    @Override
    public Result call(WebView webView, String action, Map<String, String> params, final Callback callback) {
        // rs stays null on the async path, so the caller gets null and must wait for the callback.
        Result rs = null;
        String josnRequest = params.get("request");
        try {
            // Parsing throws IllegalArgumentException for a non-portal URL. That, and any other
            // failure before or during a synchronous request, is caught below and becomes an ERROR
            // Result carrying the exception message.
            Request request = new Request(josnRequest);
            final HttpUriRequest req = buildRequest(request);
            HttpClient client = getClient();
            if (!request.async) {
                HttpResponse resp = client.execute(req);
                Response response = new Response(resp);
                // Response.toString produces a JSON string, which is parsed back here into the
                // JSONObject the Result carries.
                rs = new Result(Result.SUCCESS, "", JSON.parseObject(response.toString()));
            } else {
                AsyncUtil.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            HttpResponse resp = client.execute(req);
                            Response response = new Response(resp);
                            callback.sendResult(new Result(Result.SUCCESS, "",
                                    JSON.parseObject(response.toString())));
                        } catch (Exception e) {
                            callback.sendResult(new Result(Result.ERROR, e.getMessage(), null));
                            SeuLogUtil.error(e);
                        }
                    }
                });
            }
        } catch (Exception e) {
            SeuLogUtil.error(e);
            rs = new Result(Result.ERROR, e.getMessage(), null);
        }

        return rs;
    }

    /**
     * Only the exact strings "POST" and "GET" are handled; any other method, including lower case
     * or a missing one, gives null. Headers from Request, Cookie included, are copied with
     * setHeader, one value per name.
     */
    HttpUriRequest buildRequest(Request request) throws Exception {

        HttpUriRequest rs = null;
        String method = request.method;
        if ("POST".equals(method)) {
            HttpPost post = new HttpPost(request.url);
            Map<String, String> headers = request.headers;
            for (Iterator<?> iter = headers.keySet().iterator(); iter.hasNext();) {
                String key = (String) iter.next();
                post.setHeader(key, headers.get(key));
            }
            // The body is encoded with the charset named in the request, so a POST needs both body
            // and charset. If either is missing getBytes throws, and call reports an ERROR Result.
            HttpEntity entity = new ByteArrayEntity(request.body.getBytes(request.charset));
            post.setEntity(entity);
            rs = post;
        } else if ("GET".equals(method)) {
            HttpGet get = new HttpGet(request.url);
            Map<String, String> headers = request.headers;
            for (Iterator<?> iter = headers.keySet().iterator(); iter.hasNext();) {
                String key = (String) iter.next();
                get.setHeader(key, headers.get(key));
            }
            rs = get;
        }
        return rs;
    }

    HttpClient getClient() {
        return SeuHttpClient.getClient().getHttpClient();
    }

    private class Response {

        private int status;
        private String statusText;
        private String statusLine;
        private JSONObject headers = new JSONObject();
        private String body;

        Response(HttpResponse resp) throws ParseException, IOException {
            status = resp.getStatusLine().getStatusCode();

            this.statusLine = resp.getStatusLine().toString();
            // statusText is everything after the second space of the status line. For "HTTP/1.1
            // 404 Not Found" the spaces are at 8 and 12, so the substring from 13 is "Not Found".
            // With only one space the second indexOf gives -1, and the whole line is kept.
            this.statusText = this.statusLine.substring(this.statusLine.indexOf(" ", this.statusLine.indexOf(" ") + 1)
                    + 1);

            Header[] hds = resp.getAllHeaders();
            for (Header hd : hds) {
                // Headers are keyed by name, so when a name repeats (e.g. several Set-Cookie
                // lines) only the last value is kept.
                this.headers.put(hd.getName(), hd.getValue());
            }
            HttpEntity entity = resp.getEntity();
            // EntityUtils.toString decodes with the charset from Content-Type, falling back to
            // ISO-8859-1 when none is given.
            this.body = EntityUtils.toString(entity);
        }

        @Override
        public String toString() {
            JSONObject json = new JSONObject();
            json.put("statusLine", this.statusLine);
            json.put("status", this.status);
            json.put("statusText", this.statusText);
            json.put("headers", this.headers);
            json.put("body", this.body);

            return json.toString();
        }
    }

    private class Request {
        private String url;
        private String method;
        private Map<String, String> headers;
        private boolean async;
        private String body;
        private String charset;

        Request(String jsonRequest) {
            parse(jsonRequest);
        }

        private void parse(String request) {

            JSONObject json = JSON.parseObject(request);
            this.url = json.getString("url");
            // The host check comes first, so no cookie lookup or request happens for any other
            // site.
            if (!isPortalHost(this.url)) {
                throw new IllegalArgumentException("只能请求门户服务器的地址：" + this.url);
            }
            this.method = json.getString("method");
            this.headers = new HashMap<String, String>();

            CookieManager cookieManager = SeuMobileUtil.getCookieManager();
            String cookieString = cookieManager.getCookie(this.url);
            // The WebView's stored cookies for the URL are attached so the request runs in the
            // page's session. The page's own headers are added after, so a "Cookie" key among them
            // replaces this one.
            headers.put("Cookie", cookieString);

            JSONObject jsonHeaders = json.getJSONObject("headers");

            if (jsonHeaders != null) {
                for (String key : jsonHeaders.keySet()) {
                    this.headers.put(key, jsonHeaders.getString(key));
                }
            }

            // getBooleanValue gives false when "async" is absent, so requests are synchronous by
            // default.
            this.async = json.getBooleanValue("async");
            this.body = json.getString("body");
            this.charset = json.getString("charset");
        }
    }

    // 请求只发往门户自己的服务器（Urls中各服务器的主机），别的网站的Cookie不带出，其响应也不交给页面
    static boolean isPortalHost(String url) {
        // The allowed server URLs reach Urls.isHostOf as one string joined by "|".
        return Urls.isHostOf(url, Urls.URL_APP_STORE + "|" + Urls.URL_MAKE_SERVER + "|" + Urls.URL_PUB_SERVER + "|"
                + Urls.URL_MIDS_SERVER + "|" + Urls.URL_MIDS_SERVER_SSL + "|" + Urls.URL_UCP_SERVER + "|"
                + Urls.URL_IM_SERVER + "|" + Urls.URL_AB_SERVER + "|" + Urls.URL_IDS_LOGIN);
    }

}
