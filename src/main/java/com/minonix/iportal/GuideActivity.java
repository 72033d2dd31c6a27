/*
 * Shows a full-screen, swipeable set of text pages, one per PAGES entry, built in code by
 * GuideAdapter rather than from layouts. The enter button shows only while the last page is
 * selected. Tapping it hands over to InitUtil's passToMainActivity.
 */
package com.minonix.iportal;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.minonix.iportal.util.InitUtil;

/**
 * 首次运行的引导页，翻到最后一页点击进入后转到主界面
 */
public class GuideActivity extends SudyActivity {

	private static final String[] PAGES = { "欢迎使用移动校园门户", "校园新闻、活动随时看", "应用中心，按需添加" };

	private TextView enterView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before setContentView, or the request throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);

		ViewPager pager = (ViewPager) findViewById(R.id.guide_pager);
		enterView = (TextView) findViewById(R.id.guide_enter);
		pager.setAdapter(new GuideAdapter());
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// With three pages, the button is visible only at position 2.
				enterView.setVisibility(position == PAGES.length - 1 ? View.VISIBLE : View.GONE);
			}
		});
		// onPageSelected does not fire for the first page, so the starting state is set here; the
		// button shows at once only when there is a single page.
		enterView.setVisibility(PAGES.length == 1 ? View.VISIBLE : View.GONE);
		enterView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new InitUtil(GuideActivity.this).passToMainActivity();
			}
		});
	}

	private class GuideAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return PAGES.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// This holds because instantiateItem returns the page view itself as the key object.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			TextView page = new TextView(GuideActivity.this);
			page.setGravity(Gravity.CENTER);
			page.setTextSize(22);
			page.setTextColor(getResources().getColor(R.color.guide_text));
			page.setText(PAGES[position]);
			container.addView(page, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Pages that leave the pager's kept range are removed, and they are rebuilt when they
			// come back.
			container.removeView((View) object);
		}
	}
}
