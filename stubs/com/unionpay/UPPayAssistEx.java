// Stand-in for the UnionPay payment plug-in's entry: billing is not rebuilt here, and the plug-in is not
// installed, so startPay answers -1 (plug-in missing) and installing it only logs the request.
package com.unionpay;

import android.content.Context;
import android.util.Log;

public class UPPayAssistEx {
	public static final String TAG = "UPPayAssistEx";

	/**
	 * Always answers -1 as if the plug-in were missing; the real startPay launches the plug-in
	 * when installed.
	 */
	public static int startPay(Context context, String spId, String sysProvider, String orderInfo, String mode) {
		Log.i(TAG, "startPay order=" + orderInfo + " mode=" + mode + ": plug-in not installed");
		return -1;
	}

	public static void installUPPayPlugin(Context context) {
		Log.i(TAG, "installUPPayPlugin");
	}
}
