/*
 * Message requests for one user. read and delete send the chosen ids as one JSON array under
 * idList, so a single request covers any number of messages; a params failure goes straight to
 * onNG(false, ...).
 */
package com.uu163.utourist.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.uu163.utourist.api.JsonInvoke.OnResultListener;

/**
 * The user's system messages. list is User.messages under the name its caller uses.
 */
public class Message {
	public static void list(long uid, int pageIndex, OnResultListener listener) {
		// uid is narrowed to int, so a value beyond the int range wraps before it reaches
		// User.messages.
		User.messages((int) uid, pageIndex, listener);
	}
	
	public static void read(long uid, ArrayList<Integer> idList, OnResultListener listener) {
		try {
			JSONObject params = new JSONObject();
			params.put("uid", uid);
			// An empty list is sent as [].
			params.put("idList", new JSONArray(idList));
			JsonInvoke.asyncInvoke("message.read", params, listener);
		} catch(Exception e){
			if ( listener != null ){
				listener.onNG(false, e.toString());
			}
		}
	}
	
	public static void delete(long uid, ArrayList<Integer> idList, OnResultListener listener) {
		try {
			JSONObject params = new JSONObject();
			params.put("uid", uid);
			params.put("idList", new JSONArray(idList));
			JsonInvoke.asyncInvoke("message.delete", params, listener);
		} catch(Exception e){
			if ( listener != null ){
				listener.onNG(false, e.toString());
			}
		}
	}
}
