package com.minonix.iportal.standin;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.minonix.iportal.PhoneTestCase;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Shared steps of the start and login tests, and the stand-in's state that they set or read. */
public class StartLoginSupport {

	private static State state() throws Exception {
		return StandInServer.start().state;
	}

	/** The client config's extra keys (config in the data file); null removes the key. */
	public static void config(String key, String value) throws Exception {
		// The lock and the reads each call state(); they match only while it returns one object.
		synchronized (state()) {
			if (value == null) {
				state().data.getJSONObject("config").remove(key);
			} else {
				state().data.getJSONObject("config").put(key, value);
			}
		}
	}

	/** Sets a field of a user's record (null removes it); returns the value before. */
	public static Object userField(String loginName, String key, Object value) throws Exception {
		synchronized (state()) {
			JSONObject u = state().userByLogin(loginName);
			// remove and put both give the earlier value, null when the field was absent.
			return value == null ? u.remove(key) : u.put(key, value);
		}
	}

	/** Renames an app category of the store; returns its former name. */
	public static String renameCategory(long id, String name) throws Exception {
		synchronized (state()) {
			for (JSONObject c : state().list("appCategories")) {
				if (c.getLongValue("id") == id) {
					// Gives the former name; a value that is not a string fails the cast.
					return (String) c.put("name", name);
				}
			}
		}
		throw new IllegalArgumentException("no category " + id);
	}

	/** Sets the latest client release (newVersion, versionContent, downloadUrl, forceUpdate); returns the one before. */
	public static JSONObject release(JSONObject release) throws Exception {
		synchronized (state()) {
			JSONObject before = state().release;
			state().release = release;
			return before;
		}
	}

	/** Sets the popup of the start (id, url, disappearType, showTime, showCount, title); returns the one before. */
	public static JSONObject popup(JSONObject popupBox) throws Exception {
		synchronized (state()) {
			JSONObject before = state().popupBox;
			state().popupBox = popupBox;
			return before;
		}
	}

	/** The error logs the server has received, oldest first. */
	public static List<JSONObject> errorLogs() throws Exception {
		synchronized (state()) {
			// A copy, so the caller reads it outside the lock while the server adds more.
			return new ArrayList<JSONObject>(state().errorLogs);
		}
	}

	/** The device serial the server holds for the user. */
	public static String device(long userId) throws Exception {
		synchronized (state()) {
			return state().devices.get(userId);
		}
	}

	/** How many sessions the server has opened for the user (one per login). */
	public static int sessions(long userId) throws Exception {
		synchronized (state()) {
			// Boxed to Long, so only Long values count; 0 when there are none.
			return Collections.frequency(state().sessions.values(), userId);
		}
	}

	/** The user's password changed on another client: the device's saved password no longer logs in. */
	public static void passwordChangedElsewhere(long userId) throws Exception {
		synchronized (state()) {
			// Removes one entry mapped to the user, the first found, if there is any.
			state().pwdTokens.values().remove(userId);
		}
	}

	/**
	 * POSTs a form as a web page or another phone does (name, value, ...); returns the reply's headers and,
	 * under "body", its body.
	 */
	public static Map<String, String> post(String url, String... form) throws Exception {
		StringBuilder body = new StringBuilder();
		// Pairs of name and value; only values are URL-encoded. post(url, "q", "a b") sends q=a+b.
		// An odd count throws.
		for (int i = 0; i < form.length; i += 2) {
			body.append(i > 0 ? "&" : "").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// With output on, HttpURLConnection sends a POST.
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		out.close();
		Map<String, String> reply = new HashMap<String, String>();
		// The null key holds the status line; a repeated header keeps its first value.
		for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
			if (h.getKey() != null) {
				reply.put(h.getKey(), h.getValue().get(0));
			}
		}
		// getInputStream throws for 4xx and 5xx, so those bodies come from the error stream.
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int n; (n = in.read()) >= 0;) {
			bytes.write(n);
		}
		reply.put("body", new String(bytes.toByteArray(), StandardCharsets.UTF_8));
		return reply;
	}

	/** The app started from the launcher, as a person taps its icon: the start screen. */
	public static Activity startScreen() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Drops activities recorded by earlier starts, so only this launch's remain to read.
		shadowOf(app).clearNextStartedActivities();
		return PhoneTestCase.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/** The app started again from the launcher: the screen that the start screen passes on to. */
	public static Activity startAgain() throws Exception {
		startScreen();
		Intent next = PhoneTestCase.nextStartedActivity(20000);
		assertNotNull("a screen after the start screen", next);
		return PhoneTestCase.launch(next);
	}
}
