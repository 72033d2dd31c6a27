/*
 * Picks an avatar image URI for a user or friend and hands it to ImageUtil.showNetWorkRoundImage
 * together with shared display options. The avatar depends on three flags: activation, has-photo
 * and sex. These come from a User row, from a Friend row matched on its userId column when no User
 * row exists, or straight from a ShowHeadResult. The detail methods read local flags and redraw
 * only when a passed-in result reports a different sex. The class is a singleton, so getInstance
 * must run first because it captures the context used for database access and builds the options.
 */
package com.minonix.iportal.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.ImageView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.util.constant.ConfigConstant;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class ShowHeadUtil {

	/**
	 * Only the context from the first getInstance call is kept; later contexts are ignored, but
	 * options is rebuilt on every call.
	 */
	private static ShowHeadUtil util = null;
	private static Context mCtx = null;
	private static DisplayImageOptions options;

	public static ShowHeadUtil getInstance(Context context) {
		if (util == null) {
			util = new ShowHeadUtil(context);
		}

		// The same placeholder drawable is used while loading and on failure, and images are
		// cached both in memory and on disk.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.nologon_my)
				.showImageOnFail(R.drawable.nologon_my).cacheInMemory(true)
				.cacheOnDisk(true).displayer(new SimpleBitmapDisplayer())
				.build();
		return util;
	}

	private ShowHeadUtil(Context context) {
		mCtx = context;
	}

	/**
	 * 联系人头像显示
	 */

	public String showContactListHead(User user, ImageView v) {
		String url = null;
		if (user == null) {
			// A null user gets the same fixed URI as an inactive user whose sex is not "2".
			url = "drawable://2130838144";
			ImageUtil.showNetWorkRoundImage(url, v, options);
		} else {
			ShowHeadResult result = new ShowHeadResult();
			result.setUserId(user.getId());
			result.setActivated(user.isActivated());
			result.setHasPhoto(user.isHasPhoto());
			result.setSex(user.getSex());
			// Copying the flags into a non-null result sends the call to the flag-based overload;
			// the userId argument is only used when result is null.
			url = showListHead(result, v, result.getUserId());
		}
		return url;
	}

	public String showFriendListHead(Friend friend, ImageView v) {
		String url = null;
		if (friend == null) {
			url = "drawable://2130838144";
			ImageUtil.showNetWorkRoundImage(url, v, options);
		} else {
			ShowHeadResult result = new ShowHeadResult();
			result.setUserId(friend.getUserId());
			result.setActivated(friend.isActivated());
			result.setHasPhoto(friend.isHasPhoto());
			result.setSex(friend.getSex());
			url = showListHead(result, v, result.getUserId());
		}
		return url;
	}

	public String showListHead(ShowHeadResult result, ImageView v, long userId) {
		String url = null;
		if (result != null) {
			url = showListHead(result.getUserId(), result.isActivated(),
					result.isHasPhoto(), result.getSex(), v);
		} else {
			// With no flags known, the server's normal-header URL is used with the id as a query
			// parameter. Example: userId 42 gives ShowNormalHeader_Url + "?userId=42".
			url = Urls.ShowNormalHeader_Url + "?userId=" + userId;
			ImageUtil.showNetWorkRoundImage(Urls.ShowNormalHeader_Url
					+ "?userId=" + userId, v, options);
		}
		return url;
	}

	/**
	 * 列表头像显示
	 */

	public String showListHead(long userId, boolean isActivated,
			boolean hasPhoto, String sex, ImageView v) {
		// Decision table: activated with a photo loads from the server; activated without a photo,
		// or not activated, picks one of two drawables depending on whether sex is "2". Example:
		// userId 42, sex "1", activated with a photo gives ShowHeaderIcon_Url +
		// "?userId=42&sex=1". A null sex is concatenated as the text "null".
		String url = null;
		if (isActivated) {
			if (hasPhoto) {
				url = Urls.ShowHeaderIcon_Url + "?userId=" + userId + "&sex="
						+ sex;
			} else {
				if (sex != null && sex.equals("2")) {
					url = "drawable://2130838029";
				} else {
					url = "drawable://2130838028";
				}
			}
		} else {
			if (sex != null && sex.equals("2")) {
				url = "drawable://2130838145";
			} else {
				url = "drawable://2130838144";
			}
		}

		ImageUtil.showNetWorkRoundImage(url, v, options);
		return url;
	}

	/**
	 * 详情头像展示
	 */
	public String showContactDetailHead(String param, ImageView v,
			ShowHeadResult result) {
		String url = null;
		ShowHeadResult tp = new ShowHeadResult();
		try {
			// The parseLong calls sit inside the try, so a non-numeric param is logged and tp
			// keeps the values of a fresh ShowHeadResult.
			Dao<User, Long> userDao = DBHelper.getInstance(mCtx).getUserDao();
			User user = userDao.queryForId(Long.parseLong(param));
			if (user == null) {
				// Without a local User row, the caller's result is drawn directly; if that result
				// is null, the normal-header URL is drawn.
				return showListHead(result, v, Long.parseLong(param));
			} else {
				tp.setActivated(user.isActivated());
				tp.setHasPhoto(user.isHasPhoto());
				tp.setUserId(Long.parseLong(param));
				tp.setSex(user.getSex());
			}
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}

		url = showDetailHead(tp, v, result);
		return url;
	}

	public void showFriendDetailHead(String param, ImageView v,
			ShowHeadResult result) {
		ShowHeadResult tp = new ShowHeadResult();
		try {
			Dao<User, Long> userDao = DBHelper.getInstance(mCtx).getUserDao();
			User user = userDao.queryForId(Long.parseLong(param));
			if (user == null) {
				// A second lookup runs in the friend table, matching the userId column against the
				// raw string param.
				Dao<Friend, Long> friendDao = DBHelper.getInstance(mCtx)
						.getFriendDao();
				QueryBuilder<Friend, Long> builder = friendDao.queryBuilder();
				Friend friend = builder.where().eq("userId", param)
						.queryForFirst();
				if (friend == null) {
					// No User or Friend row means the fixed default drawable is shown and
					// showDetailHead is skipped.
					ImageUtil.showNetWorkRoundImage("drawable://2130838144", v, options);
					return;
				} else {
					tp.setActivated(friend.isActivated());
					tp.setHasPhoto(friend.isHasPhoto());
					tp.setUserId(Long.parseLong(param));
					tp.setSex(friend.getSex());
					// The cached friend record is overwritten with the sex from the passed result
					// before display, when the result has one.
					if (result.getSex() != null) {
						friend.setSex(result.getSex());
						friendDao.update(friend);
					}
				}
			} else {
				tp.setActivated(user.isActivated());
				tp.setHasPhoto(user.isHasPhoto());
				tp.setUserId(Long.parseLong(param));
				tp.setSex(user.getSex());
			}
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}

		showDetailHead(tp, v, result);

	}

	/**
	 * Draws only when result carries a sex that differs from the local sex; otherwise nothing is
	 * drawn and null is returned. A null local sex counts as different. If the local record is
	 * activated with a photo, a redraw also needs result to have no photo, and result's own flags
	 * are used. Otherwise result's activated and has-photo flags are overwritten with the local
	 * ones before drawing, which mutates the caller's object. Example: local inactive with sex "1"
	 * and result sex "2" draws the inactive sex-"2" drawable.
	 */
	public String showDetailHead(ShowHeadResult tp, ImageView v,
			ShowHeadResult result) {

		String url = null;
		if (tp.isActivated() && tp.isHasPhoto()) {// 已经激活的 加载本地头像
			if (!result.isHasPhoto()) {// 没有头像的情况下 按照最新的 查找用户规则 进行数据更新

				if (result.getSex() != null) {
					if (!result.getSex().equals(tp.getSex())) {
						url = showListHead(result, v, tp.getUserId());
					}
				}
			}
		} else {
			// 已经改变 则需要修改数据
			if (result.getSex() != null) {
				if (!result.getSex().equals(tp.getSex())) {
					result.setActivated(tp.isActivated());
					result.setHasPhoto(tp.isHasPhoto());
					url = showListHead(result, v, tp.getUserId());
				}
			}
		}

		return url;
	}

	// 消息头像展示
	/**
	 * 列表头像根据激活和是否已经设置过头像，动态从本地库（db文件）获取的是否激活和是否已经设置过头像，两个状态
	 */
	public void showNormalDetailHead(String param, ImageView v) {
		// 如果userId是空，此处做一个容错处理，给它id为0
		if (param.equals("")) {
			param = "0";
		}
		ShowHeadResult tp = null;
		try {
			Dao<User, Long> userDao = DBHelper.getInstance(mCtx).getUserDao();
			User user = userDao.queryForId(Long.parseLong(param));
			if (user == null) {
				Dao<Friend, Long> friendDao = DBHelper.getInstance(mCtx)
						.getFriendDao();
				QueryBuilder<Friend, Long> builder = friendDao.queryBuilder();
				Friend friend = builder.where().eq("userId", param)
						.queryForFirst();
				if (friend == null) {
					ImageUtil
							.showNetWorkRoundImage(Urls.ShowNormalHeader_Url
									+ "?userId=" + param, v, options);
					return;
				} else {
					tp = new ShowHeadResult();
					tp.setActivated(friend.isActivated());
					tp.setHasPhoto(friend.isHasPhoto());
					tp.setUserId(Long.parseLong(param));
					tp.setSex(friend.getSex());
				}
			} else {
				tp = new ShowHeadResult();
				tp.setActivated(user.isActivated());
				tp.setHasPhoto(user.isHasPhoto());
				tp.setUserId(Long.parseLong(param));
				tp.setSex(user.getSex());
			}
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}

		// If either lookup threw, tp is still null and the normal-header URL branch is taken. This
		// parseLong is outside the try, so a non-numeric param throws from here.
		showListHead(tp, v, Long.parseLong(param));

	}

	/**
	 * Applies the same decision table as the flag-based showListHead to the current user, but only
	 * returns the URI without displaying it.
	 */
	public static String getMyHeadUrl() {
		String url = null;
		User user = SeuMobileUtil.getCurrentUser();
		if (user == null) {
			url = "drawable://2130838144";
		} else {
			if (user.isActivated()) {
				if (user.isHasPhoto()) {
					url = Urls.ShowHeaderIcon_Url + "?userId=" + user.getId()
							+ "&sex=" + user.getSex();
				} else {
					if (user.getSex() != null && user.getSex().equals("2")) {
						url = "drawable://2130838029";
					} else {
						url = "drawable://2130838028";
					}
				}
			} else {
				if (user.getSex() != null && user.getSex().equals("2")) {
					url = "drawable://2130838145";
				} else {
					url = "drawable://2130838144";
				}
			}
		}
		return url;
	}

	@SuppressLint("UseSparseArrays")
	public Map<Long, ShowHeadResult> queryShowHeadResult(String[] ids) {

		// Null or empty ids, or a SQLException, give an empty or partly filled map, never null.
		Map<Long, ShowHeadResult> rs = new HashMap<Long, ShowHeadResult>();
		try {
			if (ids != null && ids.length != 0) {
				Dao<User, Long> userDao = DBHelper.getInstance(mCtx)
						.getUserDao();
				String head = "";
				// Builds one "?" per id and trims the trailing comma, so three ids give "?,?,?".
				for (int i = 0; i < ids.length; i++) {
					head = head + "?,";
				}
				if (head.length() > 1) {
					head = head.substring(0, head.length() - 1);
				}
				// The first half returns every id found in t_m_user, with user columns winning.
				// The second half returns friend rows whose userId has no user row. Each id
				// therefore resolves to user data when present and friend data otherwise. Repeated
				// rows for one id overwrite each other in the map, and the last one wins.
				String sql = "select u.id, CASE  WHEN u.id is not null THEN u.sex else f.sex END as 'sex',CASE  WHEN u.id is not null THEN u.isActivated else f.isActivated END as 'isActivated',CASE  WHEN u.id is not null THEN u.hasPhoto else f.hasPhoto END as 'hasPhoto'  from t_m_user u left join t_m_friend f on u.id = f.userId  where u.id in ("
						+ head
						+ ") UNION ALL  select f.userId,  CASE  WHEN u.id is not null THEN u.sex else f.sex END as 'sex',CASE  WHEN u.id is not null THEN u.isActivated else f.isActivated END as 'isActivated',CASE  WHEN u.id is not null THEN u.hasPhoto else f.hasPhoto END as 'hasPhoto' from  t_m_friend f left join t_m_user u on u.id = f.userId where u.id is null and (f.userId in ("
						+ head + "))";
				// The placeholder list appears twice in the SQL, so the arguments are ids
				// repeated. Example: {"5","9"} becomes {"5","9","5","9"}.
				String[] idss = new String[ids.length * 2];
				System.arraycopy(ids, 0, idss, 0, ids.length);
				System.arraycopy(ids, 0, idss, ids.length, ids.length);
				GenericRawResults<String[]> gRS = userDao.queryRaw(sql, idss);

				for (String[] row : gRS) {
					ShowHeadResult su = new ShowHeadResult();
					su.setUserId(Long.parseLong(row[0]));
					su.setSex(row[1]);
					// Raw results are strings: "0" maps to false and any other value to true.
					su.setActivated(row[2].equals("0") ? false : true);
					su.setHasPhoto(row[3].equals("0") ? false : true);
					rs.put(su.getUserId(), su);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		return rs;
	}
	
	/**
	 * Ignores activation. Without a photo, the drawable is chosen by comparing the stored init bar
	 * number with ConfigConstant.DifferentThemeNum_IsSuda.
	 */
	public String showIndexHead(User user,ImageView imageView){
		String url = null;
		if(user.isHasPhoto()){
			url = Urls.ShowHeaderIcon_Url + "?userId=" + user.getId()
					+ "&sex=" + user.getSex();
		}else{
			if(SettingManager.getInitBarNum(mCtx) == ConfigConstant.DifferentThemeNum_IsSuda){
				url = "drawable://2130838187";
			}else{
				url = "drawable://2130837915";
			}
		}
		ImageUtil.showNetWorkRoundImage(url, imageView, options);
		
		return url;
	}
}
