/*
 * Keeps the native profile view but routes its edit button to the web editing page by overriding
 * getEditClass.
 */
package com.minonix.iportal.my;

/**
 * 个人资料（编辑转到ShtvuEditUserDetailActivity）
 */
public class ShtvuUserDetailActivity extends UserDetailActivity {

	@Override
	protected Class<?> getEditClass() {
		return ShtvuEditUserDetailActivity.class;
	}
}
