// Stands in for the institution's servers (portal, news, identity, address book, IM): the state they
// share, seeded from stubs/server-data.json. Not the institution's code; used by tests and the start.
package com.minonix.iportal.standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** All state of the stand-in. Every method is called under the instance's lock (see StandInServer). */
public class State {

	/** Delivers a stored message to the connected receivers; set by the XMPP service. */
	public interface Deliverer {
		void deliver(JSONObject message);
	}

	final JSONObject data;
	final String domain;
	final Map<Long, JSONObject> users = new LinkedHashMap<Long, JSONObject>();
	final Map<Long, JSONObject> departments = new LinkedHashMap<Long, JSONObject>();
	final Map<Long, JSONObject> apps = new LinkedHashMap<Long, JSONObject>();
	final Map<Long, JSONObject> columns = new LinkedHashMap<Long, JSONObject>();
	final Map<Long, JSONObject> articles = new LinkedHashMap<Long, JSONObject>();
	final Map<Long, JSONObject> boxes = new LinkedHashMap<Long, JSONObject>();

	/** session cookie value -> user id */
	final Map<String, Long> sessions = new HashMap<String, Long>();
	/** userPwd token handed out at login -> user id (the serial login takes it as password) */
	final Map<String, Long> pwdTokens = new HashMap<String, Long>();
	/** user id -> device serial sent at login */
	final Map<Long, String> devices = new HashMap<Long, String>();
	/** user id -> navigation column ids in the user's order */
	final Map<Long, List<Long>> userSubs = new HashMap<Long, List<Long>>();
	/** owner id -> friend id -> {groupId, remark} */
	final Map<Long, Map<Long, JSONObject>> friends = new HashMap<Long, Map<Long, JSONObject>>();
	/** owner id -> user ids asked to be friends (pending requests the owner sent) */
	final Map<Long, Set<Long>> friendRequests = new HashMap<Long, Set<Long>>();
	final Map<Long, List<Long>> favorites = new HashMap<Long, List<Long>>();
	final List<JSONObject> messages = new ArrayList<JSONObject>();
	/** "userId|messageId" the user has read, or deleted */
	final Set<String> read = new HashSet<String>();
	final Set<String> deleted = new HashSet<String>();
	/** "userId|targetId" -> time before which the session's messages are gone for the user */
	final Map<String, Long> clearedSessions = new HashMap<String, Long>();
	final Map<String, JSONObject> resources = new LinkedHashMap<String, JSONObject>();
	final Map<String, byte[]> resourceBytes = new HashMap<String, byte[]>();
	/** album id -> group album {albumId, boxId, subject, remark, createrId, photos: photo id -> photo} */
	final Map<String, JSONObject> albums = new LinkedHashMap<String, JSONObject>();
	/** device or user key -> app id -> installed version */
	final Map<String, Map<Long, String>> installs = new HashMap<String, Map<Long, String>>();
	final List<JSONObject> visits = new ArrayList<JSONObject>();
	final List<JSONObject> errorLogs = new ArrayList<JSONObject>();
	final List<JSONObject> feedbacks = new ArrayList<JSONObject>();
	final Map<Long, JSONObject> msgConfigs = new HashMap<Long, JSONObject>();
	/** device serial -> push key */
	final Map<String, String> apnsKeys = new HashMap<String, String>();
	/** the latest client release {newVersion, versionContent, downloadUrl, forceUpdate}, and the start popup (none: {}) */
	JSONObject release;
	JSONObject popupBox;
	Deliverer deliverer;
	private long nextId = System.currentTimeMillis();

	State(File dataFile) throws IOException {
		String text = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
		data = JSON.parseObject(text, Feature.OrderedField);
		domain = data.getString("domain");
		release = data.getJSONObject("release");
		popupBox = data.getJSONObject("popupBox");
		for (JSONObject u : list("users")) {
			users.put(u.getLong("id"), u);
		}
		for (JSONObject d : list("departments")) {
			departments.put(d.getLong("id"), d);
		}
		for (JSONObject a : list("apps")) {
			apps.put(a.getLong("id"), a);
		}
		for (JSONObject c : list("columns")) {
			columns.put(c.getLong("id"), c);
		}
		for (JSONObject a : list("articles")) {
			articles.put(a.getLong("id"), a);
		}
		for (JSONObject b : list("boxes")) {
			boxes.put(b.getLong("id"), b);
		}
		for (Object pair : data.getJSONArray("friends")) {
			JSONArray p = (JSONArray) pair;
			makeFriends(p.getLongValue(0), p.getLongValue(1));
		}
		JSONObject favs = data.getJSONObject("favorites");
		for (String owner : favs.keySet()) {
			List<Long> ids = new ArrayList<Long>();
			for (Object id : favs.getJSONArray(owner)) {
				ids.add(((Number) id).longValue());
			}
			favorites.put(Long.valueOf(owner), ids);
		}
		for (JSONObject m : list("messages")) {
			JSONObject stored = newMessage(m.getString("from"), m.getString("to"), m.getString("content"),
					m.getIntValue("contentType"), m.getIntValue("messageType"), m.getJSONObject("attributes"), null);
			stored.put("timeStamp", time(m.getString("time")));
		}
	}

	List<JSONObject> list(String key) {
		List<JSONObject> result = new ArrayList<JSONObject>();
		for (Object o : data.getJSONArray(key)) {
			result.add((JSONObject) o);
		}
		return result;
	}

	synchronized long nextId() {
		return ++nextId;
	}

	static long time(String text) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(text).getTime();
		} catch (ParseException e) {
			throw new IllegalArgumentException(text, e);
		}
	}

	static String format(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(time);
	}

	// ---- users and sessions

	JSONObject userByLogin(String name) {
		if (name == null) {
			return null;
		}
		for (JSONObject u : users.values()) {
			if (name.equals(u.getString("loginName")) || name.equals(String.valueOf(u.getLong("id")))) {
				return u;
			}
		}
		return null;
	}

	JSONObject user(long id) {
		return users.get(id);
	}

	String newSession(long userId) {
		String token = UUID.randomUUID().toString().replace("-", "");
		sessions.put(token, userId);
		return token;
	}

	String newPwdToken(long userId) {
		for (Map.Entry<String, Long> e : pwdTokens.entrySet()) {
			if (e.getValue() == userId) {
				return e.getKey();
			}
		}
		String token = md5("pwd:" + userId + ":" + UUID.randomUUID());
		pwdTokens.put(token, userId);
		return token;
	}

	/** The user a XMPP login names, if the secret is one this user may log in with. */
	JSONObject xmppUser(String name, String secret) {
		if (name == null) {
			return null;
		}
		String n = name.startsWith("u_") || name.startsWith("u:") ? name.substring(2) : name;
		JSONObject u = userByLogin(n);
		if (u == null || secret == null) {
			return null;
		}
		long id = u.getLongValue("id");
		if (secret.equals(u.getString("password")) || Long.valueOf(id).equals(pwdTokens.get(secret))
				|| Long.valueOf(id).equals(sessions.get(secret)) || secret.equals(devices.get(id))) {
			return u;
		}
		return null;
	}

	/** The user as Get_Logined_User_URL and the contact lists give it. */
	JSONObject loginedUser(JSONObject u) {
		long id = u.getLongValue("id");
		JSONObject o = new JSONObject(true);
		o.put("userId", id);
		o.put("username", u.getString("name"));
		o.put("loginName", u.getString("loginName"));
		o.put("uxid", u.getString("loginName"));
		o.put("hasPhoto", u.getString("hasPhoto"));
		o.put("sex", u.getString("sex"));
		String device = devices.get(id);
		o.put("device", device == null || device.length() == 0 ? md5("device:" + id) : device);
		o.put("departmentId", String.valueOf(u.getLongValue("departmentId")));
		o.put("identity", String.valueOf(u.getIntValue("identity")));
		o.put("groups", "");
		return o;
	}

	JSONObject contactUser(JSONObject u, String base) {
		long id = u.getLongValue("id");
		JSONObject o = new JSONObject(true);
		o.put("id", id);
		o.put("userId", id);
		o.put("userName", u.getString("name"));
		o.put("loginName", u.getString("loginName"));
		o.put("uxid", u.getString("loginName"));
		o.put("iconUrl", base + "/_ids_mobile/showNormalHeader15?userId=" + id);
		o.put("hasPhoto", u.getString("hasPhoto"));
		o.put("isActivated", u.getString("activated"));
		o.put("activated", "1".equals(u.getString("activated")));
		o.put("sex", u.getString("sex"));
		o.put("mobilePhone", u.getString("phone"));
		o.put("telephone", u.getString("telephone"));
		o.put("email", u.getString("email"));
		o.put("pinyin", u.getString("pinyin"));
		o.put("orgId", u.getLongValue("departmentId"));
		o.put("deptId", u.getLongValue("departmentId"));
		return o;
	}

	String deptName(long id) {
		JSONObject d = departments.get(id);
		return d == null ? "" : d.getString("name");
	}

	String deptPath(long id) {
		JSONObject d = departments.get(id);
		if (d == null) {
			return "";
		}
		long parent = d.getLongValue("parentId");
		return (parent == 0 ? "" : deptPath(parent)) + "/" + id;
	}

	// ---- friends

	void makeFriends(long a, long b) {
		addFriend(a, b);
		addFriend(b, a);
	}

	private void addFriend(long owner, long friend) {
		Map<Long, JSONObject> map = friends.get(owner);
		if (map == null) {
			map = new LinkedHashMap<Long, JSONObject>();
			friends.put(owner, map);
		}
		if (!map.containsKey(friend)) {
			JSONObject f = new JSONObject(true);
			f.put("id", owner * 100000 + friend);
			f.put("groupId", 0L);
			f.put("remark", "");
			map.put(friend, f);
		} else if (map.get(friend).getLongValue("groupId") == BLACKLIST_GROUP) {
			map.get(friend).put("groupId", 0L);
		}
	}

	JSONObject friend(long owner, long friend) {
		Map<Long, JSONObject> map = friends.get(owner);
		return map == null ? null : map.get(friend);
	}

	void removeFriend(long owner, long friend) {
		Map<Long, JSONObject> map = friends.get(owner);
		if (map != null) {
			map.remove(friend);
		}
		map = friends.get(friend);
		if (map != null) {
			map.remove(owner);
		}
	}

	/**
	 * Asks the other user to be friends: a message from "b:1" (im_sysSubtype "im_friendVerify",
	 * im_friendVerifyCommand "request", im_confirmCommand the command that accepts). Returns the reason
	 * it cannot, or null.
	 */
	String requestFriend(long me, long other, String remark) {
		if (users.get(other) == null || other == me) {
			return "用户不存在";
		}
		// a friend I put on the blacklist can be asked again; accepting takes them off it
		if (friend(me, other) != null && friend(me, other).getLongValue("groupId") != BLACKLIST_GROUP) {
			return "你们已经是好友";
		}
		Set<Long> asked = friendRequests.get(me);
		if (asked == null) {
			asked = new LinkedHashSet<Long>();
			friendRequests.put(me, asked);
		}
		asked.add(other);
		JSONObject params = new JSONObject(true);
		params.put("userId", me);
		JSONObject command = new JSONObject(true);
		command.put("command", "confirmFriend");
		command.put("params", params);
		JSONObject attributes = new JSONObject(true);
		attributes.put("im_sysSubtype", "im_friendVerify");
		attributes.put("im_friendVerifyCommand", "request");
		attributes.put("im_confirmCommand", command.toJSONString());
		attributes.put("im_requestUserId", "u:" + me);
		attributes.put("im_requestUserName", users.get(me).getString("name"));
		String text = users.get(me).getString("name") + " 请求添加你为好友"
				+ (remark == null || remark.length() == 0 ? "" : "：" + remark);
		newMessage(FRIEND_REQUEST_BOX, "u:" + other, text, 0, 0, attributes, null);
		return null;
	}

	/** Answers the request the other user sent me. Returns the reason it cannot, or null. */
	String answerFriend(long me, long other, boolean accept) {
		Set<Long> asked = friendRequests.get(other);
		if (asked == null || !asked.contains(me)) {
			return "没有该好友请求";
		}
		asked.remove(me);
		if (accept) {
			makeFriends(me, other);
			JSONObject attributes = new JSONObject(true);
			attributes.put("im_sysSubtype", "im_friendVerify");
			attributes.put("im_friendVerifyCommand", "agree");
			attributes.put("im_requestUserId", "u:" + me);
			newMessage(FRIEND_REQUEST_BOX, "u:" + other, users.get(me).getString("name") + " 已同意你的好友请求", 0, 0, attributes,
					null);
		}
		return null;
	}

	static final String FRIEND_REQUEST_BOX = "b:1";
	static final long BLACKLIST_GROUP = -10;

	/** A friend as Check_Friend_By_Id_URL and the friend list give it. */
	JSONObject friendJson(long owner, long friendId, String base) {
		JSONObject u = users.get(friendId);
		JSONObject f = friend(owner, friendId);
		JSONObject o = new JSONObject(true);
		o.put("id", f.getLongValue("id"));
		o.put("userId", friendId);
		o.put("ownerId", owner);
		o.put("loginName", u.getString("loginName"));
		o.put("iconUrl", base + "/_ids_mobile/showNormalHeader15?userId=" + friendId);
		o.put("hasPhoto", u.getString("hasPhoto"));
		o.put("sex", u.getString("sex"));
		o.put("mobilePhone", u.getString("phone"));
		o.put("telePhone", u.getString("telephone"));
		o.put("email", u.getString("email"));
		o.put("pinyin", u.getString("pinyin"));
		o.put("noteName", f.getString("remark"));
		o.put("userName", u.getString("name"));
		o.put("groupId", f.getLongValue("groupId"));
		o.put("isActivated", u.getString("activated"));
		return o;
	}

	// ---- messages

	String addressName(String address) {
		if (address == null) {
			return "";
		}
		long id = Long.parseLong(address.substring(2));
		if (address.startsWith("u:")) {
			JSONObject u = users.get(id);
			return u == null ? address : u.getString("name");
		}
		JSONObject b = boxes.get(id);
		return b == null ? address : b.getString("name");
	}

	/** Stores a message and hands it to the deliverer; id null gives a new one. */
	JSONObject newMessage(String from, String to, String content, int contentType, int messageType, JSONObject attributes,
			String id) {
		JSONObject m = new JSONObject(true);
		m.put("id", id == null || id.length() == 0 ? "m" + nextId() : id);
		m.put("from", from);
		m.put("fromName", addressName(from));
		m.put("to", to);
		m.put("content", content == null ? "" : content);
		m.put("contentType", contentType);
		m.put("messageType", messageType);
		m.put("timeStamp", System.currentTimeMillis());
		m.put("xmppType", 0);
		m.put("attributes", attributes == null ? new JSONObject() : attributes);
		messages.add(m);
		if (deliverer != null) {
			deliverer.deliver(m);
		}
		return m;
	}

	Set<Long> members(JSONObject box) {
		Set<Long> result = new LinkedHashSet<Long>();
		for (Object id : box.getJSONArray("members")) {
			result.add(((Number) id).longValue());
		}
		return result;
	}

	/** The user's message settings. */
	JSONObject msgConfig(long userId) {
		JSONObject c = msgConfigs.get(userId);
		if (c == null) {
			c = new JSONObject(true);
			c.put("isReceivePushMsg", "1");
			c.put("isVoiceAlert", "1");
			c.put("onlyReceiveFriendMsg", "0");
			c.put("groups", new JSONObject());
			msgConfigs.put(userId, c);
		}
		return c;
	}

	/** The users a message goes to. */
	Set<Long> receivers(JSONObject m) {
		Set<Long> result = new LinkedHashSet<Long>();
		String to = m.getString("to");
		if (to.startsWith("u:")) {
			result.add(Long.valueOf(to.substring(2)));
		} else {
			JSONObject box = boxes.get(Long.valueOf(to.substring(2)));
			if (box != null) {
				result.addAll(members(box));
			}
			String from = m.getString("from");
			if (from.startsWith("u:")) {
				result.remove(Long.valueOf(from.substring(2)));
			}
		}
		return result;
	}

	boolean involves(JSONObject m, long userId) {
		String me = "u:" + userId;
		return me.equals(m.getString("from")) || receivers(m).contains(userId);
	}

	/** The conversation a message belongs to, seen by the user. */
	String sessionTarget(JSONObject m, long userId) {
		String to = m.getString("to");
		if (to.startsWith("b:")) {
			return to;
		}
		return ("u:" + userId).equals(m.getString("from")) ? to : m.getString("from");
	}

	/** The user's messages, oldest first, without those deleted or cleared. */
	List<JSONObject> messagesOf(long userId) {
		List<JSONObject> result = new ArrayList<JSONObject>();
		for (JSONObject m : messages) {
			if (!involves(m, userId) || deleted.contains(userId + "|" + m.getString("id"))) {
				continue;
			}
			Long cleared = clearedSessions.get(userId + "|" + sessionTarget(m, userId));
			if (cleared != null && m.getLongValue("timeStamp") <= cleared) {
				continue;
			}
			result.add(m);
		}
		Collections.sort(result, (a, b) -> Long.compare(a.getLongValue("timeStamp"), b.getLongValue("timeStamp")));
		return result;
	}

	boolean isRead(JSONObject m, long userId) {
		return ("u:" + userId).equals(m.getString("from")) || read.contains(userId + "|" + m.getString("id"));
	}

	/**
	 * The message as the user sees it: a group message comes from its box, the speaker in
	 * im_speakerId/im_speakerName; a box's message names the box type in im_boxType ("2" a group); a sent
	 * one names its receiver in im_toName; im_read is "1" once read.
	 */
	JSONObject messageFor(JSONObject m, long userId) {
		JSONObject o = new JSONObject(true);
		o.putAll(m);
		JSONObject attributes = new JSONObject(true);
		attributes.putAll(m.getJSONObject("attributes"));
		String from = m.getString("from");
		String to = m.getString("to");
		if (to.startsWith("b:") && from.startsWith("u:")) {
			o.put("from", to);
			o.put("fromName", addressName(to));
			o.put("to", "u:" + userId);
			attributes.put("im_speakerId", from);
			attributes.put("im_speakerName", addressName(from));
		} else if (from.equals("u:" + userId)) {
			attributes.put("im_toName", addressName(to));
		}
		JSONObject box = o.getString("from").startsWith("b:") ? boxes.get(Long.valueOf(o.getString("from").substring(2))) : null;
		if (box != null) {
			attributes.put("im_boxType", box.getString("type"));
		}
		if (isRead(m, userId)) {
			attributes.put("im_read", "1");
		}
		o.put("attributes", attributes);
		o.put("read", isRead(m, userId) ? 1 : 0);
		return o;
	}

	JSONObject findMessage(String id) {
		for (JSONObject m : messages) {
			if (m.getString("id").equals(id)) {
				return m;
			}
		}
		return null;
	}

	// ---- files, images, zips

	static String md5(String text) {
		return md5(text.getBytes(StandardCharsets.UTF_8));
	}

	static String md5(byte[] bytes) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The md5 of the first and of the last 1024 bytes, as a quick upload names them. */
	static String[] fileSigns(byte[] bytes) {
		int n = Math.min(1024, bytes.length);
		byte[] head = new byte[n];
		byte[] tail = new byte[n];
		System.arraycopy(bytes, 0, head, 0, n);
		System.arraycopy(bytes, bytes.length - n, tail, 0, n);
		return new String[] { md5(bytes), md5(head), md5(tail) };
	}

	JSONObject resourceBySign(String full, String head, String tail) {
		for (JSONObject r : resources.values()) {
			if (r.getString("fullMD5").equalsIgnoreCase(full) && (head == null || r.getString("headMD5").equalsIgnoreCase(head))
					&& (tail == null || r.getString("tailMD5").equalsIgnoreCase(tail))) {
				return r;
			}
		}
		return null;
	}

	/** A solid 48x48 PNG whose colour follows the key. */
	static byte[] png(String key) {
		int h = key.hashCode();
		int r = 64 + (h & 0x7f), g = 64 + ((h >> 8) & 0x7f), b = 64 + ((h >> 16) & 0x7f);
		int size = 48;
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < size; y++) {
			raw.write(0);
			for (int x = 0; x < size; x++) {
				raw.write(r);
				raw.write(g);
				raw.write(b);
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw.toByteArray());
		deflater.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (!deflater.finished()) {
			z.write(buf, 0, deflater.deflate(buf));
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' }, 0, 8);
		byte[] ihdr = { 0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0 };
		chunk(out, "IHDR", ihdr);
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] body) {
		int len = body.length;
		out.write(new byte[] { (byte) (len >>> 24), (byte) (len >>> 16), (byte) (len >>> 8), (byte) len }, 0, 4);
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		out.write(t, 0, 4);
		out.write(body, 0, len);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(body);
		long c = crc.getValue();
		out.write(new byte[] { (byte) (c >>> 24), (byte) (c >>> 16), (byte) (c >>> 8), (byte) c }, 0, 4);
	}

	/** An app's package: www/index.html that names the app. */
	static byte[] appZip(JSONObject app) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		zip.putNextEntry(new ZipEntry("www/index.html"));
		zip.write(Html.page(app.getString("name"), new String[] { app.getString("description") })
				.getBytes(StandardCharsets.UTF_8));
		zip.closeEntry();
		zip.close();
		return out.toByteArray();
	}

	/** Small HTML pages. */
	static class Html {
		static String esc(String s) {
			return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
		}

		static String page(String title, String[] items) {
			StringBuilder sb = new StringBuilder();
			sb.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">")
					.append("<title>").append(esc(title)).append("</title></head><body><h3>").append(esc(title)).append("</h3><ul>");
			for (String item : items) {
				sb.append("<li>").append(esc(item)).append("</li>");
			}
			return sb.append("</ul></body></html>").toString();
		}
	}
}
