// Stands in for loopj android-async-http's TextHttpResponseHandler (com.loopj.android.http).
package com.loopj.android.http;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;

/** Hands the response body to the String callbacks, decoded with the handler's charset. */
public abstract class TextHttpResponseHandler extends AsyncHttpResponseHandler {

	public TextHttpResponseHandler() {
		this(DEFAULT_CHARSET);
	}

	public TextHttpResponseHandler(String encoding) {
		super();
		setCharset(encoding);
	}

	public abstract void onSuccess(int statusCode, Header[] headers, String responseString);

	public abstract void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable);

	@Override
	public void onSuccess(int statusCode, Header[] headers, byte[] responseBytes) {
		onSuccess(statusCode, headers, getResponseString(responseBytes, getCharset()));
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, byte[] responseBytes, Throwable throwable) {
		onFailure(statusCode, headers, getResponseString(responseBytes, getCharset()), throwable);
	}

	/** The bytes as text without a leading byte-order mark; null for null bytes. */
	public static String getResponseString(byte[] bytes, String charset) {
		if (bytes == null) {
			return null;
		}
		try {
			String s = new String(bytes, charset);
			if (s.startsWith("\uFEFF")) {
				s = s.substring(1);
			}
			return s;
		} catch (UnsupportedEncodingException e) {
			// An unknown charset gives null with no log line, where the library also logs the
			// error.
			return null;
		}
	}
}
