/*
 * Hosts a conversation tab and a contacts tab in one container and switches between them from a
 * radio group in a custom action bar. onCreate builds both tab fragments, shows the one picked by
 * the static loadType with a replace, and resets loadType; later tab changes go through
 * switchFragment, which hides the shown tab and adds or shows the target. currentFragment records
 * which tab is on screen and is shared by every switch. While resumed, the activity takes reload
 * events from the bus that bring the conversation tab back. Leaving sends a success result to the
 * JsCall callback found from the launching intent, when there is one.
 */
package com.minonix.iportal.msg;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.alibaba.fastjson.JSONObject;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.SudyFragment;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.ReloadConvFragmentEvent;
import com.minonix.iportal.msg.friend.MsgFriendsAddActivity;
import com.minonix.iportal.service.js.JsCall;
import com.minonix.iportal.service.js.WeakParameter;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.constant.ConfigConstant;
import com.minonix.zxing.client.MipcaActivityCapture;

public class MsgMainActivity extends SudyActivity{
	private LinearLayout leftll;
	private ImageView rightImageView1;
	private ImageView rightImageView2;
	private RadioButton msg_radio;
	private RadioButton connact_radio;
	private TextView centerTextView1;
	private TextView centerTextView2;
	
	/**
	 * Side flags for the tabs; they start on the left side, and onCreate flips both together, so
	 * one stays true and the other false.
	 */
	private boolean leftChose = true;
	private boolean rightChose = false;
	
	// 1 opens the conversation list, 2 opens the contacts; reset to 1 after each use
	public static int loadType = 1;
	
	private ConversationFragment msgFragment;
	private SudyFragment contactFragment;
	private SherlockFragment currentFragment;
	private JsCall.Callback callback;
	
	public static MsgMainFragment newInstance(){
		return new MsgMainFragment();
	}
	
	@SuppressLint("InflateParams")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.fragment_msg_temp);
		initActionBar();
		// The key comes from the launching intent; callback can end up null, and exitActivity then
		// skips sending a result.
		String callbackKey = getIntent().getStringExtra("callbackKey");
		callback = (JsCall.Callback) WeakParameter.get(callbackKey);
		
		// initActionBar must already have run, because the loadType 2 branch checks connact_radio.
		// Tab instances must exist before one is committed.
		loadFragments();
		if(loadType==1){
			loadCurrentFragment(msgFragment);
		}else if(loadType==2){
			loadCurrentFragment(contactFragment);
			// Checking the radio fires the group listener, which calls chooseConnact;
			// currentFragment is already contactFragment, so switchFragment does nothing and no
			// second transaction is made.
			connact_radio.setChecked(true);
			if(rightChose == false){
				leftChose = !leftChose;
				rightChose = !rightChose;
			}
		}
		// Reset so the next opening shows the conversations again, unless a caller sets loadType
		// to 2 beforehand.
		loadType = 1;
	
		initEvents();
	}
	
	/**
	 * Sets the action bar to the custom actionbar_msg view, finds its views in the activity,
	 * registers them for skinning and wires the radio group to the two tab switches.
	 */
	private void initActionBar(){
		ActionBar bar = activity.getSupportActionBar();
	    bar.setDisplayShowCustomEnabled(true);
	    bar.setDisplayHomeAsUpEnabled(false);
	    bar.setDisplayUseLogoEnabled(false);
	    bar.setHomeButtonEnabled(false);
	    bar.setDisplayShowHomeEnabled(false);
	    bar.setDisplayShowTitleEnabled(false);
	    bar.setCustomView(R.layout.actionbar_msg);
	    RelativeLayout activity_msg_main = (RelativeLayout)activity.findViewById(R.id.activity_msg_main);
	    dynamicAddSkinEnableView(activity_msg_main, "background", R.color.actionbar_bg_normal);
	    LinearLayout title_layout = (LinearLayout)activity.findViewById(R.id.title_layout);
	    dynamicAddSkinEnableView(title_layout, "background", R.drawable.msg_header_bg2_all_normal);
	    RadioGroup radioGroup=(RadioGroup)activity.findViewById(R.id.radioGroup_header);
	    dynamicAddSkinEnableView(radioGroup, "background", R.drawable.msg_header_bg2_all_normal);
	    msg_radio=(RadioButton)activity.findViewById(R.id.msg_radio);
	    dynamicAddSkinEnableView(msg_radio, "background", R.drawable.checked_color);
	    connact_radio=(RadioButton)activity.findViewById(R.id.connact_radio);
	    dynamicAddSkinEnableView(connact_radio, "background", R.drawable.checked_color);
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
	    
	    leftll = (LinearLayout)activity.findViewById(R.id.left_actionbar_base_2);
	    rightImageView1 = (ImageView)activity.findViewById(R.id.rightFun_img_1);
	    rightImageView2 = (ImageView)activity.findViewById(R.id.rightFun_img_2);
	    // The Suda theme swaps in its background colour and the red back, search and start icons.
	    if (SettingManager.getInitBarNum(activity) == ConfigConstant.DifferentThemeNum_IsSuda) {
            activity_msg_main.setBackgroundColor(getResources().getColor(R.color.suda_bg));
            activity_msg_main.setBackgroundColor(getResources().getColor(R.color.suda_bg));
            ImageView leftImage=(ImageView) findViewById(R.id.leftFun_actionbar_base_2);
            leftImage.setImageDrawable(getResources().getDrawable(R.drawable.red_back));
            rightImageView1.setImageDrawable(getResources().getDrawable(R.drawable.red_search_add_friend_btn));
            rightImageView2.setImageDrawable(getResources().getDrawable(R.drawable.red_start_somthing_btn));
            
        }
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Unregistering here and registering in onResume keep bus events to the foreground, and
		// keep each register paired with one unregister.
		BusProvider.getInstance().unregister(this);
		
	}
	@Override
	public void onResume() {
		super.onResume();
		BusProvider.getInstance().register(this);
	}
	
	@Subscribe
	public void onReciveEvent(ReloadConvFragmentEvent event){
		// A reload event always brings the conversation list back to front, whichever tab the user
		// had chosen, and checks its radio to match.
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
	private void loadContactFragment() {
		contactFragment = ContactsFragment.newInstance();
	}
	/**
	 * Used only for the first tab: replace clears anything already in the container.
	 * commitAllowingStateLoss lets the commit go through even after state was saved, though such a
	 * transaction can be lost on restore.
	 */
	private void loadCurrentFragment(SherlockFragment fragment){
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.layout_for_replace, fragment );
		ft.commitAllowingStateLoss();
		currentFragment = fragment;
	}
	
	/**
	 * Does nothing when the target is already on screen. Otherwise a tab is added the first time
	 * and only shown after that, so each keeps its views. Example: start on messages, pick
	 * contacts (hide messages, add contacts), then pick messages again (hide contacts, show
	 * messages).
	 */
	public void switchFragment(SherlockFragment from, SherlockFragment to) {
		if(currentFragment != to){
			currentFragment = to;
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			if(!to.isAdded()){
				ft.hide(from).add(R.id.layout_for_replace, to).commit();
			}else{
				ft.hide(from).show(to).commit();
			}
		}
	}
	
	private void initEvents(){
		leftll.setOnClickListener(backListener);
		rightImageView1.setOnClickListener(rightListener1);
		rightImageView2.setOnClickListener(rightListener2);
	}
	
	private void chooseMsg() {
		switchFragment(currentFragment, msgFragment);
	}
	private void chooseConnact() {
		switchFragment(currentFragment, contactFragment);
	}
	
	@Override
	public void onBackPressed() {
		exitActivity();
		super.onBackPressed();
	}
	
	/**
	 * Sends SUCCESS with an empty message and an empty JSON object, then finishes. Both the bar's
	 * back button and the back key come here; the back key also runs the default handling.
	 */
	private void exitActivity() {
		if(callback!=null){
			JSONObject json = new JSONObject();
			JsCall.Result result = new JsCall.Result(JsCall.Result.SUCCESS, "", json);
			callback.sendResult(result);			
		}
		finish();
	}
	
	private android.view.View.OnClickListener backListener = new android.view.View.OnClickListener() {
		@Override
		public void onClick(View v) {
			exitActivity();
		}
	};
	
	/**
	 * The first right button opens the MipcaActivityCapture screen.
	 */
	private android.view.View.OnClickListener rightListener1 = new android.view.View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(activity, MipcaActivityCapture.class);
            activity.startActivity(intent);
		}
	};

	/**
	 * The second right button opens friend adding with request code 5012.
	 */
	private android.view.View.OnClickListener rightListener2 = new android.view.View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent i = new Intent(activity,MsgFriendsAddActivity.class);
            startActivityForResult(i, 5012);
		}
	};

	

}
