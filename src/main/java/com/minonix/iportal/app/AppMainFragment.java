/*
 * Exposes the app list's edit flag; recoverAppEdit ends editing and reloads so delete actions
 * hide.
 */
package com.minonix.iportal.app;

/**
 * 应用主页：我的应用，带可由返回键退出的编辑状态
 */
public class AppMainFragment extends AppListFragment {

	public static AppMainFragment newInstance() {
		return new AppMainFragment();
	}

	public boolean getAppEdit() {
		return appEdit;
	}

	public void recoverAppEdit() {
		appEdit = false;
		loadApps();
	}
}
