/*
 * Binds a voice message to its row and plays it through a MediaPlayer kept in static fields, so
 * all rows share one player and one playing id. A tap calls play, which first stops whatever is
 * playing; if that was this row's message, the tap only stops it. Otherwise it picks the local
 * file or the server address and starts asynchronous preparation. The playing id, not the row,
 * marks which message shows the stop icon, so rows bound again show the right icon.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.content.obj.ChatAudio;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.ToastUtil;

import java.io.File;

/**
 * Chat row of a voice message: a bar as long as the recording with its length in seconds. A tap
 * plays it (the local file, else the server copy) and a second tap stops it; only one voice
 * message plays at a time.
 */
public class ItemDialogSoundLayout extends LinearLayout {

	/**
	 * Shared by all rows; only stopPlaying releases it and resets it to null.
	 */
	private static MediaPlayer player;
	private static String playingChatId;

	private LinearLayout barView;
	private TextView iconView;
	private TextView durationView;
	private Chat chatData = new Chat();

	public ItemDialogSoundLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater layoutInflater =
				(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = layoutInflater.inflate(R.layout.item_dialog_model_sound, this, true);
		barView = (LinearLayout) view.findViewById(R.id.msg_dialog_sound_bar);
		iconView = (TextView) view.findViewById(R.id.msg_dialog_sound_icon);
		durationView = (TextView) view.findViewById(R.id.msg_dialog_sound_duration);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				play();
			}
		});
	}

	public void setChatData(Chat chatData) {
		this.chatData = chatData;
		int duration = chatData.getChatSound().getDuration();
		durationView.setText(duration + "″");
		// 60dp for the shortest message, 4dp more per second, at most 200dp.
		int widthDp = Math.min(200, 60 + duration * 4);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) barView.getLayoutParams();
		// E.g. 10 seconds gives 100dp; from 35 seconds on, the bar stays at 200dp.
		lp.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widthDp,
				getResources().getDisplayMetrics());
		barView.setLayoutParams(lp);
		// sent messages read right to left
		if (chatData.getInOut() == 1) {
			barView.removeView(iconView);
			barView.addView(iconView);
		} else {
			barView.removeView(iconView);
			barView.addView(iconView, 0);
		}
		// The icon follows playingChatId, so a recycled row now showing another message loses the
		// stop mark.
		iconView.setText(chatData.getId().equals(playingChatId) ? "■" : "))");
	}

	private void play() {
		final String chatId = chatData.getId();
		// Read before stopPlaying, which clears playingChatId.
		boolean wasPlaying = chatId.equals(playingChatId);
		stopPlaying();
		if (wasPlaying) {
			iconView.setText("))");
			return;
		}
		ChatAudio audio = chatData.getChatSound().getAudio();
		if (audio == null) {
			ToastUtil.show("语音文件不存在");
			return;
		}
		String source;
		if (audio.getPath() != null && new File(audio.getPath()).exists()) {
			source = audio.getPath();
		} else if (audio.getResId() != null && audio.getResId().length() > 0) {
			// With no local copy, the address comes from the resource id and chat id, and
			// MediaPlayer reads it from there.
			source = SeuUtil.analyzeFileUrl(audio.getResId(), chatId);
		} else {
			ToastUtil.show("语音文件不存在");
			return;
		}
		try {
			player = new MediaPlayer();
			player.setDataSource(source);
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					stopPlaying();
					// The row may have been bound to another message by the time playback ends, so
					// its icon is reset only if it still shows this one.
					if (chatId.equals(chatData.getId())) {
						iconView.setText("))");
					}
				}
			});
			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.start();
				}
			});
			player.prepareAsync();
			// Marked as playing before preparation ends, so a second tap while buffering also
			// stops it.
			playingChatId = chatId;
			iconView.setText("■");
		} catch (Exception e) {
			SeuLogUtil.error(e);
			stopPlaying();
			ToastUtil.show("语音播放失败");
		}
	}

	private static void stopPlaying() {
		if (player != null) {
			try {
				player.stop();
			} catch (IllegalStateException e) {
				// not started yet
			}
			// Released whether or not stop succeeded, and then dropped so the next play creates a
			// new player.
			player.release();
			player = null;
		}
		playingChatId = null;
	}
}
