// Stands in for the institution's IM server, HTTP side (/im/*): conversations, messages, files, message
// boxes, message settings. Shares State with the XMPP service. Not the institution's code.
package com.minonix.iportal.standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.minonix.iportal.standin.StandInServer.Reply;
import com.minonix.iportal.standin.StandInServer.Req;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves the IM HTTP endpoints from the in-memory State it shares with the XMPP side. register
 * binds each /im path to a handler, and each handler reads its parameters from Req and answers
 * with a Reply. Conversations are not stored: sessions and messages rebuild them on every call
 * from state.messagesOf. Reading, deleting and clearing only record "userId|id" keys in shared
 * collections. An upload becomes a resource record plus bytes keyed by resId, which quick upload,
 * downloads and album photos then look up. Most handlers answer noLogin before touching state when
 * the request has no user.
 */
class Im {

	/** The largest file a chat takes, in bytes. */
	static final long FILE_LIMIT = 50L * 1024 * 1024;

	private final State state;

	Im(State state) {
		this.state = state;
	}

	/**
	 * feedbackMsg answers ok without reading anything, and the create and update album routes
	 * share saveAlbum through its flag.
	 */
	void register(StandInServer s) {
		s.route("/im/queryMySessionMessages", this::sessions);
		s.route("/im/queryMyMessages", this::messages);
		s.route("/im/setMyMsgAllRead", this::setRead);
		s.route("/im/deleteMyMessage", this::deleteMessages);
		s.route("/im/deleteMyMsgSession", this::deleteSession);
		s.route("/im/getMessageBox", this::messageBox);
		s.route("/im/checkLimitAndSpace", this::checkLimit);
		s.route("/im/resIsExists", this::resIsExists);
		s.route("/im/resUpload", this::upload);
		s.route("/im/resQuickUpload", this::quickUpload);
		s.route("/im/getResource", r -> resource(r, false));
		s.route("/im/getResourceThumb", r -> resource(r, true));
		s.route("/im/queryMyDocs", this::docs);
		s.route("/im/feedbackMsg", r -> Reply.ok());
		s.route("/im/getMsgConfig21_1", this::msgConfig);
		s.route("/im/group/getUserConfig", this::groupConfig);
		s.route("/im/group/queryMyGroups", this::groups);
		s.route("/im/group/createAlbum", r -> saveAlbum(r, true));
		s.route("/im/group/updateAlbum", r -> saveAlbum(r, false));
		s.route("/im/group/deleteAlbum", this::deleteAlbum);
		s.route("/im/group/createAlbumPhoto", this::createAlbumPhoto);
		s.route("/im/group/deleteAlbumPhoto", this::deleteAlbumPhotos);
	}

	/**
	 * Builds one row per conversation target, in the order messagesOf yields messages. Each later
	 * message overwrites msgContent, msgTimeStamp and lastMessage, so a row ends with the last
	 * message visited. The final sort then puts rows with the highest timestamp first.
	 */
	private Reply sessions(Req r) {
		if (r.user == null) {
			return Reply.noLogin();
		}
		long me = r.userId();
		Map<String, JSONObject> byTarget = new LinkedHashMap<String, JSONObject>();
		for (JSONObject m : state.messagesOf(me)) {
			String target = state.sessionTarget(m, me);
			JSONObject s = byTarget.get(target);
			if (s == null) {
				s = new JSONObject(true);
				s.put("targetId", target);
				s.put("targetName", state.addressName(target));
				s.put("unReadCount", 0);
				// Only a target of the form "b:<boxId>" names a message box. A box of type "2"
				// counts as a group here, as it does in myGroups.
				JSONObject box = target.startsWith("b:") ? state.boxes.get(Long.valueOf(target.substring(2))) : null;
				s.put("isGroupBox", box != null && "2".equals(box.getString("type")) ? 1 : 0);
				// The group's notice flag comes from the user's msgConfig "groups" map. Only "0"
				// marks the row trouble-free, so a missing entry (null) gives 0.
				String notice = box == null ? null
						: state.msgConfig(me).getJSONObject("groups").getString(String.valueOf(box.getLong("id")));
				s.put("isTroubleFree", "0".equals(notice) ? 1 : 0);
				s.put("atMessageId", "");
				byTarget.put(target, s);
			}
			// The row carries the user's view of the message from messageFor, not the stored
			// record.
			JSONObject view = state.messageFor(m, me);
			s.put("msgContent", summary(view, me));
			s.put("msgTimeStamp", m.getLongValue("timeStamp"));
			s.put("lastMessage", view);
			// Unread counts one per message the user has not read; a conversation whose messages
			// are all read keeps 0.
			if (!state.isRead(m, me)) {
				s.put("unReadCount", s.getIntValue("unReadCount") + 1);
			}
		}
		List<JSONObject> list = new ArrayList<JSONObject>(byTarget.values());
		Collections.sort(list, (a, b) -> Long.compare(b.getLongValue("msgTimeStamp"), a.getLongValue("msgTimeStamp")));
		return Reply.ok(new JSONArray(new ArrayList<Object>(list)));
	}

	/** A message as a conversation row reads it: text, or a tag and title for other kinds; "speaker:" in groups. */
	private static String summary(JSONObject view, long me) {
		// Content that starts with "{" is parsed for a name, title or items. Unparsable content
		// falls back to an empty object, so the tag still shows, e.g. "[文件]" with no name.
		String content = view.getString("content");
		JSONObject attrs = view.getJSONObject("attributes");
		JSONObject c;
		try {
			c = content.startsWith("{") ? JSON.parseObject(content) : new JSONObject();
		} catch (RuntimeException e) {
			c = new JSONObject();
		}
		String text;
		switch (view.getIntValue("contentType")) {
		case 1: case 10: text = "[图片]"; break;
		case 4: case 11: text = "[语音]"; break;
		// For example, contentType 12 with content {"name":"a.pdf"} gives "[文件]a.pdf".
		case 12: text = "[文件]" + (c.getString("name") == null ? "" : c.getString("name")); break;
		case 13: text = "[位置]"; break;
		case 14: text = "[链接]" + (c.getString("title") == null ? "" : c.getString("title")); break;
		case 15: text = "[视频]"; break;
		case 16:
			JSONArray items = c.getJSONArray("items");
			text = "[新闻]" + (items == null || items.isEmpty() ? "" : items.getJSONObject(0).getString("title"));
			break;
		case 20:
			// Prefers the im_summary attribute; without one it strips anything shaped like a tag,
			// e.g. "<b>Hi</b>" becomes "Hi".
			String sum = attrs.getString("im_summary");
			text = sum != null && sum.length() > 0 ? sum : content.replaceAll("<[^>]*>", "");
			break;
		default: text = content;
		}
		String speaker = attrs.getString("im_speakerName");
		// The speaker prefix is added only in group boxes (im_boxType "2") and only when the
		// speaker is not the user, e.g. "X:[图片]".
		if ("2".equals(attrs.getString("im_boxType")) && speaker != null && !("u:" + me).equals(attrs.getString("im_speakerId"))) {
			text = speaker + ":" + text;
		}
		return text;
	}

	/** One conversation's messages (all, without targetId), oldest first; pageSize keeps the newest. */
	private Reply messages(Req r) {
		if (r.user == null) {
			return Reply.noLogin();
		}
		long me = r.userId();
		String target = r.param("targetId");
		long begin = r.longParam("beginTime");
		long end = r.longParam("endTime");
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject m : state.messagesOf(me)) {
			long t = m.getLongValue("timeStamp");
			// An empty targetId keeps every conversation. beginTime is an inclusive lower bound,
			// and an endTime of 0 means no upper bound.
			if ((target.length() == 0 || target.equals(state.sessionTarget(m, me))) && t >= begin && (end == 0 || t <= end)) {
				list.add(state.messageFor(m, me));
			}
		}
		int pageSize = r.intParam("pageSize", 0);
		// Keeps the tail of the list in its order: 30 matches with pageSize 10 keep entries 20 to
		// 29. A pageSize of 0 or less keeps everything.
		if (pageSize > 0 && list.size() > pageSize) {
			list = list.subList(list.size() - pageSize, list.size());
		}
		// subList is only a view, so the result is copied into a new list.
		return Reply.ok(new JSONArray(new ArrayList<Object>(list)));
	}

	private Reply setRead(Req r) {
		if (r.user == null) {
			return Reply.noLogin();
		}
		long me = r.userId();
		String target = r.param("targetId");
		for (JSONObject m : state.messagesOf(me)) {
			if (target.length() == 0 || target.equals(state.sessionTarget(m, me))) {
				// A read mark is the string "userId|messageId"; an empty targetId marks every
				// message of the user read.
				state.read.add(me + "|" + m.getString("id"));
			}
		}
		return Reply.ok();
	}

	private Reply deleteMessages(Req r) {
		if (r.user == null) {
			return Reply.noLogin();
		}
		// messageId takes a comma list; blank entries are skipped. The key holds this user's id,
		// so the mark is per user and the message itself stays in state.
		for (String id : r.param("messageId").split(",")) {
			if (id.trim().length() > 0) {
				state.deleted.add(r.userId() + "|" + id.trim());
			}
		}
		return Reply.ok();
	}

	private Reply deleteSession(Req r) {
		if (r.user == null) {
			return Reply.noLogin();
		}
		if (r.param("targetId").length() == 0) {
			return Reply.fail("缺少会话对象");
		}
		// Clearing records only the time, under "userId|targetId"; no message is removed here.
		state.clearedSessions.put(r.userId() + "|" + r.param("targetId"), System.currentTimeMillis());
		return Reply.ok();
	}

	private Reply messageBox(Req r) {
		String boxId = r.param("boxId");
		if ("icon".equals(r.param("type"))) {
			// An icon request answers with an image generated from "box:<id>", even for a box that
			// does not exist, because it comes before the lookup.
			return Reply.bytes("image/png", State.png("box:" + boxId));
		}
		// A boxId that is not all digits is treated as missing rather than passed to Long.valueOf.
		JSONObject box = boxId.matches("\\d+") ? state.boxes.get(Long.valueOf(boxId)) : null;
		if (box == null) {
			return Reply.fail("消息盒子不存在");
		}
		return Reply.ok(Portal.obj("boxType", box.getString("type"), "name", box.getString("name")));
	}

	private Reply checkLimit(Req r) {
		if (r.user == null) {
			return Reply.noLogin();
		}
		// The bound is inclusive: exactly 52428800 bytes passes, one byte more fails.
		return r.longParam("size") <= FILE_LIMIT ? Reply.ok() : Reply.fail("文件超过50M，不能发送");
	}

	private Reply resIsExists(Req r) {
		JSONObject res = state.resourceBySign(r.param("fullMD5"), r.param("headMD5"), r.param("tailMD5"));
		// Answers with the matching resId, or an empty string when no stored resource has these
		// three signatures.
		return Reply.ok(res == null ? "" : res.getString("resId"));
	}

	/**
	 * Every call makes a new resId, even for bytes already stored, so a quick upload gets its own
	 * record. thumbId is "" when there is no thumbnail. fileSigns' three values are stored as the
	 * full, head and tail signatures.
	 */
	private JSONObject addResource(byte[] bytes, byte[] thumb, String fileName, String format, String from, String to) {
		String[] signs = State.fileSigns(bytes);
		String resId = "r" + state.nextId();
		String thumbId = thumb == null ? "" : "t" + state.nextId();
		JSONObject res = new JSONObject(true);
		res.put("resId", resId);
		res.put("thumbId", thumbId);
		res.put("fileName", fileName);
		res.put("format", format);
		res.put("size", bytes.length);
		res.put("fullMD5", signs[0]);
		res.put("headMD5", signs[1]);
		res.put("tailMD5", signs[2]);
		res.put("from", from);
		res.put("to", to);
		res.put("timeStamp", System.currentTimeMillis());
		state.resources.put(resId, res);
		state.resourceBytes.put(resId, bytes);
		if (thumb != null) {
			state.resourceBytes.put(thumbId, thumb);
		}
		return res;
	}

	private Reply upload(Req r) {
		if (r.user == null) {
			return Reply.noLogin();
		}
		byte[] bytes = r.files.get("upload");
		if (bytes == null) {
			return Reply.fail("没有上传文件");
		}
		byte[] thumb = null;
		String t = r.param("thumb");
		// A thumb value starting with "{" is ignored. Other values are decoded with the MIME
		// decoder, which skips line breaks and other characters outside the Base64 alphabet.
		if (t.length() > 0 && !t.startsWith("{")) {
			thumb = Base64.getMimeDecoder().decode(t);
		}
		// An explicit fileName parameter wins over the name of the multipart part.
		String fileName = r.param("fileName").length() > 0 ? r.param("fileName") : r.fileNames.get("upload");
		JSONObject res = addResource(bytes, thumb, fileName, r.param("format"), "u:" + r.userId(), r.param("toUserId"));
		return Reply.ok(Portal.obj("resId", res.getString("resId"), "thumbId", res.getString("thumbId")));
	}

	private Reply quickUpload(Req r) {
		if (r.user == null) {
			return Reply.noLogin();
		}
		// fileSign is a JSON object with the three signatures and an optional name and format. A
		// missing or unmatched signature fails with the request to upload again.
		JSONObject sign = JSON.parseObject(r.param("fileSign"));
		JSONObject old = sign == null ? null
				: state.resourceBySign(sign.getString("fullMD5"), sign.getString("headMD5"), sign.getString("tailMD5"));
		if (old == null) {
			return Reply.fail("文件不存在，请重新上传");
		}
		// Reuses the old record's bytes and thumbnail but records this sender and toUserId, so the
		// copy is listed as the user's own.
		byte[] thumb = old.getString("thumbId").length() > 0 ? state.resourceBytes.get(old.getString("thumbId")) : null;
		String name = sign.getString("name") != null ? sign.getString("name") : old.getString("fileName");
		String format = sign.getString("format") != null ? sign.getString("format") : old.getString("format");
		JSONObject res = addResource(state.resourceBytes.get(old.getString("resId")), thumb, name, format, "u:" + r.userId(),
				r.param("toUserId"));
		return Reply.ok(Portal.obj("resId", res.getString("resId"), "thumbId", res.getString("thumbId")));
	}

	private Reply resource(Req r, boolean thumb) {
		String id = r.param("resId").length() > 0 ? r.param("resId") : r.param("id");
		// a forwarded file names the resource it reuses as "ref:<chatId>:<resId>"
		if (id.startsWith("ref:")) {
			// For example, "ref:55:r12" becomes "r12".
			id = id.substring(id.lastIndexOf(':') + 1);
		}
		JSONObject res = state.resources.get(id);
		byte[] bytes = state.resourceBytes.get(id);
		// An id that is no resId may be a thumbId. The loop does not stop, so the last matching
		// record wins, and bytes (looked up by the same id) then hold the thumbnail.
		if (res == null) {
			for (JSONObject x : state.resources.values()) {
				if (x.getString("thumbId").equals(id)) {
					res = x;
				}
			}
		}
		// Answers 404 when no record matches, or for a full download without bytes; a thumbnail
		// request goes on without bytes.
		if (res == null || bytes == null && !thumb) {
			return Reply.status(404, "no resource " + id);
		}
		if (thumb) {
			byte[] t = state.resourceBytes.get(res.getString("thumbId"));
			// Without stored thumbnail bytes the reply is a generated image seeded with
			// "res:<id>".
			return t == null ? Reply.bytes("image/png", State.png("res:" + id)) : Reply.bytes("image/jpeg", t);
		}
		String format = res.getString("format") == null ? "" : res.getString("format").toLowerCase();
		// A format containing "png" gives image/png and one containing "jp" (jpg, jpeg) gives
		// image/jpeg. The download name is resId plus the format only when it starts with ".":
		// resId r12 with ".PNG" gives "r12.png".
		String type = format.contains("png") ? "image/png"
				: format.contains("jp") ? "image/jpeg" : "application/octet-stream";
		return Reply.bytes(type, bytes).header("Content-Disposition", "attachment; filename=\"" + res.getString("resId")
				+ (format.startsWith(".") ? format : "") + "\"");
	}

	/** The user's file messages (file chats, or those whose attributes name an im_fileResId), newest first. */
	private Reply docs(Req r) {
		if (r.user == null) {
			return Reply.noLogin();
		}
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject m : state.messagesOf(r.userId())) {
			String resId = m.getJSONObject("attributes").getString("im_fileResId");
			// Inserting at index 0 reverses the order of messagesOf.
			if (resId != null && resId.length() > 0 || m.getIntValue("contentType") == 12) {
				list.add(0, state.messageFor(m, r.userId()));
			}
		}
		return Reply.ok(new JSONArray(new ArrayList<Object>(list)));
	}

	private Reply msgConfig(Req r) {
		if (r.user == null) {
			return Reply.noLogin();
		}
		JSONObject c = state.msgConfig(r.userId());
		return Reply.ok(Portal.obj("isReceivePushMsg", c.getString("isReceivePushMsg"), "isVoiceAlert",
				c.getString("isVoiceAlert"), "onlyReceiveFriendMsg", c.getString("onlyReceiveFriendMsg")));
	}

	private List<JSONObject> myGroups(long me) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject box : state.boxes.values()) {
			// A group is a box of type "2" whose members include the user.
			if ("2".equals(box.getString("type")) && state.members(box).contains(me)) {
				list.add(box);
			}
		}
		return list;
	}

	private Reply groupConfig(Req r) {
		if (r.user == null) {
			return Reply.noLogin();
		}
		JSONObject groups = state.msgConfig(r.userId()).getJSONObject("groups");
		JSONArray array = new JSONArray();
		for (JSONObject box : myGroups(r.userId())) {
			String id = String.valueOf(box.getLong("id"));
			// A group with no entry counts as notice enabled ("1"), which matches sessions
			// treating only "0" as trouble-free.
			String notice = groups.containsKey(id) ? groups.getString(id) : "1";
			array.add(Portal.obj("groupId", id, "config", Portal.obj("isEnableGroupNotice", notice)));
		}
		return Reply.ok(array);
	}

	private Reply groups(Req r) {
		if (r.user == null) {
			return Reply.noLogin();
		}
		JSONArray array = new JSONArray();
		for (JSONObject box : myGroups(r.userId())) {
			array.add(Portal.obj("boxId", String.valueOf(box.getLong("id")), "name", box.getString("name"), "memberCount",
					box.getJSONArray("members").size()));
		}
		return Reply.ok(array);
	}

	/** The album named by albumId, if the user is in its group (boxId). */
	private JSONObject album(Req r) {
		JSONObject album = state.albums.get(r.param("albumId"));
		// Returns null when the album is unknown, when it belongs to another box than the boxId
		// parameter, or when the user is not a member of its box.
		return album != null && album.getString("boxId").equals(r.param("boxId"))
				&& state.members(state.boxes.get(Long.valueOf(album.getString("boxId")))).contains(r.userId()) ? album : null;
	}

	/**
	 * Adds the picture (GroupPicture json: pic, thumb) to the album, or finds the photo that already shows it;
	 * its photoId, "" for no picture, null for a picture whose resource the server does not hold.
	 */
	private String addPhoto(JSONObject album, Req r, int isCover) {
		// An empty picture parameter is read as "{}", so no pic gives "".
		JSONObject picture = JSON.parseObject(r.param("picture").length() == 0 ? "{}" : r.param("picture"));
		String resId = picture.getJSONObject("pic") == null ? "" : picture.getJSONObject("pic").getString("resId");
		if (resId == null || resId.length() == 0) {
			return "";
		}
		if (!state.resources.containsKey(resId)) {
			return null;
		}
		JSONObject photos = album.getJSONObject("photos");
		// A picture already in the album returns the existing photoId; its remark and isCover stay
		// unchanged.
		for (String photoId : photos.keySet()) {
			if (resId.equals(photos.getJSONObject(photoId).getJSONObject("picture").getJSONObject("pic").getString("resId"))) {
				return photoId;
			}
		}
		String photoId = "p" + state.nextId();
		photos.put(photoId, Portal.obj("photoId", photoId, "picture", picture, "remark", r.param("remark"), "isCover", isCover,
				"createrId", r.userId(), "createTime", System.currentTimeMillis()));
		return photoId;
	}

	/** Creates a group album (reply albumId and the cover's photoId), or renames one (reply the cover's photoId). */
	private Reply saveAlbum(Req r, boolean create) {
		if (r.user == null) {
			return Reply.noLogin();
		}
		JSONObject box = r.param("boxId").matches("\\d+") ? state.boxes.get(Long.valueOf(r.param("boxId"))) : null;
		JSONObject album = create ? null : album(r);
		// Creating needs membership in the boxId box, while updating needs album() to accept the
		// request. The failure message depends only on which of the two was asked.
		if (create && (box == null || !state.members(box).contains(r.userId())) || !create && album == null) {
			return Reply.fail(create ? "你不在该群中" : "相册不存在");
		}
		if (r.param("subject").trim().length() == 0) {
			return Reply.fail("相册名称不能为空");
		}
		if (create) {
			album = Portal.obj("albumId", "a" + state.nextId(), "boxId", r.param("boxId"), "createrId", r.userId(), "photos",
					new JSONObject(true));
		}
		// Checking the picture before album.put and state.albums.put means an unknown resource
		// fails without storing or renaming anything. When no picture is given, photoId is "" and
		// still succeeds.
		String photoId = addPhoto(album, r, 1);
		if (photoId == null) {
			return Reply.fail("图片不存在");
		}
		album.put("subject", r.param("subject"));
		album.put("remark", r.param("remark"));
		state.albums.put(album.getString("albumId"), album);
		// Creating answers albumId with the cover's photoId; updating answers the photoId alone,
		// "" when no picture was given.
		return Reply.ok(create ? Portal.obj("albumId", album.getString("albumId"), "photoId", photoId) : photoId);
	}

	private Reply deleteAlbum(Req r) {
		if (r.user == null) {
			return Reply.noLogin();
		}
		JSONObject album = album(r);
		if (album == null) {
			return Reply.fail("相册不存在");
		}
		state.albums.remove(album.getString("albumId"));
		return Reply.ok();
	}

	private Reply createAlbumPhoto(Req r) {
		if (r.user == null) {
			return Reply.noLogin();
		}
		JSONObject album = album(r);
		// Unlike saveAlbum, an empty photoId (no picture given) fails here, with the same message
		// as an unknown resource.
		String photoId = album == null ? null : addPhoto(album, r, r.intParam("isCover", 0));
		if (photoId == null || photoId.length() == 0) {
			return Reply.fail(album == null ? "相册不存在" : "图片不存在");
		}
		return Reply.ok(photoId);
	}

	/** photoIds: one id or a comma list. */
	private Reply deleteAlbumPhotos(Req r) {
		if (r.user == null) {
			return Reply.noLogin();
		}
		JSONObject album = album(r);
		if (album == null) {
			return Reply.fail("相册不存在");
		}
		for (String id : r.param("photoIds").split(",")) {
			// Ids not in the album are ignored, so the call succeeds even when nothing is removed.
			album.getJSONObject("photos").remove(id.trim());
		}
		return Reply.ok();
	}
}
