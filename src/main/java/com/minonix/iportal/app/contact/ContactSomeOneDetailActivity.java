/*
 * Shows one person's card, filled from two sources. For fromType "user", onCreate first reads
 * phones and departments from the local user tables. loadAttributes then asks the server and
 * overwrites name, department, contact values and extra attributes before redrawing. showInfo
 * rebuilds the attribute rows and the call and email buttons from the shared fields mobilePhone,
 * telephone, email and attributes, which the click listeners also read. The favourite state comes
 * from the stored general_contact list and is toggled one request at a time through
 * changeFavorite, which stores the list the server returns.
 */
package com.minonix.iportal.app.contact;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.dialog.DialogPersonActivity;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.util.ContactUtilNew;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.util.ViewUtil;
import com.minonix.iportal.util.constant.ConfigConstant;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 人员名片：公开属性、发消息、打电话、发邮件、加入/移出常用联系人。
 * extras: user(long)、userName、fromType("user"为通讯录人员，先显示本地通讯录中的资料)、fromActivity。
 * 常用联系人有变化时返回RESULT_OK。
 */
public class ContactSomeOneDetailActivity extends SudyActivity {

	private long userId;
	private long myId;
	private String userName;
	private String fromType;
	private String fromActivity;

	private ImageView headView;
	private TextView nameView;
	private TextView deptView;
	private LinearLayout attrLayout;
	private TextView chatView;
	private TextView callView;
	private TextView emailView;
	private TextView favoriteView;

	/**
	 * Kept non-null (empty until filled) because showInfo and callListener call length() on them
	 * directly.
	 */
	private String mobilePhone = "";
	private String telephone = "";
	private String email = "";
	private JSONArray attributes = new JSONArray();
	private boolean isFavorite = false;
	/**
	 * Set by a favourite tap and cleared in both request callbacks; taps while it is true do
	 * nothing.
	 */
	private boolean isRequesting = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_someone_detail);

		Intent intent = getIntent();
		// Defaults to 0 when the extra is missing.
		userId = intent.getLongExtra("user", 0);
		userName = intent.getStringExtra("userName");
		fromType = intent.getStringExtra("fromType");
		fromActivity = intent.getStringExtra("fromActivity");
		myId = SeuMobileUtil.getCurrentUserId();

		ViewUtil.initCardActionBar(this, R.string.contacts_detail_title, backListener);

		headView = (ImageView) findViewById(R.id.contact_detail_head);
		nameView = (TextView) findViewById(R.id.contact_detail_name);
		deptView = (TextView) findViewById(R.id.contact_detail_dept);
		attrLayout = (LinearLayout) findViewById(R.id.contact_detail_attrs);
		chatView = (TextView) findViewById(R.id.contact_detail_chat);
		callView = (TextView) findViewById(R.id.contact_detail_call);
		emailView = (TextView) findViewById(R.id.contact_detail_email);
		favoriteView = (TextView) findViewById(R.id.contact_detail_favorite);

		nameView.setText(userName);
		// The head is drawn from the id alone first; loadAttributes replaces it once the server
		// sends the sex and photo flags.
		ShowHeadUtil.getInstance(this).showNormalDetailHead(userId + "", headView);
		if ("user".equals(fromType)) {
			loadLocalUser();
		}
		// Draws rows from whatever is known now, local values or empties, so the card is not blank
		// while the request runs.
		showInfo();

		// There is no chat for one's own card or when Urls.NeedMsg is NeedMsg_AdressBook; the
		// favourite button is hidden only for one's own card.
		if (Urls.NeedMsg == ConfigConstant.NeedMsg_AdressBook || userId == myId) {
			chatView.setVisibility(View.GONE);
		}
		if (userId == myId) {
			favoriteView.setVisibility(View.GONE);
		}
		// Read from the frequent-contact list kept in preferences, under the same key that
		// changeFavorite and ContactAdapter write.
		isFavorite = isInFavorites(PreferenceUtil.getInstance(getApplicationContext())
				.queryPersistUserString("general_contact"));
		showFavorite();

		chatView.setOnClickListener(chatListener);
		callView.setOnClickListener(callListener);
		emailView.setOnClickListener(emailListener);
		favoriteView.setOnClickListener(favoriteListener);

		// Sent last, after every view and listener is ready, since its answer redraws the card.
		loadAttributes();
	}

	/**
	 * 通讯录中的电话和所在部门
	 */
	private void loadLocalUser() {
		try {
			Dao<User, Long> userDao = DBHelper.getInstance(this).getUserDao();
			User user = userDao.queryForId(userId);
			if (user != null) {
				// Null phone values become empty strings to keep these fields non-null.
				mobilePhone = user.getMobilePhone() == null ? "" : user.getMobilePhone();
				telephone = user.getTelephone() == null ? "" : user.getTelephone();
			}
			// Gets this user's department names through the t_m_dept_user link, in du.sort order;
			// each row holds only d.name, at index 0.
			GenericRawResults<String[]> depts = userDao.queryRaw(
					"select d.name from t_m_department d join t_m_dept_user du on d.id=du.deptId where du.userId=? order by du.sort",
					userId + "");
			StringBuilder names = new StringBuilder();
			for (String[] row : depts) {
				// Names are joined with 、: departments A then B give A、B, and no departments give
				// an empty label.
				if (names.length() > 0) {
					names.append("、");
				}
				names.append(row[0]);
			}
			depts.close();
			deptView.setText(names.toString());
		} catch (Exception e) {
			SeuLogUtil.error(e);
		}
	}

	/**
	 * POST userId → data: {userName, sex, hasPhoto, isActivated, mobilePhone, telephone, email, deptName,
	 * attributes:[{name, value}]}
	 */
	private void loadAttributes() {
		RequestParams params = new RequestParams();
		params.put("userId", userId);
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.ShowUserAttribute_URL, params, new SudyJsonHttpResponseHandler(true) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				// Stops if the answer has no body or the card is already closing, so the views of
				// a finishing activity are not touched.
				if (response == null || isFinishing()) {
					return;
				}
				try {
					if (!response.getString("result").equals("1")) {
						SeuLogUtil.error(TAG, response.optString("reason"));
						return;
					}
					JSONObject data = response.getJSONObject("data");
					String name = data.optString("userName");
					// optString gives an empty string for a missing key, and only non-empty values
					// replace name, department and phones, so local data survives a sparse answer.
					if (name.length() > 0) {
						userName = name;
						nameView.setText(name);
					}
					String deptName = data.optString("deptName");
					if (deptName.length() > 0) {
						deptView.setText(deptName);
					}
					if (data.optString("mobilePhone").length() > 0) {
						mobilePhone = data.optString("mobilePhone");
					}
					if (data.optString("telephone").length() > 0) {
						telephone = data.optString("telephone");
					}
					// Email and attributes are replaced even when absent: email becomes empty,
					// which hides the email button, and attributes becomes an empty array.
					email = data.optString("email");
					attributes = data.optJSONArray("attributes") == null ? new JSONArray()
							: data.getJSONArray("attributes");
					showInfo();

					ShowHeadResult result = new ShowHeadResult();
					result.setUserId(userId);
					// Sex falls back to 1 when absent; hasPhoto and isActivated are true only for
					// the string 1.
					result.setSex(data.optString("sex", "1"));
					result.setHasPhoto("1".equals(data.optString("hasPhoto")));
					result.setActivated("1".equals(data.optString("isActivated")));
					// Address-book entries use the contact-detail head with the id; others use the
					// list head.
					if ("user".equals(fromType)) {
						ShowHeadUtil.getInstance(activity).showContactDetailHead(userId + "", headView, result);
					} else {
						ShowHeadUtil.getInstance(activity).showListHead(result, headView, userId);
					}
				} catch (JSONException e) {
					SeuLogUtil.error(e);
				}
			}
		});
	}

	private void showInfo() {
		// Cleared first so each redraw does not append duplicate rows.
		attrLayout.removeAllViews();
		// Each dial listener captures the number at draw time; a later redraw builds new listeners
		// with the new number.
		addRow(getString(R.string.contacts_mobile), mobilePhone, dialListener(mobilePhone));
		addRow(getString(R.string.contacts_telephone), telephone, dialListener(telephone));
		addRow(getString(R.string.contacts_mail), email, emailListener);
		for (int i = 0; i < attributes.length(); i++) {
			JSONObject attr = attributes.optJSONObject(i);
			if (attr != null) {
				addRow(attr.optString("name"), attr.optString("value"), null);
			}
		}
		// The block is hidden when every value was blank and no row was added.
		attrLayout.setVisibility(attrLayout.getChildCount() > 0 ? View.VISIBLE : View.GONE);
		callView.setVisibility(mobilePhone.length() > 0 || telephone.length() > 0 ? View.VISIBLE : View.GONE);
		emailView.setVisibility(email.length() > 0 ? View.VISIBLE : View.GONE);
	}

	private void addRow(String name, String value, View.OnClickListener listener) {
		// Null and whitespace-only values are skipped, so a value of three spaces makes no row.
		if (value == null || value.trim().length() == 0) {
			return;
		}
		View row = LayoutInflater.from(this).inflate(R.layout.item_contact_attribute, attrLayout, false);
		((TextView) row.findViewById(R.id.contact_attr_name)).setText(name);
		((TextView) row.findViewById(R.id.contact_attr_value)).setText(value);
		if (listener != null) {
			row.setOnClickListener(listener);
		}
		attrLayout.addView(row);
	}

	private View.OnClickListener dialListener(final String number) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dial(number);
			}
		};
	}

	private void dial(String number) {
		// ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
		startOutside(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
	}

	/**
	 * On a device with no app for the intent, the ActivityNotFoundException is only logged instead
	 * of crashing the card.
	 */
	private void startOutside(Intent intent) {
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			SeuLogUtil.error(e);
		}
	}

	private View.OnClickListener chatListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// 从与此人的会话中打开的名片，返回会话即可
			if ("DialogNewActivity".equals(fromActivity)) {
				finish();
				return;
			}
			Intent intent = new Intent(ContactSomeOneDetailActivity.this, DialogPersonActivity.class);
			// Both ids go as user-protocol Address strings, with the current user as sender.
			intent.putExtra("userId", new Address(Address.USER_PROTOCOL, myId + "").toString());
			intent.putExtra("targetId", new Address(Address.USER_PROTOCOL, userId + "").toString());
			intent.putExtra("targetName", userName);
			startActivity(intent);
		}
	};

	private View.OnClickListener callListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Mobile wins when set: with mobile empty and telephone set, the telephone number is
			// dialled.
			dial(mobilePhone.length() > 0 ? mobilePhone : telephone);
		}
	};

	private View.OnClickListener emailListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startOutside(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email)));
		}
	};

	private View.OnClickListener favoriteListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!isRequesting) {
				isRequesting = true;
				changeFavorite();
			}
		}
	};

	private boolean isInFavorites(String idsNames) {
		return ContactUtilNew.isInGeneralContacts(idsNames, userId);
	}

	private void showFavorite() {
		favoriteView.setText(isFavorite ? R.string.contacts_favorite_remove : R.string.contacts_favorite_add);
	}

	/**
	 * 服务器返回完整的常用联系人列表，替换本地保存的general_contact
	 */
	private void changeFavorite() {
		// The direction is fixed when the request is sent and captured for the callback's toast.
		final boolean adding = !isFavorite;
		RequestParams params = new RequestParams();
		params.put("act", adding ? "add" : "delete");
		params.put("userId", userId);
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.FavoriteContacts_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				isRequesting = false;
				if (response != null) {
					try {
						if (response.getString("result").equals("1")) {
							JSONArray array = response.getJSONArray("data");
							PreferenceUtil.getInstance(getApplicationContext()).savePersistUser("general_contact",
									array.toString());
							// Recomputed from the list the server returned rather than flipped, so
							// the button follows the server's list.
							isFavorite = isInFavorites(array.toString());
							showFavorite();
							// Marks the result as changed for the activity that opened the card.
							setResult(RESULT_OK);
							toast(adding ? "添加成功" : "移除成功");
						} else {
							// A refusal is only logged; the button and stored list stay as they
							// were.
							SeuLogUtil.error(TAG, response.optString("reason"));
						}
					} catch (JSONException e) {
						SeuLogUtil.error(e);
					}
				}
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				isRequesting = false;
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}
		});
	}
}
