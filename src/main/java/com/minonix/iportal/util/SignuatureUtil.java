/*
 * Supplies a signature string for the current user through a Result callback. It first tries a
 * per-user value cached in persistent preferences for 30 seconds. Otherwise it posts the user's
 * ids, group, device and Wi-Fi IP to Urls.WIFI_SIGNATURE, builds the signature from the returned
 * data fields, caches it and reports it. The no-user and cache-hit paths call back synchronously,
 * while the network path calls back from the HTTP handler.
 */
package com.minonix.iportal.util;

import android.util.Log;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.service.xmpp.ParameterMap;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SignuatureUtil {
	private static final String PREFER_KEY = "wifi.signature_";

	private static void saveSignature(long userId, String signature) {
		// Each user has their own key, and the value is stored as signature, underscore, save time
		// in milliseconds. Example: user 42 uses key "wifi.signature_42".
		String key = PREFER_KEY + userId;
		long time = System.currentTimeMillis();
		String value = signature + "_" + time;
		PreferenceUtil.getInstance(SeuMobileUtil.getContext()).savePersistSys(key, value);
	}

	// cached signature expires after 30 seconds
	private static String getSignature(long userId) {
		String key = PREFER_KEY + userId;
		long time = System.currentTimeMillis();
		String value = PreferenceUtil.getInstance(SeuMobileUtil.getContext()).queryPersistSysString(key);
		String signature = null;
		if (value != null && value.length() != 0) {
			// Splitting at the last underscore keeps any underscores inside the signature.
			// Example: "a_b_1000" yields signature "a_b" saved at 1000, which expires once the
			// current time passes 31000.
			int index = value.lastIndexOf("_");
			signature = value.substring(0, index);
			long oldTime = Long.valueOf(value.substring(index + 1));
			if (time > oldTime + 30000) {
				signature = null;
			}
		}
		return signature;
	}

	public interface Result<T> {
		public void onResult(T obj);
	}

	public static class CommonResult {
		
		public static final int SUCCESS = 0;
		public static final int ERROR = 1;
		public static final int CANCEL = -1;
		/**
		 * Both constructor arguments are always set by the constructor, so the ERROR default only
		 * matters if the field is read before construction finishes.
		 */
		public int code = ERROR;
		public String msg;
		public Object value;

		public CommonResult(int code, String msg) {
			this.code = code;
			this.msg = msg;
		}
	}

	public static void checkSignature(final Result<CommonResult> result) {
		final User user = SeuMobileUtil.getCurrentUser();
		if (user == null) {
			CommonResult commonResult = new CommonResult(CommonResult.ERROR, "no user");
			result.onResult(commonResult);
			return;
		}
		String signature = getSignature(user.getId());
		if (signature != null) {
			CommonResult commonResult = new CommonResult(CommonResult.SUCCESS, "");
			commonResult.value = signature;
			result.onResult(commonResult);
		} else {
			RequestParams params = new RequestParams();
			params.put("userId", user.getId());
			params.put("uxid", user.getUxid());
			final String group = SystemConfigUtil.getInstance(SeuMobileUtil.getContext()).getAppOpenType();
			params.put("group", group);
			params.put("device", user.getDevice());
			final String ip = NetWorkHelper.getWifiIp(SeuMobileUtil.getContext());
			params.put("ip", ip);
			Log.d("checkSignature",params.toString());
			SeuHttpClient.getClient().post(Urls.WIFI_SIGNATURE, params,new SudyJsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					// Starts as ERROR and becomes SUCCESS only when result is "1" and every data
					// field is present. A missing field throws JSONException before the save, so
					// nothing is cached and ERROR with an empty message is reported.
					CommonResult commonResult = new CommonResult(CommonResult.ERROR, "");
					if (response != null) {
						try {
							String resultCode = response.getString("result");
							if (resultCode.equals("1")) {
								JSONObject data = response.getJSONObject("data");
								// Combines the locally known uxid, group, device and ip with the
								// server's uid, timestamp, nonce and signature3. The joined string
								// is both cached and returned.
								ParameterMap map = new ParameterMap("&");
								map.putParameter("iportal.uxid", user.getUxid());
								map.putParameter("iportal.uid", data.getString("iportal.uid"));
								map.putParameter("iportal.group", group);
								map.putParameter("iportal.device", user.getDevice());
								map.putParameter("iportal.timestamp",data.getString("iportal.timestamp"));
								map.putParameter("iportal.nonce", data.getString("iportal.nonce"));
								map.putParameter("iportal.ip", ip);
								map.putParameter("iportal.signature3",data.getString("iportal.signature3"));
								String signature = map.toString();
								SignuatureUtil.saveSignature(user.getId(),signature);
								commonResult.code = CommonResult.SUCCESS;
								commonResult.value = signature;
							}
						} catch (JSONException e) {
							e.printStackTrace();
							SeuLogUtil.error(e);
						}
					}
					result.onResult(commonResult);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, JSONObject errorResponse) {
					super.onFailure(statusCode, headers, throwable, errorResponse);
					// A failure reports ERROR with the throwable's text, or an empty message if
					// there is none.
					CommonResult commonResult = new CommonResult(CommonResult.ERROR,throwable==null?"":throwable.toString());
					result.onResult(commonResult);
				}

				@Override
				public void onCancel() {
					super.onCancel();
					CommonResult commonResult = new CommonResult(CommonResult.CANCEL,"");
					result.onResult(commonResult);
				}
			});
		}
	}
}
