// Stands in for the Sangfor SSL VPN SDK's com.sangfor.ssl.SFException.
package com.sangfor.ssl;

public class SFException extends Exception {

	private static final long serialVersionUID = 1L;

	public SFException(String message) {
		super(message);
	}
}
