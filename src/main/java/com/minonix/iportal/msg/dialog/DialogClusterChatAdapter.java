/*
 * Turns a list of group chat messages into rows of three layouts and wires what a tap or long
 * press on each row does. getItemViewType sorts each chat into an accepted friend-verify system
 * row, an unbubbled news or mix card, or a normal bubble. getView then inflates or reuses the
 * matching layout and fills in time, sender, delivery state and bubble background. For bubble
 * rows, showByContentType shows the one content sub-layout that fits the type and openChat sets
 * the tap action. Long-press and failure-icon menus call sendMsg, deleteMsgFromNet and
 * deleteMsgFromLocal, which change the shared chat list and the local database and post
 * MsgAdapterEvent on the bus; setFragment must run before a file bubble is tapped.
 */
package com.minonix.iportal.msg.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.ClipboardManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.R;
import com.minonix.iportal.app.HtmlAppActivity;
import com.minonix.iportal.app.contact.ContactSomeOneDetailActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.db.msg.content.mix.ItemDialogMixLayout;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.MsgAdapterEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.my.ShtvuUserDetailActivity;
import com.minonix.iportal.my.UserDetailActivity;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.minonix.iportal.util.ChatOperationUtil;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.LinkMovementClickMethod;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.SmileyParser;
import com.minonix.iportal.util.SoftInputUtil;
import com.minonix.iportal.util.ToastUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.util.constant.ConfigConstant;
import com.minonix.iportal.view.ItemDialogFileLayout;
import com.minonix.iportal.view.ItemDialogLinkLayout;
import com.minonix.iportal.view.ItemDialogNewsLayout;
import com.minonix.iportal.view.ItemDialogPositionLayout;
import com.minonix.iportal.view.ItemDialogSoundLayout;
import com.minonix.iportal.view.ItemDialogVideoLayout;
import com.minonix.iportal.view.MyURLSpan;
import com.minonix.iportal.view.QQTipItem;
import com.minonix.iportal.view.QQTipView;

import java.io.File;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/** 群消息气泡列表适配器 */
@SuppressLint("UseSparseArrays")
public class DialogClusterChatAdapter extends BaseAdapter {
	/**
	 * Held by reference, not copied. getCount, getItem and the deletes all work on the caller's
	 * list, so a removal here is seen by the caller too.
	 */
	private List<Chat> chatList;
	private SherlockFragmentActivity ctx;
	private LayoutInflater mInflater;
	private SherlockFragment fragment;
	private SmileyParser parser;
	/**
	 * Used for sender icons that are not loaded from the user map. The nologon_my drawable stands
	 * in while loading and after a failed load, and images are cached in memory and on disk.
	 */
	private DisplayImageOptions options;
	/**
	 * Same caching as options, but with no placeholder. Used only for the picture inside image
	 * messages.
	 */
	private DisplayImageOptions photoOptions;
	/**
	 * Keyed by the numeric sender uid and read by showListHead. The constructor replaces this
	 * initial map with the caller's map, so entries the caller adds later are seen on the next
	 * bind.
	 */
	private Map<Long, ShowHeadResult> map = new HashMap<Long, ShowHeadResult>();
	/**
	 * Parent container that every QQTipView menu of this adapter is built into.
	 */
	private ViewGroup rootCon;

	public DialogClusterChatAdapter(SherlockFragmentActivity _ctx,
			List<Chat> _list, Map<Long, ShowHeadResult> _map, ViewGroup rootCon) {
		this.ctx = _ctx;
		this.chatList = _list;
		this.map = _map;
		this.parser = new SmileyParser(_ctx);
		mInflater = LayoutInflater.from(ctx);
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.nologon_my)
				.showImageOnFail(R.drawable.nologon_my).cacheInMemory(true)
				.cacheOnDisk(true).displayer(new SimpleBitmapDisplayer())
				.build();
		photoOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).displayer(new SimpleBitmapDisplayer())
				.build();
		this.rootCon = rootCon;
	}

	/**
	 * Needed by the file bubble's tap handler, which starts the detail screen through this
	 * fragment, so the fragment's onActivityResult gets request code 3031.
	 */
	public void setFragment(SherlockFragment _fragment) {
		this.fragment = _fragment;
	}

	@Override
	public int getCount() {
		return chatList.size();
	}

	@Override
	public Object getItem(int position) {
		return chatList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the row index, so it shifts whenever a chat above is deleted and does not
		// follow a message.
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// Type 1 is kept only for cards without a bubble. For example, news (16) with bubble 0
		// gives 1, news with bubble 1 gives 2, and an image (10) gives 2.
		int type = 1;
		Chat chat = (Chat) getItem(position);
		// Short-circuit order matters: the subtype and command are read only for messageType 0
		// chats, and only the "im_friendVerify"/"agree" pair gives the system row type 0.
		if (chat.getMessageType() == 0
				&& chat.getImSysSubtype().equals("im_friendVerify")
				&& chat.getImFriendVerifyCommand().equals("agree")) {
			type = 0;
		} else if (!((chat.getContentType() == 16 && chat.getChatNews()
				.getBubble() == 0)
				|| (chat.getContentType() == 20
						&& chat.getChatMix() != null
						&& chat.getChatMix().getDecoration() != null && chat
						.getChatMix().getDecoration().isBubble() == false))) {
			// Any chat that is neither news with bubble 0 nor a mix whose decoration says no
			// bubble gets the full bubble layout, including mix chats without decoration.
			type = 2;
		}
		return type;
	}

	@Override
	public int getViewTypeCount() {
		// Must match the three values getItemViewType returns. The list view then only hands back
		// a convertView inflated for the same type, which is what makes the tag casts below valid.
		return 3;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Chat item = (Chat) getItem(position);
		// A new listener is made on every bind, so it always points at the chat now shown and not
		// at the one a recycled row held before.
		MsgOnLongClickListener onlongLis = new MsgOnLongClickListener(item);

		GroupViewHolder holder;
		View view;
		if (getItemViewType(position) == 0) {
			if (convertView != null) {
				view = convertView;
				// The tag set at the end of every getView holds the view lookups done when the row
				// was inflated, so reuse skips findViewById.
				holder = (GroupViewHolder) view.getTag();
			} else {
				holder = new GroupViewHolder();
				view = mInflater.inflate(R.layout.item_dialog_text, parent,
						false);
				holder.timeLayout = (LinearLayout) view
						.findViewById(R.id.msg_system_time_layout);
				holder.timeView = (TextView) view
						.findViewById(R.id.msg_system_time);
				holder.refusedTipTextView = (TextView) view
						.findViewById(R.id.msg_system_accept);
			}
			// The system row never shows its time header, and no text is bound to it here.
			holder.timeLayout.setVisibility(View.GONE);
		} else if (getItemViewType(position) == 1) {
			if (convertView != null) {
				view = convertView;
				holder = (GroupViewHolder) view.getTag();
			} else {
				holder = new GroupViewHolder();
				view = mInflater.inflate(R.layout.item_dialog_complex, parent,
						false);
				holder.timeLayout = (LinearLayout) view
						.findViewById(R.id.msg_complex_time_layout);
				holder.timeView = (TextView) view
						.findViewById(R.id.msg_complex_time);
				holder.itemNewsLayout = (ItemDialogNewsLayout) view
						.findViewById(R.id.msg_complex_news_layout);
				holder.itemMixLayout = (ItemDialogMixLayout) view
						.findViewById(R.id.msg_complex_mix_layout);
			}
			Date date = new Date();
			date.setTime(item.getTimeStamp());
			// Card rows always get their time text, but the visibility of the time layout is left
			// as the inflated layout has it.
			holder.timeView.setText(DateUtil.getDateStr2(date));
			// Only 16 and 20 reach this type. News is bound with false here, while bubbled news
			// goes through showByContentType with true.
			if (item.getContentType() == 16) {
				holder.itemNewsLayout.setVisibility(View.VISIBLE);
				holder.itemMixLayout.setVisibility(View.GONE);
				holder.itemNewsLayout.setChatData(item, false);
			} else if (item.getContentType() == 20) {
				holder.itemNewsLayout.setVisibility(View.GONE);
				holder.itemMixLayout.setVisibility(View.VISIBLE);
				holder.itemMixLayout.setMixText(item.getChatMix());
			}
		} else {
			if (convertView != null) {
				view = convertView;
				holder = (GroupViewHolder) view.getTag();
			} else {
				holder = new GroupViewHolder();
				view = mInflater.inflate(R.layout.item_dialog_normal, parent,
						false);
				holder.timeLayout = (LinearLayout) view
						.findViewById(R.id.msg_dialog_time_layout);
				holder.timeView = (TextView) view
						.findViewById(R.id.msg_dialog_time);
				holder.headView = (ImageView) view
						.findViewById(R.id.msg_dialog_other);
				holder.dialogTextView = (TextView) view
						.findViewById(R.id.msg_dialog_detail_text);
				holder.dialogImageView = (ImageView) view
						.findViewById(R.id.msg_dialog_detail_img);
				holder.imageLayout = (LinearLayout) view
						.findViewById(R.id.msg_dialog_content_img_layout);
				holder.itemSoundLayout = (ItemDialogSoundLayout) view
						.findViewById(R.id.msg_dialog_sound_layout);
				holder.itemFileLayout = (ItemDialogFileLayout) view
						.findViewById(R.id.msg_dialog_file_layout);
				holder.itemNewsLayout = (ItemDialogNewsLayout) view
						.findViewById(R.id.msg_dialog_news_layout);
				holder.itemMixLayout = (ItemDialogMixLayout) view
						.findViewById(R.id.msg_dialog_mix_layout);
				holder.itemPositionLayout = (ItemDialogPositionLayout) view
						.findViewById(R.id.msg_dialog_position_layout);
				holder.itemLinkLayout = (ItemDialogLinkLayout) view
						.findViewById(R.id.msg_dialog_link_layout);
				holder.itemVideoLayout = (ItemDialogVideoLayout) view
						.findViewById(R.id.msg_dialog_video_layout);
				holder.footView = (ImageView) view
						.findViewById(R.id.msg_dialog_my);
				holder.layout = (LinearLayout) view
						.findViewById(R.id.msg_dialog_detail_layout);
				holder.stateLayout = (LinearLayout) view
						.findViewById(R.id.chat_state_layout);
				holder.blankView = view.findViewById(R.id.chat_blank_view);
				holder.contentLayout = (LinearLayout) view
						.findViewById(R.id.dialog_content_view);
				holder.progressBar = (ProgressBar) view
						.findViewById(R.id.chat_progress_bar);
				holder.sendFail = (ImageView) view
						.findViewById(R.id.chat_send_fail);
				holder.refusedTipTextView = (TextView) view
						.findViewById(R.id.msg_refused_tip);
				holder.nameView = (TextView) view
						.findViewById(R.id.msg_dialog_detail_other_name);
			}

			// The time header is shown on the first row, and on any row whose chat is not within
			// the fifteen-minute check of the row above. The row above may be of any view type.
			Date date = new Date();
			date.setTime(item.getTimeStamp());
			holder.timeView.setText(DateUtil.getDateStr2(date));

			if (position == 0) {
				holder.timeLayout.setVisibility(View.VISIBLE);
			} else {
				long currentTime = item.getTimeStamp();
				boolean fifteen = DateUtil.isInFifteenMinutes(
						((Chat) getItem(position - 1)).getTimeStamp(),
						currentTime);
				if (fifteen) {
					holder.timeLayout.setVisibility(View.GONE);
				} else {
					holder.timeLayout.setVisibility(View.VISIBLE);
				}
			}
			// inOut 1 is laid out as the user's own message: right-aligned, own avatar at the end,
			// delivery state shown, sender name and left avatar hidden.
			if (item.getInOut() == 1) {
				holder.nameView.setVisibility(View.GONE);
				holder.headView.setVisibility(View.GONE);
				holder.footView.setVisibility(View.VISIBLE);
				holder.stateLayout.setVisibility(View.VISIBLE);
				holder.blankView.setVisibility(View.GONE);
				int sid = 0;
				if (item.getContentType() == 20
						&& item.getChatMix() != null
						&& item.getChatMix().getDecoration() != null
						&& item.getChatMix().getDecoration().getBubbleColor() != null
						&& item.getChatMix().getDecoration().getBubbleColor()
								.length() > 0) {
					// The bubble drawable is found by name at run time. For example, bubble color
					// "blue" looks up "my_dialog_bg_blue" in the SeuUtil.SUDY_TAG package. If no
					// such drawable exists, getIdentifier returns 0 and the bubble is left with no
					// background.
					sid = ctx.getResources()
							.getIdentifier(
									"my_dialog_bg_"
											+ item.getChatMix()
													.getDecoration()
													.getBubbleColor(),
									"drawable", SeuUtil.SUDY_TAG);
					holder.contentLayout.setBackgroundResource(sid);
				} else {
					holder.contentLayout.setBackgroundResource(R.drawable.my_dialog_bg);
				}
				// Tapping the own avatar opens the current user's detail screen. Which screen
				// class is used depends on Urls.TargetType.
				holder.footView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						SoftInputUtil.hideSoftInput(view);
						Intent intent;
						if (Urls.TargetType == ConfigConstant.ClientType_shtvu) {
							intent = new Intent(ctx,
									ShtvuUserDetailActivity.class);
							ctx.startActivity(intent);
						} else {
							intent = new Intent(ctx, UserDetailActivity.class);
							ctx.startActivity(intent);
						}
					}
				});
				// With no current user the row is still bound, without the own avatar.
				User user = SeuMobileUtil.getCurrentUser();
				if (user != null) {
					ShowHeadUtil.getInstance(ctx).showContactListHead(user,
							holder.footView);
				}
				holder.layout.setGravity(Gravity.RIGHT);
				// Delivery status picks one state view: 1 shows the progress bar, 3 shows the
				// tappable failure icon, and 6 and 7 show one of two refusal texts. Any other
				// value, including 2, shows none of them.
				if (item.getDeliverStatus() == 1) {
					holder.refusedTipTextView.setVisibility(View.GONE);
					holder.progressBar.setVisibility(View.VISIBLE);
					holder.sendFail.setVisibility(View.GONE);
				} else if (item.getDeliverStatus() == 3) {
					holder.refusedTipTextView.setVisibility(View.GONE);
					holder.progressBar.setVisibility(View.GONE);
					holder.sendFail.setVisibility(View.VISIBLE);
					// FailClick is the only place a failed message can be resent. It only offers
					// its menu when the global config checks in its onClick pass.
					holder.sendFail.setOnClickListener(new FailClick(item));
				} else if (item.getDeliverStatus() == 6){				
					holder.progressBar.setVisibility(View.GONE);
					holder.sendFail.setVisibility(View.GONE);
					holder.refusedTipTextView.setVisibility(View.VISIBLE);
					holder.refusedTipTextView.setText(ctx.getResources().getString(R.string.msg_unrecive));
				} else if (item.getDeliverStatus() == 7){				
					holder.progressBar.setVisibility(View.GONE);
					holder.sendFail.setVisibility(View.GONE);
					holder.refusedTipTextView.setVisibility(View.VISIBLE);
					holder.refusedTipTextView.setText(ctx.getResources().getString(R.string.msg_unrecive_not_found));
				} else {
					holder.refusedTipTextView.setVisibility(View.GONE);
					holder.progressBar.setVisibility(View.GONE);
					holder.sendFail.setVisibility(View.GONE);
				}
			} else {
				// Other speakers get their name above the bubble, their avatar on the left, and a
				// blank view. The progress bar and failure icon are hidden further down.
				holder.nameView.setVisibility(View.VISIBLE);
				holder.nameView.setText(item.getImSpeakerName());
				holder.refusedTipTextView.setVisibility(View.GONE);
				holder.headView.setVisibility(View.VISIBLE);
				holder.footView.setVisibility(View.GONE);
				holder.stateLayout.setVisibility(View.GONE);
				holder.blankView.setVisibility(View.VISIBLE);
				int sid = 0;
				if ((item.getContentType() == 20)
						&& (item.getChatMix() != null)
						&& (item.getChatMix().getDecoration() != null)
						&& (item.getChatMix().getDecoration().getBubbleColor() != null)
						&& (item.getChatMix().getDecoration().getBubbleColor()
								.length() > 0)) {
					// Same lookup by name as for own bubbles, with the "other_dialog_bg_" prefix.
					sid = ctx.getResources()
							.getIdentifier(
									"other_dialog_bg_"
											+ item.getChatMix()
													.getDecoration()
													.getBubbleColor(),
									"drawable", SeuUtil.SUDY_TAG);
					holder.contentLayout.setBackgroundResource(sid);
				} else {
					holder.contentLayout
							.setBackgroundResource(R.drawable.other_dialog_bg);
				}
				// The protocol of the speaker address picks the avatar source: "u" speakers get a
				// user avatar from map with a click to their profile, "b:0" gets a fixed drawable,
				// and any other speaker gets an icon URL built from its path.
				Address address = new Address(item.getImSpeakerId());
				if (address.getProtocol().equals("u")) {
					holder.headView
							.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View view) {
									Intent intent;
									// A "u" speaker can be the current account itself, seen from
									// another device. That speaker opens the own detail screen
									// rather than the contact screen.
									if (item.getMyId().equals(
											item.getImSpeakerId())) {
										SoftInputUtil.hideSoftInput(view);
										intent = new Intent(ctx,
												UserDetailActivity.class);
										ctx.startActivity(intent);
									} else {
										SoftInputUtil.hideSoftInput(view);
										intent = new Intent(
												ctx,
												ContactSomeOneDetailActivity.class);
										intent.putExtra("fromType", "user");
										intent.putExtra("fromActivity",
												"DialogNewActivity");
										intent.putExtra("haveSearchIcon", false);
										intent.putExtra("userName",
												item.getImSpeakerName());
										intent.putExtra(
												"user",
												Long.parseLong(new Address(item
														.getImSpeakerId())
														.getPath()));
										ctx.startActivity(intent);
									}
								}
							});
					// The address path must parse as a long. That number is both the key into map
					// and the id passed to the contact screen.
					long uid = Long.parseLong(new Address(item
							.getImSpeakerId()).getPath());
					ShowHeadUtil.getInstance(ctx).showListHead(
							map.get(uid), holder.headView, uid);
				} else if (item.getImSpeakerId().equals("b:0")) {
					// The fixed image goes through the same round-image loader and options as the
					// other icons.
					ImageUtil.showNetWorkRoundImage(
							"drawable://2130838081",
							holder.headView, options);
				} else {
					// The box icon is fetched from the message box service, with the box id from
					// the speaker address path as the boxId query value.
					String url = Urls.GET_MESSAGE_BOX_URL + "?type=icon&boxId="
							+ address.getPath();
					ImageUtil.showNetWorkRoundImage(url, holder.headView,
							options);
				}
				holder.layout.setGravity(Gravity.LEFT);
				holder.progressBar.setVisibility(View.GONE);
				holder.sendFail.setVisibility(View.GONE);
			}
			// Content is bound before click handling because openChat only replaces the
			// contentLayout tap listener. The long-click listeners set by showByContentType stay
			// in place.
			showByContentType(item, holder, onlongLis);
			openChat(item, holder);
		}

		// Only holders made for types 1 and 2 have a mix layout. The system row's holder leaves
		// this field null.
		if (holder.itemMixLayout != null) {
			holder.itemMixLayout.setMsgId(item.getId());
		}
		// The tag is written again on every bind, so a reused view keeps the same holder object.
		view.setTag(holder);
		return view;
	}

	/** 根据类型展示对应布局 */
	private void showByContentType(final Chat item, final GroupViewHolder holder,
			View.OnLongClickListener onlongLis) {
		// Every branch sets the visibility of all nine content views, because a recycled holder
		// may still show the sub-layout of the chat it had before.
		if (item.getContentType() == 10) { // 图片
			holder.dialogTextView.setVisibility(View.GONE);
			holder.itemSoundLayout.setVisibility(View.GONE);
			holder.itemFileLayout.setVisibility(View.GONE);
			holder.itemNewsLayout.setVisibility(View.GONE);
			holder.itemMixLayout.setVisibility(View.GONE);
			holder.itemPositionLayout.setVisibility(View.GONE);
			holder.itemLinkLayout.setVisibility(View.GONE);
			holder.itemVideoLayout.setVisibility(View.GONE);
			holder.imageLayout.setVisibility(View.VISIBLE);
			holder.contentLayout.setOnLongClickListener(onlongLis);
			// The photo object loads into the image view with photoOptions. The chat id is passed
			// along with the view.
			item.getChatPhoto().showImage(holder.dialogImageView, ctx,
					photoOptions, item.getId());
		} else if (item.getContentType() == 11) { // 语音
			// The sound layout gets no contentLayout long click in this branch. It receives the
			// long-press listener directly at the end of this method.
			holder.itemSoundLayout.setChatData(item);
			holder.dialogTextView.setVisibility(View.GONE);
			holder.imageLayout.setVisibility(View.GONE);
			holder.itemSoundLayout.setVisibility(View.VISIBLE);
			holder.itemFileLayout.setVisibility(View.GONE);
			holder.itemNewsLayout.setVisibility(View.GONE);
			holder.itemMixLayout.setVisibility(View.GONE);
			holder.itemPositionLayout.setVisibility(View.GONE);
			holder.itemLinkLayout.setVisibility(View.GONE);
			holder.itemVideoLayout.setVisibility(View.GONE);
		} else if (item.getContentType() == 12) { // 文件
			holder.itemFileLayout.setChatData(item);
			holder.dialogTextView.setVisibility(View.GONE);
			holder.imageLayout.setVisibility(View.GONE);
			holder.itemSoundLayout.setVisibility(View.GONE);
			holder.itemFileLayout.setVisibility(View.VISIBLE);
			holder.itemNewsLayout.setVisibility(View.GONE);
			holder.itemMixLayout.setVisibility(View.GONE);
			holder.itemPositionLayout.setVisibility(View.GONE);
			holder.itemLinkLayout.setVisibility(View.GONE);
			holder.itemVideoLayout.setVisibility(View.GONE);
			holder.contentLayout.setOnLongClickListener(onlongLis);
		} else if (item.getContentType() == 16) { // 新闻
			holder.dialogTextView.setVisibility(View.GONE);
			holder.imageLayout.setVisibility(View.GONE);
			holder.itemSoundLayout.setVisibility(View.GONE);
			holder.itemFileLayout.setVisibility(View.GONE);
			holder.itemMixLayout.setVisibility(View.GONE);
			holder.itemNewsLayout.setVisibility(View.VISIBLE);
			holder.itemPositionLayout.setVisibility(View.GONE);
			holder.itemLinkLayout.setVisibility(View.GONE);
			holder.itemVideoLayout.setVisibility(View.GONE);
			// Bubbled news passes true, while the card row in getView passes false for the same
			// layout class.
			holder.itemNewsLayout.setChatData(item, true);
			holder.contentLayout.setOnLongClickListener(onlongLis);
		} else if (item.getContentType() == 20) { // 混合信息
			holder.dialogTextView.setVisibility(View.GONE);
			holder.imageLayout.setVisibility(View.GONE);
			holder.itemSoundLayout.setVisibility(View.GONE);
			holder.itemFileLayout.setVisibility(View.GONE);
			holder.itemNewsLayout.setVisibility(View.GONE);
			holder.itemMixLayout.setVisibility(View.VISIBLE);
			holder.itemMixLayout.setMixText(item.getChatMix());
			holder.itemPositionLayout.setVisibility(View.GONE);
			holder.itemLinkLayout.setVisibility(View.GONE);
			holder.itemVideoLayout.setVisibility(View.GONE);
			holder.contentLayout.setOnLongClickListener(onlongLis);
		} else if (item.getContentType() == 13) { // 位置
			holder.dialogTextView.setVisibility(View.GONE);
			holder.imageLayout.setVisibility(View.GONE);
			holder.itemSoundLayout.setVisibility(View.GONE);
			holder.itemFileLayout.setVisibility(View.GONE);
			holder.itemNewsLayout.setVisibility(View.GONE);
			holder.itemMixLayout.setVisibility(View.GONE);
			holder.itemLinkLayout.setVisibility(View.GONE);
			holder.itemVideoLayout.setVisibility(View.GONE);
			holder.itemPositionLayout.setVisibility(View.VISIBLE);
			holder.itemPositionLayout.setChatData(item);
			holder.contentLayout.setOnLongClickListener(onlongLis);
		} else if (item.getContentType() == 14) { // 链接
			holder.dialogTextView.setVisibility(View.GONE);
			holder.imageLayout.setVisibility(View.GONE);
			holder.itemSoundLayout.setVisibility(View.GONE);
			holder.itemFileLayout.setVisibility(View.GONE);
			holder.itemNewsLayout.setVisibility(View.GONE);
			holder.itemMixLayout.setVisibility(View.GONE);
			holder.itemPositionLayout.setVisibility(View.GONE);
			holder.itemVideoLayout.setVisibility(View.GONE);
			holder.itemLinkLayout.setVisibility(View.VISIBLE);
			holder.itemLinkLayout.setChatData(item);
			holder.contentLayout.setOnLongClickListener(onlongLis);
		} else if (item.getContentType() == 15) { // 视频
			holder.dialogTextView.setVisibility(View.GONE);
			holder.imageLayout.setVisibility(View.GONE);
			holder.itemSoundLayout.setVisibility(View.GONE);
			holder.itemFileLayout.setVisibility(View.GONE);
			holder.itemNewsLayout.setVisibility(View.GONE);
			holder.itemMixLayout.setVisibility(View.GONE);
			holder.itemPositionLayout.setVisibility(View.GONE);
			holder.itemLinkLayout.setVisibility(View.GONE);
			holder.itemVideoLayout.setVisibility(View.VISIBLE);
			holder.itemVideoLayout.setChatData(item);
			holder.contentLayout.setOnLongClickListener(onlongLis);
		} else {
			holder.imageLayout.setVisibility(View.GONE);
			holder.itemSoundLayout.setVisibility(View.GONE);
			holder.itemFileLayout.setVisibility(View.GONE);
			holder.itemNewsLayout.setVisibility(View.GONE);
			holder.itemMixLayout.setVisibility(View.GONE);
			holder.itemPositionLayout.setVisibility(View.GONE);
			holder.dialogTextView.setVisibility(View.VISIBLE);
			holder.itemLinkLayout.setVisibility(View.GONE);
			holder.itemVideoLayout.setVisibility(View.GONE);
			String content = item.getContent();
			// Only text longer than one character goes through the link rewriting below. Shorter
			// text is just parsed for smileys and shown.
			if (content.length() > 1) {
				// A smiley-parsed result of length 0 or 1 is shown after four leading spaces. A
				// longer result is shown as returned.
				holder.dialogTextView
						.setText(parser.replace(content, true).length() > 1 ? parser
								.replace(content, true) : ("    " + parser
								.replace(content, true)));
				holder.contentLayout.setOnLongClickListener(onlongLis);

				// URL spans can only be present when the parsed text is Spannable. Plain text
				// skips the rewriting and keeps its earlier movement method.
				if (holder.dialogTextView.getText() instanceof Spannable) {
					// hasLink is false when the link URL is null, empty or the literal string
					// "null", and it is passed to every rewritten span.
					boolean hasLink = !(item.getImLinkUrl() == null
							|| item.getImLinkUrl().equals("") || item
							.getImLinkUrl().equals("null"));
					Spannable sp = (Spannable) holder.dialogTextView.getText();
					int end = holder.dialogTextView.getText().length();
					URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
					SpannableStringBuilder style = new SpannableStringBuilder(
							holder.dialogTextView.getText());
					// Span bounds are read from sp, the unchanged text, while spans are swapped in
					// the copy. This keeps each MyURLSpan on exactly the range of the URLSpan it
					// replaces.
					for (URLSpan url : urls) {
						style.removeSpan(url);
						MyURLSpan myURLSpan = new MyURLSpan(ctx,
								url.getURL(), hasLink);
						style.setSpan(myURLSpan, sp.getSpanStart(url),
								sp.getSpanEnd(url),
								Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
					}
					holder.dialogTextView.setText(style);
					// The movement method is what makes the spans react to taps. The text view
					// also gets the long-press listener so the menu still opens on the text.
					holder.dialogTextView
							.setMovementMethod(LinkMovementClickMethod
									.getInstance());
					holder.dialogTextView.setOnLongClickListener(onlongLis);
				}

			} else {
				holder.dialogTextView
						.setText(parser.replace(content, true).length() > 1 ? parser
								.replace(content, true) : ("    " + parser
								.replace(content, true)));
				holder.contentLayout.setOnLongClickListener(onlongLis);
			}
		}
		// Set for every content type, so a sound row opens the long-press menu from its own
		// layout.
		holder.itemSoundLayout.setOnLongClickListener(onlongLis);
	}
	
	/** 设置消息内容的点击事件 */
	private void openChat(final Chat item, final GroupViewHolder holder) {
		// A recycled row may still hold the listener of the chat it showed before; rows that set
		// none below open nothing.
		holder.contentLayout.setOnClickListener(null);
		// messageType 3 rows react to a tap only when they carry a usable link URL or come from a
		// box speaker other than "b:0". Otherwise they keep the null listener set above.
		if (item.getMessageType() == 3) {
			if (item.getImLinkUrl() != null && !item.getImLinkUrl().equals("")
					&& !item.getImLinkUrl().equals("null")) {
				holder.contentLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						User user = SeuMobileUtil.getCurrentUser();
						// Receiver data is added as query parameters. A null current user leaves
						// recvUid and recvUxid empty, recvBoxId is always empty, and ucp_sendMsgId
						// comes from the chat attributes.
						String urlParam = "iportal.im.imid="
								+ item.getId()
								+ "&iportal.im.recvUid="
								+ (user == null ? "" : user.getId())
								+ "&iportal.im.recvUxid="
								+ (user == null ? "" : user.getUxid())
								+ "&iportal.im.recvBoxId="
								+ "&ucp_sendMsgId="
								+ item.getImAttrbutes("ucp_sendMsgId");
						String linkUrl = item.getImLinkUrl();
						// The join character depends on an existing query. For example, "page?a=1"
						// becomes "page?a=1&iportal.im.imid=…", while "page" becomes
						// "page?iportal.im.imid=…".
						if (linkUrl.indexOf("?") != -1) {
							linkUrl += "&" + urlParam;
						} else {
							linkUrl += "?" + urlParam;
						}
						Intent intent = new Intent(ctx, HtmlAppActivity.class);
						intent.putExtra("appUrl", linkUrl);
						ctx.startActivity(intent);
					}
				});
			} else if (item.getImSpeakerId().startsWith("b:")
					&& !item.getImSpeakerId().equals("b:0")) {
				// Box messages are opened by ChatOperationUtil.openAppMsg, which receives the
				// whole chat.
				holder.contentLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						ChatOperationUtil.openAppMsg(ctx, item);
					}
				});
			}
		} else {
			// Only "u:" senders get click handlers. Other content types get a no-op listener.
			if (item.getImSpeakerId().startsWith("u:")) {
				if (item.getContentType() == 1
						|| item.getContentType() == 10) {
					holder.contentLayout.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							SoftInputUtil.hideSoftInput(view);
							Intent intent;
							intent = new Intent(ctx, DialogPictureActivity.class);
							intent.putExtra("chatId", item.getId());
							intent.putExtra("type", "0");
							// The picture viewer is started for result 3004 through the activity,
							// while the file screen uses the fragment. The two results arrive at
							// different receivers.
							ctx.startActivityForResult(intent, 3004);
						}
					});
				} else if (item.getContentType() == 12) {
					holder.contentLayout.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							if (ctx.getCurrentFocus() != null) {
								InputMethodManager mInputMethodManager = (InputMethodManager) ctx
										.getSystemService(Context.INPUT_METHOD_SERVICE);
								mInputMethodManager.hideSoftInputFromWindow(ctx
										.getCurrentFocus().getWindowToken(), 0);
							}
							Intent intent = new Intent(ctx,
									DialogFileDetailActivity.class);
							intent.putExtra("chatId", item.getId());
							intent.putExtra("doc", item.getChatDocument());
							// fragment is only set by setFragment, so that call has to have
							// happened before this tap.
							fragment.startActivityForResult(intent, 3031);
						}
					});
				} else if (item.getContentType() == 13) {
					holder.contentLayout.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							if (ctx.getCurrentFocus() != null) {
								InputMethodManager mInputMethodManager = (InputMethodManager) ctx
										.getSystemService(Context.INPUT_METHOD_SERVICE);
								mInputMethodManager.hideSoftInputFromWindow(ctx
										.getCurrentFocus().getWindowToken(), 0);
							}
							Intent intent = new Intent(ctx,
									DialogMapDetailActivity.class);
							intent.putExtra("chatId", item.getId());
							ctx.startActivity(intent);
						}
					});
				} else if (item.getContentType() == 14) { // 链接
					holder.contentLayout.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							if (ctx.getCurrentFocus() != null) {
								InputMethodManager mInputMethodManager = (InputMethodManager) ctx
										.getSystemService(Context.INPUT_METHOD_SERVICE);
								mInputMethodManager.hideSoftInputFromWindow(ctx
										.getCurrentFocus().getWindowToken(), 0);
							}
							Intent intent = new Intent(ctx,
									HtmlAppActivity.class);
							intent.putExtra("appUrl", item.getChatLink()
									.getHref());
							// A link with a null or empty title shows its href as the screen name.
							String title = item.getChatLink().getTitle();
							if (title == null || title.length() == 0)
								title = item.getChatLink().getHref();
							intent.putExtra("appName", title);
							ctx.startActivity(intent);
						}
					});
				} else {
					holder.contentLayout.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					});
				}
			}
		}
	}
	
	/** 从本地数据库和列表中删除消息 */
	private void deleteMsgFromLocal(final Chat item) {
		// Deletes from the database first, then from the list. A failed delete statement throws
		// before the list is touched.
		String chatId = item.getId();
		try {
			Dao<Chat, String> chatDao = DBHelper.getInstance(ctx).getChatDao();
			Dao<Conversation, Long> conDao = DBHelper.getInstance(ctx).getConversationDao();
			chatDao.executeRaw("delete from t_m_chat where " + "id=?", chatId);
			// The index must be taken before removal. It is compared with the new size to tell
			// whether the removed chat was the last one.
			int index = chatList.indexOf(item);
			chatList.remove(item);
			if (chatList.size() > 0) {
				Chat chat = chatList.get(chatList.size() - 1);
				// The event carries the timestamp of the chat that is now last, so subscribers see
				// the newest remaining time.
				BusProvider.getInstance().post(new MsgAdapterEvent(chat.getTimeStamp()));
				// True only when the removed chat was at the end. For example, with five chats,
				// removing index 4 leaves size 4 and updates the conversation preview, while
				// removing index 2 does not. A chat not in the list gives -1 and never matches.
				if (index == chatList.size()) {
					String content = ChatOperationUtil.getContentFromChat(ctx, chat);

					// The preview text and time are rewritten from the new last chat, keyed by its
					// chatter id. The timestamp is bound as a string.
					conDao.executeRaw("update t_m_conversation set msgContent=? , msgTimeStamp=? where " + "targetId=?",
							content, "" + chat.getTimeStamp(), chat.getChatterId());
				}
			} else {
				// With no chats left, the current time is posted instead.
				BusProvider.getInstance().post(new MsgAdapterEvent(System.currentTimeMillis()));
			}
			notifyDataSetChanged();
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}

	}
	
	/** 从服务器删除消息，成功后再删除本地消息 */
	private void deleteMsgFromNet(final Chat item) {
		final String chatId = item.getId();
		// An id of "-1" is deleted only locally and no request is sent.
		if (chatId.equals("-1")) {
			deleteMsgFromLocal(item);
		} else {
			RequestParams params = new RequestParams();
			params.put("ownerId", item.getMyId());
			params.put("messageId", chatId);
			// The local copy is removed only after the server answers with result "1". A failure,
			// a null response or any other result keeps the message in the list and the database.
			SeuHttpClient.getClient().post(Urls.DELETE_MSG_URL, params, new SudyJsonHttpResponseHandler() {
				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					super.onFailure(statusCode, headers, throwable, errorResponse);
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					if (response != null) {
						try {
							String result = response.getString("result");
							if (result.equals("1")) {
								deleteMsgFromLocal(item);
							} else {
								// A refused delete is only logged with the server's reason.
								// Nothing is shown to the user.
								SeuLogUtil.error(this.toString(), response.getString("reason"));
							}
						} catch (JSONException e) {
							SeuLogUtil.error(e);
						}
					}
					super.onSuccess(statusCode, headers, response);
				}

				@Override
				public void onFinish() {
					super.onFinish();
				}
			});
		}
	}

	/**
	 * Called to resend. A non-empty path must name an existing file, otherwise a toast is shown
	 * and nothing changes. An empty path, used for text, skips the check.
	 */
	private void sendMsg(final Chat item, String ref_path) {
		if (ref_path != null && ref_path.length() > 0) {
			File file = new File(ref_path);
			if (!file.exists()) {
				ToastUtil.show("获取文件失败");
				return;
			}
		}
		
		// Status 1 makes getView show the progress bar on the next refresh, and
		// notifyDataSetChanged triggers that refresh.
		item.setDeliverStatus(1);
		notifyDataSetChanged();
		// The actual resend happens in whoever subscribes to MsgAdapterEvent. This adapter only
		// posts the chat together with its file path.
		BusProvider.getInstance().post(new MsgAdapterEvent(item, ref_path));
	}

	/**
	 * 消息长按事件监听器
	 */
	class MsgOnLongClickListener implements OnLongClickListener {
		/**
		 * The chat is fixed when getView creates the listener, so the menu always acts on the
		 * message of that bind.
		 */
		private Chat item;
		private int chooseItem;

		public MsgOnLongClickListener(final Chat item) {
			this.item = item;
		}

		@Override
		public boolean onLongClick(View view) {
			// 显示QQ提示框
			int[] location = new int[2];
			// The tip is anchored at the horizontal center of the pressed view and at its top edge
			// on screen.
			view.getLocationOnScreen(location);
			float OldListY = location[1];
			float OldListX = location[0];
			Log.e("", "OldListY:" + OldListY);
			// The three-item menu with forward needs status 2, a TargetType other than shtvu and
			// suda, and SendMsg_Need. Every other case gets copy and delete only.
			if (item.getDeliverStatus() == 2
					&& Urls.TargetType != ConfigConstant.ClientType_shtvu
					&& Urls.TargetType != ConfigConstant.ClientType_suda
					&& Urls.SendMsg == ConfigConstant.SendMsg_Need) {
				// The taller three-item menu is raised 52dp above the view. Menu positions follow
				// addItem order: 0 copy, 1 forward, 2 delete.
				new QQTipView.Builder(ctx, rootCon,
						(int) OldListX + view.getWidth() / 2,
						(int) OldListY - UICommonUtil.dp2px(ctx, 52))
						.addItem(new QQTipItem("复制")).addItem(new QQTipItem("转发"))
						.addItem(new QQTipItem("删除"))
						.setOnItemClickListener(new QQTipView.OnItemClickListener() {
					@Override
					public void dismiss() {
					}
					
					@Override
					public void onItemClick(String text, int position) {
						// Every non-text type clears the clipboard and shows a toast. Only the
						// final branch copies text.
						if (position == 0) {
							// 复制到剪贴板
							ClipboardManager clip = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
							if (item.getContentType() == 1
									|| item.getContentType() == 10) {
								ToastUtil.show("图片不能复制到剪贴板");
								clip.setText("");
							} else if (item.getContentType() == 12) {
								ToastUtil.show("文件不能复制到剪贴板");
								clip.setText("");
							} else if (item.getContentType() == 4
									|| item.getContentType() == 11) { // 语音
								ToastUtil.show("语音不能复制到剪贴板");
								clip.setText("");
							} else if (item.getContentType() == 16) { // 新闻
								ToastUtil.show("新闻不能复制到剪贴板");
								clip.setText("");
							} else if (item.getContentType() == 20) { // 混合消息
								ToastUtil.show("不能复制到剪贴板");
								clip.setText("");
							} else if (item.getContentType() == 13) {
								ToastUtil.show("位置不能复制到剪贴板");
								clip.setText("");
							} else if (item.getContentType() == 14) { // 链接
								ToastUtil.show("链接不能复制到剪贴板");
								clip.setText("");
							} else if (item.getContentType() == 15) { // 视频
								ToastUtil.show("视频不能复制到剪贴板");
								clip.setText("");
							} else {
								String content = item.getContent();
								// Each at-mention tag becomes one space. For example, "hi <at
								// uid=1 uxid=2 name=x/> ok" gives "hi   ok". Since "." does not
								// match a newline, a tag broken across lines stays in the text.
								content = content.replaceAll("<at.*?uid.*?uxid.*?name.*?/>", " ");
								clip.setText(content);
							}
						} else if (position == 1) {
							//不允许混合消息转发
							if (item.getContentType() == 20) {
								ToastUtil.show("不能转发");
							} else {
								//资源尚未引用时加上ref前缀
								Chat refChat = ChatOperationUtil.refChat(ctx, item.getContent(), item.getContentType());
								String resId = ChatOperationUtil.getResId(item);
								String thumbId = ChatOperationUtil.getThumbResId(item);
								// Resource ids get the prefix "ref:<chat id>:" only once. For
								// example, id 42 with resId "abc" gives "ref:42:abc", while an id
								// already starting with "ref" is kept, so forwarding a forward
								// does not nest.
								if (resId.length() > 0 && !resId.startsWith("ref")) {
									ChatOperationUtil.setResId(refChat, "ref:" + item.getId() + ":" + resId);
								}
								if (thumbId != null && thumbId.length() > 0 && !thumbId.startsWith("ref")) {
									ChatOperationUtil.setThumbResId(refChat, "ref:" + item.getId() + ":" + thumbId);
								}
								// Inside this menu the item always has status 2, so the forwarded
								// copy gets status 2.
								if (item.getDeliverStatus() == 2) {
									refChat.setDeliverStatus(2);
								} else {
									refChat.setDeliverStatus(1);
								}
								Intent intent = new Intent(ctx, DialogRefSelectConvActivity.class);
								intent.putExtra("refChat", refChat);
								ctx.startActivity(intent);
							}
						} else if (position == 2) {
							AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
							builder.setTitle("删除后将不会出现在消息列表中");
							builder.setPositiveButton("删除", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Statuses 1, 3, 6 and 7 are deleted only locally. Status 2
									// and any unlisted status go through deleteMsgFromNet.
									if (item.getDeliverStatus() == 3) {
										deleteMsgFromLocal(item);
									} else if (item.getDeliverStatus() == 1) {
										deleteMsgFromLocal(item);
									} else if (item.getDeliverStatus() == 2) {
										//需要从服务器上删除该消息
										deleteMsgFromNet(item);
									} else if (item.getDeliverStatus() == 6
											|| item.getDeliverStatus() == 7) {
										deleteMsgFromLocal(item);
									} else {
										deleteMsgFromNet(item);
									}
									dialog.dismiss();
								}
							});
							builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
							builder.show();
						}
					}
				}).create();
			} else {
				// The two-item menu sits at the view's top with no 52dp offset, and it has no
				// forward entry.
				new QQTipView.Builder(ctx, rootCon,
						(int) OldListX + view.getWidth() / 2, (int) OldListY)
						.addItem(new QQTipItem("复制")).addItem(new QQTipItem("删除"))
						.setOnItemClickListener(new QQTipView.OnItemClickListener() {
					@Override
					public void dismiss() {
					}
					
					@Override
					public void onItemClick(String text, int position) {
						// Here position 1 is delete, because this menu only has copy and delete.
						if (position == 0) {
							// 复制到剪贴板
							ClipboardManager clip = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
							if (item.getContentType() == 1
									|| item.getContentType() == 10) {
								ToastUtil.show("图片不能复制到剪贴板");
								clip.setText("");
							} else if (item.getContentType() == 12) {
								ToastUtil.show("文件不能复制到剪贴板");
								clip.setText("");
							} else if (item.getContentType() == 4
									|| item.getContentType() == 11) { // 语音
								ToastUtil.show("语音不能复制到剪贴板");
								clip.setText("");
							} else if (item.getContentType() == 16) { // 新闻
								ToastUtil.show("新闻不能复制到剪贴板");
								clip.setText("");
							} else if (item.getContentType() == 20) { // 混合消息
								ToastUtil.show("不能复制到剪贴板");
								clip.setText("");
							} else if (item.getContentType() == 13) {
								ToastUtil.show("位置不能复制到剪贴板");
								clip.setText("");
							} else if (item.getContentType() == 14) { // 链接
								ToastUtil.show("链接不能复制到剪贴板");
								clip.setText("");
							} else if (item.getContentType() == 15) { // 视频
								ToastUtil.show("视频不能复制到剪贴板");
								clip.setText("");
							} else {
								String content = item.getContent();
								content = content.replaceAll("<at.*?uid.*?uxid.*?name.*?/>", " ");
								clip.setText(content);
							}
						} else if (position == 1) {
							AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
							builder.setTitle("删除后将不会出现在消息列表中");
							builder.setPositiveButton("删除", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Same status split as the three-item menu, but this menu can
									// be reached with any status.
									if (item.getDeliverStatus() == 3) {
										deleteMsgFromLocal(item);
									} else if (item.getDeliverStatus() == 1) {
										deleteMsgFromLocal(item);
									} else if (item.getDeliverStatus() == 2) {
										//需要从服务器上删除该消息
										deleteMsgFromNet(item);
									} else if (item.getDeliverStatus() == 6
											|| item.getDeliverStatus() == 7) {
										deleteMsgFromLocal(item);
									} else {
										deleteMsgFromNet(item);
									}
									dialog.dismiss();
								}
							});
							builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
							builder.show();
						}
					}
				}).create();
			}
			return true;
		}

	}
	
	/**
	 * Tap handler for the failure icon. It only acts for status 3 under the same config conditions
	 * as the forward menu, and otherwise a tap does nothing.
	 */
	class FailClick implements OnClickListener {
		private Chat item;
		private int failChooseItem;

		public FailClick(final Chat item) {
			this.item = item;
		}

		@Override
		public void onClick(View view) {
			// 显示QQ提示框
			int[] location = new int[2];
			view.getLocationOnScreen(location);
			float OldListY = location[1];
			float OldListX = location[0];
			if ((item.getDeliverStatus() == 3)
					&& Urls.TargetType != ConfigConstant.ClientType_shtvu
					&& Urls.TargetType != ConfigConstant.ClientType_suda
					&& Urls.SendMsg == ConfigConstant.SendMsg_Need) {
				// Menu positions follow addItem order: 0 resend, 1 copy, 2 delete.
				new QQTipView.Builder(ctx, rootCon,
						(int) OldListX + view.getWidth() / 2,
						(int) OldListY - UICommonUtil.dp2px(ctx, 52))
						.addItem(new QQTipItem("重发")).addItem(new QQTipItem("复制"))
						.addItem(new QQTipItem("删除"))
						.setOnItemClickListener(new QQTipView.OnItemClickListener() {
					@Override
					public void dismiss() {
					}
					
					@Override
					public void onItemClick(String text, int position) {
						if (position == 0) {
							// Resend passes the local file path of the message kind: the photo
							// thumb for images, the audio for sound, and the document file for
							// files.
							if (item.getContentType() == 10) { // 图片
								sendMsg(item, item.getChatPhoto().getThumb().getPath());
							} else if (item.getContentType() == 11) { // 语音
								sendMsg(item, item.getChatSound().getAudio().getPath());
							} else if (item.getContentType() == 12) { // 文件
								long length = item.getChatDocument().getFile().getSize();
								String size = SeuUtil.changeBtoKb(length);
								// A file is resent only after the network check passes with its
								// size in KB. checkFail leaves the message unchanged.
								SeuMobileUtil.checkNet(ctx, new SeuMobileUtil.CheckNetListener() {
									@Override
									public void checkFail() {
									}

									@Override
									public void checkDone() {
										sendMsg(item, item.getChatDocument().getFile().getPath());
									}
								}, size);
							} else {
								// Every other content type resends with an empty path, so sendMsg
								// does no file check.
								sendMsg(item, "");
							}
						} else if (position == 1) {
							// 复制到剪贴板
							ClipboardManager clip = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
							if (item.getContentType() == 1 || item.getContentType() == 10) {
								ToastUtil.show("图片不能复制到剪贴板");
								clip.setText("");
							} else if (item.getContentType() == 12) {
								ToastUtil.show("文件不能复制到剪贴板");
								clip.setText("");
							} else if (item.getContentType() == 4
									|| item.getContentType() == 11) { // 语音
								ToastUtil.show("语音不能复制到剪贴板");
								clip.setText("");
							} else if (item.getContentType() == 16) { // 新闻
								ToastUtil.show("新闻不能复制到剪贴板");
								clip.setText("");
							} else if (item.getContentType() == 20) { // 混合消息
								ToastUtil.show("不能复制到剪贴板");
								clip.setText("");
							} else if (item.getContentType() == 13) {
								ToastUtil.show("位置不能复制到剪贴板");
								clip.setText("");
							} else if (item.getContentType() == 14) { // 链接
								ToastUtil.show("链接不能复制到剪贴板");
								clip.setText("");
							} else if (item.getContentType() == 15) { // 视频
								ToastUtil.show("视频不能复制到剪贴板");
								clip.setText("");
							} else {
								String content = item.getContent();
								content = content.replaceAll("<at.*?uid.*?uxid.*?name.*?/>", " ");
								clip.setText(content);
							}
						} else if (position == 2) {
							AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
							builder.setTitle("删除后将不会出现在消息列表中");
							// A failed message is only removed locally, with no server request.
							builder.setPositiveButton("删除", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// 直接从数据库中删除消息
									deleteMsgFromLocal(item);
									dialog.dismiss();
								}
							});
							builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
							builder.show();
						}
					}
				}).create();
			}
		}
	}

}
