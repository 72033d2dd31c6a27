/*
 * Main-tab address book screen. Each onCreateView sets up the action bar with the organisation
 * contacts title and no side buttons, then inflates the layout. If the content container is empty,
 * it fills it with the teacher or the default contacts fragment, chosen by Urls.NanWaiTeacher.
 */
package com.minonix.iportal.app.contact;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyFragment;
import com.minonix.iportal.msg.ContactsFragment;
import com.minonix.iportal.msg.ContactsFragmentTeacher;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.util.constant.ConfigConstant;

/**
 * 主界面底部标签里的通讯录（不带消息的版本）：标题栏加消息页的联系人内容
 */
public class ContactFragment extends SudyFragment {

	public static ContactFragment newInstance() {
		return new ContactFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		initActionBar();
		View v = inflater.inflate(R.layout.fragment_contact, container, false);
		// The child is added only when none is there, so a view recreated while the child fragment
		// survives does not stack a second copy.
		if (getChildFragmentManager().findFragmentById(R.id.contact_fragment_content) == null) {
			SudyFragment content = Urls.NanWaiTeacher == ConfigConstant.NanWaiTeacher_Yes ? ContactsFragmentTeacher.newInstance()
					: ContactsFragment.newInstance();
			// commitAllowingStateLoss lets the transaction go through even after the state was
			// saved, instead of throwing.
			getChildFragmentManager().beginTransaction().replace(R.id.contact_fragment_content, content)
					.commitAllowingStateLoss();
		}
		return v;
	}

	private void initActionBar() {
		ActionBar bar = activity.getSupportActionBar();
		bar.setDisplayShowCustomEnabled(true);
		bar.setDisplayHomeAsUpEnabled(false);
		bar.setDisplayUseLogoEnabled(false);
		bar.setHomeButtonEnabled(false);
		bar.setDisplayShowHomeEnabled(false);
		bar.setDisplayShowTitleEnabled(false);
		bar.setCustomView(R.layout.actionbar_common_two);
		bar.show();
		View view = bar.getCustomView();
		((TextView) view.findViewById(R.id.title_actionbar_base)).setText(R.string.contacts_org);
		dynamicAddSkinView(view.findViewById(R.id.action_common_two), "background", R.color.actionbar_bg_normal);
		// INVISIBLE rather than GONE, so both side buttons still take their space in the bar.
		view.findViewById(R.id.left_actionbar_base).setVisibility(View.INVISIBLE);
		view.findViewById(R.id.right_actionbar_base).setVisibility(View.INVISIBLE);
	}
}
