// Stands in for loopj android-async-http's ResponseHandlerInterface (com.loopj.android.http): what
// AsyncHttpClient calls on a handler while a request runs.
package com.loopj.android.http;

import java.io.IOException;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

/**
 * This lacks loopj's retry and synchronous-mode methods.
 */
public interface ResponseHandlerInterface {

	/** Reads the response on the request thread and sends success (status below 300) or failure. */
	void sendResponseMessage(HttpResponse response) throws IOException;

	void sendStartMessage();

	void sendFinishMessage();

	void sendProgressMessage(int bytesWritten, int bytesTotal);

	void sendCancelMessage();

	void sendSuccessMessage(int statusCode, Header[] headers, byte[] responseBody);

	void sendFailureMessage(int statusCode, Header[] headers, byte[] responseBody, Throwable error);

	URI getRequestURI();

	void setRequestURI(URI requestURI);
}
