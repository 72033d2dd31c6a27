/*
 * Plain bean for one menu entry: a display name and an int drawable resource id.
 */
package com.minonix.iportal.db.msg;

/**
 * 消息页发起菜单中的一项：名称和图标(drawable资源id)
 */
public class Launch {

	private String name;
	private int logo;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getLogo() {
		return logo;
	}

	public void setLogo(int logo) {
		this.logo = logo;
	}
}
