// Stands in for me.everything's overscroll-decor library (OverScrollDecoratorHelper): an
// iOS-style bounce when a list is dragged past its top or bottom edge.
package me.everything.android.ui.overscroll;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class OverScrollDecoratorHelper {

	/** Drag distance is divided by this while over the edge. */
	private static final float DRAG_RATIO = 3f;
	private static final long BOUNCE_BACK_MS = 200;

	/**
	 * A drag beyond the list's first or last row moves the whole list by a third of the drag; on
	 * release it slides back. Drags inside the list scroll it as usual.
	 */
	public static void setUpOverScroll(final ListView listView) {
		// Nothing is returned, unlike the library, which returns the IOverScrollDecor it attaches.
		listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		listView.setOnTouchListener(new View.OnTouchListener() {
			private float lastY;
			private boolean tracking;
			private float offset;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					lastY = event.getRawY();
					tracking = true;
					return false;
				case MotionEvent.ACTION_MOVE: {
					float y = event.getRawY();
					if (!tracking) {
						lastY = y;
						tracking = true;
						return false;
					}
					float dy = y - lastY;
					lastY = y;
					if (offset == 0 && !((dy > 0 && atTop(listView)) || (dy < 0 && atBottom(listView)))) {
						return false;
					}
					if (offset == 0) {
						// The list stops tracking this gesture, so releasing it is not a click.
						MotionEvent cancel = MotionEvent.obtain(event);
						cancel.setAction(MotionEvent.ACTION_CANCEL);
						listView.onTouchEvent(cancel);
						cancel.recycle();
					}
					// Drags back toward rest are divided by 3 too; the library moves those at
					// ratio 1.
					float next = offset + dy / DRAG_RATIO;
					// Crossing back over the rest position ends the over-scroll.
					if ((offset > 0 && next < 0) || (offset < 0 && next > 0)) {
						next = 0;
					}
					offset = next;
					listView.setTranslationY(offset);
					if (offset == 0) {
						// Back at rest: the list takes the gesture over again from here.
						MotionEvent down = MotionEvent.obtain(event);
						down.setAction(MotionEvent.ACTION_DOWN);
						listView.onTouchEvent(down);
						down.recycle();
					}
					return true;
				}
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					tracking = false;
					if (offset != 0) {
						offset = 0;
						listView.animate().translationY(0).setDuration(BOUNCE_BACK_MS).start();
						return true;
					}
					return false;
				default:
					return false;
				}
			}
		});
	}

	private static boolean atTop(ListView list) {
		if (list.getChildCount() == 0) {
			return true;
		}
		return list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop();
	}

	private static boolean atBottom(ListView list) {
		int count = list.getChildCount();
		if (count == 0) {
			return true;
		}
		return list.getLastVisiblePosition() == list.getCount() - 1
				&& list.getChildAt(count - 1).getBottom() <= list.getHeight() - list.getPaddingBottom();
	}
}
