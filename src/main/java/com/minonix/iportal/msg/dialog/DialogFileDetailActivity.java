/*
 * Shows one chat document, downloads it into a local file and opens it in another app. onCreate
 * builds key from the chat row's IM file id and res id, or else from chatId and the document's res
 * id. FileState uses that key for the saved file name and the download state. localFile is the
 * document's own path when that file exists, otherwise the format folder plus the title. The
 * button opens the file when isDownloaded holds and otherwise starts one download at a time.
 * Progress goes to SettingManager.FILE_PROCESS and a ProgressEvent under chatId, and a finished
 * download is recorded under key.
 */
package com.minonix.iportal.msg.dialog;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.FileState;
import com.minonix.iportal.db.msg.content.ChatDocument;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.ProgressEvent;
import com.minonix.iportal.util.FileUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.ToastUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import org.apache.http.Header;

import java.io.File;
import java.sql.SQLException;
import java.util.Locale;

/**
 * A file chat's document: name, size, download from the IM server and open. Extras chatId and
 * doc (ChatDocument); finishes with RESULT_OK once the file was downloaded, so the chat redraws.
 */
public class DialogFileDetailActivity extends SudyActivity {
	private String chatId;
	private ChatDocument doc;
	private String key;
	private String title;
	private File localFile;
	private TextView stateView;
	private TextView button;
	private ProgressBar progressBar;
	/**
	 * Set in download and cleared in both end callbacks, so a second tap cannot start another
	 * download while one is running.
	 */
	private boolean downloading = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dialog_file_detail);
		DialogPersonActivity.initActionBar(this, "文件");
		chatId = getIntent().getStringExtra("chatId");
		doc = (ChatDocument) getIntent().getSerializableExtra("doc");
		// A missing extra gives an empty document, and the getFile null checks below fall back to
		// defaults.
		if (doc == null) {
			doc = new ChatDocument();
		}
		Chat chat = null;
		try {
			chat = DBHelper.getInstance(this).getChatDao().queryForId(chatId);
		} catch (SQLException e) {
			SeuLogUtil.error(e);
		}
		String resId = doc.getFile() == null ? "" : doc.getFile().getResId();
		// With a chat whose IM file id is "f1" and res id "r9" the key is "f1_r9"; without such a
		// chat, chatId "c7" and document res id "r9" give "c7_r9".
		if (chat != null && chat.getImFileId().length() > 0) {
			key = chat.getImFileId() + "_" + chat.getImFileResId();
		} else {
			key = chatId + "_" + resId;
		}
		// A name saved under key at download time wins over the document name, so the title and
		// the local file name stay the same across visits.
		title = FileState.loadFileName(this, key);
		if (title == null || title.length() == 0) {
			title = doc.getName() == null ? "" : doc.getName();
		}

		ImageView iconView = (ImageView) findViewById(R.id.file_detail_icon);
		DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.app_icon_bg)
				.showImageOnFail(R.drawable.app_icon_bg).cacheInMemory(true).cacheOnDisk(true).build();
		doc.showImage(iconView, this, options, chatId);
		((TextView) findViewById(R.id.file_detail_name)).setText(title);
		long size = doc.getFile() == null ? 0 : doc.getFile().getSize();
		((TextView) findViewById(R.id.file_detail_size)).setText(FileUtil.changeBtoKb(size));
		stateView = (TextView) findViewById(R.id.file_detail_state);
		progressBar = (ProgressBar) findViewById(R.id.file_detail_progress);
		button = (TextView) findViewById(R.id.file_detail_btn);

		String ownPath = doc.getFile() == null ? null : doc.getFile().getPath();
		if (ownPath != null && ownPath.length() > 0 && new File(ownPath).exists()) {
			localFile = new File(ownPath);
		} else {
			String format = doc.getFile() == null ? "" : doc.getFile().getFormat();
			// Uses the same title as shown, so a file saved under it is found again on later
			// visits.
			localFile = new File(FileUtil.getFilePathByFormat(this, format) + title);
		}
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isDownloaded()) {
					openFile();
				} else if (!downloading) {
					download();
				}
			}
		});
		showState();
	}

	/**
	 * A file at localFile counts only if it is the document's own path or FileState records a
	 * finished download under key; a leftover file alone is not enough.
	 */
	private boolean isDownloaded() {
		if (!localFile.exists()) {
			return false;
		}
		String ownPath = doc.getFile() == null ? null : doc.getFile().getPath();
		return localFile.getAbsolutePath().equals(ownPath) || FileState.downLoadState(this, key);
	}

	private void showState() {
		if (isDownloaded()) {
			stateView.setText("已下载：" + localFile.getAbsolutePath());
			button.setText("打开");
		} else {
			stateView.setText("未下载");
			button.setText("下载");
		}
	}

	private void download() {
		String resId = doc.getFile() == null ? "" : doc.getFile().getResId();
		// Without a res id there is nothing to fetch, and the displayed state stays as it was.
		if (resId == null || resId.length() == 0) {
			ToastUtil.show("文件不在服务器上");
			return;
		}
		downloading = true;
		progressBar.setVisibility(View.VISIBLE);
		progressBar.setProgress(0);
		stateView.setText("下载中");
		// The URL is built from the res id and chat id; the handler writes the response straight
		// into localFile.
		SeuHttpClient.getClient().get(SeuUtil.analyzeFileUrl(resId, chatId), null,
				new FileAsyncHttpResponseHandler(localFile) {
					@Override
					public void onProgress(int bytesWritten, int totalSize) {
						super.onProgress(bytesWritten, totalSize);
						// An unknown total (0 or less) skips the update; 3,000 of 12,000 bytes
						// gives 3000 * 100 / 12000 = 25. The long multiplication keeps
						// bytesWritten * 100 from overflowing int on files over about 21 MB.
						if (totalSize > 0) {
							int process = (int) (bytesWritten * 100L / totalSize);
							SettingManager.FILE_PROCESS.put(chatId, process);
							progressBar.setProgress(process);
							BusProvider.getInstance().post(new ProgressEvent(chatId, 1));
						}
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, File file) {
						SettingManager.FILE_PROCESS.remove(chatId);
						downloading = false;
						progressBar.setVisibility(View.GONE);
						// Recording the state under key makes isDownloaded true now and on later
						// visits; RESULT_OK lets the chat redraw.
						FileState.saveFileState(DialogFileDetailActivity.this, key, title, true);
						setResult(RESULT_OK);
						showState();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
						SettingManager.FILE_PROCESS.remove(chatId);
						downloading = false;
						progressBar.setVisibility(View.GONE);
						// Removes the partial file; the state under key stays unset, so the button
						// offers the download again.
						if (file != null && file.exists()) {
							file.delete();
						}
						stateView.setText("下载失败");
						ToastUtil.show("下载失败");
					}
				});
	}

	private void openFile() {
		String name = localFile.getName();
		int index = name.lastIndexOf(".");
		String ext = index == -1 ? "" : name.substring(index + 1).toLowerCase(Locale.US);
		String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		if (mime == null) {
			mime = "*/*";
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		try {
			Uri uri;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", localFile);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			} else {
				uri = Uri.fromFile(localFile);
			}
			intent.setDataAndType(uri, mime);
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			ToastUtil.show("没有可以打开该文件的应用");
		} catch (IllegalArgumentException e) {
			SeuLogUtil.error(e);
			ToastUtil.show("无法打开该文件");
		}
	}
}
