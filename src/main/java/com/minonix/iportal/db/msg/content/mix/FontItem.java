/*
 * Font settings that apply to the text items following this one in a mixed message.
 */
package com.minonix.iportal.db.msg.content.mix;

/**
 * 字体，作用于其后的文字直到下一个font元素。format可含b(粗体)、i(斜体)、u(下划线)；size单位sp
 */
public class FontItem extends Item {
	private static final long serialVersionUID = 1L;

	/**
	 * Defaults: an empty format means no styling, size 16, and the layout parses the color string,
	 * falling back to black on bad input.
	 */
	private String format = "";
	private int size = 16;
	private String fontColor = "#FF000000";

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public String getFontColor() {
		return fontColor;
	}

	public void setFontColor(String fontColor) {
		this.fontColor = fontColor;
	}
}
