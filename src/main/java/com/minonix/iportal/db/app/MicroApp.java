/*
 * The installed-app table t_m_microapp adds three things to the shared IportalApp columns: the raw
 * json text behind getJson, integer and string display options for the app's page, and a chat
 * parameter map kept only in memory. The AppType_* ints and Install_Mode_* strings name values for
 * the inherited type and installMode fields; this class defines them but does not test them
 * itself.
 */
package com.minonix.iportal.db.app;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Map;

/**
 * 已安装（或虚拟安装）的应用
 */
@DatabaseTable(tableName = "t_m_microapp")
public class MicroApp extends IportalApp {
	private static final long serialVersionUID = 1L;

	/** 网址应用 */
	public static final int AppType_URL = 1;
	/** 本地html应用（zip包解压到应用目录） */
	public static final int AppType_LocalHtml = 2;
	/** 原生apk应用 */
	public static final int AppType_NativeApk = 3;
	/** 客户端内置的功能（mainUrl为类名或iportal://app?id=n） */
	public static final int AppType_PreApk = 4;

	/** 下载安装包内的apk安装 */
	public static final String Install_Mode_Download = "download";
	/** 只登记，要求手机上已装有该应用 */
	public static final String Install_Mode_Register = "register";
	/** 从externalUrl下载apk安装 */
	public static final String Install_Mode_External = "external";

	@DatabaseField
	private String json;
	/**
	 * Stored as ints, not booleans; this class applies no mapping, so the meaning of each value is
	 * left to the code that reads it.
	 */
	@DatabaseField
	private int hideStatusBar;
	@DatabaseField
	private int hideBackButton;
	@DatabaseField
	private int hideCloseButton;
	@DatabaseField
	private String orientation;
	@DatabaseField
	private String title;
	@DatabaseField
	private String rightButtonType;
	@DatabaseField
	private String navBarColor;

	/**
	 * 从消息打开应用时附带的参数（iportal.im.imid、iportal.im.recvUid、iportal.im.recvUxid、
	 * iportal.im.recvBoxId、ucp_sendMsgId），不入库
	 */
	private Map<String, String> chatParams;

	@Override
	public String getJson() {
		return json;
	}

	public void setJson(String json) {
		this.json = json;
	}

	public int getHideStatusBar() {
		return hideStatusBar;
	}

	public void setHideStatusBar(int hideStatusBar) {
		this.hideStatusBar = hideStatusBar;
	}

	public int getHideBackButton() {
		return hideBackButton;
	}

	public void setHideBackButton(int hideBackButton) {
		this.hideBackButton = hideBackButton;
	}

	public int getHideCloseButton() {
		return hideCloseButton;
	}

	public void setHideCloseButton(int hideCloseButton) {
		this.hideCloseButton = hideCloseButton;
	}

	public String getOrientation() {
		return orientation;
	}

	public void setOrientation(String orientation) {
		this.orientation = orientation;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getRightButtonType() {
		return rightButtonType;
	}

	public void setRightButtonType(String rightButtonType) {
		this.rightButtonType = rightButtonType;
	}

	public String getNavBarColor() {
		return navBarColor;
	}

	public void setNavBarColor(String navBarColor) {
		this.navBarColor = navBarColor;
	}

	/**
	 * Returns the stored map itself, not a copy, so edits by the caller are seen here; it starts
	 * null, is never written to the database, and is therefore null on any instance loaded from a
	 * row.
	 */
	public Map<String, String> getChatParams() {
		return chatParams;
	}

	public void setChatParams(Map<String, String> chatParams) {
		this.chatParams = chatParams;
	}
}
