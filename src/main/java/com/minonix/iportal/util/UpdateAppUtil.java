/*
 * query() answers from t_m_updateapp at once when there is no user or the last answer is recent.
 * Otherwise it posts the ids of all installed apps, and save() rewrites the table on a good reply.
 * Every path ends in done(), so set the listener before calling query().
 */
package com.minonix.iportal.util;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.app.UpdateApp;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Finds newer versions of the user's installed apps. The app store is asked at most once per ten
 * minutes (cache-user "Update_App_List" holds the time; 0 forces a new question); its answer
 * replaces the rows of t_m_updateapp. The listener gets the stored updates either way.
 */
public class UpdateAppUtil {
	private static final String QUERY_TIME_KEY = "Update_App_List";
	private Context context;
	private QueryNetListener<UpdateApp> listener;

	public UpdateAppUtil(Context context) {
		this.context = context;
	}

	public void setQueryNetListener(QueryNetListener<UpdateApp> listener) {
		this.listener = listener;
	}

	public void query() {
		long lastTime = PreferenceUtil.getInstance(context).queryCacheUserLong(QUERY_TIME_KEY);
		if (SeuMobileUtil.getCurrentUser() == null || DateUtil.isInTenMinutes(lastTime)) {
			done(queryLocal());
			return;
		}
		// The ids are joined with commas, so apps 3, 7 and 12 give "3,7,12". With no apps the
		// string is empty and the request is still sent.
		List<MicroApp> apps = AppOperationUtil.listOrderBy("sort", null, null);
		StringBuilder appIds = new StringBuilder();
		for (MicroApp app : apps) {
			if (appIds.length() > 0) {
				appIds.append(",");
			}
			appIds.append(app.getId());
		}
		RequestParams params = new RequestParams();
		params.put("appIds", appIds.toString());
		params.put("clientType", "android");
		// SeuHttpClient sends this request only after its login check passes; if the check fails,
		// the handler gets failure status NOT_LOGIN and the stored rows are answered.
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.QUERY_APP_UPDATE_TEST_URL, params, new SudyJsonHttpResponseHandler(true) {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				List<UpdateApp> updates = null;
				// Only a result of "1" is saved; any other reply, or a failed save, falls back to
				// the stored rows.
				if (response != null && "1".equals(response.optString("result"))) {
					updates = save(response.optJSONArray("data"));
				}
				done(updates != null ? updates : queryLocal());
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				done(queryLocal());
			}
		});
	}

	private List<UpdateApp> save(JSONArray data) {
		List<UpdateApp> updates = new ArrayList<UpdateApp>();
		try {
			Dao<UpdateApp, Long> dao = DBHelper.getInstance(context).getUpdateAppDao();
			// The table is replaced, not merged, so an app missing from the reply loses its stored
			// update. A null data array clears the table and yields an empty list.
			dao.deleteBuilder().delete();
			if (data != null) {
				for (int i = 0; i < data.length(); i++) {
					UpdateApp app = new UpdateApp();
					JSONObjectUtil.setApp(data.getJSONObject(i), app);
					dao.createOrUpdate(app);
					updates.add(app);
				}
			}
			// The time is stamped only after every row is stored, so a failed save lets the next
			// query ask the store again.
			PreferenceUtil.getInstance(context).saveCacheUser(QUERY_TIME_KEY, System.currentTimeMillis());
			return updates;
		} catch (SQLException e) {
			SeuLogUtil.error(e);
		} catch (JSONException e) {
			SeuLogUtil.error(e);
		}
		// A null return tells onSuccess that the save failed.
		return null;
	}

	private List<UpdateApp> queryLocal() {
		try {
			return DBHelper.getInstance(context).getUpdateAppDao().queryForAll();
		} catch (SQLException e) {
			SeuLogUtil.error(e);
			// An empty list, not null, so the listener still receives a list when the database
			// read fails.
			return new ArrayList<UpdateApp>();
		}
	}

	/**
	 * Without a listener the result is simply dropped.
	 */
	private void done(List<UpdateApp> updates) {
		if (listener != null) {
			listener.queryDone(updates);
		}
	}
}
