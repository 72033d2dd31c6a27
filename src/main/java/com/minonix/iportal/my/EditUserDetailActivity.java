package com.minonix.iportal.my;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 编辑个人资料：读取可编辑的属性，保存时提交修改
 */
public class EditUserDetailActivity extends SudyActivity {

	private LinearLayout attrLayout;
	private List<String> attrIds = new ArrayList<String>();
	private List<EditText> attrInputs = new ArrayList<EditText>();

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
		loadAttributes();
	}

	private void loadAttributes() {
		RequestParams params = new RequestParams();
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.FindUserAttributeAuth_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					if (response != null && response.getString("result").equals("1")) {
						JSONArray data = response.getJSONArray("data");
						attrLayout.removeAllViews();
						attrIds.clear();
						attrInputs.clear();
						for (int i = 0; i < data.length(); i++) {
							JSONObject attr = data.getJSONObject(i);
							View row = getLayoutInflater().inflate(R.layout.item_screen_edit_row, attrLayout, false);
							((TextView) row.findViewById(R.id.edit_row_name)).setText(attr.optString("name"));
							EditText input = (EditText) row.findViewById(R.id.edit_row_value);
							input.setText(attr.optString("value"));
							attrIds.add(attr.optString("id"));
							attrInputs.add(input);
							attrLayout.addView(row);
						}
					}
				} catch (JSONException e) {
					SeuLogUtil.error(e);
				}
				super.onSuccess(statusCode, headers, response);
			}
		});
	}

	private void save() {
		RequestParams params = new RequestParams();
		params.setNeedLogin(true);
		for (int i = 0; i < attrIds.size(); i++) {
			params.put(attrIds.get(i), attrInputs.get(i).getText().toString().trim());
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
