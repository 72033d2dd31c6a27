/*
 * Drives the main screen through the app's own first start (startToMain) and checks its footer
 * tabs, titles and pages against the server that PhoneTestCase starts. Each test taps views and
 * then polls with waitUntil, because server replies arrive only while the main looper idles. The
 * helpers from NewsTestSupport read only views that are shown. The private helpers here find a
 * view's row or cell by walking up its parents, and read the main layout's top margin, which
 * changes from tab to tab.
 */
package com.minonix.iportal;

import static com.minonix.iportal.NewsTestSupport.WAIT;
import static com.minonix.iportal.NewsTestSupport.returnResult;
import static com.minonix.iportal.NewsTestSupport.tap;
import static com.minonix.iportal.NewsTestSupport.texts;
import static com.minonix.iportal.NewsTestSupport.title;
import static com.minonix.iportal.NewsTestSupport.waitForTabs;
import static com.minonix.iportal.NewsTestSupport.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.minonix.iportal.app.DefaultAppInstallActivity;
import com.minonix.iportal.app.HtmlAppActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The main screen of TargetType 231 against the stand-in: its tabs, the msg tab without a user, a tab kept when the
 * activity is recreated, the activity and shop pages, the home page's cards and apps, and the first back press.
 */
public class MainScreenTest extends PhoneTestCase {

	/**
	 * Host that the app loads the activity, mall, card and library pages from; web view addresses
	 * are compared against it.
	 */
	private static final String STORE = "http://m.univ18.example";

	@Test
	public void tabsOf231SwitchPagesAndActivityAndShopLoadTheirAddressesFromTheServer() throws Exception {
		// The list collects the names of the screens passed before the main one; these tests never
		// read it.
		final MainActivity main = startToMain(new ArrayList<String>());
		// Id 0 makes texts collect every shown TextView under the footer, so this checks all five
		// labels in screen order.
		assertEquals("[首页, 新闻, 活动, 应用, 商城]", texts(main.findViewById(R.id.radioGroup_footer), 0).toString());
		assertEquals(main.getString(R.string.app_name), title(main));

		tap(main.findViewById(R.id.news_footer));
		// The column strip is built from a server reply, so the tabs are waited for rather than
		// read at once.
		waitForTabs(main, "学校要闻", "校园动态", "教务通知");
		assertEquals("新闻", title(main));
		// Pages that are not web pages leave the main layout unshifted.
		assertEquals(0, topMargin(main));

		tap(main.findViewById(R.id.activity_footer));
		assertEquals("活动", title(main));
		waitForPage(main, STORE + "/mobile/page/activity.html");
		// Converts 48 dp to pixels with rounding: at the xhdpi density of 2.0 that PhoneTestCase
		// configures, 48 * 2 + 0.5 truncates to 96.
		int strip = (int) (48 * main.getResources().getDisplayMetrics().density + 0.5f);
		assertEquals("a 48dp strip hidden above the page", -strip, topMargin(main));

		tap(main.findViewById(R.id.app_footer));
		// The app centre sets no title that is checked here, so the test waits for both its
		// category view and its action view before it reads the margin.
		waitUntil("the app centre", WAIT, () -> main.findViewById(R.id.app_gen_categories) != null
				&& main.findViewById(R.id.action_app_gen).isShown());
		assertEquals(0, topMargin(main));

		tap(main.findViewById(R.id.shop_footer));
		assertEquals("商城", title(main));
		waitForPage(main, STORE + "/mobile/page/mall.html");

		// Back on the home tab, the title returns to the app name and the offered cards show
		// again.
		tap(main.findViewById(R.id.index_footer));
		assertEquals(main.getString(R.string.app_name), title(main));
		waitUntil("the cards offered on the home page", WAIT,
				() -> withText(main.findViewById(R.id.content_main), "我的课表") != null);
		assertEquals(0, topMargin(main));
	}

	@Test
	public void msgTabWithoutUserAsksLoginAndCancellingShowsTheHomePage() throws Exception {
		// A full first start comes first, so the guide and start screens are already passed before
		// the notification intent arrives.
		startToMain(new ArrayList<String>());
		// a chat notification opens the main screen on the msg tab (MNotification's intent)
		final MainActivity main = (MainActivity) launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("showType", "1"));
		// With no user, showing the msg tab starts the login screen; Robolectric only records that
		// start, so the test launches the screen itself.
		Intent login = started(LoginActivity.class);
		Activity loginScreen = launch(login);
		// Back finishes the login screen without a user, and returnResult then hands its result
		// code and intent to the main screen.
		loginScreen.onBackPressed();
		assertTrue(loginScreen.isFinishing());
		returnResult(main, login, loginScreen);
		// The cancelled login makes the footer switch back to the home tab.
		assertEquals(R.id.index_footer, ((RadioGroup) main.findViewById(R.id.radioGroup_footer)).getCheckedRadioButtonId());
		assertEquals(main.getString(R.string.app_name), title(main));
		waitUntil("the home page", WAIT, () -> withText(main.findViewById(R.id.content_main), "添加卡片") != null);
	}

	@Test
	public void tabIsKeptWhenTheActivityIsRecreated() throws Exception {
		MainActivity main = startToMain(new ArrayList<String>());
		tap(main.findViewById(R.id.news_footer));
		waitForTabs(main, "学校要闻", "校园动态", "教务通知");
		// Filled by the Created callbacks, because recreate returns nothing and the new instance
		// must be reached some other way.
		final List<Activity> created = new ArrayList<Activity>();
		// Registered only after startToMain, so only activities created from here on are recorded.
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Created(created));
		main.recreate();
		// The new instance is created while the main looper runs, which is why the list is polled.
		waitUntil("the main screen created again", WAIT, () -> !created.isEmpty());
		MainActivity again = (MainActivity) created.get(0);
		assertNotSame(main, again);
		// The checked footer button survives recreation, and the news tabs load again in the new
		// instance.
		assertEquals(R.id.news_footer, ((RadioGroup) again.findViewById(R.id.radioGroup_footer)).getCheckedRadioButtonId());
		waitForTabs(again, "学校要闻", "校园动态", "教务通知");
		assertEquals("新闻", title(again));
	}

	@Test
	public void homeCardAddedAndOpenedHomeAppsRemovedInEditModeAndBackLeavesItBeforeAskingAgain() throws Exception {
		final MainActivity main = startToMain(new ArrayList<String>());
		// Logging in starts the screen that installs the default apps; it is launched and waited
		// on until it finishes itself.
		logIn("zhangsan", "zs123456");
		final Activity install = launch(started(DefaultAppInstallActivity.class));
		waitUntil("the default apps installed", WAIT, () -> install.isFinishing());
		tap(main.findViewById(R.id.index_footer));
		final View home = main.findViewById(R.id.content_main);
		waitUntil("the home apps and the cards offered", WAIT, () -> texts(home, R.id.app_item_name).containsAll(
				Arrays.asList("通讯录", "校园地图")) && withText(home, "图书馆") != null);
		// Walks up from the 图书馆 label to its row in the apps list and reads that row's action
		// button, which reads 添加 until the app is added.
		TextView add = (TextView) childOf(withText(home, "图书馆"), R.id.index_com_apps).findViewById(R.id.app_row_action);
		assertEquals("添加", add.getText());

		tap(add);
		// the card's app is installed in the background; the card shows when the home page is shown again
		waitUntil("the 借阅到期 card on the home page", WAIT, () -> {
			tap(main.findViewById(R.id.activity_footer));
			tap(main.findViewById(R.id.index_footer));
			idleFor(500);
			return texts(main.findViewById(R.id.content_main), R.id.card_title).contains("借阅到期");
		});
		// The home content is looked up again, because the tab switches may have replaced the
		// views read before.
		View page = main.findViewById(R.id.content_main);
		add = (TextView) childOf(withText(page, "图书馆"), R.id.index_com_apps).findViewById(R.id.app_row_action);
		assertEquals("已添加", add.getText());
		View card = childOf(withText(page, "借阅到期"), R.id.index_cards);
		WebView cardPage = (WebView) card.findViewById(R.id.card_webview);
		assertEquals(STORE + "/mobile/page/library-card.html", shadowOf(cardPage).getLastLoadedUrl());
		// Tapping the card title opens the card's app as an HTML app; only the start of the
		// address is checked, so anything after the library page address is allowed.
		tap(card.findViewById(R.id.card_title));
		Intent open = started(HtmlAppActivity.class);
		assertEquals("图书馆", open.getStringExtra("appName"));
		assertTrue(open.getStringExtra("appUrl"), open.getStringExtra("appUrl").startsWith(STORE + "/mobile/page/library.html"));

		// A long click on an app cell enters edit mode, which shows delete marks on the apps that
		// can be removed.
		cell(page, "校园地图").performLongClick();
		assertTrue("a delete mark on an app that is not fixed", marked(page, "校园地图"));
		assertFalse("none on a fixed app", marked(page, "通讯录"));
		// Clears the recorded toasts, so the checks below see only toasts shown from here on.
		ShadowToast.reset();
		// onKeyDown returns true when the activity handles back itself; this press only leaves
		// edit mode and shows no exit toast.
		assertTrue(pressBack(main));
		assertFalse("back leaves edit mode first", marked(page, "校园地图"));
		assertNull(ShadowToast.getTextOfLatestToast());

		cell(page, "校园地图").performLongClick();
		// In edit mode, a tap on the fixed app leaves it in place, while a tap on a removable one
		// removes it.
		tap(cell(page, "通讯录"));
		tap(cell(page, "校园地图"));
		List<String> apps = texts(page, R.id.app_item_name);
		assertTrue(apps.toString(), apps.contains("通讯录") && !apps.contains("校园地图"));
		// This press leaves edit mode again, still without a toast; only the press after it shows
		// the exit prompt.
		assertTrue(pressBack(main));
		assertNull(ShadowToast.getTextOfLatestToast());
		assertTrue(pressBack(main));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		// a second press within 2 s would call System.exit: never in a test
	}

	/**
	 * Sends a back key-down straight to the activity and returns whether it consumed it.
	 */
	private static boolean pressBack(Activity screen) {
		return screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/** The child of the container (a row of a list layout) that holds the view. */
	private static View childOf(View inside, int containerId) {
		// Precondition: the view lies under a view with that id; otherwise the walk runs past the
		// root.
		View child = inside;
		while (((View) child.getParent()).getId() != containerId) {
			child = (View) child.getParent();
		}
		return child;
	}

	/** The cell of the home app with this name. */
	private static View cell(View home, String name) {
		// The label's direct parent is taken as the app's cell, which also holds the delete mark.
		return (View) withText(home, name).getParent();
	}

	/** Whether the home app shows its delete mark. */
	private static boolean marked(View home, String name) {
		// isShown is false when the mark or any of its ancestors is hidden.
		return cell(home, name).findViewById(R.id.app_item_delete).isShown();
	}

	private static int topMargin(Activity main) {
		// The main layout's margin inside its FrameLayout: 0 on most tabs, negative when a strip
		// is hidden above a web page.
		return ((FrameLayout.LayoutParams) main.findViewById(R.id.linear_main).getLayoutParams()).topMargin;
	}

	private static void waitForPage(final Activity main, final String url) throws Exception {
		// The URL must equal the last loaded one exactly, so the same page with a query string
		// would not match.
		waitUntil("the page " + url, WAIT, () -> main.findViewById(R.id.web_tab_webview) != null
				&& url.equals(shadowOf((WebView) main.findViewById(R.id.web_tab_webview)).getLastLoadedUrl()));
	}

	/** Notes each activity created, as the system creates it. */
	private static class Created implements Application.ActivityLifecycleCallbacks {
		/**
		 * Shared with the test, which reads it while the main looper runs; only creations are
		 * recorded, and every other callback does nothing.
		 */
		private final List<Activity> created;

		Created(List<Activity> created) {
			this.created = created;
		}

		public void onActivityCreated(Activity activity, Bundle state) {
			created.add(activity);
		}

		public void onActivityStarted(Activity activity) {
		}

		public void onActivityResumed(Activity activity) {
		}

		public void onActivityPaused(Activity activity) {
		}

		public void onActivityStopped(Activity activity) {
		}

		public void onActivitySaveInstanceState(Activity activity, Bundle state) {
		}

		public void onActivityDestroyed(Activity activity) {
		}
	}
}
