/*
 * Drives the news column editor and the prompt for new system subscriptions through MainActivity
 * under Robolectric. Results are checked in the editor's two lists and in the news tabs that are
 * reloaded afterwards. The first test logs in through the column button, then adds a column,
 * removes one, tries to remove a fixed one and moves one up. It then hands the editor's result
 * back to the main screen. The second test adds a system column on the server side before the news
 * tab opens, so the sync prompt appears.
 */
package com.minonix.iportal;

import static com.minonix.iportal.NewsTestSupport.WAIT;
import static com.minonix.iportal.NewsTestSupport.openNews;
import static com.minonix.iportal.NewsTestSupport.returnResult;
import static com.minonix.iportal.NewsTestSupport.tap;
import static com.minonix.iportal.NewsTestSupport.texts;
import static com.minonix.iportal.NewsTestSupport.title;
import static com.minonix.iportal.NewsTestSupport.waitForTabs;
import static com.minonix.iportal.NewsTestSupport.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.minonix.iportal.news.RssColumnEditActivity;
import com.minonix.iportal.standin.NewsStandIn;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/**
 * The news columns a user keeps on the server: the column editor (login first, subscribe, unsubscribe, a fixed column
 * refused, move up, the news tab reloaded from the result) and the prompt to sync new system subscriptions.
 */
public class ColumnEditTest extends PhoneTestCase {

	@Test
	public void editorAddsDeletesRefusesAFixedColumnMovesUpAndTheNewsTabReloads() throws Exception {
		MainActivity main = startToMain(new ArrayList<String>());
		openNews(main, "学校要闻", "校园动态", "教务通知");
		// While logged out, the column button starts LoginActivity first. Its result is handed
		// back to main, and afterwards the same three tabs are expected.
		tap(main.findViewById(R.id.fragment_select_column));
		Intent login = started(LoginActivity.class);
		returnResult(main, login, logIn("zhangsan", "zs123456"));
		waitForTabs(main, "学校要闻", "校园动态", "教务通知");

		// A second tap, now logged in, starts the editor instead of the login screen.
		tap(main.findViewById(R.id.fragment_select_column));
		Intent edit = started(RssColumnEditActivity.class);
		final Activity editor = launch(edit);
		assertEquals("频道管理", title(editor));
		final View mine = editor.findViewById(R.id.rss_user_columns);
		final View others = editor.findViewById(R.id.rss_rec_columns);
		// Columns are compared as the toString of the whole name list, so order matters, for
		// example "[学校要闻, 校园动态, 教务通知]".
		waitForColumns(mine, "[学校要闻, 校园动态, 教务通知]");
		assertTrue(texts(others, R.id.column_row_name).contains("校园风光"));

		// Subscribing from the recommended list appends the column at the end of the user's list.
		tap(action(others, "校园风光"));
		waitForColumns(mine, "[学校要闻, 校园动态, 教务通知, 校园风光]");
		// Unsubscribing removes the column from the user's list and makes it appear among the
		// recommended columns.
		tap(action(mine, "教务通知"));
		waitForColumns(mine, "[学校要闻, 校园动态, 校园风光]");
		assertTrue(texts(others, R.id.column_row_name).contains("教务通知"));
		// The toast shadow is reset so that the toast checked below can only come from this tap.
		ShadowToast.reset();
		tap(action(mine, "学校要闻"));
		waitUntil("the fixed column refused", WAIT, () -> "固定栏目不能取消订阅".equals(ShadowToast.getTextOfLatestToast()));
		// The refusal leaves the user's list exactly as it was.
		waitForColumns(mine, "[学校要闻, 校园动态, 校园风光]");
		tap(row(mine, "校园风光").findViewById(R.id.column_row_up));
		// Moving 校园风光 up swaps it with the row above, taking it from third place to second.
		waitForColumns(mine, "[学校要闻, 校园风光, 校园动态]");
		View first = row(mine, "学校要闻").findViewById(R.id.column_row_up);
		// The first row's up control is INVISIBLE rather than GONE, so row layout stays aligned.
		assertEquals("the first can't move up", View.INVISIBLE, first.getVisibility());

		editor.onBackPressed();
		// Pressing back is what finishes the editor, so the order is saved by leaving the editor
		// and not by a save button.
		waitUntil("the editor closed with the order saved", WAIT, () -> editor.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		// The editor's RESULT_OK is delivered to main for the intent that started it, and the tabs
		// then follow the saved order.
		returnResult(main, edit, editor);
		waitForTabs(main, "学校要闻", "校园风光", "校园动态");
	}

	@Test
	public void newSystemColumnIsOfferedAndSyncedOnConfirm() throws Exception {
		MainActivity main = startToMain(new ArrayList<String>());
		logIn("lisi", "ls123456");
		// The column is added on the server side before the news tab opens, so opening the tab
		// finds a new system subscription.
		NewsStandIn.addColumn(107, 1, 15, "安全提醒", true, false);
		openNews(main, "学校要闻", "校园动态", "教务通知");
		Dialog prompt = question();
		assertEquals("系统订阅有更新，是否立即同步？", questionText(prompt));
		// dialog_but2 confirms the prompt. After the sync the new column leads the tabs.
		tap(prompt.findViewById(R.id.dialog_but2));
		waitForTabs(main, "安全提醒", "学校要闻", "校园动态", "教务通知");
	}

	private static View row(View list, String name) {
		// A row is the parent of the view that shows the name, and withText looks that view up
		// within list.
		return (View) withText(list, name).getParent();
	}

	private static View action(View list, String name) {
		// This is the row's subscribe or unsubscribe control, depending on which list holds the
		// row.
		return row(list, name).findViewById(R.id.column_row_action);
	}

	private static void waitForColumns(final View list, final String names) throws Exception {
		// The condition compares the toString of every column_row_name text, such as "[学校要闻,
		// 校园动态]", and passes WAIT to waitUntil as the time limit.
		waitUntil("columns " + names, WAIT, () -> names.equals(texts(list, R.id.column_row_name).toString()));
	}
}
