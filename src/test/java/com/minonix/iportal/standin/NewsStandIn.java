package com.minonix.iportal.standin;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * News the main-screen and news tests put into the running stand-in's state, as the institution's editors would:
 * columns, articles and a user's subscriptions kept on the server.
 */
public final class NewsStandIn {

	private NewsStandIn() {
	}

	private static State state() throws Exception {
		return StandInServer.start().state;
	}

	public static void addColumn(long id, long siteId, long columnId, String name, boolean fixed, boolean dflt) throws Exception {
		State state = state();
		// Every write holds the state's lock, as the other helpers' reads of it do.
		synchronized (state) {
			// Keyed by entry id, so the same id replaces the column.
			state.columns.put(id, Portal.obj("id", id, "siteId", siteId, "columnId", columnId, "name", name, "fixed", fixed,
					"default", dflt));
		}
	}

	public static void removeColumn(long id) throws Exception {
		State state = state();
		synchronized (state) {
			state.columns.remove(id);
		}
	}

	public static void addArticle(long id, long siteId, long columnId, String title, String time) throws Exception {
		State state = state();
		synchronized (state) {
			state.articles.put(id, Portal.obj("id", id, "siteId", siteId, "columnId", columnId, "title", title, "from", "新闻网",
					"time", time, "top", false, "content", "<p>" + title + "</p>", "comments", new JSONArray()));
		}
	}

	/** The user's subscribed columns (by column entry id), in order, as the server keeps them. */
	public static void setSubscriptions(long userId, Long... ids) throws Exception {
		State state = state();
		synchronized (state) {
			// Copied, so later changes to the array do not reach the kept list; replaces any
			// earlier list.
			state.userSubs.put(userId, new ArrayList<Long>(Arrays.asList(ids)));
		}
	}
}
