/*
 * Lays every adapter row side by side and moves them all by one scroll offset instead of scrolling
 * the view. onLayout rebuilds the children when the data changed or their count differs from the
 * adapter's. It measures them at the inner height, derives the furthest offset, clamps the current
 * one, and positionChildren places each child shifted by it. Touches feed a GestureDetector: drags
 * set the offset directly, flings run a Scroller that computeScroll reads while drawing, and taps
 * are hit-tested into item clicks.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * A list laid out in one row that scrolls sideways (drag and fling). Its rows are few (a
 * breadcrumb, a strip of app icons), so every row of the adapter is kept as a child.
 * setSelection scrolls so that the row is fully in view.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter adapter;
	/**
	 * Scroll offset in pixels, kept between 0 and maxX by onLayout and scrollToX.
	 */
	private int currentX;
	/**
	 * Furthest offset: content width including padding minus the view width, never negative.
	 */
	private int maxX;
	/**
	 * Set by setAdapter and the observer to make the next onLayout ask the adapter for every row
	 * again.
	 */
	private boolean dataChanged = false;
	/**
	 * Position to bring into view on the next layout; -1 means none, and onLayout resets it after
	 * every pass.
	 */
	private int pendingSelection = -1;
	private int selectedPosition = INVALID_POSITION;
	private Scroller scroller;
	private GestureDetector gestureDetector;

	private DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			dataChanged = true;
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			dataChanged = true;
			// Invalidated data also returns the row to its start.
			currentX = 0;
			requestLayout();
			invalidate();
		}
	};

	public HorizontalListView(Context context) {
		super(context);
		init(context);
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, gestureListener);
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Moves the observer over, so changes in the previous adapter no longer trigger layouts
		// here.
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(dataObserver);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(dataObserver);
		}
		currentX = 0;
		dataChanged = true;
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		int index = selectedPosition;
		// Child i is always adapter row i, so the stored position indexes the children directly;
		// out of range gives null.
		return index >= 0 && index < getChildCount() ? getChildAt(index) : null;
	}

	@Override
	public void setSelection(int position) {
		selectedPosition = position;
		pendingSelection = position;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		// Without an exact height, the row is as tall as the first item measured freely plus
		// padding, capped by an AT_MOST size.
		if (heightMode != MeasureSpec.EXACTLY && adapter != null && adapter.getCount() > 0) {
			// Before the first layout there are no children, so the adapter builds a throwaway
			// view for row 0.
			View first = getChildCount() > 0 ? getChildAt(0) : adapter.getView(0, null, this);
			if (first.getLayoutParams() == null) {
				first.setLayoutParams(generateDefaultLayoutParams());
			}
			first.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			int height = first.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
			if (heightMode == MeasureSpec.AT_MOST) {
				height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
			}
			setMeasuredDimension(getMeasuredWidth(), height);
		}
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (adapter == null) {
			removeAllViewsInLayout();
			return;
		}
		if (dataChanged || getChildCount() != adapter.getCount()) {
			dataChanged = false;
			View[] old = new View[getChildCount()];
			for (int i = 0; i < old.length; i++) {
				old[i] = getChildAt(i);
			}
			removeAllViewsInLayout();
			for (int i = 0; i < adapter.getCount(); i++) {
				// Each old child is offered back as the convert view for the row at its former
				// index, so the adapter can reuse it.
				View child = adapter.getView(i, i < old.length ? old[i] : null, this);
				LayoutParams params = child.getLayoutParams();
				if (params == null) {
					params = generateDefaultLayoutParams();
				}
				addViewInLayout(child, -1, params, true);
			}
		}
		// Children are measured with free width and exactly the inner height, so every row fills
		// the height.
		int childHeight = bottom - top - getPaddingTop() - getPaddingBottom();
		int contentWidth = getPaddingLeft();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
			contentWidth += child.getMeasuredWidth();
		}
		contentWidth += getPaddingRight();
		// E.g. three 100 px children, no padding, 250 px wide: content 300, maxX 50.
		maxX = Math.max(0, contentWidth - (right - left));

		if (pendingSelection >= 0 && pendingSelection < getChildCount()) {
			int childLeft = getPaddingLeft();
			for (int i = 0; i < pendingSelection; i++) {
				childLeft += getChildAt(i).getMeasuredWidth();
			}
			int childRight = childLeft + getChildAt(pendingSelection).getMeasuredWidth();
			// Scrolls only as far as needed, lining the row up with whichever inner edge it
			// crosses. With the sizes above, selecting row 2 (left 200, right 300) from offset 0
			// sets the offset to 50.
			if (childRight - currentX > right - left - getPaddingRight()) {
				currentX = childRight - (right - left - getPaddingRight());
			} else if (childLeft - currentX < getPaddingLeft()) {
				currentX = childLeft - getPaddingLeft();
			}
		}
		pendingSelection = -1;
		// The clamp covers content that has shrunk as well as a selection offset out of range.
		currentX = Math.max(0, Math.min(currentX, maxX));
		positionChildren();
	}

	private void positionChildren() {
		// Children start at the left padding shifted left by the offset, each placed directly
		// after the one before.
		int x = getPaddingLeft() - currentX;
		int top = getPaddingTop();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(x, top, x + child.getMeasuredWidth(), top + child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
		invalidate();
	}

	private void scrollToX(int x) {
		currentX = Math.max(0, Math.min(x, maxX));
		positionChildren();
	}

	@Override
	public void computeScroll() {
		// Runs while drawing; as long as a fling is active, it moves the rows and asks for another
		// frame.
		if (scroller.computeScrollOffset()) {
			scrollToX(scroller.getCurrX());
			postInvalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		gestureDetector.onTouchEvent(event);
		// Always claims the event, so the detector sees the whole gesture after the down.
		return true;
	}

	private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onDown(MotionEvent e) {
			// A new touch stops any running fling, so the row holds still under the finger.
			scroller.forceFinished(true);
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// Stops parents from taking over the gesture once a drag starts.
			getParent().requestDisallowInterceptTouchEvent(true);
			scrollToX(currentX + (int) distanceX);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// Velocity is negated because the offset grows as the finger moves left; the fling is
			// bounded to 0..maxX.
			scroller.fling(currentX, 0, (int) -velocityX, 0, 0, maxX, 0, 0);
			postInvalidate();
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			Rect rect = new Rect();
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				// Hit rects are in this view's coordinates, the same as the event's, so they
				// compare directly.
				child.getHitRect(rect);
				if (rect.contains((int) e.getX(), (int) e.getY())) {
					performItemClick(child, i, adapter.getItemId(i));
					return true;
				}
			}
			return false;
		}
	};
}
