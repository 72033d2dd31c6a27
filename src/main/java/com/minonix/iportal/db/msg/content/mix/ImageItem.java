/*
 * Data for a picture in a mixed message, with addresses and ids for both the full image and its
 * thumbnail, plus the sizes of each.
 */
package com.minonix.iportal.db.msg.content.mix;

/**
 * 图片：src/resId为原图地址或资源id，thumb*为缩略图；宽高单位px，0表示未给出
 */
public class ImageItem extends Item {
	private static final long serialVersionUID = 1L;

	/**
	 * Defaults to "jpg" when the message gives no format.
	 */
	private String format = "jpg";
	private String src;
	private String resId;
	private int srcHeight;
	private int srcWidth;
	private int thumbHeight;
	private String thumbResId;
	/**
	 * ItemDialogMixLayout loads the first non-empty of thumbSrc, thumbResId, src and resId,
	 * turning ids into server addresses with the message id.
	 */
	private String thumbSrc;
	/**
	 * A thumbWidth above 0 makes the layout size the view from the thumbnail pair, otherwise from
	 * the source pair.
	 */
	private int thumbWidth;

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getSrc() {
		return src;
	}

	public void setSrc(String src) {
		this.src = src;
	}

	public String getResId() {
		return resId;
	}

	public void setResId(String resId) {
		this.resId = resId;
	}

	public int getSrcHeight() {
		return srcHeight;
	}

	public void setSrcHeight(int srcHeight) {
		this.srcHeight = srcHeight;
	}

	public int getSrcWidth() {
		return srcWidth;
	}

	public void setSrcWidth(int srcWidth) {
		this.srcWidth = srcWidth;
	}

	public int getThumbHeight() {
		return thumbHeight;
	}

	public void setThumbHeight(int thumbHeight) {
		this.thumbHeight = thumbHeight;
	}

	public String getThumbResId() {
		return thumbResId;
	}

	public void setThumbResId(String thumbResId) {
		this.thumbResId = thumbResId;
	}

	public String getThumbSrc() {
		return thumbSrc;
	}

	public void setThumbSrc(String thumbSrc) {
		this.thumbSrc = thumbSrc;
	}

	public int getThumbWidth() {
		return thumbWidth;
	}

	public void setThumbWidth(int thumbWidth) {
		this.thumbWidth = thumbWidth;
	}
}
