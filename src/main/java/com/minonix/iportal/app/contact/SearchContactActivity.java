/*
 * Shows a searchable contact list built from the local user and department tables, with an
 * optional server-side search and buttons for friend and favorite-contact requests. loadAllData
 * reads every user (or one department subtree) on a background thread into searchUsers and
 * registers each with the SearchHelper singleton under its list index. Typed text goes to the
 * helper, and its listener returns hit arrays of those same indices, which the adapter maps row
 * positions through. A remote search temporarily replaces searchUsers with the server's list; the
 * next edit restores it from tmpUsers. The flags isSearching, isLocal and remoteSearchTag, shared
 * by the activity and its adapter, pick which mapping and which row controls apply.
 */
package com.minonix.iportal.app.contact;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.friend.MsgFriendsAddConfirmActivity;
import com.minonix.iportal.util.AlertDialogConfirmListener;
import com.minonix.iportal.util.AlertDialogUtil;
import com.minonix.iportal.util.PingYinUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.util.constant.ConfigConstant;
import com.minonix.iportal.view.MyAzView;
import com.zbiti.ec4.util.SearchHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * While isSearching is true, rows are read through nameHitsArr then phoneHitsArr. Otherwise rows
 * index searchUsers directly. isLocal is false only while searchUsers holds server results.
 */
@SuppressLint("DefaultLocale")
public class SearchContactActivity extends SudyActivity {

	/**
	 * myId is the signed-in user's id, set in onCreate. A deptId of 0 means no department filter
	 * in loadAllData.
	 */
	private long myId, deptId;
	private EditText textView;
	private TextView searchText;
	private ListView listView;
	private LinearLayout clearsell, remoteSearchLayout;
	private ImageView searchBack;
	private SearchResultAdapter srAdapter;
	private TextView totalView;
	private SearchHelper searchHelper;
	/**
	 * Rows shown by the adapter. Each index in the hit arrays and in SearchHelper refers to a
	 * position in this list as loadAllData built it.
	 */
	private ArrayList<SearchSimpleUser> searchUsers;
	private DBHelper dbhelper;

	private TextView azLabel;
	private MyAzView azView;

	/**
	 * Indices into searchUsers from the latest helper result. Name hits are listed before phone
	 * hits. They start empty, so a search that has not answered yet shows zero rows.
	 */
	private int[] nameHitsArr = new int[0];
	private int[] phoneHitsArr = new int[0];
	/**
	 * Both tables are keyed by searchUsers index. They give the matched key text and the character
	 * positions to color red in getView.
	 */
	private Hashtable<Integer, String> subStringHash = new Hashtable<Integer, String>();
	private Hashtable<Integer, int[]> matchPosHash = new Hashtable<Integer, int[]>();

	private static final int MSG_LOADDATA_OK = 0;
	private static final int MSG_LOADDATA_FAIL = 1;
	/**
	 * True while the query has non-blank text; getCount, getItem and the click handler all branch
	 * on it.
	 */
	private boolean isSearching = false;

	private static ProgressDialog progressDialog;
	/**
	 * A single instance is kept so that removeCallbacks can cancel a hide that is already
	 * scheduled before a new one is posted.
	 */
	private OverlayThread overlayThread = new OverlayThread();

	/**
	 * Set only after a successful remote search and cleared by any edit; in fromType 0 it reveals
	 * the add-friend control.
	 */
	private boolean remoteSearchTag = false;
	/**
	 * Filled lazily by getHelper; the adapter's own getHelper writes this same field.
	 */
	private DBHelper dbHelper = null;

    private Dao<Friend, Long> friendDao;
    
    /**
     * Replaced on every getView call, so it is meaningful only inside the call that set it.
     */
    ViewHolderUser holder = null;
    /**
     * JSON array text of favorite contacts whose objects carry an "id". It is reread from
     * preferences after the detail screen returns, and replaced after a successful add.
     */
    private String idsNames;
    
    /**
     * Handle of the last remote search request; every text edit cancels it.
     */
    private RequestHandle reqHanlder;
    
	/**
	 * Takes all four result collections from the helper, then refreshes the rows and the total.
	 * When the result is non-empty, it scrolls back to the first row. cnt always equals
	 * srAdapter.getCount().
	 */
	private SearchHelper.OnSearchResultListener searchResultListener = new SearchHelper.OnSearchResultListener() {

		@Override
		public void onSearchResult(final int[] _nameHitsArr, final int[] _phoneHitsArr,
				Hashtable<Integer, String> _subStringHash, Hashtable<Integer, int[]> _matchPosHash) {
			nameHitsArr = _nameHitsArr;
			phoneHitsArr = _phoneHitsArr;
			subStringHash = _subStringHash;
			matchPosHash = _matchPosHash;
			srAdapter.notifyDataSetChanged();
			totalView.setText(srAdapter.getCount() + "");
			Log.e("onSearchResult", "onSearchResult Number" + srAdapter.getCount());
			int cnt = isSearching ? nameHitsArr.length + phoneHitsArr.length : searchUsers.size();
			if (cnt > 0) {
				listView.setSelection(0);
			}
		}
	};

	/**
	 * Creates the helper on first use only; checkFriend reads the friend DAO through it.
	 */
	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(this);
		}
		return dbHelper;
	}

	/**
	 * Stays true until a remote search succeeds; it chooses how a clicked row is mapped to
	 * searchUsers.
	 */
	private boolean isLocal = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The text watcher is attached before srAdapter exists, which is why handleSearch checks
		// srAdapter for null.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_contact_activity);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
				| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		// A missing extra gives 0, which loads every user.
		deptId = getIntent().getLongExtra("deptId", 0);

		idsNames = PreferenceUtil.getInstance(getApplicationContext()).queryPersistUserString("general_contact");

		remoteSearchLayout = (LinearLayout) findViewById(R.id.remote_search_layout);
		dynamicAddSkinEnableView(remoteSearchLayout, "background", R.drawable.app_bg);

		// The remote search bar appears only when fromType is 0 and neither configuration flag is
		// set.
		if (!(ContactActivity.fromType == 0) || Urls.NeedMsg == ConfigConstant.NeedMsg_AdressBook
				|| Urls.NanWaiTeacher == ConfigConstant.NanWaiTeacher_Yes) {
			remoteSearchLayout.setVisibility(View.GONE);
		} else {
			remoteSearchLayout.setVisibility(View.VISIBLE);
		}

		searchBack = (ImageView) findViewById(R.id.search_back);
		searchBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		LinearLayout search_contact = (LinearLayout) findViewById(R.id.search_contact);
		dynamicAddSkinEnableView(search_contact, "background", R.drawable.app_bg);

		remoteSearchLayout.setOnClickListener(remoteSearchListener);

		clearsell = (LinearLayout) findViewById(R.id.clear_sc);
		clearsell.setOnClickListener(clearListener);
		clearsell.setVisibility(View.GONE);

		textView = (EditText) findViewById(R.id.searchtext_sc);
		textView.addTextChangedListener(textWatcher);
		listView = (ListView) findViewById(R.id.listView_sc);
		totalView = (TextView) findViewById(R.id.total_searchcontact);

		dbhelper = DBHelper.getInstance(this);

		searchUsers = new ArrayList<SearchSimpleUser>();

		// The shared helper gets this screen's listener, replacing any earlier one; onDestroy
		// clears its tree.
		searchHelper = SearchHelper.getInstance();
		searchHelper.setOnSearchResultListener(searchResultListener);

		searchText = (TextView) findViewById(R.id.search_text);

		// With no signed-in user the screen closes before the adapter, list listeners or loading
		// are set up.
		User user = SeuMobileUtil.getCurrentUser();
		if (user == null) {
			finish();
			return;
		} else {
			myId = user.getId();

			if (SettingManager.getInitBarNum(activity) == ConfigConstant.DifferentThemeNum_IsSuda) {
				search_contact.setBackgroundColor(getResources().getColor(R.color.suda_bg));
				remoteSearchLayout.setBackgroundColor(getResources().getColor(R.color.suda_bg));
				searchBack.setImageResource(R.drawable.red_back);
				textView.setTextColor(getResources().getColor(R.color.actionbar_bg_normal));
				searchText.setTextColor(getResources().getColor(R.color.actionbar_bg_normal));
			}

			// The adapter is attached to the list only when the handler gets MSG_LOADDATA_OK,
			// after loading finishes.
			srAdapter = new SearchResultAdapter(this);

			listView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

					if (isLocal) {
						// map the list position to the index in searchUsers while a search is active
						int pos = 0;
						// Example: nameHitsArr {4,9} and phoneHitsArr {2}. Row 1 maps to 9. Row 2
						// gives 2-2=0, which is less than 1, so it maps to phoneHitsArr[0]=2.
						if (isSearching && arg2 < nameHitsArr.length) {
							pos = nameHitsArr[arg2];
						} else if (isSearching && arg2 - nameHitsArr.length < phoneHitsArr.length) {
							pos = phoneHitsArr[arg2 - nameHitsArr.length];
						} else {
							pos = arg2;
						}

						Intent intent = new Intent(SearchContactActivity.this, ContactSomeOneDetailActivity.class);
						intent.putExtra("fromType", "user");
						intent.putExtra("fromActivity", "SearchContactActivity");
						intent.putExtra("userName", searchUsers.get(pos).userName);
						// arg3 is the row id, which getItemId returns as the contact's userId.
						intent.putExtra("user", arg3);
						// Request code 3030 makes onActivityResult reload the favorites list.
						startActivityForResult(intent, 3030);
					} else {

						Intent intent = new Intent(SearchContactActivity.this, ContactSomeOneDetailActivity.class);
						intent.putExtra("fromType", "user");
						intent.putExtra("fromActivity", "SearchContactActivity");
						// Remote results always have isSearching false, so the row position
						// indexes searchUsers directly.
						intent.putExtra("userName", searchUsers.get(arg2).userName);
						intent.putExtra("user", arg3);
						startActivityForResult(intent, 3030);
					}

				}
			});

			azLabel = (TextView) findViewById(R.id.az_letter);
			azView = (MyAzView) findViewById(R.id.myaz_view);
	
			azLabel.setVisibility(View.INVISIBLE);

			azView.setOnTouchingLetterChangedListener(new MyAzView.OnTouchingLetterChangedListener() {
				@Override
				public void onTouchingLetterChanged(String s) {
					azLabel.setText(s);
					azLabel.setVisibility(View.VISIBLE);
					// Cancelling the pending hide first keeps the letter visible until 500 ms
					// after the last letter change.
					handler.removeCallbacks(overlayThread);
					handler.postDelayed(overlayThread, 500);
					int p = findItemPositionStartWithLetter(s);
					// findItemPositionStartWithLetter returns 0 both for the first row and for no
					// match, so neither case moves the list.
					if (p > 0) {
						listView.setSelection(p);
					}
				}

			});

			SeuUtil.setListEmptyView(getApplicationContext(), listView, R.drawable.no_person);

			loadAllData();
		}
	}

	private OnClickListener remoteSearchListener = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			// Only one server search may run at a time. The flag is reset on empty input, on
			// failure, on a non-"1" result, on a JSON error, after a parsed result list, and on
			// any text edit.
			if (isSearchingOnNet) {
				toast(getResources().getString(R.string.tip_contact_http_searching));
			} else {
				isSearchingOnNet = true;

				String str = textView.getText().toString().trim();
				if (str.equals("")) {
					toast(getResources().getString(R.string.tip_contact_search_tip));
					isSearchingOnNet = false;
				} else {
					// The A–Z bar is hidden because the server results are not sorted by pinyin.
					azView.setVisibility(View.INVISIBLE);
					remoteSearch(str);
				}
			}
		}
	};

	private OnClickListener clearListener = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			// Setting empty text fires the text watcher, which hides this button and leaves search
			// mode.
			textView.setText("");
		}
	};

	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

		}

		@Override
		public void afterTextChanged(Editable arg0) {
			if (arg0.toString().length() > 0) {
				clearsell.setVisibility(View.VISIBLE);
			} else {
				clearsell.setVisibility(View.GONE);
			}
			
			// reqHanlder is never set back to null, so after the first remote search every edit
			// calls cancel on the last handle.
			if(reqHanlder != null){
				SeuHttpClient.getClient().cancel(reqHanlder);
				isSearchingOnNet = false;
			}

			// restore the locally loaded contacts after a remote search
			if (!isLocal) {
				// tmpUsers is the field loadAllData filled, not the local list built in
				// remoteSearch.
				searchUsers.clear();
				searchUsers.addAll(tmpUsers);

				srAdapter.notifyDataSetChanged();
			}
			// The flags are reset before handleSearch so that the adapter is back in local mode
			// when new hits arrive.
			isLocal = true;
			remoteSearchTag = false;
			azView.setVisibility(View.VISIBLE);
			handleSearch(arg0.toString());
		}
	};

	/**
	 * A blank query (after trimming) leaves search mode and shows the full list at once. Any other
	 * query is passed untrimmed to the helper, and its rows appear later through
	 * searchResultListener.
	 */
	public void handleSearch(String query) {
		if (srAdapter != null) {
			if (query.trim().length() == 0) {
				isSearching = false;
				srAdapter.notifyDataSetChanged();
				totalView.setText(srAdapter.getCount() + "");
				Log.e("onSearchResult", "handleSearch Number" + srAdapter.getCount());
			} else {
				isSearching = true;
				searchHelper.searchContact(query);
			}
		}
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (getIntent().getStringExtra("searchContent") != null) {
				textView.setText(getIntent().getStringExtra("searchContent"));
				CharSequence charSequence = textView.getText();
				if (charSequence instanceof Spannable) {
					Spannable spanText = (Spannable) charSequence;
					Selection.setSelection(spanText, charSequence.length());
				}

			}

			if (msg.what == MSG_LOADDATA_OK) {
				listView.setAdapter(srAdapter);
				srAdapter.notifyDataSetChanged();
			}
			super.handleMessage(msg);
		}
	};

	private boolean isSearchingOnNet = false;

	/**
	 * Posts the keyword to the server with login required. On result "1", the response list, minus
	 * the signed-in user, replaces searchUsers. isSearching is turned off so that rows index that
	 * list directly.
	 */
	private void remoteSearch(final String key) {
		RequestParams params = new RequestParams();
		params.put("keyword", key);

		params.setNeedLogin(true);
		reqHanlder = SeuHttpClient.getClient().post(Urls.RemoteContactSearch, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers, java.lang.Throwable throwable,
							JSONObject errorResponse) {
						isSearchingOnNet = false;
						super.onFailure(statusCode, headers, throwable, errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						if (response != null) {
							try {
								String result = response.getString("result");
								if (result.equals("1")) {
									// Only the server's list leaves local mode; the remote tag
									// makes getView show the add-friend control.
									isLocal = false;
									remoteSearchTag = true;
									// The current list is emptied before the data array is read.
									searchUsers.clear();
									JSONArray array = response.getJSONArray("data");
									if (array != null) {
										ArrayList<SearchSimpleUser> tmpUsers = new ArrayList<SearchSimpleUser>();
										for (int i = 0; i < array.length(); i++) {
											JSONObject obj = array.getJSONObject(i);
											String uid = obj.getString("uid");
											String uname = obj.getString("uname");
											String oname = obj.getString("oname");

											SearchSimpleUser suser = new SearchSimpleUser();
											suser.userId = Long.parseLong(uid);
											// The signed-in user is dropped from the server list,
											// so remote rows never include self.
											if (myId != suser.userId) {
												suser.userName = uname;
												suser.deptName = oname;
												tmpUsers.add(suser);
											}
										}
										// Only the field's reference changes; the tmpUsers field
										// still holds the full local list for restoring.
										searchUsers = tmpUsers;

										isSearching = false;
										listView.setAdapter(srAdapter);
										srAdapter.notifyDataSetChanged();
										totalView.setText(srAdapter.getCount() + "");
										Log.e("onSearchResult", "远程 Number" + srAdapter.getCount());

										isSearchingOnNet = false;
									}
								} else {
									SeuLogUtil.error(TAG, response.getString("reason"));
									isSearchingOnNet = false;
								}
							} catch (JSONException e) {
								isSearchingOnNet = false;
								SeuLogUtil.error(e);
							}
						}
						super.onSuccess(statusCode, headers, response);
					}
				});
	}

	/**
	 * The full local list from loadAllData, kept so that afterTextChanged can restore it after a
	 * remote search.
	 */
	ArrayList<SearchSimpleUser> tmpUsers = null;

	@SuppressLint("DefaultLocale")
	private void loadAllData() {
		searchUsers.clear();

		new Thread(new Runnable() {
			@Override
			public void run() {

				Looper.prepare();

				try {
					tmpUsers = new ArrayList<SearchSimpleUser>();
					// The tree is cleared before indices restart at 0, so helper indices stay
					// equal to positions in tmpUsers.
					searchHelper.resetTree();
					Dao<User, Long> userDao = dbhelper.getUserDao();
					String sql = "select u.id,u.userName,u.mobilePhone,u.pinyin,d.name,u.telephone,u.loginName"
							+ " from t_m_user u join t_m_dept_user du on du.userId=u.id"
							+ " join t_m_department d on d.id=du.deptId"
							+ " group by u.id order by u.pinyin";
					// cnt grows only when a user is added, so skipped rows leave no gaps between
					// helper indices and list positions.
					int cnt = 0;

					if (deptId != 0) {
						sql = "select u.id,u.userName,u.mobilePhone,u.pinyin,d.name,u.telephone,u.loginName"
								+ " from t_m_user u join t_m_dept_user du on du.userId=u.id"
								+ " join t_m_department d on d.id=du.deptId where d.id=? or d.path like ?"
								+ " group by u.id order by u.pinyin";
					}

					GenericRawResults<String[]> rawResults;
					if (deptId == 0) {
						rawResults = userDao.queryRaw(sql);
					} else {
						rawResults = userDao.queryRaw(sql, deptId + "", "%/" + deptId + "/%");
					}
					for (String[] resultArray : rawResults) {
						SearchSimpleUser su = new SearchSimpleUser();
						su.userId = Long.parseLong(resultArray[0]);
						// The signed-in user is dropped from the local list only when fromType is
						// not 0.
						if (ContactActivity.fromType != 0
								&& su.userId == myId) {
							continue;
						}
						su.userName = resultArray[1];

						// When this flag is set, mobile, telephone and login name are all passed
						// through getMobileHideStyle before being stored and indexed.
						if (Urls.NanWaiTeacher == ConfigConstant.NanWaiTeacher_Yes) {
							su.phoneStr = SeuUtil.getMobileHideStyle(resultArray[2]);
						} else {
							su.phoneStr = resultArray[2];
						}

						su.pinyin = resultArray[3];
						su.deptName = resultArray[4];

						if (Urls.NanWaiTeacher == ConfigConstant.NanWaiTeacher_Yes) {
							su.telephone = SeuUtil.getMobileHideStyle(resultArray[5]);
						} else {
							su.telephone = resultArray[5];
						}

						if (Urls.NanWaiTeacher == ConfigConstant.NanWaiTeacher_Yes) {
							su.loginName = SeuUtil.getMobileHideStyle(resultArray[6]);
						} else {
							su.loginName = resultArray[6];
						}

						// Every key except the name is passed to the helper as a searchable
						// "phone" string: mobile, telephone and the lower-cased login name, empty
						// when the contact has none.
						String loginName = su.loginName != null ? su.loginName.toLowerCase() : "";
						String[] phoneArrays = null;
						// Example: a contact with a mobile number, no telephone and login "Abc"
						// yields {mobile, "abc"}. When both numbers are null, only the lower-cased
						// login is used. When all three are null, null is passed.
						if (su.phoneStr != null && su.telephone == null) {
							phoneArrays = new String[] { su.phoneStr, loginName };
						} else if (su.phoneStr == null && su.telephone != null) {
							phoneArrays = new String[] { su.telephone, loginName };
						} else if (su.phoneStr != null && su.telephone != null) {
							phoneArrays = new String[] { su.phoneStr, su.telephone, loginName };
						} else if (su.loginName != null) {
							phoneArrays = new String[] { su.loginName.toLowerCase() };
						}

						tmpUsers.add(su);
						searchHelper.addContact(su.userName, cnt, phoneArrays);
						cnt++;
					}
					rawResults.close();

					// searchUsers is filled on this worker thread; the total is then set on the UI
					// thread.
					searchUsers.addAll(tmpUsers);

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							totalView.setText(searchUsers.size() + "");
							Log.e("onSearchResult", "loadAllData Number" + srAdapter.getCount());
						}

					});

					handler.sendEmptyMessage(MSG_LOADDATA_OK);

				} catch (SQLException e) {
					// On a database error the adapter is never attached to the list.
					handler.sendEmptyMessage(MSG_LOADDATA_FAIL);
					SeuLogUtil.error(e);
				}

			}
		}).start();

	}

	/**
	 * Compares each row's lower-cased pinyin prefix with the touched letter and returns the first
	 * match. For example, "M" becomes "m" and finds the first row whose pinyin starts with "m".
	 * With no match it returns 0.
	 */
	private int findItemPositionStartWithLetter(String s) {
		int position = 0;
		String _s = s.toLowerCase();

		for (int i = 0; i < listView.getCount(); i++) {
			if (srAdapter.getFirstLetter(i).startsWith(_s)) {
				position = i;
				break;
			}
		}
		return position;
	}

	/**
	 * Reads the outer activity's list, hit arrays and flags directly, so every
	 * notifyDataSetChanged reflects their current values.
	 */
	public class SearchResultAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		private Activity ctx;

		boolean isClicking = false;

		public SearchResultAdapter(Activity activity) {
			this.mInflater = activity.getLayoutInflater();
			this.ctx = activity;
		}

		@Override
		public int getCount() {
			return isSearching ? nameHitsArr.length + phoneHitsArr.length : searchUsers.size();
		}

		/**
		 * Returns the row's whole pinyin string; the caller tests its prefix. Positions are mapped
		 * through the hit arrays in the same way as getItem.
		 */
		public String getFirstLetter(int position) {
			String pinyin = "";
			if (isSearching) {
				int pos = 0;
				if (position < nameHitsArr.length) {
					pos = nameHitsArr[position];
				} else {
					pos = phoneHitsArr[position - nameHitsArr.length];
				}
				SearchSimpleUser su = searchUsers.get(pos);
				pinyin = su.pinyin;
			} else {
				pinyin = searchUsers.get(position).pinyin;
			}
			return pinyin;
		}

		@Override
		public Object getItem(int position) {
			if (isSearching) {
				int pos = 0;
				if (position < nameHitsArr.length) {
					pos = nameHitsArr[position];
				} else {
					pos = phoneHitsArr[position - nameHitsArr.length];
				}
				SearchSimpleUser user = searchUsers.get(pos);
				// The matched text and positions are written onto the shared SearchSimpleUser,
				// overwriting values left there by any earlier search.
				user.substr = subStringHash.get(pos);
				user.matchPos = matchPosHash.get(pos);
				return user;
			} else {
				return searchUsers.get(position);
			}
		}
		
		@Override
		public long getItemId(int position) {
			// This id is what the list click handler receives as arg3.
			SearchSimpleUser su = (SearchSimpleUser) getItem(position);
			return su.userId;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new holder is made on every call and, for a recycled view, replaced by the one
			// stored in its tag.
			holder = new ViewHolderUser();
			final SearchSimpleUser su = (SearchSimpleUser) getItem(position);
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_searchresult_contact, parent, false);

				holder.txtUsername = (TextView) convertView.findViewById(R.id.name_searchresult);
				holder.txtUserPhone = (TextView) convertView.findViewById(R.id.mobile_searchresult);

				holder.txtAddFriendView = (TextView) convertView.findViewById(R.id.user_conncat_add_friend_view);
				holder.txtAddedFriendView = (TextView) convertView.findViewById(R.id.user_conncat_added_friend_view);

				holder.txtAddView = (TextView) convertView.findViewById(R.id.txt_user_conncat_search_add);
				holder.txtAddedView = (TextView) convertView.findViewById(R.id.txt_user_conncat_search_added);
				holder.deptNameView = (TextView) convertView.findViewById(R.id.deptname_searchresult);

			} else {
				holder = (ViewHolderUser) convertView.getTag();
			}

			holder.txtUsername.setText(su.userName);
			holder.deptNameView.setText(su.deptName);

			if (isSearching) {
				holder.txtUserPhone.setVisibility(View.VISIBLE);

				// For the zyful target with non-digit input, the red span is placed on the name's
				// upper-case pinyin initials. Example: initials "ZS" and query "zs" give indexOf 0
				// and span 0–2. With no match, indexOf is -1 and the span 0–0 colors nothing.
				if (Urls.TargetType == ConfigConstant.ClientType_zyful && !isNumeric(textView.getText().toString())) {
					String username = PingYinUtil.getPingYinInitialsUpperCase(su.userName).replaceAll("/", " ");
					String searName = PingYinUtil.getPingYinInitialsUpperCase(textView.getText().toString());
					SpannableStringBuilder style = new SpannableStringBuilder(username);
					int indexOf = username.indexOf(searName);
					int j = 0, k = 0;
					if (indexOf == -1) {
						j = 0;
						k = 0;
					} else {
						j = indexOf;
						k = j + searName.length();
					}

					style.setSpan(new ForegroundColorSpan(Color.RED), j, k, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

					holder.txtUserPhone.setText(style);
				} else {
					// Turning "/" into spaces keeps the length the same, so each matchPos index
					// still points at the same character; each match is colored one character at a
					// time.
					String phone = su.substr.replaceAll("/", " ");
					SpannableStringBuilder style = new SpannableStringBuilder(phone);
					for (int j = 0; j < su.matchPos.length; j++) {
						int k = su.matchPos[j];
						style.setSpan(new ForegroundColorSpan(Color.RED), k, k + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
					}
					holder.txtUserPhone.setText(style);
				}
			} else {
				// Outside search mode only the mobile number is shown, and the line is hidden when
				// it is blank.
				String phone = su.phoneStr != null ? su.phoneStr : "";
				phone = phone.replaceAll("/", " ");
				if (phone.trim().equals("")) {
					holder.txtUserPhone.setVisibility(View.GONE);
				} else {
					holder.txtUserPhone.setVisibility(View.VISIBLE);
					holder.txtUserPhone.setText(phone);
				}
			}

			holder.txtAddFriendView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// isClicking belongs to the adapter, so only one friend check runs across all
					// rows; both response callbacks clear it.
					if (!isClicking) {
						isClicking = true;
						checkFriendById(su.userId, su.userName);
					}
				}
			});

			// In fromType 0 the favorite controls are hidden, and add-friend shows only for remote
			// results other than self. For any other fromType the friend controls are hidden, and
			// add or added-favorite is chosen from idsNames.
			if (ContactActivity.fromType == 0) {

				holder.txtAddView.setVisibility(View.GONE);
				holder.txtAddedView.setVisibility(View.GONE);

				if (remoteSearchTag) {
					if (su.userId == myId) {
						holder.txtAddFriendView.setVisibility(View.GONE);
						holder.txtAddedFriendView.setVisibility(View.GONE);
					} else {
						holder.txtAddFriendView.setVisibility(View.VISIBLE);
						holder.txtAddedFriendView.setVisibility(View.GONE);
					}
				} else {
					holder.txtAddFriendView.setVisibility(View.GONE);
					holder.txtAddedFriendView.setVisibility(View.GONE);
				}

			} else {

				holder.txtAddFriendView.setVisibility(View.GONE);
				holder.txtAddedFriendView.setVisibility(View.GONE);

				if (su.userId == myId) {
					holder.txtAddedView.setVisibility(View.GONE);
					holder.txtAddView.setVisibility(View.GONE);
				} else {

					if (idsNames == null || idsNames.length() == 0) {
						holder.txtAddView.setVisibility(View.VISIBLE);
						holder.txtAddView.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View arg0) {
								ContactItem item = new ContactItem();
								item.setId(su.userId);
								item.setName(su.userName);
								addGeneralContactToNet(item);
							}
						});
						holder.txtAddedView.setVisibility(View.GONE);
					} else {
						boolean isAddedTag = false;
						try {
							// idsNames is parsed again for each bound row. A JSON error leaves
							// isAddedTag false, so the add control is shown.
							JSONArray idsNamesArray = new JSONArray(idsNames);
							for (int j = 0; j < idsNamesArray.length(); j++) {
								JSONObject obj = idsNamesArray.getJSONObject(j);
								if (Long.parseLong(obj.get("id").toString().trim()) == su.userId
										.longValue()) {
									isAddedTag = true;
									break;
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							SeuLogUtil.error(e);
						}

						if (isAddedTag) {
							holder.txtAddView.setVisibility(View.GONE);
							holder.txtAddedView.setVisibility(View.VISIBLE);
						} else {
							holder.txtAddView.setVisibility(View.VISIBLE);
							holder.txtAddView.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View arg0) {
									ContactItem item = new ContactItem();
									item.setId(su.userId);
									item.setName(su.userName);
									addGeneralContactToNet(item);
								}
							});
							holder.txtAddedView.setVisibility(View.GONE);
						}
					}
				}
			}

			// Either configuration flag hides all four controls, overriding the choices above.
			if (Urls.IndexBarType == ConfigConstant.IndexBarType_NotNeed || Urls.RemoveAddFriend == ConfigConstant.RemoveAddFriend_Yes) {
				holder.txtAddView.setVisibility(View.GONE);
				holder.txtAddedView.setVisibility(View.GONE);
				holder.txtAddFriendView.setVisibility(View.GONE);
				holder.txtAddedFriendView.setVisibility(View.GONE);
			}

			// The holder is stored on every bind so that a recycled view returns the holder used
			// last.
			convertView.setTag(holder);

			return convertView;
		}

		/**
		 * "[0-9]*" also matches the empty string, so blank text counts as numeric and takes the
		 * substring-highlight path.
		 */
		public boolean isNumeric(String str) {

			Pattern pattern = Pattern.compile("[0-9]*");
			Matcher isNum = pattern.matcher(str);
			return isNum.matches();
		}

		/**
		 * Result "1" means the server returned an existing friend record, which is saved locally.
		 * Group -10 then asks for confirmation before opening the add-confirmation screen;
		 * otherwise a toast reports that they are already friends. "0" is only logged. Any other
		 * result opens the add-confirmation screen directly.
		 */
		private void checkFriendById(final long userId, final String userName) {
			RequestParams params = new RequestParams();
			params.put("userId", userId);

			params.setNeedLogin(true);
			SeuHttpClient.getClient().post(Urls.Check_Friend_By_Id_URL, params,
					new SudyJsonHttpResponseHandler() {

						@Override
						public void onFailure(int statusCode, Header[] headers, java.lang.Throwable throwable,
								JSONObject errorResponse) {
							super.onFailure(statusCode, headers, throwable, errorResponse);
							isClicking = false;
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
							isClicking = false;
							if (response != null) {
								try {
									String result = response.getString("result");
									if (result.equals("1")) {

										JSONObject data = response.getJSONObject("data");

										Friend friend = new Friend();
										friend.setId(Long.parseLong(data.get("id").toString()));
										friend.setUserId(Long.parseLong(data.get("userId").toString()));
										friend.setLoginName(data.getString("loginName"));
										friend.setIconUrl(data.getString("iconUrl"));
										// hasPhoto is true only for the text "1".
										friend.setHasPhoto(data.getString("hasPhoto") != null
												&& data.getString("hasPhoto").equals("1"));
										friend.setSex(data.getString("sex"));
										friend.setMobilePhone(data.getString("mobilePhone"));
										friend.setTelephone(data.getString("telePhone"));
										friend.setEmail(data.getString("email"));
										friend.setPinyin(data.getString("pinyin"));
										String remark = data.getString("noteName");
										if (remark != null && !remark.equals("")) {
											friend.setRemark(remark);
										} else {
											friend.setRemark("");
										}
										friend.setUserName(data.getString("userName"));
										friend.setGroupId(Long.parseLong(data.get("groupId").toString()));
										// Field4 and isActivated are optional in the response and
										// default to "" and false.
										friend.setField4(data.has("Field4") ? data.getString("Field4") : "");

										boolean activated = false;
										if (data.has("isActivated"))
											activated = data.getString("isActivated").equals("1") ? true : false;
										friend.setActivated(activated);

										// This local value shadows the activity's myId; the record
										// is owned by the current user from SeuMobileUtil.
										long myId = SeuMobileUtil.getCurrentUserId();
										friend.setOwnerId(myId);

										// The database write runs on the AsyncTask's background
										// thread rather than in this callback.
										new MyInsertFriendDBTask().execute(friend);

										// group -10 holds blacklisted people
										if(friend.getGroupId() == -10)
										{
											ctx.runOnUiThread(new Runnable()
											{
												@Override
												public void run()
												{
													AlertDialogUtil.confirm(activity, new AlertDialogConfirmListener() {
														@Override
														public void onConfirm() {
															Intent intent = new Intent(
																	activity,
																	MsgFriendsAddConfirmActivity.class);
															intent.putExtra("userId", userId);
															intent.putExtra("userName", userName);
															intent.putExtra("from", "SearchContactActivity");
															startActivity(intent);
														};
													}, new String[] { "该人员已经在你的黑名单中，是否继续添加好友？" });
												}
											});
										}
										else{
											toast("你们已经是好友");
										}
									} else if (result.equals("0")) {
										SeuLogUtil.error(TAG, "请求失败");
									} else {

										Intent intent = new Intent(ctx, MsgFriendsAddConfirmActivity.class);
										intent.putExtra("userId", userId);
										intent.putExtra("userName", userName);
										intent.putExtra("from", "SearchContactActivity");
										intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										ctx.startActivity(intent);
									}
								} catch (JSONException e) {
									SeuLogUtil.error(e);
								}
							}
							super.onSuccess(statusCode, headers, response);
						}

						@Override
						public void onFinish() {
							super.onFinish();
						}
					});
		}

		/**
		 * Relies on friendDao already being set; MyInsertFriendDBTask assigns it before calling
		 * this method.
		 */
		private void insertFriendDB(final Friend fri) throws Exception {
			friendDao.callBatchTasks(new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					friendDao.createOrUpdate(fri);
					return null;
				}
			});
		}

		private DBHelper getHelper() {
			if (dbHelper == null) {
				dbHelper = DBHelper.getInstance(ctx);
			}
			return dbHelper;
		}

		/**
		 * Deletes any row with the same userId and ownerId before createOrUpdate, so each pair has
		 * at most one stored row. Errors are logged, and the friend is returned either way.
		 */
		class MyInsertFriendDBTask extends AsyncTask<Object, Integer, Friend> {

			@Override
			protected Friend doInBackground(Object... params) {
				Friend fri = (Friend) params[0];
				try {
					friendDao = getHelper().getFriendDao();
					friendDao
							.executeRaw(" delete from t_m_friend where userId=? and ownerId=? ", fri.getUserId() + "", fri.getOwnerId() + "");
					insertFriendDB(fri);
				} catch (Exception e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
				}
				return fri;
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected void onPostExecute(Friend result) {
				super.onPostExecute(result);
			}
		}
	}

	@Override
	public void onDestroy() {
		SearchHelper searchHelper = SearchHelper.getInstance();
		// The helper is a singleton, so its contact tree is cleared here along with the text
		// watcher.
		searchHelper.destroyTree();
		textView.removeTextChangedListener(textWatcher);
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	public class ViewHolderUser {
		public TextView txtUsername;
		public TextView txtUserPhone;
		public TextView txtAddView;
		public TextView txtAddedView;
		public TextView txtAddFriendView;
		public TextView txtAddedFriendView;
		public TextView deptNameView;
	}

	/**
	 * substr and matchPos are filled only by getItem while a search is active.
	 */
	public class SearchSimpleUser {
		public Long userId;
		public String userName;
		public String phoneStr;
		public String telephone;
		public String loginName;
		public String pinyin;
		public String deptName;
		public String substr;
		public int[] matchPos;
	}

	/**
	 * Posted through handler, so it runs on the UI thread and hides the letter label 500 ms after
	 * the last letter change.
	 */
	private class OverlayThread implements Runnable {

		@Override
		public void run() {
			azLabel.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The static login flag is saved with the instance state and written back in
		// onRestoreInstanceState.
		outState.putBoolean("isLogin", MainActivity.isLogin);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		MainActivity.isLogin = savedInstanceState.getBoolean("isLogin");

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful return from the detail screen reloads favorites and rebinds the rows,
		// so added markers stay current.
		if (resultCode == RESULT_OK && requestCode == 3030) {
			idsNames = PreferenceUtil.getInstance(getApplicationContext()).queryPersistUserString("general_contact");
			srAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onBackPressed( ) {
		// Sets RESULT_OK and finishes before the default back handling runs.
		exitActivity();
		super.onBackPressed();
	}
	private void exitActivity(){
		setResult(RESULT_OK);
		finish();
	}
	
	
	/**
	 * Posts act=add with the user id. On result "1" the server returns the whole updated favorite
	 * list, which replaces both the saved preference and idsNames. A toast shows success or the
	 * server's reason; after a JSON error the toast text is empty.
	 */
	private void addGeneralContactToNet(final ContactItem item){
		RequestParams params = new RequestParams();
		params.put("act", "add");
		params.put("userId", item.getId());
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.FavoriteContacts_URL, params, new SudyJsonHttpResponseHandler(){
			@Override
			public void onFailure(int statusCode, Header[] headers, java.lang.Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			};
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				String info = "";
				if(response != null){
					try {
						String result = response.getString("result");
						if(result.equals("1")){
							JSONArray idsNamesarray = response.getJSONArray("data");
							PreferenceUtil.getInstance(SearchContactActivity.this).savePersistUser("general_contact", idsNamesarray.toString());
							info = "添加成功";
							idsNames  = idsNamesarray.toString();
							srAdapter.notifyDataSetChanged();
						}else{
							info = response.getString("reason");
							SeuLogUtil.error(TAG, info);
						}
					} catch (JSONException e) {
						SeuLogUtil.error(e);
					}
					toast(info);
				}
				super.onSuccess(statusCode, headers, response);
			};
		});
	}
	
	
	/**
	 * Returns true only when a stored friend row exists for this userId, owned by myId, outside
	 * group -10; a database error leaves the result false.
	 */
	private boolean checkFriend(long userId){
		boolean isfriendTag = false;
		Friend friend = null;
		try {
			friendDao = getHelper().getFriendDao();
			friend = friendDao.queryBuilder().where().eq("userId", userId).and().eq("ownerId", myId).queryForFirst();
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		if(friend != null && friend.getGroupId() != -10 ){
			isfriendTag = true;
		}
		return isfriendTag;
	}

}
