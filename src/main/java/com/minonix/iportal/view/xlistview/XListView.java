/*
 * Extends ListView with a header at row 0, whose visible height follows a downward pull, and a
 * footer added as the last row in setAdapter, whose bottom margin follows an upward pull.
 * onTouchEvent divides finger moves by 1.8 and applies them to these sizes while the list is at
 * its top or bottom. On release it decides whether to start a refresh or a load, then animates the
 * size back with the Scroller. computeScroll applies each animation step to the header or the
 * footer, as chosen by scrollBack. pullRefreshing and pullLoading stay true until the owner calls
 * stopRefresh or stopLoadMore, which blocks repeat callbacks.
 */
package com.minonix.iportal.view.xlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Scroller;

/**
 * A ListView with pull-down-to-refresh (its header is row 0) and pull-up-to-load-more (its
 * footer is the last row). The listener is told when a pull is released past the threshold;
 * the owner calls stopRefresh()/stopLoadMore() when the data is in.
 */
public class XListView extends ListView {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private final static int SCROLLBACK_HEADER = 0;
	private final static int SCROLLBACK_FOOTER = 1;
	private final static int SCROLL_DURATION = 400;
	// a pull-up longer than this starts loading more
	private final static int PULL_LOAD_MORE_DELTA = 50;
	// the list moves this much slower than the finger
	private final static float OFFSET_RADIO = 1.8f;

	/**
	 * Raw screen Y of the previous touch event, or -1 between gestures.
	 */
	private float lastY = -1;
	private Scroller scroller;
	/**
	 * Tells computeScroll which view the running animation sizes: the header or the footer.
	 */
	private int scrollBack;
	private IXListViewListener listViewListener;

	private XListViewHeader headerView;
	/**
	 * Full height of the header content, which stays 0 until the first layout that gives the
	 * content a height; pulling past it arms a refresh.
	 */
	private int headerViewHeight;
	private boolean pullRefreshing = false;

	private XListViewFooter footerView;
	private boolean enablePullLoad;
	private boolean pullLoading;
	private boolean isFooterReady = false;

	public XListView(Context context) {
		super(context);
		initWithContext(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWithContext(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initWithContext(context);
	}

	private void initWithContext(Context context) {
		scroller = new Scroller(context, new DecelerateInterpolator());
		headerView = new XListViewHeader(context);
		addHeaderView(headerView);
		footerView = new XListViewFooter(context);
		// The footer starts collapsed; setPullLoadEnable(true) shows it.
		footerView.hide();

		final View headerContent = headerView.getContent();
		// The height is only known after layout, so the listener records it once the content is
		// taller than 0 and then removes itself.
		headerView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						if (headerContent.getHeight() > 0) {
							headerViewHeight = headerContent.getHeight();
							headerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						}
					}
				});
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The footer goes in once, as the last row.
		if (!isFooterReady) {
			isFooterReady = true;
			addFooterView(footerView);
		}
		super.setAdapter(adapter);
	}

	public void setPullLoadEnable(boolean enable) {
		enablePullLoad = enable;
		if (!enablePullLoad) {
			footerView.hide();
			footerView.setOnClickListener(null);
		} else {
			// Enabling again clears any load in progress and puts the footer back to its normal
			// hint.
			pullLoading = false;
			footerView.show();
			footerView.setState(XListViewFooter.STATE_NORMAL);
			// A tap on the footer starts loading, just as a pull would.
			footerView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startLoadMore();
				}
			});
		}
	}

	public void stopRefresh() {
		// Acts only during a refresh; clearing the flag first lets resetHeaderHeight collapse the
		// header to 0.
		if (pullRefreshing) {
			pullRefreshing = false;
			resetHeaderHeight();
		}
	}

	public void stopLoadMore() {
		if (pullLoading) {
			pullLoading = false;
			footerView.setState(XListViewFooter.STATE_NORMAL);
		}
	}

	public void setRefreshTime(String time) {
		headerView.setRefreshTime(time);
	}

	public void setXListViewListener(IXListViewListener listener) {
		listViewListener = listener;
	}

	private void updateHeaderHeight(float delta) {
		// delta is the finger move already divided by OFFSET_RADIO; the header clamps a negative
		// result to 0.
		headerView.setVisiableHeight((int) delta + headerView.getVisiableHeight());
		if (!pullRefreshing) {
			// A header taller than its content shows the release hint, while during a refresh the
			// state stays REFRESHING.
			if (headerView.getVisiableHeight() > headerViewHeight) {
				headerView.setState(XListViewHeader.STATE_READY);
			} else {
				headerView.setState(XListViewHeader.STATE_NORMAL);
			}
		}
		// Keeps row 0 at the top so the growing header stays in view.
		setSelection(0);
	}

	private void resetHeaderHeight() {
		int height = headerView.getVisiableHeight();
		if (height == 0) {
			return;
		}
		// While refreshing, a header pulled further than its height springs back to full height.
		if (pullRefreshing && height <= headerViewHeight) {
			return;
		}
		// Not refreshing at 120px animates from 120 to 0; refreshing at 150px with a 100px header
		// animates from 150 to 100.
		int finalHeight = 0;
		if (pullRefreshing && height > headerViewHeight) {
			finalHeight = headerViewHeight;
		}
		scrollBack = SCROLLBACK_HEADER;
		// The Scroller runs on Y from the current height by finalHeight - height, and
		// computeScroll applies each value it produces.
		scroller.startScroll(0, height, 0, finalHeight - height, SCROLL_DURATION);
		invalidate();
	}

	private void updateFooterHeight(float delta) {
		// height is the new bottom margin; the footer ignores a negative value.
		int height = footerView.getBottomMargin() + (int) delta;
		if (enablePullLoad && !pullLoading) {
			// More than 50px of margin arms loading and shows the release hint.
			if (height > PULL_LOAD_MORE_DELTA) {
				footerView.setState(XListViewFooter.STATE_READY);
			} else {
				footerView.setState(XListViewFooter.STATE_NORMAL);
			}
		}
		footerView.setBottomMargin(height);
	}

	private void resetFooterHeight() {
		int bottomMargin = footerView.getBottomMargin();
		if (bottomMargin > 0) {
			scrollBack = SCROLLBACK_FOOTER;
			scroller.startScroll(0, bottomMargin, 0, -bottomMargin, SCROLL_DURATION);
			invalidate();
		}
	}

	private void startLoadMore() {
		// Guards against a second load, for example a tap on the footer after a pull, before
		// stopLoadMore is called.
		if (pullLoading) {
			return;
		}
		pullLoading = true;
		footerView.setState(XListViewFooter.STATE_LOADING);
		if (listViewListener != null) {
			listViewListener.onLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// When no DOWN has set lastY, the first event seen becomes the starting point.
		if (lastY == -1) {
			lastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// A move from raw Y 300 to 336 gives a deltaY of 36 and grows the header by 36 / 1.8 =
			// 20px.
			final float deltaY = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			// At the top the header takes the move when it is pulled down or already open, so
			// pushing up shrinks it; otherwise, at the last row, the footer takes an upward move
			// or any move while it is already raised.
			if (getFirstVisiblePosition() == 0
					&& (headerView.getVisiableHeight() > 0 || deltaY > 0)) {
				updateHeaderHeight(deltaY / OFFSET_RADIO);
			} else if (enablePullLoad && getLastVisiblePosition() == getCount() - 1
					&& (footerView.getBottomMargin() > 0 || deltaY < 0)) {
				updateFooterHeight(-deltaY / OFFSET_RADIO);
			}
			break;
		default:
			// Every action other than DOWN and MOVE ends the gesture.
			lastY = -1;
			if (getFirstVisiblePosition() == 0) {
				// Releasing with the header taller than its measured height starts one refresh;
				// the check for a height above 0 skips this before the first layout.
				if (headerViewHeight > 0 && headerView.getVisiableHeight() > headerViewHeight
						&& !pullRefreshing) {
					pullRefreshing = true;
					headerView.setState(XListViewHeader.STATE_REFRESHING);
					if (listViewListener != null) {
						listViewListener.onRefresh();
					}
				}
				resetHeaderHeight();
			} else if (getLastVisiblePosition() == getCount() - 1) {
				if (enablePullLoad && footerView.getBottomMargin() > PULL_LOAD_MORE_DELTA) {
					startLoadMore();
				}
				resetFooterHeight();
			}
			break;
		}
		// The ListView still gets each event, so normal scrolling goes on alongside the pull.
		return super.onTouchEvent(ev);
	}

	@Override
	public void computeScroll() {
		// computeScrollOffset turns false once the animation ends; until then postInvalidate asks
		// for the next frame.
		if (scroller.computeScrollOffset()) {
			if (scrollBack == SCROLLBACK_HEADER) {
				headerView.setVisiableHeight(scroller.getCurrY());
			} else {
				footerView.setBottomMargin(scroller.getCurrY());
			}
			postInvalidate();
		}
		super.computeScroll();
	}
}
