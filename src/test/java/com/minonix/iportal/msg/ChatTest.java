/*
 * Drives the chat screens end to end as user u:1001 against a server and other accounts logged in
 * through other(), checking what both sides see. Each test opens a chat or the message list with
 * the inherited helpers, then types, receives, long-presses or resends. Sending and receiving are
 * asynchronous, so the results are checked by waiting with timeouts for rows, delivery marks and
 * server state rather than asserting at once.
 */
package com.minonix.iportal.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.minonix.iportal.R;
import com.minonix.iportal.lock.ForceOfflineActivity;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.standin.MsgTestSupport;
import com.minonix.iportal.standin.StartLoginSupport;
import com.minonix.iportal.util.Urls;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** A chat, sending and receiving: text, the unread state, groups, the long-press menu, resend, refusals. */
public class ChatTest extends MsgTestSupport {

	/**
	 * Counts the rows in the adapter rather than the visible children, so rows scrolled off screen
	 * still count.
	 */
	private static int rows(Activity chat) {
		return ((ListView) chat.findViewById(R.id.dialog_listview)).getAdapter().getCount();
	}

	/** The unread count the badge of 李四's conversation shows. */
	private static int unread(Activity home) {
		TextView badge = (TextView) conversation(home, "李四").findViewById(R.id.msg_icon_unread);
		// A hidden badge means nothing is unread, so it counts as 0 instead of parsing whatever
		// text it last held.
		return badge.getVisibility() == View.VISIBLE ? Integer.parseInt(badge.getText().toString()) : 0;
	}

	@Test
	public void sendsATextAndNotABlankOne() throws Exception {
		Other lisi = other("lisi", "ls123456");
		Activity chat = zhangsanOpens("李四");
		int before = rows(chat);
		// Whitespace alone must add no row, so the count is compared right after typing it.
		type(chat, "   ");
		assertEquals(before, rows(chat));
		type(chat, "明天见");
		View row = waitRow(chat, "明天见");
		// The input is already cleared once the row shows, before delivery is confirmed.
		assertEquals("", ((TextView) chat.findViewById(R.id.dialog_input)).getText().toString());
		waitUntil("delivered", 20000, () -> delivered(chatRow(chat, "明天见")));
		// The receiver sees the sender as u:1001, the id of the logged-in user.
		assertEquals("u:1001", lisi.waitFor("明天见").getString("from"));
		assertEquals(before + 1, rows(chat));
		assertTrue(row.findViewById(R.id.msg_dialog_my).getVisibility() == View.VISIBLE);
	}

	@Test
	public void aReceivedChatShowsWithItsBadgeAndOpeningItReadsIt() throws Exception {
		Other lisi = other("lisi", "ls123456");
		logInOnline("zhangsan", "zs123456");
		Activity home = messages();
		// The badge is read first so the later check is relative to whatever unread count the
		// seeded data already gives.
		int unread = unread(home);
		lisi.send("u:1001", 0, "在吗？");
		waitUntil("the row shows it", 20000, () -> text(conversation(home, "李四"), "在吗？") != null);
		assertEquals(unread + 1, unread(home));

		Activity chat = open(home, "李四");
		waitRow(chat, "在吗？");
		String id = stored("在吗？").getString("id");
		// The server keys the read mark as user id, bar, message id; read() with false waits for
		// the read mark and with true (in the long-press test) for deletion.
		waitUntil("read on the server", 20000, () -> read("1001|" + id, false));
		waitUntil("no badge", 20000, () -> unread(home) == 0);
		lisi.send("u:1001", 0, "看到了吗");
		waitRow(chat, "看到了吗");
		// A message that arrives while the chat is on screen must not raise the badge; the idle
		// lets any late badge update land before the check.
		idleFor(300);
		assertEquals("read while on screen", 0, unread(home));
	}

	@Test
	public void aGroupChatGoesBothWays() throws Exception {
		Other lisi = other("lisi", "ls123456");
		Activity group = zhangsanOpens("计算机学院教师群");
		type(group, "大家好");
		JSONObject got = lisi.waitFor("大家好");
		assertEquals("b:5", got.getString("from"));
		// In a group the message comes from the group id b:5, and the actual speaker travels in
		// the im_speakerId attribute.
		assertEquals("u:1001", got.getJSONObject("attributes").getString("im_speakerId"));
		waitUntil("delivered", 20000, () -> delivered(chatRow(group, "大家好")));

		lisi.send("b:5", 0, "收到，谢谢");
		View row = waitRow(group, "收到，谢谢");
		assertEquals("李四", ((TextView) row.findViewById(R.id.msg_dialog_detail_other_name)).getText().toString());
	}

	@Test
	public void longPressCopiesForwardsAndDeletes() throws Exception {
		Activity chat = zhangsanOpens("李四");
		// Uses a message from the seeded history, so nothing has to be sent first.
		View row = waitRow(chat, "好的，收到。");
		String id = stored("好的，收到。").getString("id");

		// Each action starts from a fresh long press on the content view, which opens the menu
		// that tapMenu picks from.
		row.findViewById(R.id.dialog_content_view).performLongClick();
		tapMenu(chat, "复制");
		ClipboardManager clip = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("好的，收到。", clip.getPrimaryClip().getItemAt(0).getText().toString());

		row.findViewById(R.id.dialog_content_view).performLongClick();
		tapMenu(chat, "转发");
		forwardTo("计算机学院教师群");
		assertEquals("b:5", stored("好的，收到。").getString("to"));

		row.findViewById(R.id.dialog_content_view).performLongClick();
		tapMenu(chat, "删除");
		// Deleting asks for confirmation, and the positive button gives it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil("deleted on the server", 20000, () -> read("1001|" + id, true));
		waitUntil("row gone", 20000, () -> chatRow(chat, "好的，收到。") == null);
	}

	@Test
	public void aFailedMessageIsResentFromItsIconInAChatAndAGroup() throws Exception {
		Other lisi = other("lisi", "ls123456");
		logInOnline("zhangsan", "zs123456");
		Activity home = messages();
		// The same fail-and-resend path runs once for the one-to-one chat and once for the group.
		for (String name : new String[] { "李四", "计算机学院教师群" }) {
			Activity chat = open(home, name);
			String text = "断线时发给" + name;
			// Dropping the connection before typing makes this send fail, so the fail icon appears
			// on the row.
			XMPPManager.getInstance().disconnect();
			type(chat, text);
			waitRow(chat, text);
			waitUntil("failed", 20000,
					() -> chatRow(chat, text).findViewById(R.id.chat_send_fail).getVisibility() == View.VISIBLE);
			// The resend needs a connection, so the test waits until the server sees the user
			// online again.
			XMPPManager.getInstance().start();
			waitUntil("online", 20000, () -> server().isOnline(SeuMobileUtil.getCurrentUserId()));

			// The fail icon opens the menu that holds the resend item.
			chatRow(chat, text).findViewById(R.id.chat_send_fail).performClick();
			tapMenu(chat, "重发");
			waitUntil("delivered", 20000, () -> delivered(chatRow(chat, text)));
			lisi.waitFor(text);
		}
	}

	@Test
	public void ownMessagesStillShowInOpenChatsAfterBeingSentOffline() throws Exception {
		logInOnline("zhangsan", "zs123456");
		Activity home = messages();
		Activity[] chats = { open(home, "李四"), open(home, "计算机学院教师群") };
		// The same account logs in from another device and the force-offline screen is launched,
		// which leaves both open chats offline.
		StartLoginSupport.post(Urls.MI_Login_URL, "serialNo", "0a7c2e1f0-other-phone", "username", "zhangsan", "password",
				"zs123456", "deviceName", "另一台手机");
		launch(started(ForceOfflineActivity.class));
		// Even offline, typing in either chat must still add the user's own row.
		for (Activity chat : chats) {
			type(chat, "下线前写好的");
			waitRow(chat, "下线前写好的");
		}
	}

	@Test
	public void refusedMessagesSayWhy() throws Exception {
		// The incoming message from u:1003 first creates the conversation that the chat is then
		// opened from by name.
		other("wangwu", "ww123456").send("u:1001", 0, "在忙吗");
		Activity chat = zhangsanOpens("王五");

		// Once 1003 refuses strangers from 1001, the row says the message arrived but was refused.
		refuseStrangers(1003, 1001);
		type(chat, "不忙");
		waitUntil("refused", 20000, () -> text(chatRow(chat, "不忙"), "消息已发出，但被对方拒收了") != null);
		removeUser(1003);
		type(chat, "还在吗");
		waitUntil("not found", 20000, () -> text(chatRow(chat, "还在吗"), "消息未送达，对方不存在") != null);
		// For a recipient that no longer exists, the row shows the not-delivered text but offers
		// no fail icon.
		assertTrue(chatRow(chat, "还在吗").findViewById(R.id.chat_send_fail).getVisibility() != View.VISIBLE);
	}
}
