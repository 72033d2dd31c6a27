/*
 * Holds one link in mixed content: the text to show, the href it points to, and its style. Format,
 * size and color start at "u", 16 and an eight-digit hex color string, and keep those values until
 * a setter replaces them.
 */
package com.minonix.iportal.db.msg.content.mix;

/**
 * 链接文字，format同FontItem
 */
public class LinkItem extends Item {
	private static final long serialVersionUID = 1L;

	/**
	 * These defaults let a link carry its own style even when no font element precedes it.
	 */
	private String format = "u";
	private int size = 16;
	private String color = "#FF1E6FD9";
	private String href;
	private String text;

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

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getHref() {
		return href;
	}

	public void setHref(String href) {
		this.href = href;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
