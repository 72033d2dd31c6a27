/*
 * Holds an inflated header layout inside a container whose layout height is the header's visible
 * height. That height starts at 0, so the header is hidden, and the header's gravity is BOTTOM.
 * setState changes the hint and the progress bar only when the state actually changes. XListView
 * reads the full content height through getContent to know how far a pull must go.
 */
package com.minonix.iportal.view.xlistview;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.minonix.iportal.R;

/**
 * The pull-to-refresh header of XListView. Its visible height follows the pull; its content
 * shows the hint for the current state and the last refresh time.
 */
public class XListViewHeader extends LinearLayout {

	public final static int STATE_NORMAL = 0;
	public final static int STATE_READY = 1;
	public final static int STATE_REFRESHING = 2;

	private LinearLayout container;
	private ProgressBar progressBar;
	private TextView hintTextView;
	private TextView timeTextView;
	/**
	 * Last state applied; setState compares against it to skip repeats.
	 */
	private int state = STATE_NORMAL;

	public XListViewHeader(Context context) {
		super(context);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 0);
		container = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.xlistview_header, null);
		addView(container, lp);
		setGravity(Gravity.BOTTOM);

		// Looked up from the header after the container was added, so these find the inflated
		// children.
		progressBar = (ProgressBar) findViewById(R.id.xlistview_header_progressbar);
		hintTextView = (TextView) findViewById(R.id.xlistview_header_hint_textview);
		timeTextView = (TextView) findViewById(R.id.xlistview_header_time);
	}

	public View getContent() {
		return findViewById(R.id.xlistview_header_content);
	}

	public void setState(int state) {
		if (state == this.state) {
			return;
		}
		// The progress bar shows only while refreshing.
		progressBar.setVisibility(state == STATE_REFRESHING ? View.VISIBLE : View.GONE);
		switch (state) {
		case STATE_NORMAL:
			hintTextView.setText(R.string.xlistview_header_hint_normal);
			break;
		case STATE_READY:
			hintTextView.setText(R.string.xlistview_header_hint_ready);
			break;
		case STATE_REFRESHING:
			hintTextView.setText(R.string.xlistview_header_hint_loading);
			break;
		}
		this.state = state;
	}

	public void setRefreshTime(String time) {
		timeTextView.setText(time);
	}

	public void setVisiableHeight(int height) {
		// A negative height clamps to 0, so pushing up past closed leaves the header hidden.
		if (height < 0) {
			height = 0;
		}
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) container.getLayoutParams();
		lp.height = height;
		container.setLayoutParams(lp);
	}

	public int getVisiableHeight() {
		// Returns the height last set through the layout params, not the measured height.
		return container.getLayoutParams().height;
	}
}
