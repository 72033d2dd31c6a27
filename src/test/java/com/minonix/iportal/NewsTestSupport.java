package com.minonix.iportal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Steps of the main-screen and news tests, taken on the screens as a person takes them. */
final class NewsTestSupport {

	/**
	 * The bound in milliseconds for every wait in these tests: 30 s.
	 */
	static final long WAIT = 30000;

	private NewsTestSupport() {
	}

	static String title(Activity screen) {
		TextView title = (TextView) screen.findViewById(R.id.title_actionbar_base);
		return title == null ? null : title.getText().toString();
	}

	static void tap(View view) {
		view.performClick();
		// The idle lets the work the click posts run before the next step.
		PhoneTestCase.idleFor(100);
	}

	/** The texts of the shown views with this id under root, in screen order. */
	static List<String> texts(View root, int id) {
		List<String> texts = new ArrayList<String>();
		// Only the collected texts are used here; the found slot is ignored.
		collect(root, id, null, texts, new View[1]);
		return texts;
	}

	/** The shown text view under root that reads text, or null. */
	static View withText(View root, String text) {
		View[] found = new View[1];
		// Id 0 matches any TextView. found keeps the first match in depth-first order.
		collect(root, 0, text, new ArrayList<String>(), found);
		return found[0];
	}

	private static void collect(View view, int id, String text, List<String> texts, View[] found) {
		// isShown also checks the ancestors, so a hidden subtree is skipped whole.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && (id == 0 || view.getId() == id)) {
			String s = ((TextView) view).getText().toString();
			texts.add(s);
			if (s.equals(text) && found[0] == null) {
				found[0] = view;
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), id, text, texts, found);
			}
		}
	}

	/** The column tabs of the news page. */
	static List<String> tabs(Activity main) {
		View strip = main.findViewById(R.id.fragment_pager_sliding);
		// View.NO_ID picks the TextViews in the strip that have no id, which the tests read as the
		// tab titles.
		return strip == null ? new ArrayList<String>() : texts(strip, View.NO_ID);
	}

	static void waitForTabs(final Activity main, String... tabs) throws Exception {
		final List<String> expected = Arrays.asList(tabs);
		// The message records the tabs seen when the wait begins, not when it fails.
		PhoneTestCase.waitUntil("news tabs " + expected + ", seen " + tabs(main), WAIT, () -> expected.equals(tabs(main)));
	}

	static void openNews(Activity main, String... tabs) throws Exception {
		tap(main.findViewById(R.id.news_footer));
		waitForTabs(main, tabs);
	}

	static void tapTab(Activity main, String name) {
		tap(withText(main.findViewById(R.id.fragment_pager_sliding), name));
	}

	/** The page of a pager at its current item (laid out side by side, a page width and margin apart). */
	static View shownPage(ViewPager pager) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			// Page i sits at left = i * (width + margin); with width 720 and margin 0, item 2 is
			// at 1440. A page of width 0 is not laid out yet and is skipped.
			if (page.getWidth() > 0 && page.getLeft() == pager.getCurrentItem() * (page.getWidth() + pager.getPageMargin())) {
				return page;
			}
		}
		return null;
	}

	/** The news list of the column on screen, or null while none shows. */
	static ListView shownList(Activity main) {
		View page = shownPage((ViewPager) main.findViewById(R.id.fragment_view_pager));
		return page == null ? null : (ListView) page.findViewById(R.id.listview_index_news2);
	}

	/** The rows of a list as they are drawn: a title each, "banner <title> <i/n>" for the top pictures. */
	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		// Rows are built from the adapter with no view to reuse, so rows off screen count too. A
		// null list or adapter gives no rows.
		for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			String label = label(list.getAdapter().getView(i, null, list));
			if (label != null) {
				rows.add(label);
			}
		}
		return rows;
	}

	private static String label(View row) {
		TextView top = (TextView) row.findViewById(R.id.index_news_top_title);
		// A row that is itself a TextView is its own title.
		TextView title = (TextView) (row instanceof TextView ? row : row.findViewById(R.id.index_news_title));
		// A top-picture row is labelled by its title and its index, e.g. "banner <title> 1/2".
		if (top != null) {
			return "banner " + top.getText() + " " + ((TextView) row.findViewById(R.id.index_news_top_index)).getText();
		}
		// A row with neither view gives null and is left out of rows.
		return title == null ? null : title.getText().toString();
	}

	static ListView waitForRows(final Activity main, String... rows) throws Exception {
		final List<String> expected = Arrays.asList(rows);
		PhoneTestCase.waitUntil("rows " + expected + ", seen " + rows(shownList(main)), WAIT,
				() -> expected.equals(rows(shownList(main))));
		return shownList(main);
	}

	/** Taps the row that reads text, as a finger does on the list. */
	static void tapRow(ListView list, String text) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			if (text.equals(label(row))) {
				// Position i counts the whole adapter, as a tap on that row passes it.
				list.performItemClick(row, i, adapter.getItemId(i));
				return;
			}
		}
		throw new AssertionError("no row " + text + " in " + rows(list));
	}

	/** Hands the result the finished screen set back to the screen that started it for a result. */
	static void returnResult(Activity caller, Intent started, Activity finished) {
		// started must be the intent caller started for a result, so the result goes back to the
		// request it came from.
		shadowOf(caller).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		PhoneTestCase.idleFor(100);
	}
}
