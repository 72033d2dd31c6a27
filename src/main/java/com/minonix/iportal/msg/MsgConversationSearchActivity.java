/*
 * Searches the current user's stored conversations by target name as text is typed, and lists the
 * matches through ConversationAdapter. Each text change calls initData, which refills the
 * adapter's list with a LIKE query and loads head results for the matches. It then switches
 * between the list and the empty view, and the adapter is notified. Tapping a result opens the
 * request dialog for "b:1" and the person dialog otherwise. The clear button empties the field,
 * which runs the empty-text branch.
 */
package com.minonix.iportal.msg;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.msg.dialog.DialogPersonActivity;
import com.minonix.iportal.msg.dialog.DialogRequestActivity;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.constant.ConfigConstant;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MsgConversationSearchActivity extends SudyActivity {
	private EditText searchEditText;
	private ImageView cancelSearchImageView;
	private ListView conversationSearchListView;
	private ConversationAdapter msgMainAdapter;
	private TextView emptyView;
	private LinearLayout clearsell;

	private Dao<Conversation, Long> conversationDao;
	private DBHelper dbHelper;
	/**
	 * Same list object handed to the adapter, so it is cleared and refilled in place instead of
	 * being replaced.
	 */
	private List<Conversation> fcons = new ArrayList<Conversation>();
	@SuppressLint("UseSparseArrays")
	private Map<Long, ShowHeadResult> map = new HashMap<Long, ShowHeadResult>();

	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(this);
		}
		return dbHelper;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msg_conversation_search);
		SeuUtil.hideActionBar(this);

		searchEditText = (EditText) findViewById(R.id.search_editText);
		conversationSearchListView = (ListView) findViewById(R.id.friend_search_listview);
		msgMainAdapter = new ConversationAdapter(this, fcons, map);
		conversationSearchListView.setAdapter(msgMainAdapter);

		LinearLayout activity_msg_conversion_search = (LinearLayout)findViewById(R.id.activity_msg_conversion_search);
		dynamicAddSkinEnableView(activity_msg_conversion_search, "background", R.color.actionbar_bg_normal);

		cancelSearchImageView = (ImageView) findViewById(R.id.cancel_search_img);
		cancelSearchImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(R.anim.hold, R.anim.push_bottom_out);
			}
		});

		// The watcher reads clearsell and emptyView, which are assigned later in onCreate. Text
		// callbacks only arrive after onCreate returns.
		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				// Any non-empty raw text runs a search with the trimmed text. Whitespace-only
				// input reaches initData as "", which hides the list.
				if (arg0.toString().length() > 0) {
					clearsell.setVisibility(View.VISIBLE);
					initData(searchEditText.getText().toString().trim());
					msgMainAdapter.notifyDataSetChanged();
				} else {
					conversationSearchListView.setVisibility(View.GONE);
					clearsell.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
					emptyView.setText("");
				}
			}
		});

		conversationSearchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The click position indexes fcons directly, in the same order the adapter shows.
				Conversation con = fcons.get(arg2);
				if (con.getTargetId().equals("b:1")) {
					Intent intent = new Intent(MsgConversationSearchActivity.this, DialogRequestActivity.class);
					intent.putExtra("userId", con.getUserId());
					intent.putExtra("targetId", con.getTargetId());
					intent.putExtra("targetName", con.getTargetName());
					MsgConversationSearchActivity.this.startActivity(intent);
				} else {
					Intent intent = new Intent(MsgConversationSearchActivity.this, DialogPersonActivity.class);
					intent.putExtra("userId", con.getUserId());
					intent.putExtra("targetId", con.getTargetId());
					intent.putExtra("targetName", con.getTargetName());
					MsgConversationSearchActivity.this.startActivity(intent);
				}

			}

		});
		
		emptyView = (TextView) findViewById(R.id.empty_friend_search);
		emptyView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		clearsell = (LinearLayout) findViewById(R.id.clear_sc);
		clearsell.setOnClickListener(clearListener);
		clearsell.setVisibility(View.GONE);

		// The Suda theme swaps the background colour and the back icon.
		if(SettingManager.getInitBarNum(activity)==ConfigConstant.DifferentThemeNum_IsSuda){
			activity_msg_conversion_search.setBackgroundColor(getResources().getColor(R.color.suda_bg));
			cancelSearchImageView.setImageResource(R.drawable.red_back);
		}
		SeuUtil.setListEmptyView(getApplicationContext(), conversationSearchListView,R.drawable.no_person);
	}

	/**
	 * Clears the results first, so an empty query or a failed query leaves nothing listed.
	 */
	private void initData(String accountOrName) {
		fcons.clear();
		if (accountOrName.equals("")) {
			conversationSearchListView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		} else {
			try {
				dbHelper = getHelper();
				conversationDao = dbHelper.getConversationDao();
				QueryBuilder<Conversation, Long> fbuilder = conversationDao.queryBuilder();
			
				
				List<Conversation> fs = new ArrayList<Conversation>();
				if(!accountOrName.equals("")){
					// Matches targetName containing the text anywhere: "li" matches "Alice".
					// Results are limited to conversations owned by the current user's "u"
					// address.
					fs = fbuilder.where().like("targetName", "%"+accountOrName+"%").and().eq("userId", new Address("u",""+SeuMobileUtil.getCurrentUserId()).toString()).query();
				}
				
				if (fs != null && fs.size() > 0) {
					fcons.addAll(fs);
					// Collects each match's target address path to batch-load their head results.
					String[] ids = new String[fcons.size()];
					for(int i=0;i<fcons.size();i++){
						ids[i] = new Address(fcons.get(i).getTargetId()).getPath();
					}
					
					map.putAll(ShowHeadUtil.getInstance(getApplicationContext()).queryShowHeadResult(ids));

					conversationSearchListView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				}else{
					emptyView.setVisibility(View.VISIBLE);
					conversationSearchListView.setVisibility(View.GONE);
					emptyView.setText("无结果");
				}

			} catch (SQLException e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
		}
	}

	private View.OnClickListener clearListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			searchEditText.setText("");
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		
		// Resumes image loading that onPause stopped while the screen was hidden.
		ImageLoader.getInstance().resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		ImageLoader.getInstance().pause();
	}
}
