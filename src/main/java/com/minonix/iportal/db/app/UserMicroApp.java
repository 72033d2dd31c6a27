/*
 * Links one user to one installed app version in t_m_user_microapp, keyed by a string built from
 * both ids. The two-argument constructor takes the user from SeuMobileUtil.getCurrentUserId() and
 * then passes the version through setAppVersionId. That setter is the only place the key is built,
 * so the key changes whenever the version does.
 */
package com.minonix.iportal.db.app;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.minonix.iportal.util.SeuMobileUtil;

/**
 * 用户与已安装应用版本的关联，id为"用户id_应用版本id"
 */
@DatabaseTable(tableName = "t_m_user_microapp")
public class UserMicroApp {

	@DatabaseField(id = true)
	private String id;
	@DatabaseField
	private long userId;
	@DatabaseField
	private long appVersionId;
	@DatabaseField
	private long appId;
	@DatabaseField
	private long sort;
	@DatabaseField
	private boolean isIndex;
	@DatabaseField
	private long indexSort;
	@DatabaseField
	private String packageName;
	@DatabaseField
	private int fixed;
	@DatabaseField
	private int canEnter;

	/**
	 * Needed by ORMLite to create instances when reading rows; it leaves id null until a column
	 * value or setAppVersionId fills it.
	 */
	public UserMicroApp() {
	}

	/**
	 * 为当前登录用户建立关联
	 */
	public UserMicroApp(long appVersionId, long appId) {
		// Must run before setAppVersionId, which reads userId to build the key; in the other order
		// the key would start with 0.
		this.userId = SeuMobileUtil.getCurrentUserId();
		this.appId = appId;
		setAppVersionId(appVersionId);
	}

	public String getId() {
		return id;
	}

	public long getUserId() {
		return userId;
	}

	public long getAppVersionId() {
		return appVersionId;
	}

	/**
	 * 换成另一个版本时，主键随之改变
	 */
	public void setAppVersionId(long appVersionId) {
		this.appVersionId = appVersionId;
		// Example: userId 12 and version 345 give "12_345"; switching to version 346 gives
		// "12_346", so persisting afterwards addresses a different row than the one loaded.
		this.id = userId + "_" + appVersionId;
	}

	public long getAppId() {
		return appId;
	}

	public long getSort() {
		return sort;
	}

	public void setSort(long sort) {
		this.sort = sort;
	}

	public boolean isIndex() {
		return isIndex;
	}

	public void setIndex(boolean isIndex) {
		this.isIndex = isIndex;
	}

	public long getIndexSort() {
		return indexSort;
	}

	public void setIndexSort(long indexSort) {
		this.indexSort = indexSort;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public int getFixed() {
		return fixed;
	}

	public void setFixed(int fixed) {
		this.fixed = fixed;
	}

	public int getCanEnter() {
		return canEnter;
	}

	public void setCanEnter(int canEnter) {
		this.canEnter = canEnter;
	}
}
