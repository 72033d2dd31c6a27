/*
 * Fragment form of the same two-tab screen, hosted in a SherlockFragmentActivity and keeping its
 * tabs in its child fragment manager. onCreateView sets up the host's action bar, builds the tab
 * fragments, shows the one picked by the static loadType, resets it and wires the bar buttons.
 * Static values in Urls, compared with ConfigConstant, pick the contacts fragment, the tab labels,
 * the button icons and visibility, and what the right button opens. Radio changes and bus reload
 * events both switch tabs through switchFragment, which keeps currentFragment up to date. The
 * class also holds a launch-menu list with its adapter, a popup close step that rotates the right
 * icon, and a task that blurs a background layout.
 */
package com.minonix.iportal.msg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyFragment;
import com.minonix.iportal.app.contact.SearchContactActivity;
import com.minonix.iportal.db.msg.Launch;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.ReloadConvFragmentEvent;
import com.minonix.iportal.msg.friend.MsgFriendsAddActivity;
import com.minonix.iportal.util.AnimationUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.util.constant.ConfigConstant;
import com.minonix.zxing.client.MipcaActivityCapture;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("InflateParams")
public class MsgMainFragment extends SudyFragment{
	private LinearLayout leftll;
	private LinearLayout rightll;
	private ImageView leftImageView;
	private ImageView rightImageView;
	private LinearLayout lay1;
	private RadioButton msg_radio;
	private RadioButton connact_radio;
	private TextView centerTextView1;
	private TextView centerTextView2;
	
	private boolean leftChose = true;
	private boolean rightChose = false;
	
	// 1 opens the conversation list, 2 opens the contacts; reset to 1 after each use
	public static int loadType = 1;
	
	private ConversationFragment msgFragment;
	private SudyFragment contactFragment;
	private SherlockFragment currentFragment;
	private SherlockFragmentActivity mCtx;
	
	public static MsgMainFragment newInstance(){
		return new MsgMainFragment();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a SherlockFragmentActivity, or this cast throws. onAttach runs before
		// onCreateView, so mCtx is set by the time the action bar is built.
		mCtx = (SherlockFragmentActivity) activity;
	}
	
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout is inflated with no parent. The views below are looked up through the host
		// activity, not through v.
		View v = inflater.inflate(R.layout.fragment_msg_temp, null);
		initActionBar();
		
		loadFragments();
		if(loadType==1){
			loadCurrentFragment(msgFragment);
		}else if(loadType==2){
			loadCurrentFragment(contactFragment);
			// Checking the radio fires chooseConnact, which is a no-op because currentFragment is
			// already the contacts tab. In teacher mode the right button, hidden by initActionBar,
			// is shown again when the screen opens on contacts.
			connact_radio.setChecked(true);
			if(rightChose == false){
				leftChose = !leftChose;
				rightChose = !rightChose;
				if(Urls.NanWaiTeacher==ConfigConstant.NanWaiTeacher_Yes){
					rightll.setVisibility(View.VISIBLE);
				}
			}
		}
		loadType = 1;
		
		initEvents();
		return v;
	}
	
	/**
	 * Replaces the host's action bar with the actionbar_base_2 view and shows it. It finds and
	 * skins the header views and sets the icons and labels. It wires the radio group to the tab
	 * switches.
	 */
	private void initActionBar(){
		ActionBar bar = mCtx.getSupportActionBar();
	    bar.setDisplayShowCustomEnabled(true);
	    bar.setDisplayHomeAsUpEnabled(false);
	    bar.setDisplayUseLogoEnabled(false);
	    bar.setHomeButtonEnabled(false);
	    bar.setDisplayShowHomeEnabled(false);
	    bar.setDisplayShowTitleEnabled(false);
	    bar.setCustomView(R.layout.actionbar_base_2);	    
	    bar.show();
	    
	    LinearLayout frgment_msg_main = (LinearLayout)mCtx.findViewById(R.id.frgment_msg_main);
	    dynamicAddSkinView(frgment_msg_main, "background", R.color.actionbar_bg_normal);
	    LinearLayout title_layout = (LinearLayout)mCtx.findViewById(R.id.title_layout);
	    dynamicAddSkinView(title_layout, "background", R.drawable.msg_header_bg2_all_normal);
	    RadioGroup radioGroup=(RadioGroup)activity.findViewById(R.id.radioGroup_header);
	    dynamicAddSkinView(radioGroup, "background", R.drawable.msg_header_bg2_all_normal);
	    msg_radio=(RadioButton)activity.findViewById(R.id.msg_radio);
	    dynamicAddSkinView(msg_radio, "background", R.drawable.checked_color);
	    connact_radio=(RadioButton)activity.findViewById(R.id.connact_radio);
	    dynamicAddSkinView(connact_radio, "background", R.drawable.checked_color);
	    radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(msg_radio.getId()==checkedId){
					chooseMsg();
				}else if(connact_radio.getId() == checkedId){
					chooseConnact();
				}
			}
	    });
	    
	    leftll = (LinearLayout)mCtx.findViewById(R.id.left_actionbar_base_2);
	    dynamicAddSkinView(leftll, "background", R.drawable.app_bg);
	    rightll = (LinearLayout)mCtx.findViewById(R.id.right_actionbar_base_2);
	    dynamicAddSkinView(rightll, "background", R.drawable.app_bg);
	    leftImageView = (ImageView)mCtx.findViewById(R.id.leftFun_actionbar_base_2);
	    rightImageView = (ImageView)mCtx.findViewById(R.id.rightFun_actionbar_base_2);
	    
	    rightImageView.setVisibility(View.VISIBLE);
	    rightImageView.setImageResource(R.drawable.start_somthing_btn);
	    leftImageView.setImageResource(R.drawable.search_add_friend_btn);
	    
	    msg_radio.setText("消息");
	    // Teacher mode gets its own contacts label, hides both bar buttons and uses a search icon
	    // on the right.
	    if(Urls.NanWaiTeacher==ConfigConstant.NanWaiTeacher_Yes){
	    	connact_radio.setText("通讯录");
	    }else{
	    	connact_radio.setText("联系人");
	    }
	    
	    if(Urls.NanWaiTeacher==ConfigConstant.NanWaiTeacher_Yes){
			leftll.setVisibility(View.INVISIBLE);
			rightll.setVisibility(View.INVISIBLE);
			rightImageView.setImageResource(R.drawable.search);
	    }
	    // This theme block runs after the teacher block, so its red search icon replaces whichever
	    // right icon was set before, in either mode.
	    if(SettingManager.getInitBarNum(activity) == ConfigConstant.DifferentThemeNum_IsSuda){
	        	frgment_msg_main.setBackgroundColor(getResources().getColor(R.color.suda_bg));
	        	leftll.setBackgroundColor(getResources().getColor(R.color.suda_bg));
	        	rightll.setBackgroundColor(getResources().getColor(R.color.suda_bg));
	        	leftImageView.setImageDrawable(getResources().getDrawable(R.drawable.red_search_add_friend_btn));
	        	rightImageView.setImageDrawable(getResources().getDrawable(R.drawable.red_search));
	    }
	    // Checked last, so for this client type the left button stays hidden whatever the earlier
	    // blocks did.
	    if(Urls.TargetType==ConfigConstant.ClientType_zju){
	    	leftll.setVisibility(View.INVISIBLE);
	    }
	}
	
	private void chooseMsg() {
		switchFragment(currentFragment, msgFragment);
	}
	private void chooseConnact() {
		switchFragment(currentFragment, contactFragment);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		BusProvider.getInstance().unregister(this);
		
	}
	@Override
	public void onResume() {
		super.onResume();
		BusProvider.getInstance().register(this);
	}
	
	/**
	 * A reload event checks the message radio, which itself triggers chooseMsg, and then calls
	 * chooseMsg directly; the second call finds the tab already current and does nothing.
	 */
	@Subscribe
	public void onReciveEvent(ReloadConvFragmentEvent event){
		msg_radio.setChecked(true);
		chooseMsg();
	}
	
	private void loadFragments() {
		loadMsgFragment();
		loadContactFragment();
	}
	private void loadMsgFragment() {
		msgFragment = ConversationFragment.newInstance();
	}
	/**
	 * Teacher mode uses a different contacts fragment; the rest of the class treats both through
	 * the same contactFragment field.
	 */
	private void loadContactFragment() {
		if(Urls.NanWaiTeacher==ConfigConstant.NanWaiTeacher_Yes){
			contactFragment=ContactsFragmentTeacher.newInstance();
		}else{
			contactFragment = ContactsFragment.newInstance();
		}
	}
	/**
	 * The child fragment manager keeps the tabs nested in this fragment, so they follow its
	 * lifecycle rather than the host's.
	 */
	private void loadCurrentFragment(SherlockFragment fragment){
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.replace(R.id.layout_for_replace, fragment );
		ft.commitAllowingStateLoss();
		currentFragment = fragment;
	}
	
	public void switchFragment(SherlockFragment from, SherlockFragment to) {
		if(currentFragment != to){
			currentFragment = to;
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			if(!to.isAdded()){
				ft.hide(from).add(R.id.layout_for_replace, to).commit();
			}else{
				ft.hide(from).show(to).commit();
			}
		}
	}
	
	/**
	 * Returns null until onCreateView has committed the first tab.
	 */
	public SherlockFragment getCurrentFragment(){
		return currentFragment;
	}
	
	private void initEvents(){
		leftll.setOnClickListener(backListener);
		rightll.setOnClickListener(rightListener);
	}
	
	/**
	 * The left button opens the MipcaActivityCapture screen, whatever the listener's name
	 * suggests.
	 */
	@SuppressLint("InflateParams")
	private android.view.View.OnClickListener backListener = new android.view.View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mCtx, MipcaActivityCapture.class);
            mCtx.startActivity(intent);
		}
	};
	
	/**
	 * Tracks the right icon's rotation for closePopWindow, which flips it on each close.
	 */
	private boolean isOpen = false;
	/**
	 * Teacher mode opens contact search with a deptId of 0 and request code 3032; otherwise friend
	 * adding opens with request code 5012.
	 */
	private android.view.View.OnClickListener rightListener = new android.view.View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(Urls.NanWaiTeacher==ConfigConstant.NanWaiTeacher_Yes){
				Intent intent = new Intent(mCtx, SearchContactActivity.class);
				intent.putExtra("deptId", 0L);
				startActivityForResult(intent, 3032);
			}else{
				Intent i = new Intent(mCtx,MsgFriendsAddActivity.class);
	            startActivityForResult(i, 5012);
			}
			
		}
	};
	
	/**
	 * Results for both request codes arrive here and are only passed on to the superclass.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Launch-menu entries; initDataPopWindow refills this same list in place.
	 */
	private List<Launch> data = new ArrayList<Launch>();
	private MsgLaunchAdapter adapter;
	private PopupWindow showPopwindow;
	/**
	 * Clearing first means repeated calls leave exactly the seven entries below, each with a name
	 * and an icon resource, rather than adding duplicates.
	 */
	private void initDataPopWindow(){
		data.clear();
		Launch item;
		item = new Launch();
		item.setName("添加好友");
		item.setLogo(R.drawable.icon_add_friend);
		data.add(item);
		item = new Launch();
		item.setName("发起聊天");
		item.setLogo(R.drawable.icon_add_conv);
		data.add(item);
		item = new Launch();
		item.setName("发起文件");
		item.setLogo(R.drawable.icon_add_file);
		data.add(item);
		item = new Launch();
		item.setName("发起公告");
		item.setLogo(R.drawable.icon_add_notice);
		data.add(item);
		item = new Launch();
		item.setName("发起投票");
		item.setLogo(R.drawable.icon_add_vote);
		data.add(item);
		item = new Launch();
		item.setName("发起活动");
		item.setLogo(R.drawable.icon_add_activity);
		data.add(item);
		item = new Launch();
		item.setName("发起问卷");
		item.setLogo(R.drawable.icon_add_question);
		data.add(item);
		adapter.notifyDataSetChanged();
		
	}
	
	/**
	 * Keeps the list it is given rather than a copy, so refills of that list appear after
	 * notifyDataSetChanged.
	 */
	private class MsgLaunchAdapter extends BaseAdapter{
		private Context ctx;
		private List<Launch> data;
		private LayoutInflater inflater; 
		
		public MsgLaunchAdapter(Context ctx, List<Launch> data){
			this.ctx = ctx;
			this.data = data;
			inflater = LayoutInflater.from(ctx);
		}
		
		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are just positions, so they are not stable across refills.
			return position;
		}

		private class ViewHolder{
			ImageView headImg;
			TextView name;
		}

		/**
		 * Recycles rows: a new row is inflated and its holder stored in the tag only when
		 * convertView is null; otherwise the holder is read back from the tag and rebound.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			ViewHolder holder;
			Launch item = (Launch)getItem(position);
			
			if(convertView == null){
				v = inflater.inflate(R.layout.item_msg_launch, null);
				holder = new ViewHolder();
				holder.headImg = (ImageView)v.findViewById(R.id.item_icon_launch);
				holder.name = (TextView)v.findViewById(R.id.item_title_launch);
				v.setTag(holder);
			}else{
				v = convertView;
				holder = (ViewHolder)v.getTag();
			}
			
			holder.name.setText(item.getName());
			holder.headImg.setImageResource(item.getLogo());
			
			return v;
		}
		
	}
	
	private android.view.View.OnClickListener dismissPopListener = new android.view.View.OnClickListener() {
		@Override
		public void onClick(View v) {
			closePopWindow();
		}
	};
	/**
	 * Dismisses the popup and rotates the right icon 45 degrees left when isOpen is false,
	 * otherwise right, then flips isOpen. Example: false gives a left turn and becomes true; the
	 * next close turns right and returns it to false.
	 */
	private void closePopWindow(){
        showPopwindow.dismiss();
        if(!isOpen){
        	AnimationUtil.rotateLeft45(rightImageView);
        }else{
        	AnimationUtil.rotateRight45(rightImageView);
        }
        isOpen = !isOpen;
	}
	
	/**
	 * The background step does nothing. onPostExecute runs on the UI thread and sets lay1's
	 * background to the drawable from SeuUtil.blur, only when lay1 is set.
	 */
	class SaveScreenShotTask extends AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if(lay1!=null){
				lay1.setBackgroundDrawable(SeuUtil.blur(mCtx));
			}
		}
	}
}
