/*
 * Handles the page's instant-messaging requests. "openChat" looks up a user or message box over
 * HTTP, then opens the matching chat screen. "openSessionList" opens the conversation list, and
 * "getUnreadCount" reports a locally counted number of conversations. The address prefix picks the
 * lookup, "u:" for users and "b:" for boxes, and Address.getPath supplies the id sent to the
 * server. The context of the latest call is kept in a field because the asynchronous HTTP handlers
 * need it to start activities once a response arrives.
 */
package com.minonix.iportal.service.js;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.MsgMainActivity;
import com.minonix.iportal.msg.dialog.DialogClusterActivity;
import com.minonix.iportal.msg.dialog.DialogPersonActivity;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.util.ChatOperationUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;

import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;

public class IMCall implements JsCall {

	/**
	 * Overwritten on every call; the HTTP handlers read it later, so a response starts its
	 * activity from whichever context made the most recent call.
	 */
	private Context context;

	@Override
	public Result call(WebView webView, String action,
			Map<String, String> params, Callback callback) {
		context = webView.getContext();
		if ("openChat".equals(action)) {
			final String address = params.get("address");
			// An address with neither prefix does nothing, and the page receives no result.
			if (address.startsWith("u:")) {
				httpQueryUser(address);

			} else if (address.startsWith("b:")) {
				httpQueryBox(address);
			}
		}
		// 打开会话列表
		else if ("openSessionList".equals(action)) {
			Intent intent = new Intent(context, MsgMainActivity.class);
			// The callback is stored under a key and only the key travels in the intent, so the
			// list screen can find the callback to answer the page later.
			String key = WeakParameter.put(context, callback);
			intent.putExtra("callbackKey", key);
			JSUtil.startActivity(context, intent);
		} else if ("getUnreadCount".equals(action)) {
			long count = ChatOperationUtil.localQueryConvCount(context);
			long id = SeuMobileUtil.getCurrentUserId();
			JSONObject json = new JSONObject();
			// A current user id of 0 counts as not logged in, so the page gets an ERROR result and
			// no count.
			if (id == 0) {
				JsCall.Result result = new Result(Result.ERROR, "你还没登录，请先登录", null);
				callback.sendResult(result);
			} else {
				// The count goes under the key "code"; for example, 3 conversations send SUCCESS
				// with empty desc and data {"code":3}.
				json.put("code", count);
				JsCall.Result result = new Result(Result.SUCCESS, "", json);
				callback.sendResult(result);
			}
		}

		return null;
	}

	private void httpQueryBox(final String address) {
		// address格式为"b:..."
		final Address addr = new Address(address);
		RequestParams params = new RequestParams();
		params.put("boxId", addr.getPath());
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.GET_MESSAGE_BOX_URL, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, org.json.JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							org.json.JSONObject response) {
						if (response != null) {
							try {
								// The server marks success with result "1"; any other value logs
								// the body's "reason" and opens nothing.
								if (response.getString("result").equals("1")) {
									org.json.JSONObject obj = response
											.getJSONObject("data");
									String type = obj.getString("boxType");
									String name = obj.getString("name");
									// boxType "2" opens the group dialog; any other value,
									// including null, opens the one-to-one dialog.
									if (type != null && type.equals("2")) {
										Intent intent = new Intent(
												IMCall.this.context,
												DialogClusterActivity.class);
										intent.putExtra("userId", "");
										// targetId is the full address including its "b:" prefix,
										// not the bare box id.
										intent.putExtra("targetId", address);
										intent.putExtra("targetName", name);
										JSUtil.startActivity(
												IMCall.this.context, intent);
									} else {
										Intent intent = new Intent(
												IMCall.this.context,
												DialogPersonActivity.class);
										intent.putExtra("userId", "");
										intent.putExtra("targetId", address);
										intent.putExtra("targetName", name);
										JSUtil.startActivity(
												IMCall.this.context, intent);
									}
								} else {
									Log.e("onSuccess",
											"JSON_FAILREASON:"
													+ response
															.getString("reason"));
								}
							} catch (JSONException e) {
								SeuLogUtil.error(e);
							}
						}
						// The base handler's onSuccess runs after the branch whether or not the
						// body reported success, and also on a null body.
						super.onSuccess(statusCode, headers, response);
					}

					@Override
					public void onFinish() {
						super.onFinish();
					}
				});
	}

	private void httpQueryUser(final String address) {
		// address的格式为"u:..."
		final Address addr = new Address(address);
		RequestParams params = new RequestParams();
		params.put("userId", addr.getPath());
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.LOAD_USER_URL, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, org.json.JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							org.json.JSONObject response) {
						if (response != null) {
							try {
								// Same response shape as the box lookup: result "1" means the data
								// object carries the user's display name.
								if (response.getString("result").equals("1")) {
									org.json.JSONObject obj = response
											.getJSONObject("data");
									String name = obj.getString("name");
									Intent intent = new Intent(
											IMCall.this.context,
											DialogPersonActivity.class);
									intent.putExtra("userId", "");
									// The full "u:" address, not the bare user id, is passed as
									// targetId.
									intent.putExtra("targetId", address);
									intent.putExtra("targetName", name);
									JSUtil.startActivity(IMCall.this.context,
											intent);
								} else {
									Log.e("onSuccess",
											"JSON_FAILREASON:"
													+ response
															.getString("reason"));
								}
							} catch (JSONException e) {
								SeuLogUtil.error(e);
							}
						}
						super.onSuccess(statusCode, headers, response);
					}

					@Override
					public void onFinish() {
						super.onFinish();
					}
				});
	}

}
