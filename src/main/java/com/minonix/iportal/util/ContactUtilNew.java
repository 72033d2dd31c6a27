/*
 * initContactFomeNet starts a chain of three login posts in a fixed order: organisations, then
 * users, then department memberships. Each Step parses its reply into entity lists and starts the
 * next request, passing everything gathered so far as parameters. Nothing is written locally until
 * all three replies succeed. save then runs through AsyncUtil and replaces the three tables in one
 * ORMLite batch. The static isIniting flag blocks overlapping runs and is cleared both after a
 * successful save and in fail, which the failure paths in post and save reach.
 */
package com.minonix.iportal.util;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.conncat.Department;
import com.minonix.iportal.db.user.DepartmentUser;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.ContactInitCompleteEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.service.async.AsyncUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通讯录同步：从服务器取部门、人员和人员所在部门，整体替换本地的t_m_department、t_m_user和t_m_dept_user，
 * 完成后发出ContactInitCompleteEvent("ok"或"error")。
 * 不强制时，当天已同步过且本地有部门数据就不再请求。
 */
public class ContactUtilNew {

	/**
	 * Set when a run starts and cleared only after save succeeds or in fail; while it is set,
	 * initContactFomeNet returns at once without posting any event.
	 */
	public static boolean isIniting = false;
	public static boolean isErrorResult = false;

	private static final String TAG = "ContactUtilNew";

	public static void initContactFomeNet(Context ctx, boolean force) {
		// With no current user nothing is fetched and no completion event is posted.
		if (isIniting || SeuMobileUtil.getCurrentUser() == null) {
			return;
		}
		// The callbacks keep this context until the chain ends, so the application context is used
		// instead of the caller's.
		final Context context = ctx.getApplicationContext();
		final String today = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
		// The skip needs all three: not forced, the stored day equal to today, and at least one
		// department row, so with an empty department table a same-day run still fetches. The day
		// is stored only after a successful save, so a failed run is retried on the next call.
		if (!force && today.equals(PreferenceUtil.getInstance(context).queryPersistUserString(SeuMobileUtil.isOncommDay))
				&& hasDepartments(context)) {
			return;
		}
		isIniting = true;
		isErrorResult = false;
		fetchOrgs(context, today);
	}

	/**
	 * Whether userId is in idsNames, the stored frequent-contact list (general_contact: [{"id",…}]).
	 */
	public static boolean isInGeneralContacts(String idsNames, long userId) {
		if (idsNames == null || idsNames.length() == 0) {
			return false;
		}
		try {
			JSONArray array = new JSONArray(idsNames);
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				// Reading the id through toString accepts both a JSON number and a numeric string:
				// 42 and " 42 " both match userId 42.
				if (Long.parseLong(obj.get("id").toString().trim()) == userId) {
					return true;
				}
			}
		} catch (JSONException e) {
			SeuLogUtil.error(e);
		}
		return false;
	}

	private static boolean hasDepartments(Context context) {
		try {
			// A failed count is taken as no departments, so the sync goes ahead.
			return DBHelper.getInstance(context).getDeptDao().countOf() > 0;
		} catch (Exception e) {
			SeuLogUtil.error(e);
		}
		return false;
	}

	private static RequestParams loginParams() {
		RequestParams params = new RequestParams();
		params.setNeedLogin(true);
		return params;
	}

	/**
	 * Posts with login; a reply with result "1" goes on to step, anything else (or an error in step) ends
	 * the sync as failed.
	 */
	private static void post(String url, final Step step) {
		SeuHttpClient.getClient().post(url, loginParams(), new SudyJsonHttpResponseHandler(true) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					// A reply without a result field throws here and ends as fail(null); only a
					// result equal to "1" continues.
					if (response == null || !response.getString("result").equals("1")) {
						fail(response);
						return;
					}
					// Any exception inside the step, such as a missing field or an id that is not
					// a number, fails the whole run, so the local tables stay as they were.
					step.run(response);
				} catch (Exception e) {
					SeuLogUtil.error(e);
					fail(null);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				fail(null);
			}
		});
	}

	/**
	 * Each stage's step issues the next post, which keeps the three requests one after another.
	 */
	private interface Step {
		void run(JSONObject response) throws Exception;
	}

	/**
	 * data: {"topOrgs":"1,2","orgs":[{"id","name","parentDeptId","path","sort"}]}
	 */
	private static void fetchOrgs(final Context context, final String today) {
		post(Urls.FetchOrg17_5_Url, new Step() {
			@Override
			public void run(JSONObject response) throws Exception {
				JSONObject data = response.getJSONObject("data");
				String topOrgs = data.getString("topOrgs");
				JSONArray orgs = data.getJSONArray("orgs");
				List<Department> depts = new ArrayList<Department>();
				for (int i = 0; i < orgs.length(); i++) {
					JSONObject obj = orgs.getJSONObject(i);
					Department dept = new Department();
					dept.setId(Long.parseLong(obj.get("id").toString()));
					dept.setName(obj.getString("name"));
					dept.setParentDeptId(Long.parseLong(obj.get("parentDeptId").toString()));
					dept.setPath(obj.getString("path"));
					// Without sort, the position in the reply is used: the third organisation gets
					// 2, keeping server order.
					dept.setSort(obj.optInt("sort", i));
					depts.add(dept);
				}
				fetchUsers(context, today, topOrgs, depts);
			}
		});
	}

	/**
	 * data: [{"id","userName","loginName","iconUrl","hasPhoto","isActivated","sex","mobilePhone","telephone","pinyin"}]
	 */
	private static void fetchUsers(final Context context, final String today, final String topOrgs,
			final List<Department> depts) {
		post(Urls.FetchUser17_5_Url, new Step() {
			@Override
			public void run(JSONObject response) throws Exception {
				JSONArray array = response.getJSONArray("data");
				List<User> users = new ArrayList<User>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					User user = new User();
					user.setId(Long.parseLong(obj.get("id").toString()));
					user.setUserName(obj.getString("userName"));
					user.setLoginName(obj.optString("loginName", ""));
					user.setIconUrl(obj.optString("iconUrl", ""));
					// Only the exact text "1" means true; a missing field reads as "" and gives
					// false.
					user.setHasPhoto("1".equals(obj.optString("hasPhoto")));
					user.setActivated("1".equals(obj.optString("isActivated")));
					user.setSex(obj.optString("sex", "1"));
					user.setMobilePhone(obj.optString("mobilePhone", ""));
					user.setTelephone(obj.optString("telephone", ""));
					// Lower-cased with a fixed locale so the result does not change with the
					// device language.
					user.setPinyin(obj.optString("pinyin", "").toLowerCase(Locale.ENGLISH));
					users.add(user);
				}
				fetchDeptUsers(context, today, topOrgs, depts, users);
			}
		});
	}

	/**
	 * data: [{"deptId","userId","sort"}]
	 */
	private static void fetchDeptUsers(final Context context, final String today, final String topOrgs,
			final List<Department> depts, final List<User> users) {
		post(Urls.Get_Dept_User_URL, new Step() {
			@Override
			public void run(JSONObject response) throws Exception {
				JSONArray array = response.getJSONArray("data");
				final List<DepartmentUser> deptUsers = new ArrayList<DepartmentUser>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					DepartmentUser du = new DepartmentUser();
					du.setDeptId(Long.parseLong(obj.get("deptId").toString()));
					du.setUserId(Long.parseLong(obj.get("userId").toString()));
					du.setSort(obj.optInt("sort", i));
					deptUsers.add(du);
				}
				AsyncUtil.execute(new Runnable() {
					@Override
					public void run() {
						save(context, today, topOrgs, depts, users, deptUsers);
					}
				});
			}
		});
	}

	private static void save(Context context, String today, String topOrgs, final List<Department> depts,
			final List<User> users, final List<DepartmentUser> deptUsers) {
		try {
			DBHelper helper = DBHelper.getInstance(context);
			final Dao<Department, Long> deptDao = helper.getDeptDao();
			final Dao<User, Long> userDao = helper.getUserDao();
			final Dao<DepartmentUser, Long> deptUserDao = helper.getDepartmentUserDao();
			deptDao.callBatchTasks(new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					// The three tables are emptied inside the same batch task as the inserts, so
					// after a successful save they hold only the server's lists.
					deptDao.deleteBuilder().delete();
					userDao.deleteBuilder().delete();
					deptUserDao.deleteBuilder().delete();
					for (Department dept : depts) {
						deptDao.create(dept);
					}
					for (User user : users) {
						// createOrUpdate lets a user id that appears twice in the reply end as its
						// later record instead of failing the batch.
						userDao.createOrUpdate(user);
					}
					for (DepartmentUser du : deptUsers) {
						deptUserDao.create(du);
					}
					return null;
				}
			});
			// The preferences are written only after the batch returns, so a failed write leaves
			// the stored day unchanged.
			PreferenceUtil pref = PreferenceUtil.getInstance(context);
			pref.savePersistUser("contact_toporgs", topOrgs);
			pref.savePersistUser(SeuMobileUtil.isOncommDay, today);
			// The flag is already cleared when the event is posted, so a listener may start a new
			// sync.
			isIniting = false;
			BusProvider.getInstance().post(new ContactInitCompleteEvent("ok"));
		} catch (Exception e) {
			SeuLogUtil.error(e);
			fail(null);
		}
	}

	/**
	 * response is non-null only for a reply whose result is not "1". Its reason is logged, and a
	 * missing reason is logged as an exception.
	 */
	private static void fail(JSONObject response) {
		if (response != null) {
			try {
				SeuLogUtil.error(TAG, response.getString("reason"));
			} catch (JSONException e) {
				SeuLogUtil.error(e);
			}
		}
		isIniting = false;
		isErrorResult = true;
		BusProvider.getInstance().post(new ContactInitCompleteEvent("error"));
	}
}
