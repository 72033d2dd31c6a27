package com.minonix.iportal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.minonix.iportal.view.xlistview.XListView;

/**
 * The news column list. Its first row can be the sideways-swiping top pictures, so a mostly
 * horizontal drag is left to the row and only a vertical one scrolls or pulls the list.
 */
public class NewsListView extends XListView {

	private float downX;
	private float downY;
	private int touchSlop;

	public NewsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(ev.getX() - downX);
			float dy = Math.abs(ev.getY() - downY);
			// Once a drag passes the touch slop and is more sideways than vertical, the list stops
			// intercepting and the row keeps the gesture.
			if (dx > touchSlop && dx > dy) {
				return false;
			}
			break;
		}
		// Every other case goes through the normal list interception.
		return super.onInterceptTouchEvent(ev);
	}
}
