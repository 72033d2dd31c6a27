/*
 * Read-only profile of the current user. The name and login name come from the locally cached user
 * when onCreate runs. The attribute rows are fetched on each onResume and rebuilt by the base
 * class, so changes made on the edit screen show on return. The edit button opens whatever
 * getEditClass returns.
 */
package com.minonix.iportal.my;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.util.ViewUtil;

import org.json.JSONObject;

/**
 * 当前用户的个人资料
 */
public class UserDetailActivity extends AttributesActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_detail);
		ViewUtil.initCommonActionBar(this, "个人资料", backListener);
		attrLayout = (LinearLayout) findViewById(R.id.user_detail_attrs);
		User user = SeuMobileUtil.getCurrentUser();
		// With no current user, the header texts keep their layout defaults, while the attribute
		// request still runs.
		if (user != null) {
			((TextView) findViewById(R.id.user_detail_name)).setText(user.getUserName());
			((TextView) findViewById(R.id.user_detail_login_name)).setText(user.getLoginName());
		}
		TextView editView = (TextView) findViewById(R.id.user_detail_edit);
		editView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(UserDetailActivity.this, getEditClass()));
			}
		});
	}

	/**
	 * Hook for subclasses; the default is the native edit form.
	 */
	protected Class<?> getEditClass() {
		return EditUserDetailActivity.class;
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadAttributes(Urls.FindUserAttribute_URL);
	}

	@Override
	protected void addRow(JSONObject attr) {
		TextView row = (TextView) getLayoutInflater().inflate(R.layout.item_screen_text, attrLayout, false);
		// Each row is one line "name：value" with a full-width colon; an attribute with no value
		// shows the name and the colon only.
		row.setText(attr.optString("name") + "：" + attr.optString("value"));
		attrLayout.addView(row);
	}
}
