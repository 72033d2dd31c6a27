package com.minonix.iportal.util;

import java.util.Map;

/**
 * A native app's entry: the activity class name and the extras parsed from its "?k=v&k2=v2" part.
 */
public class IntentPath {
	private String name;
	/**
	 * Extras by key from the "?k=v" part; null until setParams is called.
	 */
	private Map<String, String> params;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Map<String, String> getParams() {
		return params;
	}

	public void setParams(Map<String, String> params) {
		this.params = params;
	}
}
