/*
 * Adapts the async HTTP library's text callbacks to JSON callbacks and reports request problems to
 * the user. The library calls the final String and byte overloads, and parseJson turns the body
 * into a JSONObject or null. The result goes to the JSON onSuccess and onFailure overloads that
 * subclasses override. Those base overloads look up a short code for the request URI in
 * Urls.URL_CODE. When SettingManager.showToast is on, they show a toast built from that code and
 * the HTTP status, the server's "code" field or its "reason" text; failures are also logged
 * through SeuLogUtil. hasCalled is cleared before each JSON onFailure dispatch and set by the base
 * one, so an override that skips super triggers a warning unless ignoreError is true.
 */
package com.minonix.iportal.http;

import android.util.Log;

import com.loopj.android.http.TextHttpResponseHandler;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.ToastUtil;
import com.minonix.iportal.util.Urls;

import java.io.IOException;
import java.net.UnknownHostException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SudyJsonHttpResponseHandler extends TextHttpResponseHandler {

    /**
     * Set only through the boolean constructor; true silences the warning logged when a subclass's
     * JSON onFailure never reaches the base implementation.
     */
    private boolean ignoreError;
    /**
     * Cleared by the final onFailure just before dispatch and set by the base JSON onFailure;
     * reading it afterwards tells whether super was reached.
     */
    private boolean hasCalled;

    /**
     * Decodes bodies with the library's DEFAULT_CHARSET; ignoreError stays false.
     */
    public SudyJsonHttpResponseHandler() {
        this(DEFAULT_CHARSET);
    }
    
    /**
     * Pass true when the subclass overrides the JSON onFailure without calling super, so that no
     * warning is logged.
     */
    public SudyJsonHttpResponseHandler(boolean ignoreError) {
        this(DEFAULT_CHARSET);
        this.ignoreError = ignoreError;
    }

    /**
     * Sets only the body charset; ignoreError stays false.
     */
    public SudyJsonHttpResponseHandler(String encoding) {
        super(encoding);
    }

    /**
     * Returns when request failed
     *
     * @param statusCode http response status line
     * @param headers    response headers if any
     * @param throwable  throwable describing the way request failed
     * @param errorResponse parsed response if any
     */
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        // Set first so that even the early NOT_LOGIN return counts as having reached the base
        // handler.
        hasCalled = true;
        // Guards direct callers; the final String overload already substitutes an empty object.
        if (errorResponse == null) {
            errorResponse = new JSONObject();
        }
        // URL_CODE is keyed by the full request URI string. An unmapped or missing URI falls back
        // to "000", which matches none of the URL-code lists below.
        String url = getRequestURI() != null ? getRequestURI().toString() : "NULL";
        String urlCode = Urls.URL_CODE.get(url);
        if (null == urlCode) {
            urlCode = "000";
        }
        try {
            // Adds the request URI to the JSON that gets logged; put replaces any RequestURI key
            // the body already had.
            errorResponse.put("RequestURI", url);
        } catch (JSONException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        switch (statusCode) {
            case SeuHttpClient.NOT_LOGIN:
                // status 2001 is neither reported nor logged
                return;
            // Status 0 means no HTTP response. The code is 0003 for an unknown host, 0002 when the
            // message contains "time out" or "timed out", 0001 for other IO errors, and otherwise the
            // throwable's message.
            case 0:
                String code;
                if (throwable instanceof IOException) {
                    if (throwable instanceof UnknownHostException) {
                        code = "0003";
                    } else {
                        String msg = throwable.getMessage();
                        if (null != msg && (-1 != msg.indexOf("time out") || -1 != msg.indexOf("timed out"))) {
                            code = "0002";
                        } else {
                            code = "0001";
                        }
                    }
                } else {
                    // A non-IO throwable contributes its message to the toast; a null message
                    // appears there as the text "null".
                    code = throwable.getMessage();
                }
                // Connection-failure toasts appear only for these URL codes. Example: a timeout on
                // a request whose URI maps to "010" shows 无法连接服务器010_0002.
                if (urlCode.equals("010")
                    || urlCode.equals("011")
                    || urlCode.equals("020")
                    || urlCode.equals("027")
                    || urlCode.equals("028")
                    || urlCode.equals("042")
                    || urlCode.equals("046")
                    || urlCode.equals("047")
                    || urlCode.equals("048")
                    || urlCode.equals("110")
                    || urlCode.equals("111")) {
                    if (SettingManager.showToast) {
                        ToastUtil.show("无法连接服务器" + urlCode + "_" + code);
                    }
                }
                break;

            default:
                // Server-side failure: a "code" field in the body replaces the HTTP status.
                // Example: status 500 with body {"code":2002} on an unmapped URI shows
                // 服务器异常000_2002, and without the field it shows 服务器异常000_500.
                int code1 = statusCode;
                if (errorResponse.has("code")) {
                    try {
                        code1 = errorResponse.getInt("code");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        SeuLogUtil.error(e);
                    }
                }
                // Unlike status 0, this toast is not limited to the listed URL codes.
                if (SettingManager.showToast) {
                    ToastUtil.show("服务器异常" + urlCode + "_" + code1);
                }
                break;
        }
        // Every failure except NOT_LOGIN ends here and is logged together with the JSON that now
        // carries RequestURI.
        SeuLogUtil.error(SeuUtil.SUDY_TAG, errorResponse, throwable, headers, statusCode);
    }

    /**
     * Returns when request succeeded
     *
     * @param statusCode http response status line
     * @param headers    response headers if any
     * @param response   parsed response if any
     */
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        String url = getRequestURI() != null ? getRequestURI().toString() : "NULL";
        String urlCode = Urls.URL_CODE.get(url);
        if (null == urlCode) {
            urlCode = "000";
        }
        // A null response means the body was empty or not a JSON object. For the listed codes the
        // user sees 服务器异常，数据无法解析 plus the URL code and _0004, and the method returns; for other
        // codes it finishes without notice.
        if (response == null && (urlCode.equals("010")
                || urlCode.equals("011") 
                || urlCode.equals("020")
                || urlCode.equals("027")
                || urlCode.equals("028") 
                || urlCode.equals("042") 
                || urlCode.equals("046")
                || urlCode.equals("047") 
                || urlCode.equals("048") 
                || urlCode.equals("110")
                || urlCode.equals("111"))) {
            if (SettingManager.showToast) {
                ToastUtil.show("服务器异常，数据无法解析" + urlCode + "_0004");
            }
            return;
        }
        // Only bodies whose "result" reads as "0" are examined; any other result, or no result
        // key, passes without a toast.
        if (response != null && response.has("result")) {
            try {
                if (response.getString("result").equals("0")) {
                    if (response.has("code")) {
                        int code = response.getInt("code");
                        switch (code) {
                        // For these server codes, a non-empty "reason" is shown as-is, whatever
                        // the URL code.
                        case 2003:
                        case 2004:
                        case 2005:
                        case 2006:
                        
                        case 30001:
                        case 30002:
                            String reason;
                            if (response.has("reason")) {
                                reason = response.getString("reason");
                            } else {
                                reason = "";
                            }
                            if (reason != null && reason.length() > 0) {
                                if (SettingManager.showToast) {
                                    ToastUtil.show(reason);
                                }
                            }
                            else if (urlCode.equals("010")
                                    || urlCode.equals("011")
                                    || urlCode.equals("020")
                                    || urlCode.equals("027")
                                    || urlCode.equals("028")
                                    || urlCode.equals("042")
                                    || urlCode.equals("046") 
                                    || urlCode.equals("047")
                                    || urlCode.equals("048") 
                                    || urlCode.equals("110")
                                    || urlCode.equals("111")) {
                                    if (SettingManager.showToast) {
                                        ToastUtil.show(reason);
                                    }
                                }
                            break;

                        default:
                            // Other codes get a generic toast only for the listed URL codes; for
                            // example, code 5000 on URL code "020" shows 服务器异常020_5000.
                            if (urlCode.equals("010")
                                || urlCode.equals("011")
                                || urlCode.equals("020")
                                || urlCode.equals("027")
                                || urlCode.equals("028")
                                || urlCode.equals("042")
                                || urlCode.equals("046")
                                || urlCode.equals("047")
                                || urlCode.equals("048")
                                || urlCode.equals("110")
                                || urlCode.equals("111")) {
                                if (SettingManager.showToast) {
                                    ToastUtil.show("服务器异常" + urlCode + "_" + code);
                                }
                            }
                            break;
                        }
                    } else {
                        // Without a code field, only a non-empty reason is shown.
                        if (response.has("reason")) {
                            String reason = response.getString("reason");
                            if (reason != null && reason.length() > 0) {
                                if (SettingManager.showToast) {
                                    ToastUtil.show(reason);
                                }
                            }
                            else if (urlCode.equals("010")
                                    || urlCode.equals("011") 
                                    || urlCode.equals("020")
                                    || urlCode.equals("027")
                                    || urlCode.equals("028") 
                                    || urlCode.equals("042") 
                                    || urlCode.equals("046")
                                    || urlCode.equals("047") 
                                    || urlCode.equals("048") 
                                    || urlCode.equals("110")
                                    || urlCode.equals("111")) {
                                    if (SettingManager.showToast) {
                                        ToastUtil.show(reason);
                                    }
                                }
                        }
                    }
                }
            } catch (JSONException e) {
                // Thrown when a field has the wrong type, for instance a "code" that is not a
                // number. The listed URL codes then get the _0004 toast, and the exception is
                // always logged.
                e.printStackTrace();
                if (urlCode.equals("010")
                    || urlCode.equals("011")
                    || urlCode.equals("020")
                    || urlCode.equals("027")
                    || urlCode.equals("028")
                    || urlCode.equals("042")
                    || urlCode.equals("046")
                    || urlCode.equals("047")
                    || urlCode.equals("048")
                    || urlCode.equals("110")
                    || urlCode.equals("111")) {
                    if (SettingManager.showToast) {
                        ToastUtil.show("服务器异常" + urlCode + "_0004");
                    }
                }
                SeuLogUtil.error(e);
            }
        }
    }

    /**
     * Returns when request failed
     *
     * @param statusCode http response status line
     * @param headers    response headers if any
     * @param body the response body, if any
     * @param error the underlying cause of the failure
     */
    @Override
    public final void onFailure(int statusCode, Header[] headers, String body, Throwable error) {
        // Empty or invalid bodies become an empty object, so the JSON overload always receives a
        // non-null errorResponse from this path.
        JSONObject json = parseJson(body);
        if (json == null) {
            json = new JSONObject();
        }
        // Reset before dispatch so that the check below reflects only this call.
        hasCalled = false;
        onFailure(statusCode, headers, error, json);
        // An override that handled the failure without calling super leaves hasCalled false.
        // Unless ignoreError is set, this logs a warning naming the concrete class.
        if (!ignoreError && !hasCalled) {
            Log.w("SudyJsonHttpResponseHandler", getClass().getName() + " Please set ignoreError true. eg: new SudyJsonHttpResponseHandler(true)");
        }
    }

    /**
     * Returns null for a null or empty body and for text that is not a JSON object, logging the
     * parse error in that last case. Example: "[1,2]" and "OK" both yield null.
     */
    public JSONObject parseJson(String responseBody) {
        JSONObject json = null;
        if (responseBody != null && responseBody.length() != 0) {
            try {
                json = new JSONObject(responseBody);
            } catch (JSONException ex) {
                SeuLogUtil.error(ex);
                // Response does not contain valid JSON
            }
        }
        return json;
    }

    /**
     * Returns when request succeeded
     *
     * @param statusCode http response status line
     * @param headers    response headers if any
     * @param responseBody  the response body, if any
     */
    @Override
    public final void onSuccess(int statusCode, Header[] headers, String responseBody) {
        // Final so every text success goes through parseJson; a null parse result still reaches
        // the JSON overload.
        onSuccess(statusCode, headers, parseJson(responseBody));
    }

    @Override
    public final void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
        // Final and handed to the library's text handling, so subclasses cannot bypass the String
        // overload and its JSON parsing.
        super.onSuccess(statusCode, headers, binaryData);
    }
}
