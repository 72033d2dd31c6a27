/*
 * Owns the single app-wide XMPP connection. launch runs a login on a single-thread executor,
 * guarded by the connecting flag and by a generation counter that disconnect raises, so a login
 * finishing after a disconnect throws its connection away. sendCommand reads the published
 * connection on a pooled thread, sends a command IQ and maps the reply or error onto the handler.
 * Incoming messages go through receive, which drops ids already seen, hands the message on and
 * broadcasts it. init must run first, or launch returns false.
 */
package com.minonix.iportal.service.xmpp;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.broadcast.Command;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Message;
import com.minonix.iportal.db.msg.PushMessage;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.service.js.EventListenerCall;
import com.minonix.iportal.util.MessageSaveUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;

import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.StanzaError;
import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smack.xml.XmlPullParser;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetAddress;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The IM connection: logs in to Urls.URL_IM_XMPP_IP:URL_IM_XMPP_PORT as the current user (SASL
 * PLAIN, loginName and the password the login saved, resource = device serial), hands each
 * incoming message (body = message JSON) to MessageExplainer, and sends commands as
 * <iq type="set"><command xmlns="iportal:im">{"command":..,"params":{..}}</command></iq>.
 */
public class XMPPManager {
	private static final String TAG = "XMPPManager";
	public static final String COMMAND_ELEMENT = "command";
	public static final String COMMAND_NAMESPACE = "iportal:im";
	private static final int CONNECT_TIMEOUT = 15000;

	private static final XMPPManager instance = new XMPPManager();

	public static XMPPManager getInstance() {
		return instance;
	}

	private Context context;
	/**
	 * Volatile so sendCommand can read it without the lock; it is written only under the lock, in
	 * connect and disconnect.
	 */
	private volatile XMPPTCPConnection connection;
	/**
	 * Guarded by this. It stays true from launch until the login task ends, so a second launch in
	 * that window is refused.
	 */
	private boolean connecting = false;
	/** Raised by every disconnect, so a login still running when it comes is closed at once. */
	private int generation = 0;
	/**
	 * Touched only from connect on the single connect thread, so it needs no lock.
	 */
	private boolean smackReady = false;
	/** Connects and disconnects run one at a time, in call order. */
	private final ExecutorService connectExecutor = Executors.newSingleThreadExecutor();
	/**
	 * Commands run on pooled threads, so a send waiting for its reply holds up neither other sends
	 * nor the connect queue.
	 */
	private final ExecutorService sendExecutor = Executors.newCachedThreadPool();

	private XMPPManager() {
	}

	public void init(Context context) {
		this.context = context.getApplicationContext();
	}

	public void start() {
		// The keep-alive service is started only when a new login was actually begun.
		if (launch()) {
			context.startService(new Intent(context, PersistentService.class));
		}
	}

	/**
	 * Starts logging in on a background thread unless there is no user or a connection exists or
	 * is being made; true if it started.
	 */
	boolean launch() {
		if (context == null) {
			return false;
		}
		final User user = SeuMobileUtil.getCurrentUser();
		if (user == null) {
			return false;
		}
		final int gen;
		synchronized (this) {
			// A connection object that exists but has dropped does not block a new login.
			if (connecting || (connection != null && connection.isConnected())) {
				return false;
			}
			connecting = true;
			gen = generation;
		}
		connectExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					connect(user, gen);
				} finally {
					// Cleared in finally, so every end of connect, whether an early return or an
					// exception, lets the next launch through.
					synchronized (XMPPManager.this) {
						connecting = false;
					}
				}
			}
		});
		return true;
	}

	private void connect(User user, int gen) {
		String host = Urls.URL_IM_XMPP_IP;
		int port = Urls.URL_IM_XMPP_PORT;
		// With no host configured nothing is attempted, and launch's finally still clears
		// connecting.
		if (host == null || host.length() == 0) {
			return;
		}
		prepareSmack();
		String password = PreferenceUtil.getInstance(context).queryPersistSysString(SeuMobileUtil.USER_PASSWORD);
		String resource = SeuMobileUtil.getUserSerialNoMd5(context);
		if (resource == null || resource.length() == 0) {
			resource = "iportal";
		}
		XMPPTCPConnection conn = null;
		try {
			XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
					.setUsernameAndPassword(user.getLoginName(), password == null ? "" : password)
					.setXmppDomain(host)
					.setHostAddress(InetAddress.getByName(host))
					.setPort(port)
					.setResource(resource)
					.setSecurityMode(SecurityMode.disabled)
					.addEnabledSaslMechanism("PLAIN")
					.setSendPresence(true)
					.setConnectTimeout(CONNECT_TIMEOUT)
					.build();
			conn = new XMPPTCPConnection(config);
			// The listener is added before connect, so messages arriving right after login already
			// go through receive.
			conn.addAsyncStanzaListener(new StanzaListener() {
				@Override
				public void processStanza(Stanza packet) {
					receive((org.jivesoftware.smack.packet.Message) packet);
				}
			}, StanzaTypeFilter.MESSAGE);
			// connect and login block this thread, waiting up to CONNECT_TIMEOUT (15 s) for the
			// socket. Any failure, including the host's DNS lookup, lands in the catch, which
			// closes the half-made connection.
			conn.connect();
			conn.login();
			Log.i(TAG, "logged in as " + conn.getUser());
		} catch (Exception e) {
			Log.w(TAG, "connect to " + host + ":" + port + " failed: " + e);
			if (conn != null) {
				conn.disconnect();
			}
			return;
		}
		synchronized (this) {
			// Example: launch saw generation 0, and disconnect ran during login and raised it to
			// 1. Since 0 != 1, the fresh connection is closed instead of published. A user who
			// logged out meanwhile has the same effect.
			if (gen != generation || SeuMobileUtil.getCurrentUser() == null) {
				conn.disconnect();
				return;
			}
			connection = conn;
		}
	}

	private void prepareSmack() {
		if (!smackReady) {
			// Runs once per process: roster loading at login is turned off, and the provider that
			// parses command replies into CommandIQ is registered.
			Roster.setRosterLoadedAtLoginDefault(false);
			ProviderManager.addIQProvider(COMMAND_ELEMENT, COMMAND_NAMESPACE, new CommandIQProvider());
			smackReady = true;
		}
	}

	public void disconnect() {
		final XMPPTCPConnection conn;
		synchronized (this) {
			// Raising the generation makes any login still in progress discard its result.
			generation++;
			conn = connection;
			connection = null;
		}
		if (conn != null) {
			// Closing is queued on the connect executor, so it runs after any login already in
			// progress and off the caller's thread.
			connectExecutor.execute(new Runnable() {
				@Override
				public void run() {
					conn.disconnect();
				}
			});
		}
	}

	/**
	 * Sends {"command":method,"params":{...}}. The reply's text goes to handler.doSuccess, an IQ
	 * error to doFailure(102), no reply before handler.getOverTime() to doFailure(101), no
	 * connection to doFailure(100). A null handler sends without waiting.
	 */
	public void sendCommand(final Command command, final IQResponseHandler handler) {
		// The JSON is built on the caller's thread before the work moves to a pool thread.
		final String body = toJson(command);
		sendExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// The volatile field is read once, so the whole send uses the same connection even
				// if disconnect clears the field meanwhile.
				XMPPTCPConnection conn = connection;
				if (conn == null || !conn.isAuthenticated()) {
					Log.w(TAG, "not connected, command dropped: " + body);
					if (handler != null) {
						handler.doFailure(IQResponseHandler.ERROR_100_CONNECT, "未连接到消息服务器");
					}
					return;
				}
				CommandIQ iq = new CommandIQ(body);
				// No "to": addressed to the user's own server, whose reply may leave "from" out.
				iq.setType(IQ.Type.set);
				try {
					if (handler == null) {
						conn.sendStanza(iq);
						return;
					}
					// getOverTime is an absolute time in milliseconds. For example, a deadline
					// 8000 ms from now waits up to 8000 ms, while a deadline already passed fails
					// with 101 without sending.
					long timeout = handler.getOverTime() - System.currentTimeMillis();
					if (timeout <= 0) {
						handler.doFailure(IQResponseHandler.ERROR_101_TIMEOVER, "请求超时");
						return;
					}
					StanzaCollector collector = conn.createStanzaCollectorAndSend(iq);
					IQ result = collector.nextResultOrThrow(timeout);
					// Replies parsed by CommandIQProvider arrive as CommandIQ; any other result IQ
					// gives empty text.
					String content = result instanceof CommandIQ ? ((CommandIQ) result).getContent() : "";
					handler.doSuccess(content);
				} catch (XMPPException.XMPPErrorException e) {
					// This catch and the next one can arise only on the waiting path, where
					// handler is non-null.
					StanzaError error = e.getStanzaError();
					String text = error.getDescriptiveText();
					handler.doFailure(IQResponseHandler.ERROR_102_SERVERERROR,
							text != null ? text : error.getCondition().toString());
				} catch (SmackException.NoResponseException e) {
					handler.doFailure(IQResponseHandler.ERROR_101_TIMEOVER, "请求超时");
				} catch (Exception e) {
					// Other failures, such as a send while the connection drops, count as
					// connection errors. With a null handler they are only logged.
					SeuLogUtil.error(e);
					if (handler != null) {
						handler.doFailure(IQResponseHandler.ERROR_100_CONNECT, String.valueOf(e.getMessage()));
					}
				}
			}
		});
	}

	/**
	 * Sends a chat as the "sendMessage" command: params id (the local chat id, kept by the
	 * server as the message id), to, contentType, content and, when set, attributes.
	 */
	public void sendMessage(Chat chat, IQResponseHandler handler) {
		Command command = new Command();
		command.setMethod("sendMessage");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", chat.getId());
		params.put("to", chat.getChatterId());
		params.put("contentType", chat.getContentType());
		params.put("content", chat.getContent());
		// attributes is left out when empty rather than sent as an empty string.
		if (chat.getAttributes().length() > 0) {
			params.put("attributes", chat.getAttributes());
		}
		command.setParams(params);
		sendCommand(command, handler);
	}

	private String toJson(Command command) {
		JSONObject json = new JSONObject();
		try {
			json.put("command", command.getMethod());
			JSONObject params = new JSONObject();
			// A command without params still sends an empty params object. A JSONException is
			// logged, and whatever was built so far is returned.
			if (command.getParams() != null) {
				for (Map.Entry<String, Object> entry : command.getParams().entrySet()) {
					params.put(entry.getKey(), entry.getValue());
				}
			}
			json.put("params", params);
		} catch (JSONException e) {
			SeuLogUtil.error(e);
		}
		return json.toString();
	}

	private void receive(org.jivesoftware.smack.packet.Message packet) {
		String body = packet.getBody();
		if (body == null || body.length() == 0) {
			return;
		}
		Message msg;
		try {
			msg = Message.fromJson(body);
		} catch (JSONException e) {
			SeuLogUtil.error(e);
			return;
		}
		// An id already in the push table was handled before, so the message is dropped; a new id
		// is stored first. Messages without an id skip this check, and a database error is logged
		// while the message is still processed.
		if (msg.getId() != null && msg.getId().length() > 0) {
			try {
				Dao<PushMessage, String> pushDao = DBHelper.getInstance(context).getPushDao();
				if (pushDao.queryForId(msg.getId()) != null) {
					return;
				}
				PushMessage pushMessage = new PushMessage();
				pushMessage.setId(msg.getId());
				pushMessage.setTimeStamp(System.currentTimeMillis());
				pushDao.createOrUpdate(pushMessage);
			} catch (SQLException e) {
				SeuLogUtil.error(e);
			}
		}
		MessageExplainer.getInstance().explainMessage(msg, context);

		// The whole message, serialised with fastjson, is broadcast under
		// EventListenerCall.FLAG_RECEIVER_XMPP.
		Intent intent = new Intent(EventListenerCall.FLAG_RECEIVER_XMPP);
		intent.putExtra("data", JSON.toJSONString(msg));
		context.sendBroadcast(intent);

		// A notification is shown only when xmppType is not 2 and MessageSaveUtil says the message
		// needs notice.
		if (msg.getXmppType() != 2 && MessageSaveUtil.needNotice(msg)) {
			MNotification.getInstance().startNotification(context);
		}
	}

	private static class CommandIQ extends IQ {
		private final String content;

		CommandIQ(String content) {
			super(COMMAND_ELEMENT, COMMAND_NAMESPACE);
			this.content = content == null ? "" : content;
		}

		String getContent() {
			return content;
		}

		@Override
		protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
			// Empty content gives a self-closing element; otherwise the JSON is written as escaped
			// text.
			if (content.length() == 0) {
				xml.setEmptyElement();
			} else {
				xml.rightAngleBracket();
				xml.escape(content);
			}
			return xml;
		}
	}

	private static class CommandIQProvider extends IQProvider<CommandIQ> {
		@Override
		public CommandIQ parse(XmlPullParser parser, int initialDepth, XmlEnvironment xmlEnvironment)
				throws org.jivesoftware.smack.xml.XmlPullParserException, java.io.IOException {
			// The element's text, the reply's JSON, becomes the content.
			return new CommandIQ(parser.nextText());
		}
	}
}
