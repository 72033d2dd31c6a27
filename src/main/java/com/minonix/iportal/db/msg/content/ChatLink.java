/*
 * Bean for the content of a link message: the target address and its title, each null when absent
 * from the JSON.
 */
package com.minonix.iportal.db.msg.content;

import java.io.Serializable;

/**
 * 链接消息的内容（Chat.content的JSON）：{"href":"..","title":".."}
 */
public class ChatLink implements Serializable {
	private static final long serialVersionUID = 1L;

	private String href;
	private String title;

	public String getHref() {
		return href;
	}

	public void setHref(String href) {
		this.href = href;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
