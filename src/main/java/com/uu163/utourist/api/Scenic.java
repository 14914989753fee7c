/*
 * Scenic-spot requests to the remote JSON service: each method packs its arguments into a
 * JSONObject and passes it to JsonInvoke.asyncInvoke with a method name, so results arrive only
 * through the listener. An exception while building or starting a request goes to
 * listener.onNG(false, message), or is dropped when listener is null.
 */
package com.uu163.utourist.api;

import org.json.JSONObject;

import com.uu163.utourist.api.JsonInvoke.OnResultListener;

public class Scenic {
	public static void getScenic(int scenicId, int figureSize, OnResultListener listener ) {
		try {
			JSONObject params = new JSONObject();
			params.put("scenicId", scenicId);
			params.put("figureWidth", figureSize);
			// Height is half the width, cut to an int: figureSize 301 gives 150.5, sent as 150.
			params.put("figureHeight", (int)(figureSize * 0.5));
			JsonInvoke.asyncInvoke("scenic.getScenic", params, listener);
		} catch(Exception e){
			if ( listener != null ){
				listener.onNG(false, e.toString());
			}
		}
	}
	
	public static void listScenicTicket(int scenicId, OnResultListener listener ) {
		try {
			JSONObject params = new JSONObject();
			params.put("scenicId", scenicId);
			// Ticket images use a fixed 320 by 240 size rather than one scaled from a caller value
			// as in getScenic.
			params.put("figureWidth", 320);
			params.put("figureHeight", 240);
			JsonInvoke.asyncInvoke("scenic.listScenicTicket", params, listener);
		} catch(Exception e){
			if ( listener != null ){
				listener.onNG(false, e.toString());
			}
		}
	}
	
	public static void bookScenicTicket(long uid, int ticketId, int adult, String adultPlayDate, String psgName, 
			String psgMobile, String psgIdCard, OnResultListener listener ) {
		try {
			JSONObject params = new JSONObject();
			params.put("uid", uid);
			params.put("ticketId", ticketId);
			params.put("adult", adult);
			// The play date goes out as the caller's string; its format is not checked here.
			params.put("adultPlayDate", adultPlayDate);
			params.put("name", psgName);
			params.put("mobile", psgMobile);
			params.put("idCard", psgIdCard);
			JsonInvoke.asyncInvoke("scenic.bookScenicTicket", params, listener);
		} catch(Exception e){
			if ( listener != null ){
				listener.onNG(false, e.toString());
			}
		}
	}
}
