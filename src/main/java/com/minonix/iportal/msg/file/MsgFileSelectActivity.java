/*
 * Lets the user pick chat files from two tabs, recent network files and files on the device, and
 * then either return them to the caller or delete them. The static fromType sets the mode:
 * FROM_TYPE_1 shows a send bar and returns the picks as a result, and FROM_TYPE_2 shows an edit
 * button that toggles a delete bar. The selection lives in the static fileItemSelectList and in
 * the static totals FileUtil.allFilesSize and allFilesCount, which this class reads and clears. A
 * MsgFilesSelectEvent on the bus makes it redraw the counts. Because that state is static it
 * outlives the screen, so it is reset in exitActivity and on every toggle of edit mode.
 */
package com.minonix.iportal.msg.file;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.msg.FileItem;
import com.minonix.iportal.db.msg.content.obj.ChatFile;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.MsgFilesDeleteEvent;
import com.minonix.iportal.events.MsgFilesEditEvent;
import com.minonix.iportal.events.MsgFilesSelectEvent;
import com.minonix.iportal.util.AlertDialogConfirmListener;
import com.minonix.iportal.util.AlertDialogUtil;
import com.minonix.iportal.util.ChatOperationUtil;
import com.minonix.iportal.util.FileUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.constant.ConfigConstant;

import java.io.File;
import java.util.ArrayList;

public class MsgFileSelectActivity extends SudyActivity {

	private MsgFilesNetFragment msgFileNetFragment;
	private MsgFilesNativeFragment msgNativeFragment;


	private boolean leftChose = true;
	private boolean rightChose = false;
	private RadioButton msg_radio;
	private RadioButton connact_radio;

	public final static int FROM_TYPE_1 = 1;
	public final static int FROM_TYPE_2 = 2;
	/**
	 * Static, so it can be read without an instance; initIntent sets it again on each onCreate,
	 * but exitActivity does not reset it.
	 */
	public static int fromType = 1;

	/**
	 * Static, so exitActivity sets it back to false; otherwise the next FROM_TYPE_2 screen would
	 * open with the delete bar already shown.
	 */
	public static boolean isEdit = false;
	/**
	 * Items whose isNet() is true are deleted on the server by message id, and the others are
	 * files on the device reached by path.
	 */
	public static ArrayList<FileItem> fileItemSelectList = new ArrayList<FileItem>();

	private TextView fileSizeViewSend;
	private TextView btnSend;

	private TextView filesizeViewDelete;
	private TextView btnDelete;
	private LinearLayout sendFilesLayout;
	private LinearLayout deleteFilesLayout;

	// title
	private TextView centerTextView1;
	private TextView centerTextView2;
	private TextView rightTextView;
	private LinearLayout rightll;
	private LinearLayout leftll;
	private ImageView leftImageView;

	/**
	 * The fragment now shown in layout_for_replace; switchFragment compares against it so that
	 * picking the tab already shown does nothing.
	 */
	private SherlockFragment currentFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msg_file_select);
		FileUtil.createFileStore();
		// initIntent must run before initViews, which reads fromType. initViews must run before
		// initEvents, because initEvents attaches listeners to leftll and rightll, which
		// initActionBar assigns at the end of initViews.
		initIntent();
		loadFragments();
		initViews();
		initEvents();
	}

	/**
	 * FROM_TYPE_1 starts for a result with request code 999, so the caller can read the list that
	 * sendFiles returns; when a fragment is given, the fragment starts it instead. FROM_TYPE_2
	 * starts without a result, and any other value starts nothing.
	 */
	public static void startActivity(SherlockFragmentActivity activity, int fromType, SherlockFragment sherlockFragment) {
		Intent intent = new Intent(activity, MsgFileSelectActivity.class);
		intent.putExtra("fromType", fromType);
		if (fromType == FROM_TYPE_1) {
			if (sherlockFragment == null) {
				activity.startActivityForResult(intent, 999);	
			}else{
				sherlockFragment.startActivityForResult(intent, 999);
			}
			
			
		} else if (fromType == FROM_TYPE_2) {
			activity.startActivity(intent);
		}
	}

	private void initIntent() {
		// A missing extra falls back to FROM_TYPE_2, the delete mode.
		fromType = getIntent().getIntExtra("fromType", FROM_TYPE_2);
	}

	private void loadFragments() {
		loadMsgFileNetFragment();
		loadMsgFileNativeFragment();
	}
	private void loadMsgFileNetFragment() {
		msgFileNetFragment = MsgFilesNetFragment.newInstance();
	}
	private void loadMsgFileNativeFragment() {
		msgNativeFragment = MsgFilesNativeFragment.newInstance();
	}

	/**
	 * replace is used only for the first tab; later changes go through switchFragment.
	 * commitAllowingStateLoss lets the commit go through even after state has been saved.
	 */
	private void loadCurrentFragment(SherlockFragment fragment) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.layout_for_replace, fragment);
		ft.commitAllowingStateLoss();
		currentFragment = fragment;
	}
	
	/**
	 * Hides rather than removes, so a tab keeps its views and selection when shown again;
	 * toFragment is added on its first visit and only shown after that.
	 */
	public void switchFragment(SherlockFragment fromFragment, SherlockFragment toFragment) {
		if (currentFragment != toFragment) {
			currentFragment = toFragment;
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			if (!toFragment.isAdded()) { // 先判断是否被add过
				ft.hide(fromFragment).add(R.id.layout_for_replace, toFragment).commit(); // 隐藏当前的fragment，add下一个到Activity中
			} else {
				ft.hide(fromFragment).show(toFragment).commit(); // 隐藏当前的fragment，显示下一个
			}
		}
	}

	private void initViews() {
		loadCurrentFragment(msgFileNetFragment);

		btnSend = (TextView) findViewById(R.id.btn_send);
		fileSizeViewSend = (TextView) findViewById(R.id.filesize_textview);
		filesizeViewDelete = (TextView) findViewById(R.id.filesize_textview_delete);
		btnDelete = (TextView) findViewById(R.id.btn_delete);

		sendFilesLayout = (LinearLayout) findViewById(R.id.send_files_layout);
		deleteFilesLayout = (LinearLayout) findViewById(R.id.delete_files_layout);
		// FROM_TYPE_1 always shows the send bar; FROM_TYPE_2 shows the delete bar only while
		// isEdit is set.
		if (fromType == FROM_TYPE_1) {
			sendFilesLayout.setVisibility(View.VISIBLE);
			deleteFilesLayout.setVisibility(View.GONE);
		} else if (fromType == FROM_TYPE_2) {
			if (isEdit) {
				deleteFilesLayout.setVisibility(View.VISIBLE);
			} else {
				deleteFilesLayout.setVisibility(View.GONE);
			}
			sendFilesLayout.setVisibility(View.GONE);

		}
		
		initActionBar();
	}

	/**
	 * Resets the list and the static totals together, so the counts drawn by onReciveChat match
	 * the empty selection.
	 */
	private static void clearData() {
		fileItemSelectList.clear();
		FileUtil.allFilesSize = 0;
		FileUtil.allFilesCount = 0;
	}

	private void initEvents() {
		btnSend.setOnClickListener(sendMsgListener);
		leftll.setOnClickListener(backListener);
		rightll.setOnClickListener(editListener);
		btnDelete.setOnClickListener(deleteListener);
	}
	

	/**
	 * After confirmation, device files are deleted from disk at once, and server messages are
	 * deleted in a single call by id.
	 */
	private View.OnClickListener deleteListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (fileItemSelectList.size() == 0) {
				MsgFileSelectActivity.this.toast("还未选择文件！");
			} else {
				AlertDialogUtil.confirm(activity, new AlertDialogConfirmListener() {

					@Override
					public void onConfirm() {
						String msgIds = ""; // 拼接msgId
						for (FileItem item : fileItemSelectList) {
							if (item.isNet()) {
								// Builds a comma list that keeps its trailing comma; for example,
								// ids 12 and 15 give "12,15,".
								msgIds += item.getId() + ",";
							} else {
								File file = new File(item.getChatDocument().getFile().getPath());
								if (file.exists()) {
									file.delete();
								}
							}

						}
						// Only server messages need the network call; if every pick was local, the
						// delete event is posted at once.
						if (msgIds.length() > 0) {
							// The owner id is the current user id with the prefix "u:".
							String ownerId = "u:" + SeuMobileUtil.getCurrentUserId();
							ChatOperationUtil.deleteMsgFromNet(getApplicationContext(), msgIds, ownerId, new ChatOperationUtil.DeleteMsgListener() {

								@Override
								public void onDone() {
									// Posted so subscribers can refresh; validateView then flips
									// edit mode off and clears the selection.
									MsgFilesDeleteEvent msgFilesDeleteEvent = new MsgFilesDeleteEvent("ok");
									BusProvider.getInstance().post(msgFilesDeleteEvent);
									// A screen left before the reply has already left edit mode.
									if (!isFinishing())
										validateView();
								}

							});

						}else{
							MsgFilesDeleteEvent msgFilesDeleteEvent = new MsgFilesDeleteEvent("ok");
							BusProvider.getInstance().post(msgFilesDeleteEvent);
							validateView();
							
						}
						
						
					}

				}, "确认删除文件吗？", "提示", "确认", "取消");
			}
		}
	};

	/**
	 * 返回
	 */
	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			exitActivity(MsgFileSelectActivity.this);
		}
	};

	/**
	 * 发送
	 */
	private View.OnClickListener sendMsgListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (fileItemSelectList.size() == 0) {
				MsgFileSelectActivity.this.toast("还未选择文件！");
			} else {
				checkNet();
			}
		}
	};

	/**
	 * 右上角编辑按钮
	 */
	private View.OnClickListener editListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// In FROM_TYPE_1 the right button reads 取消 and just closes the screen. In FROM_TYPE_2
			// it toggles edit mode and posts MsgFilesEditEvent so that subscribers follow.
			if (fromType == FROM_TYPE_1) {
				exitActivity(MsgFileSelectActivity.this);
			} else if (fromType == FROM_TYPE_2) {
				validateView();
				MsgFilesEditEvent msgFilesEditEvent = new MsgFilesEditEvent("ok");
				BusProvider.getInstance().post(msgFilesEditEvent);

			}
		}
	};

	/**
	 * Despite its name, this toggles rather than checks: it flips isEdit, relabels the right
	 * button, drops the selection and resets the delete bar to zero. It uses rightTextView and
	 * both bars, so it must not run before initViews.
	 */
	private void validateView() {
		isEdit = !isEdit;
		if (isEdit) {
			rightTextView.setText("取消");
		} else {
			rightTextView.setText("编辑");
		}
		clearData();

		if (fromType == FROM_TYPE_1) {
			sendFilesLayout.setVisibility(View.VISIBLE);
			deleteFilesLayout.setVisibility(View.GONE);
		} else if (fromType == FROM_TYPE_2) {
			if (isEdit) {
				deleteFilesLayout.setVisibility(View.VISIBLE);
			} else {
				deleteFilesLayout.setVisibility(View.GONE);
			}
			sendFilesLayout.setVisibility(View.GONE);
		}
		// The send bar is not reset here, only the delete bar.
		filesizeViewDelete.setVisibility(View.INVISIBLE);
		btnDelete.setText("删除(" + "0" + ")");
		btnDelete.setEnabled(false);
	}
	private void initActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		// 设置自定义标题栏
		actionBar.setCustomView(R.layout.actionbar_base_2);
		

		LinearLayout frgment_msg_main = (LinearLayout) findViewById(R.id.frgment_msg_main);
		dynamicAddSkinEnableView(frgment_msg_main, "background", R.color.actionbar_bg_normal);

		LinearLayout title_layout = (LinearLayout) findViewById(R.id.title_layout);
		dynamicAddSkinEnableView(title_layout, "background", R.drawable.msg_header_bg2_all_normal);

		RadioGroup radioGroup = (RadioGroup)this.activity.findViewById(R.id.radioGroup_header);
		dynamicAddSkinEnableView(radioGroup, "background", R.drawable.msg_header_bg2_all_normal);

		msg_radio=(RadioButton)this.activity.findViewById(R.id.msg_radio);
		dynamicAddSkinEnableView(msg_radio, "background", R.drawable.checked_color);

		connact_radio=(RadioButton)this.activity.findViewById(R.id.connact_radio);
		dynamicAddSkinEnableView(connact_radio, "background", R.drawable.checked_color);
		// Tab changes go through switchFragment, so each tab keeps its state.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (msg_radio.getId() == checkedId) {
					chooseNetFiles();
				}else if(connact_radio.getId() == checkedId){
					chooseNativeFiles();
				}
			}
		});

		msg_radio.setText("最近文件");
		connact_radio.setText("本机文件");

		leftll = (LinearLayout) findViewById(R.id.left_actionbar_base_2);
		rightll = (LinearLayout) findViewById(R.id.right_actionbar_base_2);
		leftImageView = (ImageView) findViewById(R.id.leftFun_actionbar_base_2);
		rightTextView = (TextView) findViewById(R.id.right_actionbar_text_base_2);
		rightTextView.setVisibility(View.VISIBLE);


		dynamicAddSkinEnableView(leftll, "background", R.drawable.app_bg);
		dynamicAddSkinEnableView(rightll, "background", R.drawable.app_bg);
		rightTextView.setText("取消");
		
		// Overrides the label set just above according to the mode.
		if (fromType == FROM_TYPE_1) {
			rightTextView.setText("取消");
		}else if (fromType == FROM_TYPE_2) {
			rightTextView.setText("编辑");
		}



		leftImageView.setImageResource(R.drawable.nav_back_white);
		
		// A theme setting swaps the skinned backgrounds for fixed colours and uses a different
		// back icon.
		if (SettingManager.getInitBarNum(activity) == ConfigConstant.DifferentThemeNum_IsSuda) {
			frgment_msg_main.setBackgroundColor(getResources().getColor(R.color.suda_bg));

			leftll.setBackgroundColor(getResources().getColor(R.color.suda_bg));
			leftImageView.setImageResource(R.drawable.red_back);

			rightll.setBackgroundColor(getResources().getColor(R.color.suda_bg));
			rightTextView.setTextColor(getResources().getColor(R.color.actionbar_bg_normal));
		}

	}
	/**
	 * 选择网络文件
	 */
	private void chooseNetFiles() {
		switchFragment(currentFragment, msgFileNetFragment);
	}
	/**
	 * 选择本地文件
	 */

	private void chooseNativeFiles() {
		switchFragment(currentFragment, msgNativeFragment);
	}

	/**
	 * Static and takes a Context, which must be a SherlockFragmentActivity or the cast throws
	 * ClassCastException. It clears the static selection and edit mode so that the next opening
	 * starts empty.
	 */
	public static void exitActivity(Context contex) {
		((SherlockFragmentActivity) contex).finish();
		clearData();
		isEdit = false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		exitActivity(this);
	}


	/**
	 * Only device files are counted, so only their sizes are summed; for example, local files of
	 * 1024 and 2048 bytes give 3072, which goes to the net check as text from SeuUtil.changeBtoKb.
	 * With no local file the check is skipped. If the check fails, nothing is sent and the screen
	 * stays open.
	 */
	private void checkNet() {
		boolean hasLocal = false;
		long length = 0;
		for (FileItem item : fileItemSelectList) {
			if (!item.isNet()) {
				hasLocal = true;
				length += item.getChatDocument().getFile().getSize();
			}
		}
		String size = SeuUtil.changeBtoKb(length);
		if (hasLocal) {
			SeuMobileUtil.checkNet(MsgFileSelectActivity.this, new SeuMobileUtil.CheckNetListener() {

				@Override
				public void checkDone() {
					sendFiles();
				}

				@Override
				public void checkFail() {
				}
			}, size);
		} else {
			sendFiles();
		}
	}

	/**
	 * 仅仅发送文件
	 */
	private void sendFiles() {
		// Server files carry localNet 1 plus resId, src, chat id and name; device files carry
		// localNet 0 and the path. Format and size are set for both. The list goes back with
		// RESULT_OK under the key fileItemSelectList, and exitActivity then clears the shared
		// list, not this new one.
		Intent data = new Intent();
		ArrayList<ChatFile> intentData = new ArrayList<ChatFile>();
		for (FileItem item : fileItemSelectList) {
			ChatFile chatFile = new ChatFile();
			chatFile.setFormat(item.getChatDocument().getFile().getFormat());
			chatFile.setSize(item.getChatDocument().getFile().getSize());
			if (item.isNet()) { // 网络
				chatFile.setLocalNet(1);
				chatFile.setResId(item.getChatDocument().getFile().getResId());
				chatFile.setSrc(item.getChatDocument().getFile().getSrc());
				chatFile.setChatId(item.getId());
				chatFile.setName(item.getChatDocument().getName());
			} else { // 本地
				chatFile.setLocalNet(0);
				chatFile.setPath(item.getChatDocument().getFile().getPath());
			}
			intentData.add(chatFile);
		}
		data.putExtra("fileItemSelectList", intentData);
		setResult(RESULT_OK, data);
		exitActivity(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Registered only while resumed, so events posted while paused do not reach this screen.
		BusProvider.getInstance().unregister(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		BusProvider.getInstance().register(this);
	}
	/**
	 * Redraws both bars from the static totals, choosing between the empty and filled state by
	 * total size, not by count. runOnUiThread makes the view changes run on the main thread
	 * whatever thread posted the event.
	 */
	@Subscribe
	public void onReciveChat(MsgFilesSelectEvent msgFilesSelectEvent) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (FileUtil.allFilesSize == 0) {
					fileSizeViewSend.setVisibility(View.INVISIBLE);
					btnSend.setText("发送(" + "0" + ")");
					btnSend.setEnabled(false);

					filesizeViewDelete.setVisibility(View.INVISIBLE);
					btnDelete.setText("删除(" + "0" + ")");
					btnDelete.setEnabled(false);
				} else {
					fileSizeViewSend.setVisibility(View.VISIBLE);
					fileSizeViewSend.setText("已选" + FileUtil.changeBtoKb(FileUtil.allFilesSize));
					btnSend.setText("发送(" + FileUtil.allFilesCount + ")");
					btnSend.setEnabled(true);

					filesizeViewDelete.setVisibility(View.VISIBLE);
					filesizeViewDelete.setText("已选" + FileUtil.changeBtoKb(FileUtil.allFilesSize));
					btnDelete.setText("删除(" + FileUtil.allFilesCount + ")");
					btnDelete.setEnabled(true);
				}
			}
		});

	}
}
