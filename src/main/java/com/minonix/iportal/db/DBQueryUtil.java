/*
 * Reads category app lists from the local ORMLite database. The paged and unpaged queries join an
 * app table with t_m_appcategory_app, filtering on category id and a type code: 1 for rank apps
 * and 0 for reco apps. They run through list, which turns each raw row into the target class via
 * parse. queryReApps works differently: it loads type 2 link rows through a query builder and then
 * fetches each app by id.
 */
package com.minonix.iportal.db;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.stmt.QueryBuilder;
import com.minonix.iportal.db.app.AppCategoryApp;
import com.minonix.iportal.db.app.RankApp;
import com.minonix.iportal.db.app.RecoApp;
import com.minonix.iportal.db.app.RecommendApp;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DBQueryUtil {

	public static List<RankApp> queryRankApps(Context context,
			long categoryId, long beginIndex) {
		List<RankApp> result = new ArrayList<RankApp>();
		// Page size is fixed at ten and beginIndex is the row offset, so beginIndex 20 yields the
		// 21st to 30th links in ac.sort order. Parameters are passed as strings in the order of
		// the three question marks.
		String sql="select a.* from t_m_rankapp a, t_m_appcategory_app ac, t_m_appcategory c where c.id=? and ac.type=1 and c.id=ac.appCategoryId AND ac.appId=a.id ORDER BY ac.sort limit ? offset ?;";
		result.addAll(list(sql, RankApp.class, categoryId + "", "10",
				beginIndex + ""));
		return result;
	}
	public static List<RecoApp> queryRecoApps(Context context,
			long categoryId, long beginIndex) {
		List<RecoApp> result = new ArrayList<RecoApp>();
		// This uses the same paging as queryRankApps, but selects link rows with type 0 from the
		// reco app table.
		String sql="select a.* from t_m_recoapp a, t_m_appcategory_app ac, t_m_appcategory c where c.id=? and ac.type=0 and c.id=ac.appCategoryId AND ac.appId=a.id ORDER BY ac.sort limit ? offset ?;";
		result.addAll(list(sql, RecoApp.class, categoryId + "", "10",
				beginIndex + ""));
		return result;
	}
	public static List<RecommendApp> queryReApps(Context context,
			long categoryId ) {
		List<RecommendApp> reApps = new ArrayList<RecommendApp>();
		try {
			List<AppCategoryApp> categoryApps = queryAppCategoryApps(context,
					categoryId);
			Dao<RecommendApp, Long> recommendAppDao = DBHelper.getInstance(context)
					.getRappDao();
			// The result keeps the sort order of the link rows, and each app id is looked up
			// separately, so n links cost n queries.
			for (AppCategoryApp categoryApp : categoryApps) {
				long appVersionId = categoryApp.getAppId();
				RecommendApp app = recommendAppDao.queryForId(appVersionId);
				reApps.add(app);
			}
		} catch (SQLException e) {
			// On a database error, the apps gathered before the failure are still returned; the
			// exception is only printed and logged.
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		return reApps;
	}
	private static List<AppCategoryApp> queryAppCategoryApps(Context context,
			long categoryId) throws SQLException {
		Dao<AppCategoryApp, String> caDao = DBHelper.getInstance(context)
				.getCategoryAppDao();
		QueryBuilder<AppCategoryApp, String> builder = caDao.queryBuilder();
		builder.orderBy("sort", true);
		// Only link rows with type 2 are picked here, unlike the type 0 and type 1 joins used by
		// the other queries.
		builder.where().eq("appCategoryId", categoryId).and().eq("type",2);
		return builder.query();
	}
	public static List<RecoApp> queryRecoApps(Context context,
			long categoryId, boolean orderTop) {
		List<RecoApp> result = new ArrayList<RecoApp>();
		// With orderTop true the order is a.isTop descending and then ac.sort, so higher isTop
		// values come first; with false it is ac.sort alone. No limit applies, so every matching
		// row is returned.
		String sql="select a.* from t_m_recoapp a, t_m_appcategory_app ac, t_m_appcategory c where c.id=? and ac.type=0 and c.id=ac.appCategoryId AND ac.appId=a.id ORDER BY " + (orderTop?"a.isTop desc, ":" ") +" ac.sort ;"; 
		result.addAll(list(sql, RecoApp.class, categoryId + ""));
		return result;
	}
	public static List<RankApp> queryRankApps(Context context,
			long categoryId, boolean orderTop) {
		List<RankApp> result = new ArrayList<RankApp>();
		// This is the rank counterpart of the unpaged reco query, using link type 1.
		String sql="select a.* from t_m_rankapp a, t_m_appcategory_app ac, t_m_appcategory c where c.id=? and ac.type=1 and c.id=ac.appCategoryId AND ac.appId=a.id ORDER BY " + (orderTop?"a.isTop desc, ":" ") +" ac.sort ;"; 
		result.addAll(list(sql, RankApp.class, categoryId + ""));
		return result;
	}
	
	/**
	 * Parameters bind in order to the "?" marks in sql. Returns an empty list when the query fails,
	 * so callers doing addAll get no rows.
	 */
	public static <T> List<T> list(String sql, final Class<T> clazz,
			String... params) {
		List<T> results = new ArrayList<T>();
		try {
			// The DAO comes from the helper for SeuMobileUtil.getContext() rather than a caller's
			// context, so the Context arguments of the query methods play no part on this path.
			final Dao<T, ?> dao = DBHelper.getInstance(
					SeuMobileUtil.getContext()).getDao(clazz);

			GenericRawResults<T> rawResults = dao.queryRaw(sql,
					new RawRowMapper<T>() {

						@Override
						public T mapRow(String[] columnNames, String[] columnValues)
								throws SQLException {
							return parse(columnNames, columnValues, clazz);
						}
					}, params);
			results = rawResults.getResults();
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		return results;
	}

	private static <T> T parse(String[] columnNames, String[] columnValues,
			Class<T> clazz) {
		// Each column becomes a string-valued JSON property keyed by its column name. fastjson
		// then converts that object into clazz by matching properties to its fields, so the
		// selected columns must carry names the target class recognises.
		JSONObject ob = new JSONObject();
		for (int i = 0; i < columnNames.length; i++) {
			ob.put(columnNames[i], columnValues[i]);
		}
		return JSON.toJavaObject(ob, clazz);
	}
}
