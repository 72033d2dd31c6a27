// Stands in for the institution's servers that the TargetType 231 host names point at (the hosts file
// stubs/hosts maps them to 127.0.0.1): HTTP on 127.0.0.1:80 and :81, XMPP on 127.0.0.1:5222.
// Not the institution's code; tests and the start run it in their own JVM.
// HTTP is a small HTTP/1.1 server on plain sockets: the login contract needs response headers spelled
// exactly (ssoCookie, userPwd, loginErrCode), which com.sun.net.httpserver rewrites to "Ssocookie".
package com.minonix.iportal.standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The stand-in server. {@link #start()} starts it once per JVM and returns the running instance;
 * {@link #stop()} stops it. System properties: standin.data (the data file, default
 * stubs/server-data.json), standin.httpPorts (default "80,81"), standin.xmppPort (default 5222).
 */
public class StandInServer {

	public static final String SESSION_COOKIE = "JSESSIONID";

	private static StandInServer running;

	final State state;
	private final List<ServerSocket> servers = new ArrayList<ServerSocket>();
	private final List<Socket> connections = new ArrayList<Socket>();
	private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "stand-in http");
			t.setDaemon(true);
			return t;
		}
	});
	private final Map<String, Endpoint> routes = new HashMap<String, Endpoint>();
	private final Map<String, Endpoint> prefixRoutes = new LinkedHashMap<String, Endpoint>();
	private XmppService xmpp;

	interface Endpoint {
		Reply handle(Req req) throws Exception;
	}

	/**
	 * Starts the server unless it already runs in this JVM; returns the running one, or null when another class
	 * loader of this JVM (a Robolectric sandbox) started it.
	 */
	public static synchronized StandInServer start() throws IOException {
		if (running == null) {
			if (Boolean.getBoolean("standin.running")) {
				return null;
			}
			StandInServer server = new StandInServer(new File(System.getProperty("standin.data", "stubs/server-data.json")));
			server.listen();
			running = server;
			System.setProperty("standin.running", "true");
		}
		return running;
	}

	/** Stops the running server, if any. */
	public static synchronized void stop() {
		if (running != null) {
			running.close();
			running = null;
			System.clearProperty("standin.running");
		}
	}

	/** Whether the user has a bound XMPP connection (the app is on line for messages). */
	public boolean isOnline(long userId) {
		return xmpp.isOnline(userId);
	}

	public static void main(String[] args) throws Exception {
		start();
		log("running; stop with Ctrl-C");
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
			@Override
			public void run() {
				stop();
			}
		}));
		Thread.currentThread().join();
	}

	StandInServer(File dataFile) throws IOException {
		state = new State(dataFile);
		new Portal(state).register(this);
		new Im(state).register(this);
	}

	void route(String path, Endpoint endpoint) {
		routes.put(path, endpoint);
	}

	void routePrefix(String prefix, Endpoint endpoint) {
		prefixRoutes.put(prefix, endpoint);
	}

	private void listen() throws IOException {
		InetAddress local = InetAddress.getByName("127.0.0.1");
		try {
			for (String port : System.getProperty("standin.httpPorts", "80,81").split(",")) {
				final ServerSocket server = new ServerSocket();
				server.setReuseAddress(true);
				server.bind(new InetSocketAddress(local, Integer.parseInt(port.trim())), 50);
				servers.add(server);
				executor.execute(new Runnable() {
					@Override
					public void run() {
						accept(server);
					}
				});
			}
			xmpp = new XmppService(state, Integer.parseInt(System.getProperty("standin.xmppPort", "5222")));
			xmpp.start();
		} catch (IOException e) {
			close();
			throw e;
		}
		log("listening on 127.0.0.1 ports " + System.getProperty("standin.httpPorts", "80,81") + " (http) and "
				+ System.getProperty("standin.xmppPort", "5222") + " (xmpp)");
	}

	private void close() {
		for (ServerSocket server : servers) {
			try {
				server.close();
			} catch (IOException e) {
				// already closed
			}
		}
		servers.clear();
		synchronized (connections) {
			for (Socket socket : connections) {
				try {
					socket.close();
				} catch (IOException e) {
					// already closed
				}
			}
			connections.clear();
		}
		if (xmpp != null) {
			xmpp.stop();
		}
		executor.shutdownNow();
	}

	private void accept(ServerSocket server) {
		while (!server.isClosed()) {
			try {
				final Socket socket = server.accept();
				synchronized (connections) {
					connections.add(socket);
				}
				executor.execute(new Runnable() {
					@Override
					public void run() {
						serve(socket);
					}
				});
			} catch (IOException e) {
				// closed by stop()
			} catch (RuntimeException e) {
				// the executor is shut down
			}
		}
	}

	/** Serves the requests of one connection (keep-alive) until the client closes it. */
	private void serve(Socket socket) {
		try {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			OutputStream out = new BufferedOutputStream(socket.getOutputStream());
			while (true) {
				String requestLine = line(in);
				if (requestLine == null) {
					break;
				}
				if (requestLine.length() == 0) {
					continue;
				}
				String[] parts = requestLine.split(" ");
				Map<String, List<String>> headers = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
				String h;
				while ((h = line(in)) != null && h.length() > 0) {
					int colon = h.indexOf(':');
					if (colon > 0) {
						String name = h.substring(0, colon).trim();
						if (!headers.containsKey(name)) {
							headers.put(name, new ArrayList<String>());
						}
						headers.get(name).add(h.substring(colon + 1).trim());
					}
				}
				if ("100-continue".equalsIgnoreCase(first(headers, "Expect"))) {
					out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
					out.flush();
				}
				byte[] body = body(in, headers);
				Reply reply = exchange(parts[0], parts.length > 1 ? parts[1] : "/", headers, body);
				boolean close = "close".equalsIgnoreCase(first(headers, "Connection"))
						|| parts.length > 2 && parts[2].equals("HTTP/1.0") && !"keep-alive".equalsIgnoreCase(first(headers, "Connection"));
				StringBuilder head = new StringBuilder();
				head.append("HTTP/1.1 ").append(reply.status).append(' ').append(reason(reply.status)).append("\r\n");
				for (Map.Entry<String, String> e : reply.headers.entrySet()) {
					head.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
				}
				head.append("Content-Type: ").append(reply.contentType).append("\r\n");
				head.append("Content-Length: ").append(reply.body.length).append("\r\n");
				head.append("Connection: ").append(close ? "close" : "keep-alive").append("\r\n\r\n");
				out.write(head.toString().getBytes(StandardCharsets.UTF_8));
				if (!"HEAD".equals(parts[0])) {
					out.write(reply.body);
				}
				out.flush();
				if (close) {
					break;
				}
			}
		} catch (IOException e) {
			// the client went away
		} finally {
			synchronized (connections) {
				connections.remove(socket);
			}
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	private static String first(Map<String, List<String>> headers, String name) {
		List<String> values = headers.get(name);
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	private static String line(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0) {
			if (c == '\n') {
				break;
			}
			if (c != '\r') {
				buf.write(c);
			}
		}
		if (c < 0 && buf.size() == 0) {
			return null;
		}
		return new String(buf.toByteArray(), StandardCharsets.UTF_8);
	}

	private static byte[] body(InputStream in, Map<String, List<String>> headers) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if ("chunked".equalsIgnoreCase(first(headers, "Transfer-Encoding"))) {
			while (true) {
				String size = line(in);
				int n = Integer.parseInt(size.split(";")[0].trim(), 16);
				if (n == 0) {
					while ((size = line(in)) != null && size.length() > 0) {
						// trailers
					}
					break;
				}
				body.write(read(in, n));
				line(in);
			}
		} else if (first(headers, "Content-Length") != null) {
			body.write(read(in, Integer.parseInt(first(headers, "Content-Length"))));
		}
		return body.toByteArray();
	}

	private static byte[] read(InputStream in, int n) throws IOException {
		byte[] data = new byte[n];
		int off = 0;
		while (off < n) {
			int r = in.read(data, off, n - off);
			if (r < 0) {
				throw new IOException("body ended early");
			}
			off += r;
		}
		return data;
	}

	private static String reason(int status) {
		switch (status) {
		case 200:
			return "OK";
		case 401:
			return "Unauthorized";
		case 404:
			return "Not Found";
		default:
			return status >= 500 ? "Server Error" : "Status";
		}
	}

	static void log(String text) {
		System.out.println("[stand-in] " + text);
	}

	private Reply exchange(String method, String uri, Map<String, List<String>> headers, byte[] body) {
		Reply reply;
		try {
			Req req = new Req(method, uri, headers, body, state);
			Endpoint endpoint = routes.get(req.path);
			if (endpoint == null) {
				for (Map.Entry<String, Endpoint> e : prefixRoutes.entrySet()) {
					if (req.path.startsWith(e.getKey())) {
						endpoint = e.getValue();
						break;
					}
				}
			}
			if (endpoint == null) {
				log("404 " + req.method + " " + req.host + req.path);
				reply = Reply.status(404, "not found: " + req.path);
			} else {
				synchronized (state) {
					reply = endpoint.handle(req);
				}
				log(reply.status + " " + req.method + " " + req.host + req.path);
			}
		} catch (Exception e) {
			log("500 " + method + " " + uri + " " + e);
			e.printStackTrace();
			reply = Reply.status(500, String.valueOf(e));
		}
		return reply;
	}

	/** One request: path, query and form (or multipart) parameters, cookies, the session's user. */
	static class Req {
		final String method;
		final String path;
		final String host;
		/** "http://" + the Host header: the base for the URLs a reply carries. */
		final String base;
		final Map<String, String> params = new LinkedHashMap<String, String>();
		final Map<String, byte[]> files = new HashMap<String, byte[]>();
		final Map<String, String> fileNames = new HashMap<String, String>();
		final Map<String, String> cookies = new HashMap<String, String>();
		final JSONObject user;

		Req(String method, String uri, Map<String, List<String>> headers, byte[] body, State state) throws IOException {
			this.method = method;
			URI u = URI.create(uri);
			path = u.getRawPath();
			String h = first(headers, "Host");
			host = h == null ? "127.0.0.1" : h;
			base = "http://" + host;
			parseForm(u.getRawQuery());
			String type = first(headers, "Content-Type");
			if (type != null && type.startsWith("multipart/form-data")) {
				parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
			} else if (body.length > 0) {
				parseForm(new String(body, StandardCharsets.UTF_8));
			}
			List<String> cookieHeaders = headers.get("Cookie");
			if (cookieHeaders != null) {
				for (String header : cookieHeaders) {
					for (String part : header.split(";")) {
						int eq = part.indexOf('=');
						if (eq > 0) {
							cookies.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
						}
					}
				}
			}
			Long userId;
			synchronized (state) {
				userId = state.sessions.get(cookies.get(SESSION_COOKIE));
				user = userId == null ? null : state.user(userId);
			}
		}

		String param(String name) {
			String v = params.get(name);
			return v == null ? "" : v;
		}

		long longParam(String name) {
			String v = param(name).trim();
			return v.length() == 0 ? 0 : Long.parseLong(v);
		}

		int intParam(String name, int dflt) {
			String v = param(name).trim();
			return v.length() == 0 ? dflt : Integer.parseInt(v);
		}

		long userId() {
			return user.getLongValue("id");
		}

		private void parseForm(String text) throws UnsupportedEncodingException {
			if (text == null || text.length() == 0) {
				return;
			}
			for (String pair : text.split("&")) {
				int eq = pair.indexOf('=');
				String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
				String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
				params.put(name, value);
			}
		}

		private void parseMultipart(byte[] body, String boundary) {
			byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
			int pos = indexOf(body, delimiter, 0);
			while (pos >= 0) {
				int start = pos + delimiter.length;
				if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
					break;
				}
				start += 2;
				int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
				int next = indexOf(body, delimiter, headerEnd);
				if (headerEnd < 0 || next < 0) {
					break;
				}
				String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
				byte[] content = new byte[next - 2 - (headerEnd + 4)];
				System.arraycopy(body, headerEnd + 4, content, 0, content.length);
				String name = attribute(headers, "name");
				String fileName = attribute(headers, "filename");
				if (fileName != null) {
					files.put(name, content);
					fileNames.put(name, fileName);
				} else if (name != null) {
					params.put(name, new String(content, StandardCharsets.UTF_8));
				}
				pos = next;
			}
		}

		private static String attribute(String headers, String key) {
			int i = headers.indexOf(" " + key + "=\"");
			if (i < 0) {
				i = headers.indexOf(";" + key + "=\"");
			}
			if (i < 0) {
				return null;
			}
			int start = i + key.length() + 3;
			return headers.substring(start, headers.indexOf('"', start));
		}

		private static int indexOf(byte[] data, byte[] pattern, int from) {
			outer: for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
				for (int j = 0; j < pattern.length; j++) {
					if (data[i + j] != pattern[j]) {
						continue outer;
					}
				}
				return i;
			}
			return -1;
		}
	}

	/** A reply: status, headers, body. */
	static class Reply {
		int status = 200;
		String contentType = "application/json;charset=UTF-8";
		byte[] body = new byte[0];
		final Map<String, String> headers = new LinkedHashMap<String, String>();

		static Reply json(Object json) {
			Reply r = new Reply();
			r.body = JSON.toJSONString(json).getBytes(StandardCharsets.UTF_8);
			return r;
		}

		/** {"result":"1","data":data} */
		static Reply ok(Object data) {
			JSONObject o = new JSONObject(true);
			o.put("result", "1");
			if (data != null) {
				o.put("data", data);
			}
			return json(o);
		}

		static Reply ok() {
			return ok(null);
		}

		/** {"result":"0","reason":reason} */
		static Reply fail(String reason) {
			JSONObject o = new JSONObject(true);
			o.put("result", "0");
			o.put("reason", reason);
			return json(o);
		}

		/** The reply to a request that needs a logged-in user and has no session. */
		static Reply noLogin() {
			JSONObject o = new JSONObject(true);
			o.put("result", "0");
			o.put("code", 2003);
			o.put("reason", "登录已失效，请重新登录");
			return json(o);
		}

		static Reply bytes(String contentType, byte[] body) {
			Reply r = new Reply();
			r.contentType = contentType;
			r.body = body;
			return r;
		}

		static Reply html(String html) {
			return bytes("text/html;charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
		}

		static Reply status(int status, String text) {
			Reply r = bytes("text/plain;charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
			r.status = status;
			return r;
		}

		Reply header(String name, String value) {
			headers.put(name, value);
			return this;
		}
	}
}
