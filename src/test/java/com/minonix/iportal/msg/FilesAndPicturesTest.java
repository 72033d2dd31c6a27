/*
 * Checks files and pictures in chats and group albums against a server: a document picked from
 * external storage and sent twice, a received picture saved to storage and forwarded from its
 * sheet, albums created, renamed, filled and deleted through SeuMobileUtil, and album uploads that
 * go to their own groups or fail while the server is down. Files are written or drawn on the fly
 * in each test, and results are checked in the UI, on the server and in the local database. The
 * methods run in name order, as the class comment requires.
 */
package com.minonix.iportal.msg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.content.obj.ChatPic;
import com.minonix.iportal.db.msg.content.obj.ChatThumb;
import com.minonix.iportal.db.msg.group.AlbumPicture;
import com.minonix.iportal.db.msg.group.GroupAlbum;
import com.minonix.iportal.db.msg.group.GroupPicture;
import com.minonix.iportal.msg.dialog.DialogSavePicActivity;
import com.minonix.iportal.standin.MsgTestSupport;
import com.minonix.iportal.standin.StandInServer;
import com.minonix.iportal.util.ReflectUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * Files and pictures: picking and sending a file (uploaded once), the picture sheet, and group albums. The picture
 * sheet runs first: the app fixes its storage paths when its classes load (once a JVM), and the saved picture's
 * path must lie in the storage of the test that saves it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FilesAndPicturesTest extends MsgTestSupport {

	/**
	 * Writes the bytes under the public external directory of the given type, creating its
	 * folders, so the picker's document page can list the file.
	 */
	private static File write(String dir, String name, byte[] bytes) throws Exception {
		File file = new File(Environment.getExternalStoragePublicDirectory(dir), name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), bytes);
		return file;
	}

	/** Picks the file on the picker's 本机文件 › 文档 page and sends it to the chat. */
	private static void pickAndSend(Activity chat, String name) throws Exception {
		chat.findViewById(R.id.dialog_add_file).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(chat).getNextStartedActivityForResult();
		// The add-file button starts the picker for a result with request code 999.
		assertEquals(999, asked.requestCode);
		Activity picker = launch(asked.intent);
		// The connact_radio button switches the picker to the page where the file is listed.
		picker.findViewById(R.id.connact_radio).performClick();
		idleFor(300);
		View row = text(picker.getWindow().getDecorView(), name);
		// text() returns the view showing the name; walking up its parents finds the row that the
		// ListView holds directly, which performItemClick needs.
		while (!(row.getParent() instanceof ListView)) {
			row = (View) row.getParent();
		}
		ListView files = (ListView) row.getParent();
		files.performItemClick(row, files.getPositionForView(row), 0);
		picker.findViewById(R.id.btn_send).performClick();
		assertTrue(picker.isFinishing());
		// Robolectric does not pass results back between activities by itself, so the picker's
		// result intent is handed to the chat by hand.
		shadowOf(chat).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
	}

	/**
	 * Builds a group picture that refers only to resource ids that already exist, one for the
	 * picture and one for its thumbnail.
	 */
	private static GroupPicture picture(String resId, String thumbId) {
		GroupPicture picture = new GroupPicture();
		picture.setPic(new ChatPic());
		picture.getPic().setResId(resId);
		picture.setThumb(new ChatThumb());
		picture.getThumb().setResId(thumbId);
		return picture;
	}

	/** A picture of the phone (a file of the colour), as a picture of the group's album that waits for its upload. */
	private static AlbumPicture local(String boxId, String name, int colour) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".png");
		// Draws a 60 by 40 PNG filled with the colour into the cache directory, so different
		// colours give different file contents.
		Bitmap image = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
		image.eraseColor(colour);
		image.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(file));
		GroupPicture local = new GroupPicture();
		local.setPic(new ChatPic());
		local.getPic().setPath(file.getAbsolutePath());
		AlbumPicture picture = new AlbumPicture();
		// The photo id is left empty, and the content carries only the local path of the picture.
		picture.setPhotoId("");
		picture.setBoxId(boxId);
		picture.setPicContent(ReflectUtil.toJsonString(local));
		return picture;
	}

	/** The resource id of the file that a file message carries. */
	private static String resId(JSONObject message) {
		// The content field is itself JSON text, so it is parsed a second time to reach
		// file.resId.
		return JSON.parseObject(message.getString("content")).getJSONObject("file").getString("resId");
	}

	@Test
	public void pickedDocumentIsSentAndTheSameFileAgainIsNotUploadedTwice() throws Exception {
		// UTF-8 bytes let the server's copy be compared byte for byte.
		byte[] text = "下周一放假。".getBytes("UTF-8");
		write("Documents", "通知.txt", text);
		Other lisi = other("lisi", "ls123456");
		Activity chat = zhangsanOpens("李四");
		pickAndSend(chat, "通知.txt");
		View row = waitRow(chat, "通知.txt");
		// Allows 30000 ms here, more than elsewhere, for the upload to finish, the sent label to
		// show and the delivery mark to appear.
		waitUntil("sent", 30000, () -> text(chatRow(chat, "通知.txt"), "已发送") != null && delivered(row));
		JSONObject got = lisi.waitFor("通知.txt");
		// The file message arrives with content type 12, the same type the test later uses to send
		// a file description without a resource.
		assertEquals(12, got.getIntValue("contentType"));
		String first = resId(got);
		assertArrayEquals(text, bytes(first));

		// Clearing received makes waitFor match only the second sending.
		lisi.received.clear();
		pickAndSend(chat, "通知.txt");
		String again = resId(lisi.waitFor("通知.txt"));
		assertTrue(!again.equals(first));
		// The second message gets a new resource id, yet both ids resolve to the very same stored
		// byte array, which shows the file was not uploaded again.
		assertSame("the server's copy is reused", bytes(first), bytes(again));

		lisi.send("u:1001", 12, "{\"name\":\"无附件.txt\"}");
		// A file message with only a name and no resource id shows as not downloaded.
		assertTrue(text(waitRow(chat, "无附件.txt"), "未下载") != null);
	}

	@Test
	public void aPictureSheetSavesAndForwardsAPicture() throws Exception {
		Other lisi = other("lisi", "ls123456");
		Activity chat = zhangsanOpens("李四");
		// The inherited one-argument picture() returns a resource id whose bytes the server holds,
		// as the comparison with bytes(resId) later relies on.
		String resId = picture("春景");
		ListView list = (ListView) chat.findViewById(R.id.dialog_listview);
		int before = list.getAdapter().getCount();
		// Content type 10 carries the picture and thumbnail resource ids as JSON; here both point
		// at the same resource.
		lisi.send("u:1001", 10, "{\"pic\":{\"resId\":\"" + resId + "\",\"format\":\"png\"},\"thumb\":{\"resId\":\"" + resId
				+ "\",\"format\":\"png\"}}");
		waitUntil("the picture", 20000, () -> list.getAdapter().getCount() == before + 1);
		idleFor(300);
		// The newest row is the last child on screen; clicking its content starts the viewer for a
		// result with request code 3004.
		list.getChildAt(list.getChildCount() - 1).findViewById(R.id.dialog_content_view).performClick();
		ShadowActivity.IntentForResult shown = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(3004, shown.requestCode);
		Activity picture = launch(shown.intent);

		picture.findViewById(R.id.dialog_picture_img).performLongClick();
		Intent sheetIntent = nextStartedActivity(5000);
		String url = sheetIntent.getStringExtra("imgUrl");
		// Saving needs the picture in the image loader's disk cache: the same sheet with a URL
		// that was never loaded reports failure on the next line.
		waitUntil("picture loaded", 20000, () -> ImageLoader.getInstance().getDiskCache().get(url).exists());
		launch(new Intent(sheetIntent).putExtra("imgUrl", url + "?未载入")).findViewById(R.id.btn_save_pic).performClick();
		assertEquals("图片保存失败", ShadowToast.getTextOfLatestToast());
		Activity sheet = launch(sheetIntent);
		sheet.findViewById(R.id.btn_save_pic).performClick();
		String saved = ShadowToast.getTextOfLatestToast();
		assertTrue(saved, saved.startsWith("图片已成功保存至："));
		// The toast gives the saved path after the full-width colon, and the saved file's bytes
		// must equal the server's.
		File file = new File(saved.substring(saved.indexOf('：') + 1));
		assertArrayEquals(bytes(resId), Files.readAllBytes(file.toPath()));
		// A media-scanner broadcast for exactly that file lets the media store pick it up.
		assertTrue("media scanned", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction()) && Uri.fromFile(file).equals(i.getData())));
		assertTrue(sheet.isFinishing());

		// A fresh sheet forwards the picture; the forwarded message is then looked up by its text,
		// ref:.
		launch(sheetIntent).findViewById(R.id.btn_send_pic).performClick();
		forwardTo("计算机学院教师群");
		JSONObject sent = stored("ref:");
		assertEquals("b:5", sent.getString("to"));
		assertEquals(10, sent.getIntValue("contentType"));
		assertTrue(sent.getString("content").contains(resId));
	}

	@Test
	public void groupAlbumsAreCreatedRenamedFilledAndDeleted() throws Exception {
		logInOnline("zhangsan", "zs123456");
		messages();
		AlbumPicture cover = local("5", "合影", 0);
		String[] uploaded = new String[2];
		// checkFileExist uploads the cover and hands the new picture and thumbnail ids to the
		// callback; the array lets the lambda pass them out.
		SeuMobileUtil.checkFileExist(cover, (resId, thumbId) -> {
			uploaded[0] = resId;
			uploaded[1] = thumbId;
		});
		waitUntil("uploaded", 20000, () -> uploaded[0] != null);
		// The uploaded ids go on the cover before createAlbum, so that the album's photo on the
		// server refers to them.
		cover.setPicture(picture(uploaded[0], uploaded[1]));

		GroupAlbum album = new GroupAlbum();
		album.setSubject("春游");
		album.setBoxId("5");
		album.setCoverPicture(cover);
		SeuMobileUtil.createAlbum(album);
		// createAlbum fills in the album id asynchronously, so the test waits for it.
		waitUntil("created", 20000, () -> album.getAlbumId() != null);
		JSONObject held = album(album.getAlbumId());
		assertEquals("春游", held.getString("subject"));
		// The server keys photos by photo id and holds the cover's resource id under
		// picture.pic.resId.
		assertEquals(uploaded[0], held.getJSONObject("photos").getJSONObject(cover.getPhotoId()).getJSONObject("picture")
				.getJSONObject("pic").getString("resId"));
		// The local album-picture table holds exactly one row, the cover.
		assertEquals(1, DBHelper.getInstance(RuntimeEnvironment.getApplication()).getAlbumPictureDao().countOf());
		album.setSubject("春游合影");
		// Calling createAlbum again on an album that already has an id renames it.
		SeuMobileUtil.createAlbum(album);
		waitUntil("renamed", 20000, () -> "春游合影".equals(album(album.getAlbumId()).getString("subject")));

		AlbumPicture more = new AlbumPicture();
		// A second photo with a local id and the upload state is stored in the database before
		// uploadAlbumPicture sends it to the album.
		more.setPhotoId("本地1");
		more.setAlbumId(album.getAlbumId());
		more.setBoxId("5");
		more.setRemark("");
		more.setState(AlbumPicture.STATE_UPLOAD);
		String second = picture("合影2");
		more.setPicture(picture(second, ""));
		more.setPicContent(ReflectUtil.toJsonString(more.getPicture()));
		DBHelper.getInstance(RuntimeEnvironment.getApplication()).getAlbumPictureDao().create(more);
		boolean[] added = new boolean[1];
		SeuMobileUtil.uploadAlbumPicture(more, (resId, thumbId) -> added[0] = true);
		waitUntil("photo added", 20000, () -> added[0]);
		// The album now holds the cover and the new photo.
		assertEquals(2, album(album.getAlbumId()).getJSONObject("photos").size());

		// The sheet is opened for the album photo with an empty imgUrl, the delete option, and the
		// photo, album and group ids.
		Intent sheet = new Intent(RuntimeEnvironment.getApplication(), DialogSavePicActivity.class)
				.putExtra("imgUrl", "").putExtra("hasDelete", true).putExtra("currentPhotoId", more.getPhotoId())
				.putExtra("albumId", album.getAlbumId()).putExtra("boxId", "5");
		launch(sheet).findViewById(R.id.btn_send_pic).performClick();
		forwardTo("李四");
		// Forwarding an album photo stores a message whose text is ref: plus the photo id and
		// whose content carries the photo's resource id.
		assertTrue(stored("ref:" + more.getPhotoId()).getString("content").contains(second));
		Activity delete = launch(sheet);
		delete.findViewById(R.id.btn_delete_pic).performClick();
		waitUntil("photo deleted", 20000, () -> delete.isFinishing());
		// Deleting finishes the sheet with RESULT_OK, and the photo is gone from both the server
		// album and the local table.
		assertEquals(Activity.RESULT_OK, shadowOf(delete).getResultCode());
		assertNull(album(album.getAlbumId()).getJSONObject("photos").get(more.getPhotoId()));
		assertNull(DBHelper.getInstance(RuntimeEnvironment.getApplication()).getAlbumPictureDao().queryForId(more.getPhotoId()));

		// The id is kept in a local so the lambda can still query the server by it.
		String albumId = album.getAlbumId();
		SeuMobileUtil.deleteAlbum(album);
		waitUntil("album deleted", 20000, () -> album(albumId) == null);

		// An album without any cover picture can be created as well.
		GroupAlbum empty = new GroupAlbum();
		empty.setSubject("空相册");
		empty.setBoxId("5");
		SeuMobileUtil.createAlbum(empty);
		waitUntil("created without a cover", 20000, () -> empty.getAlbumId() != null);
		assertEquals("空相册", album(empty.getAlbumId()).getString("subject"));
	}

	@Test
	public void albumPicturesUploadToTheirOwnGroupsAndFailWhileTheServerIsAway() throws Exception {
		logInOnline("zhangsan", "zs123456");
		String[] uploaded = new String[2];
		for (int i = 0; i < 2; i++) {
			// Each picture goes to a different group, 5 or 6, and gets a different colour
			// (0xff0000ff and 0xff000100), so the two files differ; n copies i because the lambda
			// needs an effectively final value.
			int n = i;
			SeuMobileUtil.checkFileExist(local("" + (5 + i), "合影" + i, 0xff0000ff + i), (resId, thumbId) -> uploaded[n] = resId);
		}
		waitUntil("uploaded", 20000, () -> uploaded[0] != null && uploaded[1] != null);
		// sentTo tells the group each upload was addressed to, and each picture must go to its own
		// group.
		assertEquals("b:5 b:6", sentTo(uploaded[0]) + " " + sentTo(uploaded[1]));

		AlbumPicture waiting = local("5", "运动会", 0xff00ff00);
		waiting.setPhotoId("本地3");
		waiting.setAlbumId("a1");
		waiting.setState(AlbumPicture.STATE_WAITING);
		Dao<AlbumPicture, String> pictures = DBHelper.getInstance(RuntimeEnvironment.getApplication()).getAlbumPictureDao();
		pictures.create(waiting);
		// A picture waiting for album a1 is stored first; the server is then stopped so its upload
		// cannot succeed.
		StandInServer.stop();
		try {
			SeuMobileUtil.checkFileExist(waiting, (resId, thumbId) -> { });
			// The failure must be recorded as the picture's state in the database.
			waitUntil("failed", 20000, () -> pictures.queryForId("本地3").getState() == AlbumPicture.STATE_FAILURE);
		} finally {
			// Calling server() in finally brings the server back for later tests even when the
			// wait fails.
			server();
		}
	}
}
