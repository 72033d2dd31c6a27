/*
 * Bean for the content of a picture message, holding the full picture and its thumbnail, with
 * showImage choosing which of them to load into an ImageView.
 */
package com.minonix.iportal.db.msg.content;

import android.content.Context;
import android.widget.ImageView;

import com.minonix.iportal.db.msg.content.obj.ChatPic;
import com.minonix.iportal.db.msg.content.obj.ChatThumb;
import com.minonix.iportal.util.SeuUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.Serializable;

/**
 * 图片消息的内容（Chat.content的JSON）：{"pic":{...},"thumb":{...}}
 */
public class ChatPhoto implements Serializable {
	private static final long serialVersionUID = 1L;

	private ChatPic pic;
	private ChatThumb thumb;

	public ChatPic getPic() {
		return pic;
	}

	public void setPic(ChatPic pic) {
		this.pic = pic;
	}

	public ChatThumb getThumb() {
		return thumb;
	}

	public void setThumb(ChatThumb thumb) {
		this.thumb = thumb;
	}

	/**
	 * 优先显示本机的缩略图（发送方），其次服务端的缩略图，再次原图
	 */
	public void showImage(ImageView imageView, Context context, DisplayImageOptions options, String chatId) {
		// Starts as "" rather than null, so the loader is still called, with an empty address,
		// when no source matches.
		String uri = "";
		if (thumb != null && isLocalFile(thumb.getPath())) {
			uri = "file:///" + thumb.getPath();
		} else if (thumb != null && !isEmpty(thumb.getResId())) {
			uri = SeuUtil.analyzeThumbUrl(thumb.getResId(), chatId);
		} else if (pic != null && !isEmpty(pic.getResId())) {
			// A server id for the full picture wins over a local full-size file; the local pic
			// path is tried only when pic has no resId.
			uri = SeuUtil.analyzeFileUrl(pic.getResId(), chatId);
		} else if (pic != null && isLocalFile(pic.getPath())) {
			uri = "file:///" + pic.getPath();
		}
		ImageLoader.getInstance().displayImage(uri, imageView, options);
	}

	private static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * A path counts only when it is non-empty and a file exists there at the time of the call.
	 */
	private static boolean isLocalFile(String path) {
		return !isEmpty(path) && new File(path).exists();
	}
}
