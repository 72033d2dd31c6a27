/*
 * Gets a per-app count of pending items for the current user, preferring a cached copy over a
 * network fetch. getNoticeCount first checks the user cache under "TransactionCount" plus the app
 * id. On a miss, it calls the app's count URL with signed parameters, caches the returned
 * "transactionCount" through saveNoticeCount, and passes it to the callback. Every failure path
 * reports 0 rather than an error. How long a cached count lives depends on the build's target
 * client type.
 */
package com.minonix.iportal.service.ui;

import android.content.Context;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.service.common.CallBack;
import com.minonix.iportal.service.xmpp.ParameterMap;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.util.constant.ConfigConstant;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionCount {
    private static final String KEY_PREFER = "TransactionCount";
    private Context context;

    private TransactionCount(Context context) {
        this.context = context;
    }

    public static TransactionCount getInstance(Context context) {
        return new TransactionCount(context);
    }

    /**
     * 保存某一个应用的公告状态
     *
     * @param app
     * @param count
     */
    public void saveNoticeCount(MicroApp app, int count) {
    	PreferenceCache preferenceCache = PreferenceCache.getInstance(context);
    	// Lifetime in ms by client type: 0 for njppcc, so the entry is stale once the clock moves
    	// on; 10000 (10 s) for byau; and 5*60*1000 = 300000 (5 min) for all others.
    	if(Urls.TargetType == ConfigConstant.ClientType_njppcc){
    		preferenceCache.saveUserCache(KEY_PREFER + app.getId(), count+"", 0);
    	}else if(Urls.TargetType == ConfigConstant.ClientType_byau){
    		preferenceCache.saveUserCache(KEY_PREFER + app.getId(), count+"", 10000);
    	} else {
    		preferenceCache.saveUserCache(KEY_PREFER + app.getId(), count+"", 5*60*1000);
    	}

    }

	public void getNoticeCount(final MicroApp app,
			final CallBack.ValueResultCallBack<Integer> result) {
		// With no logged-in user the callback is never called; this check also keeps getUserCache
		// from throwing.
		if(SeuMobileUtil.getCurrentUser()==null){
			return;
		}
		PreferenceCache preferenceCache = PreferenceCache.getInstance(context);
		String cachetransactionCount = preferenceCache.getUserCache(KEY_PREFER
				+ app.getId());
		if (cachetransactionCount != null) {
			// The cached string is the count written by saveNoticeCount, so it parses back to the
			// saved int.
			result.onResult(Integer.valueOf(cachetransactionCount));
			return;
		}

		String url = app.getTransactionCountUrl();
		if (url == null) {
			// Apps without a count URL report 0 without sending a request.
			result.onResult(0);
			return;
		}

		ParameterMap params = SeuMobileUtil.buildSignUrlParam(context, app);
		// The signed params are joined with "&" when the URL already has a query and with "?"
		// otherwise, so "a/b?x=1" becomes "a/b?x=1&" followed by the params.
		if (url.indexOf("?") != -1) {
			url = String.format("%s&%s", url, params);
		} else {
			url = String.format("%s?%s", url, params);
		}

		SeuHttpClient.getClient().get(url, new RequestParams(),
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						if (response != null) {
							try {
								int count = response.getInt("transactionCount");
								// Caching here lets later calls within the lifetime skip the
								// request.
								saveNoticeCount(app, count);
								result.onResult(count);
								return;
							} catch (JSONException e) {
								e.printStackTrace();
								SeuLogUtil.error(e);
							}
						}
						// A null body, or a missing or non-int "transactionCount", falls through
						// to 0.
						result.onResult(0);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						// Network and HTTP failures also report 0 after the base handler runs.
						result.onResult(0);
					}
				});

	}


}
