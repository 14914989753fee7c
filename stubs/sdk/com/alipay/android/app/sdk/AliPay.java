/*
 * pay returns at once, unlike the real SDK, which opens Alipay's payment screen.
 */
package com.alipay.android.app.sdk;

import android.app.Activity;
import android.os.Handler;

/**
 * Stand-in for the old Alipay SDK's pay call. The billing service is not rebuilt: pay answers
 * unpaid (status 4000) in the "resultStatus={..};memo={..};result={..}" form. Only a test's own
 * code may set paid, to get status 9000.
 */
public class AliPay {
	/** Set only by a test's own call; nothing in the app sets it. */
	public static boolean paid = false;

	public AliPay(Activity context, Handler handler) {
	}

	public String pay(String orderInfo) {
		if (paid)
			return "resultStatus={9000};memo={};result={" + orderInfo + "}";
		return "resultStatus={4000};memo={支付宝不可用，订单未支付};result={}";
	}
}
