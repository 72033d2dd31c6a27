/*
 * Each test opens a link page, sends service and method requests through the JsTestSupport
 * helpers, and checks the JSON replies: a result of 1 or 0, a desc text and a data object. As the
 * version test shows, a reply comes either straight from exec or later through a named callback
 * that answer reads. Services that need a permission are refused here. The other services are
 * checked through their effects: started intents, view texts, the page's last loaded url and the
 * values they return. Some tests log in part way through to compare logged-out and logged-in
 * answers.
 */
package com.minonix.iportal;

import static com.minonix.iportal.JsTestSupport.answer;
import static com.minonix.iportal.JsTestSupport.call;
import static com.minonix.iportal.JsTestSupport.callback;
import static com.minonix.iportal.JsTestSupport.dropStarted;
import static com.minonix.iportal.JsTestSupport.exec;
import static com.minonix.iportal.JsTestSupport.execRaw;
import static com.minonix.iportal.JsTestSupport.json;
import static com.minonix.iportal.JsTestSupport.linkPage;
import static com.minonix.iportal.JsTestSupport.webView;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.minonix.iportal.app.HtmlAppActivity;
import com.minonix.iportal.app.contact.ContactSomeOneDetailActivity;
import com.minonix.iportal.msg.MsgMainActivity;
import com.minonix.iportal.msg.dialog.DialogClusterActivity;
import com.minonix.iportal.msg.dialog.DialogPersonActivity;
import com.minonix.iportal.my.UserFeedBackActivity;
import com.minonix.iportal.service.js.EventListenerCall;
import com.minonix.iportal.service.js.OpenWindowActivity;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuWebView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.concurrent.Callable;

import javax.crypto.Cipher;

/**
 * The JavaScript bridge on a link page: a web page that a chat link opens in HtmlAppActivity, which belongs to
 * no app and so holds no JS permission.
 */
public class JsLinkPageTest extends PhoneTestCase {

	@Test
	public void dispatchAnswersVersionServiceRefusesUnknownAndMalformed() throws Exception {
		SeuWebView web = webView(linkPage());
		String cb = callback();
		// A known service replies through the callback, so exec itself returns an empty string.
		assertEquals("", exec(web, cb, "VersionService", "getAppVersion"));
		assertEquals("1.2.8", JSON.parseObject(answer(web, cb)).getJSONObject("data").getString("version"));
		// An unknown service and a truncated JSON request are both answered at once with result 0.
		assertEquals(0, JSON.parseObject(exec(web, callback(), "NoSuchService", "getAppVersion")).getIntValue("result"));
		assertEquals(0, JSON.parseObject(execRaw(web, "{\"service\":\"VersionService\",")).getIntValue("result"));
	}

	@Test
	public void permissionServicesRefusedOnLinkPage() throws Exception {
		SeuWebView web = webView(linkPage());
		// Each entry holds the service, the method, the permission label and the permission code
		// used in the refusal text.
		String[][] refused = { { "LocationService", "currentPosition", "获取地理位置", "Access_Location" },
				{ "PayService", "alipay", "支付", "Pay" }, { "PhoneService", "call", "拨打电话", "Call_Phone" },
				{ "MessageService", "sendSMS", "发送短信", "Send_SMS" }, { "MessageService", "sendEmail", "发送邮件", "Send_Email" },
				{ "PhotoService", "takePhoto", "拍照", "Take_Photo" } };
		for (String[] s : refused) {
			JSONObject r = call(web, s[0], s[1], "phone", "10086", "payReq", "{}");
			assertEquals(s[0], 0, r.getIntValue("result"));
			// For PhoneService, for example, the desc reads
			// "该应用没有拨打电话权限（权限编号：iapp.perm.Call_Phone）".
			assertEquals("该应用没有" + s[2] + "权限（权限编号：iapp.perm." + s[3] + "）", r.getString("desc"));
		}
		// None of the refused calls started an activity.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void ajaxGetsAndPostsToServer() throws Exception {
		SeuWebView web = webView(linkPage());
		// A GET with async false, to a url under PAGES, returns status 200 and the page body in
		// data.
		JSONObject get = JSON.parseObject(exec(web, callback(), "Ajax", "request", "request",
				json("url", JsTestSupport.PAGES + "library.html", "method", "GET", "headers", new JSONObject(), "async", false)));
		assertEquals(200, get.getJSONObject("data").getIntValue("status"));
		assertTrue(get.getJSONObject("data").getString("body").contains("开放时间 8:00-22:00"));
		JSONObject other = JSON.parseObject(exec(web, callback(), "Ajax", "request", "request", json("url",
				"http://localhost/mobile/page/library.html", "method", "GET", "headers", new JSONObject(), "async", false)));
		// The same page path on another host is refused with result 0.
		assertEquals(0, other.getIntValue("result"));
		// A form POST with async true still returns its data here: statusText is OK, and the JSON
		// body's data.name is 李四 for userId=1002.
		JSONObject post = call(web, "Ajax", "request", "request", json("url",
				"http://mab.univ18.example/_ids_mobile/findUserInfo", "method", "POST", "headers",
				json("Content-Type", "application/x-www-form-urlencoded"), "async", true, "body", "userId=1002",
				"charset", "UTF-8"));
		assertEquals("OK", post.getJSONObject("data").getString("statusText"));
		assertEquals("李四", JSON.parseObject(post.getJSONObject("data").getString("body")).getJSONObject("data").getString("name"));
	}

	@Test
	public void openWindowThenCloseWindowAnswersOpener() throws Exception {
		HtmlAppActivity page = linkPage();
		SeuWebView web = webView(page);
		String url = JsTestSupport.PAGES + "library.html";
		// onClosed names the opener's callback that receives whatever the opened window passes to
		// closeWindow.
		exec(web, callback(), "WindowService", "openWindow", "url", url, "callback", "onClosed", "options",
				json("title", "图书馆", "hideCloseButton", true));
		OpenWindowActivity window = (OpenWindowActivity) launch(started(OpenWindowActivity.class));
		assertEquals(url, shadowOf(webView(window)).getLastLoadedUrl());
		assertEquals("图书馆", ((TextView) window.findViewById(R.id.html_app_title)).getText().toString());
		// hideCloseButton set to true hides the window's close button.
		assertEquals(View.GONE, window.findViewById(R.id.html_app_close).getVisibility());
		exec(webView(window), callback(), "WindowService", "closeWindow", "result", "已借阅");
		assertTrue(window.isFinishing());
		// The result reaches the opener as a JSON string, quotes included.
		assertEquals("\"已借阅\"", answer(web, "onClosed"));
		exec(web, callback(), "WindowService", "closeWindow", "result", "");
		// closeWindow called on the link page itself finishes that page.
		assertTrue(page.isFinishing());
	}

	@Test
	public void showUserDetailOpensContactCard() throws Exception {
		SeuWebView web = webView(linkPage());
		exec(web, callback(), "UserService", "showUserDetail", "userId", "1002", "userName", "李四");
		Intent intent = started(ContactSomeOneDetailActivity.class);
		// A userId given as the string "1002" arrives on the card as the long extra "user".
		assertEquals(1002, intent.getLongExtra("user", 0));
		TextView name = (TextView) launch(intent).findViewById(R.id.contact_detail_name);
		assertEquals("李四", name.getText().toString());
	}

	@Test
	public void userIconEmptyLoggedOutImageLoggedIn() throws Exception {
		SeuWebView web = webView(linkPage());
		// While logged out, the icon code is an empty string.
		assertEquals("", call(web, "UserService", "getUserIcon").getJSONObject("data").getString("code"));
		logIn("zhangsan", "zs123456");
		String code = call(web, "UserService", "getUserIcon").getJSONObject("data").getString("code");
		assertTrue(code, code.startsWith("data:image/png;base64,"));
		// Everything up to the first comma, the data-URL header, is cut off before decoding. A
		// non-null bitmap shows that the bytes form an image.
		byte[] png = Base64.decode(code.substring(code.indexOf(',') + 1), Base64.DEFAULT);
		assertNotNull(BitmapFactory.decodeByteArray(png, 0, png.length));
	}

	@Test
	public void systemServiceStartsActivitySchemaAndFeedback() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// checkActivities(true) makes starts fail for activities that are not known, so the reader
		// activity is registered with the package manager first.
		shadowOf(app).checkActivities(true);
		ComponentName reader = new ComponentName("edu.univ18.reader", "edu.univ18.reader.BookActivity");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(reader);
		SeuWebView web = webView(linkPage());
		JSONObject r = call(web, "SystemService", "startActivity", "packageName", reader.getPackageName(), "className",
				reader.getClassName(), "extras", "{\"book\":\"42\"}");
		assertEquals(1, r.getIntValue("result"));
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(reader, intent.getComponent());
		assertEquals("42", intent.getStringExtra("book"));
		r = call(web, "SystemService", "startActivity", "packageName", reader.getPackageName(), "className",
				reader.getClassName());
		// The call also succeeds without extras.
		assertEquals(1, r.getIntValue("result"));
		assertEquals(reader, shadowOf(app).getNextStartedActivity().getComponent());
		r = call(web, "SystemService", "openSchema", "schema", "univ18reader://book/42");
		// No app handles this schema, so the desc reports that nothing was found.
		assertEquals("没有找到可以打开的应用", r.getString("desc"));
		exec(web, callback(), "SystemService", "openFeedback");
		// While logged out, openFeedback starts LoginActivity. After logging in and dropping the
		// started intents, the same call starts the feedback screen.
		started(LoginActivity.class);
		logIn("zhangsan", "zs123456");
		dropStarted();
		exec(web, callback(), "SystemService", "openFeedback");
		started(UserFeedBackActivity.class);
	}

	@Test
	public void openChatWithPersonAndGroup() throws Exception {
		logIn("zhangsan", "zs123456");
		SeuWebView web = webView(linkPage());
		// A "u:" address opens a person chat and a "b:" address a group chat. The name for each is
		// looked up, giving 李四 for u:1002 and 计算机学院教师群 for b:5.
		exec(web, callback(), "IMService", "openChat", "address", "u:1002");
		Intent person = started(DialogPersonActivity.class);
		assertEquals("u:1002", person.getStringExtra("targetId"));
		assertEquals("李四", person.getStringExtra("targetName"));
		exec(web, callback(), "IMService", "openChat", "address", "b:5");
		Intent group = started(DialogClusterActivity.class);
		assertEquals("b:5", group.getStringExtra("targetId"));
		assertEquals("计算机学院教师群", group.getStringExtra("targetName"));
	}

	@Test
	public void unreadCountAndSessionListWithBackCallback() throws Exception {
		SeuWebView web = webView(linkPage());
		// While logged out, getUnreadCount is refused with a login prompt.
		assertEquals("你还没登录，请先登录", call(web, "IMService", "getUnreadCount").getString("desc"));
		logIn("zhangsan", "zs123456");
		dropStarted();
		String cb = callback();
		exec(web, cb, "IMService", "openSessionList");
		final MsgMainActivity list = (MsgMainActivity) launch(started(MsgMainActivity.class));
		// The session list fills after launch, so the test waits until some unread count shows.
		waitUntil("unread messages listed", 20000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shownUnread(list.getWindow().getDecorView()) > 0;
			}
		});
		JSONObject r = call(web, "IMService", "getUnreadCount");
		// The bridge's count must equal the sum the rows display.
		assertEquals(shownUnread(list.getWindow().getDecorView()), r.getJSONObject("data").getIntValue("code"));
		list.onBackPressed();
		// Back on the session list answers the openSessionList callback with result 1 and finishes
		// the list.
		assertEquals(1, JSON.parseObject(answer(web, cb)).getIntValue("result"));
		assertTrue(list.isFinishing());
	}

	/** The sum of the unread counts that the conversation rows show. */
	private static int shownUnread(View view) {
		// The view tree is walked depth first. Only shown msg_icon_unread views count, each parsed
		// as an integer, so a hidden badge adds nothing.
		int sum = 0;
		if (view.getId() == R.id.msg_icon_unread && view.isShown()) {
			sum += Integer.parseInt(((TextView) view).getText().toString());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			sum += shownUnread(((ViewGroup) view).getChildAt(i));
		}
		return sum;
	}

	@Test
	public void rsaEncryptsForThePagesKey() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// The public key of a 1024-bit pair goes to the bridge Base64-encoded with NO_WRAP, so it
		// is one line with no breaks.
		generator.initialize(1024);
		KeyPair keys = generator.generateKeyPair();
		SeuWebView web = webView(linkPage());
		String pubKey = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
		JSONObject r = call(web, "CryptorService", "RSA", "pubKey", pubKey, "data", "zs123456");
		// Decrypting with PKCS1 padding under the private key must give back the original bytes.
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
		byte[] code = Base64.decode(r.getJSONObject("data").getString("code"), Base64.DEFAULT);
		assertArrayEquals("zs123456".getBytes(), cipher.doFinal(code));
		// A pubKey that the service cannot use yields result 0.
		assertEquals(0, call(web, "CryptorService", "RSA", "pubKey", "bm90IGEga2V5", "data", "x").getIntValue("result"));
	}

	@Test
	public void appServiceInstallsAndOpens() throws Exception {
		logIn("zhangsan", "zs123456");
		SeuWebView web = webView(linkPage());
		// Installing version id 204 succeeds, while the unknown id 999 gets 应用不存在.
		JSONObject r = call(web, "AppService", "install", "appVersionId", "204");
		assertEquals("应用安装成功", r.getString("desc"));
		assertEquals("应用不存在", call(web, "AppService", "install", "appVersionId", "999").getString("desc"));
		dropStarted();
		exec(web, callback(), "AppService", "open", "packageName", "com.minonix.iportal.library", "urlParam", "book=42");
		Intent open = started(HtmlAppActivity.class);
		String url = open.getStringExtra("appUrl");
		// The opened url is the app's page under PAGES with a query that ends in the given
		// urlParam.
		assertTrue(url, url.startsWith(JsTestSupport.PAGES + "library.html?") && url.endsWith("book=42"));
	}

	@Test
	public void eventListenerGetsPushBroadcastUntilRemoved() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SeuWebView web = webView(linkPage());
		// After registering onPush for PushMsg, a push broadcast reaches the page as an object
		// with type and data.
		exec(web, callback(), "EventListenerService", "addEventListener", "type", "PushMsg", "eventCallback", "onPush");
		app.sendBroadcast(new Intent(EventListenerCall.FLAG_RECEIVER_PUSH).putExtra("data", "{\"content\":\"停电通知\"}"));
		JSONObject event = JSON.parseObject(answer(web, "onPush"));
		assertEquals("PushMsg", event.getString("type"));
		assertEquals("停电通知", event.getJSONObject("data").getString("content"));
		exec(web, callback(), "EventListenerService", "removeEventListener", "type", "PushMsg");
		app.sendBroadcast(new Intent(EventListenerCall.FLAG_RECEIVER_PUSH).putExtra("data", "{\"content\":\"恢复供电\"}"));
		// After the listener is removed, a second broadcast is sent and the main looper is idled.
		// The last loaded url still holds the first message, so nothing newer was delivered.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("停电通知"));
	}

	@Test
	public void setTitleShowsOnNavigationBar() throws Exception {
		HtmlAppActivity page = linkPage();
		JSONObject r = call(webView(page), "NavigationService", "setTitle", "title", "借阅查询");
		// The desc text here is exactly as the service returns it.
		assertEquals("title获取成功", r.getString("desc"));
		assertEquals("借阅查询", ((TextView) page.findViewById(R.id.html_app_title)).getText().toString());
	}

	@Test
	public void shareSendsOnlyWhatEachCallGives() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SeuWebView web = webView(linkPage());
		String png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";
		String[] contents = { "{\"text\":\"新年音乐会\"}", "{\"url\":\"" + JsTestSupport.PAGES + "map.html\"}",
				"{\"image\":\"data:image/png;base64," + png + "\"}", "{\"text\":\"跨年长跑\"}" };
		String[] sent = { "新年音乐会", JsTestSupport.PAGES + "map.html", null, "跨年长跑" };
		// The last text share comes right after the image, so it shows that no stream or type
		// carries over from an earlier call.
		for (int i = 0; i < contents.length; i++) {
			exec(web, callback(), "ShareService", "share", "content", contents[i]);
			Intent share = shadowOf(app).getNextStartedActivity();
			assertEquals(Intent.ACTION_SEND, share.getAction());
			assertEquals(sent[i], share.getStringExtra(Intent.EXTRA_TEXT));
			assertEquals(sent[i] == null ? "image/*" : "text/plain", share.getType());
			assertEquals(sent[i] == null, share.hasExtra(Intent.EXTRA_STREAM));
		}
	}

	@Test
	public void colorServiceFollowsSkin() throws Exception {
		SeuWebView web = webView(linkPage());
		// With no skin saved the color is #1f6fb8, and saving skin_color as red changes it to
		// #d9433b.
		assertEquals("#1f6fb8", call(web, "ColorService", "getThemeColor").getJSONObject("data").getString("color"));
		PreferenceUtil.getInstance(RuntimeEnvironment.getApplication()).savePersistSys("skin_color", "red");
		assertEquals("#d9433b", call(web, "ColorService", "getThemeColor").getJSONObject("data").getString("color"));
	}
}
