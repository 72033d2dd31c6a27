/*
 * Builds a page of local files for one category and supplies the row adapter that both file pages
 * use. newInstance puts the category name in the arguments. onCreateView reads it before the base
 * class inflates the list and calls reload. loadFiles then picks the folders, walks them with
 * collect, sorts the files by modification time and turns each one into a FileItem. Picks are not
 * kept per page: FileListAdapter reads and writes static fields of MsgFileSelectActivity and
 * FileUtil, so every page sees the same selection.
 */
package com.minonix.iportal.msg.file;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.db.msg.FileItem;
import com.minonix.iportal.db.msg.content.ChatDocument;
import com.minonix.iportal.db.msg.content.obj.ChatFile;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.MsgFilesSelectEvent;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.FileUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One page of "本机文件": the files of one kind (文档, 视频, 相册, 音乐, 其他) in the app's file
 * folders and the device's public folders, newest first, to pick or to delete.
 */
public class MsgFileNativeFragment extends MsgFileListFragment {
	/**
	 * The position of a name in this array is the category index that loadFiles uses; a name not
	 * found here is treated as index 4.
	 */
	private static final String[] CATEGORIES = { "文档", "视频", "相册", "音乐", "其他" };
	/** A format of each category, to find the app folder that kind of file is kept in. */
	private static final String[] CATEGORY_FORMATS = { "doc", "mp4", "jpg", "mp3", "" };

	private String category;

	public static MsgFileNativeFragment newInstance(String category) {
		MsgFileNativeFragment fragment = new MsgFileNativeFragment();
		Bundle args = new Bundle();
		args.putString("category", category);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// This must run before super.onCreateView, because the base calls reload from there and
		// loadFiles needs the category. Without arguments the page shows the last category.
		category = getArguments() == null ? CATEGORIES[4] : getArguments().getString("category");
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	protected void reload() {
		loadFiles();
	}

	private void loadFiles() {
		// Starting at the last category means an unknown name still maps to a valid index. The
		// loop does not stop early, but the names are distinct, so at most one matches.
		int index = 4;
		for (int i = 0; i < CATEGORIES.length; i++) {
			if (CATEGORIES[i].equals(category)) {
				index = i;
			}
		}
		Context ctx = getActivity();
		// The app folder for the category's sample format is the first folder searched. It is also
		// the key that a file's own extension must map to in collect.
		String categoryDir = FileUtil.getFilePathByFormat(ctx, CATEGORY_FORMATS[index]);
		List<File> dirs = new ArrayList<File>();
		dirs.add(new File(categoryDir));
		// Adds the public device folders for each category. collect records every path in seen, so
		// a file reached through two of these folders is listed once.
		switch (index) {
		case 0:
			dirs.add(Environment.getExternalStoragePublicDirectory("Documents"));
			dirs.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
			break;
		case 1:
			dirs.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES));
			dirs.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
			break;
		case 2:
			dirs.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
			dirs.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
			break;
		case 3:
			dirs.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC));
			break;
		default:
			dirs.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
			break;
		}
		List<File> files = new ArrayList<File>();
		Set<String> seen = new HashSet<String>();
		for (File dir : dirs) {
			// Depth 2 covers the folder itself plus two levels of subfolders. A root call at 2
			// recurses with 1, then 0; a call at 0 still lists its own files but goes no deeper.
			collect(ctx, dir, categoryDir, files, seen, 2);
		}
		Collections.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				// Comparing lastModified in reverse gives newest first: with times 200 and 100 the
				// result is -1, so the file from 200 comes first.
				return a.lastModified() < b.lastModified() ? 1 : (a.lastModified() == b.lastModified() ? 0 : -1);
			}
		});
		// The list object is shared with the adapter, so it is cleared and refilled in place
		// rather than replaced.
		items.clear();
		for (File file : files) {
			items.add(toItem(file));
		}
		adapter.notifyDataSetChanged();
		emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
	}

	private void collect(Context ctx, File dir, String categoryDir, List<File> files, Set<String> seen, int depth) {
		// A null folder, or a null listing for a missing or unreadable folder, ends this branch
		// quietly.
		File[] list = dir == null ? null : dir.listFiles();
		if (list == null) {
			return;
		}
		for (File file : list) {
			if (file.isDirectory()) {
				// Folders whose names start with a dot are skipped, and recursion stops once depth
				// reaches 0.
				if (depth > 0 && !file.getName().startsWith(".")) {
					collect(ctx, file, categoryDir, files, seen, depth - 1);
				}
			} else if (!file.getName().startsWith(".") && seen.add(file.getAbsolutePath())
					&& FileUtil.getFilePathByFormat(ctx, extension(file)).equals(categoryDir)) {
				// A file is taken when its name does not start with a dot, its path has not been
				// seen, and its extension maps to the same app folder as the category. seen.add
				// runs before the format test, so a path is marked even when the format rejects
				// it.
				files.add(file);
			}
		}
	}

	private static String extension(File file) {
		// Returns the text after the last dot: a.tar.gz gives gz, while README and a name ending
		// in a dot give an empty extension.
		int index = file.getName().lastIndexOf(".");
		return index == -1 ? "" : file.getName().substring(index + 1);
	}

	/**
	 * Wraps a local file in the same FileItem shape that chat files use. The id is the absolute
	 * path and net is false, so findSelected never confuses it with a chat item that has an equal
	 * id.
	 */
	private static FileItem toItem(File file) {
		ChatFile chatFile = new ChatFile();
		chatFile.setFormat(extension(file));
		chatFile.setSize(file.length());
		chatFile.setPath(file.getAbsolutePath());
		chatFile.setLocalNet(0);
		ChatDocument doc = new ChatDocument();
		doc.setName(file.getName());
		doc.setFile(chatFile);
		FileItem item = new FileItem();
		item.setId(file.getAbsolutePath());
		item.setNet(false);
		item.setChatDocument(doc);
		return item;
	}

	/**
	 * Rows of files (local or from chats) with a check box while picking or editing; the
	 * selection lives in MsgFileSelectActivity.fileItemSelectList and FileUtil's totals.
	 */
	static class FileListAdapter extends BaseAdapter {
		private final Context ctx;
		private final List<FileItem> items;
		private final DisplayImageOptions options;

		FileListAdapter(Context ctx, List<FileItem> items) {
			this.ctx = ctx;
			this.items = items;
			this.options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.icon_add_file)
					.showImageOnFail(R.drawable.icon_add_file).cacheInMemory(true).cacheOnDisk(true).build();
		}

		/**
		 * Check boxes and pick-on-tap are on when the picker was opened with FROM_TYPE_1, or while
		 * editing.
		 */
		static boolean selecting() {
			return MsgFileSelectActivity.fromType == MsgFileSelectActivity.FROM_TYPE_1 || MsgFileSelectActivity.isEdit;
		}

		static FileItem findSelected(FileItem item) {
			for (FileItem f : MsgFileSelectActivity.fileItemSelectList) {
				// A match needs both the net flag and the id to be equal.
				if (f.isNet() == item.isNet() && f.getId().equals(item.getId())) {
					return f;
				}
			}
			return null;
		}

		static void toggle(FileItem item) {
			// Picking or unpicking keeps the list in step with FileUtil's size and count totals.
			// The posted event makes every shown page redraw its check boxes.
			FileItem selected = findSelected(item);
			long size = item.getChatDocument().getFile().getSize();
			if (selected != null) {
				MsgFileSelectActivity.fileItemSelectList.remove(selected);
				FileUtil.allFilesSize -= size;
				FileUtil.allFilesCount--;
			} else {
				MsgFileSelectActivity.fileItemSelectList.add(item);
				FileUtil.allFilesSize += size;
				FileUtil.allFilesCount++;
			}
			BusProvider.getInstance().post(new MsgFilesSelectEvent("ok"));
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(ctx).inflate(R.layout.item_dialog_list, parent, false);
			}
			FileItem item = items.get(position);
			ChatDocument doc = item.getChatDocument();
			((TextView) convertView.findViewById(R.id.dialog_list_item_title)).setText(doc.getName());
			// Shows the size text and, for local files only, the modification date read from the
			// file on disk.
			String info = FileUtil.changeBtoKb(doc.getFile().getSize());
			if (!item.isNet()) {
				info += "  " + DateUtil.getDateStr2(new Date(new File(doc.getFile().getPath()).lastModified()));
			}
			((TextView) convertView.findViewById(R.id.dialog_list_item_content)).setText(info);
			doc.showImage((ImageView) convertView.findViewById(R.id.dialog_list_item_icon), ctx, options,
					item.isNet() ? item.getId() : "");
			CheckBox check = (CheckBox) convertView.findViewById(R.id.dialog_list_item_check);
			check.setVisibility(selecting() ? View.VISIBLE : View.GONE);
			// The checked state is worked out again from the shared selection on every bind, so a
			// recycled row never keeps an old tick.
			check.setChecked(findSelected(item) != null);
			return convertView;
		}
	}
}
