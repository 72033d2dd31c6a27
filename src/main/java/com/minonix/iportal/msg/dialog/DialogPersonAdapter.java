/*
 * Shows a conversation's Chat records as list rows of four kinds, and handles the taps and long
 * presses on them. getItemViewType sorts each chat into a kind. getView inflates or reuses the
 * matching row, keeps its subviews in a PersonViewHolder stored as the view tag, then fills in the
 * time header, avatar, bubble, send state and content (through showByContentType) and the tap
 * action (through openChat). Long presses and the failed-send icon open a floating menu to copy,
 * forward, resend or delete; deletes change the database, the list shared with the caller and the
 * event bus. Opening an unread app-style message sends a read command over XMPP and marks the chat
 * read in the database.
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
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.R;
import com.minonix.iportal.app.HtmlAppActivity;
import com.minonix.iportal.app.contact.ContactSomeOneDetailActivity;
import com.minonix.iportal.broadcast.Command;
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
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.util.ChatOperationUtil;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.LinkMovementClickMethod;
import com.minonix.iportal.util.MessageSaveUtil;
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

/**
 * Row kinds: 0 is an accepted friend-verify system notice, 1 is a news or mix card drawn without a
 * bubble, 3 is an app message card with a read or unread look, and 2 is any other bubble message.
 * One holder class serves all four kinds, so each kind fills only the holder fields its own layout
 * has, and the rest stay null.
 */
@SuppressLint("UseSparseArrays")
public class DialogPersonAdapter extends BaseAdapter {
	/**
	 * Avatar lookups keyed by the numeric user id from a "u:" chatter address. The constructor
	 * replaces this map with the caller's map, so what the caller puts in it shows up in later
	 * binds.
	 */
	private Map<Long, ShowHeadResult> map = new HashMap<Long, ShowHeadResult>();
	/**
	 * The caller's own list, not a copy: getCount and getItem read it, and deleteMsgFromLocal
	 * removes items from it in place, so the caller sees those removals too.
	 */
	private List<Chat> chatList;
	private SherlockFragmentActivity ctx;
	/**
	 * Turns smiley codes in text content into displayable text; only the plain-text branch of
	 * showByContentType uses it.
	 */
	private SmileyParser parser;
	private LayoutInflater mInflater;
	/**
	 * Avatar options: the placeholder drawable shows while the image loads and when it fails, and
	 * results are cached in memory and on disk.
	 */
	private DisplayImageOptions options;
	/**
	 * Photo options have no placeholder, so a photo bubble stays empty until its image arrives.
	 */
	private DisplayImageOptions photoOptions;

	/**
	 * The parent that each QQTipView popup menu is built against; the long-press and fail menus
	 * pass it with screen coordinates.
	 */
	private ViewGroup rootCon;

	/**
	 * The list and the map are kept as given, not copied. rootCon must be a container that can
	 * host the popup menus opened from rows.
	 */
	public DialogPersonAdapter(SherlockFragmentActivity _ctx, List<Chat> _list,
			Map<Long, ShowHeadResult> _map, ViewGroup rootCon) {
		ctx = _ctx;
		chatList = _list;
		// Overwrites the empty map made at the field, so only the caller's map is read from here
		// on.
		map = _map;
		parser = new SmileyParser(_ctx);
		mInflater = LayoutInflater.from(ctx);

		// Both option sets are built once and reused for every row, which avoids building them
		// again on each scroll.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.nologon_my) // 设置图片在下载期间显示的图片
				.showImageOnFail(R.drawable.nologon_my) // 设置图片加载/解码过程中错误时候显示的图片
				.cacheInMemory(true) // 设置下载的图片是否缓存在内存中
				.cacheOnDisk(true)
				.displayer(new SimpleBitmapDisplayer())
				.build();

		// Content pictures get no loading or failure image, unlike avatars.
		photoOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true) // 设置下载的图片是否缓存在内存中
				.cacheOnDisk(true)
				.displayer(new SimpleBitmapDisplayer())
				.build();

		this.rootCon = rootCon;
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
		// The position is used as the id, so ids shift whenever deleteMsgFromLocal removes a chat
		// ahead of a row.
		return position;
	}

	/**
	 * The tests run in order and the first match wins. For example, a content type 20 chat whose
	 * unread style is "app" returns 3 even when its decoration has no bubble, because that test
	 * comes before the type-1 mix test. A message type 0 chat must carry a non-null sys subtype,
	 * and a friend-verify one a non-null command, or the equals calls throw.
	 */
	@Override
	public int getItemViewType(int position) {
		Chat chat = (Chat) getItem(position);
		if ((chat.getMessageType() == 0)
				&& (chat.getImSysSubtype().equals("im_friendVerify"))
				&& (chat.getImFriendVerifyCommand()
						.equals("agree"))) {
			// Only the "agree" command of a friend-verify notice gets this row; any other message
			// type 0 chat falls through to the later tests.
			return 0;
		} else if ((chat.getContentType() == 16)
				&& (chat.getChatNews().getBubble() == 0)) {
			// A news chat with bubble value 0 is drawn as a bubble-less card; any other bubble
			// value goes to the normal bubble row (2).
			return 1;
		} else if ((chat.getContentType() == 20)
				&& (chat.getImUnReadStyle().equals("app"))) {
			// App-style mix messages get the component row, which shows read or unread state and
			// marks the chat read on tap.
			return 3;
		} else if (chat.getContentType() == 20 && chat.getChatMix() != null
				&& chat.getChatMix().getDecoration() != null
				&& !chat.getChatMix().getDecoration().isBubble()) {
			// A mix whose decoration says no bubble shares the card layout with bubble-less news.
			return 1;
		} else {
			// Everything else, incoming or outgoing of any content type, uses the normal bubble
			// layout, and showByContentType picks the inner view.
			return 2;
		}
	}

	/**
	 * Must match the number of distinct values getItemViewType can return (0 to 3), so ListView
	 * hands back only a convertView of the same kind.
	 */
	@Override
	public int getViewTypeCount() {
		return 4;
	}

	/**
	 * A recycled convertView always carries its holder in the tag set at the end of this method.
	 * Because the list only recycles rows of the same kind, the cast and the holder fields match
	 * the layout. Each branch must reset every visibility and listener it depends on, since the
	 * row may still show another chat's state.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final PersonViewHolder holder;
		final Chat item = (Chat) getItem(position);
		View view = null;

		// One listener per bind, holding this position and chat, so a long press acts on the chat
		// the row shows now and not on one it showed before.
		MsgOnLongClickListener onlongLis = new MsgOnLongClickListener(position,
				item);
		// getItemViewType runs again for each comparison; the result depends only on the chat, so
		// it is the same each time.
		if (getItemViewType(position) == 0) {
			if (convertView != null) {
				view = convertView;
				holder = (PersonViewHolder) view.getTag();
			} else {
				holder = new PersonViewHolder();
				view = mInflater
						.inflate(R.layout.item_dialog_text, parent, false);
				holder.timeLayout = (LinearLayout) view
						.findViewById(R.id.msg_system_time_layout);
				holder.timeView = (TextView) view
						.findViewById(R.id.msg_system_time);
				holder.refusedTipTextView = (TextView) view
						.findViewById(R.id.msg_system_accept);
			}
			// Friend-verify rows never show the time header. No other field of this layout is
			// bound here.
			holder.timeLayout.setVisibility(View.GONE);
		} else if (getItemViewType(position) == 1) {
			if (convertView != null) {
				view = convertView;
				holder = (PersonViewHolder) view.getTag();
			} else {
				holder = new PersonViewHolder();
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
			// The timestamp is epoch milliseconds, turned into a Date for the formatter.
			Date date = new Date();
			date.setTime(item.getTimeStamp());
			holder.timeView.setText(DateUtil.getDateStr2(date));

			// Only content types 16 and 20 can reach this kind (see getItemViewType), so one of
			// the two cards is always shown and the other hidden.
			if (item.getContentType() == 16) {
				holder.itemNewsLayout.setVisibility(View.VISIBLE);
				holder.itemMixLayout.setVisibility(View.GONE);

				holder.itemNewsLayout.setChatData(item, false);
			} else if (item.getContentType() == 20) {
				holder.itemNewsLayout.setVisibility(View.GONE);
				holder.itemMixLayout.setVisibility(View.VISIBLE);

				holder.itemMixLayout.setMixText(item.getChatMix());
			}
		} else if (getItemViewType(position) == 3) {
			if (convertView != null) {
				view = convertView;
				holder = (PersonViewHolder) view.getTag();
			} else {
				holder = new PersonViewHolder();
				view = mInflater.inflate(R.layout.item_dialog_msg_component,
						parent, false);
				holder.timeLayout = (LinearLayout) view
						.findViewById(R.id.msg_compon_time_layout);
				holder.timeView = (TextView) view
						.findViewById(R.id.msg_compon_time);
				holder.contentLayout = (LinearLayout) view
						.findViewById(R.id.msg_compon_layout);
				holder.headView = (ImageView) view
						.findViewById(R.id.msg_compon_bg);
				holder.itemMixLayout = (ItemDialogMixLayout) view
						.findViewById(R.id.msg_compon_content);
				holder.footView = (ImageView) view
						.findViewById(R.id.msg_compon_unread);
			}
			Date date = new Date();
			date.setTime(item.getTimeStamp());
			holder.timeView.setText(DateUtil.getDateStr2(date));
			// The first row always shows its time. Later rows compare their timestamp with the row
			// above to decide whether a new time header is needed.
			if (position == 0) {
				holder.timeLayout.setVisibility(View.VISIBLE);
			} else {
				long currentTime = item.getTimeStamp();
				long lastTime = ((Chat) getItem(position - 1)).getTimeStamp();
				// Only "b:" chatters get the time rule here. With the teacher setting on, a gap of
				// more than 10 minutes shows the header (for example 10:00 then 10:12 shows it,
				// 10:00 then 10:08 hides it). Otherwise the header shows only when isInOneDay says
				// the two stamps are not within one day.
				if (item.getChatterId().startsWith("b:")) {
					if (Urls.NanWaiTeacher == ConfigConstant.NanWaiTeacher_Yes) {

						if (!DateUtil
								.isInMinutes(lastTime, currentTime, 10)) {
							holder.timeLayout.setVisibility(View.VISIBLE);
						} else {
							holder.timeLayout.setVisibility(View.GONE);
						}
					} else {
						if (!DateUtil.isInOneDay(lastTime, currentTime)) {
							holder.timeLayout.setVisibility(View.VISIBLE);
						} else {
							holder.timeLayout.setVisibility(View.GONE);
						}
					}
				}
			}

			// isDeal marks a chat already read: read cards hide the unread marker and use the read
			// colour, unread ones show the marker with a colour chosen by the client type.
			if (item.isDeal()) {
				holder.footView.setVisibility(View.GONE);
				holder.headView.setBackgroundColor(ctx.getResources().getColor(
						R.color.dialog_msg_com_read));
			} else {
				holder.footView.setVisibility(View.VISIBLE);
				 if(Urls.TargetType == ConfigConstant.ClientType_zyful){
					holder.headView.setBackgroundColor(ctx.getResources().getColor(
							R.color.dialog_msg_comz_zyful_unread)); 
				}else{
				holder.headView.setBackgroundColor(ctx.getResources().getColor(
						R.color.dialog_msg_com_unread));
				}
			}
			holder.itemMixLayout.setVisibility(View.VISIBLE);

			holder.itemMixLayout.setMixText(item.getChatMix());

			// Component cards get the long-press menu on the whole card, and openChat with
			// needDeal true, so opening the card also marks it read.
			holder.contentLayout.setOnLongClickListener(onlongLis);
			openChat(item, holder, true);
		} else {
			if (convertView != null) {
				view = convertView;
				holder = (PersonViewHolder) view.getTag();
			} else {
				holder = new PersonViewHolder();
				view = mInflater.inflate(R.layout.item_dialog_normal, parent,
						false);
				holder.timeLayout = (LinearLayout) view
						.findViewById(R.id.msg_dialog_time_layout);
				holder.timeView = (TextView) view.findViewById(R.id.msg_dialog_time);
				holder.headView = (ImageView) view.findViewById(R.id.msg_dialog_other);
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
				// 留白
				holder.blankView = view.findViewById(R.id.chat_blank_view);
				holder.contentLayout = (LinearLayout) view
						.findViewById(R.id.dialog_content_view);
				holder.progressBar = (ProgressBar) view
						.findViewById(R.id.chat_progress_bar);
				holder.sendFail = (ImageView) view
						.findViewById(R.id.chat_send_fail);

				holder.refusedTipTextView = (TextView) view
						.findViewById(R.id.msg_refused_tip);
				
				holder.nameView = (TextView) view.findViewById(R.id.msg_dialog_detail_other_name);
			}

			// Same time-header rule as the component rows, with an extra case for "u:" chatters: a
			// gap within fifteen minutes hides the header. For "b:" chatters the same-day test is
			// isInSameDay rather than isInOneDay.
			Date date = new Date();
			date.setTime(item.getTimeStamp());
			holder.timeView.setText(DateUtil.getDateStr2(date));
			if (position == 0) {
				holder.timeLayout.setVisibility(View.VISIBLE);
			} else {
				long currentTime = item.getTimeStamp();
				long lastTime = ((Chat) getItem(position - 1)).getTimeStamp();
				if (item.getChatterId().startsWith("u:")) {
					if (DateUtil.isInFifteenMinutes(lastTime, currentTime)) {
						holder.timeLayout.setVisibility(View.GONE);
					} else {
						holder.timeLayout.setVisibility(View.VISIBLE);
					}
				} else if (item.getChatterId().startsWith("b:")) {
					if (Urls.NanWaiTeacher == ConfigConstant.NanWaiTeacher_Yes) {

						if (!DateUtil
								.isInMinutes(lastTime, currentTime, 10)) {
							holder.timeLayout.setVisibility(View.VISIBLE);
						} else {
							holder.timeLayout.setVisibility(View.GONE);
						}
					} else {
						if (!DateUtil.isInSameDay(lastTime, currentTime)) {
							holder.timeLayout.setVisibility(View.VISIBLE);
						} else {
							holder.timeLayout.setVisibility(View.GONE);
						}
					}
				}
			}

			// inOut 1 is an outgoing message: own avatar on the right (footView), send-state area
			// visible, no other-side avatar or name, and no blank filler.
			if (item.getInOut() == 1) {
				holder.nameView.setVisibility(View.GONE);
				holder.headView.setVisibility(View.GONE);
				holder.footView.setVisibility(View.VISIBLE);
				holder.stateLayout.setVisibility(View.VISIBLE);

				holder.blankView.setVisibility(View.GONE);
				
				// A mix with a non-empty bubble colour picks a drawable by name: colour "blue"
				// would look up my_dialog_bg_blue in the package named by SeuUtil.SUDY_TAG. If no
				// such drawable exists, getIdentifier returns 0, and setBackgroundResource(0)
				// leaves the bubble with no background.
				if ((item.getContentType() == 20) && (item.getChatMix() != null)
						&& (item.getChatMix().getDecoration() != null)
						&& (item.getChatMix().getDecoration().getBubbleColor() != null)
						&& (item.getChatMix().getDecoration().getBubbleColor().length() > 0)) {

				int sid = ctx.getResources().getIdentifier(
						"my_dialog_bg_" + item.getChatMix().getDecoration().getBubbleColor(),
						"drawable", SeuUtil.SUDY_TAG);
				holder.contentLayout.setBackgroundResource(sid);
				} else {
				holder.contentLayout
						.setBackgroundResource(R.drawable.my_dialog_bg);
				}

				// Tapping your own avatar opens your profile page, which one depending on the
				// client type, and hides the keyboard first.
				holder.footView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SoftInputUtil.hideSoftInput(v);
						if(Urls.TargetType==ConfigConstant.ClientType_shtvu){
						Intent intent = new Intent(ctx,ShtvuUserDetailActivity.class);
						ctx.startActivity(intent);
						}else{
						Intent intent = new Intent(ctx, UserDetailActivity.class);
						ctx.startActivity(intent);
						}

					}
				});

				// 设置用户的头像
				User user = SeuMobileUtil.getCurrentUser();
				// With no logged-in user the row is still bound, without the own avatar.
				if (user != null) {
					ShowHeadUtil.getInstance(ctx).showContactListHead(user,
							holder.footView);
				}

				// Right gravity moves the whole bubble block to the sender's side.
				holder.layout.setGravity(Gravity.RIGHT);

				// Delivery status drives the state area: 1 shows the progress spinner, 3 shows the
				// fail icon with the resend menu, 6 and 7 show a refused-message tip with
				// different text, and any other value (for example 2) shows none of the three.
				if (item.getDeliverStatus() == 1) {
					holder.refusedTipTextView.setVisibility(View.GONE);

					holder.progressBar.setVisibility(View.VISIBLE);
					holder.sendFail.setVisibility(View.GONE);
				} else {
					// A new FailClick is set on every bind, so the menu always acts on the chat
					// this row shows now.
					if (item.getDeliverStatus() == 3) {
						holder.refusedTipTextView.setVisibility(View.GONE);

						holder.progressBar.setVisibility(View.GONE);
						holder.sendFail.setVisibility(View.VISIBLE);
						holder.sendFail.setOnClickListener(new FailClick(item));
					} else if (item.getDeliverStatus() == 6) {
						// Status 6 and 7 differ only in the tip string shown.
						holder.progressBar.setVisibility(View.GONE);
						holder.sendFail.setVisibility(View.GONE);
						holder.refusedTipTextView.setVisibility(View.VISIBLE);
						holder.refusedTipTextView.setText(ctx.getResources()
								.getString(R.string.msg_unrecive));
					} else if (item.getDeliverStatus() == 7) {
						holder.progressBar.setVisibility(View.GONE);
						holder.sendFail.setVisibility(View.GONE);
						holder.refusedTipTextView.setVisibility(View.VISIBLE);
						holder.refusedTipTextView
								.setText(ctx
										.getResources()
										.getString(R.string.msg_unrecive_not_found));
					} else {
						// All three indicators are hidden for other statuses, so a recycled row
						// does not keep a spinner or tip from an earlier chat.
						holder.refusedTipTextView.setVisibility(View.GONE);
						holder.progressBar.setVisibility(View.GONE);
						holder.sendFail.setVisibility(View.GONE);
					}
				}

				// 我自己的信息
			} else {
				// Incoming message: the name stays hidden even though its text is set, the avatar
				// shows on the left, and the send-state area is hidden.
				holder.nameView.setVisibility(View.GONE);
				
				holder.nameView.setText(item.getChatterName());
				holder.refusedTipTextView.setVisibility(View.GONE);
				holder.headView.setVisibility(View.VISIBLE);
				holder.footView.setVisibility(View.GONE);
				holder.stateLayout.setVisibility(View.GONE);
				holder.blankView.setVisibility(View.VISIBLE);
				
				// Same bubble-colour lookup as for outgoing rows, with the other_dialog_bg_
				// prefix.
				if ((item.getContentType() == 20) && (item.getChatMix() != null)
						&& (item.getChatMix().getDecoration() != null)
						&& (item.getChatMix().getDecoration().getBubbleColor() != null)
						&& (item.getChatMix().getDecoration().getBubbleColor().length() > 0)) {
					
					int sid = ctx.getResources().getIdentifier(
							"other_dialog_bg_" + item.getChatMix().getDecoration().getBubbleColor(),
							"drawable", SeuUtil.SUDY_TAG);
					holder.contentLayout.setBackgroundResource(sid);
				} else {
					holder.contentLayout
							.setBackgroundResource(R.drawable.other_dialog_bg);
				}

				// The chatter id is a protocol:path address such as "u:8776". Only the "u"
				// protocol gets a user avatar and a profile tap. Everything else gets a box icon.
				Address address = new Address(item.getChatterId());
				if (address.getProtocol().equals("u")) {// u:8776
					holder.headView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// If the chatter is the current owner, tapping opens your own profile;
							// otherwise it opens the contact detail page with the chatter's name
							// and numeric id. Long.parseLong throws if the path is not a number.
							if (item.getMyId().equals(item.getChatterId())) {
								SoftInputUtil.hideSoftInput(v);
								if(Urls.TargetType==ConfigConstant.ClientType_shtvu){
								Intent intent = new Intent(ctx, ShtvuUserDetailActivity.class);
								ctx.startActivity(intent);
								}else{
								Intent intent = new Intent(ctx,UserDetailActivity.class);
								ctx.startActivity(intent);
								}

							} else {
								SoftInputUtil.hideSoftInput(v);
								Intent intent = new Intent(ctx ,ContactSomeOneDetailActivity.class);
								intent.putExtra("fromType","user");
								intent.putExtra("fromActivity","DialogNewActivity");
								intent.putExtra("haveSearchIcon",false);
								intent.putExtra("userName",item.getChatterName());
								// The "user" extra is a long taken from the address path, for
								// example 8776 for "u:8776".
								intent.putExtra("user",Long.parseLong(new Address(item.getChatterId()).getPath()));
								ctx.startActivity(intent);
							}
						}

					});
					// 设置用户的头像
					long userId = Long
							.parseLong(new Address(item.getChatterId())
									.getPath());
					// map.get can return null for a user not yet looked up; showListHead receives
					// the id as well, so it has what it needs to show that user.
					ShowHeadUtil.getInstance(ctx).showListHead(
							map.get(userId), holder.headView, userId);
				} else {
					// 系统
					if (item.getChatterId().equals("b:0")) {
						ImageUtil.showNetWorkRoundImage(
								"drawable://" + R.drawable.im_laoshi_default,
								holder.headView, options);
					} else {
						// Other box chatters load an icon from the message box URL, with the
						// address path as boxId, for example boxId=12 for "b:12".
						String url = Urls.GET_MESSAGE_BOX_URL + "?type="
								+ "icon" + "&boxId=" + address.getPath();
						ImageUtil.showNetWorkRoundImage(url, holder.headView, options);

					}
				}

				// Left gravity keeps incoming bubbles on the other side from outgoing ones.
				holder.layout.setGravity(Gravity.LEFT);

				// Incoming rows never show send progress or failure, so both are hidden for
				// recycled rows.
				holder.progressBar.setVisibility(View.GONE);
				holder.sendFail.setVisibility(View.GONE);
			}

			// Content is bound after the sender part because showByContentType may replace the
			// long-press listener on the text view and the content layout.
			showByContentType(item, holder, onlongLis);
			openChat(item, holder, false);
		}
		// Friend-verify rows have no mix layout, so the field is null there and the id is skipped.
		if (holder.itemMixLayout != null) {
			holder.itemMixLayout.setMsgId(item.getId());
		}
		// The tag is set again on every bind; for a recycled row it is the same holder it already
		// had.
		view.setTag(holder);
		return view;
	}

	/**
	 * Shows exactly one content view and hides the others for the bubble row. Every branch has to
	 * set all nine views, because a recycled row may still show a different kind. Content types:
	 * 10 image, 11 sound, 12 file, 16 news, 20 mix, 13 position, 14 link, 15 video; any other
	 * value is treated as text.
	 */
	private void showByContentType(final Chat item, PersonViewHolder holder,
			View.OnLongClickListener onlongLis) {
		// Image bubbles use photoOptions, so no placeholder shows while loading. The chat id is
		// passed along with the target view.
		if (item.getContentType() == 10) {
			holder.dialogTextView.setVisibility(View.GONE);
			holder.itemSoundLayout.setVisibility(View.GONE);
			holder.itemFileLayout.setVisibility(View.GONE);
			holder.itemNewsLayout.setVisibility(View.GONE);
			holder.itemMixLayout.setVisibility(View.GONE);
			holder.imageLayout.setVisibility(View.VISIBLE);

			holder.itemPositionLayout.setVisibility(View.GONE);
			holder.itemLinkLayout.setVisibility(View.GONE);
			holder.itemVideoLayout.setVisibility(View.GONE);

			holder.contentLayout.setOnLongClickListener(onlongLis);

			item.getChatPhoto()
					.showImage(holder.dialogImageView, ctx, photoOptions, item.getId());

		} else if (item.getContentType() == 11) {
			// Sound data is bound before the visibility changes. The long press for sound is set
			// on the sound layout at the end of the method, not on the content layout.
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
		} else if (item.getContentType() == 12) {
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
		} else if (item.getContentType() == 16) {

			holder.dialogTextView.setVisibility(View.GONE);
			holder.imageLayout.setVisibility(View.GONE);
			holder.itemSoundLayout.setVisibility(View.GONE);
			holder.itemFileLayout.setVisibility(View.GONE);
			holder.itemNewsLayout.setVisibility(View.VISIBLE);
			// True here and false in the card row (kind 1) tells the news view which of its two
			// styles to use.
			holder.itemNewsLayout.setChatData(item, true);
			holder.contentLayout.setOnLongClickListener(onlongLis);
			holder.itemMixLayout.setVisibility(View.GONE);

			holder.itemPositionLayout.setVisibility(View.GONE);
			holder.itemLinkLayout.setVisibility(View.GONE);
			holder.itemVideoLayout.setVisibility(View.GONE);
		} else if (item.getContentType() == 20) {

			holder.dialogTextView.setVisibility(View.GONE);
			holder.imageLayout.setVisibility(View.GONE);
			holder.itemSoundLayout.setVisibility(View.GONE);
			holder.itemFileLayout.setVisibility(View.GONE);
			holder.itemNewsLayout.setVisibility(View.GONE);
			holder.itemMixLayout.setVisibility(View.VISIBLE);

			holder.itemMixLayout.setMixText(item.getChatMix());

			holder.contentLayout.setOnLongClickListener(onlongLis);

			holder.itemPositionLayout.setVisibility(View.GONE);
			holder.itemLinkLayout.setVisibility(View.GONE);
			holder.itemVideoLayout.setVisibility(View.GONE);
		} else if (item.getContentType() == 13) {

			holder.dialogTextView.setVisibility(View.GONE);
			holder.imageLayout.setVisibility(View.GONE);
			holder.itemSoundLayout.setVisibility(View.GONE);
			holder.itemFileLayout.setVisibility(View.GONE);
			holder.itemNewsLayout.setVisibility(View.GONE);
			holder.itemMixLayout.setVisibility(View.GONE);

			holder.itemLinkLayout.setVisibility(View.GONE);

			holder.itemPositionLayout.setVisibility(View.VISIBLE);
			holder.itemPositionLayout.setChatData(item);

			holder.itemVideoLayout.setVisibility(View.GONE);

			holder.contentLayout.setOnLongClickListener(onlongLis);
		} else if (item.getContentType() == 14) {

			holder.dialogTextView.setVisibility(View.GONE);
			holder.imageLayout.setVisibility(View.GONE);
			holder.itemSoundLayout.setVisibility(View.GONE);
			holder.itemFileLayout.setVisibility(View.GONE);
			holder.itemNewsLayout.setVisibility(View.GONE);
			holder.itemMixLayout.setVisibility(View.GONE);
			holder.itemPositionLayout.setVisibility(View.GONE);
			holder.itemLinkLayout.setVisibility(View.VISIBLE);
			holder.itemLinkLayout.setChatData(item);

			holder.itemVideoLayout.setVisibility(View.GONE);

			holder.contentLayout.setOnLongClickListener(onlongLis);
		} else if (item.getContentType() == 15) {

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

			holder.dialogTextView.setVisibility(View.VISIBLE);

			holder.itemPositionLayout.setVisibility(View.GONE);
			holder.itemLinkLayout.setVisibility(View.GONE);
			holder.itemVideoLayout.setVisibility(View.GONE);

			// Text path. For content longer than one character, links inside the parsed text are
			// rebuilt. A one-character message skips that and only gets the padding below.
			String content = item.getContent();
			if (content.length() > 1) {
				// If the parsed text has one character or less, four spaces are put in front, for
				// example "好" becomes "    好", so a tiny bubble is not too narrow. replace is
				// called again for whichever value is used.
				holder.dialogTextView
						.setText(parser.replace(content, false).length() > 1 ? parser
								.replace(content, false) : "    "
								+ parser.replace(content, false));
				holder.contentLayout.setOnLongClickListener(onlongLis);
				// 添加超链接
				if (holder.dialogTextView.getText() instanceof Spannable) {
					// hasLink is false when the chat's link URL is null, empty or the literal text
					// "null". It is passed to each MyURLSpan below.
					boolean hasLink = true;
					if (item.getImLinkUrl() == null
							|| item.getImLinkUrl().equals("")
							|| item.getImLinkUrl().equals("null"))
						hasLink = false;
					int end = holder.dialogTextView.getText().length();
					Spannable sp = (Spannable) holder.dialogTextView.getText();
					// Span positions are read from the original Spannable, while the replacements
					// go into a copy, so removing spans from the copy cannot change the positions
					// still being read.
					URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
					SpannableStringBuilder style = new SpannableStringBuilder(holder.dialogTextView.getText());
					for (URLSpan url : urls) {
						style.removeSpan(url);
						// Every standard URLSpan is swapped for a MyURLSpan at the same range, for
						// example a link found at chars 4 to 20 keeps chars 4 to 20.
						MyURLSpan myURLSpan = new MyURLSpan(ctx, url.getURL(), hasLink);
						style.setSpan(myURLSpan, sp.getSpanStart(url),
								sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
					} 
					holder.dialogTextView.setText(style);
					// A movement method is needed for the spans to get clicks at all. The text
					// view then takes its own touches, so it is also given the long-press listener
					// here.
					holder.dialogTextView.setMovementMethod(LinkMovementClickMethod.getInstance());
					holder.dialogTextView.setOnLongClickListener(onlongLis);
				}
			} else {
				// Same padding rule as above, for content of one character or less, with no link
				// handling.
				holder.dialogTextView
						.setText(parser.replace(content, false).length() > 1 ? parser
								.replace(content, false) : "    "
								+ parser.replace(content, false));
				holder.contentLayout.setOnLongClickListener(onlongLis);
			}

		}

		// Set for every content type, so a long press on a sound bubble also opens the menu.
		holder.itemSoundLayout.setOnLongClickListener(onlongLis);
	}

	/**
	 * Sets the tap action on the content layout. needDeal is true only for component rows (kind
	 * 3): there the tap first marks the chat read through dealChatFromNet, while bubble rows pass
	 * false and never mark read from here. App messages (message type 3) open their link or the
	 * app message page; "u:" chatters open a viewer chosen by content type.
	 */
	private void openChat(final Chat item, PersonViewHolder holder,
			final boolean needDeal) {
		// A recycled row may still hold the listener of the chat it showed before; rows that set
		// none below open nothing.
		holder.contentLayout.setOnClickListener(null);
		if (item.getMessageType() == 3) { // 应用
			// An app message with a usable link opens it in the in-app web page; one with no link
			// but a "b:" chatter is opened through ChatOperationUtil instead.
			if (item.getImLinkUrl() != null
					&& !item.getImLinkUrl().equals("")
					&& !item.getImLinkUrl().equals("null")) {
				holder.contentLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (needDeal) {
							dealChatFromNet(item);
						}
						String url = item.getImLinkUrl();
						User user = SeuMobileUtil.getCurrentUser();
						// The query appended to the link carries this chat's id, the current
						// user's id and uxid (empty when no one is logged in), an empty recvBoxId,
						// and the ucp_sendMsgId attribute of the chat.
						String urlParam = "iportal.im.imid="
								+ item.getId()
								+ "&iportal.im.recvUid="
								+ (user == null ? "" : user.getId())
								+ "&iportal.im.recvUxid="
								+ (user == null ? "" : user.getUxid())
								+ "&iportal.im.recvBoxId="
								+ "&ucp_sendMsgId"
								+ "="
								+ item
										.getImAttrbutes("ucp_sendMsgId");
						// The separator depends on whether the link already has a query: "a/b"
						// becomes "a/b?iportal.im.imid=…", while "a/b?x=1" becomes
						// "a/b?x=1&iportal.im.imid=…".
						if (url.indexOf("?") != -1) {
							url += "&" + urlParam;
						} else {
							url += "?" + urlParam;
						}
						Intent intent = new Intent(ctx,
								HtmlAppActivity.class);
						intent.putExtra("appUrl", url);
						ctx.startActivity(intent);
					}
				});
			} else if (item.getChatterId().startsWith("b:")) {// 应用消息
				// The "b:0" system chatter gets no click handler.
				if (!item.getChatterId().equals("b:0")) {
					holder.contentLayout
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (needDeal) {
										dealChatFromNet(item);
									}

									ChatOperationUtil.openAppMsg(ctx, item);
								}
							});
				}
			}
		} else if (item.getChatterId().startsWith("u:")) {
			// Content types 1 and 10 both open the picture viewer for this chat id. The request
			// code 3004 lets the activity tell this result apart in onActivityResult.
			if (item.getContentType() == 1 || item.getContentType() == 10) { // 图片消息
				holder.contentLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SoftInputUtil.hideSoftInput(v);

						Intent intent = new Intent(ctx,
								DialogPictureActivity.class);
						intent.putExtra("chatId", item.getId());
						intent.putExtra("type", "1");
						ctx.startActivityForResult(intent,
								3004);
					}
				});
			} else if (item.getContentType() == 12) {
				holder.contentLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// getCurrentFocus can be null when no view has focus, and the keyboard is
						// hidden only when there is a focused window token to pass.
						if(ctx.getCurrentFocus() != null){
							InputMethodManager imm = (InputMethodManager)ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(ctx.getCurrentFocus().getWindowToken(), 0);
						}
						Intent intent = new Intent(ctx,
								DialogFileDetailActivity.class);
						intent.putExtra("chatId", item.getId());
						intent.putExtra("doc", item.getChatDocument());
						// The file viewer gets the document object as well as the chat id, and
						// reports back under request code 3031.
						ctx.startActivityForResult(intent,
								3031);
					}
				});
			} else if (item.getContentType() == 13) {
				holder.contentLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(ctx.getCurrentFocus() != null){
							InputMethodManager imm = (InputMethodManager)ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(ctx.getCurrentFocus().getWindowToken(), 0);
						}
						Intent intent = new Intent(ctx,
								DialogMapDetailActivity.class);
						intent.putExtra("chatId", item.getId());
						ctx.startActivity(intent);
					}
				});
			} else if (item.getContentType() == 14) {
				holder.contentLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(ctx.getCurrentFocus() != null){
							InputMethodManager imm = (InputMethodManager)ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(ctx.getCurrentFocus().getWindowToken(), 0);
						}
						Intent intent = new Intent(ctx,
								HtmlAppActivity.class);
						intent.putExtra("appUrl", item.getChatLink().getHref());
						String appName = item.getChatLink().getTitle();
						// When the link has no title, the href is used as the page name.
						if (appName == null || appName.length() == 0) {
							appName = item.getChatLink().getHref();
						}
						intent.putExtra("appName", appName);
						ctx.startActivity(intent);
					}
				});
			} else {
				// A do-nothing listener still replaces any listener left from before for other
				// "u:" content types.
				holder.contentLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// user不需要处理
					}
				});
			}
		} else {
			// Other chatters (not "u:" and not message type 3): a tap only marks the chat read,
			// and only when needDeal is set.
			holder.contentLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (needDeal) {
						dealChatFromNet(item);
					}
				}
			});
		}
	}

	/**
	 * Long-press handler for one chat. The menu it builds depends on delivery status and client
	 * settings, so the same menu position can mean different actions: delete is item 2 in the
	 * three-item menu but item 1 in the two-item one.
	 */
	class MsgOnLongClickListener implements View.OnLongClickListener {
		private Chat item;
		private int position;
		private int chooseItem;

		public MsgOnLongClickListener(int position, Chat item) {
			this.item = item;
			this.position = position;
		}

		/**
		 * Returning true consumes the long press, so the row's tap listener does not also fire.
		 */
		@Override
		public boolean onLongClick(View view) {
			int[] location = new int[2];
			// The popup is anchored at the screen point above the pressed view's horizontal
			// centre: a view at x=100 that is 200 wide gives x=200, and y is the view's top edge.
			view.getLocationOnScreen(location);
			float OldListY = location[1];
			float OldListX = location[0];

			Log.e("", "OldListY:" + OldListY);

			// Forward is offered only for delivered chats (status 2), and only when the client is
			// neither shtvu nor suda and the send-message setting is on. In every other case the
			// menu has copy and delete only.
			if (item.getDeliverStatus() == 2 && Urls.TargetType!=ConfigConstant.ClientType_shtvu && Urls.TargetType!=ConfigConstant.ClientType_suda && Urls.SendMsg == ConfigConstant.SendMsg_Need) {
				new QQTipView.Builder(ctx, rootCon, (int) OldListX
						+ view.getWidth() / 2, (int) OldListY)
						.addItem(new QQTipItem("复制"))
						.addItem(new QQTipItem("转发"))
						.addItem(new QQTipItem("删除"))
						.setOnItemClickListener(
								new QQTipView.OnItemClickListener() {

									@Override
									public void onItemClick(String title,
											int position) {
										
										
										
										// The inner position is the chosen menu index; it shadows
										// the listener's row position field.
										if (position == 0) {
											ClipboardManager clip = (ClipboardManager) ctx
													.getSystemService(Context.CLIPBOARD_SERVICE);

											// Copy works only for text. Every other content type
											// shows a toast and clears the clipboard, so the
											// clipboard never keeps older content. The same check
											// is repeated in the two-item menu and in FailClick.
											if (item.getContentType() == 10
													|| item.getContentType() == 1) {
												ToastUtil.show("图片不能复制到剪贴板");
												clip.setText("");
											} else if (item.getContentType() == 11
													|| item.getContentType() == 4) {
												ToastUtil.show("语音不能复制到剪贴板");
												clip.setText("");
											} else if (item.getContentType() == 12) {
												ToastUtil.show("文件不能复制到剪贴板");
												clip.setText("");
											} else if (item.getContentType() == 16) {
												ToastUtil.show("新闻不能复制到剪贴板");
												clip.setText("");
											} else if (item.getContentType() == 20) {
												ToastUtil.show("不能复制到剪贴板");
												clip.setText("");
											} else if (item.getContentType() == 13) {
												ToastUtil.show("位置不能复制到剪贴板");
												clip.setText("");
											} else if (item.getContentType() == 14) {
												ToastUtil.show("链接不能复制到剪贴板");
												clip.setText("");
											} else if (item.getContentType() == 15) {
												ToastUtil.show("视频不能复制到剪贴板");
												clip.setText("");
											} else {
												// Mention tags are swapped for a space before
												// copying: "hi <at uid=1 uxid=2 name=x/>" becomes
												// "hi  ". The lazy pattern stops each match at the
												// first "/>".
												String content = item
														.getContent()
														.replaceAll(
																"<at.*?uid.*?uxid.*?name.*?/>",
																" ");
												clip.setText(content);
											}
										} else if (position == 1){
											// Mix content (type 20) cannot be forwarded; only a
											// toast is shown.
											if (item.getContentType() == 20) {
												ToastUtil.show("不能转发");
												
											} else {
												// A new chat is built from this one's content and
												// type. Its resource ids are then given a
												// "ref:<chatId>:" prefix pointing back at the source
												// chat, unless they already start with "ref", so
												// forwarding a forward does not add a second prefix.
												// getResId must not return null; the thumb id may be
												// null or empty.
												Chat refChat = ChatOperationUtil.refChat(ctx, item.getContent(), item.getContentType()); 
												
												String resId = ChatOperationUtil
												.getResId(item);
												String thumbId = ChatOperationUtil
												.getThumbResId(item);
												if(resId.length() > 0 && !resId.startsWith("ref")){
													ChatOperationUtil.setResId(refChat, "ref:" + item.getId() + ":" + resId);
												}if(thumbId != null && thumbId.length() > 0 && !thumbId.startsWith("ref")){
													ChatOperationUtil.setThumbResId(refChat, "ref:" + item.getId() + ":" + thumbId);
												}
												// This menu is only built when the status is 2, so
												// the forwarded copy normally starts as delivered
												// (2); the 1 branch covers any other status.
												if(item.getDeliverStatus() == 2){
													refChat.setDeliverStatus(2);
												}else{
													refChat.setDeliverStatus(1);
												}
												
												Intent intent = new Intent(ctx,
														DialogRefSelectConvActivity.class);
												intent.putExtra("refChat", refChat);
												ctx.startActivity(intent);
												
											}
										} else if (position == 2) {
											// Deletion asks for confirmation first. Chats still
											// sending (1), failed (3) or refused (6, 7) exist only
											// on this device and are deleted locally. Delivered
											// (2) and any other status go through the server
											// first, and are removed locally only after it reports
											// success.
											AlertDialog.Builder builder = new AlertDialog.Builder(
													ctx);
											builder.setTitle("删除后将不会出现在消息列表中");
											builder.setPositiveButton("删除",
													new DialogInterface.OnClickListener() {
														public void onClick(
																final DialogInterface dialog,
																int which) {
															if (item.getDeliverStatus() == 3) {
																deleteMsgFromLocal(item);
															} else if (item.getDeliverStatus() == 1) {
																deleteMsgFromLocal(item);
															} else if (item.getDeliverStatus() == 2) {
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
	
											builder.setNegativeButton(
													"取消",
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int which) {
															dialog.dismiss();
														}
													});
											builder.show();
										} 
									}

									@Override
									public void dismiss() {
									}
								}).create();
			} else {
				// The two-item menu (copy, delete) for chats that cannot be forwarded; its copy
				// and delete rules are the same as above.
				new QQTipView.Builder(ctx, rootCon, (int) OldListX
						+ view.getWidth() / 2, (int) OldListY)
						.addItem(new QQTipItem("复制"))
						.addItem(new QQTipItem("删除"))
						.setOnItemClickListener(
								new QQTipView.OnItemClickListener() {

									public void onItemClick(String title,
											int position) {
										// Here index 0 is copy and index 1 is delete, since
										// forward is missing.
										if (position == 0) {
											ClipboardManager clip = (ClipboardManager) ctx
													.getSystemService(Context.CLIPBOARD_SERVICE);

											if (item.getContentType() == 10
													|| item.getContentType() == 1) {
												ToastUtil.show("图片不能复制到剪贴板");
												clip.setText("");
											} else if (item.getContentType() == 11
													|| item.getContentType() == 4) {
												ToastUtil.show("语音不能复制到剪贴板");
												clip.setText("");
											} else if (item.getContentType() == 12) {
												ToastUtil.show("文件不能复制到剪贴板");
												clip.setText("");
											} else if (item.getContentType() == 16) {
												ToastUtil.show("新闻不能复制到剪贴板");
												clip.setText("");
											} else if (item.getContentType() == 20) {
												ToastUtil.show("不能复制到剪贴板");
												clip.setText("");
											} else if (item.getContentType() == 13) {
												ToastUtil.show("位置不能复制到剪贴板");
												clip.setText("");
											} else if (item.getContentType() == 14) {
												ToastUtil.show("链接不能复制到剪贴板");
												clip.setText("");
											} else if (item.getContentType() == 15) {
												ToastUtil.show("视频不能复制到剪贴板");
												clip.setText("");
											} else {
												String content = item
														.getContent()
														.replaceAll(
																"<at.*?uid.*?uxid.*?name.*?/>",
																" ");
												clip.setText(content);
											}
										} else if (position == 1) {
											// Same confirmation and status rule as the three-item
											// delete.
											AlertDialog.Builder builder = new AlertDialog.Builder(
													ctx);
											builder.setTitle("删除后将不会出现在消息列表中");
											builder.setPositiveButton("删除",
													new DialogInterface.OnClickListener() {
														public void onClick(
																final DialogInterface dialog,
																int which) {
															if (item.getDeliverStatus() == 3) {
																deleteMsgFromLocal(item);
															} else if (item.getDeliverStatus() == 1) {
																deleteMsgFromLocal(item);
															} else if (item.getDeliverStatus() == 2) {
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

											builder.setNegativeButton(
													"取消",
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int which) {
															dialog.dismiss();
														}
													});
											builder.show();
										}
									}

									@Override
									public void dismiss() {
									}
								}).create();
			}

			// True is returned in both menu cases, so the press is always consumed.
			return true;
		}
	}

	/**
	 * Tap handler for the fail icon of a status-3 chat. It offers resend, copy and delete, at menu
	 * indexes 0, 1 and 2.
	 */
	class FailClick implements View.OnClickListener {
		private Chat item;
		private int failChooseItem;

		public FailClick(Chat item) {
			this.item = item;
		}

		/**
		 * The popup is anchored the same way as the long-press menu, at the top centre of the
		 * tapped view.
		 */
		@Override
		public void onClick(final View view) {
			int[] location = new int[2];
			view.getLocationOnScreen(location);
			float OldListY = location[1];
			float OldListX = location[0];
			new QQTipView.Builder(ctx, rootCon, (int) OldListX
					+ view.getWidth() / 2, (int) OldListY)
					.addItem(new QQTipItem("重发"))
					.addItem(new QQTipItem("复制"))
					.addItem(new QQTipItem("删除"))
					.setOnItemClickListener(
							new QQTipView.OnItemClickListener() {

								@Override
								public void onItemClick(String title,
										int position) {
									if (position == 0) {
										// A resend passes the local file path the chat needs: the
										// photo thumb path for images, the audio path for sound,
										// and the file path for documents. Any other type passes
										// an empty string, so sendMsg skips the file check.
										if (item.getContentType() == 10) {
											sendMsg(item, item.getChatPhoto()
													.getThumb().getPath());
										} else if (item.getContentType() == 11) {

											sendMsg(item, item.getChatSound()
													.getAudio().getPath());
										} else if (item.getContentType() == 12) {
											// The file size in bytes is turned into a KB string
											// for the network check, which decides whether to go
											// on; only checkDone resends, and checkFail does
											// nothing.
											long length = item.getChatDocument().getFile().getSize();
											String lengthStr = SeuUtil
													.changeBtoKb(length);
											SeuMobileUtil.checkNet(ctx,
													new SeuMobileUtil.CheckNetListener() {
														@Override
														public void checkFail() {
														}

														@Override
														public void checkDone() {
															sendMsg(
																	item,
																	item.getChatDocument()
																			.getFile()
																			.getPath());
														}
													}, lengthStr);
										} else {
											sendMsg(item, "");
										}
									} else if (position == 1) {
										// Copy follows the same text-only rule as the long-press
										// menu.
										ClipboardManager clip = (ClipboardManager) ctx
												.getSystemService(Context.CLIPBOARD_SERVICE);
										if (item.getContentType() == 10
												|| item.getContentType() == 1) {
											ToastUtil.show("图片不能复制到剪贴板");
											clip.setText("");
										} else if (item.getContentType() == 11
												|| item.getContentType() == 4) {
											ToastUtil.show("语音不能复制到剪贴板");
											clip.setText("");
										} else if (item.getContentType() == 12) {
											ToastUtil.show("文件不能复制到剪贴板");
											clip.setText("");
										} else if (item.getContentType() == 16) {
											ToastUtil.show("新闻不能复制到剪贴板");
											clip.setText("");
										} else if (item.getContentType() == 20) {
											ToastUtil.show("不能复制到剪贴板");
											clip.setText("");
										} else if (item.getContentType() == 13) {
											ToastUtil.show("位置不能复制到剪贴板");
											clip.setText("");
										} else if (item.getContentType() == 14) {
											ToastUtil.show("链接不能复制到剪贴板");
											clip.setText("");
										} else if (item.getContentType() == 15) {
											ToastUtil.show("视频不能复制到剪贴板");
											clip.setText("");
										} else {
											String content = item
													.getContent()
													.replaceAll(
															"<at.*?uid.*?uxid.*?name.*?/>",
															" ");
											clip.setText(content);
										}
									} else if (position == 2) {
										// A failed chat was never delivered, so delete is always
										// local, with no server call.
										AlertDialog.Builder builder = new AlertDialog.Builder(
												ctx);
										builder.setTitle("删除后将不会出现在消息列表中");
										builder.setPositiveButton(
														"删除",
														new DialogInterface.OnClickListener() {
															public void onClick(
																	final DialogInterface dialog,
																	int which) {
																// 从本地删除
																deleteMsgFromLocal(item);
																dialog.dismiss();
															}
														});

										builder.setNegativeButton(
														"取消",
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																dialog.dismiss();
															}
														});
										builder.show();
									}
								}

								@Override
								public void dismiss() {
								}
							}).create();
		}
	}

	/**
	 * 从本地删除消息记录
	 * 
	 * @param item
	 */
	private void deleteMsgFromLocal(Chat item) {
		// Deletes the chat row by id. For shtvu, suda, or the setting where messages are not sent,
		// it also deletes the conversation row whose id equals that chat id. It then removes the
		// chat from the shared list, tells listeners through the bus and refreshes. If the removed
		// chat was the last one, the conversation preview is pointed at the new last chat. A
		// SQLException is logged; if it happens before the list removal, the list is left as it
		// was.
		String chatId = item.getId();
		Dao<Chat, String> chatDao;
		Dao<Conversation, Long> conDao;
		try {
			chatDao = DBHelper.getInstance(ctx).getChatDao();
			conDao = DBHelper.getInstance(ctx).getConversationDao();

			// The database row goes first; if executeRaw throws, the in-memory list is not touched
			// and the row stays on screen.
			chatDao.executeRaw("delete from t_m_chat where id=?", chatId);

			if (Urls.TargetType == ConfigConstant.ClientType_shtvu || Urls.TargetType == ConfigConstant.ClientType_suda || Urls.SendMsg == ConfigConstant.SendMsg_NotNeed) {
				conDao.executeRaw(
						"delete from t_m_conversation where id=?", chatId);
			}
			// The index is taken before removal, so it can be compared with the new size to tell
			// whether the deleted chat was the newest one.
			int index = chatList.indexOf(item);
			chatList.remove(item);
			// When chats remain, the bus event carries the new last chat's timestamp; when the
			// list is now empty it carries the current time instead.
			if (chatList.size() > 0) {
				Chat chat = chatList.get(chatList.size() - 1);
				BusProvider.getInstance().post(new MsgAdapterEvent(chat.getTimeStamp()));
				// With 5 chats, deleting index 4 leaves size 4, which equals the index, so the
				// preview is updated; deleting index 2 does not. A chat not in the list gives
				// index -1, which never matches.
				if (index == chatList.size()) {
					String content = ChatOperationUtil.getContentFromChat(ctx, chat);

					// The preview text and time of the conversation row for this chatter are set
					// from the chat that is now last, and the time is stored as a string.
					conDao.executeRaw("update t_m_conversation set msgContent=? , msgTimeStamp=? where targetId=?",
									content, "" + chat.getTimeStamp(), chat.getChatterId());
				}
			} else {
				BusProvider.getInstance().post(new MsgAdapterEvent(System.currentTimeMillis()));
			}

			// Refreshing after the list change makes the ListView re-read getCount and getView.
			this.notifyDataSetChanged();
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}

	/**
	 * Deletes on the server first, then locally. An id of "-1" means the chat was never stored on
	 * the server, so it is deleted locally only.
	 */
	private void deleteMsgFromNet(final Chat item) {
		String chatId = item.getId();
		if (chatId.equals("-1")) {// 从本地删除消息
			deleteMsgFromLocal(item);
		} else {
			// The request names the owner (the chat's own id of the current side) and the message
			// id to delete.
			RequestParams params = new RequestParams();
			params.put("ownerId", item.getMyId());
			params.put("messageId", chatId);

			SeuHttpClient.getClient().post(Urls.DELETE_MSG_URL, params,
					new SudyJsonHttpResponseHandler() {
						@Override
						public void onFailure(int statusCode, Header[] headers,
								java.lang.Throwable throwable,
								org.json.JSONObject errorResponse) {
							// On failure nothing is removed locally, so the chat stays visible.
							super.onFailure(statusCode, headers, throwable,
									errorResponse);
						}

						@Override
						public void onSuccess(int statusCode,
								Header[] headers,
								org.json.JSONObject response) {
							// Only result "1" counts as success and leads to local deletion. Any
							// other result logs the server's reason and the chat stays in the
							// list. A reply with no "result" or "reason" field throws a
							// JSONException, which is logged.
							if (response != null) {
								try {
									if (response.getString("result").equals(
											"1")) {
										deleteMsgFromLocal(item);
									} else {
										SeuLogUtil.error(toString(),
												response.getString("reason"));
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
	 * 发送消息
	 * 
	 * @param item
	 * @param filePath
	 */
	private void sendMsg(final Chat item, String filePath) {
		// A non-empty path must point at an existing file, or a toast is shown and the chat keeps
		// its failed status. An empty path, as used for text chats, skips the check.
		if (filePath != null && filePath.length() > 0) {
			File file = new File(filePath);
			if (!file.exists()) {
				ToastUtil.show("获取文件失败");
				return;
			}
		}

		// Status 1 makes the row show the spinner instead of the fail icon on the refresh that
		// follows.
		item.setDeliverStatus(1);

		this.notifyDataSetChanged();

		// The actual send is left to whatever listens on the bus for a MsgAdapterEvent carrying
		// the chat and its file path.
		BusProvider.getInstance().post(new MsgAdapterEvent(item, filePath));
	}

	/**
	 * 从网络处理消息
	 * 
	 * @param chat
	 */
	private void dealChatFromNet(final Chat chat) {
		// Runs only for unread chats, so repeated taps on a read card send no more commands. It
		// sends a setMessageRead command with the chat id over XMPP, passing null as the second
		// argument, then marks the chat read locally.
		if (!chat.isDeal()) {
			// 发送已读回执
			Command command = new Command();
			command.setMethod("setMessageRead");

			Map<String, Object> params = new HashMap<String, Object>();
			params.put("messageId", chat.getId());
			command.setParams(params);

			XMPPManager.getInstance().sendCommand(command, null);

			// 更新本地数据库
			dealChatFromLocal(chat);
		}
	}

	/**
	 * 从本地处理消息
	 * 
	 * @param chat
	 */
	private void dealChatFromLocal(final Chat chat) {
		Dao<Chat, String> chatDao;
		try {
			chatDao = DBHelper.getInstance(ctx).getChatDao();
			// The flag is set on the in-memory chat before the update, so the row shows as read
			// after the refresh even if the database update throws.
			chat.setDeal(true);
			chatDao.update(chat);
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		// After the refresh, component rows switch to the read colour and hide the unread marker.
		// The conversation for this owner and chatter is then updated through MessageSaveUtil.
		this.notifyDataSetChanged();

		// 更新Conversation
		MessageSaveUtil.updateCurrentConversation(chat.getMyId(),
				chat.getChatterId(), ctx);

	}

}
