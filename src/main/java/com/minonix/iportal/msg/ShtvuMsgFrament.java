package com.minonix.iportal.msg;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.minonix.iportal.R;
import com.minonix.iportal.util.ViewUtil;

/**
 * The message tab of targets that only receive messages (no contacts tab, no sending): the
 * conversation list under a plain title bar.
 */
public class ShtvuMsgFrament extends ConversationFragment {

	public static ShtvuMsgFrament newInstance() {
		return new ShtvuMsgFrament();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Loading, events and the list are all inherited from ConversationFragment. Only the tab
		// title bar is added after the view exists.
		View view = super.onCreateView(inflater, container, savedInstanceState);
		ViewUtil.initTabActionBar(activity, "消息");
		return view;
	}
}
