package com.minonix.iportal.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The one-row strip of the user's favourite app icons on the app tab.
 */
public class HorizontallShtvuListView extends HorizontalListView {

	/**
	 * Only the inflation constructor exists, so the strip is created from layouts.
	 */
	public HorizontallShtvuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
