/*
 * Maps one article of a news column to the ORMLite table t_m_article, where each annotated field
 * is a column. The server-given id is the primary key. The icon list field has no annotation, so
 * it is never written to the table. It starts empty on every instance, whether built in code or
 * created by ORMLite when reading a row, and only code outside this class fills it from the stored
 * JSON text.
 */
package com.minonix.iportal.db.news;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

/**
 * 栏目下的文章。rowId为服务端的分页游标；top大的排在前面（置顶）；
 * iconUrls为图片地址的JSON数组文本，iconUrlList是它解析后的列表（不入库）。
 */
@DatabaseTable(tableName = "t_m_article")
public class Article {

	/**
	 * id = true marks a caller-supplied primary key rather than a generated one, so the same
	 * server id always refers to the same row.
	 */
	@DatabaseField(id = true)
	private long id;
	@DatabaseField
	private String articleUrl;
	@DatabaseField
	private int commentCount;
	@DatabaseField
	private String from;
	/**
	 * Holds the raw JSON array text. Nothing in this class parses it into iconUrlList, so the two
	 * can differ until some caller fills the list.
	 */
	@DatabaseField
	private String iconUrls;
	@DatabaseField
	private String title;
	@DatabaseField
	private boolean specialTopic;
	@DatabaseField
	private long publishTimestamp;
	/**
	 * Indexed so that queries filtering articles by column id do not scan the whole table.
	 */
	@DatabaseField(index = true)
	private long columnId;
	@DatabaseField
	private long siteId;
	@DatabaseField
	private long rowId;
	@DatabaseField
	private int top;
	@DatabaseField
	private int commentState;
	@DatabaseField
	private int commentNeedConfirm;
	@DatabaseField
	private String dateFormat;

	/**
	 * No DatabaseField, so this list is not stored. Because it is initialised here and has no
	 * setter, it is never null, and callers fill it through the getter.
	 */
	private List<String> iconUrlList = new ArrayList<String>();

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getArticleUrl() {
		return articleUrl;
	}

	public void setArticleUrl(String articleUrl) {
		this.articleUrl = articleUrl;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getIconUrls() {
		return iconUrls;
	}

	public void setIconUrls(String iconUrls) {
		this.iconUrls = iconUrls;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isSpecialTopic() {
		return specialTopic;
	}

	public void setSpecialTopic(boolean specialTopic) {
		this.specialTopic = specialTopic;
	}

	public long getPublishTimestamp() {
		return publishTimestamp;
	}

	public void setPublishTimestamp(long publishTimestamp) {
		this.publishTimestamp = publishTimestamp;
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

	public long getRowId() {
		return rowId;
	}

	public void setRowId(long rowId) {
		this.rowId = rowId;
	}

	public int getTop() {
		return top;
	}

	public void setTop(int top) {
		this.top = top;
	}

	public int getCommentState() {
		return commentState;
	}

	public void setCommentState(int commentState) {
		this.commentState = commentState;
	}

	public int getCommentNeedConfirm() {
		return commentNeedConfirm;
	}

	public void setCommentNeedConfirm(int commentNeedConfirm) {
		this.commentNeedConfirm = commentNeedConfirm;
	}

	public String getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	/**
	 * Returns the list object itself, not a copy, so entries added through it stay on this
	 * article.
	 */
	public List<String> getIconUrlList() {
		return iconUrlList;
	}
}
