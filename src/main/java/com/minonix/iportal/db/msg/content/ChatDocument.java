/*
 * Bean for the content of a file message, parsed from the message JSON into name, file and
 * thumbnail parts. showImage picks the picture shown for it in an ImageView.
 */
package com.minonix.iportal.db.msg.content;

import android.content.Context;
import android.widget.ImageView;

import com.minonix.iportal.R;
import com.minonix.iportal.db.msg.content.obj.ChatFile;
import com.minonix.iportal.db.msg.content.obj.ChatThumb;
import com.minonix.iportal.util.SeuUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.Serializable;

/**
 * 文件消息的内容（Chat.content的JSON）：{"name":"..","file":{...},"thumb":{...}}
 */
public class ChatDocument implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private ChatFile file;
	private ChatThumb thumb;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ChatFile getFile() {
		return file;
	}

	public void setFile(ChatFile file) {
		this.file = file;
	}

	public ChatThumb getThumb() {
		return thumb;
	}

	public void setThumb(ChatThumb thumb) {
		this.thumb = thumb;
	}

	/**
	 * 图片文件显示缩略图（本机文件或服务端缩略图），其他文件显示文件图标
	 */
	public void showImage(ImageView imageView, Context context, DisplayImageOptions options, String chatId) {
		// Source order: the server thumbnail when the thumbnail has a resource id; otherwise, for
		// image formats, the local file if it exists, else the server file; anything else leaves
		// uri null.
		String uri = null;
		if (thumb != null && thumb.getResId() != null && thumb.getResId().length() > 0) {
			uri = SeuUtil.analyzeThumbUrl(thumb.getResId(), chatId);
		} else if (file != null && isImage(file.getFormat())) {
			if (file.getPath() != null && new File(file.getPath()).exists()) {
				uri = "file:///" + file.getPath();
			} else if (file.getResId() != null && file.getResId().length() > 0) {
				uri = SeuUtil.analyzeFileUrl(file.getResId(), chatId);
			}
		}
		if (uri == null) {
			// Cancelling any load still queued for this view keeps a late image from an earlier
			// request from replacing the file icon.
			ImageLoader.getInstance().cancelDisplayTask(imageView);
			imageView.setImageResource(R.drawable.icon_add_file);
		} else {
			ImageLoader.getInstance().displayImage(uri, imageView, options);
		}
	}

	private static boolean isImage(String format) {
		if (format == null) {
			return false;
		}
		// Case and a leading dot are ignored, e.g. ".PNG" becomes "png" and matches, while "webp"
		// does not.
		String f = format.toLowerCase();
		if (f.startsWith(".")) {
			f = f.substring(1);
		}
		return f.equals("jpg") || f.equals("jpeg") || f.equals("png") || f.equals("gif") || f.equals("bmp");
	}
}
