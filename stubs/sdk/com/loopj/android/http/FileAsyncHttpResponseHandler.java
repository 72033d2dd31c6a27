// Stands in for loopj android-async-http's FileAsyncHttpResponseHandler (com.loopj.android.http).
package com.loopj.android.http;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

/** Writes the response body into a target file, reporting download progress as it goes. */
public abstract class FileAsyncHttpResponseHandler extends AsyncHttpResponseHandler {

	protected final File file;

	public FileAsyncHttpResponseHandler(File file) {
		super();
		this.file = file;
	}

	public File getTargetFile() {
		return file;
	}

	public abstract void onSuccess(int statusCode, Header[] headers, File file);

	public abstract void onFailure(int statusCode, Header[] headers, Throwable throwable, File file);

	@Override
	public void onSuccess(int statusCode, Header[] headers, byte[] responseBytes) {
		onSuccess(statusCode, headers, getTargetFile());
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, byte[] responseBytes, Throwable throwable) {
		onFailure(statusCode, headers, throwable, getTargetFile());
	}

	@Override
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
		FileOutputStream out = new FileOutputStream(file);
		try {
			byte[] tmp = new byte[BUFFER_SIZE];
			int n;
			int count = 0;
			while ((n = in.read(tmp)) != -1 && !Thread.currentThread().isInterrupted()) {
				count += n;
				out.write(tmp, 0, n);
				sendProgressMessage(count, total);
			}
			out.flush();
		} finally {
			out.close();
			in.close();
		}
		return null;
	}
}
