/*
 * Decides whether the micro-app behind a window may use a named JS permission by reading that
 * app's jsPermission text from the local database. The window id is parsed as a JSAddress, and its
 * protocol picks the query. Protocols "a" and "m" look the micro-app up by id, while "w" finds the
 * app that owns a component. The requested permission is then searched for as a substring of the
 * text read.
 */
package com.minonix.iportal.service.js;

import android.content.Context;

import com.j256.ormlite.dao.GenericRawResults;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.util.SeuLogUtil;

import java.sql.SQLException;

/**
 * 检查JS接口是否有权限使用
 */
public class JSCheckPermission {
	private static JSCheckPermission instance;
	public static String PermCall_Phone = "iapp.perm.Call_Phone";
	public static String PermSend_SMS = "iapp.perm.Send_SMS";
	public static String PermSend_Email = "iapp.perm.Send_Email";
	public static String PermTake_Photo = "iapp.perm.Take_Photo";
	public static String PermRecord_Audio = "iapp.perm.Record_Audio";
	public static String PermRead_Friends = "iapp.perm.Read_Friends";
	public static String PermOpen_IM = "iapp.perm.Open_IM";
	public static String PermAccess_Location = "iapp.perm.Access_Location";
	public static String PermVibrate = "iapp.perm.Vibrate";
	public static String PermPay = "iapp.perm.Pay";

	/**
	 * Created lazily on first use, without synchronization.
	 */
	public static JSCheckPermission getInstance() {
		if (instance == null) {
			instance = new JSCheckPermission();
		}
		return instance;
	}

	/**
	 * 判断窗口对应的应用是否拥有指定的JS权限
	 */
	public boolean hasPermission(Context context, String permType,
			String windowId) {
		boolean isPermission = true;
		JSAddress jsAddress = new JSAddress(windowId);
		String jsPermission = "";
		// Any other protocol runs no query and leaves jsPermission empty, so it is refused below.
		if (jsAddress.getProtocol().equals("a")
				|| jsAddress.getProtocol().equals("m")) {
			String sql = "select jsPermission from t_m_microapp where id=?";
			try {
				GenericRawResults<String[]> rawResults = DBHelper
						.getInstance(context).getMicroAppDao()
						.queryRaw(sql, jsAddress.getPath());
				// When several rows match, the last one read wins; no rows leave the text empty.
				for (String[] strings : rawResults) {
					jsPermission = strings[0];
				}
				rawResults.close();
			} catch (SQLException e) {
				SeuLogUtil.error(e);
				e.printStackTrace();
			} finally {
				// The shared helper is closed after every query, including a failed one.
				DBHelper.getInstance(context).close();
			}
		} else if (jsAddress.getProtocol().equals("w")) {
			String sql = "select a.jsPermission from t_m_microapp a join t_m_component ac on a.orginAppId=ac.appId where ac.id=?";
			try {
				GenericRawResults<String[]> rawResults = DBHelper
						.getInstance(context).getMicroAppDao()
						.queryRaw(sql, jsAddress.getPath());
				for (String[] strings : rawResults) {
					jsPermission = strings[0];
				}
				rawResults.close();
			} catch (SQLException e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			} finally {
				DBHelper.getInstance(context).close();
			}
		}
		// 判断jsPermission里面是否含有permType
		if (jsPermission == null || jsPermission.length() == 0) {
			return false;
		}
		// For example, the text "iapp.perm.Pay,iapp.perm.Vibrate" grants PermPay because indexOf
		// finds it; matching is by plain substring.
		if (jsPermission.indexOf(permType) == -1) {
			isPermission = false;
		}
		return isPermission;
	}
}
