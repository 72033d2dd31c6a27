package com.minonix.iportal.events;

import com.minonix.iportal.db.msg.group.GroupAlbum;

/**
 * Results of group album and picture requests: a picture's upload state ("upload_success" /
 * "upload_failure") by id, a saved album, or a plain message such as "success".
 */
public class NetWorkEvent {
	/**
	 * Exactly one of the constructors' sets is filled: id with state, album, or msg. The rest stay
	 * null.
	 */
	public String id;
	public String state;
	public GroupAlbum album;
	public String msg;

	public NetWorkEvent(String id, String state) {
		this.id = id;
		this.state = state;
	}

	public NetWorkEvent(GroupAlbum album) {
		this.album = album;
	}

	public NetWorkEvent(String msg) {
		this.msg = msg;
	}
}
