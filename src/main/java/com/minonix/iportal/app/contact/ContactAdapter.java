/*
 * Binds ContactItem rows into an adapter view. Each bind reuses a row view through ViewHolder and
 * shows either a department icon with an arrow or a person's head. When ContactActivity.fromType
 * is 1, it also marks each person other than myId as added or addable, based on idsNames, the
 * frequent-contact JSON. A tap on add posts to the server, and the list the server returns
 * replaces both the stored preference and idsNames before the rows are redrawn. isAdding is one
 * flag for the whole adapter, so only one add request runs at a time.
 */
package com.minonix.iportal.app.contact;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.ContactUtilNew;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.ToastUtil;
import com.minonix.iportal.util.Urls;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Rows of the address book: departments (tapped to open them) and people. When the book is
 * opened to pick frequent contacts (ContactActivity.fromType 1), each person other than the user
 * gets an "add" mark, or "added" when the stored frequent-contact list (a JSON array of objects
 * with an "id") holds them; tapping "add" adds them on the server.
 */
public class ContactAdapter extends BaseAdapter {

	private Context context;
	private List<ContactItem> data;
	/**
	 * Frequent-contact list as JSON text, read on every bind through isAdded; it is replaced by
	 * setIds or by a successful add.
	 */
	private String idsNames;
	private long myId;
	private LayoutInflater inflater;
	/**
	 * True from a tap on add until the server answers or fails; taps on any row in between are
	 * ignored.
	 */
	private boolean isAdding = false;

	public ContactAdapter(Context context, List<ContactItem> data, String idsNames, long myId) {
		this.context = context;
		this.data = data;
		this.idsNames = idsNames;
		this.myId = myId;
		this.inflater = LayoutInflater.from(context);
	}

	/**
	 * Takes effect on the next bind; rows already drawn keep their marks until the list is
	 * redrawn.
	 */
	public void setIds(String idsNames) {
		this.idsNames = idsNames;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id copied into the ContactItem from its department or person.
		return data.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_contact, parent, false);
			holder = new ViewHolder();
			holder.headView = (ImageView) convertView.findViewById(R.id.contact_item_head);
			holder.nameView = (TextView) convertView.findViewById(R.id.contact_item_name);
			holder.arrowView = (TextView) convertView.findViewById(R.id.contact_item_arrow);
			holder.addView = (TextView) convertView.findViewById(R.id.contact_item_add);
			holder.addedView = (TextView) convertView.findViewById(R.id.contact_item_added);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final ContactItem item = data.get(position);
		holder.nameView.setText(item.getName());
		// Both marks are hidden first because a recycled row may still show the mark of the person
		// it held before; only the branch below turns one back on.
		holder.addView.setVisibility(View.GONE);
		holder.addedView.setVisibility(View.GONE);
		if (item.isDept()) {
			holder.headView.setImageResource(R.drawable.views_dept_icon);
			holder.arrowView.setVisibility(View.VISIBLE);
		} else {
			holder.arrowView.setVisibility(View.GONE);
			ShowHeadUtil.getInstance(context).showContactListHead(item.convert2User(), holder.headView);
			// Example: with fromType 1 and myId 7, a row for id 7 gets no mark, a row for id 9
			// found in idsNames shows added, and any other id shows add.
			if (ContactActivity.fromType == 1 && item.getId() != myId) {
				if (isAdded(item.getId())) {
					holder.addedView.setVisibility(View.VISIBLE);
				} else {
					holder.addView.setVisibility(View.VISIBLE);
					// A new listener is set on each bind so the tap adds the item at this
					// position, not the one the recycled view held before.
					holder.addView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!isAdding) {
								isAdding = true;
								addGeneralContactToNet(item);
							}
						}
					});
				}
			}
		}
		return convertView;
	}

	private boolean isAdded(long userId) {
		return ContactUtilNew.isInGeneralContacts(idsNames, userId);
	}

	/**
	 * The server answers with the whole frequent-contact list, which replaces the stored one.
	 */
	private void addGeneralContactToNet(ContactItem item) {
		RequestParams params = new RequestParams();
		params.put("act", "add");
		params.put("userId", item.getId());
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.FavoriteContacts_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// Cleared first, even when the response is null, so a later tap can start a new
				// request.
				isAdding = false;
				if (response != null) {
					try {
						if (response.getString("result").equals("1")) {
							JSONArray array = response.getJSONArray("data");
							PreferenceUtil.getInstance(context).savePersistUser("general_contact", array.toString());
							idsNames = array.toString();
							// Redraws every row so the newly added person switches from add to
							// added.
							notifyDataSetChanged();
							ToastUtil.show("添加成功");
						} else {
							// Any result other than 1 is taken as a refusal; its reason is both
							// logged and shown to the user.
							String reason = response.getString("reason");
							SeuLogUtil.error("ContactAdapter", reason);
							ToastUtil.show(reason);
						}
					} catch (JSONException e) {
						SeuLogUtil.error(e);
					}
				}
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				isAdding = false;
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}
		});
	}

	static class ViewHolder {
		ImageView headView;
		TextView nameView;
		TextView arrowView;
		TextView addView;
		TextView addedView;
	}
}
