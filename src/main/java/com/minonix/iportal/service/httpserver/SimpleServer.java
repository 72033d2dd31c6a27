package com.minonix.iportal.service.httpserver;

import android.content.Context;
import android.util.Log;

import com.minonix.iportal.util.FileUtil;
import com.minonix.iportal.util.SettingManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The app's local HTTP server on 127.0.0.1: it serves the files of the installed micro apps.
 * GET /<orginAppId>/<path> answers the file <path> of the folder the app was unzipped to
 * (SettingManager.getAppDirectory); a folder answers its index.html.
 */
public class SimpleServer {
	private static final String TAG = "SimpleServer";
	/**
	 * The keys are lower-case extensions, because contentType lower-cases the extension before
	 * looking it up.
	 */
	private static final Map<String, String> MIME_TYPES = new HashMap<String, String>();

	static {
		MIME_TYPES.put("html", "text/html; charset=utf-8");
		MIME_TYPES.put("htm", "text/html; charset=utf-8");
		MIME_TYPES.put("js", "application/javascript; charset=utf-8");
		MIME_TYPES.put("css", "text/css; charset=utf-8");
		MIME_TYPES.put("json", "application/json; charset=utf-8");
		MIME_TYPES.put("txt", "text/plain; charset=utf-8");
		MIME_TYPES.put("xml", "text/xml; charset=utf-8");
		MIME_TYPES.put("png", "image/png");
		MIME_TYPES.put("jpg", "image/jpeg");
		MIME_TYPES.put("jpeg", "image/jpeg");
		MIME_TYPES.put("gif", "image/gif");
		MIME_TYPES.put("svg", "image/svg+xml");
		MIME_TYPES.put("ico", "image/x-icon");
		MIME_TYPES.put("woff", "font/woff");
		MIME_TYPES.put("ttf", "font/ttf");
		MIME_TYPES.put("mp3", "audio/mpeg");
		MIME_TYPES.put("mp4", "video/mp4");
	}

	/**
	 * Only one server per process: startServer and stopServer are synchronized on the class and
	 * check this field.
	 */
	private static SimpleServer server;

	private final Context context;
	private final int port;
	private ServerSocket serverSocket;
	private ExecutorService workers;
	/**
	 * Set by stop under the instance lock; acceptLoop checks it under the same lock so a stop that
	 * runs before the bind completes still closes the new socket.
	 */
	private boolean stopped;

	private SimpleServer(Context context, int port) {
		this.context = context;
		this.port = port;
	}

	/**
	 * Starts the server on the port unless it already runs; binding and accepting happen on the
	 * server's own thread.
	 */
	public static synchronized void startServer(Context context, int port) {
		if (server != null) {
			return;
		}
		// The application context is kept, so the long-lived server does not hold the calling
		// Service or Activity.
		server = new SimpleServer(context.getApplicationContext(), port);
		server.start();
	}

	public static synchronized void stopServer() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	private void start() {
		// The pool is created before the acceptor starts, so workers is non-null both when
		// connections are dispatched and when stop calls shutdownNow.
		workers = Executors.newCachedThreadPool(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, TAG + "-worker");
				t.setDaemon(true);
				return t;
			}
		});
		Thread acceptor = new Thread(new Runnable() {
			@Override
			public void run() {
				acceptLoop();
			}
		}, TAG + "-" + port);
		// Daemon threads do not keep the process's JVM from exiting.
		acceptor.setDaemon(true);
		acceptor.start();
	}

	private void acceptLoop() {
		ServerSocket socket;
		try {
			socket = new ServerSocket();
			// Address reuse lets a restarted server bind the port again while old connections are
			// still in TIME_WAIT.
			socket.setReuseAddress(true);
			// Binding to the loopback address means only clients on the device itself can connect.
			socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
		} catch (IOException e) {
			Log.e(TAG, "cannot listen on port " + port, e);
			return;
		}
		// Publishing the socket and checking stopped under one lock means stop either sees
		// serverSocket or makes this thread close it.
		synchronized (this) {
			if (stopped) {
				closeQuietly(socket);
				return;
			}
			serverSocket = socket;
		}
		Log.i(TAG, "listening on 127.0.0.1:" + port);
		// stop closes the socket, accept then throws, and the loop ends; the isClosed check below
		// keeps that expected exception out of the log.
		while (!socket.isClosed()) {
			try {
				final Socket client = socket.accept();
				workers.execute(new Runnable() {
					@Override
					public void run() {
						handle(client);
					}
				});
			} catch (IOException e) {
				if (!socket.isClosed()) {
					Log.e(TAG, "accept failed", e);
				}
			}
		}
	}

	private synchronized void stop() {
		stopped = true;
		if (serverSocket != null) {
			closeQuietly(serverSocket);
			serverSocket = null;
		}
		workers.shutdownNow();
	}

	private static void closeQuietly(ServerSocket socket) {
		try {
			socket.close();
		} catch (IOException e) {
			Log.e(TAG, "close failed", e);
		}
	}

	private void handle(Socket client) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
			String requestLine = reader.readLine();
			String line;
			// the headers are skipped: only the request line decides the answer
			while ((line = reader.readLine()) != null && line.length() > 0) {
			}
			OutputStream out = client.getOutputStream();
			// A connection that closes before sending a request line gets no reply.
			if (requestLine == null) {
				return;
			}
			// For example, "GET /12/index.html HTTP/1.1" splits into three parts, and parts[1] is
			// the target.
			String[] parts = requestLine.split(" ");
			if (parts.length < 2) {
				sendError(out, 400, "Bad Request");
				return;
			}
			String method = parts[0];
			// HEAD gets the same status and headers as GET but no body.
			if (!method.equals("GET") && !method.equals("HEAD")) {
				sendError(out, 405, "Method Not Allowed");
				return;
			}
			File file = resolve(parts[1]);
			if (file == null) {
				sendError(out, 404, "Not Found");
				return;
			}
			// Every response is written here or by sendError, and the finally block closes the
			// socket, so each connection serves exactly one request.
			sendFile(out, file, method.equals("HEAD"));
		} catch (IOException e) {
			Log.e(TAG, "request failed", e);
		} finally {
			try {
				client.close();
			} catch (IOException e) {
				Log.e(TAG, "close failed", e);
			}
		}
	}

	/**
	 * Maps "/<orginAppId>/<path>" to a readable file inside that app's folder, or null.
	 */
	private File resolve(String target) throws IOException {
		// The query and fragment are cut before decoding, so an encoded %3F or %23 in a file name
		// stays part of the path.
		int query = target.indexOf('?');
		if (query != -1) {
			target = target.substring(0, query);
		}
		int fragment = target.indexOf('#');
		if (fragment != -1) {
			target = target.substring(0, fragment);
		}
		// URLDecoder also turns '+' into a space.
		String path = URLDecoder.decode(target, "UTF-8");
		while (path.startsWith("/")) {
			path = path.substring(1);
		}
		// "/12/css/a.css" gives appId "12" and rest "css/a.css"; "/12" gives an empty rest, which
		// resolves to the root folder and so to its index.html.
		int slash = path.indexOf('/');
		String appId = slash == -1 ? path : path.substring(0, slash);
		String rest = slash == -1 ? "" : path.substring(slash + 1);
		long orginAppId;
		try {
			// A first segment that is not a number, such as "/favicon.ico", yields null and a 404.
			orginAppId = Long.parseLong(appId);
		} catch (NumberFormatException e) {
			return null;
		}
		File root = new File(SettingManager.getSettingsManager(context).getAppDirectory(orginAppId)).getCanonicalFile();
		// Canonical paths resolve ".." and symbolic links, so "/12/../13/x" ends up outside root
		// and is rejected below.
		File file = new File(root, rest).getCanonicalFile();
		// The separator is appended so a sibling such as "/apps/123/x" does not pass for root
		// "/apps/12".
		if (!file.getPath().equals(root.getPath()) && !file.getPath().startsWith(root.getPath() + File.separator)) {
			return null;
		}
		// A folder without an index.html fails the isFile check, so it answers 404.
		if (file.isDirectory()) {
			file = new File(file, "index.html");
		}
		return file.isFile() ? file : null;
	}

	private void sendFile(OutputStream out, File file, boolean headOnly) throws IOException {
		// Connection: close matches the one-request-per-socket handling, and Content-Length lets
		// the client know where the body ends.
		String header = "HTTP/1.1 200 OK\r\n"
				+ "Content-Type: " + contentType(file.getName()) + "\r\n"
				+ "Content-Length: " + file.length() + "\r\n"
				+ "Connection: close\r\n\r\n";
		out.write(header.getBytes("UTF-8"));
		if (!headOnly) {
			InputStream in = new FileInputStream(file);
			try {
				FileUtil.copy(in, out);
			} finally {
				in.close();
			}
		}
		out.flush();
	}

	private void sendError(OutputStream out, int code, String reason) throws IOException {
		// The body repeats the status, for example "404 Not Found", and Content-Length is its
		// UTF-8 byte count.
		byte[] body = (code + " " + reason).getBytes("UTF-8");
		String header = "HTTP/1.1 " + code + " " + reason + "\r\n"
				+ "Content-Type: text/plain; charset=utf-8\r\n"
				+ "Content-Length: " + body.length + "\r\n"
				+ "Connection: close\r\n\r\n";
		out.write(header.getBytes("UTF-8"));
		out.write(body);
		out.flush();
	}

	private static String contentType(String name) {
		int dot = name.lastIndexOf('.');
		if (dot != -1) {
			// "App.JS" maps to the javascript type because the extension is lower-cased; a name
			// with no dot or an unlisted extension falls through to the platform guess.
			String type = MIME_TYPES.get(name.substring(dot + 1).toLowerCase(Locale.US));
			if (type != null) {
				return type;
			}
		}
		// If the platform cannot guess either, the generic binary type is used.
		String guessed = URLConnection.guessContentTypeFromName(name);
		return guessed != null ? guessed : "application/octet-stream";
	}
}
