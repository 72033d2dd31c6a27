package com.minonix.iportal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.minonix.iportal.R;

/**
 * A horizontal bar in the action-bar colour that holds an action bar's buttons and title.
 */
public class SeuActionBarView extends LinearLayout {

	public SeuActionBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * This runs after the superclass has read its attributes, so it overrides any orientation,
	 * gravity or background given in layout XML.
	 */
	private void init() {
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setBackgroundColor(getResources().getColor(R.color.actionbar_bg_normal));
	}
}
