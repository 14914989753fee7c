package com.unionpay;

import android.content.Context;

/**
 * Stand-in for the UnionPay SDK's plugin launcher. The billing service is not rebuilt: there is no
 * plugin to start or install, so startPay answers PLUGIN_NOT_FOUND. Only a test's own code may set
 * paid, to get PLUGIN_VALID.
 */
public class UPPayAssistEx {
	public static final int PLUGIN_VALID = 0;
	public static final int PLUGIN_NOT_FOUND = -1;

	/** Set only by a test's own call; nothing in the app sets it. */
	public static boolean paid = false;

	public static int startPay(Context context, String spId, String sysProvider, String tn, String mode) {
		// Even with paid set, no pay screen opens, so no activity result ever follows, unlike with
		// the SDK.
		return paid ? PLUGIN_VALID : PLUGIN_NOT_FOUND;
	}

	public static boolean installUPPayPlugin(Context context) {
		return false;
	}
}
