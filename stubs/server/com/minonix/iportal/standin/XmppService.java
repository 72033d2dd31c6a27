// Stands in for the institution's XMPP (IM) server on 127.0.0.1:5222: plain TCP without TLS, SASL
// PLAIN against the stand-in's users, resource binding, chat routing and JSON commands in IQs. Messages
// are kept in State, so the IM HTTP endpoints list them. Not the institution's code.
package com.minonix.iportal.standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PushbackReader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

class XmppService implements State.Deliverer {

	static final String NS_SASL = "urn:ietf:params:xml:ns:xmpp-sasl";
	static final String NS_BIND = "urn:ietf:params:xml:ns:xmpp-bind";
	static final String NS_SESSION = "urn:ietf:params:xml:ns:xmpp-session";
	static final String NS_STANZAS = "urn:ietf:params:xml:ns:xmpp-stanzas";

	private final State state;
	private final int port;
	private ServerSocket serverSocket;
	/** bound connections, all under the state lock */
	private final List<Conn> online = new ArrayList<Conn>();
	private final List<Conn> all = new ArrayList<Conn>();

	XmppService(State state, int port) {
		this.state = state;
		this.port = port;
	}

	void start() throws IOException {
		serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
		state.deliverer = this;
		Thread accept = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!serverSocket.isClosed()) {
					try {
						Conn conn = new Conn(serverSocket.accept());
						synchronized (state) {
							all.add(conn);
						}
						Thread t = new Thread(conn, "stand-in xmpp connection");
						t.setDaemon(true);
						t.start();
					} catch (IOException e) {
						// closed by stop()
					}
				}
			}
		}, "stand-in xmpp accept");
		accept.setDaemon(true);
		accept.start();
	}

	void stop() {
		try {
			serverSocket.close();
		} catch (IOException e) {
			// already closed
		}
		List<Conn> conns;
		synchronized (state) {
			conns = new ArrayList<Conn>(all);
			state.deliverer = null;
		}
		for (Conn c : conns) {
			c.close();
		}
	}

	/** Whether a connection of the user is bound. */
	boolean isOnline(long userId) {
		synchronized (state) {
			for (Conn c : online) {
				if (c.user.getLongValue("id") == userId) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Sends a stored message (or a command, xmppType 2), as each receiver sees it, to every bound
	 * connection of its receivers.
	 */
	@Override
	public void deliver(JSONObject m) {
		for (Long userId : state.receivers(m)) {
			JSONObject view = state.messageFor(m, userId);
			String from = view.getString("from");
			String fromLocal = from.startsWith("u:") ? state.user(Long.parseLong(from.substring(2))).getString("loginName")
					: "b_" + from.substring(2);
			for (Conn c : online) {
				if (c.user.getLongValue("id") == userId) {
					c.send("<message from='" + esc(fromLocal + "@" + c.domain) + "' to='" + esc(c.jid) + "' id='"
							+ esc(m.getString("id")) + "' type='chat'><body>" + esc(view.toJSONString()) + "</body></message>");
					StandInServer.log("xmpp: message " + m.getString("id") + " to " + c.jid);
				}
			}
		}
	}

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;")
				.replace("\"", "&quot;");
	}

	/** One XML element of a stanza. */
	static class El {
		final String name;
		final Map<String, String> attrs;
		final List<El> children = new ArrayList<El>();
		final StringBuilder text = new StringBuilder();

		El(String name, Map<String, String> attrs) {
			this.name = name;
			this.attrs = attrs;
		}

		String attr(String key) {
			return attrs.get(key);
		}

		El child(String childName) {
			for (El c : children) {
				if (c.name.equals(childName)) {
					return c;
				}
			}
			return null;
		}

		El first() {
			return children.isEmpty() ? null : children.get(0);
		}
	}

	/** A small pull tokenizer for the XMPP stream: start tags, end tags and text. */
	static class XmlIn {
		static final int START = 1, END = 2, TEXT = 3;
		private final PushbackReader in;
		int type;
		String name;
		Map<String, String> attrs;
		boolean empty;
		String text;

		XmlIn(PushbackReader in) {
			this.in = in;
		}

		/** Reads the next event; false at the end of the input. */
		boolean next() throws IOException {
			while (true) {
				int c = in.read();
				if (c < 0) {
					return false;
				}
				if (c != '<') {
					StringBuilder sb = new StringBuilder().append((char) c);
					while ((c = in.read()) >= 0 && c != '<') {
						sb.append((char) c);
					}
					if (c == '<') {
						in.unread(c);
					}
					type = TEXT;
					text = unescape(sb.toString());
					return true;
				}
				c = in.read();
				if (c == '?') {
					readUntil("?>");
					continue;
				}
				if (c == '!') {
					String rest = readUntil(">");
					if (rest.startsWith("[CDATA[")) {
						while (!rest.endsWith("]]")) {
							rest = rest + ">" + readUntil(">");
						}
						type = TEXT;
						text = rest.substring(7, rest.length() - 2);
						return true;
					}
					if (rest.startsWith("--")) {
						while (!rest.endsWith("--")) {
							rest = rest + ">" + readUntil(">");
						}
					}
					continue;
				}
				if (c == '/') {
					type = END;
					name = readUntil(">").trim();
					return true;
				}
				StringBuilder tag = new StringBuilder().append((char) c);
				char quote = 0;
				while ((c = in.read()) >= 0) {
					if (quote != 0) {
						if (c == quote) {
							quote = 0;
						}
					} else if (c == '"' || c == '\'') {
						quote = (char) c;
					} else if (c == '>') {
						break;
					}
					tag.append((char) c);
				}
				String t = tag.toString().trim();
				empty = t.endsWith("/");
				if (empty) {
					t = t.substring(0, t.length() - 1).trim();
				}
				int sp = 0;
				while (sp < t.length() && !Character.isWhitespace(t.charAt(sp))) {
					sp++;
				}
				name = t.substring(0, sp);
				attrs = new LinkedHashMap<String, String>();
				int i = sp;
				while (i < t.length()) {
					int eq = t.indexOf('=', i);
					if (eq < 0) {
						break;
					}
					String key = t.substring(i, eq).trim();
					int q = eq + 1;
					while (Character.isWhitespace(t.charAt(q))) {
						q++;
					}
					char qc = t.charAt(q);
					int close = t.indexOf(qc, q + 1);
					attrs.put(key, unescape(t.substring(q + 1, close)));
					i = close + 1;
				}
				type = START;
				return true;
			}
		}

		private String readUntil(String end) throws IOException {
			StringBuilder sb = new StringBuilder();
			int c;
			while ((c = in.read()) >= 0) {
				sb.append((char) c);
				if (sb.length() >= end.length() && sb.substring(sb.length() - end.length()).equals(end)) {
					return sb.substring(0, sb.length() - end.length());
				}
			}
			throw new IOException("stream ended");
		}

		/** The element that the current start tag opens, read whole. */
		El element() throws IOException {
			El el = new El(name, attrs);
			if (empty) {
				return el;
			}
			while (next()) {
				if (type == START) {
					el.children.add(element());
				} else if (type == TEXT) {
					el.text.append(text);
				} else {
					return el;
				}
			}
			throw new IOException("stream ended inside <" + el.name + ">");
		}

		static String unescape(String s) {
			if (s.indexOf('&') < 0) {
				return s;
			}
			StringBuilder sb = new StringBuilder();
			int i = 0;
			while (i < s.length()) {
				char c = s.charAt(i);
				int semi = s.indexOf(';', i);
				if (c == '&' && semi > i) {
					String ent = s.substring(i + 1, semi);
					if (ent.equals("lt")) {
						sb.append('<');
					} else if (ent.equals("gt")) {
						sb.append('>');
					} else if (ent.equals("amp")) {
						sb.append('&');
					} else if (ent.equals("quot")) {
						sb.append('"');
					} else if (ent.equals("apos")) {
						sb.append('\'');
					} else if (ent.startsWith("#x")) {
						sb.appendCodePoint(Integer.parseInt(ent.substring(2), 16));
					} else if (ent.startsWith("#")) {
						sb.appendCodePoint(Integer.parseInt(ent.substring(1)));
					} else {
						sb.append('&').append(ent).append(';');
					}
					i = semi + 1;
				} else {
					sb.append(c);
					i++;
				}
			}
			return sb.toString();
		}
	}

	/** One client connection. */
	class Conn implements Runnable {
		private final Socket socket;
		private Writer out;
		String domain = "localhost";
		String username;
		JSONObject user;
		String jid;
		private boolean authenticated;

		Conn(Socket socket) {
			this.socket = socket;
		}

		@Override
		public void run() {
			try {
				out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
				XmlIn in = new XmlIn(new PushbackReader(new BufferedReader(new InputStreamReader(socket.getInputStream(),
						StandardCharsets.UTF_8))));
				while (in.next()) {
					if (in.type == XmlIn.START && isStream(in.name)) {
						openStream(in.attrs);
					} else if (in.type == XmlIn.END && isStream(in.name)) {
						send("</stream:stream>");
						break;
					} else if (in.type == XmlIn.START) {
						El el = in.element();
						synchronized (state) {
							handle(el);
						}
					}
				}
			} catch (Exception e) {
				if (!socket.isClosed()) {
					StandInServer.log("xmpp: connection " + jid + " ended: " + e);
				}
			} finally {
				close();
			}
		}

		private boolean isStream(String name) {
			return name.equals("stream:stream") || name.equals("stream");
		}

		void close() {
			synchronized (state) {
				online.remove(this);
				all.remove(this);
			}
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}

		/** Writes to the client; a failed write closes the socket, and the reading thread then ends. */
		void send(String xml) {
			synchronized (this) {
				try {
					out.write(xml);
					out.flush();
				} catch (IOException e) {
					try {
						socket.close();
					} catch (IOException closed) {
						// already closed
					}
				}
			}
		}

		private void openStream(Map<String, String> attrs) {
			if (attrs.get("to") != null) {
				domain = attrs.get("to");
			}
			StringBuilder sb = new StringBuilder();
			sb.append("<stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' id='")
					.append(UUID.randomUUID().toString().replace("-", "")).append("' from='").append(esc(domain))
					.append("' version='1.0' xml:lang='en'><stream:features>");
			if (!authenticated) {
				sb.append("<mechanisms xmlns='").append(NS_SASL).append("'><mechanism>PLAIN</mechanism></mechanisms>");
			} else {
				sb.append("<bind xmlns='").append(NS_BIND).append("'/><session xmlns='").append(NS_SESSION)
						.append("'><optional/></session>");
			}
			sb.append("</stream:features>");
			send(sb.toString());
		}

		private void handle(El el) {
			if (el.name.equals("auth")) {
				auth(el);
			} else if (!authenticated) {
				send("<stream:error><not-authorized xmlns='urn:ietf:params:xml:ns:xmpp-streams'/></stream:error></stream:stream>");
				close();
			} else if (el.name.equals("iq")) {
				iq(el);
			} else if (el.name.equals("message")) {
				message(el);
			}
			// presence and anything else: nothing to do
		}

		private void auth(El el) {
			String[] parts = new String[0];
			if ("PLAIN".equals(el.attr("mechanism"))) {
				try {
					parts = new String(Base64.getDecoder().decode(el.text.toString().trim()), StandardCharsets.UTF_8)
							.split("\u0000", -1);
				} catch (IllegalArgumentException e) {
					parts = new String[0];
				}
			}
			JSONObject u = parts.length == 3 ? state.xmppUser(parts[1], parts[2]) : null;
			if (u == null) {
				StandInServer.log("xmpp: login refused for " + (parts.length == 3 ? parts[1] : "?"));
				send("<failure xmlns='" + NS_SASL + "'><not-authorized/></failure>");
				return;
			}
			username = parts[1];
			user = u;
			authenticated = true;
			send("<success xmlns='" + NS_SASL + "'/>");
		}

		private void result(El iq, String body) {
			String to = iq.attr("to");
			send("<iq type='result' id='" + esc(iq.attr("id")) + "'" + (to != null ? " from='" + esc(to) + "'" : "") + " to='"
					+ esc(jid == null ? username + "@" + domain : jid) + "'" + (body == null ? "/>" : ">" + body + "</iq>"));
		}

		private void iq(El iq) {
			String type = iq.attr("type");
			if (!"get".equals(type) && !"set".equals(type)) {
				return;
			}
			El q = iq.first();
			String ns = q == null ? "" : q.attr("xmlns");
			if (q != null && q.name.equals("bind")) {
				El res = q.child("resource");
				String resource = res != null && res.text.length() > 0 ? res.text.toString() : "r" + state.nextId();
				jid = username + "@" + domain + "/" + resource;
				online.add(this);
				StandInServer.log("xmpp: bound " + jid + " (user " + user.getLongValue("id") + ")");
				result(iq, "<bind xmlns='" + NS_BIND + "'><jid>" + esc(jid) + "</jid></bind>");
			} else if (q == null || q.name.equals("session") || q.name.equals("ping")) {
				result(iq, null);
			} else if ("jabber:iq:roster".equals(ns)) {
				StringBuilder sb = new StringBuilder("<query xmlns='jabber:iq:roster'>");
				Map<Long, JSONObject> friends = state.friends.get(user.getLongValue("id"));
				if (friends != null) {
					for (Long id : friends.keySet()) {
						sb.append("<item jid='").append(id).append('@').append(esc(domain)).append("' name='")
								.append(esc(state.user(id).getString("name"))).append("' subscription='both'/>");
					}
				}
				result(iq, sb.append("</query>").toString());
			} else if ("http://jabber.org/protocol/disco#info".equals(ns)) {
				result(iq, "<query xmlns='" + ns + "'><identity category='server' type='im' name='stand-in'/>"
						+ "<feature var='" + ns + "'/><feature var='urn:xmpp:ping'/></query>");
			} else if ("http://jabber.org/protocol/disco#items".equals(ns)) {
				result(iq, "<query xmlns='" + ns + "'/>");
			} else if (q.text.toString().trim().startsWith("{")) {
				String reply = command(q.text.toString().trim());
				result(iq, "<" + q.name + (ns != null ? " xmlns='" + esc(ns) + "'" : "") + ">" + esc(reply) + "</" + q.name + ">");
			} else {
				send("<iq type='error' id='" + esc(iq.attr("id")) + "'><error type='cancel'><service-unavailable xmlns='"
						+ NS_STANZAS + "'/></error></iq>");
			}
		}

		/** A JSON command {"command", "params"}; the reply is JSON {"result", ...}. */
		private String command(String text) {
			JSONObject cmd;
			try {
				cmd = JSON.parseObject(text);
			} catch (RuntimeException e) {
				return reply("0", "bad command json", null);
			}
			String name = cmd.getString("command");
			JSONObject params = cmd.getJSONObject("params") == null ? new JSONObject() : cmd.getJSONObject("params");
			long me = user.getLongValue("id");
			StandInServer.log("xmpp: command " + name + " from " + me);
			if ("sendMessage".equals(name)) {
				JSONObject m = new JSONObject();
				String refused = postChat(params, params.getString("to"), m);
				if (refused != null) {
					return refusal(refused);
				}
				return reply("1", null, Portal.obj("id", m.getString("id"), "timeStamp", m.getLongValue("timeStamp")));
			}
			if ("setMessageRead".equals(name)) {
				for (String id : String.valueOf(params.get("messageId")).split(",")) {
					if (id.trim().length() > 0) {
						state.read.add(me + "|" + id.trim());
					}
				}
				return reply("1", null, null);
			}
			if ("addFriend".equals(name) || "requestFriend".equals(name)) {
				String error = state.requestFriend(me, params.getLongValue("userId"),
						params.containsKey("content") ? params.getString("content") : params.getString("remark"));
				return reply(error == null ? "1" : "0", error, null);
			}
			if ("confirmFriend".equals(name) || "refuseFriend".equals(name)) {
				String error = state.answerFriend(me, params.getLongValue("userId"), "confirmFriend".equals(name));
				return reply(error == null ? "1" : "0", error, null);
			}
			return reply("0", "unknown command " + name, null);
		}

		/** A refused message; a refusal by the receiver names its kind in code: "7" no such user, "6" friends only. */
		private String refusal(String reason) {
			JSONObject o = JSON.parseObject(reply("0", reason, null));
			if (reason.equals("接收者不存在") || reason.equals("对方只接收好友消息")) {
				o.put("code", reason.equals("接收者不存在") ? "7" : "6");
			}
			return o.toJSONString();
		}

		private String reply(String result, String reason, Object data) {
			JSONObject o = new JSONObject(true);
			o.put("result", result);
			if (reason != null) {
				o.put("reason", reason);
			}
			if (data != null) {
				o.put("data", data);
			}
			return o.toJSONString();
		}

		/**
		 * Stores and routes a chat from this user; fields (content, contentType, messageType,
		 * attributes, id) come from the json. Returns why it was refused, or null; stored gets the message.
		 */
		private String postChat(JSONObject fields, String to, JSONObject stored) {
			long me = user.getLongValue("id");
			if (to == null || !to.matches("[ub]:\\d+")) {
				return "接收者地址错误";
			}
			long target = Long.parseLong(to.substring(2));
			if (to.startsWith("u:")) {
				if (state.user(target) == null) {
					return "接收者不存在";
				}
				if ("1".equals(state.msgConfig(target).getString("onlyReceiveFriendMsg")) && state.friend(target, me) == null) {
					return "对方只接收好友消息";
				}
			} else {
				JSONObject box = state.boxes.get(target);
				if (box == null || !state.members(box).contains(me)) {
					return "你不在该群中";
				}
			}
			JSONObject attributes = fields.get("attributes") instanceof JSONObject ? fields.getJSONObject("attributes")
					: fields.get("attributes") instanceof String && fields.getString("attributes").startsWith("{")
							? JSON.parseObject(fields.getString("attributes")) : null;
			stored.putAll(state.newMessage("u:" + me, to, fields.getString("content"), fields.getIntValue("contentType"),
					fields.getIntValue("messageType"), attributes, fields.getString("id")));
			return null;
		}

		/** A <message>: its body is a message json or plain text; the json's "to" wins over the stanza's. */
		private void message(El el) {
			El body = el.child("body");
			if (body == null) {
				return;
			}
			String text = body.text.toString();
			JSONObject fields = null;
			if (text.trim().startsWith("{")) {
				try {
					fields = JSON.parseObject(text.trim());
				} catch (RuntimeException e) {
					fields = null;
				}
			}
			if (fields == null) {
				fields = new JSONObject();
				fields.put("content", text);
			}
			String to = fields.getString("to");
			if (to == null) {
				to = address(el.attr("to"));
			}
			if (fields.getString("id") == null && el.attr("id") != null) {
				fields.put("id", el.attr("id"));
			}
			String refused = postChat(fields, to, new JSONObject());
			if (refused != null) {
				StandInServer.log("xmpp: message from " + jid + " refused: " + refused);
				send("<message type='error' id='" + esc(el.attr("id")) + "'" + (el.attr("to") != null ? " from='"
						+ esc(el.attr("to")) + "'" : "") + "><body>" + esc(refusal(refused))
						+ "</body><error type='cancel'><not-acceptable xmlns='" + NS_STANZAS + "'/></error></message>");
			}
		}

		/** The IM address a JID names: "1002@d", "u_1002@d" or a login name give "u:1002"; "b_5@d" gives "b:5". */
		private String address(String jidText) {
			if (jidText == null) {
				return null;
			}
			String local = jidText.contains("@") ? jidText.substring(0, jidText.indexOf('@')) : jidText;
			if (local.startsWith("b_")) {
				return "b:" + local.substring(2);
			}
			if (local.startsWith("u_")) {
				local = local.substring(2);
			}
			JSONObject u = state.userByLogin(local);
			return u == null ? null : "u:" + u.getLongValue("id");
		}
	}
}
