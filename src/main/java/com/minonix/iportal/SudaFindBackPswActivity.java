/*
 * The same password screen as its parent, with its own title and always the Suda address.
 */
package com.minonix.iportal;

import com.minonix.iportal.util.Urls;

/**
 * 苏大忘记密码页面（找回密码页面的苏大地址）
 */
public class SudaFindBackPswActivity extends FindBackPswActivity {

	@Override
	protected String getBarTitle() {
		return "忘记密码";
	}

	@Override
	protected String getPageUrl() {
		return Urls.Suda_Forget_Psw_URL;
	}
}
