package com.minonix.iportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.minonix.iportal.app.DefaultAppInstallActivity;
import com.minonix.iportal.service.js.JsInterface;
import com.minonix.iportal.standin.StartLoginSupport;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.Callable;

/** The login jobs: the login screen, its error codes, the web logins, the silent re-login at start. */
public class LoginJobsTest extends PhoneTestCase {

	/** Types the name and password as a person does and taps the button when it is enabled. */
	private static void tryLogin(Activity login, String name, String password) {
		((EditText) login.findViewById(R.id.username_login)).setText(name);
		((EditText) login.findViewById(R.id.password_login)).setText(password);
		// Taps only when enabled, so an empty field just leaves the button disabled.
		if (login.findViewById(R.id.btn_login).isEnabled()) {
			login.findViewById(R.id.btn_login).performClick();
		}
	}

	private static void waitForToast(final String text) throws Exception {
		waitUntil("toast " + text, 20000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Only the latest toast is compared, so an earlier match that is replaced is
				// missed.
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	private static void waitForUser(final String loginName) throws Exception {
		waitUntil(loginName + " logged in", 20000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return SeuMobileUtil.getCurrentUser() != null && loginName.equals(SeuMobileUtil.getCurrentLoginName());
			}
		});
	}

	/** Waits until the device log holds the text as often as given. */
	private static void waitForLog(final String text, final int times) throws Exception {
		waitUntil(times + " x " + text + " in the log", 20000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Counts every log item so far, so times is a running total across one test.
				int n = 0;
				for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
					n += item.msg != null && item.msg.contains(text) ? 1 : 0;
				}
				return n >= times;
			}
		});
	}

	private static String startedClass(long millis) {
		Intent next = nextStartedActivity(millis);
		// Null when nothing starts within the time given.
		return next == null ? null : next.getComponent().getClassName();
	}

	/** The page's script calls window.JsInterface.exec with WindowService closeWindow and its result. */
	private static void closePage(WebView page, String result) {
		((JsInterface) shadowOf(page).getJavascriptInterface("JsInterface")).exec("{\"service\":\"WindowService\","
				+ "\"action\":\"closeWindow\",\"callback\":\"\",\"params\":{\"result\":" + JSON.toJSONString(result) + "}}");
		// Runs the main looper so the work posted by exec happens before the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A first login that the server answers with 20003 and the edit page, which closes with the result. */
	private static void editPageClosed(Activity login, String result) throws Exception {
		// The server answers zhouba's first login with 20003 and an actionUrl.
		tryLogin(login, "zhouba", "zb123456");
		Intent edit = nextStartedActivity(20000);
		assertEquals(EditLoginInfoActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals("修改信息", edit.getStringExtra("title"));
		Activity page = launch(edit);
		WebView web = (WebView) page.findViewById(R.id.web_page_webview);
		assertEquals("http://mids.univ18.example/mobile/page/edit-login-info.html", shadowOf(web).getLastLoadedUrl());
		closePage(web, result);
		assertTrue(page.isFinishing());
		// The edit page's result is relayed to the login screen by hand.
		shadowOf(login).receiveResult(edit, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
	}

	@Test
	public void passwordLoginNeedsBothFieldsAndTheRightPassword() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Activity login = launch(new Intent(app, LoginActivity.class));
		// the keyboard's next key in the name field
		((EditText) login.findViewById(R.id.username_login)).onEditorAction(EditorInfo.IME_ACTION_NEXT);
		tryLogin(login, "zhangsan", "");
		assertFalse(login.findViewById(R.id.btn_login).isEnabled());
		tryLogin(login, "zhangsan", "zs000000");
		waitForToast("用户名或密码错误，请重新输入");
		assertNull(SeuMobileUtil.getCurrentUser());
		tryLogin(login, "zhangsan", "zs123456");
		waitForUser("zhangsan");
		assertEquals(DefaultAppInstallActivity.class.getName(), startedClass(20000));
		// no IMEI on this phone: the serial is its own UUID, and the server holds it for the user
		String serial = PreferenceUtil.getInstance(app).queryPersistSysString("USER_SERIAL_NUMBER");
		// A leading 0 followed by a lower-case UUID.
		assertTrue(serial, serial.matches("0[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
		// The server stores the same serial for user 1001.
		assertEquals(serial, StartLoginSupport.device(1001));
	}

	/**
	 * 20003 with an actionUrl opens the edit-login-info page ("reLogin" clears the password, "success" logs
	 * in again), 20003 without one explains, 20004 and 20010 (with the server's text) tell why.
	 */
	@Test
	public void loginErrorCodes() throws Exception {
		Activity login = launch(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
		editPageClosed(login, "reLogin");
		// "reLogin" empties the password field.
		assertEquals("", ((TextView) login.findViewById(R.id.password_login)).getText().toString());
		waitForToast("用户信息变更，请重新登录。");
		editPageClosed(login, "success");
		// the login is sent again, and the server asks for the page again
		assertEquals(EditLoginInfoActivity.class.getName(), startedClass(20000));

		tryLogin(login, "wujiu", "wj123456");
		// 20003 without an actionUrl shows a question with first_login_error rather than a page.
		assertEquals(login.getString(R.string.first_login_error), questionText(question()));
		tryLogin(login, "zhengshi", "zs654321");
		waitForToast("该学号/工号已不是在校师生了");
		tryLogin(login, "qianyi", "qy123456");
		waitForToast("密码错误次数过多，账号已锁定，请10分钟后再试");
		assertNull(SeuMobileUtil.getCurrentUser());
	}

	/**
	 * Back on a plain login screen only closes it (and tells LoginCast); from the offline screen (no back
	 * arrow) or the gesture lock, back leads to the main screen.
	 */
	@Test
	public void leavingTheLoginScreen() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Activity plain = launch(new Intent(app, LoginActivity.class));
		plain.onBackPressed();
		assertTrue(plain.isFinishing());
		// A plain back starts nothing; the first broadcast is LoginCast.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals("com.minonix.iportal.LoginCast", shadowOf(app).getBroadcastIntents().get(0).getAction());
		Activity offline = launch(new Intent(app, LoginActivity.class).putExtra("fromOffline", true));
		assertEquals(View.INVISIBLE, offline.findViewById(R.id.left_actionbar_base).getVisibility());
		offline.onBackPressed();
		assertEquals(MainActivity.class.getName(), startedClass(5000));
		// showType is static, so it is reset to keep later tests unaffected.
		assertEquals(2, MainActivity.showType);
		MainActivity.showType = 0;
		Activity locked = launch(new Intent(app, LoginActivity.class).putExtra("isGestureLock", true));
		locked.findViewById(R.id.left_actionbar_base).performClick();
		assertTrue(locked.isFinishing());
		assertEquals(MainActivity.class.getName(), startedClass(5000));
	}

	/** The login screen for the login type the client config set; its web view, and the page's reply to the form. */
	private static WebView webLogin(String loginType, String name, String password, String[] reply) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// as the client config sets it; then the message tab, which needs a login
		PreferenceUtil.getInstance(app).savePersistSys("loginType", loginType);
		launch(new Intent(app, MainActivity.class)).findViewById(R.id.msg_footer).performClick();
		Activity login = launch(nextStartedActivity(5000));
		assertTrue(login instanceof OauthLoginActivity);
		WebView web = (WebView) login.findViewById(R.id.webview);
		String url = shadowOf(web).getLastLoadedUrl();
		String serial = PreferenceUtil.getInstance(app).queryPersistSysString("USER_SERIAL_NUMBER");
		// OAuth loads MI_Login_URL and other types MI_LOGIN_URL_WEB, each with the serial as the
		// first parameter.
		assertTrue(url, url.startsWith(("OAuth".equals(loginType) ? Urls.MI_Login_URL : Urls.MI_LOGIN_URL_WEB) + "?serialNo=" + serial));
		// Posts the form as the page would; reply gets its ssoCookie and body.
		Map<String, String> page = StartLoginSupport.post(url, "username", name, "password", password);
		reply[0] = page.get("ssoCookie");
		reply[1] = page.get("body");
		return web;
	}

	/** OAuth: the page logs in and calls its JS object's closeWindow("1", the escaped ssoCookie). */
	@Test
	public void oauthLoginThroughItsJsObject() throws Exception {
		String[] reply = new String[2];
		WebView web = webLogin("OAuth", "lisi", "ls123456", reply);
		// a link of the page to another site opens in the browser, not in the view with the login bridge
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.univ18.example/help.html");
		assertEquals("http://www.univ18.example/help.html", started(null).getDataString());
		((OauthLoginActivity.JsInterface) shadowOf(web).getJavascriptInterface("myLoginJsCall")).closeWindow("1",
				URLEncoder.encode(reply[0], "UTF-8"));
		waitForUser("lisi");
		assertEquals(DefaultAppInstallActivity.class.getName(), startedClass(20000));
	}

	/**
	 * A user whose record has no sex: the login stops without a half-read user, so the message tab asks for a
	 * login again, and the OAuth page's login stops the same way.
	 */
	@Test
	public void userRecordWithoutSexLeavesNoHalfReadUser() throws Exception {
		// userField returns the old value. The finally block restores it so other tests still see
		// a sex.
		Object sex = StartLoginSupport.userField("wangwu", "sex", null);
		try {
			tryLogin(launch(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)), "wangwu", "ww123456");
			waitForLog("No value for sex", 1);
			assertNull(SeuMobileUtil.getCurrentUser());
			String[] reply = new String[2];
			WebView web = webLogin("OAuth", "wangwu", "ww123456", reply);
			((OauthLoginActivity.JsInterface) shadowOf(web).getJavascriptInterface("myLoginJsCall")).closeWindow("1",
					URLEncoder.encode(reply[0], "UTF-8"));
			// Two in all: one from each login.
			waitForLog("No value for sex", 2);
			assertNull(SeuMobileUtil.getCurrentUser());
		} finally {
			StartLoginSupport.userField("wangwu", "sex", sex);
		}
	}

	/** WebView mode: the page hands the login's result (cookies, user, userPwd) to JsInterface closeWindow. */
	@Test
	public void webViewLoginThroughJsInterfaceCloseWindow() throws Exception {
		String[] reply = new String[2];
		WebView web = webLogin("WebView", "wangwu", "ww123456", reply);
		closePage(web, reply[1]);
		waitForUser("wangwu");
		// WebView mode stores the page's userPwd as the user's password.
		assertEquals(JSON.parseObject(reply[1]).getString("userPwd"), PreferenceUtil.getInstance(RuntimeEnvironment
				.getApplication()).queryPersistSysString(SeuMobileUtil.USER_PASSWORD));
		assertEquals(DefaultAppInstallActivity.class.getName(), startedClass(20000));
	}

	/**
	 * A start with a stored user logs in again silently with the device serial (the server opens a session);
	 * once the password changed elsewhere the server answers 401/20001 and the user is cleared.
	 */
	@Test
	public void silentReloginWithTheSerialAnd20001ClearsTheUser() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		logIn("zhaoliu", "zl123456");
		// Counted before the restart, so the wait below sees exactly one new session.
		final int sessions = StartLoginSupport.sessions(1004);
		// the process starts again: it starts unauthenticated
		SeuMobileAppliaction.init(app);
		StartLoginSupport.startScreen();
		waitUntil("a serial login", 20000, new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return StartLoginSupport.sessions(1004) == sessions + 1;
			}
		});
		assertEquals("zhaoliu", SeuMobileUtil.getCurrentLoginName());
		// After this the serial login is answered with 401/20001.
		StartLoginSupport.passwordChangedElsewhere(1004);
		SeuMobileAppliaction.init(app);
		StartLoginSupport.startScreen();
		waitForToast("登录身份失效，请重新登录。");
		assertNull(SeuMobileUtil.getCurrentUser());
		assertFalse(MainActivity.isLogin);
	}
}
