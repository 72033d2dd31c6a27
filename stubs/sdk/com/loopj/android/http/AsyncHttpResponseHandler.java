// Stands in for loopj android-async-http's AsyncHttpResponseHandler (com.loopj.android.http).
package com.loopj.android.http;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.util.ByteArrayBuffer;

/**
 * Receives the outcome of a request. The send* methods may be called from any thread; each
 * callback (onStart, onProgress, onSuccess, onFailure, onCancel, onFinish) runs on the Looper of
 * the thread that created the handler, or on the main Looper when that thread has none.
 */
public abstract class AsyncHttpResponseHandler implements ResponseHandlerInterface {

	public static final String DEFAULT_CHARSET = "UTF-8";
	protected static final int BUFFER_SIZE = 4096;

	private final Handler handler;
	private String responseCharset = DEFAULT_CHARSET;
	private URI requestURI;

	public AsyncHttpResponseHandler() {
		Looper looper = Looper.myLooper();
		if (looper == null) {
			looper = Looper.getMainLooper();
		}
		handler = new Handler(looper);
	}

	public String getCharset() {
		return responseCharset == null ? DEFAULT_CHARSET : responseCharset;
	}

	public void setCharset(String charset) {
		this.responseCharset = charset;
	}

	@Override
	public URI getRequestURI() {
		return requestURI;
	}

	@Override
	public void setRequestURI(URI requestURI) {
		this.requestURI = requestURI;
	}

	public void onStart() {
	}

	public void onFinish() {
	}

	/** Bytes sent (upload) or received (download) so far; bytesTotal is at least 1. */
	public void onProgress(int bytesWritten, int totalSize) {
	}

	public void onCancel() {
	}

	public abstract void onSuccess(int statusCode, Header[] headers, byte[] responseBody);

	/** statusCode is 0 when no response arrived (error then says why). */
	public abstract void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error);

	@Override
	public final void sendProgressMessage(final int bytesWritten, final int bytesTotal) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				onProgress(bytesWritten, bytesTotal);
			}
		});
	}

	@Override
	public final void sendSuccessMessage(final int statusCode, final Header[] headers, final byte[] responseBody) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				onSuccess(statusCode, headers, responseBody);
			}
		});
	}

	@Override
	public final void sendFailureMessage(final int statusCode, final Header[] headers, final byte[] responseBody, final Throwable error) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				onFailure(statusCode, headers, responseBody, error);
			}
		});
	}

	@Override
	public final void sendStartMessage() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				onStart();
			}
		});
	}

	@Override
	public final void sendFinishMessage() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				onFinish();
			}
		});
	}

	@Override
	public final void sendCancelMessage() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				onCancel();
			}
		});
	}

	@Override
	public void sendResponseMessage(HttpResponse response) throws IOException {
		if (Thread.currentThread().isInterrupted()) {
			return;
		}
		StatusLine status = response.getStatusLine();
		byte[] responseBody = getResponseData(response.getEntity());
		if (Thread.currentThread().isInterrupted()) {
			return;
		}
		if (status.getStatusCode() >= 300) {
			sendFailureMessage(status.getStatusCode(), response.getAllHeaders(), responseBody,
					new HttpResponseException(status.getStatusCode(), status.getReasonPhrase()));
		} else {
			sendSuccessMessage(status.getStatusCode(), response.getAllHeaders(), responseBody);
		}
	}

	/** Reads the whole body, reporting download progress; null when there is no body. */
	protected byte[] getResponseData(HttpEntity entity) throws IOException {
		if (entity == null) {
			return null;
		}
		InputStream in = entity.getContent();
		if (in == null) {
			return null;
		}
		long contentLength = entity.getContentLength();
		int total = (int) (contentLength <= 0 ? 1 : contentLength);
		// There is no size check here, whereas loopj throws IllegalArgumentException for a body
		// over Integer.MAX_VALUE bytes.
		ByteArrayBuffer buffer = new ByteArrayBuffer(contentLength > 0 ? (int) contentLength : BUFFER_SIZE);
		try {
			byte[] tmp = new byte[BUFFER_SIZE];
			int n;
			int count = 0;
			while ((n = in.read(tmp)) != -1 && !Thread.currentThread().isInterrupted()) {
				count += n;
				buffer.append(tmp, 0, n);
				sendProgressMessage(count, total);
			}
		} finally {
			in.close();
		}
		return buffer.toByteArray();
	}
}
