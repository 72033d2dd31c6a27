/*
 * Reuses the activity tab's fetch-and-load flow, changing only the bar title and the address asked
 * for the page.
 */
package com.minonix.iportal;

import com.minonix.iportal.util.Urls;

/**
 * 商城：加载MAIN_SHOP_URL返回的页面（与活动首页只差地址和标题）
 */
public class ShopFragment extends ActivityFragment {

	public static ShopFragment newInstance() {
		return new ShopFragment();
	}

	@Override
	protected String getBarTitle() {
		return "商城";
	}

	@Override
	protected String getPageUrl() {
		return Urls.MAIN_SHOP_URL;
	}
}
