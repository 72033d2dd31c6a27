/*
 * Shows one file message in a chat dialog: an icon, a title, a size, a sent or download state and
 * a progress bar, all filled from a Chat by setChatData. The title and download state are looked
 * up through FileState with a resource key built from the chat's ids. The progress comes from the
 * shared SettingManager.FILE_PROCESS map, keyed by chat id. The layout is inflated into this view
 * by its only constructor, which takes XML attributes.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.R;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.FileState;
import com.minonix.iportal.util.FileUtil;
import com.minonix.iportal.util.SettingManager;

import java.io.File;

public class ItemDialogFileLayout extends LinearLayout{
	
	private ImageView fileIconView;
	private TextView fileTitleView;
	private TextView fileSizeView;
	private TextView fileDownloadState;
	private ProgressBar fileDownloadProcess;
	
	/**
	 * Holds an empty Chat until the first setChatData, so getChatData returns no null before then.
	 */
	private Chat chatData = new Chat();
	private DisplayImageOptions photoOptions;
	
	
	public ItemDialogFileLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater layoutInflater =
		          (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = layoutInflater.inflate(R.layout.item_dialog_model_file, this, true);
		
		fileIconView = (ImageView)view.findViewById(R.id.msg_dialog_detail_file_icon);
		fileTitleView = (TextView)view.findViewById(R.id.msg_dialog_detail_file_title);
		fileSizeView = (TextView)view.findViewById(R.id.msg_dialog_detail_file_size);
		fileDownloadState = (TextView)view.findViewById(R.id.msg_dialog_detail_file_download);
		fileDownloadProcess = (ProgressBar) view.findViewById(R.id.msg_dialog_detail_file_download_process);
	}
	
	
	public Chat getChatData() {
		return chatData;
	}
	public void setChatData(Chat chatData) {
		// Options are built before showImage, which passes them on. The same drawable is shown
		// while loading and on failure, and results are cached in memory and on disk.
		this.photoOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.app_icon_bg)
		.showImageOnFail(R.drawable.app_icon_bg)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.displayer(new SimpleBitmapDisplayer())
		.build();
		this.chatData = chatData;
		
		this.showImage();
		String resId;
		// getImFileId() must not return null. A non-empty id selects the IM-based resource key,
		// and otherwise the chat id is combined with the document file's resId (null without a file).
		if( chatData.getImFileId().length() > 0 ){
			resId = chatData.getImFileId() + "_" + chatData.getImFileResId();
		} else {
			resId = chatData.getId() + "_" + (chatData.getChatDocument().getFile() == null ? null : chatData.getChatDocument().getFile().getResId());
		}
		// A stored name wins; an empty or missing one falls back to the document name.
		String title = FileState.loadFileName(getContext(), resId);
		if( title == null || title.length() <= 0 ){
			title = chatData.getChatDocument().getName();
		}
		fileTitleView.setText(title);
		long size = 0;
		// A null file gives a size of 0, and for an incoming file no format.
		if( chatData.getChatDocument().getFile() != null ){
			size = chatData.getChatDocument().getFile().getSize();
		}
		fileSizeView.setText(FileUtil.changeBtoKb(size));
		// incoming file: state depends on whether it was downloaded
		if( chatData.getInOut() == 0 ){
			String format = chatData.getChatDocument().getFile() == null ? null : chatData.getChatDocument().getFile().getFormat();
			String savePath = FileUtil.getFilePathByFormat(getContext(), format);
			// The title is appended straight to savePath, so any separator must come from
			// savePath.
			String filePath = savePath+title;
			File thefile = new File(filePath);
			// The file counts as downloaded only when FileState says so and the file is on disk at
			// that path.
			if( FileState.downLoadState(getContext(), resId) && thefile.exists() ){
				fileDownloadState.setText("已下载");
			} else {
				fileDownloadState.setText("未下载");
			}
		} else {
			// For outgoing files, an upload state of 1 means sent; any other value means not sent.
			if( chatData.getUploadState() == 1 ){
				fileDownloadState.setText("已发送");
			} else {
				fileDownloadState.setText("未发送");
			}
		}
		// A progress entry for this chat id shows the bar at that value; with none, the bar is
		// hidden.
		if (SettingManager.FILE_PROCESS.containsKey(chatData.getId())) {
			fileDownloadProcess.setVisibility(View.VISIBLE);
			fileDownloadProcess.setProgress(SettingManager.FILE_PROCESS.get(chatData.getId()).intValue());
		}
		else {
			fileDownloadProcess.setVisibility(View.GONE);
		}
		fileDownloadProcess.setTag(chatData.getId());
	}
	
	private void showImage(){
		this.chatData.getChatDocument().showImage(fileIconView, this.getContext(), photoOptions,chatData.getId());
	}

}
