// Stands in for the institution's portal servers (client config, identity/login, app store, news,
// address book, user attributes). Not the institution's code; every reply is computed from State.
package com.minonix.iportal.standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.minonix.iportal.standin.StandInServer.Reply;
import com.minonix.iportal.standin.StandInServer.Req;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

class Portal {

	private final State state;

	Portal(State state) {
		this.state = state;
	}

	void register(StandInServer s) {
		s.route("/mobile/initClientConfig21_1.mo", this::initConfig);
		// identity
		s.route("/_ids_mobile/login18_9", r -> login(r, false));
		s.route("/_ids_mobile/serialNoLogin18_9", r -> login(r, true));
		s.route("/_ids_mobile/webLogin20_2", this::webLogin);
		s.route("/_ids_mobile/loginedUser15", this::loginedUser);
		s.route("/_ids_mobile/regApnsKey21", this::regApnsKey);
		// app store
		s.route("/mobile/getAppCategorys.mo", this::categories);
		s.route("/mobile/queryIndexApps.mo", this::indexApps);
		s.route("/mobile/queryIndexAppsAnonymous.mo", this::indexApps);
		s.route("/mobile/getAppRankList.mo", this::rankApps);
		s.route("/mobile/getAppRankListAnonymous.mo", this::rankApps);
		s.route("/mobile/queryApp.mo", this::searchApps);
		s.route("/mobile/queryAppAnonymous.mo", this::searchApps);
		s.route("/mobile/getDefaultInstallApps19_4.mo", this::defaultApps);
		s.route("/mobile/queryHasComponentsAppList.mo", this::componentApps);
		s.route("/mobile/queryHasComponentsAnonymousAppList.mo", this::componentApps);
		s.route("/mobile/viewAppDetail.mo", this::appDetail);
		s.route("/mobile/getAppComponent15.mo", this::appComponents);
		s.route("/mobile/installApp19_4.mo", this::installApp);
		s.route("/mobile/contactTodoCount.mo", this::contactTodoCount);
		s.route("/mobile/updateUserAppList_21.mo", this::appUpdates);
		s.route("/mobile/getPublishedNewAppVersions.mo", this::newApps);
		s.route("/mobile/openApp20.mo", this::openApp);
		s.route("/mobile/getAppValidCode20.mo", this::appValidCode);
		s.route("/mobile/getWifiValidCode.mo", this::wifiValidCode);
		s.routePrefix("/mobile/appFile/", this::appFile);
		s.routePrefix("/mobile/download/", this::download);
		s.routePrefix("/mobile/icon/", r -> Reply.bytes("image/png", State.png(r.path)));
		// pages
		s.route("/mobile/getActivityUrlForApk.mo", r -> pageUrl(r, "activity"));
		s.route("/mobile/getMallUrlForApk.mo", r -> pageUrl(r, "mall"));
		s.route("/mobile/getServerTermURLForApk.mo", r -> pageUrl(r, "terms"));
		s.routePrefix("/mobile/page/", this::page);
		// statistics, logs, feedback
		s.route("/mobile/saveVisitStatistic.mo", r -> record(state.visits, r));
		s.route("/mobile/saveErrorLog.mo", r -> record(state.errorLogs, r));
		s.route("/mobile/createFeedBack.mo", r -> record(state.feedbacks, r));
		s.route("/mobile/saveUserMobile.mo", this::saveUserMobile);
		s.route("/mobile/getEmailWarn21_1.mo", r -> r.user == null ? Reply.noLogin()
				: Reply.ok(obj("voiceWarn", state.msgConfig(r.userId()).getString("isVoiceAlert"))));
		// news
		s.route("/mobile/listAnonNavigation15.mo", this::anonNavigation);
		s.route("/mobile/listUserNavigation15.mo", this::userNavigation);
		s.route("/mobile/synSysSubToUserSub15.mo", this::syncNavigation);
		s.route("/mobile/queryRecSubAndUserSub15.mo", this::recAndUserSubs);
		s.route("/mobile/addUserNavigation15.mo", r -> subscribe(r, true));
		s.route("/mobile/delUserNavigation15.mo", r -> subscribe(r, false));
		s.route("/mobile/updateNavigateSort15.mo", this::sortNavigation);
		s.route("/mobile/getArticleList17.mo", this::articleList);
		s.route("/mobile/getArticleContentForEdit.mo", this::articleContent);
		s.route("/mobile/listArticleComment.mo", this::comments);
		s.route("/mobile/createArticleComment.mo", r -> comment(r, true));
		s.route("/mobile/createArticleCommentNoUser.mo", r -> comment(r, false));
		s.route("/mobile/searchArticle.mo", this::searchArticles);
		s.routePrefix("/mobile/article/", this::articlePage);
		// user attributes
		s.route("/_ids_mobile/findUserAttribute14", r -> attributes(r, false));
		s.route("/_ids_mobile/findUserAttributeAuth15", r -> attributes(r, false));
		s.route("/_ids_mobile/getUserPublicAttribute15", r -> attributes(r, true));
		s.route("/_ids_mobile/updateUserAttribute15", this::updateAttributes);
		// address book and friends
		s.route("/_ids_mobile/fetchOrgServlet17_5", this::orgs);
		s.route("/_ids_mobile/fetchUserServlet17_5", r -> deptUsers(r, false));
		s.route("/_ids_mobile/findOrgUser19", r -> deptUsers(r, true));
		s.route("/_ids_mobile/searchUser18", this::searchUsers);
		s.route("/_ids_mobile/findUserInfo", this::userInfo);
		s.route("/_ids_mobile/favoriteContactsServlet15", this::favorites);
		s.route("/_ids_mobile/checkFriend", this::checkFriend);
		s.route("/_ids_mobile/showHeaderIcon15", r -> Reply.bytes("image/png", State.png("user:" + r.param("userId"))));
		s.route("/_ids_mobile/showNormalHeader15", r -> Reply.bytes("image/png", State.png("user:" + r.param("userId"))));
	}

	static JSONObject obj(Object... keyValues) {
		JSONObject o = new JSONObject(true);
		for (int i = 0; i < keyValues.length; i += 2) {
			o.put((String) keyValues[i], keyValues[i + 1]);
		}
		return o;
	}

	/** The host names the client config points the app at: this machine, under the compiled names. */
	private Reply initConfig(Req r) {
		String d = state.domain;
		JSONObject config = new JSONObject(true);
		config.put("host", "http://mnews." + d);
		config.put("im_host", "mim." + d + ":" + System.getProperty("standin.xmppPort", "5222"));
		config.put("im_server", "http://mim." + d);
		config.put("mi_host", "http://mids." + d);
		config.put("redirectUrl", "http://ids2." + d + ":81/amserver/UI/Login|http://mids." + d
				+ "/_ids_mobile/loginRedirect|http://ids1." + d + ":81/amserver/UI/Login");
		config.put("appUrl", "http://m." + d);
		config.put("loginType", "normal");
		config.put("ucpsrv_host", "http://mab." + d);
		config.put("ucp_host", "http://mucp." + d);
		config.put("publishServerUrl", "http://mnews." + d);
		config.put("mi_sll", "");
		config.putAll(state.data.getJSONObject("config"));
		return Reply.ok(obj("config", config, "version", release(r), "popupBox", withBase(state.popupBox, "url", r.base)));
	}

	/** The latest client release when the client's version is another, else {}: the upgrade the app offers. */
	private JSONObject release(Req r) {
		boolean other = !state.release.getString("newVersion").equals(r.param("version"));
		return other ? withBase(state.release, "downloadUrl", r.base) : new JSONObject();
	}

	/** A copy of o whose key, a path on this server, becomes a URL. */
	private static JSONObject withBase(JSONObject o, String key, String base) {
		JSONObject copy = new JSONObject(true);
		copy.putAll(o);
		if (o.getString(key) != null && o.getString(key).startsWith("/")) {
			copy.put(key, base + o.getString(key));
		}
		return copy;
	}

	// ---- identity

	private Reply login(Req r, boolean serial) throws Exception {
		JSONObject u = state.userByLogin(r.param("username"));
		String password = r.param("password");
		boolean ok = u != null && (password.equals(u.getString("password"))
				|| serial && Long.valueOf(u.getLongValue("id")).equals(state.pwdTokens.get(password)));
		if (!ok) {
			return refused("20001", "用户名或密码错误");
		}
		if ("disabled".equals(u.getString("status"))) {
			return refused("20005", "账号未启用");
		}
		if ("firstLogin".equals(u.getString("status"))) {
			// the user must first edit the login info, on the page actionUrl names when the user has one
			Reply reply = refused("20003", "首次登录");
			return u.containsKey("actionUrl") ? reply.header("actionUrl", r.base + u.getString("actionUrl")) : reply;
		}
		if ("left".equals(u.getString("status"))) {
			return refused("20004", "不是在校师生");
		}
		if ("locked".equals(u.getString("status"))) {
			return refused("20010", "账号已锁定").header("loginErrorText", URLEncoder.encode(u.getString("lockText"), "UTF-8"));
		}
		long id = u.getLongValue("id");
		String serialNo = r.param("serialNo");
		String before = state.devices.get(id);
		if (!serial && serialNo.length() > 0 && before != null && !before.equals(serialNo)
				&& !before.equals(State.md5(serialNo)) && state.deliverer != null) {
			// another device logs in with the password: the one logged in before is sent off line
			JSONObject params = obj("date", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()),
					"fromDeviceName", r.param("deviceName"));
			state.deliverer.deliver(obj("id", "c" + UUID.randomUUID(), "from", "b:0", "fromName", "", "to", "u:" + id,
					"content", obj("command", "forceOffLine", "params", params).toJSONString(), "contentType", 0,
					"messageType", 0, "timeStamp", System.currentTimeMillis(), "xmppType", 2, "attributes",
					new JSONObject()));
		}
		if (serialNo.length() > 0) {
			state.devices.put(id, serialNo);
		}
		String token = state.newSession(id);
		String host = r.host.contains(":") ? r.host.substring(0, r.host.indexOf(':')) : r.host;
		String domain = host.endsWith("." + state.domain) ? "." + state.domain : host;
		JSONArray cookies = new JSONArray();
		cookies.add(obj("cookieName", StandInServer.SESSION_COOKIE, "cookieValue", token, "cookieDomain", domain,
				"cookiePath", "/"));
		return Reply.ok().header("ssoCookie", cookies.toJSONString()).header("userPwd", state.newPwdToken(id));
	}

	/**
	 * The web login page: loaded, the form; its script posts the form here and hands the reply, the login's
	 * result {result, ssoCookie, user: {data}, userPwd}, to the app's closeWindow.
	 */
	private Reply webLogin(Req r) throws Exception {
		if (!r.params.containsKey("password")) {
			return Reply.html(State.Html.page("统一身份认证", new String[] { "用户名", "密码" }));
		}
		Reply login = login(r, false);
		if (login.status != 200) {
			return Reply.fail(JSON.parseObject(new String(login.body, StandardCharsets.UTF_8)).getString("reason"));
		}
		JSONObject user = obj("result", "1", "data", state.loginedUser(state.userByLogin(r.param("username"))));
		return Reply.json(obj("result", 1, "ssoCookie", JSON.parseArray(login.headers.get("ssoCookie")), "user", user,
				"userPwd", login.headers.get("userPwd")));
	}

	private Reply refused(String code, String reason) {
		Reply reply = Reply.fail(reason).header("loginErrCode", code);
		reply.status = 401;
		return reply;
	}

	private Reply loginedUser(Req r) {
		return r.user == null ? Reply.noLogin() : Reply.ok(state.loginedUser(r.user));
	}

	private Reply regApnsKey(Req r) {
		String key = r.param("apnsKey").length() > 0 ? r.param("apnsKey") : r.param("miApnsKey");
		state.apnsKeys.put(r.param("serialNo"), key);
		return Reply.ok();
	}

	// ---- app store

	private JSONObject appJson(JSONObject app, String base) {
		JSONObject o = new JSONObject(true);
		long id = app.getLongValue("id");
		for (Map.Entry<String, Object> e : app.entrySet()) {
			if (!e.getKey().equals("widget") && !e.getKey().equals("defaultInstall")) {
				o.put(e.getKey(), e.getValue());
			}
		}
		o.put("iconUrl", base + "/mobile/icon/app/" + id + ".png");
		String main = app.getString("mainUrl");
		if (main.startsWith("/")) {
			o.put("mainUrl", base + main);
		}
		if (app.containsKey("transactionCountUrl")) {
			o.put("transactionCountUrl", base + app.getString("transactionCountUrl"));
		}
		o.put("downloadUrl", base + "/mobile/appFile/" + id + ".zip");
		o.put("canEnter", 1);
		o.put("testVersion", "{}");
		JSONArray widgets = new JSONArray();
		if (app.containsKey("widget")) {
			for (Object w : app.getJSONArray("widget")) {
				JSONObject c = new JSONObject(true);
				c.putAll((JSONObject) w);
				c.put("url", base + c.getString("url"));
				widgets.add(c);
			}
		}
		o.put("widget", widgets);
		return o;
	}

	private List<JSONObject> sortedApps() {
		List<JSONObject> list = new ArrayList<JSONObject>(state.apps.values());
		list.removeIf(a -> newest(a) != a);
		Collections.sort(list, (a, b) -> Integer.compare(a.getIntValue("sort"), b.getIntValue("sort")));
		return list;
	}

	private JSONArray appArray(List<JSONObject> apps, String base) {
		JSONArray array = new JSONArray();
		for (JSONObject app : apps) {
			array.add(appJson(app, base));
		}
		return array;
	}

	private Reply categories(Req r) {
		JSONArray array = new JSONArray();
		for (JSONObject c : state.list("appCategories")) {
			array.add(obj("id", String.valueOf(c.getLongValue("id")), "name", c.getString("name"), "icon",
					r.base + c.getString("icon"), "type", c.getIntValue("type")));
		}
		return Reply.ok(array);
	}

	/** Index apps: those the store marks, then those the user installed. */
	private Reply indexApps(Req r) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		Map<Long, String> installed = r.user == null ? null : state.installs.get("user:" + r.userId());
		for (JSONObject app : sortedApps()) {
			if (app.getIntValue("isIndexApp") == 1 || installed != null && installed.containsKey(app.getLong("id"))) {
				list.add(app);
			}
		}
		return Reply.ok(obj("ranks", appArray(list, r.base)));
	}

	private Reply rankApps(Req r) {
		List<JSONObject> list = sortedApps();
		int begin = Math.min(r.intParam("beginIndex", 0), list.size());
		int size = r.intParam("pageSize", 0);
		int end = size <= 0 ? list.size() : Math.min(list.size(), begin + size);
		return Reply.ok(appArray(list.subList(begin, end), r.base));
	}

	private Reply searchApps(Req r) {
		String keyword = r.param("keyword").trim().toLowerCase();
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject app : sortedApps()) {
			if (app.getString("name").toLowerCase().contains(keyword)
					|| app.getString("description").toLowerCase().contains(keyword)) {
				list.add(app);
			}
		}
		return Reply.ok(appArray(list, r.base));
	}

	private Reply defaultApps(Req r) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject app : sortedApps()) {
			if (app.getIntValue("defaultInstall") == 1) {
				list.add(app);
			}
		}
		return Reply.ok(appArray(list, r.base));
	}

	private Reply componentApps(Req r) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject app : sortedApps()) {
			if (app.containsKey("widget") && app.getJSONArray("widget").size() > 0) {
				list.add(app);
			}
		}
		return Reply.ok(appArray(list, r.base));
	}

	private JSONObject appOf(Req r) {
		if (r.param("id").length() > 0) {
			return state.apps.get(r.longParam("id"));
		}
		for (JSONObject app : state.apps.values()) {
			if (app.getString("packageName").equals(r.param("packageName"))) {
				return app;
			}
		}
		return null;
	}

	private Reply appDetail(Req r) {
		JSONObject app = appOf(r);
		return app == null ? Reply.fail("应用不存在") : Reply.ok(appJson(app, r.base));
	}

	private Reply appComponents(Req r) {
		JSONObject app = state.apps.get(r.longParam("appId"));
		if (app == null) {
			return Reply.fail("应用不存在");
		}
		return Reply.ok(obj("widget", appJson(app, r.base).getJSONArray("widget")));
	}

	private Reply installApp(Req r) {
		JSONObject app = state.apps.get(r.longParam("appId"));
		if (app == null) {
			return Reply.fail("应用不存在");
		}
		install(r, app, r.param("mobileId"));
		return Reply.ok();
	}

	/** Records the app as installed for the session's user, else for the device. */
	private void install(Req r, JSONObject app, String device) {
		String key = r.user != null ? "user:" + r.userId() : "device:" + device;
		Map<Long, String> map = state.installs.get(key);
		if (map == null) {
			map = new HashMap<Long, String>();
			state.installs.put(key, map);
		}
		map.put(app.getLong("id"), app.getString("version"));
	}

	/** The newest version of an app: of the apps with its orginAppId, the one published last under a new id. */
	private JSONObject newest(JSONObject app) {
		JSONObject newest = app;
		for (JSONObject a : state.apps.values()) {
			if (a.getLongValue("orginAppId") == app.getLongValue("orginAppId") && a.getLongValue("id") > newest.getLongValue("id")) {
				newest = a;
			}
		}
		return newest;
	}

	/** Installed apps that have a newer version: that version, its oldAppId the installed app's id. */
	private Reply appUpdates(Req r) {
		Map<Long, String> installed = r.user == null ? null : state.installs.get("user:" + r.userId());
		JSONArray array = new JSONArray();
		for (String id : r.param("appIds").split(",")) {
			JSONObject app = id.trim().length() == 0 ? null : state.apps.get(Long.valueOf(id.trim()));
			if (app != null && installed != null && installed.containsKey(app.getLong("id")) && newest(app) != app) {
				JSONObject update = appJson(newest(app), r.base);
				update.put("oldAppId", app.getLong("id"));
				array.add(update);
			}
		}
		return Reply.ok(array);
	}

	private Reply newApps(Req r) {
		long from = r.longParam("fromTime");
		long last = from;
		JSONArray apps = new JSONArray();
		for (JSONObject app : sortedApps()) {
			long time = State.time(app.getString("publishTime"));
			if (time > from) {
				apps.add(obj("appId", app.getLong("id"), "appName", app.getString("name")));
				last = Math.max(last, time);
			}
		}
		return Reply.ok(obj("lastPubTime", last, "apps", apps));
	}

	private JSONObject signature(JSONObject app, Req r) {
		String uxid = r.user == null ? r.param("uxid") : r.user.getString("loginName");
		String timestamp = String.valueOf(System.currentTimeMillis());
		String nonce = UUID.randomUUID().toString().substring(0, 8);
		String signature = State.md5(app.getLong("id") + uxid + timestamp + nonce);
		JSONObject o = new JSONObject(true);
		o.put("iportal.timestamp", timestamp);
		o.put("iportal.nonce", nonce);
		o.put("iportal.signature", signature);
		o.put("iportal.signature2", State.md5(signature + r.param("device")));
		o.put("iportal.ip", r.param("ip"));
		o.put("iportal.signature3", State.md5(uxid + timestamp + nonce));
		o.put("iportal.device", r.param("device"));
		o.put("iportal.group", r.param("group"));
		return o;
	}

	private Reply openApp(Req r) {
		JSONObject app = state.apps.get(r.longParam("id"));
		if (app == null) {
			return Reply.ok("0");
		}
		install(r, app, r.param("device"));
		if ("1".equals(r.param("isSign"))) {
			return r.user == null ? Reply.noLogin() : Reply.ok(signature(app, r));
		}
		return Reply.ok("1");
	}

	/** The contacts app's to-do count: the friend requests that wait for the user's answer. */
	private Reply contactTodoCount(Req r) {
		if (r.user == null) {
			return Reply.noLogin();
		}
		int count = 0;
		for (Set<Long> asked : state.friendRequests.values()) {
			if (asked.contains(r.userId())) {
				count++;
			}
		}
		return Reply.json(obj("result", "1", "transactionCount", count));
	}

	private Reply appValidCode(Req r) {
		JSONObject app = state.apps.get(r.longParam("id"));
		if (app == null) {
			return Reply.ok("0");
		}
		return r.user == null ? Reply.noLogin() : Reply.ok(signature(app, r));
	}

	private Reply wifiValidCode(Req r) {
		if (r.user == null) {
			return Reply.noLogin();
		}
		String timestamp = String.valueOf(System.currentTimeMillis());
		String nonce = UUID.randomUUID().toString().substring(0, 8);
		String uid = r.user.getString("loginName");
		return Reply.ok(obj("iportal.uid", uid, "iportal.timestamp", timestamp, "iportal.nonce", nonce,
				"iportal.signature3", State.md5(uid + timestamp + nonce)));
	}

	private Reply appFile(Req r) throws Exception {
		String name = r.path.substring("/mobile/appFile/".length());
		JSONObject app = name.matches("\\d+\\.zip") ? state.apps.get(Long.valueOf(name.replace(".zip", ""))) : null;
		if (app == null) {
			return Reply.status(404, "no app " + name);
		}
		return Reply.bytes("application/zip", State.appZip(app));
	}

	/** The package of the latest client release. */
	private Reply download(Req r) throws Exception {
		if (!r.path.equals(state.release.getString("downloadUrl"))) {
			return Reply.status(404, "no file " + r.path);
		}
		return Reply.bytes("application/vnd.android.package-archive", State.appZip(obj("name",
				"掌上校园 " + state.release.getString("newVersion"), "description", state.release.getString("versionContent"))));
	}

	// ---- pages, statistics

	private Reply pageUrl(Req r, String name) {
		return Reply.ok(r.base + "/mobile/page/" + name + ".html");
	}

	private Reply page(Req r) {
		String name = r.path.substring("/mobile/page/".length()).replace(".html", "");
		JSONObject page = state.data.getJSONObject("pages").getJSONObject(name);
		if (page == null) {
			return Reply.status(404, "no page " + name);
		}
		return Reply.html(State.Html.page(page.getString("title"), page.getJSONArray("items").toArray(new String[0])));
	}

	private Reply record(List<JSONObject> list, Req r) {
		JSONObject o = new JSONObject(true);
		o.putAll(r.params);
		o.put("time", System.currentTimeMillis());
		if (r.user != null) {
			o.put("sessionUserId", r.userId());
		}
		list.add(o);
		return Reply.ok();
	}

	private Reply saveUserMobile(Req r) {
		if (r.user == null) {
			return Reply.noLogin();
		}
		state.devices.put(r.userId(), r.param("mobileId"));
		return Reply.ok();
	}

	// ---- news

	private List<Long> subsOf(long userId) {
		List<Long> subs = state.userSubs.get(userId);
		if (subs == null) {
			subs = new ArrayList<Long>();
			for (JSONObject c : state.columns.values()) {
				if (c.getBooleanValue("default")) {
					subs.add(c.getLong("id"));
				}
			}
			state.userSubs.put(userId, subs);
		}
		return subs;
	}

	private JSONObject navJson(JSONObject c, int sort, String base) {
		JSONObject o = obj("id", c.getLong("id"), "columnName", c.getString("name"), "type",
				c.getBooleanValue("fixed") ? "1" : "2", "columnId", c.getLong("columnId"), "siteId", c.getLong("siteId"),
				"sort", String.valueOf(sort));
		if (c.containsKey("linkUrl")) {
			o.put("linkUrl", base + c.getString("linkUrl"));
		}
		return o;
	}

	private Reply navigation(List<Long> ids, String update, String base) {
		JSONArray subs = new JSONArray();
		int sort = 1;
		for (Long id : ids) {
			subs.add(navJson(state.columns.get(id), sort++, base));
		}
		return Reply.ok(obj("update", update, "subs", subs));
	}

	private Reply anonNavigation(Req r) {
		List<Long> ids = new ArrayList<Long>();
		for (JSONObject c : state.columns.values()) {
			if (c.getBooleanValue("default")) {
				ids.add(c.getLong("id"));
			}
		}
		return navigation(ids, "0", r.base);
	}

	/** update is "1" when a fixed column is missing from the user's subscriptions. */
	private Reply userNavigation(Req r) {
		if (r.user == null) {
			return Reply.noLogin();
		}
		List<Long> subs = subsOf(r.userId());
		String update = "0";
		for (JSONObject c : state.columns.values()) {
			if (c.getBooleanValue("fixed") && !subs.contains(c.getLong("id"))) {
				update = "1";
			}
		}
		return navigation(subs, update, r.base);
	}

	private Reply syncNavigation(Req r) {
		if (r.user == null) {
			return Reply.noLogin();
		}
		List<Long> subs = subsOf(r.userId());
		int i = 0;
		for (JSONObject c : state.columns.values()) {
			if (c.getBooleanValue("fixed") && !subs.contains(c.getLong("id"))) {
				subs.add(i++, c.getLong("id"));
			}
		}
		JSONArray navigate = new JSONArray();
		int sort = 1;
		for (Long id : subs) {
			JSONObject c = state.columns.get(id);
			JSONObject o = navJson(c, sort++, r.base);
			o.put("name", o.remove("columnName"));
			o.put("iconUrl", r.base + "/mobile/icon/column/" + id + ".png");
			navigate.add(o);
		}
		JSONArray all = new JSONArray();
		for (JSONObject c : state.columns.values()) {
			all.add(obj("id", c.getLong("id"), "name", c.getString("name"), "type", c.getBooleanValue("fixed") ? "1" : "2",
					"columnId", c.getLong("columnId"), "siteId", c.getLong("siteId")));
		}
		return Reply.ok(obj("navigate", navigate, "subs", all));
	}

	private Reply recAndUserSubs(Req r) {
		if (r.user == null) {
			return Reply.noLogin();
		}
		List<Long> subs = subsOf(r.userId());
		JSONArray user = new JSONArray();
		JSONArray rec = new JSONArray();
		for (Long id : subs) {
			JSONObject c = state.columns.get(id);
			user.add(obj("id", id, "columnName", c.getString("name"), "columnId", c.getLong("columnId"), "siteId",
					c.getLong("siteId")));
		}
		for (JSONObject c : state.columns.values()) {
			if (!subs.contains(c.getLong("id"))) {
				rec.add(obj("id", c.getLong("id"), "columnName", c.getString("name"), "columnId", c.getLong("columnId"),
						"siteId", c.getLong("siteId")));
			}
		}
		return Reply.ok(obj("userSubs", user, "recSubs", rec));
	}

	private JSONObject column(long siteId, long columnId) {
		for (JSONObject c : state.columns.values()) {
			if (c.getLongValue("siteId") == siteId && c.getLongValue("columnId") == columnId) {
				return c;
			}
		}
		return null;
	}

	private Reply subscribe(Req r, boolean add) {
		if (r.user == null) {
			return Reply.noLogin();
		}
		JSONObject c = column(r.longParam("siteId"), r.longParam("columnId"));
		if (c == null) {
			return Reply.fail("栏目不存在");
		}
		List<Long> subs = subsOf(r.userId());
		if (add) {
			if (!subs.contains(c.getLong("id"))) {
				subs.add(c.getLong("id"));
			}
		} else {
			if (c.getBooleanValue("fixed")) {
				return Reply.fail("固定栏目不能取消订阅");
			}
			subs.remove(c.getLong("id"));
		}
		return Reply.ok();
	}

	private Reply sortNavigation(Req r) {
		if (r.user == null) {
			return Reply.noLogin();
		}
		List<Long> subs = subsOf(r.userId());
		List<Long> sorted = new ArrayList<Long>();
		for (String id : r.param("ids").split(",")) {
			if (id.trim().length() > 0 && subs.contains(Long.valueOf(id.trim()))) {
				sorted.add(Long.valueOf(id.trim()));
			}
		}
		for (Long id : subs) {
			if (!sorted.contains(id)) {
				sorted.add(id);
			}
		}
		subs.clear();
		subs.addAll(sorted);
		return Reply.ok();
	}

	/** A column's articles, newest first; rowId is the position, 1 for the newest. */
	private List<JSONObject> columnArticles(long siteId, long columnId) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject a : state.articles.values()) {
			if (a.getLongValue("siteId") == siteId && a.getLongValue("columnId") == columnId) {
				list.add(a);
			}
		}
		Collections.sort(list, (a, b) -> Long.compare(State.time(b.getString("time")), State.time(a.getString("time"))));
		return list;
	}

	private String articleUrl(JSONObject a, String base) {
		return base + "/mobile/article/" + a.getLong("id") + ".html";
	}

	private Reply articleList(Req r) {
		boolean known = false;
		for (JSONObject c : state.columns.values()) {
			known |= c.getLongValue("siteId") == r.longParam("siteId") && c.getLongValue("columnId") == r.longParam("columnId");
		}
		if (!known) {
			return Reply.fail("栏目不存在");
		}
		List<JSONObject> list = columnArticles(r.longParam("siteId"), r.longParam("columnId"));
		long cursor = r.longParam("rowId");
		int pageSize = r.intParam("pageSize", 20);
		JSONArray pics = new JSONArray();
		JSONArray articles = new JSONArray();
		for (int i = 0; i < list.size(); i++) {
			JSONObject a = list.get(i);
			long id = a.getLongValue("id");
			String icon = r.base + "/mobile/icon/article/" + id + ".png";
			if (a.getBooleanValue("top")) {
				pics.add(obj("id", id, "title", a.getString("title"), "iconUrl", icon, "articleUrl", articleUrl(a, r.base),
						"commentState", 1, "isNeedConfirm", 0));
			}
			long rowId = i + 1;
			if (rowId > cursor && articles.size() < pageSize) {
				JSONArray icons = new JSONArray();
				icons.add(icon);
				articles.add(obj("id", id, "articleUrl", articleUrl(a, r.base), "commentCount",
						a.getJSONArray("comments").size(), "from", a.getString("from"), "iconUrls", icons.toJSONString(),
						"title", a.getString("title"), "isSpecialTopic", "0", "publishTimestamp",
						State.time(a.getString("time")), "rowId", rowId, "commentState", 1, "isNeedConfirm", 0,
						"dateFormat", "yyyy-MM-dd HH:mm"));
			}
		}
		return Reply.ok(obj("pics", pics, "articles", articles));
	}

	private Reply articleContent(Req r) {
		JSONObject a = state.articles.get(r.longParam("articleId"));
		if (a == null) {
			return Reply.fail("文章不存在");
		}
		return Reply.ok(obj("id", a.getLong("id"), "siteId", a.getLong("siteId"), "title", a.getString("title"), "from",
				a.getString("from"), "publishTime", a.getString("time"), "content", a.getString("content")));
	}

	private Reply comments(Req r) {
		JSONObject a = state.articles.get(r.longParam("articleId"));
		if (a == null) {
			return Reply.fail("文章不存在");
		}
		JSONArray array = new JSONArray();
		for (Object o : a.getJSONArray("comments")) {
			JSONObject c = (JSONObject) o;
			array.add(obj("userName", c.getString("userName"), "createTime", c.getString("time"), "content",
					c.getString("content")));
		}
		return Reply.ok(array);
	}

	private Reply comment(Req r, boolean needUser) {
		if (needUser && r.user == null) {
			return Reply.noLogin();
		}
		JSONObject a = state.articles.get(r.longParam("articleId"));
		if (a == null) {
			return Reply.fail("文章不存在");
		}
		if (r.param("content").trim().length() == 0) {
			return Reply.fail("评论内容不能为空");
		}
		a.getJSONArray("comments").add(obj("userName", r.user == null ? "匿名用户" : r.user.getString("name"), "content",
				r.param("content").trim(), "time", State.format(System.currentTimeMillis())));
		return Reply.ok();
	}

	private Reply searchArticles(Req r) {
		String keyword = r.param("keyword").trim();
		JSONArray array = new JSONArray();
		for (JSONObject a : state.articles.values()) {
			if (keyword.length() > 0 && (a.getString("title").contains(keyword) || a.getString("content").contains(keyword))) {
				array.add(obj("id", a.getLong("id"), "siteId", a.getLong("siteId"), "title", a.getString("title"),
						"articleUrl", articleUrl(a, r.base), "isNeedConfirm", 0, "commentState", 1));
			}
		}
		return Reply.ok(array);
	}

	private Reply articlePage(Req r) {
		String id = r.path.substring("/mobile/article/".length()).replace(".html", "");
		JSONObject a = id.matches("\\d+") ? state.articles.get(Long.valueOf(id)) : null;
		if (a == null) {
			return Reply.status(404, "no article " + id);
		}
		return Reply.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + State.Html.esc(a.getString("title"))
				+ "</title></head><body><h3>" + State.Html.esc(a.getString("title")) + "</h3><p>"
				+ State.Html.esc(a.getString("from") + " " + a.getString("time")) + "</p>" + a.getString("content")
				+ "</body></html>");
	}

	// ---- user attributes

	/** The user's own attributes [{id, name, value}]; publicOnly: another user's card with the public ones. */
	private Reply attributes(Req r, boolean publicOnly) {
		if (r.user == null) {
			return Reply.noLogin();
		}
		JSONObject u = publicOnly ? state.user(r.longParam("userId")) : r.user;
		if (u == null) {
			return Reply.fail("用户不存在");
		}
		JSONArray array = new JSONArray();
		for (Object o : u.getJSONArray("attributes")) {
			JSONObject a = (JSONObject) o;
			if (!publicOnly || a.getBooleanValue("public")) {
				array.add(obj("id", a.getString("id"), "name", a.getString("name"), "value", a.getString("value")));
			}
		}
		if (!publicOnly) {
			return Reply.ok(array);
		}
		JSONObject card = state.contactUser(u, r.base);
		card.put("deptName", state.deptName(u.getLongValue("departmentId")));
		card.put("attributes", array);
		return Reply.ok(card);
	}

	private Reply updateAttributes(Req r) {
		if (r.user == null) {
			return Reply.noLogin();
		}
		for (Object o : r.user.getJSONArray("attributes")) {
			JSONObject a = (JSONObject) o;
			if (r.params.containsKey(a.getString("id"))) {
				a.put("value", r.params.get(a.getString("id")));
			}
		}
		return Reply.ok();
	}

	// ---- address book

	private JSONArray orgArray() {
		JSONArray orgs = new JSONArray();
		for (JSONObject d : state.departments.values()) {
			long id = d.getLongValue("id");
			orgs.add(obj("id", id, "name", d.getString("name"), "parentDeptId", d.getLongValue("parentId"), "path",
					state.deptPath(id), "sort", d.getIntValue("sort")));
		}
		return orgs;
	}

	private String topOrgs() {
		StringBuilder sb = new StringBuilder();
		for (JSONObject d : state.departments.values()) {
			if (d.getLongValue("parentId") == 0) {
				sb.append(sb.length() > 0 ? "," : "").append(d.getLong("id"));
			}
		}
		return sb.toString();
	}

	private Reply orgs(Req r) {
		if (r.user == null) {
			return Reply.noLogin();
		}
		return Reply.ok(obj("topOrgs", topOrgs(), "orgs", orgArray()));
	}

	/**
	 * The users (links false) or the user-department links {id, deptId, userId, sort} (links true),
	 * of one department when deptId is given, else of all.
	 */
	private Reply deptUsers(Req r, boolean links) {
		if (r.user == null) {
			return Reply.noLogin();
		}
		long deptId = r.longParam("deptId");
		JSONArray array = new JSONArray();
		int sort = 1;
		for (JSONObject u : state.users.values()) {
			long dept = u.getLongValue("departmentId");
			if (deptId == 0 || dept == deptId) {
				array.add(links ? obj("id", dept * 100000 + u.getLongValue("id"), "deptId", dept, "userId",
						u.getLongValue("id"), "sort", sort++) : state.contactUser(u, r.base));
			}
		}
		return Reply.ok(array);
	}

	private Reply searchUsers(Req r) {
		if (r.user == null) {
			return Reply.noLogin();
		}
		String k = r.param("keyword").trim().toLowerCase();
		JSONArray array = new JSONArray();
		for (JSONObject u : state.users.values()) {
			if (k.length() > 0 && (u.getString("name").contains(k) || u.getString("loginName").contains(k)
					|| u.getString("pinyin").contains(k) || u.getString("phone").contains(k))) {
				array.add(obj("uid", String.valueOf(u.getLong("id")), "uname", u.getString("name"), "oname",
						state.deptName(u.getLongValue("departmentId"))));
			}
		}
		return Reply.ok(array);
	}

	private Reply userInfo(Req r) {
		JSONObject u = state.user(r.longParam("userId"));
		if (u == null) {
			return Reply.fail("用户不存在");
		}
		JSONObject o = state.contactUser(u, r.base);
		o.put("name", u.getString("name"));
		return Reply.ok(o);
	}

	private Reply favorites(Req r) {
		if (r.user == null) {
			return Reply.noLogin();
		}
		List<Long> list = state.favorites.get(r.userId());
		if (list == null) {
			list = new ArrayList<Long>();
			state.favorites.put(r.userId(), list);
		}
		long id = r.longParam("userId");
		if ("add".equals(r.param("act"))) {
			if (state.user(id) == null) {
				return Reply.fail("用户不存在");
			}
			if (!list.contains(id)) {
				list.add(id);
			}
		} else if ("del".equals(r.param("act")) || "delete".equals(r.param("act")) || "remove".equals(r.param("act"))) {
			list.remove(Long.valueOf(id));
		}
		JSONArray array = new JSONArray();
		for (Long f : list) {
			array.add(obj("id", f, "name", state.user(f).getString("name")));
		}
		return Reply.ok(array);
	}

	private Reply checkFriend(Req r) {
		if (r.user == null) {
			return Reply.noLogin();
		}
		long id = r.longParam("userId");
		if (state.user(id) == null) {
			return Reply.fail("用户不存在");
		}
		if (state.friend(r.userId(), id) == null) {
			return Reply.json(obj("result", "2", "data", new JSONObject()));
		}
		return Reply.ok(state.friendJson(r.userId(), id, r.base));
	}
}
