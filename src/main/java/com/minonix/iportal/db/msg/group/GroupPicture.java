/*
 * Pairs an album picture's full image with its thumbnail, matching the two keys of the picture
 * content JSON.
 */
package com.minonix.iportal.db.msg.group;

import com.minonix.iportal.db.msg.content.obj.ChatPic;
import com.minonix.iportal.db.msg.content.obj.ChatThumb;

import java.io.Serializable;

/**
 * 相册图片的内容（AlbumPicture.picContent的JSON）：{"pic":{...},"thumb":{...}}
 */
public class GroupPicture implements Serializable {
	private static final long serialVersionUID = 1L;

	private ChatPic pic;
	/**
	 * Both parts extend ChatRes, so each JSON object carries the same resId, format and path keys.
	 */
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
}
