package com.minonix.iportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.AppCategory;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.standin.StartLoginSupport;
import com.minonix.iportal.util.FileUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.Urls;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The start's jobs, each through the launcher activity as a person starts the app, against the stand-in. */
public class StartJobsTest extends PhoneTestCase {

	/**
	 * Names in the order the DAO returns them; the tests compare the list's text, so order
	 * matters.
	 */
	private static String categories() throws Exception {
		List<String> names = new ArrayList<String>();
		for (AppCategory c : DBHelper.getInstance(RuntimeEnvironment.getApplication()).getAppCategoryDao().queryForAll()) {
			names.add(c.getName());
		}
		return names.toString();
	}

	/**
	 * A first start, the app tab looked at (it caches the store's apps), and four hours later a second
	 * start: no guide, and the client config fetched again repoints the servers and stores the categories
	 * that hold cached apps, as the store now names them.
	 */
	@Test
	public void secondStartSkipsGuideAndConfigRepointsServersAndStoresCategories() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		startToMain(new ArrayList<String>()).findViewById(R.id.app_footer).performClick();
		// The app tab stores the categories in the background, so this waits rather than checks
		// once.
		waitUntil("the app tab stored the categories", 30000, new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return categories().equals("[教学服务, 生活服务, 办公应用]");
			}
		});
		// four hours later: the config fetched at the first start is due again
		PreferenceUtil.getInstance(app).saveCacheSys("getDefaultDiteFromNet1.2.8", System.currentTimeMillis() - 5 * 3600000L);
		StartLoginSupport.config("host", "http://mnews.univ18.example:80");
		// Returns the old name, which the finally block puts back along with the host, so later
		// tests see the first config.
		String name = StartLoginSupport.renameCategory(7, "校园生活");
		try {
			Activity next = StartLoginSupport.startAgain();
			assertTrue(next + " after the second start", next instanceof MainActivity);
			waitUntil("servers repointed and categories stored", 30000, new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					// Config and categories arrive separately, so one wait covers both.
					return categories().equals("[教学服务, 校园生活, 办公应用]")
							&& Urls.GetArticleById_URL.equals("http://mnews.univ18.example:80/mobile/getArticleContentForEdit.mo");
				}
			});
		} finally {
			StartLoginSupport.config("host", null);
			StartLoginSupport.renameCategory(7, name);
		}
	}

	/** The start uploads the crash logs (and deletes them on "1") and keeps one conversation per target. */
	@Test
	public void startUploadsCrashLogsAndRemovesDuplicateConversations() throws Exception {
		final File crash = new File(FileUtil.PERSONAL_PATH, "crash");
		crash.mkdirs();
		for (String name : new String[] { "a.log", "b.log" }) {
			FileWriter out = new FileWriter(new File(crash, name));
			out.write("java.lang.IllegalStateException in " + name + "\n");
			out.close();
		}
		Dao<Conversation, Long> dao = DBHelper.getInstance(RuntimeEnvironment.getApplication()).getConversationDao();
		// Rows 1 and 2 share user and target; rows 3 and 4 differ in user or target, so only one
		// of the first pair may go.
		String[][] rows = { { "u:1001", "u:1002" }, { "u:1001", "u:1002" }, { "u:1001", "b:5" }, { "u:1002", "b:5" } };
		for (int i = 0; i < rows.length; i++) {
			Conversation c = new Conversation();
			c.setId(i + 1);
			c.setUserId(rows[i][0]);
			c.setTargetId(rows[i][1]);
			dao.create(c);
		}
		// The count before the start, so the upload's entry is the one at this index.
		final int logs = StartLoginSupport.errorLogs().size();
		StartLoginSupport.startScreen();
		waitUntil("crash logs uploaded and deleted", 30000, new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return crash.list().length == 0;
			}
		});
		// Both files' contents go into one upload's remark.
		String remark = StartLoginSupport.errorLogs().get(logs).getString("remark");
		assertTrue(remark, remark.contains("in a.log") && remark.contains("in b.log"));
		List<Long> ids = new ArrayList<Long>();
		for (Conversation c : dao.queryForAll()) {
			ids.add(c.getId());
		}
		// The lower id of the duplicate pair is removed and the later row kept.
		assertEquals("[2, 3, 4]", ids.toString());
	}

	/** On a phone that refuses the app its device id (as Android 10 and later do), the start makes its own serial. */
	@Test
	public void startWithoutDeviceIdMakesOwnSerial() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Denying READ_PHONE_STATE refuses the device id.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
		StartLoginSupport.startScreen();
		String serial = PreferenceUtil.getInstance(app).queryPersistSysString("USER_SERIAL_NUMBER");
		// A "0" followed by a 36-character UUID, 37 characters in all.
		assertTrue(serial, serial.matches("0[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
	}

	/**
	 * The dialog passed in is the one already seen, so only a newer one that is showing counts.
	 */
	private static Dialog dialogShown(final Dialog before) throws Exception {
		waitUntil("a dialog", 20000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing();
			}
		});
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Object view) {
		return ((TextView) view).getText().toString();
	}

	/**
	 * The server offers a newer release and a popup: on the start after the guide the upgrade dialog shows;
	 * 跳过 leads to the popup window, closing it to the main screen; on the next start 更新 downloads the
	 * release and opens the installer.
	 */
	@Test
	public void upgradeDialogThenPopupWindowFromServer() throws Exception {
		// forceUpdate 0, so the dialog offers a skip button.
		JSONObject offered = JSON.parseObject("{\"newVersion\":\"1.3.0\",\"versionContent\":\"修复登录问题\","
				+ "\"downloadUrl\":\"/mobile/download/iportal-1.3.0.apk\",\"forceUpdate\":0}");
		// Each setter returns the previous value, which the finally block puts back.
		JSONObject release = StartLoginSupport.release(offered);
		JSONObject popup = StartLoginSupport.popup(JSON.parseObject("{\"id\":\"31\",\"url\":\"/mobile/page/activity.html\","
				+ "\"disappearType\":\"0\",\"showTime\":3,\"showCount\":1,\"title\":\"校园活动\"}"));
		try {
			// The first start goes through the guide; the upgrade dialog shows from the start
			// after it.
			startToMain(new ArrayList<String>());
			StartLoginSupport.startScreen();
			Dialog upgrade = dialogShown(ShadowDialog.getLatestDialog());
			assertEquals("新版本发布啦", text(upgrade.findViewById(R.id.dialog_tip)));
			// Version and release notes are joined by \r\n.
			assertEquals("最新版本：1.3.0\r\n修复登录问题", text(upgrade.findViewById(R.id.dialog_content)));
			assertEquals("跳过", text(upgrade.findViewById(R.id.dialog_but1)));
			upgrade.findViewById(R.id.dialog_but1).performClick();
			Activity pop = launch(nextStartedActivity(20000));
			assertTrue(pop instanceof PopWindowActivity);
			assertEquals("校园活动", text(pop.findViewById(R.id.pop_window_title)));
			// The popup's relative URL is joined onto the server's base.
			assertEquals("http://m.univ18.example/mobile/page/activity.html",
					shadowOf((android.webkit.WebView) pop.findViewById(R.id.pop_window_webview)).getLastLoadedUrl());
			pop.findViewById(R.id.pop_window_close).performClick();
			assertEquals(MainActivity.class.getName(), nextStartedActivity(20000).getComponent().getClassName());

			// the release withdrawn meanwhile: the download fails, and the start goes on to the main screen
			StartLoginSupport.release(JSON.parseObject("{\"newVersion\":\"1.3.1\",\"versionContent\":\"\","
					+ "\"downloadUrl\":\"/mobile/download/iportal-1.3.1.apk\",\"forceUpdate\":0}"));
			StartLoginSupport.startScreen();
			upgrade = dialogShown(upgrade);
			upgrade.findViewById(R.id.dialog_but2).performClick();
			started(MainActivity.class);
			// 1.3.0 again, so the next start offers a file that downloads.
			StartLoginSupport.release(offered);

			StartLoginSupport.startScreen();
			upgrade = dialogShown(upgrade);
			assertEquals("更新", text(upgrade.findViewById(R.id.dialog_but2)));
			upgrade.findViewById(R.id.dialog_but2).performClick();
			Intent install = nextStartedActivity(30000);
			assertEquals("application/vnd.android.package-archive", install.getType());
			// The installer gets the downloaded file, which must not be empty.
			assertTrue(new File(install.getData().getPath()).length() > 0);
		} finally {
			StartLoginSupport.release(release);
			StartLoginSupport.popup(popup);
		}
	}
}
