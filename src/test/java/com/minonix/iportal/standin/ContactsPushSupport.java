package com.minonix.iportal.standin;

import static com.minonix.iportal.PhoneTestCase.launch;
import static com.minonix.iportal.PhoneTestCase.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.minonix.iportal.LoginActivity;
import com.minonix.iportal.PhoneTestCase;
import com.minonix.iportal.R;
import com.minonix.iportal.app.contact.ContactActivity;
import com.minonix.iportal.msg.MsgMainActivity;
import com.minonix.iportal.service.js.EventListenerCall;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Set;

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

	/** Logs in on the login screen, leaving aside the screen the login goes on to. */
	public static LoginActivity loggedIn(final String loginName, String password) throws Exception {
		LoginActivity login = PhoneTestCase.logIn(loginName, password);
		// A login counts as done only once the current user is this login and its msgVoiceConfig
		// is stored non-empty.
		waitUntil(loginName + " with his message settings", 20000, () -> loginName.equals(
				SeuMobileUtil.getCurrentUser().getLoginName())
				&& PreferenceUtil.getInstance(app()).queryPersistUserString("msgVoiceConfig").length() > 0);
		// Drains the started-screen queue, so later waits see only screens the test starts.
		while (shadowOf(app()).getNextStartedActivity() != null) {
			// the login's next screen: not followed here
		}
		return login;
	}

	/** The msg screen (as the JS bridge's openSessionList opens it) on its contacts tab. */
	public static Activity contactsTab() throws Exception {
		Activity msg = launch(new Intent(app(), MsgMainActivity.class));
		msg.findViewById(R.id.connact_radio).performClick();
		// A 李四 row in the favourites shows the tab has loaded.
		row(msg, R.id.contacts_favorite_list, "李四");
		return msg;
	}

	/** The tree opened from an entry of the contacts tab, once the sync has filled it. */
	public static ContactActivity tree(Activity tab, int entry) throws Exception {
		tab.findViewById(entry).performClick();
		ContactActivity tree = (ContactActivity) launch(PhoneTestCase.started(ContactActivity.class));
		// A 学生组织 row shows the sync has filled the tree.
		row(tree, R.id.listview_contact, "学生组织");
		return tree;
	}

	/** The shown row of the list that has a text view saying text; waits for it. */
	public static View row(final Activity activity, final int list, final String text) throws Exception {
		// An array carries the match out of the lambda.
		final View[] found = new View[1];
		waitUntil("a row '" + text + "'", 30000, () -> {
			ViewGroup view = (ViewGroup) activity.findViewById(list);
			// A missing list simply means no match yet.
			for (int i = 0; view != null && i < view.getChildCount(); i++) {
				if (shows(view.getChildAt(i), text)) {
					found[0] = view.getChildAt(i);
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/** Taps the row saying text, as a finger on the list does. */
	public static void tapRow(Activity activity, int list, String text) throws Exception {
		View row = row(activity, list, text);
		AdapterView<?> view = (AdapterView<?>) activity.findViewById(list);
		// The position and item id come from the adapter, as a real tap passes them.
		int position = view.getPositionForView(row);
		view.performItemClick(row, position, view.getItemIdAtPosition(position));
	}

	/** The text the view shows. */
	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The shown texts of the list's rows, one "a b c" per row. */
	public static String rows(Activity activity, int list) {
		ViewGroup view = (ViewGroup) activity.findViewById(list);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < view.getChildCount(); i++) {
			// Rows are joined with "|" and a row's texts with spaces. For example, "李四 1002|王五
			// 1003".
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
		// Whole texts only: padding with spaces keeps "李四" from matching "李四四", but one text may
		// span two adjacent views.
		return (" " + texts(view) + " ").contains(" " + text + " ");
	}

	static String texts(View view) {
		// A hidden view adds nothing, and neither does its subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (view instanceof TextView) {
			CharSequence t = ((TextView) view).getText();
			// Empty texts add nothing, so no double spaces come in.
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
		// Copying the user keeps the department and the other fields; only the named fields are
		// set afresh.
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

	/** Whether the server sounds a pushed message for the user ("1") or not ("0"); read at login. */
	public static void voiceAlert(long userId, String value) throws Exception {
		synchronized (state()) {
			state().msgConfig(userId).put("isVoiceAlert", value);
		}
	}

	/** Stores a chat on the server that reaches its receiver by push only: its JSON as he gets it. */
	public static String pushOnly(long from, long to, String content, JSONObject attributes) throws Exception {
		State state = state();
		synchronized (state) {
			State.Deliverer deliverer = state.deliverer;
			// With no deliverer the message is stored but not sent over XMPP. The lock keeps
			// others from creating messages meanwhile, and finally puts the deliverer back even on
			// failure.
			state.deliverer = null;
			try {
				return state.messageFor(state.newMessage("u:" + from, "u:" + to, content, 0, 0, attributes, null), to)
						.toJSONString();
			} finally {
				state.deliverer = deliverer;
			}
		}
	}

	/** A JPush custom message, sent as the JPush SDK delivers it: a broadcast to the manifest's receiver. */
	public static void jpush(String message, String extra) {
		// setPackage limits the broadcast to this app's receivers.
		app().sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).addCategory(app().getPackageName())
				.setPackage(app().getPackageName()).putExtra(JPushInterface.EXTRA_MESSAGE, message)
				.putExtra(JPushInterface.EXTRA_EXTRA, extra));
	}

	/** A MiPush message, sent as the MiPush SDK delivers it to the manifest's receiver. */
	public static void miPush(String action, boolean notified, String... extra) {
		MiPushMessage message = new MiPushMessage();
		message.setNotified(notified);
		// extra holds key, value pairs, so its length must be even or the last read fails.
		for (int i = 0; i < extra.length; i += 2) {
			message.getExtra().put(extra[i], extra[i + 1]);
		}
		app().sendBroadcast(new Intent(action).setPackage(app().getPackageName())
				.putExtra(PushMessageReceiver.KEY_MESSAGE, message));
	}

	/** Waits until the app has passed the pushed message on to its web pages, the last step of handling it. */
	public static void handled(final String message) throws Exception {
		final String id = JSON.parseObject(message).getString("id");
		waitUntil("push " + id + " handled", 30000, () -> {
			for (Intent i : shadowOf(app()).getBroadcastIntents()) {
				// The message counts as handled once a FLAG_RECEIVER_PUSH broadcast carries its id
				// in "data".
				if (EventListenerCall.FLAG_RECEIVER_PUSH.equals(i.getAction()) && i.getStringExtra("data").contains(id)) {
					return true;
				}
			}
			return false;
		});
	}

	/** The app's message notification once it says text. */
	public static Notification notification(final String text) throws Exception {
		final NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The text is checked as well, since the same notification id can be posted again with new
		// text.
		waitUntil("a notification '" + text + "'", 30000, () -> shadowOf(nm).getNotification(52) != null
				&& text.equals(shadowOf(nm).getNotification(52).extras.getString(Notification.EXTRA_TEXT)));
		return shadowOf(nm).getNotification(52);
	}

	/** The key the server keeps for the phone's push registration. */
	public static String apnsKey(String serialNo) throws Exception {
		return state().apnsKeys.get(serialNo);
	}
}
