/*
 * Drives the portal's JavaScript bridge from two kinds of pages: the web-app screen opened from
 * the app tab after login, and the web view of a component card on the index. Each test opens its
 * page through JsTestSupport, sends exec commands under a fresh callback name, and reads the reply
 * from the javascript callback URL loaded back into the page. Where a service starts another
 * screen, the test takes the started intent and either launches that screen or feeds back its
 * result, and only then waits for the answer. The card tests share libraryCard and cardOnIndex to
 * reach the card's web view.
 */
package com.minonix.iportal;

import static com.minonix.iportal.JsTestSupport.call;
import static com.minonix.iportal.JsTestSupport.callback;
import static com.minonix.iportal.JsTestSupport.exec;
import static com.minonix.iportal.JsTestSupport.findText;
import static com.minonix.iportal.JsTestSupport.openFromAppTab;
import static com.minonix.iportal.JsTestSupport.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.RadioButton;

import com.alibaba.fastjson.JSONObject;
import com.minonix.iportal.app.HtmlAppActivity;
import com.minonix.iportal.service.js.ZFBPayApi;
import com.minonix.iportal.util.FileUtil;
import com.minonix.iportal.util.SeuWebView;
import com.minonix.zxing.client.MipcaActivityCapture;

import cn.edu.zju.iportal.wxapi.WXPayEntryActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * The JavaScript bridge in the portal's own apps: 一卡通 (app 205, which holds the JS permissions) opened from the
 * app tab after login, and a component card on the index.
 */
public class JsPortalAppTest extends PhoneTestCase {

	@Test
	public void locationNeedsGpsThenGivesHostsPosition() throws Exception {
		// Both location permissions are granted first, so the replies below depend only on whether
		// the GPS provider is on and on the last known fix.
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// With GPS off, the service answers with a desc instead of a position and shows the same
		// text as a toast.
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		SeuWebView web = webView(openFromAppTab("一卡通"));
		assertEquals("请打开GPS定位", call(web, "LocationService", "currentPosition").getString("desc"));
		assertEquals("请打开GPS定位", ShadowToast.getTextOfLatestToast());
		// Once GPS is on but no fix is known yet, the reply's result is 0, and no position is
		// checked.
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		assertEquals(0, call(web, "LocationService", "currentPosition").getIntValue("result"));
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(32.0586);
		here.setLongitude(118.7965);
		here.setTime(System.currentTimeMillis());
		// The shadow's last known GPS location is what the third call reports: latitude 32.0586
		// comes back in data.latitude within 1e-6.
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		JSONObject position = call(web, "LocationService", "currentPosition").getJSONObject("data");
		assertEquals(32.0586, position.getDoubleValue("latitude"), 1e-6);
		assertEquals(118.7965, position.getDoubleValue("longitude"), 1e-6);
	}

	@Test
	public void logServiceSavesErrorsUnderTheAppAndRefusesLogsOutsideDebugMode() throws Exception {
		SeuWebView web = webView(openFromAppTab("一卡通"));
		// Error logs are written as files named applog-* in the crash folder under the personal
		// path, and the filter counts only those files.
		File dir = new File(FileUtil.PERSONAL_PATH + "/crash/");
		FilenameFilter appLogs = (folder, name) -> name.startsWith("applog-");
		exec(web, callback(), "LogService", "error", "content", "余额查询失败");
		File[] logs = dir.listFiles(appLogs);
		assertEquals(1, logs.length);
		String text = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
		// The file holds a header with the app's name in brackets, its appId and its appVersionId,
		// then a newline and the content.
		assertTrue(text, text.contains("[一卡通] appId:25 appVersionId:205\n余额查询失败"));
		// Unlike error, the log action is refused outside debug mode: a toast asks for debug mode,
		// and the file count stays at 1.
		exec(web, callback(), "LogService", "log", "content", "调试信息");
		assertEquals("请进入调试模式", ShadowToast.getTextOfLatestToast());
		assertEquals(1, dir.listFiles(appLogs).length);
	}

	@Test
	public void payAnswersPageWithBillingsUnpaidResult() throws Exception {
		HtmlAppActivity card = openFromAppTab("一卡通");
		SeuWebView web = webView(card);
		String cb = callback();
		// wxpay starts WXPayEntryActivity, and the answer only comes once that screen is launched;
		// here it is result 0 with a desc saying the payment app is not installed.
		exec(web, cb, "PayService", "wxpay", "payReq", "{\"appId\":\"wx0univ18\",\"partnerId\":\"1900000109\","
				+ "\"prepayId\":\"wx201412\",\"nonceStr\":\"5K8264\",\"timeStamp\":\"1412000000\",\"package\":\"Sign=WXPay\",\"sign\":\"C380BEC2\"}");
		launch(started(WXPayEntryActivity.class));
		JSONObject wx = JSONObject.parseObject(JsTestSupport.answer(web, cb));
		assertEquals(0, wx.getIntValue("result"));
		assertEquals("微信应用未安装", wx.getString("desc"));
		cb = callback();
		// alipay likewise answers only after ZFBPayApi is launched, giving result 0 and 6001 in
		// data.resultStatus.
		exec(web, cb, "PayService", "alipay", "payReq", "{\"orderInfo\":\"app_id=2016&biz_content=card&sign=abc\"}");
		launch(started(ZFBPayApi.class));
		JSONObject ali = JSONObject.parseObject(JsTestSupport.answer(web, cb));
		assertEquals(0, ali.getIntValue("result"));
		assertEquals("6001", ali.getJSONObject("data").getString("resultStatus"));
	}

	@Test
	public void photoFromCameraAndGalleryReachesPage() throws Exception {
		HtmlAppActivity card = openFromAppTab("一卡通");
		SeuWebView web = webView(card);
		String cb = callback();
		exec(web, cb, "PhotoService", "takePhoto");
		// takePhoto starts a capture intent. The test returns RESULT_OK with a 40x30 bitmap in the
		// data extra, and the page gets it back as a JPEG whose decoded width is 40.
		Intent camera = started(null);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Bitmap thumb = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		shadowOf(card).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", thumb));
		assertEquals(40, photo(JsTestSupport.answer(web, cb)).getWidth());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		// The content resolver serves a 64x48 JPEG for the picked URI, so the gallery path reads
		// the image through that URI, and the decoded width checked below is 64.
		shadowOf(card.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg.toByteArray()));
		cb = callback();
		exec(web, cb, "PhotoService", "pickPhoto");
		Intent gallery = started(null);
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		shadowOf(card).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
		assertEquals(64, photo(JsTestSupport.answer(web, cb)).getWidth());
	}

	/**
	 * Takes data.code from a callback's JSON, requires it to be a JPEG data URL, and decodes the
	 * Base64 after its first comma; for data:image/jpeg;base64,AAAA only AAAA is decoded.
	 * BitmapFactory returns null if the bytes are not an image.
	 */
	private static Bitmap photo(String answer) {
		String code = JSONObject.parseObject(answer).getJSONObject("data").getString("code");
		assertTrue(code, code.startsWith("data:image/jpeg;base64,"));
		byte[] bytes = Base64.decode(code.substring(code.indexOf(',') + 1), Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	@Test
	public void phoneOpensDialerWithNumber() throws Exception {
		SeuWebView web = webView(openFromAppTab("一卡通"));
		// A result of 1 means the dialer was started; the number goes unchanged into a tel: URI
		// with ACTION_DIAL.
		assertEquals(1, call(web, "PhoneService", "call", "phone", "025-83790001").getIntValue("result"));
		Intent dial = started(null);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:025-83790001", dial.getDataString());
	}

	@Test
	public void messageOpensSmsAndMailComposers() throws Exception {
		SeuWebView web = webView(openFromAppTab("一卡通"));
		// The SMS goes to an ACTION_SENDTO smsto: URI with the text in the sms_body extra, and the
		// email goes to a mailto: URI with subject and text extras.
		assertEquals(1, call(web, "MessageService", "sendSMS", "phone", "13800000002", "content", "卡已挂失").getIntValue("result"));
		Intent sms = started(null);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:13800000002", sms.getDataString());
		assertEquals("卡已挂失", sms.getStringExtra("sms_body"));
		assertEquals(1, call(web, "MessageService", "sendEmail", "to", "lisi@univ18.example", "subject", "一卡通", "content",
				"请查收账单").getIntValue("result"));
		Intent mail = started(null);
		assertEquals("mailto:lisi@univ18.example", mail.getDataString());
		assertEquals("一卡通", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("请查收账单", mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void scanReturnsDecodedTextToPage() throws Exception {
		HtmlAppActivity card = openFromAppTab("一卡通");
		SeuWebView web = webView(card);
		String cb = callback();
		exec(web, cb, "ScanService", "scan");
		// The scan screen has to be launched and must decode the text itself. handleDecode
		// finishes it, and its result code and intent are fed back to the card, so the page's
		// callback receives the text as data.code.
		Intent scan = started(MipcaActivityCapture.class);
		MipcaActivityCapture capture = (MipcaActivityCapture) launch(scan);
		capture.handleDecode("card:20260001");
		assertTrue(capture.isFinishing());
		shadowOf(card).receiveResult(scan, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		JSONObject r = JSONObject.parseObject(JsTestSupport.answer(web, cb));
		assertEquals("card:20260001", r.getJSONObject("data").getString("code"));
	}

	/** On the index of a first start, 图书馆 is added from the apps that have cards; returns its card's web view. */
	private static SeuWebView libraryCard(final MainActivity main) throws Exception {
		waitUntil("图书馆 among apps with cards", 20000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Polls for up to 20 seconds until the name shows in the list of apps that have
				// cards.
				return findText(main.findViewById(R.id.index_com_apps), "图书馆") != null;
			}
		});
		// The text view sits two levels below its row, and the row's action button puts the card
		// on the index.
		View row = (View) findText(main.findViewById(R.id.index_com_apps), "图书馆").getParent().getParent();
		row.findViewById(R.id.app_row_action).performClick();
		return cardOnIndex(main);
	}

	/** Back on the index from the news tab (again until it shows): the web view of 图书馆's card. */
	private static SeuWebView cardOnIndex(final MainActivity main) throws Exception {
		waitUntil("the card of 图书馆 on the index", 20000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// On each poll, switching to the news tab and back and then idling the main looper
				// makes the index rebuild its cards, until the card's title appears.
				main.findViewById(R.id.news_footer).performClick();
				main.findViewById(R.id.index_footer).performClick();
				shadowOf(Looper.getMainLooper()).idle();
				return findText(main.findViewById(R.id.index_cards), "借阅到期") != null;
			}
		});
		View title = findText(main.findViewById(R.id.index_cards), "借阅到期");
		// The card's web view is a sibling of its title under the same parent.
		return (SeuWebView) ((View) title.getParent()).findViewById(R.id.card_webview);
	}

	@Test
	public void setWidgetHeightResizesCardAndKeepsIt() throws Exception {
		MainActivity main = startToMain(new ArrayList<String>());
		SeuWebView web = libraryCard(main);
		// Without isPersistent and windowId the call is refused, with a desc asking for correct
		// parameters.
		assertEquals("setWidgetHeight请传人正确的参数！", call(web, "WindowService", "setWidgetHeight", "height", "80").getString("desc"));
		// With both given, a height of 80.4 must give a layout height of 160, and the same 160
		// must hold on the card's web view after the index is rebuilt.
		exec(web, callback(), "WindowService", "setWidgetHeight", "height", "80.4", "isPersistent", "true", "windowId",
				web.getCurWindowId());
		assertEquals(160, web.getLayoutParams().height);
		assertEquals(160, cardOnIndex(main).getLayoutParams().height);
	}

	@Test
	public void logServiceSavesCardErrors() throws Exception {
		SeuWebView web = libraryCard(startToMain(new ArrayList<String>()));
		// A card's error is logged the same way as an app's, but only the newline and content are
		// checked here, not the header.
		exec(web, callback(), "LogService", "error", "content", "借阅查询失败");
		File[] logs = new File(FileUtil.PERSONAL_PATH + "/crash/").listFiles((folder, name) -> name.startsWith("applog-"));
		assertEquals(1, logs.length);
		assertTrue(new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8).contains("\n借阅查询失败"));
	}

	@Test
	public void newsServiceOpensColumnOnNewsTab() throws Exception {
		final MainActivity main = startToMain(new ArrayList<String>());
		SeuWebView web = libraryCard(main);
		// getNews from a card switches the main screen to the news tab and opens the named column,
		// so the column name appears in content_main and the news footer becomes checked.
		exec(web, callback(), "NewsService", "getNews", "siteId", "1", "columnId", "13", "columnName", "学术讲座");
		waitUntil("学术讲座 on the news tab", 20000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return findText(main.findViewById(R.id.content_main), "学术讲座") != null;
			}
		});
		assertTrue(((RadioButton) main.findViewById(R.id.news_footer)).isChecked());
	}
}
