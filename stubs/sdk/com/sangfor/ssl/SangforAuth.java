// Stands in for the Sangfor SSL VPN SDK's com.sangfor.ssl.SangforAuth. These machines have no
// Sangfor VPN gateway or client: vpnInit and vpnLogin fail with an explanation in vpnGeterr(), and
// the VPN never reaches the working status (5).
package com.sangfor.ssl;

import android.app.Application;

public class SangforAuth {

	public static final int VPN_STATUS_UNSTART = 0;

	private static SangforAuth instance;

	private int moduleUsed;
	private String lastError = "";

	public static synchronized SangforAuth getInstance() {
		if (instance == null) {
			instance = new SangforAuth();
		}
		return instance;
	}

	public void init(Application application, IVpnDelegate delegate, IVpnDelegate reloginDelegate, int module)
			throws SFException {
		if (application == null || delegate == null) {
			throw new SFException("init needs an application and a delegate");
		}
		this.moduleUsed = module;
	}

	public void setDelegate(IVpnDelegate delegate) {
	}

	public void setLoginParam(String key, String value) {
	}

	public int getModuleUsed() {
		return moduleUsed;
	}

	public int vpnQueryStatus() {
		return VPN_STATUS_UNSTART;
	}

	public String vpnGeterr() {
		return lastError;
	}

	/** The error text itself: there is no password policy to explain. */
	public String getPasswordSafePolicyPrompt(String error) {
		return error;
	}

	public boolean vpnInit(long ip, int port) {
		lastError = "no Sangfor VPN service on this machine (gateway " + longToIp(ip) + ":" + port + ")";
		return false;
	}

	public boolean vpnLogin(int authType) {
		lastError = "VPN not initialised: no Sangfor VPN service on this machine";
		return false;
	}

	private static String longToIp(long ip) {
		return ((ip >> 24) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + (ip & 0xFF);
	}
}
