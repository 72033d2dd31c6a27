/*
 * Data for a small picture in a mixed message, given either as embedded data or as a source
 * address, with optional width and height.
 */
package com.minonix.iportal.db.msg.content.mix;

/**
 * 图标（嵌在文字中的小图），embed为内嵌的图片数据
 */
public class IconItem extends Item {
	private static final long serialVersionUID = 1L;

	private int height;
	private String embed;
	private String format;
	/**
	 * ItemDialogMixLayout treats width and height as dp; 0 means the bitmap's own size when drawn
	 * inline, or 24dp when drawn as a block from src.
	 */
	private int width;
	private String src;
	private String resId;

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getEmbed() {
		return embed;
	}

	public void setEmbed(String embed) {
		this.embed = embed;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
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
}
