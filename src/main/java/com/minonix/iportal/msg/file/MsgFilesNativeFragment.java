/*
 * Shows device files in a tabbed pager, with one child MsgFileNativeFragment per category name in
 * sortNames and a tab strip above it. onCreateView builds the pager and adapter, and initData then
 * creates the children into a SparseArray keyed by tab position, which the adapter serves from. A
 * loading animation stays visible until that setup finishes.
 */
package com.minonix.iportal.msg.file;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.astuetz.PagerSlidingTabStrip;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyFragment;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.view.GifMovieView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MsgFilesNativeFragment extends SudyFragment {

	private ViewPager pager;
	private GifMovieView emptyView;
	private LinearLayout emptyLayout;
	private PagerSlidingTabStrip indicator;

	/**
	 * Keyed by tab position, from 0 to the number of names minus one; it is cleared on each
	 * onCreateView so a recreated view gets fresh children.
	 */
	private SparseArray<MsgFileNativeFragment> fragments = new SparseArray<MsgFileNativeFragment>();
	private SherlockFragmentActivity mCtx;

	private ColumnFragmentAdapter adapter;

	private List<String> data = new ArrayList<String>();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a SherlockFragmentActivity or this cast throws; mCtx is used for the
		// sp-to-pixel conversion.
		mCtx = (SherlockFragmentActivity) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public static MsgFilesNativeFragment newInstance() {
		return new MsgFilesNativeFragment();
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_msgfile_native, null);
		this.fragments.clear();

		pager = (ViewPager) view.findViewById(R.id.fragment_view_pager);

		indicator = (PagerSlidingTabStrip) view.findViewById(R.id.fragment_pager_sliding);
		dynamicAddSkinView(indicator, "pstsIndicatorColor", R.color.actionbar_bg_normal);
		dynamicAddSkinView(indicator, "pstsSelectedTextColor", R.color.actionbar_bg_normal);
		indicator.setTextSize(UICommonUtil.sp2px(mCtx, 16));

		// The child fragment manager is used because the pages are nested inside this fragment.
		adapter = new ColumnFragmentAdapter(getChildFragmentManager());
		pager.setAdapter(adapter);

		indicator.setViewPager(pager);

		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});


		emptyLayout = (LinearLayout) view.findViewById(R.id.empty_layout);
		emptyView = (GifMovieView) view.findViewById(R.id.empty_gif_view);
		emptyView.setMovieResource(R.drawable.iportal_loading);
		emptyLayout.setVisibility(View.VISIBLE);
		// If setup throws, the error is logged and the loading layout stays visible, since only
		// initData hides it.
		try {
			initData();
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		return view;
	}

	private void initData() {
		// Arrays.asList gives a fixed-size view of sortNames, so items can't be added to or
		// removed from data.
		data = Arrays.asList(sortNames);
		renderIndicator();

		emptyLayout.setVisibility(View.GONE);
		pager.setVisibility(View.VISIBLE);

	}

	/**
	 * Children are created before the notify calls, so getItem finds one for every position the
	 * adapter counts.
	 */
	private void renderIndicator() {
		for (int i = 0; i < data.size(); i++) {
			MsgFileNativeFragment fragement = MsgFileNativeFragment.newInstance(data.get(i));
			fragments.put(i, fragement);
		}
		pager.setCurrentItem(0);
		indicator.notifyDataSetChanged();
		adapter.notifyDataSetChanged();
	}

	public void onPause() {
		super.onPause();
		BusProvider.getInstance().unregister(this);
	};

	public void onResume() {
		super.onResume();
		BusProvider.getInstance().register(this);
	};

	private class ColumnFragmentAdapter extends FragmentStatePagerAdapter {
		public ColumnFragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Returns the pre-built child instead of making a new one.
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return data.get(position);
		}

		// 不在列表中的Fragment返回POSITION_NONE，使ViewPager重建它
		@Override
		public int getItemPosition(Object object) {
			int index = fragments.indexOfValue((MsgFileNativeFragment) object);
			return index == -1 ? POSITION_NONE : index;
		}
	}
	
	/**
	 * Instance field initializers run at construction, so this is set before onCreateView calls
	 * initData.
	 */
	private final String[] sortNames = {"文档","视频", "相册", "音乐","其他"};
}
