/*
 * Bean for the content of a news message: a bubble flag and a list of news entries, each with a
 * title, summary, link and icon address.
 */
package com.minonix.iportal.db.msg.content;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 新闻消息的内容（Chat.content的JSON）：{"bubble":0|1,"items":[{"title","summary","href","iconUrl"}]}；
 * bubble为0时不显示气泡
 */
public class ChatNews implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Defaults to 1, so a JSON without "bubble" shows the bubble.
	 */
	private int bubble = 1;
	/**
	 * Starts as an empty list, so items is null only after setItems(null).
	 */
	private List<NewsItem> items = new ArrayList<NewsItem>();

	public int getBubble() {
		return bubble;
	}

	public void setBubble(int bubble) {
		this.bubble = bubble;
	}

	public List<NewsItem> getItems() {
		return items;
	}

	public void setItems(List<NewsItem> items) {
		this.items = items;
	}

	/**
	 * One entry of the news list; any of its fields may be null when absent.
	 */
	public static class NewsItem implements Serializable {
		private static final long serialVersionUID = 1L;

		private String title;
		private String summary;
		private String href;
		private String iconUrl;

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getSummary() {
			return summary;
		}

		public void setSummary(String summary) {
			this.summary = summary;
		}

		public String getHref() {
			return href;
		}

		public void setHref(String href) {
			this.href = href;
		}

		public String getIconUrl() {
			return iconUrl;
		}

		public void setIconUrl(String iconUrl) {
			this.iconUrl = iconUrl;
		}
	}
}
