/*
 * Turns a JSON string into a Command: "command" becomes the method, and each entry of the optional
 * "params" object is copied into a map. Null input, bad JSON, a missing "command" or a non-object
 * "params" all return null, and JSON errors are logged.
 */
package com.minonix.iportal.service.xmpp;

import com.minonix.iportal.broadcast.Command;
import com.minonix.iportal.util.SeuLogUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageParser {
	private static final MessageParser instance = new MessageParser();

	public static MessageParser getInstance() {
		return instance;
	}

	private MessageParser() {

	}

	public Command parseCommand(String data) {
		if (data == null) {
			return null;
		} else {
			try {
				JSONObject json = new JSONObject(data);
				Command cmd = new Command();
				cmd.setMethod(json.getString("command"));
				JSONObject params = json.has("params") ? json
						.getJSONObject("params") : new JSONObject();
				Map<String, Object> maps = new HashMap<String, Object>();
				Iterator<String> iter = params.keys();
				while (iter.hasNext()) {
					String key = iter.next();
					// Values keep their org.json types, so nested objects stay JSONObject and JSON
					// null stays JSONObject.NULL; ForceOffLineCmd reads its params through
					// toString.
					maps.put(key, params.get(key));
				}
				cmd.setParams(maps);
				return cmd;
			} catch (JSONException e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
				return null;
			}
		}
	}

}
