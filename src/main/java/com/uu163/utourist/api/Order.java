/*
 * Builds the request for each order and payment step and posts it through JsonInvoke. All calls
 * except getTn are asynchronous, report through the listener, and turn a params failure into
 * onNG(false, exception text) on the calling thread. getTn instead blocks in JsonInvoke.invoke.
 */
package com.uu163.utourist.api;

import android.app.Activity;

import org.json.JSONObject;

import com.uu163.utourist.api.JsonInvoke.OnResultListener;

/**
 * Order and payment calls. The order is named by orderType and orderNo, as in Bang.pay.
 */
public class Order {
	public static void listOrder(long uid, int pageIndex, OnResultListener listener) {
		try {
			JSONObject params = new JSONObject();
			params.put("uid", uid);
			// Order pages are fixed at 15 rows.
			params.put("pageSize", 15);
			params.put("pageIndex", pageIndex);
			JsonInvoke.asyncInvoke("order.listOrder", params, listener);
		} catch(Exception e){
			if ( listener != null ){
				listener.onNG(false, e.toString());
			}
		}
	}
	
	public static void getOrder(String ordType, String ordNo, OnResultListener listener) {
		try {
			JSONObject params = new JSONObject();
			params.put("orderType", ordType);
			params.put("orderNo", ordNo);
			JsonInvoke.asyncInvoke("order.getOrder", params, listener);
		} catch(Exception e){
			if ( listener != null ){
				listener.onNG(false, e.toString());
			}
		}
	}
	
	public static void updateOrder(String ordNo, OnResultListener listener) {
		try {
			JSONObject params = new JSONObject();
			params.put("orderNo", ordNo);
			JsonInvoke.asyncInvoke("order.updateOrder", params, listener);
		} catch(Exception e){
			if ( listener != null ){
				listener.onNG(false, e.toString());
			}
		}
	}
	
	/**
	 * Returns the UnionPay trade number reply {result, reason, tn} directly, or null if any exception
	 * is thrown.
	 */
	public static JSONObject getTn(String ordType, String ordNo) {
		JSONObject rsp = null;
		try {
			JSONObject params = new JSONObject();
			params.put("orderType", ordType);
			params.put("orderNo", ordNo);
			// Runs on the caller's thread and can wait for both JsonInvoke timeouts, so Android
			// needs it to run off the main thread.
			rsp = JsonInvoke.invoke("order.getTn", params);
		} catch(Exception e){}
		return rsp;
	}
	
	public static void signPayByRSA(String ordNo, String extra, Activity activity, OnResultListener listener) {
		try {
			JSONObject params = new JSONObject();
			params.put("orderNo", ordNo);
			params.put("extra", extra);
			JsonInvoke.asyncInvoke("order.signPayByRSA", params, listener);
		} catch(Exception e){
			if ( listener != null ){
				listener.onNG(false, e.toString());
			}
		}
	}
	
	public static void weixinPay(String ordType, String ordNo, OnResultListener listener) {
		try {
			JSONObject params = new JSONObject();
			params.put("orderType", ordType);
			params.put("orderNo", ordNo);
			JsonInvoke.asyncInvoke("order.weixinPay", params, listener);
		} catch(Exception e){
			if ( listener != null ){
				listener.onNG(false, e.toString());
			}
		}
	}
	
	/**
	 * cardNo and the isCardNo flag are always sent together, whatever the flag's value.
	 */
	public static void applyEPay(String mobile, String ordNo, boolean isCardNo, String cardNo, OnResultListener listener) {
		try {
			JSONObject params = new JSONObject();
			params.put("mobile", mobile);
			params.put("orderNo", ordNo);
			params.put("isCardNo", isCardNo);
			params.put("cardNo", cardNo);
			JsonInvoke.asyncInvoke("order.applyEPay", params, listener);
		} catch(Exception e){
			if ( listener != null ){
				listener.onNG(false, e.toString());
			}
		}
	}
	
	/**
	 * All four values are sent exactly as given.
	 */
	public static void submitEPay(String code, String ordNo, String serialNo, String submitTime, OnResultListener listener) {
		try {
			JSONObject params = new JSONObject();
			params.put("code", code);
			params.put("orderNo", ordNo);
			params.put("serialNo", serialNo);
			params.put("submitTime", submitTime);
			JsonInvoke.asyncInvoke("order.submitEPay", params, listener);
		} catch(Exception e){
			if ( listener != null ){
				listener.onNG(false, e.toString());
			}
		}
	}
}
