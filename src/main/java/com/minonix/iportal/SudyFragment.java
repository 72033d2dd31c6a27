package com.minonix.iportal;

import android.app.Activity;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * Base fragment: keeps the hosting SudyActivity and lets views join its skin.
 */
public class SudyFragment extends SherlockFragment {

	protected SudyActivity activity;
	/**
	 * Taken from toString, so each instance gets its own tag.
	 */
	public String TAG = toString();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a SudyActivity, or this cast fails. The field stays null before attach.
		this.activity = (SudyActivity) activity;
	}

	protected void dynamicAddSkinView(View view, String attrName, int attrValueResId) {
		activity.dynamicAddSkinEnableView(view, attrName, attrValueResId);
	}
}
