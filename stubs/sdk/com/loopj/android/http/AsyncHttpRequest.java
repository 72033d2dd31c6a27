// Part of the stand-in for loopj android-async-http (com.loopj.android.http): one request run on
// the client's executor.
package com.loopj.android.http;

import java.io.IOException;
import java.util.concurrent.Future;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.protocol.HttpContext;

/**
 * Sends start, then success or failure, then finish to the handler. A cancel before the end
 * aborts the connection and sends only cancel from then on.
 */
public class AsyncHttpRequest implements Runnable {

	private final AbstractHttpClient client;
	private final HttpContext context;
	private final HttpUriRequest request;
	private final ResponseHandlerInterface responseHandler;
	private volatile boolean cancelled;
	private volatile boolean finished;
	private Future<?> future;

	public AsyncHttpRequest(AbstractHttpClient client, HttpContext context, HttpUriRequest request, ResponseHandlerInterface responseHandler) {
		this.client = client;
		this.context = context;
		this.request = request;
		this.responseHandler = responseHandler;
	}

	synchronized void setFuture(Future<?> future) {
		this.future = future;
	}

	@Override
	public void run() {
		if (cancelled) {
			return;
		}
		responseHandler.sendStartMessage();
		try {
			HttpResponse response = client.execute(request, context);
			if (!cancelled) {
				responseHandler.sendResponseMessage(response);
			}
		} catch (IOException e) {
			if (!cancelled) {
				responseHandler.sendFailureMessage(0, null, null, e);
			}
		} catch (RuntimeException e) {
			if (!cancelled) {
				responseHandler.sendFailureMessage(0, null, null, e);
			}
		}
		synchronized (this) {
			if (!cancelled) {
				responseHandler.sendFinishMessage();
			}
			finished = true;
		}
	}

	public boolean isFinished() {
		return finished || cancelled;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	/** Returns false when the request had already finished or been cancelled. */
	public boolean cancel(boolean mayInterruptIfRunning) {
		synchronized (this) {
			if (finished || cancelled) {
				return false;
			}
			cancelled = true;
			if (future != null) {
				future.cancel(mayInterruptIfRunning);
			}
		}
		request.abort();
		responseHandler.sendCancelMessage();
		return true;
	}
}
