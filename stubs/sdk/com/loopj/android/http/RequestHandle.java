// Stands in for loopj android-async-http's RequestHandle (com.loopj.android.http).
package com.loopj.android.http;

/** What get/post return: lets the caller cancel the running request. */
public class RequestHandle {

	private final AsyncHttpRequest request;

	public RequestHandle(AsyncHttpRequest request) {
		this.request = request;
	}

	/** Aborts the request; the handler then gets onCancel and no other callback. */
	public boolean cancel(boolean mayInterruptIfRunning) {
		return request != null && request.cancel(mayInterruptIfRunning);
	}

	public boolean isFinished() {
		return request == null || request.isFinished();
	}

	public boolean isCancelled() {
		return request != null && request.isCancelled();
	}
}
