package com.minonix.iportal.service.download;

import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.http.SudyFileHttpResponseHandler;
import com.minonix.iportal.util.SeuHttpClient;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

/**
 * Keeps the running file transfers by id: uploads register their request handle, downloads are
 * started here and report to ProgressChange listeners. Any task can be cancelled by id.
 */
public class FileDownMngr {

	public interface ProgressChange {
		void onProgressChange(String id, int progress);

		void onSuccess(String id);

		void onFailure(String id);
	}

	private static final FileDownMngr instance = new FileDownMngr();

	private final Map<String, RequestHandle> tasks = new HashMap<String, RequestHandle>();
	private final Map<String, List<ProgressChange>> listeners = new HashMap<String, List<ProgressChange>>();
	private final Map<String, SudyFileHttpResponseHandler> downloads = new HashMap<String, SudyFileHttpResponseHandler>();

	public static FileDownMngr getInstance() {
		return instance;
	}

	private FileDownMngr() {
	}

	public synchronized void uploadTask(String id, RequestHandle handle) {
		tasks.put(id, handle);
	}

	/**
	 * Downloads url into file under id; while a download with that id runs, a second call only adds
	 * its listener.
	 */
	public synchronized void downloadTask(final String id, String url, File file, ProgressChange listener) {
		addListener(id, listener);
		if (isRunning(id)) {
			return;
		}
		SudyFileHttpResponseHandler handler = new SudyFileHttpResponseHandler(file) {
			@Override
			public void onProgress(int bytesWritten, int totalSize) {
				super.onProgress(bytesWritten, totalSize);
				int progress = (int) ((long) bytesWritten * 100 / Math.max(totalSize, 1));
				for (ProgressChange l : listenersOf(id)) {
					l.onProgressChange(id, progress);
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, File file) {
				super.onSuccess(statusCode, headers, file);
				for (ProgressChange l : finish(id, this)) {
					l.onSuccess(id);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
				super.onFailure(statusCode, headers, throwable, file);
				for (ProgressChange l : finish(id, this)) {
					l.onFailure(id);
				}
			}

			@Override
			public void onCancel() {
				super.onCancel();
				for (ProgressChange l : finish(id, this)) {
					l.onFailure(id);
				}
			}
		};
		downloads.put(id, handler);
		tasks.put(id, SeuHttpClient.getClient().get(url, new RequestParams(), handler));
	}

	/**
	 * True while the upload or download registered under id has neither finished nor been
	 * cancelled.
	 */
	public synchronized boolean isRunning(String id) {
		RequestHandle handle = tasks.get(id);
		return handle != null && !handle.isFinished() && !handle.isCancelled();
	}

	/**
	 * Cancels the task under id; a download then reports onFailure to its listeners.
	 */
	public synchronized void cancelTask(String id) {
		RequestHandle handle = tasks.get(id);
		if (handle != null) {
			handle.cancel(true);
		}
		if (!downloads.containsKey(id)) {
			tasks.remove(id);
		}
	}

	private synchronized void addListener(String id, ProgressChange listener) {
		if (listener == null) {
			return;
		}
		List<ProgressChange> list = listeners.get(id);
		if (list == null) {
			list = new ArrayList<ProgressChange>();
			listeners.put(id, list);
		}
		if (!list.contains(listener)) {
			list.add(listener);
		}
	}

	public synchronized void removeListener(String id, ProgressChange listener) {
		List<ProgressChange> list = listeners.get(id);
		if (list != null) {
			list.remove(listener);
		}
	}

	private synchronized List<ProgressChange> listenersOf(String id) {
		List<ProgressChange> list = listeners.get(id);
		return list == null ? new ArrayList<ProgressChange>() : new ArrayList<ProgressChange>(list);
	}

	/**
	 * Ends the download of handler under id and returns its listeners; nothing if a newer download
	 * of that id has taken its place.
	 */
	private synchronized List<ProgressChange> finish(String id, SudyFileHttpResponseHandler handler) {
		if (downloads.get(id) != handler) {
			return new ArrayList<ProgressChange>();
		}
		List<ProgressChange> list = listenersOf(id);
		downloads.remove(id);
		tasks.remove(id);
		listeners.remove(id);
		return list;
	}
}
