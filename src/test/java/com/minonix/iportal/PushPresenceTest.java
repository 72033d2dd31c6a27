/*
 * Drives pushes through the app's JPush and MiPush receivers and checks what follows: the
 * registration id reaching the server, one notification per message with its title, sound and tap
 * target, no notification for repeated, malformed or muted pushes, launcher badges per phone
 * maker, the forced sign-out command, and IM presence following the foreground and background.
 * ContactsPushSupport helpers log a user in, build a message the server only pushes, deliver it,
 * and wait for it to be handled or for its notification. noNotificationAfter and the
 * LauncherBadges provider are shared helpers, and each test logs in before it pushes.
 */
package com.minonix.iportal;

import static com.minonix.iportal.standin.ContactsPushSupport.app;
import static com.minonix.iportal.standin.ContactsPushSupport.handled;
import static com.minonix.iportal.standin.ContactsPushSupport.jpush;
import static com.minonix.iportal.standin.ContactsPushSupport.loggedIn;
import static com.minonix.iportal.standin.ContactsPushSupport.miPush;
import static com.minonix.iportal.standin.ContactsPushSupport.notification;
import static com.minonix.iportal.standin.ContactsPushSupport.pushOnly;
import static com.minonix.iportal.standin.ContactsPushSupport.row;
import static com.minonix.iportal.standin.ContactsPushSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSONObject;
import com.minonix.iportal.lock.ForceOfflineActivity;
import com.minonix.iportal.msg.dialog.MsgLinkUrlsActivity;
import com.minonix.iportal.my.MyMainActivity;
import com.minonix.iportal.standin.ContactsPushSupport;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.List;

/**
 * Push (JPush and MiPush, as their SDKs deliver to the app's receivers), the notifications it raises, and
 * the IM connection: forced off line, the background and back.
 */
public class PushPresenceTest extends PhoneTestCase {

	/**
	 * Extras for a plain chat push: xmpptype 0 and an extras object that is itself a JSON string
	 * nested inside the JSON. Tests needing a link or a command pass their own extras instead.
	 */
	private static final String CHAT = "{\"xmpptype\":0,\"extras\":\"{}\"}";

	@Test
	public void jpushRegistrationIdReachesTheServer() throws Exception {
		// the push SDK has no id yet when the user logs in, so the login does not carry one
		app().getSharedPreferences("jpush_standin", Context.MODE_PRIVATE).edit().clear().commit();
		loggedIn("zhangsan", "zs123456");
		// The id is read after init, then announced with the broadcast the SDK sends, scoped to
		// the app's package so only its receiver gets it.
		JPushInterface.init(app());
		String id = JPushInterface.getRegistrationID(app());
		app().sendBroadcast(new Intent(JPushInterface.ACTION_REGISTRATION_ID).addCategory(app().getPackageName())
				.setPackage(app().getPackageName()).putExtra(JPushInterface.EXTRA_REGISTRATION_ID, id));
		// the next start registers it with the server
		launch(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
		// The server's record is looked up by this phone's serial-number digest; the registration
		// may finish after launch returns, so the check polls for up to 30 s.
		String serialNo = SeuMobileUtil.getUserSerialNoMd5(app());
		waitUntil("the push id on the server", 30000, () -> id.equals(ContactsPushSupport.apnsKey(serialNo)));
	}

	@Test
	public void jpushChatNotifiesOnceAndOpensItsConversation() throws Exception {
		loggedIn("zhangsan", "zs123456");
		// pushOnly returns the payload that jpush delivers; the last argument is the message's
		// extra attributes, which later tests fill with a mute flag or badge content.
		String chat = pushOnly(1002, 1001, "明天的会改到九点", null);
		jpush(chat, CHAT);
		// The notification is found by its text, the sender's name, a colon and the message, and
		// carries the fixed reminder title.
		Notification shown = notification("李四:明天的会改到九点");
		assertEquals("消息提醒", shown.extras.getString(Notification.EXTRA_TITLE));

		// the same message again and a malformed push: no notification
		String malformed = pushOnly(1002, 1001, "格式不对", null);
		// Delivering the same payload a second time and a push whose extras are not JSON must both
		// be dropped without a notification.
		noNotificationAfter(() -> {
			jpush(chat, CHAT);
			jpush(malformed, "xmpptype=0");
		});

		// Starting what the notification's tap would start lands on MainActivity, with the
		// conversation listed under the sender's name.
		Activity main = launch(shadowOf(shown.contentIntent).getSavedIntent());
		assertTrue(main instanceof MainActivity);
		row(main, R.id.conversation_listview, "李四");
		// the main screen's msg tab has the contacts tab too
		main.findViewById(R.id.connact_radio).performClick();
		row(main, R.id.contacts_favorite_list, "李四");
	}

	/** After the pushes and a muted message behind them, no notification shows (nor any sound). */
	private static void noNotificationAfter(Runnable pushes) throws Exception {
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Clearing first means only notifications raised by these pushes count in the final size
		// check.
		nm.cancelAll();
		pushes.run();
		JSONObject mute = new JSONObject();
		mute.put("im_mute", 1);
		String muted = pushOnly(1002, 1001, "免打扰的消息", mute);
		// handled(muted) waits until this last push is processed, giving the earlier ones time to
		// be handled before the count is read; the im_mute flag must keep this one silent too.
		jpush(muted, CHAT);
		handled(muted);
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void notificationSoundFollowsMsgVoiceConfigAndTapsGoToTheLinkOrTheMessages() throws Exception {
		// Per-user sound settings: 1001 on ("1"), 1002 off ("0"); each notification follows the
		// setting of the user logged in when it arrives.
		ContactsPushSupport.voiceAlert(1001, "1");
		ContactsPushSupport.voiceAlert(1002, "0");
		loggedIn("zhangsan", "zs123456");
		// The im_linkUrl in the extras makes the tap open MsgLinkUrlsActivity with that link
		// rather than the message list.
		jpush(pushOnly(1002, 1001, "校园卡已开通", null),
				"{\"xmpptype\":0,\"extras\":\"{\\\"im_linkUrl\\\":\\\"http://m.univ18.example/mobile/card.html\\\"}\"}");
		Notification loud = notification("李四:校园卡已开通");
		assertEquals(Notification.DEFAULT_SOUND, loud.defaults);
		Intent tap = shadowOf(loud.contentIntent).getSavedIntent();
		assertEquals(MsgLinkUrlsActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("http://m.univ18.example/mobile/card.html", tap.getStringExtra("linkUrls"));

		// another user of the phone, who keeps pushed messages quiet
		loggedIn("lisi", "ls123456");
		jpush(pushOnly(1001, 1002, "收到", null), CHAT);
		Notification quiet = notification("张三:收到");
		// defaults 0 means no sound, matching the "0" set for 1002 above.
		assertEquals(0, quiet.defaults);
		tap = shadowOf(quiet.contentIntent).getSavedIntent();
		// Without a link the tap opens MainActivity with showType "1"; joining both into one
		// string lets a single assert report either mismatch.
		assertEquals(MainActivity.class.getName() + " 1", tap.getComponent().getClassName() + " " + tap.getStringExtra("showType"));
	}

	@Test
	public void imConnectionDropsInTheBackgroundAndComesBackInTheForeground() throws Exception {
		LoginActivity login = loggedIn("zhangsan", "zs123456");
		// MyMainActivity is set up so a started activity remains once the login screen stops.
		ActivityController<MyMainActivity> my = Robolectric.buildActivity(MyMainActivity.class).setup();
		// the login screen, done, stops behind it
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(login);
		InstrumentationRegistry.getInstrumentation().callActivityOnStop(login);
		waitUntil("zhangsan on the IM server", 30000, () -> server().isOnline(1001));
		// With the login screen already stopped, stopping MyMainActivity leaves no started
		// activity, which must take the user off the IM server; start and resume must bring the
		// user back.
		my.pause().stop();
		waitUntil("zhangsan off the IM server in the background", 30000, () -> !server().isOnline(1001));
		my.start().resume();
		waitUntil("zhangsan back on the IM server", 30000, () -> server().isOnline(1001));
	}

	@Test
	public void launcherBadgeFollowsThePhoneMaker() throws Exception {
		loggedIn("zhangsan", "zs123456");
		// The recording provider is registered under both authorities a badge call may target; its
		// static call log is cleared so only these pushes count.
		Robolectric.setupContentProvider(LauncherBadges.class, "com.huawei.android.launcher.settings");
		Robolectric.setupContentProvider(LauncherBadges.class, "com.sec.badge");
		LauncherBadges.calls.clear();
		// Urls.AppBadge is static and shared by all tests, so its value is saved here and restored
		// in finally.
		int appBadge = Urls.AppBadge;
		// a build that shows the count a push carries on the launcher icon
		Urls.AppBadge = 1;
		try {
			// Four makers each get the same push with badgeValue 150; across all five pushes the
			// asserts after the loop expect one provider call and two badge broadcasts in total.
			for (String maker : new String[] { "HUAWEI", "vivo", "samsung", "Google" }) {
				ShadowBuild.setManufacturer(maker);
				JSONObject attributes = new JSONObject();
				attributes.put("content", "{\"badgeValue\":\"150\",\"content\":\"150条待办\"}");
				String chat = pushOnly(1002, 1001, "待办提醒", attributes);
				jpush(chat, CHAT);
				handled(chat);
			}
			// a count that is not a number sets no badge, and the message is still handled
			JSONObject attributes = new JSONObject();
			attributes.put("content", "{\"badgeValue\":\"很多\",\"content\":\"待办很多\"}");
			String chat = pushOnly(1002, 1001, "待办很多", attributes);
			jpush(chat, CHAT);
			handled(chat);
		} finally {
			Urls.AppBadge = appBadge;
		}
		// The single provider call records method, package, launcher class and the number 150
		// parsed from badgeValue.
		assertEquals("[change_badge com.minonix.iportal com.minonix.iportal.WelcomeActivity 150]", LauncherBadges.calls.toString());
		StringBuilder broadcasts = new StringBuilder();
		for (Intent i : shadowOf(app()).getBroadcastIntents()) {
			// Badge broadcasts are picked out by action; extras are read with -1 or null defaults
			// so an absent extra still shows in the string.
			if (i.getAction().startsWith("launcher.") || i.getAction().contains("BADGE")) {
				broadcasts.append(i.getAction()).append(' ').append(i.getIntExtra("notificationNum", -1)).append(' ')
						.append(i.getIntExtra("badge_count", -1)).append(' ').append(i.getStringExtra("className"))
						.append(i.getStringExtra("badge_count_class_name")).append(';');
			}
		}
		// The first broadcast carries 99 under notificationNum, not 150, and names the class under
		// className; the second carries 150 under badge_count and names it under
		// badge_count_class_name.
		assertEquals("launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM 99 -1 com.minonix.iportal.WelcomeActivitynull;"
				+ "android.intent.action.BADGE_COUNT_UPDATE -1 150 nullcom.minonix.iportal.WelcomeActivity;", broadcasts.toString());
	}

	/** A launcher's badge store, for the makers whose launcher keeps badges in a provider. */
	public static class LauncherBadges extends ContentProvider {
		/**
		 * Static so the test can read what the provider instance Robolectric created has recorded;
		 * it keeps growing until cleared.
		 */
		static final List<String> calls = new ArrayList<String>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// One line per call; extras must be non-null, or this throws.
			calls.add(method + " " + extras.getString("package") + " " + extras.getString("class") + " "
					+ extras.getInt("badgenumber"));
			return null;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Every query gets an empty cursor with the badge columns, so any lookup finds no
			// existing row.
			return new MatrixCursor(new String[] { "package", "class", "badgecount" });
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void jpushForceOffLineCommandSignsOut() throws Exception {
		loggedIn("zhangsan", "zs123456");
		// Being online first makes the later offline wait show that the command dropped the
		// connection.
		waitUntil("zhangsan on the IM server", 30000, () -> server().isOnline(1001));
		// xmpptype 2 marks the payload as a command; its params give the time and device name that
		// the tip text quotes.
		jpush("{\"command\":\"forceOffLine\",\"params\":{\"date\":\"2026-12-12 08:00\",\"fromDeviceName\":\"平板\"}}",
				"{\"xmpptype\":2}");
		Activity offline = launch(started(ForceOfflineActivity.class));
		assertEquals("您的账号于2026-12-12 08:00在平板上登录，您已被迫下线。如非本人操作，请及时修改密码。",
				text(offline, R.id.offline_tip));
		// The current user is already cleared when the tip screen starts, while the IM disconnect
		// is polled afterwards.
		assertNull(SeuMobileUtil.getCurrentUser());
		waitUntil("zhangsan off the IM server", 30000, () -> !server().isOnline(1001));
		offline.findViewById(R.id.offline_login).performClick();
		assertTrue(started(LoginActivity.class).getBooleanExtra("fromOffline", false));
	}

	@Test
	public void miPushArrivalIsPassedOnAndClicksOpenTheLinkOrTheMessages() throws Exception {
		loggedIn("zhangsan", "zs123456");
		String chat = pushOnly(1002, 1001, "小米推送的消息", null);
		// The arrival broadcast, with xmpptype 0 and the chat as content, must be handled like a
		// chat pushed through JPush.
		miPush(PushMessageReceiver.ACTION_MESSAGE_ARRIVED, true, "xmpptype", "0", "content", chat);
		handled(chat);
		// so the same message by JPush is not shown again
		noNotificationAfter(() -> jpush(chat, CHAT));
		// ACTION_RECEIVE_MESSAGE acts as a notification click: with im_linkUrl it opens
		// MsgLinkUrlsActivity, and with no extras it opens MainActivity with showType "1".
		miPush(PushMessageReceiver.ACTION_RECEIVE_MESSAGE, true, "im_linkUrl", "http://m.univ18.example/mobile/card.html");
		assertEquals("http://m.univ18.example/mobile/card.html", started(MsgLinkUrlsActivity.class).getStringExtra("linkUrls"));
		miPush(PushMessageReceiver.ACTION_RECEIVE_MESSAGE, true);
		assertEquals("1", started(MainActivity.class).getStringExtra("showType"));
	}
}
