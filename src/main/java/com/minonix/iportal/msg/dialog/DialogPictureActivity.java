/*
 * Shows one chat picture full screen. The chat is looked up by the chatId extra, an image URL is
 * picked from its photo, and Universal Image Loader displays it with memory and disk caching. A
 * tap finishes the screen. A long press opens DialogSavePicActivity with the URL and chat id and
 * hasDelete false, but only when some URL was found.
 */
package com.minonix.iportal.msg.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.content.ChatPhoto;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.sql.SQLException;

/**
 * A chat picture full screen (extras chatId, type "1" person / "0" group). A tap closes it, a
 * long press offers save and forward.
 */
public class DialogPictureActivity extends SudyActivity {
	/**
	 * Stays "" when the chat is missing or has no usable source; the long press then does nothing.
	 */
	private String imgUrl = "";
	private String chatId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SeuUtil.hideActionBar(this);
		setContentView(R.layout.activity_dialog_picture);
		chatId = getIntent().getStringExtra("chatId");
		ImageView imageView = (ImageView) findViewById(R.id.dialog_picture_img);

		Chat chat = null;
		try {
			chat = DBHelper.getInstance(this).getChatDao().queryForId(chatId);
		} catch (SQLException e) {
			SeuLogUtil.error(e);
		}
		if (chat != null) {
			ChatPhoto photo = chat.getChatPhoto();
			if (photo.getPic() != null && photo.getPic().getPath() != null && new File(photo.getPic().getPath()).exists()) {
				imgUrl = "file:///" + photo.getPic().getPath();
			} else if (photo.getPic() != null && photo.getPic().getResId() != null && photo.getPic().getResId().length() > 0) {
				imgUrl = SeuUtil.analyzeFileUrl(photo.getPic().getResId(), chatId);
			} else if (photo.getThumb() != null && photo.getThumb().getResId() != null) {
				imgUrl = SeuUtil.analyzeThumbUrl(photo.getThumb().getResId(), chatId);
			}
		}
		// The image is cached in memory and on disk, so opening the same picture again can skip
		// the download.
		DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
		ImageLoader.getInstance().displayImage(imgUrl, imageView, options);

		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		imageView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Returning false leaves the long press unconsumed when there is nothing to save.
				if (imgUrl.length() == 0) {
					return false;
				}
				Intent intent = new Intent(DialogPictureActivity.this, DialogSavePicActivity.class);
				intent.putExtra("imgUrl", imgUrl);
				intent.putExtra("chatId", chatId);
				// hasDelete false is passed to the save screen along with the URL and chat id.
				intent.putExtra("hasDelete", false);
				startActivity(intent);
				return true;
			}
		});
	}
}
