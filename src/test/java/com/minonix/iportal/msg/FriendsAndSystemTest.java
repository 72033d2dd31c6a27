/*
 * Checks the friend-request box and the seeded system conversation as user u:1001. Two accounts
 * send requests: agreeing to one removes its row, makes both sides friends and tells the
 * requester, while refusing the other keeps its row marked as refused. The welcome conversation is
 * in the list after login and, once deleted, does not come back when the list opens again.
 */
package com.minonix.iportal.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.standin.MsgTestSupport;

import org.junit.Test;

/** Friend requests answered in the request box, and the system welcome seeded into the message list. */
public class FriendsAndSystemTest extends MsgTestSupport {

	@Test
	public void aFriendRequestIsAgreedAndAnotherRefused() throws Exception {
		Other zhaoliu = other("zhaoliu", "zl123456");
		zhaoliu.command("addFriend", "userId", 1001, "content", "我是赵六");
		other("sunqi", "sq123456").command("addFriend", "userId", 1001, "content", "我是孙七");
		Activity box = zhangsanOpens("好友请求");

		waitRow(box, "赵六 请求添加你为好友").findViewById(R.id.msg_request_agree).performClick();
		waitUntil("agreed", 20000, () -> chatRow(box, "赵六 请求添加你为好友") == null);
		// Agreeing makes the server record 1001 and 1004 as friends.
		assertTrue(friends(1001, 1004, false));
		// The requester is told of the agreement, with 1001 as im_requestUserId.
		assertEquals("u:1001", zhaoliu.waitFor("已同意你的好友请求").getJSONObject("attributes").getString("im_requestUserId"));
		assertTrue(text(box.findViewById(R.id.dialog_listview), "你们已经是好友了") != null);

		waitRow(box, "孙七 请求添加你为好友").findViewById(R.id.msg_request_refuse).performClick();
		waitUntil("refused", 20000, () -> text(chatRow(box, "孙七 请求添加你为好友"), "已拒绝") != null);
		// Refusing leaves no friendship between 1005 and 1001 in either direction.
		assertFalse(friends(1005, 1001, true));
		assertFalse(friends(1001, 1005, false));
		// A refused request no longer offers the agree button.
		assertTrue(chatRow(box, "孙七").findViewById(R.id.msg_request_agree).getVisibility() != View.VISIBLE);
	}

	@Test
	public void theSystemWelcomeIsSeededOnceIntoTheList() throws Exception {
		logInOnline("zhangsan", "zs123456");
		Activity home = messages();
		View system = conversation(home, "系统信息");
		assertEquals("欢迎使用即时消息！", ((TextView) system.findViewById(R.id.msg_content)).getText().toString());
		Activity box = open(home, "系统信息");
		waitRow(box, "您可以和通讯录中的联系人聊天了");

		system.findViewById(R.id.index_delete_button).performClick();
		waitUntil("deleted", 20000, () -> conversation(home, "系统信息") == null);
		// Opening the message list again must not seed the welcome a second time.
		assertNull("not seeded again", text(messages().findViewById(R.id.conversation_listview), "欢迎使用即时消息"));
	}
}
