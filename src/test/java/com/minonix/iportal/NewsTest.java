/*
 * Drives the news tab from the main screen and checks what the server's columns and articles
 * become: the column strip, each column's list pages with top pictures and load more, pull to
 * refresh, an empty column, a link column shown in a web view, the article screen, and article
 * search. The class setup runs once, before any test, and adds articles and a column through
 * NewsStandIn. Tests then add or remove server data and poll the screen with waitUntil. The
 * private helpers work the list's footer and touch events as a finger would.
 */
package com.minonix.iportal;

import static com.minonix.iportal.NewsTestSupport.WAIT;
import static com.minonix.iportal.NewsTestSupport.openNews;
import static com.minonix.iportal.NewsTestSupport.returnResult;
import static com.minonix.iportal.NewsTestSupport.rows;
import static com.minonix.iportal.NewsTestSupport.shownList;
import static com.minonix.iportal.NewsTestSupport.shownPage;
import static com.minonix.iportal.NewsTestSupport.tap;
import static com.minonix.iportal.NewsTestSupport.tapRow;
import static com.minonix.iportal.NewsTestSupport.tapTab;
import static com.minonix.iportal.NewsTestSupport.title;
import static com.minonix.iportal.NewsTestSupport.waitForRows;
import static com.minonix.iportal.NewsTestSupport.waitForTabs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.minonix.iportal.news.ArticleDetailNoExtraActivity;
import com.minonix.iportal.news.NewsArticleSearchActivity;
import com.minonix.iportal.standin.NewsStandIn;

import org.junit.BeforeClass;
import org.junit.Test;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The news tab against the stand-in: columns logged out and in, a column's pages (top pictures, load more, pull to
 * refresh), an empty and a link column, an article's screen, and the article search.
 */
public class NewsTest extends PhoneTestCase {

	/**
	 * List rows and the top pictures open article addresses under NEWS, while the search hit
	 * checked below has an address under STORE.
	 */
	private static final String NEWS = "http://mnews.univ18.example";
	private static final String STORE = "http://m.univ18.example";
	/**
	 * The strip a user sees without logging in; 学院公告 is the column publishMoreNews adds.
	 */
	private static final String[] GUEST_TABS = { "学校要闻", "校园动态", "教务通知", "学院公告" };
	/** 学校要闻's first page: its two top pictures (the first shown), then its articles, newest first. */
	private static final String[] FIRST_PAGE = { "banner 我校在全国大学生程序设计竞赛中获金奖 1/2", "我校在全国大学生程序设计竞赛中获金奖",
			"学校召开年度教学工作会议", "我校举行2026年秋季学期开学典礼" };

	/** 校园动态 gets more than a page (20) of articles, and a default column without articles is published. */
	@BeforeClass
	public static void publishMoreNews() throws Exception {
		// Adds 21 articles to column 12. Together with the column's existing articles the total is
		// 23, so a first page of 20 leaves three for load more.
		for (int i = 1; i <= 21; i++) {
			NewsStandIn.addArticle(6000 + i, 1, 12, "校园动态第" + i + "条", String.format("2026-11-%02d 08:00", i));
		}
		NewsStandIn.addColumn(106, 2, 22, "学院公告", false, true);
	}

	@Test
	public void columnsLoggedOutThenLoggedInWithALinkColumn() throws Exception {
		MainActivity main = startToMain(new ArrayList<String>());
		openNews(main, GUEST_TABS);
		assertEquals("新闻", title(main));
		// lisi keeps 学校要闻 and the link column 校园风光 on the server; he logs in from the last column's page
		NewsStandIn.setSubscriptions(1002, 101L, 105L);
		tapTab(main, "学院公告");
		// With no user, the select-column button starts the login screen; the login's result is
		// handed back to the main screen.
		tap(main.findViewById(R.id.fragment_select_column));
		returnResult(main, started(LoginActivity.class), logIn("lisi", "ls123456"));
		waitForTabs(main, "学校要闻", "校园风光");
		// The pager holds one page per subscribed column here, so two children match the two
		// columns.
		assertEquals("the pages of his two columns", 2, ((ViewPager) main.findViewById(R.id.fragment_view_pager)).getChildCount());
		// Leaving the news tab and opening it again checks that the logged-in columns are kept.
		tap(main.findViewById(R.id.index_footer));
		openNews(main, "学校要闻", "校园风光");
		tapTab(main, "校园风光");
		final ViewPager pager = (ViewPager) main.findViewById(R.id.fragment_view_pager);
		// A link column shows its page in the web view, and the last check confirms that its list
		// is hidden.
		waitUntil("the link column's page shown in the web view", WAIT, () -> shownPage(pager) != null
				&& shownPage(pager).findViewById(R.id.news_index_webview).getVisibility() == View.VISIBLE);
		WebView web = (WebView) shownPage(pager).findViewById(R.id.news_index_webview);
		assertEquals(STORE + "/mobile/page/scenery.html", shadowOf(web).getLastLoadedUrl());
		assertEquals(View.GONE, shownList(main).getVisibility());
	}

	@Test
	public void firstPageHasTheTopPicturesAndPullToRefreshReloadsAColumn() throws Exception {
		MainActivity main = startToMain(new ArrayList<String>());
		openNews(main, GUEST_TABS);
		// Four rows make a short page, so no load more row is offered.
		ListView list = waitForRows(main, FIRST_PAGE);
		assertEquals("no load more after a short page", 0, loadMoreHeight(list));
		tapTab(main, "教务通知");
		list = waitForRows(main, "关于2026-2027学年第一学期期末考试安排的通知");
		// An article added after the column loaded appears only after a pull to refresh; newest
		// first puts it above the existing notice.
		NewsStandIn.addArticle(5100, 2, 21, "寒假放假安排", "2026-12-12 10:00");
		pullDown(list);
		waitForRows(main, "寒假放假安排", "关于2026-2027学年第一学期期末考试安排的通知");
	}

	@Test
	public void anotherColumnLoadsMoreAfterItsRowIdCursorAndAnEmptyColumnShowsNoData() throws Exception {
		final MainActivity main = startToMain(new ArrayList<String>());
		openNews(main, GUEST_TABS);
		tapTab(main, "校园动态");
		// rows counts only rows with a title, so 20 is exactly one page.
		waitUntil("a first page of 20 in 校园动态", WAIT, () -> rows(shownList(main)).size() == 20);
		ListView list = shownList(main);
		assertEquals("图书馆延长开放时间", rows(list).get(0));
		assertEquals("校园动态第4条", rows(list).get(19));
		assertTrue("load more offered at the end", loadMoreHeight(list) > 0);
		// Tapping load more fetches the three articles left; the set size proves that no row came
		// twice.
		tapLoadMore(list);
		waitUntil("the rest of 校园动态", WAIT, () -> rows(shownList(main)).size() == 23);
		List<String> all = rows(list);
		assertEquals("[校园动态第3条, 校园动态第2条, 校园动态第1条]", all.subList(20, 23).toString());
		assertEquals("no row twice", 23, new HashSet<String>(all).size());
		// With nothing more to load, the footer row shrinks to zero height.
		assertEquals("no more to load", 0, loadMoreHeight(list));

		tapTab(main, "学院公告");
		// The empty column shows the list's empty view, an image, and offers no load more.
		waitUntil("学院公告 loaded empty", WAIT, () -> shownList(main) != null && rows(shownList(main)).isEmpty()
				&& shownList(main).getEmptyView().isShown() && loadMoreHeight(shownList(main)) == 0);
		ImageView noData = (ImageView) shownList(main).getEmptyView();
		// Robolectric records which resource a drawable was made from, so the picture is checked
		// by its id.
		assertEquals("the no-data picture", R.drawable.no_data, shadowOf(noData.getDrawable()).getCreatedFromResId());
	}

	/** The editors take a column off while it is shown: loading more gets the server's refusal and ends. */
	@Test
	public void loadMoreEndsWhenTheServerNoLongerHasTheColumn() throws Exception {
		// A new column 107 with 21 articles, so a page of 20 leaves one to load.
		NewsStandIn.addColumn(107, 1, 16, "讲座预告", false, true);
		for (int i = 1; i <= 21; i++) {
			NewsStandIn.addArticle(5200 + i, 1, 16, "讲座预告第" + i + "期", String.format("2026-10-%02d 09:00", i));
		}
		final MainActivity main = startToMain(new ArrayList<String>());
		openNews(main, "学校要闻", "校园动态", "教务通知", "学院公告", "讲座预告");
		tapTab(main, "讲座预告");
		waitUntil("a first page of 20", WAIT, () -> rows(shownList(main)).size() == 20);
		// The column is removed while its list is shown, so the next load more gets a refusal; the
		// test asks only that the footer ends at zero height.
		NewsStandIn.removeColumn(107);
		tapLoadMore(shownList(main));
		waitUntil("the load ended", WAIT, () -> loadMoreHeight(shownList(main)) == 0);
	}

	@Test
	public void anArticleOpensOnItsScreenFromTheListAndTheTopPictures() throws Exception {
		MainActivity main = startToMain(new ArrayList<String>());
		openNews(main, GUEST_TABS);
		ListView list = waitForRows(main, FIRST_PAGE);
		// Tapping a row starts the article screen with the article's id and its address under
		// NEWS.
		tapRow(list, "学校召开年度教学工作会议");
		Intent open = started(ArticleDetailNoExtraActivity.class);
		assertEquals(5002L, open.getLongExtra("articleId", 0));
		assertEquals(NEWS + "/mobile/article/5002.html", open.getStringExtra("articleUrl"));
		final Activity article = launch(open);
		assertEquals("学校召开年度教学工作会议", title(article));
		final WebView web = (WebView) article.findViewById(R.id.article_webview);
		// The article screen loads its text as data with a base URL rather than by address, so the
		// last loaded data is searched for a sentence of the body.
		waitUntil("the article's text shown", WAIT, () -> shadowOf(web).getLastLoadDataWithBaseURL() != null
				&& shadowOf(web).getLastLoadDataWithBaseURL().data.contains("会议总结了本年度教学工作"));

		// The first top picture, banner 1/2, is the one shown, and tapping it opens article 5003.
		ViewPager pictures = (ViewPager) list.findViewById(R.id.index_news_top_pager);
		tap(shownPage(pictures));
		open = started(ArticleDetailNoExtraActivity.class);
		assertEquals(5003L, open.getLongExtra("articleId", 0));
		assertEquals(NEWS + "/mobile/article/5003.html", open.getStringExtra("articleUrl"));
	}

	@Test
	public void searchIgnoresABlankKeywordFindsAndOpensAHitAndReportsAMiss() throws Exception {
		MainActivity main = startToMain(new ArrayList<String>());
		openNews(main, GUEST_TABS);
		// The right button of the action bar opens the article search.
		tap(main.findViewById(R.id.right_actionbar_base));
		final Activity search = launch(started(NewsArticleSearchActivity.class));
		EditText keyword = (EditText) search.findViewById(R.id.app_list_keyword);
		final TextView empty = (TextView) search.findViewById(R.id.app_list_empty);
		final ListView list = (ListView) search.findViewById(R.id.app_list_view);
		// A keyword of spaces only is not searched, so the empty text stays blank.
		keyword.setText("  ");
		tap(search.findViewById(R.id.app_list_search));
		assertEquals("nothing searched", "", empty.getText().toString());

		keyword.setText("火星");
		tap(search.findViewById(R.id.app_list_search));
		// A miss sets the empty view's text and shows it, with no rows.
		waitUntil("a miss reported", WAIT, () -> empty.getText().toString().equals("没有找到相关新闻") && empty.isShown());
		assertTrue(rows(list).isEmpty());

		keyword.setText("开学典礼");
		tap(search.findViewById(R.id.app_list_search));
		waitUntil("one hit", WAIT, () -> rows(list).toString().equals("[我校举行2026年秋季学期开学典礼]"));
		tapRow(list, "我校举行2026年秋季学期开学典礼");
		Intent open = started(ArticleDetailNoExtraActivity.class);
		assertEquals(5001L, open.getLongExtra("articleId", 0));
		assertEquals(STORE + "/mobile/article/5001.html", open.getStringExtra("articleUrl"));
		assertEquals("我校举行2026年秋季学期开学典礼", title(launch(open)));
	}

	/** The height of the "load more" row, scrolled to the end of the list: 0 when none is offered. */
	private static int loadMoreHeight(ListView list) {
		// Selecting the last item scrolls the footer into the layout; its height is read after the
		// looper has run.
		list.setSelection(list.getCount() - 1);
		idleFor(100);
		return list.findViewById(R.id.xlistview_footer_content).getHeight();
	}

	private static void tapLoadMore(ListView list) {
		View more = list.findViewById(R.id.xlistview_footer_content);
		// The footer content itself is not clickable, so the loop climbs to its first clickable
		// ancestor, which is assumed to exist.
		while (!more.isClickable()) {
			more = (View) more.getParent(); // where a finger's tap lands
		}
		tap(more);
	}

	/** A finger drags the list down from its top far past the header's height and lets go. */
	private static void pullDown(View list) {
		// All events share the down time t, and each move is stamped y ms later, so the finger
		// drags from y 100 to 700 in 50 px steps and lifts at t + 800.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		for (int y = 150; y <= 700; y += 50) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_UP, 100, 700, 0));
	}
}
