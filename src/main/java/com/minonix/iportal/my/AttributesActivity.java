/*
 * Base for screens that list the current user's attributes. A subclass sets attrLayout, calls
 * loadAttributes with its own URL, and supplies addRow to turn each attribute object into a view.
 * A reply with result "1" clears attrLayout and rebuilds it in server order, so repeated loads
 * replace the rows rather than add to them.
 */
package com.minonix.iportal.my;

import android.widget.LinearLayout;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 列出当前用户属性的页面：每个属性{id, name, value}在attrLayout中占一行
 */
public abstract class AttributesActivity extends SudyActivity {

	/**
	 * Must be assigned by the subclass before any loadAttributes reply arrives, since the callback
	 * clears and fills it.
	 */
	protected LinearLayout attrLayout;

	/** Adds the row of one attribute to attrLayout. */
	protected abstract void addRow(JSONObject attr);

	/** Asks url for the attributes; a reply with result "1" replaces the rows. */
	protected void loadAttributes(String url) {
		RequestParams params = new RequestParams();
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					// A missing result or data key throws JSONException, which is logged and
					// leaves the current rows as they are. A bad entry partway through keeps the
					// rows already added.
					if (response != null && response.getString("result").equals("1")) {
						JSONArray data = response.getJSONArray("data");
						attrLayout.removeAllViews();
						for (int i = 0; i < data.length(); i++) {
							addRow(data.getJSONObject(i));
						}
					}
				} catch (JSONException e) {
					SeuLogUtil.error(e);
				}
				super.onSuccess(statusCode, headers, response);
			}
		});
	}
}
