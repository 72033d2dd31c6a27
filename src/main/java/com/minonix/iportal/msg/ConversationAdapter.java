/*
 * Displays each stored conversation as a list row with the peer's name, latest content, time,
 * unread badge and avatar, and lets a row be swiped to delete. getView builds or reuses a row
 * holder, replaces the name with a friend remark from the local database for "u:" targets, and
 * wires clicks that open the dialog screen matching the conversation kind. A swipe's delete action
 * first posts to the server. Only a reply whose "result" is "1" leads to the local delete, which
 * removes the conversation and its chat rows, drops the entry from the list and redraws. The list
 * is the caller's own object, so removals here also change the caller's list.
 */
package com.minonix.iportal.msg;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.R;
import com.minonix.iportal.app.contact.ContactSomeOneDetailActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.RefreshMainActivityEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.dialog.DialogClusterActivity;
import com.minonix.iportal.msg.dialog.DialogPersonActivity;
import com.minonix.iportal.msg.dialog.DialogRequestActivity;
import com.minonix.iportal.my.ShtvuUserDetailActivity;
import com.minonix.iportal.my.UserDetailActivity;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.util.ChatOperationUtil;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.MsgUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.SmileyParser;
import com.minonix.iportal.util.ToastUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.util.Util;
import com.minonix.iportal.util.constant.ConfigConstant;
import com.minonix.iportal.view.BadgeView;
import com.minonix.iportal.view.MsgHorizontalScrollView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class ConversationAdapter extends BaseAdapter {

	private Dao<Conversation, Long> conDao;
	private Dao<Friend,Long> friendDao;
	/**
	 * Holds the list instance passed to the constructor, so entries removed in deleteConFromLocal
	 * disappear from the caller's list as well.
	 */
	private List<Conversation> cons = new ArrayList<Conversation>();
	private LayoutInflater inflater;
	private Context mCtx;
	private DBHelper dbHelper;
	private SmileyParser parser;
	private int removePosition;
	/**
	 * Avatar options: a placeholder drawable while loading and on failure, with images cached in
	 * memory and on disk.
	 */
	private DisplayImageOptions options;
	

	public ConversationAdapter(Context _mCtx, List<Conversation> _cons,
			Map<Long, ShowHeadResult> _map) {
		super();
		this.mCtx = _mCtx;
		this.inflater = LayoutInflater.from(mCtx);
		this.parser = new SmileyParser(mCtx);
		this.cons = _cons;

		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.nologon_my)
				.showImageOnFail(R.drawable.nologon_my).cacheInMemory(true)
				.cacheOnDisk(true).displayer(new SimpleBitmapDisplayer())
				.build();

	}

	/**
	 * Fetches the shared DBHelper on first use and keeps it for the delete methods.
	 */
	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(mCtx);
		}
		return dbHelper;
	}

	@Override
	public int getCount() {
		return cons.size();
	}

	@Override
	public Object getItem(int position) {
		return cons.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the conversation's database id.
		return cons.get(position).getId();
	}

	/**
	 * Caches one row's child views on the row's tag so a recycled row skips the findViewById
	 * lookups.
	 */
	class ConversationHolder {
		ImageView userImage;
		ImageView editImage;
		BadgeView tipsNum;
		TextView targetName;
		TextView msgContent;
		TextView time;
		TextView unreadView;
		TextView msgAt;
		RelativeLayout linearLayout1;
		MsgHorizontalScrollView mScrollView;
		ViewGroup mFront;

	}
	

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		removePosition = position;

		final ConversationHolder holder;
		View view;

		final Conversation con = cons.get(position);

		// A new row is built from two layouts: the horizontal scroll frame, and the item_msg
		// content placed at index 0 of the frame's front group.
		if (convertView == null) {
			holder = new ConversationHolder();

			View item = inflater.inflate(
					R.layout.item_msg_horizontal_scrollview, null);

			holder.mScrollView = (MsgHorizontalScrollView) item
					.findViewById(R.id.frame);

			holder.mFront = (ViewGroup) item.findViewById(R.id.front);

			view = inflater.inflate(R.layout.item_msg, null);
			holder.userImage = (ImageView) view
					.findViewById(R.id.msg_icon_photo);
			holder.tipsNum = (BadgeView)view.findViewById(R.id.msg_icon_unread);
			holder.targetName = (TextView) view.findViewById(R.id.msg_title);
			holder.editImage = (ImageView) view.findViewById(R.id.edit_img);
			holder.msgContent = (TextView) view
					.findViewById(R.id.msg_content);
			holder.time = (TextView) view.findViewById(R.id.msg_time);
			holder.msgAt = (TextView) view.findViewById(R.id.msg_at_content);
			holder.unreadView = (TextView) view.findViewById(R.id.msg_icon_free_unread);
			holder.linearLayout1 = (RelativeLayout) view.findViewById(R.id.linearLayout1);

			if (view.getParent() != null) {
				if (view.getParent() instanceof LinearLayout) {
					((LinearLayout) view.getParent()).removeAllViews();
				}
			} else {
				holder.mFront.removeAllViews();
			}
			
			holder.mFront.addView(view, 0);
			
			item.setTag(holder);
			convertView = item;
			// Registers the scroll view with MsgUtil under the id of the conversation the row is
			// first built for; recycled rows skip this.
			MsgUtil.addView(con.getId(),holder.mScrollView);
			
		} else {
			holder = (ConversationHolder) convertView.getTag();
			
		}

		// When checkTroubleFree is true the plain unread marker replaces the number. Otherwise the
		// badge shows the count capped as text: 7 shows "7", 150 shows "99+". A count of zero or
		// less hides both.
		if (con.getUnReadCount() > 0) {
			if (ChatOperationUtil.checkTroubleFree(con)) {
				holder.unreadView.setVisibility(View.VISIBLE);
				holder.tipsNum.hide();
			} else {
				holder.tipsNum.setBadgePosition(BadgeView.POSITION_CENTER);
				holder.tipsNum.setText(con.getUnReadCount()>99?"99+":con.getUnReadCount()+"");
				holder.tipsNum.show();
				holder.unreadView.setVisibility(View.GONE);
			}
		} else {
			holder.tipsNum.hide();
			holder.unreadView.setVisibility(View.GONE);
		}

		String targetName = con.getTargetName();
		
		// For "u:" targets, looks up the Friend whose userId is the target's address path and
		// whose ownerId is the owner's path. A non-empty remark replaces the stored name, and any
		// exception keeps the stored name.
		try {
			friendDao = DBHelper.getInstance(mCtx).getFriendDao();
			if(con.getTargetId().startsWith("u:")){
				List<Friend> rs = friendDao.queryBuilder().where().eq("userId", new Address(con.getTargetId()).getPath()).and().eq("ownerId",new Address(con.getUserId()).getPath()).query();
				if(rs!=null && rs.size()>0){
					if(rs.get(0).getRemark()!=null && rs.get(0).getRemark().length()>0){
						targetName = rs.get(0).getRemark();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		
		holder.targetName.setText(targetName);

		final long lastTime = SeuMobileUtil.queryLastTime(mCtx, con.getTargetId());
		long msgTime = con.getMsgTimeStamp();

		// Positive when the stored last time is later than the conversation's message time.
		long mist = mistMing(lastTime, msgTime);

		CharSequence content;
		// Stored last content for the target wins only when it is non-empty and newer. For
		// example, lastTime 1000 and msgTime 900 give mist 100, so the stored text and lastTime
		// are shown. Otherwise the message content is shown, parsed with true for group boxes and
		// false for other conversations.
		String result = SeuMobileUtil.queryLastContent(mCtx,con.getTargetId());
		if(result!=null && mist > 0 && result.length()>0){
			content = parser.replace(result,true);
			holder.time.setText(DateUtil.getDateStr3(lastTime));
		}else if(con.getIsGroupBox() == 1){
			content = parser.replace(con.getMsgContent(),true);
			holder.time.setText(DateUtil.getDateStr3(con.getMsgTimeStamp()));
		}else {
			content = parser.replace(con.getMsgContent(),false);
			holder.time.setText(DateUtil.getDateStr3(con.getMsgTimeStamp()));
		} 
			
		holder.msgContent.setText(content);
		

		// "b:0" and "b:1" use fixed drawables. Other "b:" boxes load their icon from
		// GET_MESSAGE_BOX_URL with the box's path as boxId. Avatar clicks on all box rows do
		// nothing.
		if (new Address(con.getTargetId()).toString().equals("b:0")) {
			ImageUtil.showNetWorkRoundImage(
					"drawable://2130838081",
					holder.userImage, options);
			holder.userImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					
				}
			});
		} else if (new Address(con.getTargetId()).toString().equals("b:1")) {
			ImageUtil.showNetWorkRoundImage(
					"drawable://2130837887",
					holder.userImage, options);
			holder.userImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					
				}
			});
		} else if (new Address(con.getTargetId()).toString().startsWith("b:")) {
			String url = Urls.GET_MESSAGE_BOX_URL + "?type=icon&boxId=" 
					+ new Address(con.getTargetId()).getPath().toString();
			ImageUtil.showNetWorkRoundImage(url, holder.userImage, options);
			holder.userImage.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					
				}
			});
		} else {
			holder.userImage.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					
					// Own conversation (userId equals targetId) opens the profile screen chosen by
					// Urls.TargetType. Any other target opens contact detail with the numeric id
					// parsed from its path.
					if(con.getUserId().equals(con.getTargetId())){
						if(Urls.TargetType==ConfigConstant.ClientType_shtvu){
							Intent intent = new Intent(mCtx, ShtvuUserDetailActivity.class);
							mCtx.startActivity(intent);
						}else{
							Intent intent = new Intent(mCtx, UserDetailActivity.class);
							mCtx.startActivity(intent);
						}
					}else{
						Intent intent = new Intent(mCtx, ContactSomeOneDetailActivity.class);
						intent.putExtra("fromType", "user");
						intent.putExtra("haveSearchIcon", false);
						intent.putExtra("fromActivity", "MainActivity");
						intent.putExtra("userName", con.getTargetName());
						intent.putExtra("user", Long.parseLong(new Address(con.getTargetId()).getPath()));
						mCtx.startActivity(intent);
			
					}
				}
			});
			// The target path must parse as a long, or NumberFormatException leaves getView. The
			// head result comes from ConversationFragment.map.
			long userId = Long.parseLong(new Address(con.getTargetId()).getPath());
			ShowHeadUtil.getInstance(mCtx).showListHead(ConversationFragment.map.get(userId), holder.userImage, userId);
		}

		// The edit icon follows only whether stored last content exists, not whether it is newer
		// than the message.
		if(result!=null && result.length()>0){
			holder.editImage.setVisibility(View.VISIBLE);
		}else{
			holder.editImage.setVisibility(View.GONE);
		}

		if (con.getAtMessageId() != null && con.getAtMessageId().length() > 0) {
			holder.msgAt.setVisibility(View.VISIBLE);
		} else {
			holder.msgAt.setVisibility(View.GONE);
		}
		
		// Row click: "b:1" opens the request dialog, group boxes the cluster dialog, and
		// everything else the person dialog. Each gets userId, targetId and targetName.
		holder.linearLayout1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (con.getTargetId().equals("b:1")) {
					Intent intent = new Intent(mCtx, DialogRequestActivity.class);
					intent.putExtra("userId", con.getUserId());
					intent.putExtra("targetId", con.getTargetId());
					intent.putExtra("targetName", con.getTargetName());

					mCtx.startActivity(intent);
				} else {
					if (con.getIsGroupBox() == 1) {
						Intent intent = new Intent(mCtx, DialogClusterActivity.class);
						intent.putExtra("userId", con.getUserId());
						intent.putExtra("targetId", con.getTargetId());
						intent.putExtra("targetName", con.getTargetName());
						mCtx.startActivity(intent);
					} else {
						Intent intent = new Intent(mCtx, DialogPersonActivity.class);
						intent.putExtra("userId", con.getUserId());
						intent.putExtra("targetId", con.getTargetId());
						intent.putExtra("targetName", con.getTargetName());
						mCtx.startActivity(intent);
					}
				}
			}
		});

		holder.mScrollView.setCanOperate(true);
		// The swipe's back action starts the server-side delete for this row's conversation.
		holder.mScrollView.setOnBackListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				removePosition = position;
				deleteMsgFromNet(con.getUserId(), con.getTargetId());
			}
		});

		return convertView;
	}

	/**
	 * Returns bigTime minus smallTime, so the result is positive when bigTime is later.
	 */
	public static long mistMing(long bigTime, long smallTime) {
		return bigTime - smallTime;
	}

	/**
	 * Posts ownerId and targetId. Only a JSON "result" of "1" triggers the local delete. Any other
	 * result logs the "reason" field, and a null response does nothing. A request failure shows a
	 * toast and leaves local data untouched.
	 */
	private void deleteMsgFromNet(final String _userId, final String _targetId) {
		RequestParams params = new RequestParams();
		params.put("ownerId", _userId);
		params.put("targetId", _targetId);
		
		SeuHttpClient.getClient().post(Urls.DELETE_SESSION_URL, params,
				new SudyJsonHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						ToastUtil.show("服务端删除失败");
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						if (response != null) {
							try {
								if (response.getString("result").equals("1")) {
									deleteConFromLocal(_userId,_targetId);
								}else{
									SeuLogUtil.error("TAG", response.getString("reason"));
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

	/**
	 * Deletes the conversation rows matching userId and targetId, then the chats. It then removes
	 * the first list entry with the same pair. index holds i + 1 so that 0 means no match.
	 */
	private void deleteConFromLocal(String _userId, String _targetId) {
		try {
			conDao = getHelper().getConversationDao();
			conDao.executeRaw("delete from t_m_conversation where userId=? and targetId=? ",_userId,_targetId);
			
			// deleteMsgFromLocal catches its own SQLException, so the list entry is still removed
			// if the chat delete fails.
			deleteMsgFromLocal(_userId,_targetId);
			
			int index = 0;
			for (int i = 0; i < cons.size(); i++) {
				if (cons.get(i).getUserId().equals(_userId)
						&& cons.get(i).getTargetId().equals(_targetId)) {// 该条会话记录还是存在的
					index = i + 1;
					break;
				}
			}
			if (cons.size() > 0 && (index) > 0) {
				cons.remove(index - 1);
				ToastUtil.show("删除成功");
			}
			Util.clear();
			// Redraws even when no list entry matched.
			notifyDataSetChanged();
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		
	}

	
	
	
	/**
	 * Deletes chats whose chatterId is the target and myId is the owner, then posts
	 * RefreshMainActivityEvent on the bus so listeners reload.
	 */
	private void deleteMsgFromLocal(String _userId, String _targetId) {
		
		try {
			Dao<Chat,String> chatDao = getHelper().getChatDao();
			conDao = getHelper().getConversationDao();
			
			chatDao.executeRaw("delete from t_m_chat where chatterId=? and myId=?",_targetId,_userId);
			BusProvider.getInstance().post(new RefreshMainActivityEvent());//通知fg刷新
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}

	}

}
