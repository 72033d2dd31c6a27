package com.minonix.iportal.standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.minonix.iportal.PhoneTestCase;
import com.minonix.iportal.R;
import com.minonix.iportal.msg.MsgMainActivity;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.view.QQTipView;

import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Messaging tests: the app logged in and online, the message home, chats opened from it, the other side on a
 * second XMPP client, and what the stand-in server stored.
 */
public abstract class MsgTestSupport extends PhoneTestCase {

	private final List<Other> others = new ArrayList<Other>();
	/**
	 * Chats opened and clients connected are kept, so goOffline can close them after each test.
	 */
	private final List<ActivityController<? extends Activity>> opened = new ArrayList<ActivityController<? extends Activity>>();

	@After
	public void goOffline() {
		for (ActivityController<? extends Activity> chat : opened) {
			// Each chat goes through the lifecycle in order, ending in destroy.
			chat.pause().stop().destroy();
		}
		for (Other other : others) {
			// Each second client disconnects, so none stays logged in for the next test.
			other.connection.disconnect();
		}
	}

	/** Logs in on the login screen and waits until the app's XMPP connection is up. */
	protected static void logInOnline(String loginName, String password) throws Exception {
		logIn(loginName, password);
		waitUntil("online", 30000, () -> server().isOnline(SeuMobileUtil.getCurrentUserId()));
		idleFor(200);
		// Clears the started-screen queue, so the login's next screen isn't taken for one a test
		// waits on.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
	}

	/** Logs in as zhangsan and opens the conversation from the message home. */
	protected Activity zhangsanOpens(String conversation) throws Exception {
		logInOnline("zhangsan", "zs123456");
		Activity home = messages();
		waitUntil(conversation + " listed", 20000, () -> conversation(home, conversation) != null);
		return open(home, conversation);
	}

	/** The message home (MsgMainActivity) with its conversation list from the server. */
	protected static Activity messages() throws Exception {
		Activity home = launch(new Intent(RuntimeEnvironment.getApplication(), MsgMainActivity.class));
		// The home must list a 李四 conversation; this is the sign the server's list arrived.
		waitUntil("conversations", 20000, () -> conversation(home, "李四") != null);
		return home;
	}

	/** The conversation row that names the target. */
	protected static View conversation(Activity host, String name) {
		ListView list = (ListView) host.findViewById(R.id.conversation_listview);
		// Only rows laid out as children are searched. A missing list counts as no match.
		for (int i = 0; list != null && i < list.getChildCount(); i++) {
			TextView title = (TextView) list.getChildAt(i).findViewById(R.id.msg_title);
			if (name.equals(title.getText().toString())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/** Taps the conversation and opens the screen it starts (closed after the test). */
	protected Activity open(Activity host, String name) throws Exception {
		conversation(host, name).findViewById(R.id.linearLayout1).performClick();
		Intent intent = nextStartedActivity(5000);
		// The started screen is built from its component class. setup() takes it to resumed, and
		// it is kept so goOffline destroys it.
		ActivityController<? extends Activity> chat = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		opened.add(chat);
		idleFor(100);
		return chat.get();
	}

	/** Types the text into the chat and taps send. */
	protected static void type(Activity chat, String text) {
		((EditText) chat.findViewById(R.id.dialog_input)).setText(text);
		chat.findViewById(R.id.dialog_send).performClick();
	}

	/** The first visible view under root whose text contains the text; null when none. */
	protected static TextView text(View root, String text) {
		// The search is depth-first and skips hidden subtrees; the text only has to be contained.
		if (root == null || root.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) {
			return (TextView) root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView found = text(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Waits for the chat row that shows the text. */
	protected static View waitRow(Activity chat, String text) throws Exception {
		waitUntil("row " + text, 20000, () -> chatRow(chat, text) != null);
		return chatRow(chat, text);
	}

	/** Whether the outgoing row shows its message delivered: no spinner, no resend icon, no refusal. */
	protected static boolean delivered(View row) {
		// A missing row counts as not delivered.
		return row != null && row.findViewById(R.id.chat_progress_bar).getVisibility() != View.VISIBLE
				&& row.findViewById(R.id.chat_send_fail).getVisibility() != View.VISIBLE
				&& row.findViewById(R.id.msg_refused_tip).getVisibility() != View.VISIBLE;
	}

	/** The chat row (a child of the chat list) that shows the text; null when none. */
	protected static View chatRow(Activity chat, String text) {
		ListView list = (ListView) chat.findViewById(R.id.dialog_listview);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (text(list.getChildAt(i), text) != null) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/** On the conversation picker that forwarding opened, sends to the named conversation. */
	protected static void forwardTo(String name) throws Exception {
		Activity pick = launch(nextStartedActivity(5000));
		ListView convs = (ListView) pick.findViewById(R.id.dialog_list_listview);
		int row = 0;
		// The picked row's child index is used as its position and id.
		while (text(convs.getChildAt(row), name) == null) {
			row++;
		}
		convs.performItemClick(convs.getChildAt(row), row, row);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_but2).performClick();
		// Done only when the "已转发" toast shows.
		waitUntil("forwarded", 20000, () -> "已转发".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Taps an item of the pop-up menu (QQTipView) that a long press or the resend icon opened. */
	protected static void tapMenu(Activity chat, String title) {
		idleFor(100);
		ViewGroup root = (ViewGroup) chat.findViewById(R.id.dialog_root_con);
		// The menu must be the last child of the root. Its items and bounds are private fields,
		// read by reflection.
		View menu = root.getChildAt(root.getChildCount() - 1);
		assertEquals(QQTipView.class, menu.getClass());
		List<?> items = ReflectionHelpers.getField(menu, "items");
		int index = 0;
		while (!title.equals(ReflectionHelpers.callInstanceMethod(items.get(index), "getTitle"))) {
			index++;
		}
		RectF rect = ReflectionHelpers.getField(menu, "menuRect");
		// The items split the menu into equal slots, and x is the middle of the one wanted. With
		// left 0, width 400, 4 items and index 1, x is 150.
		float x = rect.left + rect.width() / items.size() * (index + 0.5f);
		long now = SystemClock.uptimeMillis();
		// A single ACTION_UP picks the item.
		menu.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, rect.centerY(), 0));
	}

	// ---- the other side

	/** A second XMPP client logged in as the user: the other side of a chat. */
	protected Other other(String loginName, String password) throws Exception {
		Other other = new Other(loginName, password);
		others.add(other);
		return other;
	}

	protected static class Other {
		final XMPPTCPConnection connection;
		/** The message bodies (message json) the server delivered to this client. */
		public final List<JSONObject> received = new CopyOnWriteArrayList<JSONObject>();

		Other(String loginName, String password) throws Exception {
			// Connects in plain text to port 5222 on this machine with PLAIN login. The resource
			// "other" keeps it apart from the app's own session.
			connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
					.setUsernameAndPassword(loginName, password).setXmppDomain("mim.univ18.example")
					.setHostAddress(InetAddress.getByName("127.0.0.1")).setPort(5222).setResource("other")
					.setSecurityMode(SecurityMode.disabled).addEnabledSaslMechanism("PLAIN").build());
			// The listener runs on another thread, so received is a CopyOnWriteArrayList that the
			// test can read while it grows. Every message body must be JSON.
			connection.addAsyncStanzaListener(p -> received.add(JSON.parseObject(((Message) p).getBody())),
					StanzaTypeFilter.MESSAGE);
			connection.connect().login();
		}

		/** Sends a command {"command", "params"} as the app does, and waits for the server's reply. */
		public void command(String method, Object... params) throws Exception {
			// params are name, value pairs. The JSON goes as escaped text inside a <command
			// xmlns="iportal:im"> set.
			final String json = Portal.obj("command", method, "params", Portal.obj(params)).toJSONString();
			IQ iq = new IQ("command", "iportal:im") {
				@Override
				protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
					xml.rightAngleBracket();
					xml.escape(json);
					return xml;
				}
			};
			iq.setType(IQ.Type.set);
			// Throws on an error reply, or when none comes within 20 s.
			connection.createStanzaCollectorAndSend(iq).nextResultOrThrow(20000);
		}

		/** Sends a chat to the address ("u:1001", "b:5"). */
		public void send(String to, int contentType, String content) throws Exception {
			command("sendMessage", "to", to, "contentType", contentType, "content", content);
		}

		/** Waits for a delivered message whose content contains the text. */
		public JSONObject waitFor(String content) throws Exception {
			JSONObject[] found = new JSONObject[1];
			waitUntil("delivered: " + content, 20000, () -> {
				// The last match wins.
				for (JSONObject m : received) {
					if (m.getString("content").contains(content)) {
						found[0] = m;
					}
				}
				return found[0] != null;
			});
			return found[0];
		}
	}

	// ---- what the server holds

	static State state() throws Exception {
		return server().state;
	}

	/** The newest message the server stored whose content contains the text. */
	protected static JSONObject stored(String content) throws Exception {
		// The last match in the stored order is kept, so the newest wins.
		JSONObject found = null;
		synchronized (state()) {
			for (JSONObject m : state().messages) {
				if (m.getString("content").contains(content)) {
					found = m;
				}
			}
		}
		assertNotNull("stored: " + content, found);
		return found;
	}

	/** Whether the user ("1001|u:1002": user id and target) deleted the conversation on the server. */
	protected static boolean cleared(String userAndTarget) throws Exception {
		synchronized (state()) {
			return state().clearedSessions.containsKey(userAndTarget);
		}
	}

	/** Whether the server holds the message ("1001|m123": user id and message id) as read, or deleted, by the user. */
	protected static boolean read(String userAndMessage, boolean deleted) throws Exception {
		synchronized (state()) {
			return (deleted ? state().deleted : state().read).contains(userAndMessage);
		}
	}

	/** The user takes messages from friends only, and is no longer the friend of the other. */
	protected static void refuseStrangers(long user, long other) throws Exception {
		synchronized (state()) {
			state().msgConfig(user).put("onlyReceiveFriendMsg", "1");
			state().removeFriend(user, other);
		}
	}

	/** The server no longer knows the user. */
	protected static void removeUser(long user) throws Exception {
		synchronized (state()) {
			state().users.remove(user);
		}
	}

	/** Whether the server holds the two users as friends, or (pending) the first asking the second. */
	protected static boolean friends(long a, long b, boolean pending) throws Exception {
		synchronized (state()) {
			// Friends must be held both ways; a pending request is held only under the asker.
			return pending ? state().friendRequests.get(a) != null && state().friendRequests.get(a).contains(b)
					: state().friend(a, b) != null && state().friend(b, a) != null;
		}
	}

	/** A picture the server holds as an upload leaves it; its resource id. */
	protected static String picture(String key) throws Exception {
		synchronized (state()) {
			// Stored as an upload would leave it: an "r" id, an empty thumbId, the size, and MD5s
			// of the whole file, its head and its tail.
			String resId = "r" + state().nextId();
			byte[] png = State.png(key);
			String[] signs = State.fileSigns(png);
			state().resources.put(resId, Portal.obj("resId", resId, "thumbId", "", "fileName", key + ".png", "format", "png",
					"size", png.length, "fullMD5", signs[0], "headMD5", signs[1], "tailMD5", signs[2]));
			state().resourceBytes.put(resId, png);
			return resId;
		}
	}

	/** The bytes the server stored for the resource. */
	protected static byte[] bytes(String resId) throws Exception {
		synchronized (state()) {
			return state().resourceBytes.get(resId);
		}
	}

	/** Whom an upload of the resource was addressed to ("b:5", "u:1002"). */
	protected static String sentTo(String resId) throws Exception {
		synchronized (state()) {
			return state().resources.get(resId).getString("to");
		}
	}

	/** The group album the server holds, null when there is none. */
	protected static JSONObject album(String albumId) throws Exception {
		synchronized (state()) {
			return state().albums.get(albumId);
		}
	}
}
