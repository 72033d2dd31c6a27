// Stands in for loopj android-async-http's AsyncHttpClient (com.loopj.android.http): real HTTP
// through Apache httpclient 4.0.3, each request on a background thread.
package com.loopj.android.http;

import android.content.Context;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpVersion;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.RequestWrapper;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.ExecutionContext;

/**
 * Sends GET (parameters as a query string) and POST (parameters as a form body, or multipart
 * when a file is attached) on a background thread; the handler's callbacks arrive on its Looper.
 * A RequestParams overtime above 0 replaces the client timeout for that request.
 */
public class AsyncHttpClient {

	public static final int DEFAULT_MAX_CONNECTIONS = 10;
	public static final int DEFAULT_SOCKET_TIMEOUT = 10 * 1000;
	public static final int DEFAULT_SOCKET_BUFFER_SIZE = 8192;

	private final DefaultHttpClient httpClient;
	private final ExecutorService threadPool;

	public AsyncHttpClient() {
		int timeout = DEFAULT_SOCKET_TIMEOUT;
		BasicHttpParams params = new BasicHttpParams();
		ConnManagerParams.setTimeout(params, timeout);
		ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(DEFAULT_MAX_CONNECTIONS));
		ConnManagerParams.setMaxTotalConnections(params, DEFAULT_MAX_CONNECTIONS);
		HttpConnectionParams.setSoTimeout(params, timeout);
		HttpConnectionParams.setConnectionTimeout(params, timeout);
		HttpConnectionParams.setTcpNoDelay(params, true);
		HttpConnectionParams.setSocketBufferSize(params, DEFAULT_SOCKET_BUFFER_SIZE);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, RequestParams.DEFAULT_CHARSET);

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);

		// No request or response interceptors are added to this client, so requests carry no gzip
		// Accept-Encoding header and gzip bodies are not inflated, unlike the library, which adds
		// both.
		httpClient = new DefaultHttpClient(cm, params);
		// Retries follow Apache's DefaultHttpRequestRetryHandler, at most three by default. The
		// library instead installs its own RetryHandler, with five retries and a pause between
		// them.
		httpClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler() {
			@Override
			public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
				// A cancelled request is not sent again.
				Object request = context.getAttribute(ExecutionContext.HTTP_REQUEST);
				if (request instanceof RequestWrapper) {
					request = ((RequestWrapper) request).getOriginal();
				}
				if (request instanceof HttpUriRequest && ((HttpUriRequest) request).isAborted()) {
					return false;
				}
				return super.retryRequest(exception, executionCount, context);
			}
		});

		final AtomicInteger count = new AtomicInteger();
		// Every worker thread here is a daemon thread, so pending requests never keep the process
		// alive. The library's default cached pool uses ordinary threads.
		threadPool = Executors.newCachedThreadPool(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "AsyncHttpClient-" + count.incrementAndGet());
				t.setDaemon(true);
				return t;
			}
		});
	}

	/** The Apache client that runs the requests; it shares this client's cookie store. */
	public DefaultHttpClient getHttpClient() {
		return httpClient;
	}

	/** Used by this client's requests and by getHttpClient(). */
	public void setCookieStore(CookieStore cookieStore) {
		httpClient.setCookieStore(cookieStore);
	}

	public void setUserAgent(String userAgent) {
		HttpProtocolParams.setUserAgent(httpClient.getParams(), userAgent);
	}

	/** Connect, read and connection-pool timeout in milliseconds. */
	public void setTimeout(int timeout) {
		HttpParams params = httpClient.getParams();
		ConnManagerParams.setTimeout(params, timeout);
		HttpConnectionParams.setSoTimeout(params, timeout);
		HttpConnectionParams.setConnectionTimeout(params, timeout);
	}

	public RequestHandle get(String url, RequestParams params, ResponseHandlerInterface responseHandler) {
		return get(null, url, params, responseHandler);
	}

	public RequestHandle get(Context context, String url, RequestParams params, ResponseHandlerInterface responseHandler) {
		HttpGet request = new HttpGet(getUrlWithQueryString(url, params));
		applyOvertime(request, params);
		return sendRequest(httpClient, new BasicHttpContext(), request, responseHandler, context);
	}

	public RequestHandle post(String url, RequestParams params, ResponseHandlerInterface responseHandler) {
		return post(null, url, params, responseHandler);
	}

	public RequestHandle post(Context context, String url, RequestParams params, ResponseHandlerInterface responseHandler) {
		HttpPost request = new HttpPost(getUrlWithQueryString(url, null));
		if (params != null) {
			try {
				request.setEntity(params.getEntity(responseHandler));
			} catch (IOException e) {
				responseHandler.sendFailureMessage(0, null, null, e);
				responseHandler.sendFinishMessage();
				return new RequestHandle(null);
			}
		}
		applyOvertime(request, params);
		return sendRequest(httpClient, new BasicHttpContext(), request, responseHandler, context);
	}

	/**
	 * Starts the request on the executor, with its own HttpContext (cookies come from the
	 * client's store).
	 */
	protected RequestHandle sendRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest,
			ResponseHandlerInterface responseHandler, Context context) {
		responseHandler.setRequestURI(uriRequest.getURI());
		// The context argument goes unused in this stub. The library records each request under
		// its context so that cancelRequests can cancel them together.
		AsyncHttpRequest request = new AsyncHttpRequest(client, httpContext, uriRequest, responseHandler);
		request.setFuture(threadPool.submit(request));
		return new RequestHandle(request);
	}

	private static void applyOvertime(HttpUriRequest request, RequestParams params) {
		if (params != null && params.getOvertime() > 0) {
			HttpConnectionParams.setConnectionTimeout(request.getParams(), params.getOvertime());
			HttpConnectionParams.setSoTimeout(request.getParams(), params.getOvertime());
		}
	}

	/** The URL with spaces encoded and the parameters appended as a query string. */
	public static String getUrlWithQueryString(String url, RequestParams params) {
		if (url == null) {
			return null;
		}
		url = url.replace(" ", "%20");
		if (params != null) {
			String paramString = params.getParamString().trim();
			if (paramString.length() > 0 && !paramString.equals("?")) {
				url += (url.contains("?") ? "&" : "?") + paramString;
			}
		}
		return url;
	}
}
