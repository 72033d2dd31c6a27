package com.minonix.iportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.minonix.iportal.lock.ForceOfflineActivity;
import com.minonix.iportal.lock.LockLoginActivity;
import com.minonix.iportal.lock.LockRegisterActivity;
import com.minonix.iportal.my.MyMainActivity;
import com.minonix.iportal.standin.NewsStandIn;
import com.minonix.iportal.standin.StartLoginSupport;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/** 我的 (the store's native app), the gesture lock, logging out, and being sent off line by another device. */
public class LockLogoutOfflineTest extends PhoneTestCase {

	private static View appCell(View view, String name) {
		// Only app_item_name views match, so other text equal to the name is ignored.
		if (view.getId() == R.id.app_item_name && name.equals(((TextView) view).getText().toString())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = appCell(((ViewGroup) view).getChildAt(i), name);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Opens 我的 from the home tab's apps of the main screen. */
	private static Activity openMy(final Activity main) throws Exception {
		main.findViewById(R.id.index_footer).performClick();
		waitUntil("我的 among the apps", 20000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return appCell(main.getWindow().getDecorView(), "我的") != null;
			}
		});
		View cell = appCell(main.getWindow().getDecorView(), "我的");
		// The click listener sits on an ancestor of the name's view.
		while (!cell.hasOnClickListeners()) {
			cell = (View) cell.getParent();
		}
		cell.performClick();
		Activity my = launch(nextStartedActivity(20000));
		assertTrue(my instanceof MyMainActivity);
		return my;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Taps the dots of the pad in order (0-8, row by row), then the right-hand button. */
	private static void draw(Activity activity, int... dots) {
		// The pad holds rows of three dots: dot / 3 is the row and dot % 3 the column, so 5 is row
		// 1, column 2.
		ViewGroup pad = (ViewGroup) activity.findViewById(R.id.lock_pad);
		for (int dot : dots) {
			((ViewGroup) pad.getChildAt(dot / 3)).getChildAt(dot % 3).performClick();
		}
		activity.findViewById(R.id.lock_right).performClick();
	}

	/**
	 * After the first start and a login (the default apps install, the main screen shows the app tab) the user
	 * sets a gesture from 我的 (too short, not repeated the same, then twice the same); the next start asks for
	 * it: a wrong one leaves four tries, the right one opens the main screen; there 我的 logs out, and the news
	 * tab shows the guest's columns again, not lisi's. (One test: AppOperationUtil keeps the database of the
	 * JVM's first Application in a static, so in a later test of the class the installed apps would not show.)
	 */
	@Test
	public void gestureLockFromMyAskedAtStartThenLogoutFromMy() throws Exception {
		final Activity main = startToMain(new ArrayList<String>());
		NewsTestSupport.openNews(main, "学校要闻", "校园动态", "教务通知");
		// Set before the login, so the news columns after the next start differ from the guest's.
		NewsStandIn.setSubscriptions(1002, 101L, 105L);
		logIn("lisi", "ls123456");
		// The login opens the default app install screen. It is done once that screen finishes and
		// the app tab is checked.
		final Activity install = launch(nextStartedActivity(20000));
		waitUntil("the default apps installed", 30000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return install.isFinishing() && ((RadioButton) main.findViewById(R.id.app_footer)).isChecked();
			}
		});
		openMy(main).findViewById(R.id.my_gesture).performClick();
		Activity register = launch(nextStartedActivity(5000));
		assertTrue(register instanceof LockRegisterActivity);
		// Three dots are too few.
		draw(register, 0, 1, 2);
		assertEquals("至少连接4个点，请重新绘制", text(register, R.id.lock_tip));
		// Four dots are accepted as the first drawing.
		draw(register, 0, 1, 2, 5);
		assertEquals("请再次绘制手势密码", text(register, R.id.lock_tip));
		// A different second drawing is rejected and restarts from the first drawing, so two more
		// equal drawings follow.
		draw(register, 0, 1, 2, 4);
		assertEquals("两次绘制不一致，请重新绘制", text(register, R.id.lock_tip));
		draw(register, 0, 1, 2, 5);
		draw(register, 0, 1, 2, 5);
		assertEquals("手势密码设置成功", ShadowToast.getTextOfLatestToast());
		assertTrue(register.isFinishing());

		// With a gesture stored, the next start opens the lock screen, not the main screen.
		Activity lock = StartLoginSupport.startAgain();
		assertTrue(lock + " at the start", lock instanceof LockLoginActivity);
		draw(lock, 0, 1, 2, 4);
		// One wrong drawing leaves four tries, five in all.
		assertEquals("手势密码错误，还可以再输入4次", text(lock, R.id.lock_tip));
		draw(lock, 0, 1, 2, 5);
		Activity again = launch(nextStartedActivity(5000));
		// Unlocked, the main screen shows lisi's columns, among them 校园风光.
		NewsTestSupport.openNews(again, "学校要闻", "校园风光");
		Activity my = openMy(again);
		assertEquals("李四", text(my, R.id.my_name));
		assertEquals("退出登录", text(my, R.id.my_logout));
		my.findViewById(R.id.my_logout).performClick();
		assertEquals("未登录", text(my, R.id.my_name));
		assertNull(SeuMobileUtil.getCurrentUser());
		assertFalse(MainActivity.isLogin);
		assertEquals("登录", text(my, R.id.my_logout));
		NewsTestSupport.openNews(again, "学校要闻", "校园动态", "教务通知"); // the guest's news columns again
		// The same button now reads 登录 and opens the login screen.
		my.findViewById(R.id.my_logout).performClick();
		assertEquals(LoginActivity.class.getName(), nextStartedActivity(5000).getComponent().getClassName());
	}

	/**
	 * Another phone logs in to the same account: the server sends forceOffLine over XMPP, and this phone shows
	 * who logged in where, is logged out, and offers to log in again.
	 */
	@Test
	public void forcedOfflineWhenAnotherDeviceLogsIn() throws Exception {
		logIn("zhangsan", "zs123456");
		// forceOffLine comes over XMPP, so this phone must be online before the other login.
		waitUntil("connected to the IM server", 30000, new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return server().isOnline(1001);
			}
		});
		// Cleared so that the next started activity is the one forceOffLine opens.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		// A different serial counts as another device. Its deviceName appears in the tip.
		StartLoginSupport.post(Urls.MI_Login_URL, "serialNo", "0a7c2e1f0-other-phone", "username", "zhangsan", "password",
				"zs123456", "deviceName", "另一台手机");
		Activity offline = launch(nextStartedActivity(20000));
		assertTrue(offline instanceof ForceOfflineActivity);
		assertTrue(text(offline, R.id.offline_tip), text(offline, R.id.offline_tip).contains("在另一台手机上登录，您已被迫下线"));
		assertNull(SeuMobileUtil.getCurrentUser());
		offline.findViewById(R.id.offline_login).performClick();
		Intent login = nextStartedActivity(5000);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertTrue(login.getBooleanExtra("fromOffline", false));
	}
}
