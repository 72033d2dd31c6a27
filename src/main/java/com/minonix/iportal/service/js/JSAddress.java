/*
 * Splits a window id at ':' into protocol and path; "a:12" gives protocol "a" and path "12", and
 * null or blank ids give two empty strings.
 */
package com.minonix.iportal.service.js;

/**
 * JS窗口地址，格式为"协议:路径"，如"a:12"、"m:12"、"w:3"
 */
public class JSAddress {
	private String protocol;
	private String path;

	public JSAddress(String windowId) {
		if (windowId != null && windowId.trim().length() != 0) {
			String[] splits = windowId.split(":");
			this.protocol = splits[0];
			this.path = splits[1];
		} else {
			this.protocol = "";
			this.path = "";
		}
	}

	public String getProtocol() {
		return protocol;
	}

	public String getPath() {
		return path;
	}
}
