/*
 * Builds a self-styled count bubble. The constructor chain sets the text, padding and a rounded
 * translucent red background, then leaves the view gone. show and hide only toggle visibility.
 * setBadgePosition moves the badge inside whatever layout already holds it.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * A small red count bubble, hidden until show() is called.
 */
public class BadgeView extends TextView {

	/**
	 * Position codes read by setBadgePosition; any value outside 1 to 5 falls to the top-right
	 * default, the same as 2.
	 */
	public static final int POSITION_TOP_LEFT = 1;
	public static final int POSITION_TOP_RIGHT = 2;
	public static final int POSITION_BOTTOM_LEFT = 3;
	public static final int POSITION_BOTTOM_RIGHT = 4;
	public static final int POSITION_CENTER = 5;

	/**
	 * Color.parseColor reads an eight-digit string as ARGB, so the leading pair makes this red
	 * partly see-through.
	 */
	private static final int DEFAULT_BADGE_COLOR = Color.parseColor("#CCFF0000");

	public BadgeView(Context context) {
		this(context, null);
	}

	public BadgeView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.textViewStyle);
	}

	public BadgeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setTypeface(Typeface.DEFAULT_BOLD);
		setTextColor(Color.WHITE);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
		setGravity(Gravity.CENTER);
		// dipToPixels truncates, so at density 1.5 the 5dp padding is 7.5 pixels and becomes 7.
		int padding = dipToPixels(5);
		setPadding(padding, 0, padding, 0);
		setMinWidth(dipToPixels(18));
		setMinHeight(dipToPixels(18));
		GradientDrawable background = new GradientDrawable();
		// The 9dp radius is half the 18dp minimum height, so a single digit shows as a circle and
		// wider text as a pill.
		background.setCornerRadius(dipToPixels(9));
		background.setColor(DEFAULT_BADGE_COLOR);
		setBackgroundDrawable(background);
		// Hidden from the start; nothing shows until show() is called.
		setVisibility(View.GONE);
	}

	/**
	 * Places the badge in its parent with the gravity of the position: 1 top left, 2 top right,
	 * 3 bottom left, 4 bottom right, 5 centre.
	 */
	public void setBadgePosition(int layoutPosition) {
		int gravity;
		switch (layoutPosition) {
		case POSITION_TOP_LEFT:
			gravity = Gravity.LEFT | Gravity.TOP;
			break;
		case POSITION_BOTTOM_LEFT:
			gravity = Gravity.LEFT | Gravity.BOTTOM;
			break;
		case POSITION_BOTTOM_RIGHT:
			gravity = Gravity.RIGHT | Gravity.BOTTOM;
			break;
		case POSITION_CENTER:
			gravity = Gravity.CENTER;
			break;
		default:
			gravity = Gravity.RIGHT | Gravity.TOP;
			break;
		}
		// Only the params of the three handled parent types change; with none (view not yet added)
		// or any other type, the call has no effect.
		ViewGroup.LayoutParams lp = getLayoutParams();
		if (lp instanceof FrameLayout.LayoutParams) {
			((FrameLayout.LayoutParams) lp).gravity = gravity;
			setLayoutParams(lp);
		} else if (lp instanceof LinearLayout.LayoutParams) {
			((LinearLayout.LayoutParams) lp).gravity = gravity;
			setLayoutParams(lp);
		} else if (lp instanceof RelativeLayout.LayoutParams) {
			// RelativeLayout params have no gravity field, so only the centre position adds a
			// rule; the corner positions leave these params as they were.
			RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) lp;
			if (layoutPosition == POSITION_CENTER) {
				rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
			}
			setLayoutParams(rlp);
		}
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}

	private int dipToPixels(int dip) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
				getResources().getDisplayMetrics());
	}
}
