/*
 * Bean for the content of a voice message: the audio reference and its length in seconds, which
 * stays 0 when not set.
 */
package com.minonix.iportal.db.msg.content;

import com.minonix.iportal.db.msg.content.obj.ChatAudio;

import java.io.Serializable;

/**
 * 语音消息的内容（Chat.content的JSON）：{"audio":{...},"duration":秒数}
 */
public class ChatSound implements Serializable {
	private static final long serialVersionUID = 1L;

	private ChatAudio audio;
	private int duration;

	public ChatAudio getAudio() {
		return audio;
	}

	public void setAudio(ChatAudio audio) {
		this.audio = audio;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}
}
