/*
 * Shows one column's news as a paged list, or as a web page when a link URL is given. Each load
 * cycle runs MyReadArticleTask to read a page of cached articles from the local database. It then
 * either renders that page or, when the cache is short or stale and the network is up, calls
 * getArticleDataFromNet. A successful response is written to the database by
 * MyInsertArticleDBTask, which starts another read; hasQueryOnNet makes that second read render
 * instead of fetching again. The fields rowId, isRefresh and the two in-progress flags are shared
 * state across these steps, and render is where each cycle ends.
 */
package com.minonix.iportal.news;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyFragment;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.news.Article;
import com.minonix.iportal.db.rss.NavigationRss;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonProgressDialog;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.NetWorkHelper;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.SeuWebView;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.util.constant.ConfigConstant;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.NewsListView;
import com.minonix.iportal.view.xlistview.XListView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsIndexFragment extends SudyFragment implements XListView.IXListViewListener {

	/**
	 * Set only through newInstance; together they key the server request, the cached article rows,
	 * the NavigationRss row and the preference keys.
	 */
	private long siteId;
	private long columnId;

	private DisplayImageOptions options;

	private SherlockFragmentActivity mCtx;

	private DBHelper dbHelper;

	private Dao<Article, Long> articleDao;

	/**
	 * The adapter is built on this same list, and later code only clears and appends to it, so
	 * notifyDataSetChanged sees the changes. When present, its first element is a String holding
	 * the top-picture JSON array, and Article objects follow it.
	 */
	private List<Object> data = new ArrayList<Object>();

	private IndexNewsAdapter adapter;

	private NewsListView listview;

	private GifMovieView emptyView;

	/**
	 * Default label, used when no refresh time has been stored for this column.
	 */
	private String lastRefershTime = "刚刚";

	/**
	 * Set when a network request starts in the current cycle; the read that follows the insert
	 * sees it and renders instead of fetching again.
	 */
	private boolean hasQueryOnNet = false;

	/**
	 * Paging cursor: the read query takes rows whose rowId is greater than this, and it is also
	 * sent to the server. The value 0 means first page and makes the read rebuild the top-picture
	 * entry.
	 */
	private long rowId = 0;

	/**
	 * True for the first load and pull-to-refresh. The insert task then deletes the column's
	 * cached rows first, and render stores a new refresh time.
	 */
	private boolean isRefresh = true;

	/**
	 * Static, so the cancel listener aborts the last request started by any instance.
	 */
	private static RequestHandle getIndexNewHandler;

	private static ProgressDialog progressDialog;

	/**
	 * Together with isLoadingMore, this ignores repeated refresh or load-more gestures until
	 * render clears both flags.
	 */
	private boolean isRefreshing = false;

	private boolean isLoadingMore = false;

	private String linkUrl;

	private SeuWebView webView;

	/**
	 * Created lazily; onDestroy closes it and sets it to null, so a later call fetches the
	 * instance again.
	 */
	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(mCtx);
		}
		return dbHelper;
	}

	public static NewsIndexFragment newInstance(long siteId, long currentColumnId, String linkUrl) {
		NewsIndexFragment f = new NewsIndexFragment();
		f.siteId = siteId;
		f.columnId = currentColumnId;
		f.data = new ArrayList<Object>();
		f.linkUrl = linkUrl;
		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mCtx = (SherlockFragmentActivity) activity;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Placeholder image while loading and on failure, cached in memory and on disk.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.imgload_news).showImageOnFail(R.drawable.imgload_news)
				.cacheInMemory(true).cacheOnDisk(true).displayer(new SimpleBitmapDisplayer()).build();
		data = new ArrayList<Object>();
	}

	private void initData() throws Exception {
		new MyReadArticleTask().execute();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_index_news, null);
		listview = (NewsListView) view.findViewById(R.id.listview_index_news2);
		webView = (SeuWebView) view.findViewById(R.id.news_index_webview);
		// With a non-empty link the web view replaces the list, but the list is still set up and
		// its data still loaded.
		if (linkUrl != null && linkUrl.length() > 0) {
			webView.loadUrl(linkUrl);
			webView.setVisibility(View.VISIBLE);
			listview.setVisibility(View.GONE);
		}
		listview.setPullLoadEnable(true);
		listview.setXListViewListener(this);
		// A stored value of "0" is treated as never refreshed.
		lastRefershTime = PreferenceUtil.getInstance(mCtx).queryCacheSysString(SettingManager.RefershArticleKey + columnId);
		if (lastRefershTime.equals("0")) {
			lastRefershTime = "刚刚";
		} else {
			lastRefershTime = DateUtil.getDateStr(lastRefershTime);
		}
		// A fresh list per view, shared by the new adapter and the tasks.
		data = new ArrayList<Object>();
		adapter = new IndexNewsAdapter(mCtx, data, options, siteId, columnId);
		hasQueryOnNet = false;
		// Starting from cursor 0 makes the first read load page one and clear the list.
		rowId = 0;
		try {
			initData();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		// Only this client type gets a progress dialog; cancelling it aborts the pending request.
		if (Urls.TargetType == ConfigConstant.ClientType_suda) {
			progressDialog = CommonProgressDialog.createCommonProgressDialog(activity, progressDialog, "正在加载...", getIndexNewHandler);

			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (getIndexNewHandler != null) {
						getIndexNewHandler.cancel(true);
					}
				}
			});
			emptyView = SeuUtil.setListEmptyView(mCtx, listview, R.drawable.bg_gif_white);
		} else {
			emptyView = SeuUtil.setListEmptyView(mCtx, listview, R.drawable.iportal_loading);
		}
		return view;
	}

	private AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Position 0 is a row before the data, so the data index is position - 1. The
			// top-picture string is not an Article and is ignored.
			if (position != 0) {
				if (data.get(position - 1) instanceof Article) {
					Article a = (Article) data.get(position - 1);
					Intent i = new Intent(mCtx, ArticleDetailNoExtraActivity.class);
					i.putExtra("articleId", a.getId());
					i.putExtra("siteId", siteId);
					i.putExtra("articleUrl", a.getArticleUrl());
					i.putExtra("articleTitle", a.getTitle());
					i.putExtra("commentNeedConfirm", a.getCommentNeedConfirm());
					i.putExtra("commentState", a.getCommentState());
					startActivity(i);
				}
			}
		}

	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter was created in onCreateView, so it exists by this point.
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(itemListener);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		// Image loading is paused while the fragment is not in the foreground and resumed here.
		ImageLoader.getInstance().resume();
		super.onResume();
	}

	@Override
	public void onPause() {
		ImageLoader.getInstance().pause();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		if (dbHelper != null) {
			dbHelper.close();
			dbHelper = null;
		}
		super.onDestroy();
	}

	private void onLoad() {
		listview.stopRefresh();
		listview.stopLoadMore();
	}

	@Override
	public void onRefresh() {
		if (!isRefreshing) {
			isRefreshing = true;
			isRefresh = true;
			rowId = 0;
			hasQueryOnNet = false;
			getArticleDataFromNet();
		}
	}

	@Override
	public void onLoadMore() {
		if (!isLoadingMore) {
			isLoadingMore = true;
			isRefresh = false;
			hasQueryOnNet = false;
			new MyReadArticleTask().execute();
		}
	}

	private void getArticleDataFromNet() {
		hasQueryOnNet = true;
		RequestParams params = new RequestParams();
		params.put("siteId", "" + siteId);
		params.put("columnId", "" + columnId);
		params.put("rowId", rowId);
		// Example: with cursor 0 the server is asked for the first pageSize articles of this site
		// and column.
		params.put("pageSize", "" + SettingManager.PageSize);
		getIndexNewHandler = SeuHttpClient.getClient().post(Urls.ArticlesByColumnId_URL, params, new SudyJsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// Stored on any success response, before parsing, so the freshness check in the
				// read task counts from here even when result is not "1".
				PreferenceUtil.getInstance(mCtx).saveCacheUser("NewsIndexFragment_" + siteId + "_" + columnId, System.currentTimeMillis());
				if (response != null) {
					try {
						String result = response.getString("result");
						if (result.equals("1")) {
							JSONObject data = response.getJSONObject("data");
							// The "pics" array is kept as raw JSON text on the column's
							// NavigationRss row. An existing row is updated; otherwise a new one
							// is saved.
							JSONArray topArray = data.getJSONArray("pics");
							try {
								Dao<NavigationRss, Long> navRssDao = getHelper().getNavRssDao();
								NavigationRss rss = navRssDao.queryBuilder().where().eq("siteId", siteId).and().eq("columnId", columnId)
										.queryForFirst();
								if (rss != null) {
									rss.setTopArticles(topArray.toString());
									navRssDao.update(rss);
								} else {
									rss = new NavigationRss();
									rss.setId(0);
									rss.setColumnId(columnId);
									rss.setSiteId(siteId);
									rss.setTopArticles(topArray.toString());
									rss.setName("");
									navRssDao.createOrUpdate(rss);
								}
							} catch (SQLException e) {
								e.printStackTrace();
								SeuLogUtil.error(e);
							}

							JSONArray articleArray = data.getJSONArray("articles");
							List<Article> articles = new ArrayList<Article>();
							for (int i = 0; i < articleArray.length(); i++) {
								Article article = new Article();
								JSONObject object = articleArray.getJSONObject(i);
								// Numeric fields arrive as strings and are parsed directly. A
								// missing or non-numeric value throws, which the outer catch logs;
								// the whole page is dropped and the cached rows are shown.
								article.setId(Long.parseLong(object.getString("id")));
								article.setArticleUrl(object.getString("articleUrl"));
								article.setCommentCount(Integer.parseInt(object.getString("commentCount")));
								article.setFrom(object.getString("from"));
								article.setIconUrls(object.getString("iconUrls"));
								String titleOld = object.getString("title");
								String title = new SeuMobileUtil().escapeCharacter(titleOld);
								article.setTitle(title);
								// "isSpecialTopic" is optional; only the value "1" marks a special
								// topic.
								article.setSpecialTopic(object.has("isSpecialTopic")
										&& object.getString("isSpecialTopic").equals("1"));
								article.setPublishTimestamp(Long.parseLong(object.getString("publishTimestamp")));
								article.setColumnId(columnId);
								article.setSiteId(siteId);
								article.setRowId(Long.parseLong(object.getString("rowId")));
								// Both comment flags default to 0 when the server omits them.
								article.setCommentState(object.has("commentState") == true ? object.getInt("commentState") : 0);
								article.setCommentNeedConfirm(object.has("isNeedConfirm") == true ? object.getInt("isNeedConfirm") : 0);
								if (object.has("dateFormat")) {
									article.setDateFormat(object.getString("dateFormat"));
								} else {
									article.setDateFormat("yyyy-MM-dd HH:mm");
								}
								// 把iconUrls的string改为list
								String iconUrlArray = article.getIconUrls();
								// iconUrls is expected to be JSON array text. If it is not, the
								// list stays empty but the article is still kept.
								try {
									JSONArray array = new JSONArray(iconUrlArray);
									for (int h = 0; h < array.length(); h++) {
										article.getIconUrlList().add(array.get(h).toString());
									}
								} catch (JSONException e) {
									e.printStackTrace();
									SeuLogUtil.error(e);
								}
								articles.add(article);
							}
							// The dialog is closed before storing. The insert task then starts the
							// read that renders.
							cancleDialogProgress();
							new MyInsertArticleDBTask().execute(articles);
						} else {
							// Both client types show the no-data image, but only the dialog client
							// has a dialog to close.
							if (Urls.TargetType == ConfigConstant.ClientType_suda) {
								emptyView.setMovieResource(R.drawable.no_data);
								cancleDialogProgress();
							} else {
								emptyView.setMovieResource(R.drawable.no_data);
							}
							SeuLogUtil.error(NewsIndexFragment.this.TAG, response.getString("reason"));
							// As on a failed request, the cached rows are read and rendered.
							new MyReadArticleTask().execute();
						}
					} catch (JSONException | NumberFormatException e) {
						SeuLogUtil.error(e);
						new MyReadArticleTask().execute();
					}
				}
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				new MyReadArticleTask().execute();
				cancleDialogProgress();
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}
		});
	}

	/**
	 * Runs every createOrUpdate in one ORMLite batch, so a row with an existing id is replaced.
	 * articleDao must already be set, which the insert task does before calling this.
	 */
	private void insertArticleDB(final List<Article> articles) throws Exception {
		articleDao.callBatchTasks(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				for (Article a : articles) {
					articleDao.createOrUpdate(a);
				}
				return null;
			}
		});
	}

	private void render() {
		if (isRefresh) {
			// Only a refresh records the time, under the column's key, which onCreateView reads
			// next time.
			lastRefershTime = DateUtil.convertDateToString(Calendar.getInstance().getTime());
			PreferenceUtil.getInstance(mCtx).saveCacheSys(SettingManager.RefershArticleKey + columnId, lastRefershTime);
			listview.setRefreshTime(DateUtil.getDateStr(lastRefershTime));
		}
		adapter.notifyDataSetChanged();
		// Clears both in-progress flags and stops the refresh and load-more animations, so the
		// next gesture is accepted.
		isLoadingMore = false;
		isRefreshing = false;
		onLoad();
	}

	class MyInsertArticleDBTask extends AsyncTask<Object, Integer, List<Article>> {

		@SuppressWarnings("unchecked")
		@Override
		protected List<Article> doInBackground(Object... params) {
			// params[0] is the article list passed from the success handler.
			List<Article> articles = (List<Article>) params[0];
			try {
				articleDao = getHelper().getArticleDao();
				// On refresh the column's old rows are removed first. On load more, new rows are
				// merged with the cached ones.
				if (isRefresh) {
					articleDao.executeRaw("delete from t_m_article where columnId=?", "" + columnId);
				}
				insertArticleDB(articles);
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			return articles;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(List<Article> result) {
			// Re-reads from the database. hasQueryOnNet is true by now, so this read renders
			// instead of fetching.
			new MyReadArticleTask().execute();
			super.onPostExecute(result);
		}

	}

	class MyReadArticleTask extends AsyncTask<Object, Integer, List<Article>> {

		@Override
		protected List<Article> doInBackground(Object... params) {
			List<Article> articles = new ArrayList<Article>();
			try {
				articleDao = getHelper().getArticleDao();
				QueryBuilder<Article, Long> builder = articleDao.queryBuilder();
				// Up to PageSize rows after the cursor, top items first, then ascending rowId.
				// Example: with PageSize 20 and cursor 0 it returns the first 20 rows, and the
				// last row's rowId becomes the next cursor.
				builder.limit((long) SettingManager.PageSize);
				builder.orderBy("top", false);
				builder.orderBy("rowId", true);
				builder.where().gt("rowId", rowId).and().eq("columnId", columnId);
				articles = builder.query();
				for (Article a : articles) {
					// 把iconUrls的string改为list
					String iconUrlArray = a.getIconUrls();
					if (iconUrlArray != null) {
						JSONArray array = new JSONArray(iconUrlArray);
						for (int h = 0; h < array.length(); h++) {
							// Icon entries containing "empty.gif" are left out of the list.
							if (!array.get(h).toString().contains("empty.gif")) {
								a.getIconUrlList().add(array.get(h).toString());
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			return articles;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(List<Article> articles) {
			// On the first page the list is cleared and the top-picture JSON is added as its first
			// element, but only if it parses to a non-empty array.
			if (rowId == 0) {
				data.clear();
				try {
					Dao<NavigationRss, Long> navRssDao = getHelper().getNavRssDao();
					NavigationRss rss = navRssDao.queryBuilder().where().eq("siteId", siteId).and().eq("columnId", columnId).queryForFirst();
					if (rss != null && rss.getTopArticles() != null && rss.getTopArticles().length() > 0) {
						JSONArray array = new JSONArray(rss.getTopArticles());
						if (array.length() > 0) {
							data.add(rss.getTopArticles());
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
				}
			}

			long lastLoadTime = PreferenceUtil.getInstance(mCtx).queryCacheUserLong("NewsIndexFragment_" + siteId + "_" + columnId);
			// Fetch only if this cycle has not fetched yet, the network is up, and either the last
			// load time fails DateUtil.isInTenMinutes or the cache gave a short page. Example:
			// PageSize 20 with 5 cached rows fetches even after a recent load.
			if (!hasQueryOnNet
					&& NetWorkHelper.isNetworkAvailable(mCtx)
					&& (!DateUtil.isInTenMinutes(lastLoadTime) || articles.size() < SettingManager.PageSize)) {
				// The rows just read are not added to the list here; the read after the insert
				// supplies them.
				getArticleDataFromNet();
			} else {
				if (articles.size() == 0) {
					if (Urls.TargetType == ConfigConstant.ClientType_suda) {
						emptyView.setMovieResource(R.drawable.no_data);
						cancleDialogProgress();
					} else {
						emptyView.setMovieResource(R.drawable.no_data);
					}
				} else {
					// Moves the cursor to the last row read, so the next load-more continues after
					// it.
					rowId = articles.get(articles.size() - 1).getRowId();
					data.addAll(articles);
					cancleDialogProgress();
				}

				// A page shorter than PageSize means no more cached rows, so pull-to-load is
				// turned off.
				if (articles.size() < SettingManager.PageSize) {
					listview.setPullLoadEnable(false);
				} else {
					listview.setPullLoadEnable(true);
				}

				render();
			}

			super.onPostExecute(articles);
		}
	}

	/**
	 * Closes the shared dialog only when it exists and is showing.
	 */
	private void cancleDialogProgress() {
		if ((progressDialog != null) && (progressDialog.isShowing())) {
			progressDialog.dismiss();
		}
	}

}
