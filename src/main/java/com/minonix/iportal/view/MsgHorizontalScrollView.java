/*
 * A swipeable message row: the inflated layout puts a front panel as wide as the screen beside a
 * back panel holding delete and retain buttons, which scrolling left reveals. When a drag is
 * released, the row snaps to scroll 0 (FRONT) or to the full back width (BACK), depending on
 * whether it passed half that width. On each press it calls MsgUtil.recoverViews. While
 * MsgUtil.hasOpen reports true, it intercepts a down press that lands outside the revealed back
 * panel. setCanOperate measures the back panel, so it must run before touches are handled.
 */
package com.minonix.iportal.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.util.MsgUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.util.constant.ConfigConstant;

@SuppressLint("ClickableViewAccessibility")
public class MsgHorizontalScrollView extends HorizontalScrollView {
	public enum MsgSwipState {
		FRONT,SWIPING, BACK
	};
	/**
	 * Half the back panel's measured width, held statically, so the first measurement is shared by
	 * every row. 0 means not yet measured, and the snap thresholds in onTouchEvent then collapse
	 * to 0. Example: a 160 px back panel gives 80, so a release past 80 px opens the row to 160.
	 */
	public static int halfX2 = 0;
	private MsgSwipState state = MsgSwipState.FRONT;
	private View front, back;
	private float secondX;
	private boolean canOperate = true;
	private TextView deleteView, retainView;
	private OnClickListener backListener;


	public MsgHorizontalScrollView(Context context) {
		super(context);
		init();
	}

	public MsgHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MsgHorizontalScrollView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Inflates with attachToRoot true, so front and back are children of this view. Setting front
	 * to screen width pushes back off-screen until the row is scrolled.
	 */
	public void init() {
		View view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.horizontal_scrollview_msg, this,true);
		setHorizontalScrollBarEnabled(false);
		front = view.findViewById(R.id.front);
		back = view.findViewById(R.id.back);
		front.getLayoutParams().width = SeuMobileUtil.getScreenWidth(getContext());
		deleteView = (TextView) view.findViewById(R.id.index_delete_button);
		retainView = (TextView) view.findViewById(R.id.index_delete_button_no);

		// Notifies the listener before MsgUtil.removeView detaches this row.
		deleteView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (backListener != null) {
					backListener.onClick(v);
				}
				MsgUtil.removeView(MsgHorizontalScrollView.this);
			}
		});
	}

	public void setBackWidth(int width) {
	}

	/**
	 * The retain button is hidden in both branches; only the delete button toggles.
	 */
	public void setCanOperate(boolean canOperate) {
		this.canOperate = canOperate;
		if (canOperate) {
			deleteView.setVisibility(View.VISIBLE);
			retainView.setVisibility(View.GONE);
		} else {
			deleteView.setVisibility(View.GONE);
			retainView.setVisibility(View.GONE);
		}
		if (halfX2 == 0) {
			// UNSPECIFIED specs give the back panel's natural width even before any layout pass.
			int w = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			int h = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			back.measure(w, h);
			halfX2 = back.getMeasuredWidth() / 2 ;
		}
	}

	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!canOperate) {
			return false;
		}
		float x = ev.getX();
		boolean inCover = false;
		// Once open, the back panel's left edge sits at front width minus the full back width.
		// With a 1080 px screen and 160 px back, a press at x=950 falls on the buttons and is
		// passed through to them.
		if (state == MsgSwipState.BACK) {
			if (x > front.getLayoutParams().width - halfX2 * 2) {
				inCover = true;
			}
		}
		if (MsgUtil.hasOpen(this) && ev.getAction() == MotionEvent.ACTION_DOWN
				&& !inCover) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = true;
		switch (event.getAction()) {
		// DOWN deliberately falls through to default, so the scroll view still receives the press
		// after other rows are recovered.
		case MotionEvent.ACTION_DOWN:
			MsgUtil.recoverViews(this);
		default:
			result = super.onTouchEvent(event);
			break;
		case MotionEvent.ACTION_UP:{
			// A release on an already open row does one of two things. For ClientType_zyful it
			// acts as delete, but only when a listener is set. Otherwise it closes the row.
			if (state == MsgSwipState.BACK) {
				if (Urls.TargetType == ConfigConstant.ClientType_zyful) {
					if (backListener != null) {
						backListener.onClick(deleteView);
						MsgUtil.removeView(this);
					}
					break;
				}
                state = MsgSwipState.FRONT;
                smoothScrollTo(0, getScrollY());
                break;
			}
			// Example with halfX2 80: scrolled 60 snaps to 0 (FRONT), and scrolled 100 snaps to
			// 160 (BACK). When canOperate is false, the row always returns to 0.
			secondX = getScrollX();
			int moveTo = 0;
			if (!canOperate || (secondX >= 0 && secondX <= halfX2)) {
				moveTo = 0;
				state = MsgSwipState.FRONT;
			} else if (secondX > halfX2) {
				moveTo = halfX2 * 2;
				state = MsgSwipState.BACK;
			}
			smoothScrollTo(moveTo, getScrollY());
			break;
		}
		}
		return result;
	}

	public void coverClick() {
		state = MsgSwipState.FRONT;
        smoothScrollTo(0, getScrollY());
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}
	public MsgSwipState getStatus() {
		return state;
	}

	/**
	 * Only the stored state changes; the scroll position is not moved.
	 */
	public void setStatus(MsgSwipState state) {
		this.state = state;
	}

	public void setOnBackListener(OnClickListener listener) {
		this.backListener = listener;
	}

}
