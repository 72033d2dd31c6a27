package com.minonix.iportal.app;

import static com.minonix.iportal.standin.AppCentreTestSupport.action;
import static com.minonix.iportal.standin.AppCentreTestSupport.addNamelessCategory;
import static com.minonix.iportal.standin.AppCentreTestSupport.appId;
import static com.minonix.iportal.standin.AppCentreTestSupport.delete;
import static com.minonix.iportal.standin.AppCentreTestSupport.firstLogin;
import static com.minonix.iportal.standin.AppCentreTestSupport.items;
import static com.minonix.iportal.standin.AppCentreTestSupport.restore;
import static com.minonix.iportal.standin.AppCentreTestSupport.confirm;
import static com.minonix.iportal.standin.AppCentreTestSupport.defaultAppNames;
import static com.minonix.iportal.standin.AppCentreTestSupport.deleteMark;
import static com.minonix.iportal.standin.AppCentreTestSupport.drag;
import static com.minonix.iportal.standin.AppCentreTestSupport.grid;
import static com.minonix.iportal.standin.AppCentreTestSupport.reloadAppTab;
import static com.minonix.iportal.standin.AppCentreTestSupport.removeCategory;
import static com.minonix.iportal.standin.AppCentreTestSupport.row;
import static com.minonix.iportal.standin.AppCentreTestSupport.tab;
import static com.minonix.iportal.standin.AppCentreTestSupport.touch;
import static com.minonix.iportal.standin.AppCentreTestSupport.webApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.minonix.iportal.LoginActivity;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.PhoneTestCase;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/** The app tab (AppGenFragment) as a person uses it against the stand-in's app store. */
public class AppTabTest extends PhoneTestCase {

	@Test
	public void listsAppsLoggedOutThenInstallsDefaultAppsAtFirstLogin() throws Exception {
		MainActivity main = startToMain(new ArrayList<String>());
		tab(main, R.id.app_footer);
		// logged out: the store's index apps by category, none collected
		for (String name : Arrays.asList("通讯录", "校园地图", "我的课表", "一卡通", "校园网")) {
			// Logged out, every index app offers to be added.
			assertEquals(name, "添加", action(main, name));
		}
		assertNull("图书馆 is no index app", row(main, "图书馆"));
		// No app collected: the grid holds only the add tile.
		assertEquals(Arrays.asList("添加"), grid(main));
		// an app that needs a login asks for it
		row(main, "一卡通").performClick();
		Intent login = nextStartedActivity(20000);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// the first login installs the default apps, then shows them as my apps
		firstLogin();
		reloadAppTab(main);
		for (String name : defaultAppNames()) {
			assertTrue(name + " in " + grid(main), grid(main).contains(name));
			assertEquals(name, "已添加", action(main, name));
		}
		// This app is not a default, so it still offers to be added.
		assertEquals("添加", action(main, "一卡通"));
	}

	@Test
	public void collectsRemovesButKeepsFixedAndSortsByDrag() throws Exception {
		MainActivity main = startToMain(new ArrayList<String>());
		tab(main, R.id.app_footer);
		for (String name : Arrays.asList("一卡通", "校园地图", "通讯录")) {
			row(main, name).findViewById(R.id.app_row_action).performClick();
			// A short idle after each click lets its change reach the row before the check.
			idleFor(100);
			assertEquals("已添加", action(main, name));
		}
		assertEquals(Arrays.asList("一卡通", "校园地图", "通讯录", "添加"), grid(main));
		// a long press starts editing; a tap removes 校园地图, but the fixed 通讯录 has no delete mark and stays
		touch(main, 0, 1000);
		// In editing the add tile is hidden.
		assertEquals(Arrays.asList("一卡通", "校园地图", "通讯录"), grid(main));
		assertTrue(deleteMark(main, 1));
		assertFalse(deleteMark(main, 2));
		touch(main, 1, 0);
		assertEquals(Arrays.asList("一卡通", "通讯录"), grid(main));
		// Index 1 is now the fixed app, so the same tap removes nothing.
		touch(main, 1, 0);
		assertEquals(Arrays.asList("一卡通", "通讯录"), grid(main));
		// drag 一卡通 behind 通讯录, finish editing, and find the order kept after a reload
		drag(main, 0, 1);
		main.findViewById(R.id.app_complete).performClick();
		idleFor(200);
		// Finishing the editing brings the add tile back.
		assertEquals(Arrays.asList("通讯录", "一卡通", "添加"), grid(main));
		reloadAppTab(main);
		assertEquals(Arrays.asList("通讯录", "一卡通", "添加"), grid(main));
		assertEquals("添加", action(main, "校园地图"));
		// editing again: 通讯录 dropped back on itself, then moved over 一卡通 and let go on the grid's edge above it;
		// 一卡通, now first, let go outside the grid is not taken for a tap that removes it
		touch(main, 0, 1000);
		drag(main, 0, 0);
		drag(main, 0, 1, true, 4);
		assertEquals(Arrays.asList("一卡通", "通讯录"), grid(main));
		drag(main, 0, 0, false, -40);
		assertEquals(Arrays.asList("一卡通", "通讯录"), grid(main));
	}

	@Test
	public void aCategoryTheAppCannotReadEndsTheLoadingWithNoApps() throws Exception {
		// Returns the category, which the finally block removes so later tests see the store as
		// before.
		JSONObject category = addNamelessCategory(11);
		try {
			MainActivity main = startToMain(new ArrayList<String>());
			main.findViewById(R.id.app_footer).performClick();
			waitUntil("the loading ended", 30000, () -> main.findViewById(R.id.app_gen_empty) != null
					&& ((TextView) main.findViewById(R.id.app_gen_empty)).getText().toString().equals("暂无应用"));
		} finally {
			removeCategory(category);
		}
	}

	@Test
	public void anAppTheAdministratorDeletedIsUninstalledOnOpen() throws Exception {
		MainActivity main = startToMain(new ArrayList<String>());
		firstLogin();
		tab(main, R.id.index_footer);
		assertEquals(1, items(main, R.id.index_apps, "校园地图").size());
		tab(main, R.id.app_footer);
		// Returns the deleted app, which the finally block restores.
		JSONObject map = delete(appId("校园地图"));
		try {
			// "not now", then the kept answer asks again, with no loading dialog left over the screen
			row(main, "校园地图").performClick();
			// The first button declines, and the app remains.
			question().findViewById(R.id.dialog_but1).performClick();
			row(main, "校园地图").performClick();
			confirm("该应用已被管理员删除，是否卸载？");
			// No loading dialog may still be showing once the question is asked.
			assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing()));
			idleFor(200);
			tab(main, R.id.index_footer);
			// Uninstalling also takes the app off the index page; other apps stay.
			assertEquals(0, items(main, R.id.index_apps, "校园地图").size());
			assertEquals(1, items(main, R.id.index_apps, "通讯录").size());
		} finally {
			restore(map);
		}
	}

	@Test
	public void failedInstallsNoStorageOrAMissingNativePackageLeaveTheNextOpenWorking() throws Exception {
		MainActivity main = startToMain(new ArrayList<String>());
		tab(main, R.id.app_footer);
		// each failed install is told, and releases the open lock for the next open
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		row(main, "校园地图").performClick();
		waitUntil("no storage told", 30000, () -> ShadowToast.showedToast("内存卡不可用,应用安装失败！"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		row(main, "校园网").performClick();
		waitUntil("the missing package told", 30000, () -> ShadowToast.showedToast("应用未找到！"));
		// A failed install opens nothing.
		assertNull(nextStartedActivity(0));
		// with its package on the phone the native app installs, and is not opened
		PackageInfo campusNet = new PackageInfo();
		// The package the native app's install looks for on the phone.
		campusNet.packageName = "edu.univ18.campusnet";
		shadowOf(main.getPackageManager()).installPackage(campusNet);
		row(main, "校园网").performClick();
		// isDownload marks the app installed.
		waitUntil("校园网 installed", 30000, () -> DBHelper.getInstance(main).getMicroAppDao().queryForId(appId("校园网")).isDownload());
		// a web app that needs no login opens next
		row(main, "校园地图").performClick();
		Intent web = webApp("校园地图");
		// Prefix only: a query string is appended to the page's URL.
		assertTrue(web.getStringExtra("appUrl"), web.getStringExtra("appUrl").startsWith("http://m.univ18.example/mobile/page/map.html?"));
		Activity page = launch(web);
		assertEquals("校园地图", ((TextView) page.findViewById(R.id.html_app_title)).getText().toString());
	}
}
