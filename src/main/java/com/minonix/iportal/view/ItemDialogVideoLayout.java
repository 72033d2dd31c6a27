/*
 * Inflates a fixed row layout into itself and keeps its thumbnail, name and size views, which
 * setChatData fills from a Chat's document content. The image options are built once per row and
 * reused on each bind, with one placeholder drawable shown while loading and on failure, and with
 * caching in memory and on disk.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.content.ChatDocument;
import com.minonix.iportal.util.FileUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

/**
 * Chat row of a video (content as for a file: name, file, thumb): the still under a play mark,
 * with the video's name and size.
 */
public class ItemDialogVideoLayout extends LinearLayout {

	private ImageView thumbView;
	private TextView nameView;
	private TextView sizeView;
	private DisplayImageOptions photoOptions;

	public ItemDialogVideoLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater layoutInflater =
				(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing this with attach set to true makes the inflated layout a child of this row, and
		// the row itself is returned, so the lookups below search the inflated children.
		View view = layoutInflater.inflate(R.layout.item_dialog_model_video, this, true);
		thumbView = (ImageView) view.findViewById(R.id.msg_dialog_video_thumb);
		nameView = (TextView) view.findViewById(R.id.msg_dialog_video_name);
		sizeView = (TextView) view.findViewById(R.id.msg_dialog_video_size);
		photoOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.app_icon_bg)
				.showImageOnFail(R.drawable.app_icon_bg)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.displayer(new SimpleBitmapDisplayer())
				.build();
	}

	/**
	 * Expects a Chat that carries document content, because its name, file and image are read from
	 * it with no check for null.
	 */
	public void setChatData(Chat chatData) {
		ChatDocument video = chatData.getChatDocument();
		video.showImage(thumbView, getContext(), photoOptions, chatData.getId());
		// A video without a name shows a fixed label instead.
		nameView.setText(video.getName() == null ? "视频" : video.getName());
		// A document without a file shows a size of 0 instead of failing, and the byte count is
		// passed to FileUtil.changeBtoKb for display.
		long size = video.getFile() == null ? 0 : video.getFile().getSize();
		sizeView.setText(FileUtil.changeBtoKb(size));
	}
}
