/*
 * Maps a news column of the navigation to table t_m_navigationrss. Each field is a column, and the
 * caller-given id is the primary key. The class is Serializable so a whole row can be handed on as
 * one object. topArticles is stored as raw text and parsed elsewhere, and the reserved row with id
 * 0 uses only that field to keep image news for columns outside the navigation.
 */
package com.minonix.iportal.db.rss;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 新闻栏目（导航订阅）。queryType为1的栏目排在前面；linkUrl非空的栏目直接显示网页；
 * topArticles为栏目头部图片新闻的JSON数组文本。id为0的行只用来保存不在导航中的栏目的图片新闻。
 */
@DatabaseTable(tableName = "t_m_navigationrss")
public class NavigationRss implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Because id is the primary key, there is at most one row with id 0, the reserved row for
	 * image news.
	 */
	@DatabaseField(id = true)
	private long id;
	@DatabaseField
	private String name;
	@DatabaseField
	private int queryType;
	@DatabaseField
	private long columnId;
	@DatabaseField
	private long siteId;
	/**
	 * A plain int that is 0 when never set.
	 */
	@DatabaseField
	private int sort;
	@DatabaseField
	private String linkUrl;
	@DatabaseField
	private String iconUrl;
	/**
	 * Raw JSON array text. Nothing here parses or checks it.
	 */
	@DatabaseField
	private String topArticles;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getQueryType() {
		return queryType;
	}

	public void setQueryType(int queryType) {
		this.queryType = queryType;
	}

	public long getColumnId() {
		return columnId;
	}

	public void setColumnId(long columnId) {
		this.columnId = columnId;
	}

	public long getSiteId() {
		return siteId;
	}

	public void setSiteId(long siteId) {
		this.siteId = siteId;
	}

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	public String getLinkUrl() {
		return linkUrl;
	}

	public void setLinkUrl(String linkUrl) {
		this.linkUrl = linkUrl;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getTopArticles() {
		return topArticles;
	}

	public void setTopArticles(String topArticles) {
		this.topArticles = topArticles;
	}
}
