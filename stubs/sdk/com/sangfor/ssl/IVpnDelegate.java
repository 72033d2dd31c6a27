// Stands in for the Sangfor SSL VPN SDK's com.sangfor.ssl.IVpnDelegate (with the relogin callback
// of its IReLoginDelegate): what SangforAuth reports to.
package com.sangfor.ssl;

public interface IVpnDelegate {

	/** vpnResult: 1 init done, 2 auth done, -1 auth failed, -2 init failed, 3 logout, 4 cancelled. */
	void vpnCallback(int vpnResult, int authType);

	void vpnRndCodeCallback(byte[] data);

	/** status 0 relogin started, 1 relogin ended (result -1 = success). */
	void reloginCallback(int status, int result);
}
