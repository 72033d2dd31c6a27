package com.minonix.iportal.standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.minonix.iportal.PhoneTestCase;
import com.minonix.iportal.R;
import com.minonix.iportal.util.SeuMobileUtil;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.DragEventBuilder;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shared steps of the app centre tests: the app tab as a person uses it (rows, the "my apps" grid with its touches
 * and drags, dialogs), and the app store's side of the stand-in (what an administrator publishes or deletes).
 */
public class AppCentreTestSupport {

	/** Taps the footer tab and, for the app tab, waits until it lists its categories. */
	public static void tab(final Activity main, int footerId) throws Exception {
		// On tabs other than the app tab the condition holds at once (&& binds before ||). Only
		// the app tab waits for its categories.
		main.findViewById(footerId).performClick();
		PhoneTestCase.waitUntil("the tab shows", 30000, () -> {
			ViewGroup list = (ViewGroup) main.findViewById(R.id.app_gen_categories);
			return footerId != R.id.app_footer || list != null && list.getChildCount() > 0;
		});
		// Lets the tab's layout settle before callers read its views.
		PhoneTestCase.idleFor(200);
	}

	/** The app tab reloaded, as after a visit to the home tab. */
	public static void reloadAppTab(Activity main) throws Exception {
		// Going to the home tab and back makes the app tab load again.
		tab(main, R.id.index_footer);
		tab(main, R.id.app_footer);
	}

	/** The first login as a person makes it, with the default apps installed after it. */
	public static void firstLogin() throws Exception {
		PhoneTestCase.logIn("zhangsan", "zs123456");
		// The first login must go straight on to the default app install screen. It is launched by
		// hand and counts as done once it finishes itself.
		Intent next = PhoneTestCase.nextStartedActivity(20000);
		assertEquals("com.minonix.iportal.app.DefaultAppInstallActivity", next.getComponent().getClassName());
		final Activity install = PhoneTestCase.launch(next);
		PhoneTestCase.waitUntil("default apps installed", 30000, () -> install.isFinishing());
	}

	/**
	 * The items of a list that show the name: cells of the home page's apps (index_apps, rows of cells), its card
	 * titles (index_cards), or rows of apps (index_com_apps on the home page, app_gen_categories on the app tab).
	 */
	public static List<View> items(Activity main, int listId, String name) {
		// For index_apps the children are rows of cells, so they are flattened one level; the
		// other lists hold their items directly.
		List<View> items = children(main.findViewById(listId));
		if (listId == R.id.index_apps) {
			List<View> cells = new ArrayList<View>();
			for (View row : items) {
				cells.addAll(children(row));
			}
			items = cells;
		}
		// Card titles match on card_title, home cells on app_item_name, and app rows on
		// app_row_name. The match is exact.
		int labelId = listId == R.id.index_cards ? R.id.card_title : listId == R.id.index_apps ? R.id.app_item_name : R.id.app_row_name;
		List<View> found = new ArrayList<View>();
		for (View item : items) {
			View label = item.findViewById(labelId);
			if (label != null && ((TextView) label).getText().toString().equals(name)) {
				// For cards the title view is returned, not the card.
				found.add(listId == R.id.index_cards ? label : item);
			}
		}
		return found;
	}

	private static List<View> children(View group) {
		List<View> children = new ArrayList<View>();
		// The view must be a ViewGroup, or the cast throws.
		for (int i = 0; i < ((ViewGroup) group).getChildCount(); i++) {
			children.add(((ViewGroup) group).getChildAt(i));
		}
		return children;
	}

	/** The first row of the app tab's category list that shows the named app, or null. */
	public static View row(Activity main, String name) {
		List<View> rows = items(main, R.id.app_gen_categories, name);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** The text of the row's action ("添加" or "已添加"). */
	public static String action(Activity main, String name) {
		// The named row must be shown, since row() returns null otherwise.
		return ((TextView) row(main, name).findViewById(R.id.app_row_action)).getText().toString();
	}

	/** The names in the "my apps" grid, in their order. */
	public static List<String> grid(Activity main) {
		GridView grid = (GridView) main.findViewById(R.id.app_gen_grid);
		List<String> names = new ArrayList<String>();
		// Only the cells the grid has laid out as children are read, in child order.
		for (int i = 0; i < grid.getChildCount(); i++) {
			names.add(((TextView) grid.getChildAt(i).findViewById(R.id.app_item_name)).getText().toString());
		}
		return names;
	}

	/** Whether the delete mark shows on the grid cell. */
	public static boolean deleteMark(Activity main, int position) {
		// The position is a child index of the grid, not an adapter position.
		return ((GridView) main.findViewById(R.id.app_gen_grid)).getChildAt(position).findViewById(R.id.app_item_delete)
				.getVisibility() == View.VISIBLE;
	}

	/** A finger on a cell of the grid: down, then up after holdMillis (the grid swallows a press within 0.5 s). */
	public static void touch(Activity main, int position, long holdMillis) {
		GridView grid = (GridView) main.findViewById(R.id.app_gen_grid);
		// Waits past the 0.5 s in which the grid swallows a press, so this press is not lost after
		// an earlier one.
		PhoneTestCase.idleFor(600);
		View cell = grid.getChildAt(position);
		// Child bounds are relative to the grid, which is where the events go.
		float x = cell.getLeft() + cell.getWidth() / 2f;
		float y = cell.getTop() + cell.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// A holdMillis of 0 gives a plain tap. A longer hold makes a long press.
		if (holdMillis > 0) {
			PhoneTestCase.idleFor(holdMillis);
		}
		// The up event shares the down time, so both form one gesture.
		grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		PhoneTestCase.idleFor(200);
	}

	/** In edit mode, presses a cell, drags it onto another and drops it there. */
	public static void drag(Activity main, int from, int to) {
		// NaN means the cell is dropped at the target's centre.
		drag(main, from, to, false, Float.NaN);
	}

	/**
	 * In edit mode, presses a cell and drags it to another (over it first when hovering) and lets go there, or at height y
	 * of the grid above it when y is a number: a drop only inside the grid.
	 */
	public static void drag(Activity main, int from, int to, boolean hovering, float y) {
		GridView grid = (GridView) main.findViewById(R.id.app_gen_grid);
		// The same 0.5 s guard as in touch().
		PhoneTestCase.idleFor(600);
		View start = grid.getChildAt(from);
		View target = grid.getChildAt(to);
		float x = target.getLeft() + target.getWidth() / 2f;
		float centre = target.getTop() + target.getHeight() / 2f;
		y = Float.isNaN(y) ? centre : y;
		long down = SystemClock.uptimeMillis();
		// The press lets the grid take the cell. The cancel ends the touch gesture so the drag
		// events below carry it on.
		grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, start.getLeft() + 5, start.getTop() + 5, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_CANCEL, start.getLeft() + 5, start.getTop() + 5, 0));
		// A -1 marks a skipped step. LOCATION is sent only when hovering, and DROP only when y >
		// 0. For example, drag(main, 0, 2, false, -10) sends just STARTED and ENDED.
		int[] actions = { DragEvent.ACTION_DRAG_STARTED, hovering ? DragEvent.ACTION_DRAG_LOCATION : -1,
				y > 0 ? DragEvent.ACTION_DROP : -1, DragEvent.ACTION_DRAG_ENDED };
		for (int action : actions) {
			if (action != -1) {
				// Hovering always happens at the target's centre, while the drop uses y. The local
				// state carries the from index.
				grid.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setX(x)
						.setY(action == DragEvent.ACTION_DRAG_LOCATION ? centre : y).setLocalState(from).setResult(true).build());
			}
		}
		PhoneTestCase.idleFor(300);
	}

	/** Checks the message of the dialog that shows and taps its confirm button. */
	public static void confirm(String message) throws Exception {
		Dialog dialog = PhoneTestCase.question();
		assertEquals(message, PhoneTestCase.questionText(dialog));
		// dialog_but2 is the confirm button.
		dialog.findViewById(R.id.dialog_but2).performClick();
	}

	/** The web app the app started: its intent, checked to open the named app. */
	public static Intent webApp(String name) {
		Intent intent = PhoneTestCase.nextStartedActivity(30000);
		assertNotNull(name + " opened", intent);
		assertEquals("com.minonix.iportal.app.HtmlAppActivity", intent.getComponent().getClassName());
		assertEquals(name, intent.getStringExtra("appName"));
		return intent;
	}

	/** The query parameters of a URL. */
	public static Map<String, String> query(String url) {
		// For a name that repeats, getQueryParameter keeps its first value.
		Map<String, String> params = new HashMap<String, String>();
		Uri uri = Uri.parse(url);
		for (String name : uri.getQueryParameterNames()) {
			params.put(name, uri.getQueryParameter(name));
		}
		return params;
	}

	public static String md5(String text) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
		// Signum 1 reads the digest as unsigned. %032x keeps leading zeros, so a digest starting
		// 0x0f gives "0f…" and always 32 digits.
		return String.format("%032x", new BigInteger(1, digest));
	}

	/** The device id the app sends with its requests (the md5 of its serial). */
	public static String device() {
		return SeuMobileUtil.getUserSerialNoMd5(RuntimeEnvironment.getApplication());
	}

	// ---- the app store's side

	private static State state() throws Exception {
		return StandInServer.start().state;
	}

	/** The store's app id of the named app (its newest version). */
	public static long appId(String name) throws Exception {
		State state = state();
		// The map is read under the state's lock, as every server-side helper here does, so it
		// does not change mid-loop.
		synchronized (state) {
			long id = 0;
			for (JSONObject app : state.apps.values()) {
				if (app.getString("name").equals(name)) {
					// Versions of an app share its name, and publishVersion gives each newer
					// version a higher id. Ids must be positive, or the assert fails.
					id = Math.max(id, app.getLongValue("id"));
				}
			}
			assertTrue(name + " in the store", id > 0);
			return id;
		}
	}

	/** The names of the apps the store installs for a new user. */
	public static List<String> defaultAppNames() throws Exception {
		State state = state();
		synchronized (state) {
			List<String> names = new ArrayList<String>();
			for (JSONObject app : state.apps.values()) {
				// Versions share a name, so each name is listed once.
				if (app.getIntValue("defaultInstall") == 1 && !names.contains(app.getString("name"))) {
					names.add(app.getString("name"));
				}
			}
			return names;
		}
	}

	/** The store publishes a newer version of the app under a new id; returns that id. */
	public static long publishVersion(long appId, String version) throws Exception {
		State state = state();
		synchronized (state) {
			long id = 0;
			// The new id is one above the highest known id; with ids 3 and 7 the new one is 8.
			// Every other field is copied from appId's entry.
			for (Long known : state.apps.keySet()) {
				id = Math.max(id, known);
			}
			JSONObject app = new JSONObject(true);
			app.putAll(state.apps.get(appId));
			app.put("id", ++id);
			app.put("version", version);
			state.apps.put(id, app);
			return id;
		}
	}

	/** An administrator deletes the app from the store; returns it, for {@link #restore}. */
	public static JSONObject delete(long appId) throws Exception {
		State state = state();
		synchronized (state) {
			// Null when no app has this id.
			return state.apps.remove(appId);
		}
	}

	public static void restore(JSONObject app) throws Exception {
		State state = state();
		synchronized (state) {
			// The app returns under the id it carries.
			state.apps.put(app.getLong("id"), app);
		}
	}

	/** An administrator adds a category to the store, as yet without a name; returns it, for {@link #removeCategory}. */
	public static JSONObject addNamelessCategory(long id) throws Exception {
		State state = state();
		synchronized (state) {
			// The category gets no "name" key at all.
			JSONObject category = new JSONObject(true);
			category.put("id", id);
			category.put("icon", "/mobile/icon/category/" + id + ".png");
			state.data.getJSONArray("appCategories").add(category);
			return category;
		}
	}

	public static void removeCategory(JSONObject category) throws Exception {
		State state = state();
		synchronized (state) {
			// Removes the first category equal to this one.
			state.data.getJSONArray("appCategories").remove(category);
		}
	}

	/** Another user asks the user to be friends, as that user's app does. */
	public static void askFriend(long from, long to) throws Exception {
		State state = state();
		synchronized (state) {
			// requestFriend must return null, or the test fails.
			assertNull(state.requestFriend(from, to, ""));
		}
	}

	/** The server loses the user's sessions, as on its restart; returns them, for {@link #restoreSessions}. */
	public static Map<String, Long> dropSessions(long userId) throws Exception {
		State state = state();
		synchronized (state) {
			// The copy keeps only entries whose value is userId, and those keys are then removed
			// from the live map. From {a→1001, b→1002}, dropSessions(1001) returns {a→1001} and
			// leaves {b→1002}.
			Map<String, Long> dropped = new HashMap<String, Long>(state.sessions);
			dropped.values().retainAll(Collections.singleton(userId));
			state.sessions.keySet().removeAll(dropped.keySet());
			return dropped;
		}
	}

	public static void restoreSessions(Map<String, Long> sessions) throws Exception {
		State state = state();
		synchronized (state) {
			state.sessions.putAll(sessions);
		}
	}

	/** The apps the store counts as installed by the user: app id -> version. */
	public static Map<Long, String> installs(long userId) throws Exception {
		State state = state();
		synchronized (state) {
			Map<Long, String> installs = state.installs.get("user:" + userId);
			// A copy, so later changes on the server don't show through. An empty map means no
			// installs.
			return installs == null ? new HashMap<Long, String>() : new HashMap<Long, String>(installs);
		}
	}
}
