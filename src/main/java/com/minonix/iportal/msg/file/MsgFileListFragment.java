package com.minonix.iportal.msg.file;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.minonix.iportal.R;
import com.minonix.iportal.db.msg.FileItem;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.MsgFilesDeleteEvent;
import com.minonix.iportal.events.MsgFilesEditEvent;
import com.minonix.iportal.events.MsgFilesSelectEvent;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of the file picker: rows of items over the empty text; while picking a tap picks or unpicks
 * the row, else it goes to onOpen. While shown it follows the bus: a deletion reloads the page, a
 * change of the edit mode or of the picks redraws it.
 */
abstract class MsgFileListFragment extends SherlockFragment {
	/**
	 * The adapter is built on this same list object, so subclasses refill it in place with clear
	 * and add, then notify. Assigning a new list would leave the adapter showing the old one.
	 */
	protected List<FileItem> items = new ArrayList<FileItem>();
	protected MsgFileNativeFragment.FileListAdapter adapter;
	protected TextView emptyView;

	/** Otto finds @Subscribe methods only on the registered object's own class: this object is registered. */
	private final Object busEvents = new Object() {
		@Subscribe
		public void onFilesDeleted(MsgFilesDeleteEvent event) {
			reload();
		}

		@Subscribe
		public void onEditChanged(MsgFilesEditEvent event) {
			adapter.notifyDataSetChanged();
		}

		@Subscribe
		public void onSelectChanged(MsgFilesSelectEvent event) {
			adapter.notifyDataSetChanged();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_dialog_list, container, false);
		ListView listView = (ListView) view.findViewById(R.id.dialog_list_listview);
		emptyView = (TextView) view.findViewById(R.id.dialog_list_empty);
		emptyView.setText(R.string.msg_files_empty);
		adapter = new MsgFileNativeFragment.FileListAdapter(getActivity(), items);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position indexes items directly because this list view has no header rows.
				FileItem item = items.get(position);
				if (MsgFileNativeFragment.FileListAdapter.selecting()) {
					MsgFileNativeFragment.FileListAdapter.toggle(item);
					adapter.notifyDataSetChanged();
				} else {
					onOpen(item);
				}
			}
		});
		// Runs last, after adapter and emptyView are set, because subclasses use both in reload.
		reload();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered only while resumed, so events posted while paused are not seen. Keep this
		// paired with onPause: Otto throws when unregistering an object that is not registered.
		BusProvider.getInstance().register(busEvents);
	}

	@Override
	public void onPause() {
		super.onPause();
		BusProvider.getInstance().unregister(busEvents);
	}

	/** Fills items again and redraws the list. */
	protected abstract void reload();

	/** A tap on a row while not picking. */
	protected void onOpen(FileItem item) {
	}
}
