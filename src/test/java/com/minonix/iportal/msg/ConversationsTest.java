/*
 * Exercises the conversation list as user u:1001: what each row shows, which screen a tap on a row
 * or an avatar starts and with which extras, switching between the message and contact tabs,
 * search and deletion, and the list opened from a web page through the JavaScript bridge. Started
 * screens are caught as intents with nextStartedActivity and launched by hand only where the test
 * goes on inside them. Server state is checked after deletion to confirm it goes beyond the
 * screen.
 */
package com.minonix.iportal.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.app.HtmlAppActivity;
import com.minonix.iportal.app.contact.ContactSomeOneDetailActivity;
import com.minonix.iportal.msg.dialog.DialogClusterActivity;
import com.minonix.iportal.msg.dialog.DialogPersonActivity;
import com.minonix.iportal.msg.dialog.DialogRequestActivity;
import com.minonix.iportal.service.js.JsInterface;
import com.minonix.iportal.standin.MsgTestSupport;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.SeuWebView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The conversation list: its rows, what they open, swipe delete, search, and the message home of web apps. */
public class ConversationsTest extends MsgTestSupport {

	/**
	 * Overloads the inherited text(View, String), which finds a view by the text it shows, with a
	 * lookup of a child's text by id.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Clicks the view, waits up to 5000 ms for the next started activity and checks its class; the
	 * intent is returned so callers can check its extras.
	 */
	private static Intent tap(View view, Class<?> opens) {
		view.performClick();
		Intent intent = nextStartedActivity(5000);
		assertEquals(opens.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void rowsShowNameTextTimeAndUnreadAndOpenChatsAndProfiles() throws Exception {
		// A friend request from another account is sent before login so that the request box
		// appears in the list.
		other("zhaoliu", "zl123456").command("addFriend", "userId", 1001, "content", "我是赵六");
		logInOnline("zhangsan", "zs123456");
		MainActivity main = (MainActivity) launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
		main.findViewById(R.id.msg_footer).performClick();
		// Waiting for the request box also makes sure the list has loaded before its rows are
		// read.
		waitUntil("the request box listed", 20000, () -> conversation(main, "好友请求") != null);

		View lisi = conversation(main, "李四");
		assertEquals("好的，收到。", text(lisi, R.id.msg_content));
		// The time column is formatted with DateUtil.getDateStr3 from the stored message's
		// timeStamp, so the expected value uses the same formatter.
		assertEquals(DateUtil.getDateStr3(stored("好的，收到。").getLongValue("timeStamp")), text(lisi, R.id.msg_time));
		assertEquals("1", text(lisi, R.id.msg_icon_unread));
		View group = conversation(main, "计算机学院教师群");
		// A group row prefixes its last message with the speaker's name and a colon.
		assertEquals("王五:本周图书馆延长开放至22点。", text(group, R.id.msg_content));
		assertEquals("1", text(group, R.id.msg_icon_unread));
		assertTrue(text(conversation(main, "好友请求"), R.id.msg_content).contains("赵六 请求添加你为好友"));

		// Rows open through their linearLayout1 child; a one-to-one chat gets the peer u:1002 as
		// targetId and the user's own id as userId.
		Intent chat = tap(lisi.findViewById(R.id.linearLayout1), DialogPersonActivity.class);
		assertEquals("u:1002", chat.getStringExtra("targetId"));
		assertEquals("u:1001", chat.getStringExtra("userId"));
		// Groups and the request box open their own screens, with b:5 and b:1 as targets.
		assertEquals("b:5", tap(group.findViewById(R.id.linearLayout1), DialogClusterActivity.class).getStringExtra("targetId"));
		assertEquals("b:1", tap(conversation(main, "好友请求").findViewById(R.id.linearLayout1), DialogRequestActivity.class)
				.getStringExtra("targetId"));

		// A person's avatar opens the profile with the numeric id 1002 and the display name.
		Intent profile = tap(lisi.findViewById(R.id.msg_icon_photo), ContactSomeOneDetailActivity.class);
		assertEquals(1002L, profile.getLongExtra("user", 0));
		assertEquals("李四", profile.getStringExtra("userName"));
		conversation(main, "好友请求").findViewById(R.id.msg_icon_photo).performClick();
		// The request box's avatar starts nothing, so a short 500 ms wait finds no intent.
		assertNull("a box's avatar opens nothing", nextStartedActivity(500));
	}

	@Test
	public void theMsgTabTappedOnTheContactsShowsTheMessagesAndTheContactsOpenAgain() throws Exception {
		logInOnline("zhangsan", "zs123456");
		MainActivity main = (MainActivity) launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
		// the msg tab, its contacts radio, the msg tab again (its reload event), and the contacts radio again
		for (int tap : new int[] { R.id.msg_footer, R.id.connact_radio, R.id.msg_footer, R.id.connact_radio }) {
			main.findViewById(tap).performClick();
			int shown = tap == R.id.msg_footer ? R.id.conversation_listview : R.id.contacts_favorite_list;
			// The tab's view may not exist yet right after the tap, so the condition checks for
			// null before checking it is shown.
			waitUntil("shown: " + shown, 20000, () -> main.findViewById(shown) != null && main.findViewById(shown).isShown());
		}
	}

	@Test
	public void searchFindsByNameAndSwipeDeletesOnTheServer() throws Exception {
		// The message from u:1003 puts a conversation with that user in the list for the search to
		// find.
		other("wangwu", "ww123456").send("u:1001", 0, "周五开会");
		logInOnline("zhangsan", "zs123456");
		Activity home = messages();
		waitUntil("王五 listed", 20000, () -> conversation(home, "王五") != null);

		home.findViewById(R.id.conversation_search_layout).performClick();
		Activity search = launch(nextStartedActivity(5000));
		EditText query = (EditText) search.findViewById(R.id.search_editText);
		ListView found = (ListView) search.findViewById(R.id.friend_search_listview);
		query.setText("无此人");
		// A query with no match shows the no-result text.
		assertEquals("无结果", ((TextView) search.findViewById(R.id.empty_friend_search)).getText().toString());
		query.setText("王");
		// The idle lets the filtered list lay out its rows before its children are counted.
		idleFor(300);
		assertEquals(1, found.getChildCount());
		assertEquals("周五开会", text(found.getChildAt(0), R.id.msg_content));
		found.performItemClick(found.getChildAt(0), 0, 0);
		// Tapping the one result opens the chat with u:1003.
		assertEquals("u:1003", nextStartedActivity(5000).getStringExtra("targetId"));

		// The row's delete button is clicked directly instead of swiping to reveal it.
		conversation(home, "王五").findViewById(R.id.index_delete_button).performClick();
		waitUntil("王五 gone", 20000, () -> conversation(home, "王五") == null);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		// The conversation is also cleared on the server, keyed as user id, bar, peer id.
		assertTrue(cleared("1001|u:1003"));
	}

	@Test
	public void messageHomeOfAWebAppReportsItsClosingToThePage() throws Exception {
		logInOnline("zhangsan", "zs123456");
		Activity web = launch(new Intent(RuntimeEnvironment.getApplication(), HtmlAppActivity.class)
				.putExtra("appUrl", "http://m.univ18.example/mobile/card.html"));
		WebView page = (WebView) web.findViewById(R.id.html_app_webview);
		// The page's JavaScript bridge is fetched from the interfaces registered on the WebView
		// under the app's interface name.
		JsInterface js = (JsInterface) shadowOf(page).getJavascriptInterface(SeuWebView.JS_INTERFACE_NAME);
		// The JSON command asks IMService to open the session list and names done as the callback.
		js.exec("{\"service\":\"IMService\",\"action\":\"openSessionList\",\"callback\":\"done\"}");
		Activity home = launch(nextStartedActivity(5000));
		waitUntil("conversations", 20000, () -> conversation(home, "李四") != null);
		// Leaving the list with back must finish it and report to the page: the last URL loaded
		// into the WebView must be a javascript: call of done whose result is 1.
		home.onBackPressed();
		assertTrue(home.isFinishing());
		// The idle gives the report time to reach the WebView before its last URL is read.
		idleFor(200);
		String reported = shadowOf(page).getLastLoadedUrl();
		assertTrue(reported, reported.startsWith("javascript:done({") && reported.contains("\"result\":1"));
	}
}
