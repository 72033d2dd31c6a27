package com.minonix.iportal.standin;

import static com.minonix.iportal.PhoneTestCase.launch;
import static com.minonix.iportal.PhoneTestCase.nextStartedActivity;
import static com.minonix.iportal.PhoneTestCase.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.minonix.iportal.PhoneTestCase;
import com.minonix.iportal.R;
import com.minonix.iportal.SeuMobileAppliaction;
import com.minonix.iportal.app.contact.ContactActivity;
import com.minonix.iportal.msg.MsgMainActivity;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.util.SeuMobileUtil;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Shared steps of the contacts, profile and push tests: the way into the address book as the msg screens
 * give it, rows of lists found by their text, and the stand-in's state where a test sets or reads it.
 */
public final class ContactsPushSupport {

	private ContactsPushSupport() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static State state() throws Exception {
		return StandInServer.start().state;
	}

	/**
	 * Drops what only the test JVM carries from one test to the next, not a new process: the user in
	 * memory, the IM connection and the count of started screens.
	 */
	public static void freshProcess() {
		SeuMobileUtil.clearCurrentUser();
		XMPPManager.getInstance().disconnect();
		SeuMobileAppliaction.mFinalCount = 0;
	}

	/** Logs in on the login screen, leaving aside the screen the login goes on to. */
	public static void loggedIn(String loginName, String password) throws Exception {
		PhoneTestCase.logIn(loginName, password);
		while (shadowOf(app()).getNextStartedActivity() != null) {
			// the login's next screen: not followed here
		}
	}

	/** The msg screen (as the JS bridge's openSessionList opens it) on its contacts tab. */
	public static Activity contactsTab() throws Exception {
		Activity msg = launch(new Intent(app(), MsgMainActivity.class));
		msg.findViewById(R.id.connact_radio).performClick();
		row(msg, R.id.contacts_favorite_list, "李四");
		return msg;
	}

	/** The tree opened from an entry of the contacts tab, once the sync has filled it. */
	public static ContactActivity tree(Activity tab, int entry) throws Exception {
		tab.findViewById(entry).performClick();
		ContactActivity tree = (ContactActivity) launch(started(ContactActivity.class));
		row(tree, R.id.listview_contact, "学生组织");
		return tree;
	}

	/** The next activity the app starts, of the given class. */
	public static Intent started(Class<? extends Activity> type) {
		Intent next = nextStartedActivity(20000);
		assertEquals(type.getName(), next == null ? null : next.getComponent().getClassName());
		return next;
	}

	/** The shown row of the list that has a text view saying text; waits for it. */
	public static View row(final Activity activity, final int list, final String text) throws Exception {
		final View[] found = new View[1];
		waitUntil("a row '" + text + "'", 30000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				ViewGroup view = (ViewGroup) activity.findViewById(list);
				for (int i = 0; view != null && i < view.getChildCount(); i++) {
					if (shows(view.getChildAt(i), text)) {
						found[0] = view.getChildAt(i);
						return true;
					}
				}
				return false;
			}
		});
		return found[0];
	}

	/** Taps the row saying text, as a finger on the list does. */
	public static void tapRow(Activity activity, int list, String text) throws Exception {
		View row = row(activity, list, text);
		AdapterView<?> view = (AdapterView<?>) activity.findViewById(list);
		int position = view.getPositionForView(row);
		view.performItemClick(row, position, view.getItemIdAtPosition(position));
	}

	/** The shown texts of the list's rows, one "a b c" per row. */
	public static String rows(Activity activity, int list) {
		ViewGroup view = (ViewGroup) activity.findViewById(list);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < view.getChildCount(); i++) {
			sb.append(i == 0 ? "" : "|").append(texts(view.getChildAt(i)).trim());
		}
		return sb.toString();
	}

	/** The text of one view of each row of the list, "a|b|c". */
	public static String column(Activity activity, int list, int id) {
		ViewGroup view = (ViewGroup) activity.findViewById(list);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < view.getChildCount(); i++) {
			sb.append(i == 0 ? "" : "|").append(((TextView) view.getChildAt(i).findViewById(id)).getText());
		}
		return sb.toString();
	}

	static boolean shows(View view, String text) {
		return (" " + texts(view) + " ").contains(" " + text + " ");
	}

	static String texts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (view instanceof TextView) {
			CharSequence t = ((TextView) view).getText();
			return t.length() == 0 ? "" : t + " ";
		}
		StringBuilder sb = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				sb.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return sb.toString();
	}

	/** The frequent contacts the server keeps for the user. */
	public static List<Long> favorites(long userId) throws Exception {
		return state().favorites.get(userId);
	}

	/** Breaks (or mends) the server's department tree: its org list then fails with a server error. */
	public static void breakDepartments(boolean broken) throws Exception {
		synchronized (state()) {
			state().departments.get(1L).put("parentId", broken ? "broken" : 0);
		}
	}

	/** A new person on the server, in the department of the one copied, whose login name is not his pinyin. */
	public static void addUser(long id, String name, String loginName, String pinyin, String phone, long copyOf)
			throws Exception {
		JSONObject u = new JSONObject(true);
		u.putAll(state().user(copyOf));
		u.put("id", id);
		u.put("name", name);
		u.put("loginName", loginName);
		u.put("pinyin", pinyin);
		u.put("phone", phone);
		synchronized (state()) {
			state().users.put(id, u);
		}
	}

	/** The feedback the server received. */
	public static List<JSONObject> feedbacks() throws Exception {
		return state().feedbacks;
	}

	/** Whom the user has asked to be friends. */
	public static Set<Long> friendRequests(long userId) throws Exception {
		return state().friendRequests.get(userId);
	}

	/** Whether the user has a bound connection to the stand-in's XMPP service. */
	public static boolean online(long userId) throws Exception {
		State state = state();
		synchronized (state) {
			Field field = XmppService.class.getDeclaredField("online");
			field.setAccessible(true);
			for (Object c : (List<?>) field.get(state.deliverer)) {
				if (((XmppService.Conn) c).user.getLongValue("id") == userId) {
					return true;
				}
			}
		}
		return false;
	}
}
