package com.minonix.iportal.service.download;

import com.loopj.android.http.RequestHandle;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the running uploads' request handles by id. ProgressChange is what an app download
 * reports to its listeners.
 */
public class FileDownMngr {

	public interface ProgressChange {
		void onProgressChange(String id, int progress);

		void onSuccess(String id);

		void onFailure(String id);
	}

	private static final FileDownMngr instance = new FileDownMngr();

	private final Map<String, RequestHandle> tasks = new HashMap<String, RequestHandle>();

	public static FileDownMngr getInstance() {
		return instance;
	}

	private FileDownMngr() {
	}

	public synchronized void uploadTask(String id, RequestHandle handle) {
		tasks.put(id, handle);
	}
}
