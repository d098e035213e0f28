// Stand-in for the Alipay SDK's PayTask: billing is not rebuilt here. It answers unpaid (resultStatus 6001,
// the user left); only a test's own call to answerForTest sets another answer.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	public static final String UNPAID = "resultStatus={6001};memo={用户中途取消};result={}";
	private static String answer = UNPAID;

	public PayTask(Activity activity) {
	}

	/**
	 * Ignores orderInfo and pays nothing; the real PayTask submits the order and returns Alipay's
	 * answer.
	 */
	public String pay(String orderInfo) {
		return answer;
	}

	public static void answerForTest(String result) {
		answer = result;
	}
}
