/*
 * Shows the attributes the user may edit as name/value input rows and posts all of them back on
 * save. Each row's tag carries the attribute id, which save uses as the parameter name. The row
 * set built by addRow therefore defines what is sent.
 */
package com.minonix.iportal.my;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.util.ViewUtil;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 编辑个人资料：读取可编辑的属性，保存时提交修改
 */
public class EditUserDetailActivity extends AttributesActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_user_detail);
		ViewUtil.initCommonActionBar(this, "编辑资料", backListener);
		attrLayout = (LinearLayout) findViewById(R.id.edit_user_attrs);
		findViewById(R.id.edit_user_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		// Reads from the endpoint for editable attributes; the rows are rebuilt only when its
		// reply arrives.
		loadAttributes(Urls.FindUserAttributeAuth_URL);
	}

	@Override
	protected void addRow(JSONObject attr) {
		View row = getLayoutInflater().inflate(R.layout.item_screen_edit_row, attrLayout, false);
		((TextView) row.findViewById(R.id.edit_row_name)).setText(attr.optString("name"));
		((EditText) row.findViewById(R.id.edit_row_value)).setText(attr.optString("value"));
		// The tag is the only link between a row and its attribute id; save casts it back to
		// String.
		row.setTag(attr.optString("id"));
		attrLayout.addView(row);
	}

	private void save() {
		RequestParams params = new RequestParams();
		params.setNeedLogin(true);
		// Sends every row as id = trimmed text. Example: a row tagged "phone" holding " 123 "
		// sends phone=123. If save runs before the attribute reply arrives, there are no rows and
		// the request carries no attribute fields.
		for (int i = 0; i < attrLayout.getChildCount(); i++) {
			View row = attrLayout.getChildAt(i);
			EditText input = (EditText) row.findViewById(R.id.edit_row_value);
			params.put((String) row.getTag(), input.getText().toString().trim());
		}
		SeuHttpClient.getClient().post(Urls.UpdateUserAttribute_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				toast("保存失败");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					// Only result "1" closes the screen; any other result leaves the edits in
					// place with no message.
					if (response != null && response.getString("result").equals("1")) {
						toast("保存成功");
						finish();
					}
				} catch (JSONException e) {
					SeuLogUtil.error(e);
				}
				super.onSuccess(statusCode, headers, response);
			}
		});
	}
}
