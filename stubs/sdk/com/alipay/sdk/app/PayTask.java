// Stands in for the Alipay SDK's com.alipay.sdk.app.PayTask. There is no Alipay here: every
// payment answers unpaid (resultStatus 6001, cancelled by the user) unless a test has set another
// answer through setResultForTest.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

	private static Map<String, String> resultForTest;

	/** The activity would host Alipay's own screens; there are none here. */
	public PayTask(Activity activity) {
	}

	/** Keys resultStatus, result and memo. */
	public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
		Map<String, String> forTest = resultForTest;
		if (forTest != null) {
			return new HashMap<String, String>(forTest);
		}
		// Alipay's real payV2 runs a payment; this answers cancelled without one.
		Map<String, String> result = new HashMap<String, String>();
		result.put("resultStatus", "6001");
		result.put("result", "");
		result.put("memo", "用户取消");
		return result;
	}

	/** For tests only: the answer payV2 gives from now on; null restores the unpaid answer. */
	public static void setResultForTest(Map<String, String> result) {
		resultForTest = result == null ? null : new HashMap<String, String>(result);
	}
}
