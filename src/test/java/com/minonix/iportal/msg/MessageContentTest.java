package com.minonix.iportal.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.minonix.iportal.R;
import com.minonix.iportal.standin.MsgTestSupport;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import cn.jpush.android.api.JPushInterface;

/** What a message shows: mix messages with their read receipt, smileys, and the screen of a pushed link. */
public class MessageContentTest extends MsgTestSupport {

	@Test
	public void anAppMixMessageShowsUnreadUntilTappedWhichSendsTheReceiptAndOpensItsLink() throws Exception {
		Activity box = zhangsanOpens("系统信息");
		View row = waitRow(box, "校园卡已开通");
		// The newest stored message whose content contains this text; the link the row opens must
		// carry its id as iportal.im.imid.
		String id = stored("%E6%A0%A1%E5%9B%AD%E5%8D%A1").getString("id");
		assertEquals(View.VISIBLE, row.findViewById(R.id.msg_compon_unread).getVisibility());

		row.findViewById(R.id.msg_compon_layout).performClick();
		// Waits up to 5000 ms for the intent the tap started.
		Intent link = nextStartedActivity(5000);
		assertTrue(link.getStringExtra("appUrl"), link.getStringExtra("appUrl")
				.startsWith("http://m.univ18.example/mobile/card.html?iportal.im.imid=" + id + "&iportal.im.recvUid=1001"));
		// The server's read set is keyed "user id|message id", so this polls for zhangsan's
		// receipt of this message.
		waitUntil("receipt on the server", 20000, () -> read("1001|" + id, false));
		// The row is looked up again on each poll rather than reusing the earlier reference.
		waitUntil("shown read", 20000,
				() -> chatRow(box, "校园卡已开通").findViewById(R.id.msg_compon_unread).getVisibility() != View.VISIBLE);
	}

	@Test
	public void smileysShowAsPicturesBothWays() throws Exception {
		Other lisi = other("lisi", "ls123456");
		Activity chat = zhangsanOpens("李四");
		type(chat, "一言为定[赞]");
		// Lisi replies only once his client has received zhangsan's text, so the two rows arrive
		// in order.
		lisi.waitFor("一言为定[赞]");
		lisi.send("u:1001", 0, "[微笑][握手]");
		// The loop passes only if each row's text holds at least one ImageSpan, i.e. its smiley
		// codes render as pictures.
		for (String text : new String[] { "一言为定", "[微笑][握手]" }) {
			Spanned shown = (Spanned) text(waitRow(chat, text), text).getText();
			assertTrue(text, shown.getSpans(0, shown.length(), ImageSpan.class).length > 0);
		}
	}

	@Test
	public void aGroupNoticeWithoutLinkOpensNothingInTheRowOfAPictureBeforeIt() throws Exception {
		Other lisi = other("lisi", "ls123456");
		Activity group = zhangsanOpens("计算机学院教师群");
		ListView list = (ListView) group.findViewById(R.id.dialog_listview);
		int before = list.getAdapter().getCount();
		// One resource descriptor serves as both the picture and its thumbnail.
		String res = "{\"resId\":\"" + picture("合照") + "\",\"format\":\"png\"}";
		lisi.send("b:5", 10, "{\"pic\":" + res + ",\"thumb\":" + res + "}");
		waitUntil("the picture", 20000, () -> list.getAdapter().getCount() == before + 1);
		// Idles briefly so the picture row settles before the notice arrives.
		idleFor(300);
		lisi.command("sendMessage", "to", "b:5", "contentType", 0, "messageType", 3, "content", "请查收通知");
		waitRow(group, "请查收通知").findViewById(R.id.dialog_content_view).performClick();
		// Null after 500 ms means tapping a notice without a link started no screen.
		assertNull(nextStartedActivity(500));
	}

	@Test
	public void aPushedLinkOpensFromItsNotification() throws Exception {
		logInOnline("zhangsan", "zs123456");
		// The "extras" field is itself a JSON string holding im_linkUrl, which is why its quotes
		// are escaped twice.
		Intent push = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName())
				.putExtra(JPushInterface.EXTRA_EXTRA, "{\"xmpptype\":0,\"extras\":\"{\\\"im_linkUrl\\\":"
						+ "\\\"http://m.univ18.example/mobile/notice.html\\\"}\"}")
				.putExtra(JPushInterface.EXTRA_MESSAGE, "{\"id\":\"push-1\",\"from\":\"b:0\",\"fromName\":\"系统信息\","
						+ "\"to\":\"u:1001\",\"content\":\"放假通知\",\"contentType\":0}");
		RuntimeEnvironment.getApplication().sendBroadcast(push);
		NotificationManager notices = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		waitUntil("notified", 20000, () -> shadowOf(notices).getAllNotifications().size() == 1);
		Notification notice = shadowOf(notices).getAllNotifications().get(0);
		assertTrue(shadowOf(notice).getContentText().toString().contains("放假通知"));

		// Launches the intent saved in the notification's pending intent, as tapping it would.
		Activity page = launch(shadowOf(notice.contentIntent).getSavedIntent());
		WebView web = (WebView) page.findViewById(R.id.msg_link);
		assertEquals("http://m.univ18.example/mobile/notice.html", shadowOf(web).getLastLoadedUrl());
		page.findViewById(R.id.left_actionbar_base).performClick();
		assertTrue(page.isFinishing());
	}
}
