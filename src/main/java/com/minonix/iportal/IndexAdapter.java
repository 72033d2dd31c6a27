package com.minonix.iportal;

/**
 * Home page adapter contracts: the answer to fetching an app's validation code
 * (SeuMobileUtil.getAppValidCode) before an app is opened from the home page.
 */
public class IndexAdapter {

	/**
	 * Receives, as ok, the outcome of the validation code request.
	 */
	public interface OnGetAppValidateCodeSuccess {
		void onSucess(boolean ok);
	}
}
