/*
 * Browses a department tree held in a local ORMLite database. A list shows the child departments
 * and member users of the current department, and a horizontal breadcrumb of opened departments
 * sits above it. Every navigation path (list tap, breadcrumb tap, root label, back) changes
 * `departments` and `currentDept` first and then calls initData. initData rebuilds the top-level
 * id list and starts MyReadTask, which queries off the main thread. Its onPostExecute refills
 * `data` and calls render to restore scroll. Bus events from the network contact sync either
 * trigger a reload or offer a retry dialog.
 */
package com.minonix.iportal.app.contact;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.conncat.Department;
import com.minonix.iportal.db.user.DepartmentUser;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.ContactInitCompleteEvent;
import com.minonix.iportal.util.AlertDialogConfirmListener;
import com.minonix.iportal.util.AlertDialogUtil;
import com.minonix.iportal.util.ContactUtilNew;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.SystemConfigUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.util.constant.ConfigConstant;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.HorizontalListView;
import com.minonix.iportal.view.HorizontalListViewDeptAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 通迅录
 */
@SuppressLint("UseSparseArrays")
public class ContactActivity extends SudyActivity {
	private ListView listView;
	public static final String DEPTID = "deptId";
	public static final String DEPTNAME = "deptName";
	public static final String USER = "user";
	public static final String DEPTPOSITION = "deptPosition";
	public static final int UpdateCompleted = 1;
	/**
	 * Static, so it is shared by every instance. onCreate sets it to 1 only when the "fromType"
	 * extra is the string "1", and onPostExecute reads it to choose the title.
	 */
	public static int fromType = 0;

	private HorizontalListView horizontallistview;
	private HorizontalListViewDeptAdapter deptAdapter;

	// 当前列表中的部门
	private List<Department> departments = new ArrayList<Department>();
	/**
	 * The same list object is handed to ContactAdapter, so results are swapped in by clearing and
	 * refilling it in place rather than by replacing the reference.
	 */
	private List<ContactItem> data = new ArrayList<ContactItem>();
	private ContactAdapter contactAdapter;
	private DBHelper dbHelper = null;
	private Dao<Department, Long> deptDao = null;
	private Dao<User, Long> userDao = null;
	private TextView actionbarCenterTextView;
	private String topOrgs;
	/**
	 * Null means the top level, where the departments come from topOrgs. Otherwise the list shows
	 * this department's children and its users. Wherever an id is needed for null, 0 is used
	 * instead.
	 */
	private Department currentDept;
	private long myId;
	private boolean isIn = false;// 用于判断是否是进入子部门
	private boolean fist_reach_tag = true;
	/**
	 * Stays 0 until the automatic open in MyReadTask has fired once, then becomes 1 and never
	 * resets.
	 */
	private int isrefresh = 0;
	private String idsNames;
	private long orgId;
	private GifMovieView centerImageView;
	/**
	 * Keeps the retry dialog to at most one showing per activity instance.
	 */
	private boolean hasShow = false;

	// 用于保存部门的位置
	private Map<Long, Integer> positionMap = new HashMap<Long, Integer>();
	private String identity;
	private GifMovieView emptyView;

	/**
	 * Created lazily. onDestroy closes the helper and nulls the field, so a later call would fetch
	 * the instance again.
	 */
	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(this);
		}
		return dbHelper;
	}

	/**
	 * Delivered by the Otto bus only between the register in onResume and the unregister in
	 * onPause. Messages other than "ok" and "error" are ignored.
	 */
	@Subscribe
	public void onReciveChat(final ContactInitCompleteEvent event) {
		if (event.msg.equals("ok")) {
			centerImageView.setVisibility(View.GONE);
			initData();
		} else if (event.msg.equals("error")) {
			showDialog();
		}
	}

	/**
	 * Confirm restarts the network sync with the spinner shown. Cancel just reloads whatever local
	 * data exists. Both branches clear ContactUtilNew.isErrorResult, so a later onCreate does not
	 * raise the dialog again.
	 */
	private void showDialog() {
		if (!hasShow) {
			AlertDialogUtil.confirm(activity, new AlertDialogConfirmListener() {
				@Override
				public void onConfirm() {
					ContactUtilNew.isErrorResult = false;
					centerImageView.setVisibility(View.VISIBLE);
					ContactUtilNew.initContactFomeNet(ContactActivity.this,
							true);
				}

				@Override
				public void onCancel() {
					super.onCancel();
					ContactUtilNew.isErrorResult = false;
					initData();
				}
			}, new String[] { "网络原因更新通讯录失败，是否重试？" }

			);
			hasShow = true;
		}

	}

	/**
	 * Set to false by a department tap and back to true at the end of render, so further
	 * department taps are ignored while a drill-down load is pending.
	 */
	private boolean isInitDone = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_contact);

		myId = SeuMobileUtil.getCurrentUserId();
		idsNames = PreferenceUtil.getInstance(getApplicationContext())
				.queryPersistUserString("general_contact");

		identity = SystemConfigUtil.getInstance(getApplicationContext())
				.getType();
		Intent intent = getIntent();
		// Any value other than "1", including a missing extra, resets the shared static to 0.
		if (intent.getStringExtra("fromType") != null
				&& intent.getStringExtra("fromType").equals("1")) {
			fromType = 1;
		} else {
			fromType = 0;
		}

		TextView root = (TextView) findViewById(R.id.rootorg_contact);
		// In this mode the label shows the caller's "dataSource" text and its click closes the
		// screen. Otherwise it reads as the index and resets to the top level.
		if (Urls.NanWaiTeacher == ConfigConstant.NanWaiTeacher_Yes) {
			root.setText(getIntent().getStringExtra("dataSource"));
			root.setTextColor(Color.parseColor("#5BB4F8"));
		} else {
			root.setText(getResources().getString(R.string.contact_index));
			root.setTextColor(Color.parseColor("#909092"));
		}

		root.setOnClickListener(rootListener);

		listView = (ListView) findViewById(R.id.listview_contact);

		initActionBar();
		centerImageView = (GifMovieView) findViewById(R.id.title_actionbar_icon_base);
		centerImageView.setMovieResource(R.drawable.loading);
		// The loading animation stays visible only while ContactUtilNew.isIniting is set.
		if (!ContactUtilNew.isIniting) {
			centerImageView.setVisibility(View.GONE);
		}

		User user = SeuMobileUtil.getCurrentUser();
		// Without a user the rest of setup is skipped and the activity finishes after requesting
		// login.
		if (user == null) {
			SeuMobileUtil.startLoginActivityForResult(this);
			finish();
		} else {
			myId = user.getId();
			// The task's onPostExecute is posted to the main thread, so it runs after this
			// onCreate has created and attached contactAdapter below. onResume starts a second
			// read as well.
			try {
				initData();
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			initHorizontallistview();

			contactAdapter = new ContactAdapter(this, data, idsNames, myId);
			listView.setAdapter(contactAdapter);

			listView.setOnItemClickListener(itemListerner);
			// onPostExecute switches this view's animation between loading and no-person when a
			// result is empty.
			emptyView = SeuUtil.setListEmptyView(this, listView,
					R.drawable.iportal_loading);
			if (ContactUtilNew.isErrorResult) {
				showDialog();
			}

		}
	}

	/**
	 * 初始化头部滚动列表
	 */
	@SuppressLint("NewApi")
	private void initHorizontallistview() {
		horizontallistview = (HorizontalListView) findViewById(R.id.horizontallistview_contact);
		deptAdapter = new HorizontalListViewDeptAdapter(ContactActivity.this,
				departments);
		horizontallistview.setAdapter(deptAdapter);
		// Keeps the last (deepest) crumb in view.
		horizontallistview.setSelection(departments.size() - 1);

		horizontallistview
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Drops every crumb after the tapped one. Example: crumbs [A, B, C] and a
						// tap on B (position 1) removes index 2, leaving [A, B] with currentDept =
						// B.
						for (int i = departments.size() - 1; i > position; i--) {
							departments.remove(i);
						}
						horizontallistview.setSelection(departments.size() - 1);
						currentDept = departments.get(position);
						deptAdapter.notifyDataSetChanged();
						initData();

					}
				});
	}

	private void initData() {

		topOrgs = PreferenceUtil.getInstance(getApplicationContext())
				.queryPersistUserString("contact_toporgs");

		// Wrapping in commas lets each id be matched as a whole ",id," token. Example: "12,34"
		// becomes ",12,34,", and removing 34 gives ",12,".
		topOrgs = "," + topOrgs + ",";

		// The user's own departments are taken out of the top-level ids here. MyReadTask adds them
		// back at the head of the top-level list, so they appear first and only once.
		if (Urls.ContactShowType == ConfigConstant.ContactShowType_Need && identity.equals("teacher")) {
			// 如果是老师身份的话，查出来当前用户的兼岗部门,再从包含一级部门中删掉
			try {
				Dao<DepartmentUser, Long> deptUserDao = getHelper()
						.getDepartmentUserDao();
				List<DepartmentUser> deptUsers = deptUserDao.queryBuilder()
						.where().eq("userId", myId).query();
				for (DepartmentUser deptUser : deptUsers) {
					topOrgs = topOrgs.replace("," + deptUser.getDeptId() + ",",
							",");
				}
			} catch (Exception e) {
				SeuLogUtil.error(e);
			}

			Log.e("ContactActivity", topOrgs);
		}
		// orgId takes the deptId of the first membership row. With no rows it keeps its previous
		// value, 0 at first. Only the automatic open in MyReadTask uses it.
		if (Urls.TargetType == ConfigConstant.ClientType_zyful) {

			try {
				Dao<DepartmentUser, Long> deptUserDao = getHelper()
						.getDepartmentUserDao();
				List<DepartmentUser> deptUsers = deptUserDao.queryBuilder()
						.where().eq("userId", myId).query();
				if (deptUsers.size() > 0) {
					orgId = deptUsers.get(0).getDeptId();
				}
			} catch (Exception e) {
				SeuLogUtil.error(e);
			}
		}
		// Strips the wrapping commas again. For example ",12," becomes "12", the form split(",")
		// expects in MyReadTask.
		if (topOrgs.startsWith(",")) {
			topOrgs = topOrgs.substring(1);
		}
		if (topOrgs.endsWith(",")) {
			topOrgs = topOrgs.substring(0, topOrgs.length() - 1);
		}

		// Earlier tasks are not cancelled, and each task's onPostExecute overwrites the list with
		// its own result.
		new MyReadTask().execute();
	}

	/**
	 * Runs after each load. When going back, it restores the saved offset for the department now
	 * shown. When entering a child (isIn), it jumps to the top. In both cases it re-enables
	 * department taps.
	 */
	private void render() {
		contactAdapter.notifyDataSetChanged();
		// 进入子部门元素滚动到第一个
		if (positionMap.containsKey(currentDept == null ? 0 : currentDept
				.getId())) {
			// Placing row 0 y pixels above the top reproduces the saved position when rows share
			// one height. See the worked value where the offset is recorded.
			listView.setSelectionFromTop(0,
					-positionMap.get(currentDept == null ? 0 : currentDept
							.getId()));
			positionMap.remove(currentDept == null ? 0 : currentDept.getId());
		}
		if (isIn) {
			listView.setSelection(0);
			isIn = false;
		}
		isInitDone = true;
	}

	/**
	 * Builds the complete item list off the main thread. It reads and writes currentDept,
	 * fist_reach_tag and isrefresh from the background and hands breadcrumb changes to the main
	 * thread.
	 */
	class MyReadTask extends
			AsyncTask<Object, Integer, List<ContactItem>> {

		@Override
		protected List<ContactItem> doInBackground(Object... params) {

			List<ContactItem> items = new ArrayList<ContactItem>();
			try {

				deptDao = getHelper().getDeptDao();
				final QueryBuilder<Department, Long> queryBuilder = deptDao
						.queryBuilder();
				queryBuilder.orderBy("sort", true);
				Where<Department, Long> where = queryBuilder.where();

				// Runs once per activity. It opens the department passed in the "parentDept" extra
				// (0 if absent) as the first crumb before listing that department's contents.
				if (Urls.NanWaiTeacher == ConfigConstant.NanWaiTeacher_Yes && fist_reach_tag == true) {
					fist_reach_tag = false;
					deptDao = DBHelper.getInstance(ContactActivity.this)
							.getDeptDao();
					long currentDeptId = getIntent().getLongExtra("parentDept",
							0);
					currentDept = deptDao.queryBuilder().where()
							.eq("id", currentDeptId).queryForFirst();

					// The breadcrumb list and its adapter are changed on the main thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							departments.add(currentDept);
							horizontallistview.setSelection(departments.size() - 1);
							deptAdapter.notifyDataSetChanged();
						}
					});
				}

				// At top level each topOrgs token becomes an IN value. For example "12,34" yields
				// ids 12 and 34, and the results are sorted by sort ascending.
				if (currentDept == null) {
					where.in("id", (Object[]) topOrgs.split(","));
				} else {
					where.eq("parentDeptId", currentDept.getId());
				}

				List<Department> depts = where.query();
				System.out.println(queryBuilder.toString());

				// Added before the top-level departments, so the user's own departments head the
				// list.
				if (Urls.ContactShowType == ConfigConstant.ContactShowType_Need && currentDept == null
						&& identity.equals("teacher")) {
					// 如果是老师身份的话，查出来当前用户的兼岗部门
					Dao<DepartmentUser, Long> deptUserDao = getHelper()
							.getDepartmentUserDao();
					List<DepartmentUser> deptUsers = deptUserDao.queryBuilder()
							.where().eq("userId", myId).query();
					for (DepartmentUser deptUser : deptUsers) {
						items.add(new ContactItem(deptDao.queryForId(deptUser
								.getDeptId())));
					}
				}

				// This block runs only once, because isrefresh gates it. It opens the first
				// top-level department whose path segments match the start of the user's own
				// department path. On the main thread, initData then starts a second read with
				// that department as currentDept, and this task still returns the top-level items.
				if (Urls.TargetType == ConfigConstant.ClientType_zyful && currentDept == null
						&& isrefresh == 0) {

					Where<Department, Long> where_user = queryBuilder.where();
					where_user.in("id", orgId);
					List<Department> usedepts = where_user.query();
					// When orgId names no department, no department is opened.
					String path = usedepts.size() > 0 ? usedepts.get(0).getPath() : null;
					// The candidate top-level path is the first argument, so the match succeeds
					// when its segments form a prefix of the user's department path.
					for (Department deptment : depts) {
						if (path != null && comparePath(deptment.getPath(), path)) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									departments.clear();
									departments.add(deptment);
									deptAdapter.notifyDataSetChanged();
									currentDept = deptment;
									initData();
								}
							});
							// Set here on the background thread before the posted Runnable runs.
							// break keeps only the first matching department.
							isrefresh = 1;
							break;
						}

					}
				}

				for (Department dept : depts) {
					items.add(new ContactItem(dept));
				}
				// Users are listed only inside a department. The top level shows departments
				// alone.
				if (currentDept != null) {
					userDao = getHelper().getUserDao();

					String sql = "";
					GenericRawResults<String[]> users;

					// The first two branches order members by the membership table's sort column,
					// the last by the user's pinyin. The department id is bound to the placeholder
					// as a string.
					if (Urls.SortByServer == ConfigConstant.SortByServer_Yes || Urls.TargetType == ConfigConstant.ClientType_shupl ||
							Urls.TargetType == ConfigConstant.ClientType_yuhua || Urls.TargetType == ConfigConstant.ClientType_sues
							|| Urls.TargetType == ConfigConstant.ClientType_njppcc || Urls.TargetType == ConfigConstant.ClientType_jsou
							|| Urls.TargetType == ConfigConstant.ClientType_lvu || Urls.TargetType == ConfigConstant.ClientType_shtvu) {
						sql = "select u.id,u.userName,u.iconUrl,u.hasPhoto,u.sex, u.mobilePhone, u.isActivated from t_m_user u join t_m_dept_user du on "
								+ "u.id=du.userId where deptId=? order by du.sort";
						users = userDao.queryRaw(sql, ""
								+ currentDept.getId());
					} else if (Urls.NanWaiTeacher == ConfigConstant.NanWaiTeacher_Yes) {
						sql = "select u.id,u.userName,u.iconUrl,u.hasPhoto,u.sex, u.mobilePhone, u.isActivated from t_m_user u join t_m_dept_user du on "
								+ "u.id=du.userId where deptId=? order by du.sort";
						users = userDao.queryRaw(sql, ""
								+ currentDept.getId());
					} else {
						sql = "select u.id,u.userName,u.iconUrl,u.hasPhoto,u.sex, u.mobilePhone, u.isActivated from t_m_user u join t_m_dept_user du on "
								+ "u.id=du.userId where deptId=? order by u.pinyin";
						users = userDao.queryRaw(sql, ""
								+ currentDept.getId());

					}

					// Each row's columns follow the select list: id, userName, iconUrl, hasPhoto,
					// sex, mobilePhone, isActivated. The two flag columns count as true only when
					// they are 1.
					Iterator<String[]> iter = users.iterator();

					while (iter.hasNext()) {
						// 查询用户信息
						String[] result = iter.next();
						User user = new User();
						user.setId(Long.parseLong(result[0]));
						user.setUserName(result[1]);
						user.setIconUrl(result[2]);
						user.setHasPhoto(Integer.parseInt(result[3]) == 1);
						user.setSex(result[4]);
						user.setMobilePhone(result[5]);
						user.setActivated(Integer.parseInt(result[6]) == 1);

						items.add(new ContactItem(user));
					}

					users.close();

				}
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}

			return items;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(List<ContactItem> result) {
			if (Urls.NanWaiTeacher == ConfigConstant.NanWaiTeacher_Yes)
				actionbarCenterTextView.setText(currentDept.getName());
			else if (fromType == 1)
				actionbarCenterTextView.setText("添加常用联系人");
			else {
				actionbarCenterTextView.setText("通讯录");
			}
			// Only the empty-view animation changes. While the sync is still running, an empty
			// list shows loading instead of no-person.
			if (result == null || result.size() == 0) {
				if (!ContactUtilNew.isIniting) {
					emptyView.setMovieResource(R.drawable.no_person);
				} else {
					emptyView.setMovieResource(R.drawable.iportal_loading);
				}

			}
			// Must happen before render, since render notifies the adapter and restores scroll
			// against the new rows.
			data.clear();
			data.addAll(result);
			render();

			super.onPostExecute(result);
		}

	}

	/**
	 * Department rows drill down one level. User rows open the detail screen with request code
	 * 3034, handled in onActivityResult.
	 */
	private AdapterView.OnItemClickListener itemListerner = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			if (data.get(position).isDept()) {
				if (isInitDone) {
					isIn = true;
					isInitDone = false;
					// Records the current level's scroll offset under its id (0 for the top level)
					// so render can restore it when the user comes back.
					if (data.size() > 0) {
						View firstChild = listView.getChildAt(0);
						int firstVisiblePosition = listView
								.getFirstVisiblePosition();
						int top = firstChild.getTop();
						// Example: row height 100, first visible position 3, and first child top
						// -40 give y = 40 + 300 = 340.
						int y = -top + firstChild.getHeight()
								* firstVisiblePosition;
						positionMap.put(
								currentDept == null ? 0 : currentDept.getId(),
								y);
					}
					// The tapped row becomes both the current department and the last crumb.
					currentDept = data.get(position).convert2Department();
					departments.add(currentDept);

					horizontallistview.setSelection(departments.size() - 1);
					deptAdapter.notifyDataSetChanged();
					initData();
				}
			} else {
				Intent intent = new Intent(ContactActivity.this,
						ContactSomeOneDetailActivity.class);
				intent.putExtra("fromType", USER);
				intent.putExtra("fromActivity", "ContactActivity");
				intent.putExtra("userName", data.get(position).getName());
				intent.putExtra("user", data.get(position).getId());
				startActivityForResult(intent, 3034);
			}
		}
	};

	/**
	 * In the NanWaiTeacher mode the root label closes the screen. Otherwise it clears all crumbs
	 * and lists the top level again.
	 */
	private View.OnClickListener rootListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			if (Urls.NanWaiTeacher == ConfigConstant.NanWaiTeacher_Yes) {
				ContactActivity.this.finish();
			} else {
				departments.clear();
				deptAdapter.notifyDataSetChanged();
				currentDept = null;
				initData();
			}
		}
	};

	private void initActionBar() {
		final ActionBar actionBar = activity.getSupportActionBar();
		actionBar.setCustomView(R.layout.actionbar_common_connact);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		View view = actionBar.getCustomView();

		actionbarCenterTextView = (TextView) view
				.findViewById(R.id.title_actionbar_base);
		RelativeLayout action_common_one = (RelativeLayout) view
				.findViewById(R.id.action_common_one);
		dynamicAddSkinEnableView(action_common_one, "background",
				R.color.actionbar_bg_normal);
		LinearLayout leftActionBar = (LinearLayout) view
				.findViewById(R.id.left_actionbar_base);
		leftActionBar.setOnClickListener(backListener);
		dynamicAddSkinEnableView(leftActionBar, "background", R.drawable.app_bg);
		final GifMovieView right_image = (GifMovieView) view
				.findViewById(R.id.right_actionbar_icon_base);
		right_image.setImageDrawable(getResources().getDrawable(
				R.drawable.search));
		LinearLayout rightActionBar = (LinearLayout) view
				.findViewById(R.id.right_actionbar_base);
		rightActionBar.setOnClickListener(rightListener);
		dynamicAddSkinEnableView(rightActionBar, "background",
				R.drawable.app_bg);
		// In this theme the bar, both sides and the title use the alternate colors and icons in
		// place of the skin defaults.
		if (SettingManager.getInitBarNum(activity) == ConfigConstant.DifferentThemeNum_IsSuda) {
			action_common_one.setBackgroundColor(getResources().getColor(
					R.color.suda_bg));
			leftActionBar.setBackgroundColor(getResources().getColor(
					R.color.suda_bg));
			((ImageView) findViewById(R.id.leftFun_actionbar_base))
					.setImageResource(R.drawable.red_back);
			right_image.setImageResource(R.drawable.red_search);
			actionbarCenterTextView.setTextColor(getResources().getColor(
					R.color.actionbar_bg_normal));
			rightActionBar.setBackgroundColor(getResources().getColor(
					R.color.suda_bg));
		}
	}

	/** Home按钮点击事件监听器 **/
	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			goBack();
		}
	};

	/**
	 * Opens search limited to the current department, or 0 at top level, and expects request code
	 * 3032 back.
	 */
	private View.OnClickListener rightListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(ContactActivity.this,
					SearchContactActivity.class);
			intent.putExtra(DEPTID, currentDept != null ? currentDept.getId()
					: 0);
			startActivityForResult(intent, 3032);
			ContactActivity.this.overridePendingTransition(R.anim.push_bottom_in, R.anim.hold);
		}
	};

	@Override
	public void onBackPressed() {
		goBack();
	}

	/**
	 * Handles hardware back and the bar's back button. With no crumbs the screen closes. With one
	 * crumb it either closes (NanWaiTeacher mode, where that crumb is the start department) or
	 * returns to the top level. With more crumbs it pops the last one; for example [A, B, C]
	 * becomes [A, B] with currentDept = B.
	 */
	private void goBack() {
		listView.invalidate();
		if (departments.size() == 0) {
			finish();
		} else if (departments.size() == 1) {
			if (Urls.NanWaiTeacher == ConfigConstant.NanWaiTeacher_Yes) {
				finish();
			} else {
				departments.remove(departments.size() - 1);
				deptAdapter.notifyDataSetChanged();
				currentDept = null;
				initData();
			}
		} else {
			departments.remove(departments.size() - 1);
			horizontallistview.setSelection(departments.size() - 1);
			deptAdapter.notifyDataSetChanged();
			currentDept = departments.get(departments.size() - 1);
			initData();
		}
	}

	/**
	 * Closes the shared helper. The null reset makes getHelper fetch a new one if anything calls
	 * it afterwards.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (dbHelper != null) {
			dbHelper.close();
			dbHelper = null;
		}
	}

	/**
	 * Reloads on every return to the foreground. This also picks up changes made while the bus was
	 * unregistered, since events posted during pause are not delivered.
	 */
	@Override
	protected void onResume() {
		ImageLoader.getInstance().resume();
		BusProvider.getInstance().register(this);
		if (!ContactUtilNew.isIniting) {
			centerImageView.setVisibility(View.GONE);
		}
		try {
			initData();
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		super.onResume();

	}

	/**
	 * Paired with the register in onResume, so bus events reach this screen only while it is in
	 * the foreground.
	 */
	@Override
	protected void onPause() {
		ImageLoader.getInstance().pause();
		BusProvider.getInstance().unregister(this);
		super.onPause();
	}

	/**
	 * Saves the two static flags so onRestoreInstanceState can write them back if the activity is
	 * recreated.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		outState.putBoolean("isIniting", ContactUtilNew.isIniting);
		outState.putBoolean("isLogin", MainActivity.isLogin);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		ContactUtilNew.isIniting = savedInstanceState.getBoolean("isIniting");
		MainActivity.isLogin = savedInstanceState.getBoolean("isLogin");
		if (!ContactUtilNew.isIniting) {
			centerImageView.setVisibility(View.GONE);
		}
	}

	/**
	 * Both request codes reload the "general_contact" preference into the adapter, but only on
	 * RESULT_OK.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 3034:
				idsNames = PreferenceUtil.getInstance(getApplicationContext())
						.queryPersistUserString("general_contact");
				contactAdapter.setIds(idsNames);
				contactAdapter.notifyDataSetChanged();
				break;

			case 3032:
				idsNames = PreferenceUtil.getInstance(getApplicationContext())
						.queryPersistUserString("general_contact");
				contactAdapter.setIds(idsNames);
				contactAdapter.notifyDataSetChanged();
				break;

			}
		}
	}

	/**
	 * Splits both paths on "/" and compares path1's segments with path2's at the same index, whole
	 * segments only. Example: "/1/5" vs "/1/5/9" gives ["", "1", "5"] against ["", "1", "5", "9"],
	 * which is true. "/1/50" vs "/1/5/9" fails on "50" vs "5".
	 */
	private boolean comparePath(String path1, String path2) {
		path1 = path1.trim();
		path2 = path2.trim();
		String[] paths1 = path1.split("\\/");
		String[] paths2 = path2.split("\\/");
		boolean iscompare = true;
		for (int i = 0; i < paths1.length; i++) {
			if (!paths1[i].equals(paths2[i])) {
				iscompare = false;
				break;
			}
		}
		return iscompare;

	}
}
