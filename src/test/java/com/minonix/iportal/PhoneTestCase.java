package com.minonix.iportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.TextView;

import com.minonix.iportal.standin.StandInServer;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.util.AppCollectUtil;
import com.minonix.iportal.util.AppOperationUtil;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.util.ComponetAppOpenUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuMobileUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The host set up as a phone, for the start and every test: a connected Wi-Fi network that names its type
 * ("WIFI"), mounted external storage, the permissions a user grants, and the stand-in server running. Each test
 * class runs in its own JVM (surefire reuseForks=false), so it starts with the stand-in's seed state; each test
 * method gets a fresh Application (preferences, databases, files).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class PhoneTestCase {

	@BeforeClass
	public static void startServer() throws Exception {
		// server() calls start again to reach the state, so start must hand back the server
		// already running.
		StandInServer.start();
	}

	@Before
	public void setUpPhone() {
		Application app = RuntimeEnvironment.getApplication();
		// Granted for each test, since each test gets a new Application.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// The factory takes no type name, and the app reads "WIFI" from it, so the field is set
		// directly.
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Set both per type and as the active network, so the app sees it either way it asks.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(connectivity).setActiveNetworkInfo(wifi);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * What a new process would not keep: the test methods of a class share the JVM's statics, so after each one the
	 * user, cookies, IM connection (until the server sees it closed), count of started screens, bus subscribers, and
	 * the database helpers and open flags that the app utilities keep from the Application before are dropped.
	 */
	@After
	public void endProcess() throws Exception {
		// Read before the user is cleared, for the wait below.
		final long userId = SeuMobileUtil.getCurrentUserId();
		ReflectionHelpers.setStaticField(SeuMobileUtil.class, "user", null);
		SeuHttpClient.getClient().cookieStore().clear();
		// The server sees the connection close only later; the wait at the end covers that.
		XMPPManager.getInstance().disconnect();
		SeuMobileAppliaction.mFinalCount = 0;
		((Map<?, ?>) ReflectionHelpers.getField(BusProvider.getInstance(), "handlersByType")).clear();
		for (Class<?> util : new Class<?>[] { AppOperationUtil.class, AppCollectUtil.class, ComponetAppOpenUtil.class }) {
			ReflectionHelpers.setStaticField(util, "dbHelper", null);
			ReflectionHelpers.setStaticField(util, "appDao", null);
			ReflectionHelpers.setStaticField(util, "isOpening", false);
		}
		// Keeps the next test from starting while the server still counts this user online.
		waitUntil("the app's IM connection closed", 30000, new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return !server().isOnline(userId);
			}
		});
	}

	/** The stand-in's state, for a test that sets what the server answers. */
	protected static StandInServer server() throws Exception {
		return StandInServer.start();
	}

	/** Runs the main looper (and its clock) for a while in real time, so that replies of the server arrive. */
	public static void idleFor(long millis) {
		// Each round advances the looper clock 10 ms and sleeps 10 ms, so replies from other
		// threads can arrive. The loop always runs at least once, even for 0 ms.
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// An interrupt ends the wait early, without an error.
				return;
			}
		} while (System.currentTimeMillis() < end);
	}

	/** Idles the main looper until the condition holds; fails after the (generous) bound. */
	public static void waitUntil(String what, long millis, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// A condition that holds at once costs no idling. A null answer counts as false.
		while (!Boolean.TRUE.equals(condition.call())) {
			assertTrue("waited " + millis + " ms for: " + what, System.currentTimeMillis() < end);
			idleFor(20);
		}
	}

	/** The next activity the app started, waited for; null when none starts in time. */
	public static Intent nextStartedActivity(long millis) {
		long end = System.currentTimeMillis() + millis;
		Intent next;
		// getNextStartedActivity takes the intent off the queue, so each started intent is
		// returned once.
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) == null
				&& System.currentTimeMillis() < end) {
			idleFor(20);
		}
		return next;
	}

	/** The next activity the app starts, waited for and checked to be of the type (null: one of another app). */
	public static Intent started(Class<? extends Activity> type) {
		Intent next = nextStartedActivity(30000);
		assertNotNull((type == null ? "an activity" : type.getSimpleName()) + " started", next);
		// A null type expects an intent without a component, one meant for another app.
		assertEquals(type == null ? null : type.getName(), next.getComponent() == null ? null : next.getComponent().getClassName());
		return next;
	}

	/** The app's question dialog (AlertDialogUtil: dialog_content, dialog_but1/2), waited for until it shows. */
	public static Dialog question() throws Exception {
		waitUntil("a question dialog", 30000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Dialog dialog = ShadowDialog.getLatestDialog();
				// dialog_content tells the app's question dialog apart from other dialogs.
				return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.dialog_content) != null;
			}
		});
		return ShadowDialog.getLatestDialog();
	}

	/** The text of the question dialog. */
	public static String questionText(Dialog dialog) {
		return ((TextView) dialog.findViewById(R.id.dialog_content)).getText().toString();
	}

	/** Creates, starts and resumes the activity the intent names, as the system does. */
	public static Activity launch(Intent intent) throws ClassNotFoundException {
		// Precondition: the intent names its component.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup drives the activity through create, start and resume, and makes it visible.
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		idleFor(100);
		return activity;
	}

	/**
	 * A first start as a person makes it: the launcher activity, the guide paged to its end and "enter" tapped,
	 * each started activity followed until MainActivity; the names of the screens passed on the way go to seen.
	 */
	public static MainActivity startToMain(List<String> seen) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Activity activity = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		while (activity != null && !(activity instanceof MainActivity)) {
			seen.add(activity.getClass().getSimpleName());
			StartTest.show(activity);
			if (activity instanceof GuideActivity) {
				ViewPager pager = (ViewPager) activity.findViewById(R.id.guide_pager);
				// The guide is paged to its last page before "enter" is tapped.
				pager.setCurrentItem(pager.getAdapter().getCount() - 1);
				idleFor(100);
				activity.findViewById(R.id.guide_enter).performClick();
			}
			// If nothing starts within 20 s, the loop ends and the assert below reports the
			// screens seen.
			Intent next = nextStartedActivity(20000);
			activity = next == null ? null : launch(next);
		}
		assertTrue("MainActivity reached after " + seen, activity instanceof MainActivity);
		return (MainActivity) activity;
	}

	/** Logs in on the login screen as a person does: types the name and password and taps the button. */
	public static LoginActivity logIn(String loginName, String password) throws Exception {
		LoginActivity login = (LoginActivity) launch(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
		((EditText) login.findViewById(R.id.username_login)).setText(loginName);
		((EditText) login.findViewById(R.id.password_login)).setText(password);
		login.findViewById(R.id.btn_login).performClick();
		// The user is cleared after each test, so a non-null user here comes from this login.
		waitUntil(loginName + " logged in", 20000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return SeuMobileUtil.getCurrentUser() != null;
			}
		});
		return login;
	}
}
