/*
 * Shows one article and, when comments are open, its comments along with a box for posting one.
 * The intent supplies the article and site ids, a fallback URL, the title and two comment flags;
 * IndexNewsAdapter.openTopArticle is one caller that fills them. The body is fetched by id and
 * rendered as HTML, and any failure falls back to loading articleUrl directly. Comments are
 * fetched only when commentState is not 0, and they are reloaded after a post unless posts need
 * review.
 */
package com.minonix.iportal.news;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuWebView;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文章详情：按id取文章内容，下方显示评论并可发表评论
 */
public class ArticleDetailNoExtraActivity extends SudyActivity {

	private long articleId;
	private long siteId;
	private String articleUrl;
	private int commentNeedConfirm;
	private int commentState;

	private SeuWebView webView;
	private TextView commentTitle;
	private List<String> comments = new ArrayList<String>();
	private ArrayAdapter<String> commentAdapter;
	private EditText commentInput;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_article_detail);
		// Missing extras default to 0, and the id request is still sent. If articleUrl is also
		// missing, a failed fetch leaves the page blank.
		articleId = getIntent().getLongExtra("articleId", 0);
		siteId = getIntent().getLongExtra("siteId", 0);
		articleUrl = getIntent().getStringExtra("articleUrl");
		// A value of 1 means a posted comment is announced as awaiting review instead of
		// triggering a reload.
		commentNeedConfirm = getIntent().getIntExtra("commentNeedConfirm", 0);
		commentState = getIntent().getIntExtra("commentState", 0);
		ViewUtil.initCommonActionBar(this, getIntent().getStringExtra("articleTitle"), backListener);

		webView = (SeuWebView) findViewById(R.id.article_webview);
		commentTitle = (TextView) findViewById(R.id.article_comment_title);
		ListView commentList = (ListView) findViewById(R.id.article_comment_list);
		// The adapter wraps the comments list itself, so loadComments changes that list in place
		// and then notifies.
		commentAdapter = new ArrayAdapter<String>(this, R.layout.item_screen_text, comments);
		commentList.setAdapter(commentAdapter);
		commentInput = (EditText) findViewById(R.id.article_comment_input);
		findViewById(R.id.article_comment_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String content = commentInput.getText().toString().trim();
				if (content.length() == 0) {
					toast("请输入评论内容");
				} else {
					sendComment(content);
				}
			}
		});
		// 评论关闭时不显示评论区
		if (commentState == 0) {
			findViewById(R.id.article_comment_layout).setVisibility(View.GONE);
		} else {
			loadComments();
		}
		// Runs whether or not comments are shown; the article request and the comment request are
		// independent.
		loadArticle();
	}

	private void loadArticle() {
		RequestParams params = new RequestParams();
		params.put("articleId", articleId);
		params.put("siteId", siteId);
		SeuHttpClient.getClient().post(Urls.GetArticleById_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				loadArticleUrl();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					if (response != null && response.getString("result").equals("1")) {
						JSONObject data = response.getJSONObject("data");
						// The title is prepended as an h3 above the content HTML; missing fields
						// become empty strings.
						String html = "<h3>" + data.optString("title") + "</h3>" + data.optString("content");
						// The base URL lets relative links and images in the content resolve
						// against the public server.
						webView.loadDataWithBaseURL(Urls.URL_PUB_SERVER, html, "text/html", "utf-8", null);
					} else {
						// Every failure path (HTTP error, a result other than "1", or bad JSON)
						// ends in the same fallback.
						loadArticleUrl();
					}
				} catch (JSONException e) {
					SeuLogUtil.error(e);
					loadArticleUrl();
				}
				super.onSuccess(statusCode, headers, response);
			}
		});
	}

	private void loadArticleUrl() {
		// Without a usable fallback, the web view keeps whatever it already shows, which is blank
		// on first load.
		if (articleUrl != null && articleUrl.length() > 0) {
			webView.loadUrl(articleUrl);
		}
	}

	private void loadComments() {
		RequestParams params = new RequestParams();
		params.put("articleId", articleId);
		params.put("siteId", siteId);
		SeuHttpClient.getClient().post(Urls.CommentsByArticleId_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					if (response != null && response.getString("result").equals("1")) {
						JSONArray data = response.getJSONArray("data");
						comments.clear();
						for (int i = 0; i < data.length(); i++) {
							JSONObject comment = data.getJSONObject(i);
							// Each comment becomes two lines. Example: userName A, createTime T
							// and content Hi give "A  T" followed by "Hi". With three comments,
							// the title's count shows 3.
							comments.add(comment.optString("userName") + "  " + comment.optString("createTime") + "\n"
									+ comment.optString("content"));
						}
						commentTitle.setText("评论（" + comments.size() + "）");
						commentAdapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					SeuLogUtil.error(e);
				}
				super.onSuccess(statusCode, headers, response);
			}
		});
	}

	private void sendComment(String content) {
		RequestParams params = new RequestParams();
		params.put("articleId", articleId);
		params.put("siteId", siteId);
		params.put("content", content);
		// The login state picks both the endpoint and whether the request needs login: a logged-in
		// user posts under their account, and otherwise the no-user endpoint is used.
		params.setNeedLogin(MainActivity.isLogin);
		String url = MainActivity.isLogin ? Urls.CreateCommentByArticleId_URL : Urls.CreateCommentNoUserByArticleId_URL;
		SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				toast("评论发表失败");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					if (response != null && response.getString("result").equals("1")) {
						commentInput.setText("");
						// With review on, the list is not reloaded and a toast says the comment
						// awaits approval; otherwise the list is reloaded to include the new
						// comment.
						if (commentNeedConfirm == 1) {
							toast("评论已提交，审核通过后显示");
						} else {
							loadComments();
						}
					}
				} catch (JSONException e) {
					SeuLogUtil.error(e);
				}
				super.onSuccess(statusCode, headers, response);
			}
		});
	}
}
