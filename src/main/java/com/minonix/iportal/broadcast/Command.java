package com.minonix.iportal.broadcast;

import java.util.Map;

import org.json.JSONObject;

/**
 * A command carried by a push or XMPP message: {"command": method, "params": {...}}.
 */
public class Command {
	/**
	 * The key under which CommandFactory finds the executor.
	 */
	private String method;
	private Map<String, Object> params;

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public Map<String, Object> getParams() {
		return params;
	}

	public void setParams(Map<String, Object> params) {
		this.params = params;
	}

	/**
	 * The wire form, the mirror of MessageParser.parseCommand.
	 */
	@Override
	public String toString() {
		JSONObject json = new JSONObject();
		try {
			json.put("command", method);
			// Null params are written as {}, so "params" is always an object.
			json.put("params", params == null ? new JSONObject() : new JSONObject(params));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json.toString();
	}
}
