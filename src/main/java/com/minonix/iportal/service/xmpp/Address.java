/*
 * Holds a "protocol:path" address; the constants define "u" and "b" protocols, and "b:0" and "b:1"
 * name two fixed boxes. Null or blank input gives empty parts, and toString joins the parts back
 * with a colon.
 */
package com.minonix.iportal.service.xmpp;

public class Address {
	private String protocol;
	private String path;
	public static final String USER_PROTOCOL = "u";
	public static final String BOX_PROTOCOL = "b";
	
	public static final String SYSTEM_ID = BOX_PROTOCOL + ":0";
	public static final String FRIENDREQUEST_ID = BOX_PROTOCOL + ":1";
	public Address(String address) {
		if (address != null && address.trim().length() != 0) {
			// Only the first two colon-separated parts are kept, so "u:a:b" gives path "a";
			// non-blank input with no colon throws ArrayIndexOutOfBoundsException.
			String[] splits = address.split(":");
			this.protocol = splits[0];
			this.path = splits[1];
		} else {
			this.protocol = "";
			this.path ="";
		}
	}
	
	public Address(String protocol,String path) {
		this.protocol = protocol;
		this.path = path;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	@Override
	public String toString() {
		return protocol + ":" + path;
	}
	
	
	
}
