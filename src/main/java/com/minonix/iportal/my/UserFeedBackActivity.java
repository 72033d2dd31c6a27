/*
 * Collects feedback text and an optional contact and posts them with the user id and the phone's
 * model and OS release. Content that is empty after trimming is rejected before any request. The
 * send button stays disabled while a request is in flight and is re-enabled by either callback.
 * Only a reply with result "1" thanks the user and closes the screen.
 */
package com.minonix.iportal.my;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.util.ViewUtil;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 意见反馈：提交到CreateFeedBack_URL
 */
public class UserFeedBackActivity extends SudyActivity {

	private EditText contentView;
	private EditText contactView;
	private TextView sendView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_feedback);
		ViewUtil.initCommonActionBar(this, "意见反馈", backListener);
		contentView = (EditText) findViewById(R.id.feedback_content);
		contactView = (EditText) findViewById(R.id.feedback_contact);
		sendView = (TextView) findViewById(R.id.feedback_send);
		sendView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String content = contentView.getText().toString().trim();
				if (content.length() == 0) {
					toast("请输入反馈内容");
				} else {
					// Contact is sent even when it is empty.
					send(content, contactView.getText().toString().trim());
				}
			}
		});
	}

	private void send(String content, String contact) {
		// Disabling the button blocks a second submit of the same feedback until this request
		// ends.
		sendView.setEnabled(false);
		RequestParams params = new RequestParams();
		params.put("content", content);
		params.put("contact", contact);
		params.put("userId", SeuMobileUtil.getCurrentUserId());
		params.put("mobileType", SeuMobileUtil.getPhoneModel());
		params.put("os", SeuMobileUtil.getPhoneRelease());
		SeuHttpClient.getClient().post(Urls.CreateFeedBack_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				sendView.setEnabled(true);
				toast("提交失败");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// Re-enabled first, so a result other than "1" or a JSON error still leaves the
				// button usable.
				sendView.setEnabled(true);
				try {
					if (response != null && response.getString("result").equals("1")) {
						toast("感谢您的反馈");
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
