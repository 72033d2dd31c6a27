// Part of the stand-in for loopj android-async-http (com.loopj.android.http): a multipart/form-data
// body for RequestParams with files, since httpmime is not on the classpath.
package com.loopj.android.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.entity.AbstractHttpEntity;

class SimpleMultipartEntity extends AbstractHttpEntity {

	private static final String CRLF = "\r\n";
	private static final char[] BOUNDARY_CHARS = "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

	private final String boundary;
	private final ResponseHandlerInterface progressHandler;
	private final List<Part> parts = new ArrayList<Part>();

	SimpleMultipartEntity(ResponseHandlerInterface progressHandler) {
		this.progressHandler = progressHandler;
		StringBuilder sb = new StringBuilder();
		Random rand = new Random();
		for (int i = 0; i < 30; i++) {
			sb.append(BOUNDARY_CHARS[rand.nextInt(BOUNDARY_CHARS.length)]);
		}
		boundary = sb.toString();
		setContentType("multipart/form-data; boundary=" + boundary);
	}

	void addPart(String name, String value) {
		String head = "--" + boundary + CRLF
				+ "Content-Disposition: form-data; name=\"" + name + "\"" + CRLF
				+ "Content-Type: text/plain; charset=UTF-8" + CRLF + CRLF;
		parts.add(new Part(bytes(head), bytes(value), null));
	}

	void addPart(String name, File file, String contentType) {
		if (contentType == null) {
			contentType = "application/octet-stream";
		}
		String head = "--" + boundary + CRLF
				+ "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + file.getName() + "\"" + CRLF
				+ "Content-Type: " + contentType + CRLF
				+ "Content-Transfer-Encoding: binary" + CRLF + CRLF;
		parts.add(new Part(bytes(head), null, file));
	}

	private byte[] closing() {
		return bytes("--" + boundary + "--" + CRLF);
	}

	private static byte[] bytes(String s) {
		try {
			return s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public long getContentLength() {
		long len = 0;
		for (Part p : parts) {
			len += p.length();
		}
		return len + closing().length;
	}

	@Override
	public boolean isRepeatable() {
		return false;
	}

	@Override
	public boolean isStreaming() {
		return false;
	}

	@Override
	public InputStream getContent() {
		throw new UnsupportedOperationException("getContent() is not supported; use writeTo()");
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		long total = getContentLength();
		long written = 0;
		for (Part p : parts) {
			out.write(p.head);
			written += p.head.length;
			if (p.file != null) {
				InputStream in = new FileInputStream(p.file);
				try {
					byte[] buf = new byte[4096];
					int n;
					while ((n = in.read(buf)) != -1) {
						out.write(buf, 0, n);
						written += n;
						progress(written, total);
					}
				} finally {
					in.close();
				}
			} else {
				out.write(p.value);
				written += p.value.length;
			}
			out.write(bytes(CRLF));
			written += 2;
			progress(written, total);
		}
		byte[] end = closing();
		out.write(end);
		written += end.length;
		progress(written, total);
		out.flush();
	}

	private void progress(long written, long total) {
		if (progressHandler != null) {
			progressHandler.sendProgressMessage((int) written, (int) total);
		}
	}

	private static class Part {
		final byte[] head;
		final byte[] value;
		final File file;

		Part(byte[] head, byte[] value, File file) {
			this.head = head;
			this.value = value;
			this.file = file;
		}

		long length() {
			return head.length + (file != null ? file.length() : value.length) + 2;
		}
	}
}
