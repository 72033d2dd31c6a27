/*
 * Shows a full-screen overlay that draws a popup menu of equal-width cells, one per QQTipItem,
 * next to an anchor point. Builder collects the items and the listener, and create() adds the view
 * to the root at MATCH_PARENT, so the view's coordinates are the root's. The constructor converts
 * the screen anchor into root coordinates and sizes the cells from the widest title. onSizeChanged
 * then places menuRect, and both onDraw and itemAt depend on it. Touches track a pressed cell for
 * the highlight; the menu is dismissed on up or cancel, and dismiss removes the view and tells the
 * listener.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat long-press menu: a dark rounded strip of items with a small arrow pointing down at
 * the pressed message. It lies over the whole root view; a tap on an item reports it and closes
 * the menu, a tap anywhere else only closes it.
 */
public class QQTipView extends View {

	/**
	 * onItemClick receives the title and index of the tapped cell, and dismiss is called whenever
	 * the menu leaves the root, which happens just before onItemClick.
	 */
	public interface OnItemClickListener {
		void onItemClick(String title, int position);

		void dismiss();
	}

	private ViewGroup root;
	private List<QQTipItem> items;
	private OnItemClickListener listener;
	private int anchorX;
	private int anchorY;

	private Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint linePaint = new Paint();
	/**
	 * Menu bounds in this view's coordinates; empty until onSizeChanged sets them.
	 */
	private RectF menuRect = new RectF();
	/**
	 * Width shared by every cell, the widest title plus 28dp, so the cell under a point is its x
	 * offset divided by this width.
	 */
	private float itemWidth;
	private float arrowSize;
	private float corner;
	/**
	 * Cell under the finger, or -1; onDraw highlights it.
	 */
	private int pressedIndex = -1;

	private QQTipView(Context context, ViewGroup root, List<QQTipItem> items, int x, int y,
			OnItemClickListener listener) {
		super(context);
		this.root = root;
		this.items = items;
		this.listener = listener;
		// The anchor arrives in screen coordinates; the menu is drawn in the root's.
		int[] rootLocation = new int[2];
		root.getLocationOnScreen(rootLocation);
		this.anchorX = x - rootLocation[0];
		this.anchorY = y - rootLocation[1];

		bgPaint.setColor(Color.parseColor("#E6333333"));
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(dp(15));
		linePaint.setColor(Color.parseColor("#80FFFFFF"));
		linePaint.setStrokeWidth(1);
		arrowSize = dp(7);
		corner = dp(5);
		float maxText = 0;
		for (QQTipItem item : items) {
			maxText = Math.max(maxText, textPaint.measureText(item.getTitle()));
		}
		itemWidth = maxText + dp(28);
	}

	private float dp(float value) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				getResources().getDisplayMetrics());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Three cells of 80px give a 240px menu; with anchorX at 50 the left edge would be -70, so
		// it is clamped to 0. If the menu is wider than the view, the clamp to 0 is applied last
		// and the menu runs past the right edge.
		float menuWidth = itemWidth * items.size();
		float menuHeight = dp(42);
		float left = anchorX - menuWidth / 2f;
		if (left + menuWidth > w) {
			left = w - menuWidth;
		}
		if (left < 0) {
			left = 0;
		}
		// The menu normally sits above the anchor, leaving arrowSize of space for the arrow.
		float top = anchorY - arrowSize - menuHeight;
		// Too close to the top: the menu opens below the anchor instead.
		if (top < 0) {
			top = anchorY + arrowSize;
		}
		menuRect.set(left, top, left + menuWidth, top + menuHeight);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawRoundRect(menuRect, corner, corner, bgPaint);
		if (pressedIndex >= 0) {
			Paint pressed = new Paint(Paint.ANTI_ALIAS_FLAG);
			pressed.setColor(Color.parseColor("#66FFFFFF"));
			float l = menuRect.left + itemWidth * pressedIndex;
			canvas.drawRect(l, menuRect.top, l + itemWidth, menuRect.bottom, pressed);
		}
		Path arrow = new Path();
		// Keeps the arrow tip on the straight part of the edge, clear of the rounded corners, even
		// when the anchor lies beyond either end of the menu.
		float ax = Math.max(menuRect.left + corner + arrowSize,
				Math.min(anchorX, menuRect.right - corner - arrowSize));
		// A menu above the anchor points down from its bottom edge; a menu moved below the anchor
		// points up from its top edge.
		if (menuRect.bottom <= anchorY) {
			arrow.moveTo(ax - arrowSize, menuRect.bottom);
			arrow.lineTo(ax + arrowSize, menuRect.bottom);
			arrow.lineTo(ax, menuRect.bottom + arrowSize);
		} else {
			arrow.moveTo(ax - arrowSize, menuRect.top);
			arrow.lineTo(ax + arrowSize, menuRect.top);
			arrow.lineTo(ax, menuRect.top - arrowSize);
		}
		arrow.close();
		canvas.drawPath(arrow, bgPaint);

		// Baseline that centres the glyphs on the menu's middle line.
		float baseline = menuRect.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f;
		for (int i = 0; i < items.size(); i++) {
			String title = items.get(i).getTitle();
			float cellLeft = menuRect.left + itemWidth * i;
			canvas.drawText(title, cellLeft + (itemWidth - textPaint.measureText(title)) / 2f,
					baseline, textPaint);
			// Each cell after the first gets a divider on its left edge, inset 10dp at the top and
			// bottom.
			if (i > 0) {
				canvas.drawLine(cellLeft, menuRect.top + dp(10), cellLeft, menuRect.bottom - dp(10),
						linePaint);
			}
		}
	}

	private int itemAt(float x, float y) {
		if (!menuRect.contains(x, y)) {
			return -1;
		}
		// With 80px cells, a point 170px past the left edge is in cell 2; the size check keeps the
		// index within the item list.
		int index = (int) ((x - menuRect.left) / itemWidth);
		return index < items.size() ? index : -1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			int index = itemAt(event.getX(), event.getY());
			if (index != pressedIndex) {
				pressedIndex = index;
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
			int upIndex = itemAt(event.getX(), event.getY());
			// Dismissing first means the view has already left the root, and listener.dismiss has
			// already run, when onItemClick is called.
			dismiss();
			if (upIndex >= 0 && listener != null) {
				listener.onItemClick(items.get(upIndex).getTitle(), upIndex);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			dismiss();
			break;
		}
		// Consuming every touch makes the overlay block the views beneath it while it is shown.
		return true;
	}

	public void dismiss() {
		// The parent check makes repeat calls do nothing, so the view is removed and the listener
		// told only once.
		if (getParent() != null) {
			root.removeView(this);
			if (listener != null) {
				listener.dismiss();
			}
		}
	}

	/**
	 * Items are kept in the order of the addItem calls, and that order gives the cell positions
	 * from left to right.
	 */
	public static class Builder {

		private Context context;
		private ViewGroup root;
		private int x;
		private int y;
		private List<QQTipItem> items = new ArrayList<QQTipItem>();
		private OnItemClickListener listener;

		/**
		 * x and y are the screen point the menu points at.
		 */
		public Builder(Context context, ViewGroup root, int x, int y) {
			this.context = context;
			this.root = root;
			this.x = x;
			this.y = y;
		}

		public Builder addItem(QQTipItem item) {
			items.add(item);
			return this;
		}

		public Builder setOnItemClickListener(OnItemClickListener listener) {
			this.listener = listener;
			return this;
		}

		/**
		 * Shows the menu over the root and returns it.
		 */
		public QQTipView create() {
			QQTipView tipView = new QQTipView(context, root, items, x, y, listener);
			// The view fills the root, so its touch and draw coordinates are root coordinates, the
			// same space the anchor was converted to.
			root.addView(tipView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			return tipView;
		}
	}
}
