/*
 * Reuses the whole one-to-one chat session and swaps in RequestAdapter through the newAdapter
 * hook. RequestAdapter adds one view type for friend-verify chats whose command is request or
 * refuse, and leaves every other chat to the parent adapter. Answering sends an XMPP command. A
 * reply whose result is "1" rewrites the chat's command, stores it and redraws the list; any other
 * reply or a failure shows a toast and leaves the chat unchanged.
 */
package com.minonix.iportal.msg.dialog;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.broadcast.Command;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.service.xmpp.IQResponseHandler;
import com.minonix.iportal.service.xmpp.MessageParser;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The friend-request box ("b:1"): its system messages, read-only, as the one-to-one screen shows
 * a box; each request (im_friendVerifyCommand "request") offers 同意, which sends the request's
 * im_confirmCommand, and 拒绝, which sends refuseFriend for its im_requestUserId. An agreed
 * request becomes the "agree" row. Extras userId, targetId, targetName.
 */
public class DialogRequestActivity extends DialogPersonActivity {

	@Override
	DialogPersonAdapter newAdapter(List<Chat> chatList, Map<Long, ShowHeadResult> map, ViewGroup rootCon) {
		return new RequestAdapter(this, chatList, map, rootCon);
	}

	static class RequestAdapter extends DialogPersonAdapter {
		/** After the four view types of DialogPersonAdapter: a request, open or refused. */
		private static final int TYPE_REQUEST = 4;
		private final SherlockFragmentActivity ctx;

		RequestAdapter(SherlockFragmentActivity ctx, List<Chat> list, Map<Long, ShowHeadResult> map, ViewGroup rootCon) {
			super(ctx, list, map, rootCon);
			this.ctx = ctx;
		}

		@Override
		public int getItemViewType(int position) {
			Chat chat = (Chat) getItem(position);
			String command = chat.getImFriendVerifyCommand();
			// Both open and refused requests use this row. Other commands and other subtypes fall
			// through to the parent's types.
			if (chat.getImSysSubtype().equals("im_friendVerify") && (command.equals("request") || command.equals("refuse"))) {
				return TYPE_REQUEST;
			}
			return super.getItemViewType(position);
		}

		@Override
		public int getViewTypeCount() {
			return super.getViewTypeCount() + 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (getItemViewType(position) != TYPE_REQUEST) {
				return super.getView(position, convertView, parent);
			}
			final Chat chat = (Chat) getItem(position);
			// ListView hands back only views of the same type, so a non-null convertView is
			// already a request row.
			View view = convertView != null ? convertView
					: LayoutInflater.from(ctx).inflate(R.layout.item_dialog_request, parent, false);
			((TextView) view.findViewById(R.id.msg_request_text)).setText(chat.getContent());
			// An open request shows both buttons and hides the refused label; a refused one shows
			// only the label.
			boolean open = chat.getImFriendVerifyCommand().equals("request");
			View agree = view.findViewById(R.id.msg_request_agree);
			View refuse = view.findViewById(R.id.msg_request_refuse);
			agree.setVisibility(open ? View.VISIBLE : View.GONE);
			refuse.setVisibility(open ? View.VISIBLE : View.GONE);
			view.findViewById(R.id.msg_request_refused).setVisibility(open ? View.GONE : View.VISIBLE);
			// The listeners are set again on every bind, so a recycled row answers for the chat it
			// now shows.
			agree.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					answer(chat, true);
				}
			});
			refuse.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					answer(chat, false);
				}
			});
			return view;
		}

		/** Sends the answer; once the server takes it the request row shows it. */
		private void answer(final Chat chat, final boolean agree) {
			Command command;
			if (agree) {
				// Agreeing replays the command stored in the chat's im_confirmCommand attribute.
				// Refusing builds refuseFriend with the numeric path of im_requestUserId, so a
				// path "42" becomes 42L.
				command = MessageParser.getInstance().parseCommand(chat.getImAttrbutes("im_confirmCommand"));
			} else {
				command = new Command();
				command.setMethod("refuseFriend");
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("userId", Long.parseLong(new Address(chat.getImAttrbutes("im_requestUserId")).getPath()));
				command.setParams(params);
			}
			XMPPManager.getInstance().sendCommand(command, new IQResponseHandler() {
				@Override
				protected void success(String content) {
					String reason;
					try {
						JSONObject reply = new JSONObject(content);
						// Result "1" means accepted, and reason stays null. Any other result shows
						// the server's reason, and a reply that is not JSON is shown whole.
						reason = "1".equals(reply.optString("result")) ? null : reply.optString("reason");
					} catch (JSONException e) {
						reason = content;
					}
					if (reason != null) {
						ToastUtil.show(reason);
						return;
					}
					// After "agree" the chat no longer matches TYPE_REQUEST and falls to the
					// parent's rows. After "refuse" it keeps the request row with the refused
					// label.
					chat.setImFriendVerifyCommand(agree ? "agree" : "refuse");
					try {
						DBHelper.getInstance(ctx).getChatDao().update(chat);
					} catch (SQLException e) {
						SeuLogUtil.error(e);
					}
					notifyDataSetChanged();
				}

				@Override
				protected void failure(int code, String message) {
					// The chat is left unchanged, so the buttons stay and the answer can be tried
					// again.
					ToastUtil.show(message);
				}
			});
		}
	}
}
