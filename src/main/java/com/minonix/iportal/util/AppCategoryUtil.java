/*
 * Loads app categories of one type from the local ORMLite table, refreshes that table from the
 * server and hands the lists to a QueryNetListener. queryCategorys starts a background read, and
 * when it completes it either delivers the cached list or triggers a network fetch. A successful
 * fetch records the cache time and builds the category list, optionally keeping only categories
 * with enterable cached apps. A second task then clears the table and rewrites it, and its
 * completion may start another read. The categoryFromNet flag, set by every fetch, makes that
 * follow-up read deliver instead of fetching again; which steps run also depends on
 * Urls.TargetType and AppShtvuFragment.isNeedGetNet.
 */
package com.minonix.iportal.util;

import android.os.AsyncTask;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.TableUtils;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.app.AppShtvuFragment;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.DBQueryUtil;
import com.minonix.iportal.db.app.AppCategory;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.constant.ConfigConstant;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppCategoryUtil {
    private String TAG = "AppCategoryUtil";
    private Dao<AppCategory, Long> appCategoryDao = null;
    private SudyActivity activity;
    private QueryNetListener<AppCategory> listener;

    /**
     * Set by getAppCategoryFromNet and never reset, so after the first fetch every read on this
     * instance delivers its result.
     */
    private boolean categoryFromNet = false;
    /**
     * Category type that every table read filters on; the network request itself always asks for
     * categoryType 0.
     */
    private int type;

    public AppCategoryUtil(SudyActivity activity, int type) {
        this.activity = activity;
        this.type = type;
        try {
            // If the DAO cannot be obtained, the error is only logged and the field stays null, so
            // later reads and inserts fail inside their own catch blocks.
            appCategoryDao = DBHelper.getInstance(activity).getAppCategoryDao();
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }

    }

    public void queryCategorys() {
        MyReadCategoryTask task = new MyReadCategoryTask();
        task.execute();
    }

    public void saveCategorys() {
        PreferenceUtil.getInstance(activity).queryCacheSysLong("App_Category_Time");
        // Fetches only when the network is up; whether the listener later hears of the result
        // depends on the insert task's rules.
        if (NetWorkHelper.isNetworkAvailable(activity)) {
            getAppCategoryFromNet();
        }
    }

    /**
     * 从网络获取分类
     */
    private void getAppCategoryFromNet() {
        // Marks this instance so the read that follows the insert hands its result to the listener
        // rather than fetching again.
        categoryFromNet = true;
        RequestParams params = new RequestParams();
        params.put("categoryType", "0");
        SeuHttpClient.getClient().post(Urls.Query_App_Category_URL, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (listener != null) {
                    // On HTTP failure the listener gets null, not the cached list, even if it
                    // already received the cached list earlier.
                    listener.queryDone(null);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                boolean stored = false;
                if (response != null) {
                    try {
                        // Only result "1" updates the cache time and the table; any other result
                        // logs the reason, leaves the cache as it is and gives the listener null.
                        if (response.getString("result").equals("1")) {
                            PreferenceUtil.getInstance(activity).saveCacheSys("App_Category_Time",
                                    System.currentTimeMillis());
                            JSONArray data = response.getJSONArray("data");
                            List<AppCategory> categroys = new ArrayList<AppCategory>();
                            for (int i = 0; i < data.length(); i++) {
                                AppCategory category = new AppCategory();
                                JSONObject object = data.getJSONObject(i);
                                // The server sends ids as strings; they are parsed to long here.
                                category.setId(Long.parseLong(object.getString("id")));
                                category.setName(object.getString("name"));
                                category.setIconUrl(object.getString("icon"));
                                if (object.has("type")) {
                                    category.setType(object.getInt("type"));
                                }
                                if (Urls.DeleteAppCategory == ConfigConstant.DeleteAppCategory_Need) {
                                    // The LIKE pattern wraps the id in commas, so an app whose
                                    // categoryIds is ",3,5," matches typeId 5 but not 35. The
                                    // stored value must start and end with a comma for its first
                                    // and last ids to match.
                                    int typeId = Integer.parseInt(object.getString("id"));
                                    // keep only categories that contain at least one enterable cached app
                                    String sql = "select a.* from t_m_cacheapp a  where a.categoryIds like '%,"
                                            + typeId + ",%' and a.canEnter = 1" + ";";
                                    List<CacheApp> typeApps = DBQueryUtil.list(sql, CacheApp.class);
                                    if (typeApps.size() > 0) {
                                        categroys.add(category);
                                    }
                                } else {
                                    categroys.add(category);
                                }
                            }
                            MyInsertDBTask task = new MyInsertDBTask();
                            // Table writes run off the main thread; the listener is told later, if
                            // at all, by the read that the insert task may start.
                            task.execute(categroys);
                            stored = true;
                        } else {
                            SeuLogUtil.error(TAG, response.getString("reason"));
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(e);
                    }
                }
                // A reply that is refused or cannot be read ends like a failed request.
                if (!stored && listener != null) {
                    listener.queryDone(null);
                }
                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }

    /**
     * All rows run in one ORMLite batch; createOrUpdate works by id, so two categories with the
     * same id leave one row, the later one.
     */
    private void insertDB(final List<AppCategory> categroys) throws Exception {
        appCategoryDao.callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                for (AppCategory categroy : categroys) {
                    appCategoryDao.createOrUpdate(categroy);
                }
                return null;
            }
        });

    }

    class MyInsertDBTask extends AsyncTask<Object, Integer, List<AppCategory>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @SuppressWarnings("unchecked")
        @Override
        protected List<AppCategory> doInBackground(Object... params) {
            List<AppCategory> categroys = (List<AppCategory>) params[0];
            try {
                // The whole table, every type included, is cleared before the new list is written.
                // If clearing or inserting throws, the error is only logged and the read that may
                // follow sees whatever rows remain.
                TableUtils.clearTable(DBHelper.getInstance(activity).getConnectionSource(), AppCategory.class);
                insertDB(categroys);
            } catch (Exception e) {
                SeuLogUtil.error(e);
            }
            return categroys;
        }

        @Override
        protected void onPostExecute(List<AppCategory> result) {
            if (Urls.TargetType == ConfigConstant.ClientType_suda || Urls.TargetType == ConfigConstant.ClientType_hhu) {
                // For these targets, when isNeedGetNet is set the listener already got the cached
                // list before the fetch, so no re-read happens and the new rows reach it only on a
                // later query.
                if (!AppShtvuFragment.isNeedGetNet) {
                    MyReadCategoryTask task = new MyReadCategoryTask();
                    task.execute();
                }
            } else {
                // Other targets re-read only when a listener is set; with categoryFromNet now set,
                // that read delivers the fresh rows.
                if (listener != null) {
                    MyReadCategoryTask task = new MyReadCategoryTask();
                    task.execute();
                }
            }
            super.onPostExecute(result);
        }
    }

    class MyReadCategoryTask extends AsyncTask<Object, Integer, List<AppCategory>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<AppCategory> doInBackground(Object... params) {
            List<AppCategory> categorys = new ArrayList<AppCategory>();
            try {
                // On any error the empty list made above is returned, so the listener gets an
                // empty list rather than null.
                categorys = appCategoryDao.queryForEq("type", type);
            } catch (Exception e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
            return categorys;
        }

        @Override
        protected void onPostExecute(List<AppCategory> result) {
            PreferenceUtil.getInstance(activity).queryCacheSysLong("App_Category_Time");
            if (Urls.TargetType == ConfigConstant.ClientType_suda || Urls.TargetType == ConfigConstant.ClientType_hhu) {
                // Here the listener gets the cached list at once, and the fetch runs only if a
                // listener is set; a failed fetch then calls the listener a second time with null.
                if (AppShtvuFragment.isNeedGetNet) {
                    if (listener != null) {
                        listener.queryDone(result);
                        getAppCategoryFromNet();
                    }
                } else {
                    // Delivers when this read follows a fetch or there is no network, and
                    // otherwise fetches first. E.g. on a first call while online, categoryFromNet
                    // is false, so the code fetches, inserts and re-reads, and that second read
                    // delivers.
                    if (categoryFromNet || !NetWorkHelper.isNetworkAvailable(activity)) {
                        if (listener != null) {
                            listener.queryDone(result);
                        }
                    } else {
                        getAppCategoryFromNet();
                    }
                }
            } else {
                if (categoryFromNet || !NetWorkHelper.isNetworkAvailable(activity)) {
                    if (listener != null) {
                        listener.queryDone(result);
                    }
                } else {
                    getAppCategoryFromNet();
                }
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Without a listener, read and fetch results are dropped, and on other targets the insert task
     * skips its follow-up read.
     */
    public void setQueryNetListener(QueryNetListener<AppCategory> listener) {
        this.listener = listener;
    }
}
