/*
 * Shows the person named in the extras with an editable greeting, and sends the friend request as
 * an addFriend command through XMPPManager. The send button is disabled while the command is out.
 * It is enabled again on a failure result, an unreadable reply or a transport failure. A success
 * closes the screen with RESULT_OK.
 */
package com.minonix.iportal.msg.friend;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.broadcast.Command;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.service.xmpp.IQResponseHandler;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.ViewUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 好友验证：填写验证信息，通过消息服务器向对方发出好友申请（命令addFriend）。
 * extras: userId(long)、userName、from
 */
public class MsgFriendsAddConfirmActivity extends SudyActivity {

	private long userId;
	private EditText contentText;
	private TextView sendView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msg_friends_add_confirm);
		// A missing userId extra gives 0, which both the head lookup and the request then use.
		userId = getIntent().getLongExtra("userId", 0);
		String userName = getIntent().getStringExtra("userName");
		ViewUtil.initCardActionBar(this, R.string.contacts_friend_confirm_title, backListener);

		ShowHeadUtil.getInstance(this).showNormalDetailHead(userId + "",
				(ImageView) findViewById(R.id.friends_confirm_head));
		((TextView) findViewById(R.id.friends_confirm_name)).setText(userName);

		contentText = (EditText) findViewById(R.id.friends_confirm_content);
		User me = SeuMobileUtil.getCurrentUser();
		// The greeting is filled in only when a current user is known, with the cursor at its end
		// so the text can be extended.
		if (me != null) {
			contentText.setText("我是" + me.getUserName());
			contentText.setSelection(contentText.getText().length());
		}

		sendView = (TextView) findViewById(R.id.friends_confirm_send);
		sendView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendRequest();
			}
		});
	}

	/**
	 * {"command":"addFriend","params":{"userId":<long>,"content":"验证信息"}}；
	 * 回复内容为{"result":"1"}，或{"result":"0","reason":"…"}
	 */
	private void sendRequest() {
		// Disabled before sending so that repeated taps cannot send a second request while one is
		// pending.
		sendView.setEnabled(false);
		Command command = new Command();
		command.setMethod("addFriend");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("userId", userId);
		params.put("content", contentText.getText().toString().trim());
		command.setParams(params);
		XMPPManager.getInstance().sendCommand(command, new IQResponseHandler() {
			@Override
			protected void success(String content) {
				String reason = null;
				try {
					JSONObject reply = new JSONObject(content);
					// Any result other than "1" counts as a failure. The server's reason is shown
					// when given; otherwise the default text is shown.
					if (!"1".equals(reply.optString("result"))) {
						reason = reply.optString("reason", "好友申请发送失败");
					}
				} catch (JSONException e) {
					SeuLogUtil.error(e);
					reason = "好友申请发送失败";
				}
				if (reason == null) {
					toast("好友申请已发送");
					setResult(RESULT_OK);
					finish();
				} else {
					sendView.setEnabled(true);
					toast(reason);
				}
			}

			@Override
			protected void failure(int code, String message) {
				sendView.setEnabled(true);
				toast("好友申请发送失败：" + message);
			}
		});
	}
}
