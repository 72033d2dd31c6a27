/*
 * Holds one piece of text in mixed content together with the font item that styles it.
 */
package com.minonix.iportal.db.msg.content.mix;

/**
 * 一段文字，font为前面最近的font元素给出的字体（ChatMix.format()设置）
 */
public class TextItem extends Item {
	private static final long serialVersionUID = 1L;

	private String text;
	/**
	 * Null until a font is assigned, so readers must handle text with no font.
	 */
	private FontItem font;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public FontItem getFont() {
		return font;
	}

	public void setFont(FontItem font) {
		this.font = font;
	}
}
