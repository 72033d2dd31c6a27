/*
 * Holds a parsed mixed text-and-picture message as an ordered list of items plus an optional
 * decoration. format must run once the items are filled, since it drops empty texts and binds each
 * text to its font; getText then flattens the text and link words into one string.
 */
package com.minonix.iportal.db.msg.content;

import com.minonix.iportal.db.msg.content.mix.FontItem;
import com.minonix.iportal.db.msg.content.mix.Item;
import com.minonix.iportal.db.msg.content.mix.LinkItem;
import com.minonix.iportal.db.msg.content.mix.TextItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 图文混排消息（contentType 20，Chat.content为XML，由xml.Dom解析）
 */
public class ChatMix implements Serializable {
	private static final long serialVersionUID = 1L;

	private Decoration decoration;
	/**
	 * List order is display order; ItemDialogMixLayout walks the items from first to last.
	 */
	private List<Item> items = new ArrayList<Item>();

	public Decoration getDecoration() {
		return decoration;
	}

	public void setDecoration(Decoration decoration) {
		this.decoration = decoration;
	}

	public List<Item> getItems() {
		return items;
	}

	public void setItems(List<Item> items) {
		this.items = items;
	}

	/**
	 * 解析完成后调用：去掉空的文字，给每段文字设上前面最近的字体（没有则为默认字体）
	 */
	public void format() {
		// Texts before the first FontItem all share this one default instance.
		FontItem font = new FontItem();
		Iterator<Item> it = items.iterator();
		while (it.hasNext()) {
			Item item = it.next();
			// Example: [Text "a", Font F, Text "", Text "b"] becomes [Text "a" with the default
			// font, Font F, Text "b" with F].
			if (item instanceof FontItem) {
				font = (FontItem) item;
			} else if (item instanceof TextItem) {
				TextItem text = (TextItem) item;
				if (text.getText() == null || text.getText().length() == 0) {
					// Removal must go through the iterator, since removing from the list inside
					// this loop would throw ConcurrentModificationException.
					it.remove();
				} else {
					text.setFont(font);
				}
			}
		}
	}

	/**
	 * 消息中的文字（含链接文字），用于摘要
	 */
	public String getText() {
		StringBuilder sb = new StringBuilder();
		// Font, image, break and other items add nothing, and a link whose text is null is skipped
		// rather than replaced by its href.
		for (Item item : items) {
			if (item instanceof TextItem) {
				sb.append(((TextItem) item).getText());
			} else if (item instanceof LinkItem && ((LinkItem) item).getText() != null) {
				sb.append(((LinkItem) item).getText());
			}
		}
		return sb.toString();
	}

	/**
	 * 整体装饰：背景色、边框、气泡
	 */
	public static class Decoration implements Serializable {
		private static final long serialVersionUID = 1L;

		private String bgColor;
		/**
		 * Defaults are square corners, no border, bubble shown and lineSpacing 0; the layout
		 * treats any corner value other than "rightAngle" as rounded.
		 */
		private String borderCorner = "rightAngle";
		private boolean showBorder;
		private boolean bubble = true;
		private String bubbleColor;
		private float lineSpacing;

		public String getBgColor() {
			return bgColor;
		}

		public void setBgColor(String bgColor) {
			this.bgColor = bgColor;
		}

		public String getBorderCorner() {
			return borderCorner;
		}

		public void setBorderCorner(String borderCorner) {
			this.borderCorner = borderCorner;
		}

		public boolean isShowBorder() {
			return showBorder;
		}

		public void setShowBorder(boolean showBorder) {
			this.showBorder = showBorder;
		}

		public boolean isBubble() {
			return bubble;
		}

		public void setBubble(boolean bubble) {
			this.bubble = bubble;
		}

		public String getBubbleColor() {
			return bubbleColor;
		}

		public void setBubbleColor(String bubbleColor) {
			this.bubbleColor = bubbleColor;
		}

		public float getLineSpacing() {
			return lineSpacing;
		}

		public void setLineSpacing(float lineSpacing) {
			this.lineSpacing = lineSpacing;
		}
	}
}
