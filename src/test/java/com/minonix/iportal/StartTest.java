/*
 * Runs a first start from the launcher activity through the guide to MainActivity, checks the host
 * and IM server address taken from the fetched client config, then opens the news tab and waits
 * for its list. show() does nothing unless the system property start.showScreens is true, which
 * main() sets before running this class with JUnit; then each call prints the screen's visible
 * texts and writes a numbered PNG of it under target/screens.
 */
package com.minonix.iportal;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.Urls;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.notification.Failure;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The start: the launcher activity as a person starts the app, against the stand-in server. As a test it checks
 * that a first start reaches MainActivity with the stand-in's client config applied; main() (the README's start
 * command) also prints each screen and writes a PNG of it under target/screens/.
 */
public class StartTest extends PhoneTestCase {

	public static void main(String[] args) throws Exception {
		System.setProperty("start.showScreens", "true");
		List<Failure> failures = JUnitCore.runClasses(StartTest.class).getFailures();
		for (Failure failure : failures) {
			System.out.println(failure.getTrace());
		}
		// The exit status is 0 only when no test failed, so a script can check the run.
		System.exit(failures.isEmpty() ? 0 : 1);
	}

	@Test
	public void firstStartGoesThroughGuideToMainWithServerConfig() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		List<String> seen = new ArrayList<String>();
		// startToMain fills seen with the simple names of the screens passed on the way to
		// MainActivity.
		Activity activity = startToMain(seen);
		assertEquals("[WelcomeActivity, GuideActivity]", seen.toString());
		assertEquals("http://mnews.univ18.example", PreferenceUtil.getInstance(app).queryPersistSysString("host"));
		assertEquals("mim.univ18.example", Urls.URL_IM_XMPP_IP);
		show(activity);
		View news = activity.findViewById(R.id.news_footer);
		news.performClick();
		// The list fills only after the news fetch, so the test polls until the pager exists and
		// holds more than one row.
		waitUntil("the news list shows", 30000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return activity.findViewById(R.id.fragment_view_pager) != null
						&& NewsTestSupport.rows(NewsTestSupport.shownList(activity)).size() > 1;
			}
		});
		show(activity);
	}

	/**
	 * Counts PNGs written in this JVM, so the names sort in shot order: 01-…, 02-….
	 */
	private static int shots;

	static void show(Activity activity) throws Exception {
		if (!Boolean.getBoolean("start.showScreens")) {
			return;
		}
		View root = activity.getWindow().getDecorView();
		StringBuilder texts = new StringBuilder();
		collectTexts(root, texts);
		System.out.println("== " + activity.getClass().getSimpleName() + " title='" + activity.getTitle() + "'");
		System.out.print(texts);
		File dir = new File("target/screens");
		dir.mkdirs();
		// The bitmap takes the decor view's laid-out size; a zero width or height makes
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File(dir, String.format("%02d-%s.png", ++shots, activity.getClass().getSimpleName()));
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("   (" + png.getPath() + ")");
	}

	private static void collectTexts(View view, StringBuilder texts) {
		// Hidden subtrees are skipped whole, and a TextView is printed only if it has text and
		// some part of it is on screen, so scrolled-off rows are left out.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.getGlobalVisibleRect(new Rect())) {
			texts.append("   ").append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
