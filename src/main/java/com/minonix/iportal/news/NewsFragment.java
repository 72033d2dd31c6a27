/*
 * Shows the portal's news columns as tabs over a ViewPager, with one NewsIndexFragment page per
 * NavigationRss column. initData starts MyReadTask, which loads the columns from the local ORMLite
 * table in the background. Its onPostExecute then either renders them or calls getDataFromNet. A
 * network response is parsed, written back by MyInsertDBTask (or by MyUpdateDBTask after the user
 * confirms a system update), and each of these tasks ends by running MyReadTask again.
 * needQueryOnNet is cleared before every request so that the follow-up read renders instead of
 * fetching again, and rssColumns and fragments must stay index-aligned for the adapter.
 */
package com.minonix.iportal.news;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.astuetz.PagerSlidingTabStrip;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.TableUtils;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.OauthLoginActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyFragment;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.news.RssOption;
import com.minonix.iportal.db.rss.NavigationRss;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonProgressDialog;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.minonix.iportal.util.AlertDialogConfirmListener;
import com.minonix.iportal.util.AlertDialogUtil;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.ExitUtil;
import com.minonix.iportal.util.NetWorkHelper;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.util.constant.ConfigConstant;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.SeuActionBarView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 新闻
 *
 */
public class NewsFragment extends SudyFragment {
    /**
     * Page index to NewsIndexFragment, rebuilt by renderIndicator in the same order as rssColumns;
     * the adapter's getItem reads it and getItemPosition uses it to decide which existing pages
     * survive a refresh.
     */
    private SparseArray<Fragment> fragments = new SparseArray<Fragment>();

    private ViewPager pager;

    /**
     * Columns shown as tabs; getCount and getPageTitle read this list, and
     * MyReadTask.onPostExecute clears it at the start of every render or fetch decision.
     */
    private List<NavigationRss> rssColumns = new ArrayList<NavigationRss>();

    private SherlockFragmentActivity mCtx;

    private ColumnFragmentAdapter adapter;

    private PagerSlidingTabStrip indicator;

    // 请求网络开关 needQueryOnNet
    public boolean needQueryOnNet = true;

    // 数据库操作access
    private DBHelper dbHelper;

    /**
     * Set inside the background tasks before any query or insert; insertDB and updateDB use it
     * without checking for null.
     */
    private Dao<NavigationRss, Long> navRssDao;

    /**
     * Only assigned in MyUpdateDBTask right before updateDB runs.
     */
    private Dao<RssOption, String> rssOptionDao;

    // 无数据布局
    private GifMovieView emptyView;

    /**
     * Holds the loading or no-data animation; it is visible while loading on non-suda targets and
     * whenever no columns can be shown.
     */
    private LinearLayout emptyLayout;

    // 进度框
    private static ProgressDialog progressDialog;

    /**
     * Static reference to the instance most recently built by newInstance.
     */
    private static NewsFragment newsFragment;

    /**
     * Handle of the latest column-list request from getDataFromNet; the progress dialog's cancel
     * listener reads this static field when the dialog is cancelled.
     */
    private static RequestHandle getNewsHandler;

	private SeuActionBarView barView;
	
	//临时加入的栏目，插入到第一个位置
	private NavigationRss tempRss;
	
	/**
	 * Captured at logout time and passed to ExitUtil.exitClear.
	 */
	private long userId;

    /**
     * Blocks a second logout from starting while one is running; both onDone and onFail reset it
     * so the button works again.
     */
    private boolean isExiting = false;
	
    /**
     * Obtains the helper lazily; onDestroy closes it and sets it to null, so a later call asks
     * DBHelper.getInstance again.
     */
    private DBHelper getHelper() {
        if (dbHelper == null) {
            dbHelper = DBHelper.getInstance(mCtx);
        }
        return dbHelper;
    }

    /**
     * Besides returning the new fragment, this also stores it in the static newsFragment field.
     */
    public static NewsFragment newInstance() {
        newsFragment = new NewsFragment();
        return newsFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a SherlockFragmentActivity, otherwise this cast throws
        // ClassCastException.
        mCtx = (SherlockFragmentActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    /**
     * When logged in, logs out through ExitUtil and rebuilds the bar and the columns afterwards;
     * when logged out, opens OauthLoginActivity with request code 3002, which onActivityResult
     * handles by reloading.
     */
    private View.OnClickListener leftListener = new View.OnClickListener() {

    	@Override
    	public void onClick(View arg0) {
    		if(MainActivity.isLogin){
    			//退出登录完毕之后，重置标题栏并重新加载数据
                if (!isExiting) {

                    // Set before the asynchronous logout starts, so repeated taps are ignored
                    // until a callback arrives.
                    isExiting = true;
                    ExitUtil exitUtil = new ExitUtil(mCtx);
                    exitUtil.setExitDoneListener(new ExitUtil.ExitDoneListener() {

                        // After logout the action bar is rebuilt so the left label is read again,
                        // and the network fetch flag is re-enabled so the guest column list can be
                        // requested.
                        @Override
                        public void onDone() {
                            isExiting = false;
                            //重置标题栏
                            initActionBar();
                            //重新加载新闻中心栏目列表
                            needQueryOnNet = true;
                            try {
                                // initData declares Exception; any failure is only logged so the
                                // logout callback completes.
                                initData();
                            } catch (Exception e) {
                                e.printStackTrace();
                                SeuLogUtil.error(e);
                            }
                        }

                        @Override
                        public void onFail() {
                            isExiting = false;
                        }

                    });

                    // The id is read before exitClear so the cleared data belongs to the account
                    // being logged out.
                    userId = SeuMobileUtil.getCurrentUserId();
                    exitUtil.exitClear(userId);
                }
    		}else{
    			Intent intent = new Intent(mCtx,OauthLoginActivity.class);
    			startActivityForResult(intent,3002);
    		}
    	}
    	
    };
    
    /**
     * Opens article search; initActionBar attaches it only when search is enabled for this client.
     */
    private View.OnClickListener rightLisrener = new View.OnClickListener() {

    	@Override
    	public void onClick(View view) {
    		Intent intent = new Intent(mCtx,NewsArticleSearchActivity.class);
            startActivity(intent);
    	}
    };
    
    /**
     * Builds the custom two-sided action bar; it is called from onCreateView and again after
     * logout, so it sets up every view and listener from scratch each time.
     */
    private void initActionBar() {
        /****************** actionBar start ***********************/
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setCustomView(R.layout.actionbar_common_two);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
        actionBar.show();
        
        View view = actionBar.getCustomView();
        RelativeLayout action_common_two = (RelativeLayout) view.findViewById(R.id.action_common_two);
        dynamicAddSkinView(action_common_two, "background", R.color.actionbar_bg_normal);
        
        //左部
        LinearLayout leftActionBar =(LinearLayout)view.findViewById(R.id.left_actionbar_base);
		ImageView iv = (ImageView) view.findViewById(R.id.leftFun_actionbar_base);
		// The left icon is hidden so only the text label occupies the left side.
		iv.setVisibility(View.GONE);
		dynamicAddSkinView(leftActionBar, "background", R.drawable.app_bg);
        //中部
		TextView centerText = (TextView)view.findViewById(R.id.title_actionbar_base);
		centerText.setText(this.getResources().getString(R.string.shtvu_news));
		
        //左部文字与右部图标
		TextView leftView =(TextView)view.findViewById(R.id.left_actionbar_text_base);
		GifMovieView gifMovieView = (GifMovieView) view.findViewById(R.id.right_actionbar_icon_base);
		// The login and logout label gets its text and listener only when IndexBarType is NotNeed;
		// for other settings no listener is attached to the left text here.
		if(Urls.IndexBarType == ConfigConstant.IndexBarType_NotNeed){
			if(MainActivity.isLogin){
				leftView.setText("登出");
				leftView.setOnClickListener(leftListener);
			}else{
				leftView.setText("登录");
				leftView.setOnClickListener(leftListener);
			}
		}
		
		/**
		 * 快速搜索功能
		 */
		if(Urls.TargetType == ConfigConstant.ClientType_Inner49 || Urls.TargetType == ConfigConstant.ClientType_zju || Urls.NewsSearch == ConfigConstant.NewsSearch_Need){
			// Search is turned on for the Inner49 and zju client types, or whenever NewsSearch
			// requests it; otherwise the right side gets no listener and the icon's visibility is
			// left unchanged.
			LinearLayout rightActionBar =(LinearLayout)view.findViewById(R.id.right_actionbar_base);
			rightActionBar.setOnClickListener(rightLisrener);
			dynamicAddSkinView(rightActionBar, "background", R.drawable.app_bg);
			gifMovieView.setVisibility(View.VISIBLE);
			gifMovieView.setImageDrawable(this.getResources().getDrawable(R.drawable.search));	
		}
		// This theme branch runs after the search block, so red_search replaces the search icon.
		// Setting the drawable here does not make the icon visible; only the search branch does
		// that.
		if(SettingManager.getInitBarNum(activity) == ConfigConstant.DifferentThemeNum_IsSuda){
			action_common_two.setBackgroundColor(getResources().getColor(R.color.suda_bg));
			leftActionBar.setBackgroundColor(getResources().getColor(R.color.suda_bg));
			centerText.setTextColor(getResources().getColor(R.color.actionbar_bg_normal));
			leftView.setTextColor(getResources().getColor(R.color.actionbar_bg_normal));
			// Looked up again because the earlier rightActionBar variable is local to the search
			// block.
			LinearLayout rightActionBar =(LinearLayout)view.findViewById(R.id.right_actionbar_base);
			rightActionBar.setBackgroundColor(getResources().getColor(R.color.suda_bg));
			gifMovieView.setImageDrawable(this.getResources().getDrawable(R.drawable.red_search));
		}
        /*************actionBar end *****************************/  
    }
    

    /**
     * Builds the pager and tabs, shows a loading state, wires the column-manager button and starts
     * the first load through initData.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.main_fragment_news, null);
        // A recreated view starts with no pages; renderIndicator refills the array once columns
        // are read.
        fragments.clear();
		// An optional column passed by the host intent; renderIndicator removes the extra after
		// using it, so a later view recreation reads null here.
		tempRss = (NavigationRss) mCtx.getIntent().getSerializableExtra("tempRss");

        pager = (ViewPager) view.findViewById(R.id.fragment_view_pager);
        indicator = (PagerSlidingTabStrip) view.findViewById(R.id.fragment_pager_sliding);
        dynamicAddSkinView(indicator, "pstsIndicatorColor", R.color.actionbar_bg_normal);
        dynamicAddSkinView(indicator, "pstsSelectedTextColor", R.color.actionbar_bg_normal);
        indicator.setTextSize(UICommonUtil.sp2px(mCtx, 16));
        // The child fragment manager makes the column pages belong to this fragment rather than to
        // the activity.
        adapter = new ColumnFragmentAdapter(getChildFragmentManager());
        pager.setAdapter(adapter);
        indicator.setViewPager(pager);
        indicator.setOnPageChangeListener(pageChangeListener);

        initActionBar();

        emptyLayout = (LinearLayout) view.findViewById(R.id.empty_layout);
        emptyView = (GifMovieView) view.findViewById(R.id.empty_gif_view);
        
        // The suda target shows a progress dialog, while the others show the loading animation
        // inside emptyLayout; in both cases MyReadTask hides it once columns are rendered.
        if (Urls.TargetType == ConfigConstant.ClientType_suda) {
            progressDialog = CommonProgressDialog.createCommonProgressDialog(activity,
                    progressDialog, "正在加载...", getNewsHandler);
            // The listener reads getNewsHandler when the dialog is cancelled rather than when it
            // was created, so it reaches the request started later by getDataFromNet.
            progressDialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    if (getNewsHandler != null) {
                        getNewsHandler.cancel(true);
                    }
                }

            });
        } else {
            
            emptyView.setMovieResource(R.drawable.iportal_loading);
            emptyLayout.setVisibility(View.VISIBLE);
        }

        ImageView iv = (ImageView) view.findViewById(R.id.fragment_select_column);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            //打开频道管理页面
            public void onClick(View v) {
                // Managing columns requires login; a guest is sent to the login screen instead of
                // the editor.
                if (MainActivity.isLogin) {
                    Intent intent = new Intent(mCtx, RssColumnEditActivity.class);
                    startActivityForResult(intent, 2002);
                    mCtx.overridePendingTransition(R.anim.push_bottom_in, R.anim.hold);
                } else {
                    SeuMobileUtil.startLoginActivityForResult(NewsFragment.this);
                }
            }

        });

        // Only NaviShowType 1 shows the column-manager button.
        if (Urls.NaviShowType == 1) {
            // 显示
            iv.setVisibility(View.VISIBLE);
        } else {
            iv.setVisibility(View.GONE);
        }

        try {
            initData();
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled, so a cancelled editor or login leaves the current columns as
        // they are.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 2002) {
                // 频道管理返回后重新加载栏目
                try {
                    // The editor's static refresh flag is cleared because the reload happens right
                    // here.
                    RssColumnEditActivity.needRefresh = false;
                    needQueryOnNet = true;
                    // Both lists are emptied before notifying, so the adapter reports zero pages
                    // and getItemPosition returns POSITION_NONE for every old page. Reattaching
                    // the adapter and rebinding the strip then drops the old tabs before initData
                    // loads the new list.
                    fragments.clear();
                    rssColumns.clear();
                    adapter.notifyDataSetChanged();
                    // 栏目重新加载前不参与布局：空的adapter布局时PagerSlidingTabStrip会空指针
                    pager.setVisibility(View.GONE);
                    pager.setAdapter(adapter);
                    indicator.setViewPager(pager);
                    indicator.notifyDataSetChanged();
                    initData();
                } catch (Exception e) {
                    e.printStackTrace();
                    SeuLogUtil.error(e);
                }
            }else if(requestCode == 3002){
            	//登录成功之后，重新加载栏目
            	needQueryOnNet = true;
            	// Re-enabling the network flag alone does not force a fetch: MyReadTask still uses
            	// the stored columns if the last fetch is under ten minutes old and the table is
            	// not empty.
            	try {
                    initData();
                } catch (Exception e) {
                    e.printStackTrace();
                    SeuLogUtil.error(e);
                }
            	
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    // 初始化加载数据库的数据
    private void initData() throws Exception {
        // From API 16 each load gets its own cached thread pool, so reads do not queue behind
        // other tasks on AsyncTask's default executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            new MyReadTask().executeOnExecutor(Executors.newCachedThreadPool());
        }else{
            new MyReadTask().execute();
        }
    }

    public NewsFragment() {
        super();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /*
     * 渲染适配器
     */
    private void renderIndicator() {
    	// index is the page selected at the end. Example: with columns A, B, C and a tempRss
    	// matching B by columnId and siteId, the loop stops at 1. With no match it counts to 3, is
    	// reset to 0, and tempRss is inserted first, giving T, A, B, C.
    	int index = 0;
    	if(tempRss != null){
    		boolean isInList = false;
    		for(NavigationRss rss : rssColumns){
            	if(rss.getColumnId() == tempRss.getColumnId() && rss.getSiteId() == tempRss.getSiteId()){
            		isInList = true;
            		break;
            	}
            	index ++;
            }
            if(!isInList){
            	index = 0;
            	rssColumns.add(0,tempRss);
            }
            // Only the intent extra is removed; the tempRss field stays set for this view, so each
            // later render inserts it at the front again when the freshly read list lacks it.
            mCtx.getIntent().removeExtra("tempRss");
    	}
    	
        // A new page fragment is created for every column on each render; the old instances then
        // fall out of fragments, and getItemPosition reports them as POSITION_NONE so the pager
        // rebuilds its pages.
        fragments.clear();
        for (int i = 0; i < rssColumns.size(); i++) {
            NewsIndexFragment fragement = NewsIndexFragment.newInstance(
                    rssColumns.get(i).getSiteId(), rssColumns.get(i)
                    .getColumnId(),rssColumns.get(i).getLinkUrl());
            fragments.put(i, fragement);
        }
        indicator.notifyDataSetChanged();
        adapter.notifyDataSetChanged();
        // Selects the temporary column's page, or the first page when there is none.
        pager.setCurrentItem(index);
    }

    /**
     * Serves the pages prebuilt by renderIndicator instead of creating them in getItem, and takes
     * the tab titles from rssColumns.
     */
    private class ColumnFragmentAdapter extends FragmentStatePagerAdapter {

        public ColumnFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        public int getCount() {
            // The count comes from rssColumns, so both lists must be replaced together.
            return rssColumns.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return rssColumns.get(position).getName();
        }

        /**
         * 不在列表中的fragment返回POSITION_NONE，使Viewpager重新创建页面
         */
        @Override
        public int getItemPosition(Object object) {
            // SparseArray.indexOfValue compares by reference. The keys are 0..n-1 as put by
            // renderIndicator, so the index equals the page position: a fragment at key 1 returns
            // 1, while a fragment from an earlier render returns -1 and becomes POSITION_NONE.
            int index = fragments.indexOfValue((Fragment) object);
            if (index == -1) {
                index = POSITION_NONE;
            }
            return index;
        }
    }

    /**
     * All three callbacks are empty, so page changes trigger no extra work.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int position) {
        }

    };

    /*
     * 从网络读取栏目列表信息
     */
    private void getDataFromNet() {
        // Guests get the system column list and logged-in users their own subscriptions.
        String url = Urls.GetSysNavigationRss_URL;
        if (MainActivity.isLogin) {
            url = Urls.GetNavigationRss_URL;
        }
        // 设置不可重复请求网络
        needQueryOnNet = false;

        RequestParams params = new RequestParams();
        params.setNeedLogin(MainActivity.isLogin);

        getNewsHandler = SeuHttpClient.getClient().get(url,
                params, new SudyJsonHttpResponseHandler() {

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                          JSONObject errorResponse) {
                        // On failure the stored columns are read again; because the flag is
                        // already false, that read renders whatever the table holds.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                            new MyReadTask().executeOnExecutor(Executors.newCachedThreadPool());
                        }else{
                            new MyReadTask().execute();
                        }
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    	//设置缓存时间
                		PreferenceUtil.getInstance(mCtx).saveCacheUser(SeuMobileUtil.Navigation_Rss_Column_Time, System.currentTimeMillis());
                		
                        // The cache time above is saved for any successful HTTP response, even
                        // when the result field is not "1", which makes MyReadTask skip the
                        // network for ten minutes when the table still has rows.
                        if (response != null) {
                            try {
                                // Only result "1" is treated as success; any other value shows the
                                // no-data state.
                                if (response.getString("result").equals("1")) {
                                    JSONObject jsonData = response.getJSONObject("data");
                                    // 系统订阅的更新状况，0没有更新，1有更新
                                    String ifSysUpdate = jsonData.getString("update");

                                    List<NavigationRss> rsss = new ArrayList<NavigationRss>();

                                    JSONArray data = jsonData.getJSONArray("subs");
                                    for (int i = 0; i < data.length(); i++) {
                                        NavigationRss c = new NavigationRss();
                                        JSONObject object = data.getJSONObject(i);
                                        // Empty entries are skipped instead of producing blank
                                        // columns.
                                        if (object != null && object.length() != 0) {
                                            c.setId(object.getLong("id"));
                                            c.setName(object
                                                    .getString("columnName"));
                                            // type and sort arrive as strings; a non-numeric value
                                            // throws NumberFormatException, which is caught below
                                            // and leads to a read of the stored columns.
                                            c.setQueryType(Integer
                                                    .parseInt(object
                                                            .getString(
                                                                    "type")
                                                            .toString()));
                                            c.setColumnId(object
                                                    .getLong("columnId"));
                                            c.setSiteId(object
                                                    .getLong("siteId"));
                                            c.setSort(Integer
                                                    .parseInt(object
                                                            .getString(
                                                                    "sort")
                                                            .toString()));

                                            if (object.has("linkUrl")) {
                                                c.setLinkUrl(object
                                                        .getString("linkUrl"));
                                            }
                                            rsss.add(c);
                                        }
                                    }

                                    // 将数据插入数据库
                                    new MyInsertDBTask().execute(rsss);

                                    // The insert task has already started, so this prompt appears
                                    // while the table is being rewritten; confirming replaces it
                                    // again through updateDataFromNet.
                                    if (ifSysUpdate.equals("1")) {
                                        // 弹出订阅有更新的通知，确定是否更新
                                        AlertDialogUtil.confirm(activity,
                                                new AlertDialogConfirmListener() {

                                                    @Override
                                                    public void onConfirm() {
                                                        updateDataFromNet();

                                                    }

                                                }, "系统订阅有更新，是否立即同步？");
                                    }
                                } else {
                                    // No database read happens on this path: the pager is hidden
                                    // and the no-data animation is shown, and the server's reason
                                    // is logged.
                                    emptyLayout.setVisibility(View.VISIBLE);
                                    emptyView.setMovieResource(R.drawable.no_data);
                                    cancleDialogProgress();
                                    pager.setVisibility(View.GONE);
                                    SeuLogUtil.error(TAG, response.getString("reason"));
                                }
                            } catch (JSONException | NumberFormatException e) {
                                SeuLogUtil.error(e);
                                // as on a failed request, the stored columns are shown
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                                    new MyReadTask().executeOnExecutor(Executors.newCachedThreadPool());
                                }else{
                                    new MyReadTask().execute();
                                }
                            }
                        }
                        super.onSuccess(statusCode, headers, response);
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }

                }
        );

    }

    /*
     * 从网络更新栏目列表信息，获取最新的订阅的关系
     */
    private void updateDataFromNet() {
        // This update request always requires login, unlike getDataFromNet, which follows the
        // login state.
        String url = Urls.UpdateSysRssColumns_URL;
        needQueryOnNet = false;

        RequestParams params = new RequestParams();
        params.setNeedLogin(true);

        SeuHttpClient.getClient().get(url, params, new SudyJsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response != null) {
                    try {
                        if (response.getString("result").equals("1")) {
                            JSONObject jsonData = response.getJSONObject("data");

                            // Entries in navigate become NavigationRss rows, and entries in subs
                            // become RssOption rows below.
                            JSONArray dataNav = jsonData.getJSONArray("navigate");
                            List<NavigationRss> navv = new ArrayList<NavigationRss>();
                            for (int i = 0; i < dataNav.length(); i++) {
                                NavigationRss nav = new NavigationRss();
                                JSONObject object = dataNav.getJSONObject(i);
                                if (object != null && object.length() != 0) {
                                    nav.setId(object.getLong("id"));
                                    nav.setName(object.getString("name"));
                                    nav.setIconUrl(object.getString("iconUrl"));
                                    nav.setQueryType(Integer.parseInt(object.getString("type").toString()));
                                    nav.setColumnId(object.getLong("columnId"));
                                    nav.setSiteId(object.getLong("siteId"));
                                    nav.setSort(Integer.parseInt(object.getString("sort").toString()));

                                    if (object.has("linkUrl")) {
                                        nav.setLinkUrl(object.getString("linkUrl"));
                                    }
                                    navv.add(nav);
                                }
                            }

                            JSONArray dataopp = jsonData.getJSONArray("subs");
                            List<RssOption> opp = new ArrayList<RssOption>();
                            for (int i = 0; i < dataopp.length(); i++) {
                                RssOption op = new RssOption();
                                JSONObject object = dataopp.getJSONObject(i);
                                if (object != null && object.length() != 0) {
                                    // The key combines id and type, for example id 12 with type
                                    // "2" gives "12,2", so the same id with different types gives
                                    // separate rows.
                                    op.setId(object.getLong("id") + ","
                                            + object.getString("type"));
                                    op.setColumnName(object
                                            .getString("name"));
                                    op.setColumnType(Integer.parseInt(object
                                            .getString("type").toString()));
                                    op.setColumnId(object
                                            .getLong("columnId"));
                                    op.setSiteId(object.getLong("siteId"));
                                    opp.add(op);
                                }
                            }

                            // 将数据插入数据库
                            new MyUpdateDBTask().execute(navv, opp);

                        } else {
                            // A rejected update is only logged; the tables and the display stay as
                            // they are.
                            SeuLogUtil.error(getActivity().getClass().getName(), response.getString("reason"));
                        }
                    } catch (JSONException | NumberFormatException e) {
                        // A parse error is only logged; nothing is written and no reload follows.
                        SeuLogUtil.error(e);
                    }
                }
                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }

        });
    }


    /*
     * 将数据插入到数据库
     */
    private void insertDB(final List<NavigationRss> navv) throws Exception {

        // All inserts run inside ORMLite's batch mode for the DAO; the table was already cleared
        // by the caller, so these rows fully replace it.
        navRssDao.callBatchTasks(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                for (NavigationRss n : navv) {
                    navRssDao.create(n);
                }
                return null;
            }
        });

    }

    /*
     * 更新相应的数据到数据库
     */
    private void updateDB(final List<NavigationRss> navv, final List<RssOption> opp)
            throws Exception {

        // Columns are written first, in one batch, and the subscription options in a second,
        // separate batch.
        navRssDao.callBatchTasks(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                for (NavigationRss n : navv) {
                    navRssDao.create(n);
                }
                return null;
            }
        });

        rssOptionDao.callBatchTasks(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                for (RssOption o : opp) {
                    rssOptionDao.create(o);
                }
                return null;
            }
        });
    }

    /*
     * 读取栏目信息
     */
    class MyReadTask extends AsyncTask<Object, Integer, List<NavigationRss>> {
        @Override
        protected List<NavigationRss> doInBackground(Object... params) {
            // Starts empty, so a failed query still returns a list and onPostExecute never
            // receives null.
            List<NavigationRss> rsss = new ArrayList<NavigationRss>();
            try {
            	navRssDao = getHelper().getNavRssDao();

                QueryBuilder<NavigationRss, Long> builder1 = navRssDao.queryBuilder();
                // Rows with queryType "1" come first in database order, then all others ordered by
                // sort ascending; id 0 rows are excluded from both. Example: (type 1, sort 5),
                // (type 2, sort 3), (type 2, sort 1) are shown in the order sort 5, sort 1, sort
                // 3.
                rsss = builder1.where().eq("queryType", "1").and().ne("id", 0).query();

                QueryBuilder<NavigationRss, Long> builder2 = navRssDao.queryBuilder();
                builder2.orderBy("sort", true);
                List<NavigationRss> rss2 = builder2.where().ne("queryType", "1").and().ne("id", 0).query();

                rsss.addAll(rss2);
            } catch (Exception e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
            return rsss;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(List<NavigationRss> result) {
        	//获取栏目上次更新时间
    		long lastTime = PreferenceUtil.getInstance(mCtx).queryCacheUserLong(SeuMobileUtil.Navigation_Rss_Column_Time);
        	
        	//需要时从网络请求，否则直接使用数据库中的数据
        	rssColumns.clear();
        	
            // Fetch only when allowed, online, and the data is stale or missing. Example: with the
            // flag set, a network connection, a fetch three minutes ago and four stored rows, the
            // stored rows are shown; with an empty table the fetch happens even though the last
            // one was recent.
            if (needQueryOnNet && NetWorkHelper.isNetworkAvailable(mCtx) && (!DateUtil.isInTenMinutes(lastTime) || result.size() == 0) ) {
            	// rssColumns stays empty here; the display waits for the insert-then-read chain
            	// that the response starts.
            	getDataFromNet();
            } else {
            	rssColumns.addAll(result);
                // tempRss lets a single temporary column render even when the table is empty.
                if (rssColumns != null && (rssColumns.size() > 0 || tempRss != null)) {
                    renderIndicator();
                    emptyLayout.setVisibility(View.GONE);
                    cancleDialogProgress();
                    pager.setVisibility(View.VISIBLE);
                } else {
                    // renderIndicator is still called on an empty list so that the tabs and pages
                    // drop the old columns. fragments is then cleared, and the empty state is shown.
                    renderIndicator();
                    fragments.clear();
                    emptyLayout.setVisibility(View.VISIBLE);
                    cancleDialogProgress();
                    emptyView.setMovieResource(R.drawable.no_data);
                    pager.setVisibility(View.GONE);
                    super.onPostExecute(result);
                }
            }

        }
    }

    /*
     * 数据插入到数据库
     */
    class MyInsertDBTask extends AsyncTask<Object, Integer, List<NavigationRss>> {
        @Override
        protected List<NavigationRss> doInBackground(Object... params) {

            // 删除原数据
            List<NavigationRss> navv = (List<NavigationRss>) params[0];
            try {
                // The table is cleared before inserting, so if the insert fails the follow-up read
                // finds no rows and shows the no-data state.
                TableUtils.clearTable(getHelper().getConnectionSource(),
                        NavigationRss.class);

                navRssDao = getHelper().getNavRssDao();

                insertDB(navv);

            } catch (Exception e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
            // The list is returned whether or not the insert succeeded; onPostExecute does not use
            // it.
            return navv;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(List<NavigationRss> result) {
            // Reads the freshly written rows to display them; needQueryOnNet is false by now, so
            // no new request is made.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                new MyReadTask().executeOnExecutor(Executors.newCachedThreadPool());
            }else{
                new MyReadTask().execute();
            }
            super.onPostExecute(result);
        }
    }

    /*
     * 更新数据
     */
    class MyUpdateDBTask extends AsyncTask<Object, Integer, String> {
        @Override
        protected String doInBackground(Object... params) {

            // 删除原数据
            List<NavigationRss> navv = (List<NavigationRss>) params[0];
            List<RssOption> opp = (List<RssOption>) params[1];
            try {
                TableUtils.clearTable(getHelper().getConnectionSource(),
                        NavigationRss.class);

                navRssDao = getHelper().getNavRssDao();

                // Both tables are cleared before either one is written back by updateDB.
                TableUtils.clearTable(getHelper().getConnectionSource(),
                        RssOption.class);

                rssOptionDao = getHelper().getRssOptionDao();

                updateDB(navv, opp);

            } catch (Exception e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {
            // Displays the rewritten columns through a new read.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                new MyReadTask().executeOnExecutor(Executors.newCachedThreadPool());
            }else{
                new MyReadTask().execute();
            }
            super.onPostExecute(result);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closing and nulling the helper makes getHelper fetch it again if this fragment is used
        // later.
        if (dbHelper != null) {
            dbHelper.close();
            dbHelper = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /*
     * 取消dialog
     */
    private void cancleDialogProgress() {
        // Non-suda targets may never create the dialog, so null is checked, and only a dialog that
        // is still showing gets dismissed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

}
