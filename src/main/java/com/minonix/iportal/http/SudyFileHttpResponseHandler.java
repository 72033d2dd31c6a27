package com.minonix.iportal.http;

import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.ToastUtil;

import java.io.File;

import org.apache.http.Header;

/**
 * Downloads into the given file (its folder is created). A failed or cancelled download leaves no
 * file behind, so callers can trust file.exists(); failures are logged and toasted.
 */
public class SudyFileHttpResponseHandler extends FileAsyncHttpResponseHandler {

	public SudyFileHttpResponseHandler(File file) {
		super(file);
		// Creates the folder before the download starts writing the file.
		File dir = file.getParentFile();
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
	}

	/**
	 * Nothing to do here, because the body has already been written into the target file.
	 */
	@Override
	public void onSuccess(int statusCode, Header[] headers, File file) {
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
		// Runs first, so a partly written file never looks like a finished download.
		deleteTargetFile();
		if (SettingManager.showToast) {
			// statusCode is 0 when no response arrived at all.
			ToastUtil.show("文件下载失败_" + statusCode);
		}
		if (throwable != null) {
			SeuLogUtil.error(throwable);
		}
	}

	@Override
	public void onCancel() {
		super.onCancel();
		// A cancelled download also removes the partial file.
		deleteTargetFile();
	}

	private void deleteTargetFile() {
		File file = getTargetFile();
		if (file != null && file.exists()) {
			file.delete();
		}
	}
}
