/*
 * Shows a small option sheet over a chat or group-album image, offering save, send, delete and
 * cancel. The launching intent supplies the image URL and optional ids. onCreate wires the four
 * buttons and then copies the ids into fields that the listeners read later. Saving copies the
 * image loader's disk-cache file into a fixed folder and asks the media scanner to index it.
 * Sending wraps the picture in a reference chat and hands it to DialogRefSelectConvActivity.
 * Deleting posts to the server and removes the local album row only after the server answers with
 * result 1.
 */
package com.minonix.iportal.msg.dialog;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RadioButton;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.content.ChatPhoto;
import com.minonix.iportal.db.msg.content.obj.ChatPic;
import com.minonix.iportal.db.msg.content.obj.ChatThumb;
import com.minonix.iportal.db.msg.group.AlbumPicture;
import com.minonix.iportal.db.msg.group.GroupPicture;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.ChatOperationUtil;
import com.minonix.iportal.util.MdUtil;
import com.minonix.iportal.util.ReflectUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.Urls;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogSavePicActivity extends SudyActivity {
	private RadioButton savePicture, conceOption, deleteButton, sendButton;
	/**
	 * Each stays null unless the intent carries that extra; chatId chooses the send path, and the
	 * other three feed the delete request and the album lookup.
	 */
	private String currentPhotoId, albumId, boxId, chatId;
	public static final String ACTION_MEDIA_SCANNER_SCAN_DIR = "android.intent.action.MEDIA_SCANNER_SCAN_DIR";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setStatusColor(Color.parseColor("#02000000"));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_save_photos);
		SeuUtil.hideActionBar(this);
		savePicture = (RadioButton) findViewById(R.id.btn_save_pic);
		conceOption = (RadioButton) findViewById(R.id.btn_cancel_pic);
		// The listener fields are set by field initializers while the object is constructed, so
		// they are already non-null when attached here.
		savePicture.setOnClickListener(savePicListener);
		conceOption.setOnClickListener(conceOptionListener);
		deleteButton = (RadioButton) findViewById(R.id.btn_delete_pic);
		deleteButton.setOnClickListener(deletePicListener);
		sendButton = (RadioButton) findViewById(R.id.btn_send_pic);
		sendButton.setOnClickListener(sendPicListener);

		// Runs after the buttons are looked up because it may reveal deleteButton.
		initIntent();
	}

	private void initIntent() {
		Intent intent = getIntent();
		// The delete option is made visible only when the caller passes hasDelete as true.
		if (intent.getBooleanExtra("hasDelete", false)) deleteButton.setVisibility(View.VISIBLE);
		if (intent.getStringExtra("currentPhotoId") != null) currentPhotoId = intent.getStringExtra("currentPhotoId");
		if (intent.getStringExtra("albumId") != null) albumId = intent.getStringExtra("albumId");
		if (intent.getStringExtra("boxId") != null) boxId = intent.getStringExtra("boxId");
		if (intent.getStringExtra("chatId") != null) {
			chatId = intent.getStringExtra("chatId");
		}
	}

	private OnClickListener savePicListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = getIntent();
			// The trimmed URL is both the disk-cache key and the input to the target file name; a
			// missing imgUrl extra makes this line throw.
			String imgUrl = intent.getExtras().get("imgUrl").toString().trim();
			File source = ImageLoader.getInstance().getDiskCache().get(imgUrl);
			// Hashing the URL gives a stable name, so saving the same image twice maps to the same
			// target file and reaches the already-saved branch.
			String fileName = MdUtil.MD5(imgUrl) + "." + "jpg";
			String targetFileStr = SettingManager.DIALOG_OTHER_APK_PATH + "/" + fileName;
			File target = new File(targetFileStr);
			// Only the direct parent folder is created here.
			if (!target.getParentFile().exists()) {
				target.getParentFile().mkdir();
			}
			// When the file already exists the user is told so and the sheet stays open; otherwise
			// finish runs in the finally block, so the sheet closes after both a successful and a
			// failed copy.
			if (!target.exists()) {
				try {
					SeuUtil.copyFile(source, target);
					toast("图片已成功保存至：" + targetFileStr);
					// Both the single file and its path are broadcast to the media scanner so the
					// gallery can pick up the new image.
					scanPhoto(targetFileStr);
					scanDirAsync(targetFileStr);
				} catch (IOException e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
					toast("图片保存失败");
				} finally {
					finish();
				}
			} else {
				toast("图片已保存过了");
			}
		}
	};
	private OnClickListener deletePicListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			deleteAlbumPicNet();
		}
	};
	private OnClickListener sendPicListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			String content = "";
			String picRes = "";
			String thumbRes = "";
			// A picture already in a chat is reused by reading its Chat row and its picture and
			// thumbnail resource ids.
			if (chatId != null && !chatId.equals("")) { // 已是ChatPhoto的情况
				try {
					Chat chat = DBHelper.getInstance(getApplicationContext())
					                                                                      .getChatDao().queryForId(chatId);
					content = chat.getContent();
					picRes = ChatOperationUtil.getResId(chat);
					thumbRes = ChatOperationUtil.getThumbResId(chat);
					// Ids get a ref:<chatId>: prefix once, and an id already starting with ref is
					// left alone; for chatId 42 and resource abc the result is ref:42:abc, while
					// an empty id stays empty.
					if (picRes.length() > 0 && !picRes.startsWith("ref")) picRes = "ref:" + chatId + ":" + picRes;
					if (thumbRes.length() > 0 && !thumbRes.startsWith("ref"))
						thumbRes = "ref:" + chatId + ":" + thumbRes;
				} catch (SQLException e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
				}
			} else { // 从群空间转过来的情况
				// A picture from a group album has no Chat row, so its stored JSON is rebuilt as a
				// ChatPhoto with jpg pic and thumb entries.
				ChatPhoto chatPhoto = new ChatPhoto();
				try {
					AlbumPicture albumPic = DBHelper.getInstance(getApplicationContext())
					                                                                       .getAlbumPictureDao().queryForId(currentPhotoId);
					if (albumPic == null) {
						// An unknown photo id ends the click without opening the conversation
						// picker.
						return;
					}
					GroupPicture groupPic = ReflectUtil.fromJsonString(albumPic.getPicContent(), GroupPicture.class);
					ChatPic pic = new ChatPic();
					pic.setResId(groupPic.getPic().getResId());
					pic.setFormat("jpg");
					chatPhoto.setPic(pic);
					ChatThumb thumb = new ChatThumb();
					// A group picture without a thumbnail gets an empty thumb id, which later
					// skips setThumbResId.
					thumb.setResId(null != groupPic.getThumb() ? groupPic.getThumb().getResId() : "");
					thumb.setFormat("jpg");
					chatPhoto.setThumb(thumb);
					content = ReflectUtil.toJsonString(chatPhoto);
					picRes = groupPic.getPic().getResId();
					thumbRes = null != groupPic.getThumb() ? groupPic.getThumb().getResId() : "";
					if (picRes.length() > 0 && !picRes.startsWith("ref")) picRes = "ref:" + currentPhotoId + ":" + picRes;
					if (thumbRes.length() > 0 && !thumbRes.startsWith("ref"))
						thumbRes = "ref:" + currentPhotoId + ":" + thumbRes;
				} catch (SQLException e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
				}
			}
			// The reference chat carries the built content, takes resource ids only when they are
			// non-empty, and is passed whole as an extra to the conversation picker; this sheet is
			// not finished, so it stays underneath.
			Chat ref = ChatOperationUtil.refChat(getApplicationContext(), content, 10);
			if (picRes.length() > 0) ChatOperationUtil.setResId(ref, picRes);
			if (thumbRes.length() > 0) ChatOperationUtil.setThumbResId(ref, thumbRes);
			ref.setDeliverStatus(2);
			Intent intent = new Intent(getApplicationContext(), DialogRefSelectConvActivity.class);
			intent.putExtra("refChat", ref);
			startActivity(intent);
		}
	};
	private OnClickListener conceOptionListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	/**
	 * 通知系统扫描该文件更新系统图库. The media scanner takes only file: URIs, on every SDK (this
	 * action is exempt from the file URI check).
	 */
	private void scanPhoto(String imgFileName) {
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		File file = new File(imgFileName);
		Uri contentUri = Uri.fromFile(file);
		mediaScanIntent.setData(contentUri);
		this.getApplicationContext().sendBroadcast(mediaScanIntent);
	}

	public void scanDirAsync(String imgFileName) {
		Intent scanIntent = new Intent(ACTION_MEDIA_SCANNER_SCAN_DIR);
		Uri uri=null;
		// From Android N on, the path is turned into a content URI through the app's fileprovider
		// authority; older versions use a plain file URI.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			uri=FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", new File(imgFileName));
		} else {
			uri=Uri.fromFile(new File(imgFileName));
		}
		scanIntent.setData(uri);
		this.getApplicationContext().sendBroadcast(scanIntent);

	}

	private void deleteAlbumPicNet() {
		final RequestParams params = new RequestParams();
		// Sends the current photo, album and box ids; any of them is null if the intent lacked
		// that extra.
		params.put("photoIds", currentPhotoId);
		params.put("albumId", albumId);
		params.put("boxId", boxId);
		SeuHttpClient.getClient().post(Urls.GROUP_DELETE_ALBUM_PHOTO_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
			                      JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (null != response) {
					try {
						String reason = null;
						// Only result 1 counts as success: the local album row for the photo is
						// deleted, the toast shows only if that delete worked, and RESULT_OK plus
						// finish follow even when the local delete throws.
						if (response.getString("result").equals("1")) {
							reason = "\u522a\u9664\u6210\u529f";
							try {
								Dao<AlbumPicture, String> dao = DBHelper.getInstance(getApplicationContext())
								                                                                            .getAlbumPictureDao();
								dao.executeRaw("delete from t_m_albumpicture where photoId=?", currentPhotoId);
								toast(reason);
							} catch (SQLException e) {
								e.printStackTrace();
								SeuLogUtil.error(e);
							}
							setResult(RESULT_OK);
							finish();
						} else {
							// Any other result logs the server's reason and keeps the sheet open.
							reason = response.getString("reason");
							SeuLogUtil.error(getApplicationContext().getClass().getName(), reason);
						}
					} catch (JSONException e) {
						// A response missing result, or missing reason on failure, ends up here
						// and is only logged.
						SeuLogUtil.error(e);
					}
				}
				// The base handler still runs after the local handling, whether or not the
				// response was null.
				super.onSuccess(statusCode, headers, response);
			}
		});
	}
}
