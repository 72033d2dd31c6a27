/*
 * Hosts the group chat in ClusterChatFragment. The fragment builds a
 * DialogPersonActivity.ChatSession from the activity's intent, passing 1, and binds it to a
 * DialogClusterChatAdapter. It then forwards resume, pause and activity results to that session.
 * Results requested through the fragment reach it directly, while the activity itself forwards
 * request 3004 to the fragment's session.
 */
package com.minonix.iportal.msg.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;

/**
 * Group chat ("b:<boxId>" of a group box). The chat lives in a fragment, which receives the
 * results the group adapter asks for through it (file detail 3031, file picker 999). Extras:
 * userId, targetId, targetName.
 */
public class DialogClusterActivity extends SudyActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dialog_cluster);
		String targetName = getIntent().getStringExtra("targetName");
		DialogPersonActivity.initActionBar(this, targetName == null ? "" : targetName);
		// Only on first creation; after recreation the fragment manager restores the existing
		// fragment, which is then left in place.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.dialog_cluster_container, new ClusterChatFragment()).commit();
		}
	}

	public static class ClusterChatFragment extends SherlockFragment {
		/**
		 * Created in onCreateView and null until then, which the activity checks before forwarding
		 * request 3004.
		 */
		private DialogPersonActivity.ChatSession session;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.activity_dialog_chat, container, false);
			// Reads the host activity's intent, so userId, targetId and targetName must be on
			// DialogClusterActivity's launch intent.
			session = new DialogPersonActivity.ChatSession(getSherlockActivity(), getActivity().getIntent(), 1);
			ViewGroup rootCon = (ViewGroup) view.findViewById(R.id.dialog_root_con);
			DialogClusterChatAdapter adapter = new DialogClusterChatAdapter(getSherlockActivity(), session.chatList,
					session.map, rootCon);
			// Gives the adapter this fragment so results of the activities it starts arrive in
			// onActivityResult below.
			adapter.setFragment(this);
			session.bind(view, adapter, session.canSend(), this);
			return view;
		}

		@Override
		public void onResume() {
			super.onResume();
			session.resume();
		}

		@Override
		public void onPause() {
			super.onPause();
			session.pause();
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			session.onResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results the adapter asked for through the activity itself (picture 3004).
		if (requestCode == 3004) {
			ClusterChatFragment fragment = (ClusterChatFragment) getSupportFragmentManager()
					.findFragmentById(R.id.dialog_cluster_container);
			// If the fragment is missing or its view was never built, the result is dropped.
			if (fragment != null && fragment.session != null) {
				fragment.session.onResult(requestCode, resultCode, data);
			}
		}
	}
}
