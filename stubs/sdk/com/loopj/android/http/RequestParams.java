// Stands in for loopj android-async-http's RequestParams (com.loopj.android.http), plus the
// needLogin and overtime settings this app's HTTP client reads.
package com.loopj.android.http;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * Request parameters: a query string for GET, a form body for POST, or a multipart body when a
 * file is attached. Null keys or values are ignored.
 */
public class RequestParams {

	public static final String DEFAULT_CHARSET = "UTF-8";

	/**
	 * Insertion order is kept here, whereas loopj's RequestParams uses a ConcurrentHashMap, whose
	 * order is undefined.
	 */
	protected final Map<String, String> urlParams = new LinkedHashMap<String, String>();
	protected final Map<String, FileWrapper> fileParams = new LinkedHashMap<String, FileWrapper>();

	private boolean needLogin;
	// Request timeout in milliseconds; 0 keeps the client's timeout.
	private int overtime;

	public RequestParams() {
	}

	public void put(String key, String value) {
		if (key != null && value != null) {
			urlParams.put(key, value);
		}
	}

	public void put(String key, Object value) {
		if (key != null && value != null) {
			urlParams.put(key, String.valueOf(value));
		}
	}

	public void put(String key, File file, String contentType) throws FileNotFoundException {
		if (file == null || !file.exists()) {
			throw new FileNotFoundException(file == null ? "null" : file.getPath());
		}
		if (key != null) {
			fileParams.put(key, new FileWrapper(file, contentType));
		}
	}

	public boolean isNeedLogin() {
		return needLogin;
	}

	public void setNeedLogin(boolean needLogin) {
		this.needLogin = needLogin;
	}

	public int getOvertime() {
		return overtime;
	}

	public void setOvertime(int overtime) {
		this.overtime = overtime;
	}

	/** The text parameters, URL-encoded as {@code a=1&b=2}. */
	public String getParamString() {
		return URLEncodedUtils.format(getParamsList(), DEFAULT_CHARSET);
	}

	/**
	 * The body for a POST: a form body, or a multipart body when a file is attached. The
	 * multipart body reports the bytes it has sent to the handler's onProgress.
	 */
	public HttpEntity getEntity(ResponseHandlerInterface progressHandler) throws IOException {
		if (fileParams.isEmpty()) {
			return new UrlEncodedFormEntity(getParamsList(), DEFAULT_CHARSET);
		}
		SimpleMultipartEntity entity = new SimpleMultipartEntity(progressHandler);
		for (Map.Entry<String, String> e : urlParams.entrySet()) {
			entity.addPart(e.getKey(), e.getValue());
		}
		for (Map.Entry<String, FileWrapper> e : fileParams.entrySet()) {
			FileWrapper w = e.getValue();
			entity.addPart(e.getKey(), w.file, w.contentType);
		}
		return entity;
	}

	protected List<NameValuePair> getParamsList() {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> e : urlParams.entrySet()) {
			list.add(new BasicNameValuePair(e.getKey(), e.getValue()));
		}
		return list;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(getParamString());
		for (Map.Entry<String, FileWrapper> e : fileParams.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(e.getKey()).append("=FILE:").append(e.getValue().file.getName());
		}
		return sb.toString();
	}

	static class FileWrapper {
		final File file;
		final String contentType;

		FileWrapper(File file, String contentType) {
			this.file = file;
			this.contentType = contentType;
		}
	}
}
