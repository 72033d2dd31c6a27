package com.minonix.iportal.util;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.IportalApp;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.db.index.UserComponent;

import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the app store's JSON into apps and their components.
 * An app object's keys are the app's property names (id, orginAppId, name, iconUrl, mainUrl,
 * type, authType, downloadUrl, version, testVersion, permissions, ...); the whole object is kept
 * as the app's json. Its "widget" array lists the app's components, each
 * {id, name, url, height, sort, isIndex, fixed}.
 */
public class JSONObjectUtil {

	/**
	 * Builds a fresh CacheApp and fills it through setApp, json included.
	 */
	public static CacheApp analysisCacheApp(JSONObject object) throws JSONException {
		CacheApp app = new CacheApp();
		setApp(object, app);
		return app;
	}

	/**
	 * Copies every key of the object that the app has a setter for (String, int, long or boolean
	 * property) onto the app, and keeps the object's text as the app's json.
	 */
	public static void setApp(JSONObject object, IportalApp app) throws JSONException {
		Method[] methods = app.getClass().getMethods();
		Iterator<String> keys = object.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// An empty key has no setter name, and "json" is set last from the whole object. A
			// null value leaves the app's field as it was.
			if (key.length() == 0 || "json".equals(key) || object.isNull(key)) {
				continue;
			}
			// A key "mainUrl" looks for setMainUrl. The first one-argument method with that name
			// is taken, even if set() then skips its parameter type.
			String setter = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
			for (Method method : methods) {
				if (method.getName().equals(setter) && method.getParameterTypes().length == 1) {
					set(app, method, object, key);
					break;
				}
			}
		}
		invokeSetJson(app, object.toString());
	}

	private static void set(IportalApp app, Method method, JSONObject object, String key) throws JSONException {
		// Only String, int, long and boolean parameters are filled; any other type leaves the key
		// unread.
		Class<?> type = method.getParameterTypes()[0];
		Object value;
		if (type == String.class) {
			value = object.get(key).toString();
		} else if (type == int.class) {
			// Numbers pass through double, so "12", 12 and "12.0" all read. A fraction is cut
			// toward zero (3.9 gives 3), and values past the int range clamp to its limits.
			value = Integer.valueOf(number(object.get(key).toString()).intValue());
		} else if (type == long.class) {
			value = Long.valueOf(number(object.get(key).toString()).longValue());
		} else if (type == boolean.class) {
			String text = object.get(key).toString().trim();
			// Only "1" and "true" in any case count as true; "yes" or 2 read as false.
			value = Boolean.valueOf("1".equals(text) || "true".equalsIgnoreCase(text));
		} else {
			return;
		}
		try {
			method.invoke(app, value);
		} catch (Exception e) {
			// A failing setter, including its own exception, surfaces as a JSONException naming
			// the key.
			throw new JSONException(key + ": " + e);
		}
	}

	private static Double number(String text) throws JSONException {
		String t = text.trim();
		if (t.length() == 0) {
			// A blank string reads as zero rather than failing.
			return Double.valueOf(0);
		}
		try {
			return Double.valueOf(t);
		} catch (NumberFormatException e) {
			throw new JSONException("not a number: " + text);
		}
	}

	private static void invokeSetJson(IportalApp app, String json) {
		try {
			// Looked up on the runtime class, so only app kinds declaring a public setJson(String)
			// keep the text.
			Method method = app.getClass().getMethod("setJson", String.class);
			method.invoke(app, json);
		} catch (NoSuchMethodException e) {
			// this kind of app keeps no json
		} catch (Exception e) {
			SeuLogUtil.error(e);
		}
	}

	/**
	 * Stores the app's components and links them to the current user. The components come from
	 * data (the component service's reply) or, when it is null, from the app's own json.
	 */
	public static void analysisAppCom(Context context, IportalApp app, JSONObject data) {
		try {
			JSONObject source = data;
			// Without a reply the widgets in the app's stored json are used; an app with no json
			// has no components.
			if (source == null) {
				String json = app.getJson();
				if (json == null || json.length() == 0) {
					return;
				}
				source = new JSONObject(json);
			}
			JSONArray widgets = source.optJSONArray("widget");
			if (widgets == null) {
				return;
			}
			Dao<Component, Long> comDao = DBHelper.getInstance(context).getComponentDao();
			for (int i = 0; i < widgets.length(); i++) {
				JSONObject widget = widgets.getJSONObject(i);
				Component com = new Component();
				// Each widget needs an id. A missing one throws, and the widgets after it in the
				// array are not stored.
				com.setId(widget.getLong("id"));
				// Components belong to the app's orginAppId, not its id.
				com.setAppId(app.getOrginAppId());
				com.setName(widget.optString("name"));
				com.setUrl(widget.optString("url"));
				com.setHeight(widget.optInt("height"));
				com.setSort(widget.optInt("sort"));
				String isIndex = widget.optString("isIndex", "0");
				com.setIndex("1".equals(isIndex) || "true".equalsIgnoreCase(isIndex));
				com.setFixed(widget.optInt("fixed"));
				// createOrUpdate, so storing the same widget id again replaces its row instead of
				// failing.
				comDao.createOrUpdate(com);
				AppOperationUtil.createUserCom(new UserComponent(com));
			}
		} catch (JSONException e) {
			SeuLogUtil.error(e);
		} catch (SQLException e) {
			SeuLogUtil.error(e);
		}
	}
}
