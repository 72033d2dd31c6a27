package com.minonix.iportal.util;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.minonix.iportal.service.LoginService;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;

/**
 * The app's HTTP clients. Both share one cookie store for the life of the app, the one
 * LoginService fills with the login cookies. A request whose RequestParams needs login first
 * has LoginService check the login, which logs in again with the device serial when the session
 * has expired; when that fails the request is not sent and its handler gets failure status
 * NOT_LOGIN (then finish). A RequestParams overtime replaces the timeout for that request.
 * Callbacks arrive on the Looper of the thread that made the handler.
 */
public class SeuHttpClient extends AsyncHttpClient {
	/** Failure status of a request that needs a login that could not be had. */
	public static final int NOT_LOGIN = 2001;
	/**
	 * Milliseconds: 20 s for ordinary requests, 5 s for the short client.
	 */
	private static final int TIMEOUT = 20 * 1000;
	private static final int SHORT_TIMEOUT = 5 * 1000;
	/**
	 * Static, so both clients and every getClient call share the same login cookies.
	 */
	private static final CookieStore COOKIE_STORE = new BasicCookieStore();
	private static SeuHttpClient client;
	private static SeuHttpClient shortClient;
	private static final List<LoginService.LoginHandler> LOGIN_WAITERS = new ArrayList<LoginService.LoginHandler>();
	/**
	 * Guarded by LOGIN_WAITERS; true from the start of a login check until its answer has been
	 * handed out.
	 */
	private static boolean checkingLogin;

	private SeuHttpClient(int timeout) {
		super();
		setTimeout(timeout);
		setCookieStore(COOKIE_STORE);
	}

	public static synchronized SeuHttpClient getClient() {
		if (client == null) {
			client = new SeuHttpClient(TIMEOUT);
		}
		// Applied on every call, not only at creation, so a client made before the user agent was
		// saved picks it up later.
		client.applyUserAgent();
		return client;
	}

	/** A client that gives up sooner, for quick questions to the servers. */
	public static synchronized SeuHttpClient getShortClient() {
		if (shortClient == null) {
			shortClient = new SeuHttpClient(SHORT_TIMEOUT);
		}
		shortClient.applyUserAgent();
		return shortClient;
	}

	/** Sends the WebView's user agent (persist-sys "user-agent") once it is known. */
	private void applyUserAgent() {
		Context context = SeuMobileUtil.getContext();
		if (context != null) {
			String ua = PreferenceUtil.getInstance(context).queryPersistSysString("user-agent");
			// Relies on queryPersistSysString giving "" rather than null when nothing is saved;
			// then the library's default agent stays.
			if (ua.length() > 0) {
				setUserAgent(ua);
			}
		}
	}

	public CookieStore cookieStore() {
		return COOKIE_STORE;
	}

	public void cancel(RequestHandle handle) {
		if (handle != null) {
			handle.cancel(true);
		}
	}

	@Override
	public RequestHandle get(Context context, String url, RequestParams params, ResponseHandlerInterface responseHandler) {
		return sendAfterLogin(false, context, url, params, responseHandler);
	}

	@Override
	public RequestHandle post(Context context, String url, RequestParams params, ResponseHandlerInterface responseHandler) {
		return sendAfterLogin(true, context, url, params, responseHandler);
	}

	/** A request whose params need the login waits for the login check, and fails as not logged in without it. */
	private RequestHandle sendAfterLogin(final boolean post, final Context context, final String url,
			final RequestParams params, final ResponseHandlerInterface responseHandler) {
		// Without params, or without needLogin, the request goes out at once with no login check.
		if (params == null || !params.isNeedLogin()) {
			return send(post, context, url, params, responseHandler);
		}
		final LoginRequestHandle handle = new LoginRequestHandle(responseHandler);
		checkLogin(new LoginService.LoginHandler() {
			@Override
			public void loginBack(boolean isOK) {
				// A handle cancelled while waiting has already sent its cancel message, so the
				// request is never sent.
				if (handle.isCancelled()) {
					return;
				}
				if (isOK) {
					// The handle keeps the real request so a later cancel, isFinished or
					// isCancelled reaches it.
					handle.setRequest(send(post, context, url, params, responseHandler));
				} else {
					notLogin(url, responseHandler);
					// A null request marks the handle finished and not cancelled once the
					// NOT_LOGIN failure is sent.
					handle.setRequest(null);
				}
			}
		});
		return handle;
	}

	private RequestHandle send(boolean post, Context context, String url, RequestParams params,
			ResponseHandlerInterface responseHandler) {
		return post ? super.post(context, url, params, responseHandler) : super.get(context, url, params, responseHandler);
	}

	/**
	 * Has LoginService check the login once for all the requests that arrive while a check runs,
	 * so that they wait for its answer instead of being refused while it logs in again.
	 */
	private static void checkLogin(LoginService.LoginHandler waiter) {
		synchronized (LOGIN_WAITERS) {
			LOGIN_WAITERS.add(waiter);
			// A check is already running; this waiter is answered by it.
			if (checkingLogin) {
				return;
			}
			checkingLogin = true;
		}
		// Called outside the lock so a callback that arrives at once on this thread can take the
		// lock again.
		LoginService.getInstance().checkAuth(new LoginService.LoginHandler() {
			@Override
			public void loginBack(boolean isOK) {
				List<LoginService.LoginHandler> waiters;
				synchronized (LOGIN_WAITERS) {
					// Copied and cleared under the lock, then called outside it: a waiter that
					// starts a new request needing login begins a fresh check.
					waiters = new ArrayList<LoginService.LoginHandler>(LOGIN_WAITERS);
					LOGIN_WAITERS.clear();
					checkingLogin = false;
				}
				for (LoginService.LoginHandler w : waiters) {
					w.loginBack(isOK);
				}
			}
		});
	}

	private static void notLogin(String url, ResponseHandlerInterface responseHandler) {
		try {
			// The URI is set before the failure so the handler can tell which URL failed; a
			// malformed URL is only logged and the failure is still sent.
			responseHandler.setRequestURI(URI.create(getUrlWithQueryString(url, null)));
		} catch (IllegalArgumentException e) {
			SeuLogUtil.error(e);
		}
		responseHandler.sendFailureMessage(NOT_LOGIN, null, null, new IllegalStateException("not logged in: " + url));
		responseHandler.sendFinishMessage();
	}

	/**
	 * The handle of a request that waits for the login check: cancelling it before the check
	 * ends keeps the request from being sent, afterwards it cancels the request itself.
	 */
	private static class LoginRequestHandle extends RequestHandle {
		private final ResponseHandlerInterface responseHandler;
		private RequestHandle request;
		private boolean waiting = true;
		private boolean cancelled;

		LoginRequestHandle(ResponseHandlerInterface responseHandler) {
			// Wraps no request of its own; all state lives in the fields below.
			super(null);
			this.responseHandler = responseHandler;
		}

		synchronized void setRequest(RequestHandle request) {
			this.request = request;
			waiting = false;
		}

		@Override
		public boolean cancel(boolean mayInterruptIfRunning) {
			RequestHandle sent;
			synchronized (this) {
				if (waiting) {
					// A second cancel while waiting does nothing and returns false.
					if (cancelled) {
						return false;
					}
					cancelled = true;
					sent = null;
				} else {
					sent = request;
				}
			}
			// Nothing was sent, so no request will report the cancel; the handler gets it from
			// here.
			if (cancelled && sent == null) {
				responseHandler.sendCancelMessage();
				return true;
			}
			// After a NOT_LOGIN failure there is nothing left to cancel, so the result is false.
			return sent != null && sent.cancel(mayInterruptIfRunning);
		}

		@Override
		public synchronized boolean isFinished() {
			if (waiting) {
				return cancelled;
			}
			// A null request means the NOT_LOGIN failure has already been delivered.
			return request == null || request.isFinished();
		}

		@Override
		public synchronized boolean isCancelled() {
			if (waiting) {
				return cancelled;
			}
			return request != null && request.isCancelled();
		}
	}
}
