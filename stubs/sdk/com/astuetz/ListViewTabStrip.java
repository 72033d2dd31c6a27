// Stands in for com.astuetz.ListViewTabStrip, a tab strip (a sibling of the served
// PagerSlidingTabStrip) whose tabs are the sections of a ListView rather than pages of a ViewPager.
package com.astuetz;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * One tab per entry of setData; tab i stands for row i of the ListView given to setListView.
 * Tapping a tab scrolls the list to its row; scrolling the list by hand selects the tab of the
 * first visible row. The selected tab is underlined and drawn in the selected text colour.
 */
public class ListViewTabStrip extends HorizontalScrollView {

	private final LinearLayout tabsContainer;
	private final Paint paint = new Paint();
	private final List<String> data = new ArrayList<String>();
	private ListView listView;
	private int selected;
	private int listScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

	private int indicatorColor = 0xFF3A8FD9;
	private static final int UNDERLINE_COLOR = 0x1A000000;
	private int textColor = 0xFF666666;
	private int selectedTextColor = 0xFF3A8FD9;
	private int textSize;
	private final int indicatorHeight;
	private final int underlineHeight;
	private final int tabPadding;

	public ListViewTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFillViewport(true);
		setWillNotDraw(false);
		setHorizontalScrollBarEnabled(false);
		tabsContainer = new LinearLayout(context);
		tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		tabsContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(tabsContainer);
		indicatorHeight = dp(3);
		underlineHeight = dp(1);
		tabPadding = dp(16);
		textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics());
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
	}

	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}

	/** The tab titles, one per list row. */
	public void setData(List<String> titles) {
		data.clear();
		if (titles != null) {
			data.addAll(titles);
		}
		if (selected >= data.size()) {
			selected = 0;
		}
		tabsContainer.removeAllViews();
		for (int i = 0; i < data.size(); i++) {
			final int position = i;
			TextView tab = new TextView(getContext());
			tab.setText(data.get(i));
			tab.setGravity(Gravity.CENTER);
			tab.setSingleLine();
			tab.setPadding(tabPadding, 0, tabPadding, 0);
			tab.setFocusable(true);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					select(position);
					if (listView != null) {
						listView.setSelection(position);
					}
				}
			});
			tabsContainer.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
		}
		updateTabStyles();
	}

	public void setListView(ListView list) {
		this.listView = list;
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				listScrollState = scrollState;
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (listScrollState != SCROLL_STATE_IDLE) {
					select(firstVisibleItem - listView.getHeaderViewsCount());
				}
			}
		});
	}

	/** Text size in pixels. */
	public void setTextSize(int textSizePx) {
		this.textSize = textSizePx;
		updateTabStyles();
	}

	public void setIndicatorColor(int color) {
		this.indicatorColor = color;
		invalidate();
	}

	public void setSelectedTextColor(int color) {
		this.selectedTextColor = color;
		updateTabStyles();
	}

	private void select(int position) {
		if (position < 0 || position >= tabsContainer.getChildCount() || position == selected) {
			return;
		}
		selected = position;
		updateTabStyles();
		final View tab = tabsContainer.getChildAt(position);
		post(new Runnable() {
			@Override
			public void run() {
				smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
			}
		});
		invalidate();
	}

	private void updateTabStyles() {
		for (int i = 0; i < tabsContainer.getChildCount(); i++) {
			TextView tab = (TextView) tabsContainer.getChildAt(i);
			tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			tab.setTextColor(i == selected ? selectedTextColor : textColor);
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int height = getHeight();
		paint.setColor(UNDERLINE_COLOR);
		canvas.drawRect(0, height - underlineHeight, tabsContainer.getWidth(), height, paint);
		View tab = tabsContainer.getChildAt(selected);
		if (tab != null) {
			paint.setColor(indicatorColor);
			canvas.drawRect(tab.getLeft(), height - indicatorHeight, tab.getRight(), height, paint);
		}
	}
}
