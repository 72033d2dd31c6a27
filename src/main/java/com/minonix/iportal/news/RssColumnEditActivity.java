/*
 * Lets the user manage news columns. loadColumns fetches the subscribed and recommended lists, and
 * showColumns draws each list as rows. Subscribed rows can move up one place or be deleted;
 * recommended rows can be subscribed. Subscribe and delete go to the server at once and move the
 * column between the lists only when the server confirms. Reordering stays local until close,
 * which both back and the action bar call; it sends the final order once and then finishes with a
 * result.
 */
package com.minonix.iportal.news;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 频道管理：订阅、取消订阅栏目并调整顺序；有改动时needRefresh为true并返回RESULT_OK
 */
public class RssColumnEditActivity extends SudyActivity {

	/**
	 * Static, so it outlives this screen and other classes can read it; this class only ever sets
	 * it to true, on any reorder or successful subscribe or delete.
	 */
	public static boolean needRefresh = false;

	/**
	 * The order of userSubs is both the display order and the order sent to the sort endpoint;
	 * column objects move between userSubs and recSubs by reference.
	 */
	private List<JSONObject> userSubs = new ArrayList<JSONObject>();
	private List<JSONObject> recSubs = new ArrayList<JSONObject>();
	private LinearLayout userLayout;
	private LinearLayout recLayout;
	/**
	 * Tracks reordering only. Subscribing or deleting alone does not trigger the sort request in
	 * close.
	 */
	private boolean sortChanged = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rss_column_edit);
		initActionBar("频道管理");
		userLayout = (LinearLayout) findViewById(R.id.rss_user_columns);
		recLayout = (LinearLayout) findViewById(R.id.rss_rec_columns);
		loadColumns();
	}

	private void initActionBar(String title) {
		ViewUtil.initCommonActionBar(this, title, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
	}

	private void loadColumns() {
		RequestParams params = new RequestParams();
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.Query_Column_Rss_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					// Both arrays must be present. If recSubs is missing, userSubs may already be
					// refilled when the JSONException is thrown, and showColumns is skipped.
					if (response != null && response.getString("result").equals("1")) {
						JSONObject data = response.getJSONObject("data");
						fill(userSubs, data.getJSONArray("userSubs"));
						fill(recSubs, data.getJSONArray("recSubs"));
						showColumns();
					}
				} catch (JSONException e) {
					SeuLogUtil.error(e);
				}
				super.onSuccess(statusCode, headers, response);
			}
		});
	}

	private void fill(List<JSONObject> list, JSONArray array) throws JSONException {
		// Clearing first makes a reload replace the list instead of appending duplicates.
		list.clear();
		for (int i = 0; i < array.length(); i++) {
			list.add(array.getJSONObject(i));
		}
	}

	private void showColumns() {
		// Both layouts are rebuilt from scratch on every change, so each row's captured position
		// and column always match the current lists.
		userLayout.removeAllViews();
		for (int i = 0; i < userSubs.size(); i++) {
			// Example: with [A, B, C], tapping up on C (position 2) removes C and inserts it at 1,
			// giving [A, C, B].
			final int position = i;
			final JSONObject column = userSubs.get(i);
			View row = getLayoutInflater().inflate(R.layout.item_screen_column_row, userLayout, false);
			((TextView) row.findViewById(R.id.column_row_name)).setText(column.optString("columnName"));
			TextView up = (TextView) row.findViewById(R.id.column_row_up);
			// The first row hides its up button, so position - 1 never becomes -1; INVISIBLE keeps
			// the button's space so the rows stay aligned.
			up.setVisibility(position > 0 ? View.VISIBLE : View.INVISIBLE);
			up.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					userSubs.add(position - 1, userSubs.remove(position));
					sortChanged = true;
					needRefresh = true;
					showColumns();
				}
			});
			TextView action = (TextView) row.findViewById(R.id.column_row_action);
			action.setText("删除");
			action.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					changeColumn(Urls.DeleteNavigationRss_URL, column, userSubs, recSubs);
				}
			});
			userLayout.addView(row);
		}
		recLayout.removeAllViews();
		for (final JSONObject column : recSubs) {
			View row = getLayoutInflater().inflate(R.layout.item_screen_column_row, recLayout, false);
			((TextView) row.findViewById(R.id.column_row_name)).setText(column.optString("columnName"));
			// Recommended columns cannot be reordered, so their up button is hidden.
			row.findViewById(R.id.column_row_up).setVisibility(View.INVISIBLE);
			TextView action = (TextView) row.findViewById(R.id.column_row_action);
			action.setText("订阅");
			action.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					changeColumn(Urls.AddNavigationRss_URL, column, recSubs, userSubs);
				}
			});
			recLayout.addView(row);
		}
	}

	/**
	 * 订阅或取消订阅，成功后把栏目从from移到to
	 */
	private void changeColumn(String url, final JSONObject column, final List<JSONObject> from, final List<JSONObject> to) {
		RequestParams params = new RequestParams();
		params.setNeedLogin(true);
		params.put("columnId", column.optString("columnId"));
		params.put("siteId", column.optString("siteId"));
		SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					if (response != null && response.getString("result").equals("1")) {
						// JSONObject inherits equals from Object, so this removes the exact
						// instance bound to the tapped row.
						from.remove(column);
						// A moved column is appended to the end of the target list.
						to.add(column);
						needRefresh = true;
						showColumns();
					}
				} catch (JSONException e) {
					SeuLogUtil.error(e);
				}
				super.onSuccess(statusCode, headers, response);
			}
		});
	}

	private void close() {
		// Without a reorder there is nothing to send, so the screen finishes at once.
		if (!sortChanged) {
			finishWithResult();
			return;
		}
		StringBuilder ids = new StringBuilder();
		for (JSONObject column : userSubs) {
			if (ids.length() > 0) {
				ids.append(",");
			}
			// The sort request uses each column's "id" field, while subscribe and delete send
			// "columnId"; with ids 7, 3 and 9 in that order it posts "7,3,9".
			ids.append(column.optString("id"));
		}
		RequestParams params = new RequestParams();
		params.setNeedLogin(true);
		params.put("ids", ids.toString());
		// onFinish runs after success or failure, so the screen closes whatever the sort request
		// returns.
		SeuHttpClient.getClient().post(Urls.Sort_Navigation_Rss_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFinish() {
				super.onFinish();
				finishWithResult();
			}
		});
	}

	private void finishWithResult() {
		if (needRefresh) {
			// 栏目已改动：让新闻页不受十分钟缓存限制，重新从网络取栏目
			PreferenceUtil.getInstance(this).saveCacheUser(SeuMobileUtil.Navigation_Rss_Column_Time, 0L);
			setResult(RESULT_OK);
		}
		finish();
	}

	@Override
	public void onBackPressed() {
		close();
	}
}
