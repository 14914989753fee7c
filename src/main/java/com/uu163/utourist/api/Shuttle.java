/*
 * Bus-ticket requests to the remote JSON service: sites, ticket lists, a single voyage, booking
 * and the purchase notes text. Each method copies its arguments into a new JSONObject under the
 * server's field names and calls JsonInvoke.asyncInvoke, so replies reach only the
 * OnResultListener. Exceptions thrown while building or starting a request become
 * listener.onNG(false, message) when a listener is given. The one listener-less method blocks on
 * JsonInvoke.invoke and returns its reply, or null after any exception.
 */
package com.uu163.utourist.api;

import org.json.JSONObject;

import com.uu163.utourist.api.JsonInvoke.OnResultListener;

public class Shuttle {
	public static void listFromSite( OnResultListener listener ) {
		try {
			JSONObject params = new JSONObject();
			// listFromSite and listToSite call the same remote method; only siteType (0 here, 1
			// there) and fromSite differ.
			params.put("siteType", 0);
			params.put("fromSite", "");
			JsonInvoke.asyncInvoke("busTicket.listBusSite", params, listener);
		} catch(Exception e){
			if ( listener != null ){
				listener.onNG(false, e.toString());
			}
		}
	}
	
	public static void listToSite( String fromSite, OnResultListener listener ) {
		try {
			JSONObject params = new JSONObject();
			params.put("siteType", 1);
			// With org.json, a null value removes the key, so a null fromSite leaves fromSite out
			// of the request instead of sending it empty.
			params.put("fromSite", fromSite);
			JsonInvoke.asyncInvoke("busTicket.listBusSite", params, listener);
		} catch(Exception e){
			if ( listener != null ){
				listener.onNG(false, e.toString());
			}
		}
	}
	
	public static void listTicket( String fromSite, String toSite, String date, int pageIndex, OnResultListener listener ) {
		try {
			JSONObject params = new JSONObject();
			params.put("fromSite", fromSite);
			params.put("toSite", toSite);
			params.put("date", date);
			// Pages are fixed at 15 rows; pageIndex is passed unchanged, so its base is whatever
			// the server uses.
			params.put("pageSize", 15);
			params.put("pageIndex", pageIndex);
			JsonInvoke.asyncInvoke("busTicket.listBusTicket", params, listener);
		} catch(Exception e){
			if ( listener != null ){
				listener.onNG(false, e.toString());
			}
		}
	}
	
	public static void getTicketVoy( String fromSite, String toSite, String date, String lineNumber, OnResultListener listener ) {
		try {
			JSONObject params = new JSONObject();
			// This call names the stops fromCode and toCode, while listTicket sends fromSite and
			// toSite, although callers pass the same site strings to both.
			params.put("fromCode", fromSite);
			params.put("toCode", toSite);
			params.put("date", date);
			params.put("lineNumber", lineNumber);
			JsonInvoke.asyncInvoke("busTicket.getBusTicketVoy", params, listener);
		} catch(Exception e){
			if ( listener != null ){
				listener.onNG(false, e.toString());
			}
		}
	}
	
	public static JSONObject getTicketVoy( String fromSite, String toSite, String date, String lineNumber ){
		// Blocking twin of the method above: stays null if any exception is thrown, so a null
		// return covers every failure with no reason given.
		JSONObject rsp = null;
		try {
			JSONObject params = new JSONObject();
			params.put("fromCode", fromSite);
			params.put("toCode", toSite);
			params.put("date", date);
			params.put("lineNumber", lineNumber);
			rsp = JsonInvoke.invoke("busTicket.getBusTicketVoy", params);
		} catch(Exception e){}
		return rsp;
	}
	
	public static void bookTicket( long u_id, String fromSite, String toSite, String date, String lineNumber, int psg_num, 
			String psgName, String psgMobile, String psgIdCard, OnResultListener listener ) {
		try {
			JSONObject params = new JSONObject();
			params.put("fromCode", fromSite);
			params.put("toCode", toSite);
			params.put("date", date);
			params.put("lineNumber", lineNumber);
			params.put("uid", u_id);
			// psg_num goes out as count and the ID card as psgId; bookTicket takes a single name,
			// mobile and ID card whatever the count.
			params.put("count", psg_num);
			params.put("psgName", psgName);
			params.put("psgId", psgIdCard);
			params.put("psgMobile", psgMobile);
			JsonInvoke.asyncInvoke("busTicket.bookBusTicket", params, listener);
		} catch(Exception e){
			if ( listener != null ){
				listener.onNG(false, e.toString());
			}
		}
	}
	
	public static void buyNotes( OnResultListener listener ) {
		try {
			JSONObject params = new JSONObject();
			// The fixed intro code picks which text common.getIntro returns; User.regProtocol
			// reads another text from the same remote method.
			params.put("introCode", "BusBuy");
			JsonInvoke.asyncInvoke("common.getIntro", params, listener);
		} catch(Exception e){
			if ( listener != null ){
				listener.onNG(false, e.toString());
			}
		}
	}
}
