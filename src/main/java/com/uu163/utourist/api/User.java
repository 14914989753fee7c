/*
 * Account, profile, contact, advisor and message requests to the remote JSON service. Each method
 * copies its arguments into a new JSONObject under the server's field names and calls
 * JsonInvoke.asyncInvoke with a method name, so the outcome reaches only the OnResultListener; an
 * exception while building or starting the request goes to listener.onNG(false, message), or is
 * dropped when listener is null. The two listener-less methods block on JsonInvoke.invoke and
 * return its reply, or null after any exception. Password reset is spread over three calls to one
 * remote method, told apart by a step number.
 */
package com.uu163.utourist.api;

import org.json.JSONObject;

import com.uu163.utourist.api.JsonInvoke.OnResultListener;

public class User {
	public static void login(String username, String password, OnResultListener listener) {
		try {
			JSONObject params = new JSONObject();
			params.put("usr", username);
			params.put("pwd", password);
			// Both login variants send admin false, so neither can ask for an admin login.
			params.put("admin", false);
			JsonInvoke.asyncInvoke("user.login", params, listener);
		} catch(Exception e){
			if ( listener != null ){
				listener.onNG(false, e.toString());
			}
		}
	}
	
	public static JSONObject login(String username, String password, int timeout) {
		// Returned as is when invoke succeeds; any exception, including one from invoke after the
		// timeout, leaves it null, so callers must check before use.
		JSONObject rsp = null;
		try {
			JSONObject params = new JSONObject();
			params.put("usr", username);
			params.put("pwd", password);
			params.put("admin", false);
			rsp = JsonInvoke.invoke("user.login", params, timeout);
		} catch(Exception e){}
		return rsp;
	}	
	
	public static void reg(String username, String password, String usrCode, String usrMobile, OnResultListener listener) {
		try {
			JSONObject params = new JSONObject();
			params.put("usr", username);
			params.put("pwd", password);
			// usrCode is sent as code alongside the same usr and mobile that sendRegSms takes.
			params.put("code", usrCode);
			params.put("mobile", usrMobile);
			JsonInvoke.asyncInvoke("user.reg", params, listener);
		} catch(Exception e){
			if ( listener != null ){
				listener.onNG(false, e.toString());
			}
		}
	}
	
	public static void sendRegSms(String username, String usrMobile, OnResultListener listener) {
		try {
			JSONObject params = new JSONObject();
			params.put("usr", username);
			params.put("mobile", usrMobile);
			JsonInvoke.asyncInvoke("user.sendRegSms", params, listener);
		} catch(Exception e){
			if ( listener != null ){
				listener.onNG(false, e.toString());
			}
		}
	}
	
	public static void messages(int u_id, int pageIndex, OnResultListener listener) {
		try {
			JSONObject params = new JSONObject();
			// Pages hold 15 messages; pageIndex goes to the server unchanged.
			params.put("pageSize", 15);
			params.put("pageIndex", pageIndex);
			params.put("uid", u_id);
			JsonInvoke.asyncInvoke("message.list", params, listener);
		} catch(Exception e){
			if ( listener != null ){
				listener.onNG(false, e.toString());
			}
		}
	}
	
	public static void updateLoginPwd(long uid, String oldPwd, String loginPwd, OnResultListener listener) {
		try {
			JSONObject params = new JSONObject();
			params.put("uid", uid);
			// The current password travels with the new one, as oldPwd and newPwd.
			params.put("oldPwd", oldPwd);
			params.put("newPwd", loginPwd);
			JsonInvoke.asyncInvoke("user.updateLoginPwd", params, listener);
		} catch(Exception e){
			if ( listener != null ){
				listener.onNG(false, e.toString());
			}
		}
	}
	
	public static void sendBindSms(long uid, String loginPwd, String mobile, OnResultListener listener) {
		try {
			JSONObject params = new JSONObject();
			params.put("uid", uid);
			// The login password goes out as pwd here and in updateMobile, which adds code and the
			// new mobile.
			params.put("pwd", loginPwd);
			params.put("mobile", mobile);
			JsonInvoke.asyncInvoke("user.sendBindSms", params, listener);
		} catch(Exception e){
			if ( listener != null ){
				listener.onNG(false, e.toString());
			}
		}
	}
	
	public static void updateMobile(long uid, String loginPwd, String code, String newMobile, OnResultListener listener) {
		try {
			JSONObject params = new JSONObject();
			params.put("uid", uid);
			params.put("pwd", loginPwd);
			params.put("code", code);
			params.put("mobile", newMobile);
			JsonInvoke.asyncInvoke("user.updateMobile", params, listener);
		} catch(Exception e){
			if ( listener != null ){
				listener.onNG(false, e.toString());
			}
		}
	}
	
	public static void forgetPwd1(String usr, String codeTag, String code, OnResultListener listener) {
		try {
			JSONObject params = new JSONObject();
			// Step 1 sends usr with codeTag and code; step 2 drops codeTag; step 3 sends the new
			// password under password rather than pwd.
			params.put("step", 1);
			params.put("usr", usr);
			params.put("codeTag", codeTag);
			params.put("code", code);
			JsonInvoke.asyncInvoke("user.pwd", params, listener);
		} catch(Exception e){
			if ( listener != null ){
				listener.onNG(false, e.toString());
			}
		}
	}
	
	public static void forgetPwd2(String usr, String code, OnResultListener listener) {
		try {
			JSONObject params = new JSONObject();
			// Same remote method as step 1; only step and the fields that follow it differ.
			params.put("step", 2);
			params.put("usr", usr);
			params.put("code", code);
			JsonInvoke.asyncInvoke("user.pwd", params, listener);
		} catch(Exception e){
			if ( listener != null ){
				listener.onNG(false, e.toString());
			}
		}
	}
	
	public static void forgetPwd3(String usr, String logonPwd, OnResultListener listener) {
		try {
			JSONObject params = new JSONObject();
			// No code is resent here, so step 3 relies on whatever the server kept from the
			// earlier steps.
			params.put("step", 3);
			params.put("usr", usr);
			params.put("password", logonPwd);
			JsonInvoke.asyncInvoke("user.pwd", params, listener);
		} catch(Exception e){
			if ( listener != null ){
				listener.onNG(false, e.toString());
			}
		}
	}
	
	public static void sendPwdSms(String usr, OnResultListener listener) {
		try {
			JSONObject params = new JSONObject();
			// Only the user name is sent; no mobile, unlike sendRegSms.
			params.put("usr", usr);
			JsonInvoke.asyncInvoke("user.sendPwdSms", params, listener);
		} catch(Exception e){
			if ( listener != null ){
				listener.onNG(false, e.toString());
			}
		}
	}
	
	public static void listContact(long u_id, OnResultListener listener) {
		try {
			JSONObject params = new JSONObject();
			params.put("uid", u_id);
			JsonInvoke.asyncInvoke("contact.list", params, listener);
		} catch(Exception e){
			if ( listener != null ){
				listener.onNG(false, e.toString());
			}
		}
	}
	
	public static void saveContact(long u_id, int contact_id, String name, String identityNo, String mobile, OnResultListener listener) {
		try {
			JSONObject params = new JSONObject();
			// A contact_id of 0 leaves id out of the request; any other value is sent, so
			// contact_id 7 yields id 7 next to uid, name, identityNo and mobile.
			if ( contact_id != 0 )params.put("id", contact_id);
			params.put("uid", u_id);
			params.put("name", name);
			params.put("identityNo", identityNo);
			params.put("mobile", mobile);
			JsonInvoke.asyncInvoke("contact.save", params, listener);
		} catch(Exception e){
			if ( listener != null ){
				listener.onNG(false, e.toString());
			}
		}
	}
	
	public static void deleteContact(long u_id, int contact_id, OnResultListener listener) {
		try {
			JSONObject params = new JSONObject();
			// Unlike saveContact, id is always sent here, even when contact_id is 0.
			params.put("id", contact_id);
			params.put("uid", u_id);
			JsonInvoke.asyncInvoke("contact.delete", params, listener);
		} catch(Exception e){
			if ( listener != null ){
				listener.onNG(false, e.toString());
			}
		}
	}
	
	/**
	 * Only one field is sent per call: the first non-null argument in the order ageDesc, gender,
	 * avatar, cityGuid, goodAt, intro. Passing gender "male" and intro "hi" sends key u_gender only.
	 * With all six null, the request carries just uid.
	 */
	public static void updateInfo(long uid, String ageDesc, String gender, String avatar, String cityGuid, String goodAt, String intro, OnResultListener listener) {
		try {
			JSONObject params = new JSONObject();
			params.put("uid", uid);
			// The else-if chain fixes the priority; to change several fields, call once per field,
			// each time with only that argument non-null.
			if (ageDesc != null) {
				params.put("key", "u_age_des");
				params.put("value", ageDesc);
			}
			else if (gender != null) {
				params.put("key", "u_gender");
				params.put("value", gender);
			}
			else if (avatar != null) {
				params.put("key", "u_avatar");
				params.put("value", avatar);
			}
			else if (cityGuid != null) {
				params.put("key", "city_guid");
				params.put("value", cityGuid);
			}
			else if (goodAt != null) {
				params.put("key", "f_good_at");
				params.put("value", goodAt);
			}
			else if (intro != null) {
				params.put("key", "f_intro");
				params.put("value", intro);
			}
			// The request is sent even when no branch matched, so the server then receives uid
			// without key or value.
			JsonInvoke.asyncInvoke("user.updateInfo", params, listener);
		} catch(Exception e){
			if ( listener != null ){
				listener.onNG(false, e.toString());
			}
		}
	}
	
	public static JSONObject updateInfo(long uid, String ageDesc, String gender, String avatar, String cityGuid, String goodAt, String intro) {
		// Same field selection as the listener version; returns invoke's reply, or null after any
		// exception. Unlike the blocking login, no timeout is passed.
		JSONObject rsp = null;
		try {
			JSONObject params = new JSONObject();
			params.put("uid", uid);
			if (ageDesc != null) {
				params.put("key", "u_age_des");
				params.put("value", ageDesc);
			}
			else if (gender != null) {
				params.put("key", "u_gender");
				params.put("value", gender);
			}
			else if (avatar != null) {
				params.put("key", "u_avatar");
				params.put("value", avatar);
			}
			else if (cityGuid != null) {
				params.put("key", "city_guid");
				params.put("value", cityGuid);
			}
			else if (goodAt != null) {
				params.put("key", "f_good_at");
				params.put("value", goodAt);
			}
			else if (intro != null) {
				params.put("key", "f_intro");
				params.put("value", intro);
			}
			rsp = JsonInvoke.invoke("user.updateInfo", params);
		} catch(Exception e){}
		return rsp;
	}
	
	public static void getBind(long u_id, OnResultListener listener) {
		try {
			JSONObject params = new JSONObject();
			params.put("uid", u_id);
			JsonInvoke.asyncInvoke("user.getBind", params, listener);
		} catch(Exception e){
			if ( listener != null ){
				listener.onNG(false, e.toString());
			}
		}
	}
	
	public static void readInfo(long u_id, OnResultListener listener) {
		try {
			JSONObject params = new JSONObject();
			params.put("uid", u_id);
			// readInfo uses the remote method user.checkLogin; its reply comes back through the
			// listener.
			JsonInvoke.asyncInvoke("user.checkLogin", params, listener);
		} catch(Exception e){
			if ( listener != null ){
				listener.onNG(false, e.toString());
			}
		}
	}
	
	public static void beFriend(long u_id, int f_city_id, OnResultListener listener) {
		try {
			JSONObject params = new JSONObject();
			params.put("uid", u_id);
			// beFriend and exitFriend call the same remote method; exitFriend differs only by
			// adding quit true.
			params.put("cityId", f_city_id);
			JsonInvoke.asyncInvoke("user.beFriend", params, listener);
		} catch(Exception e){
			if ( listener != null ){
				listener.onNG(false, e.toString());
			}
		}
	}
	
	public static void exitFriend(long u_id, int f_city_id, OnResultListener listener) {
		try {
			JSONObject params = new JSONObject();
			params.put("uid", u_id);
			params.put("cityId", f_city_id);
			// The quit flag is what turns this call into leaving; without it the request matches
			// beFriend's.
			params.put("quit", true);
			JsonInvoke.asyncInvoke("user.beFriend", params, listener);
		} catch(Exception e){
			if ( listener != null ){
				listener.onNG(false, e.toString());
			}
		}
	}
	
	public static void regProtocol( OnResultListener listener ) {
		try {
			JSONObject params = new JSONObject();
			// Same remote method as Shuttle.buyNotes; only the intro code selects the text.
			params.put("introCode", "RegProtocol");
			JsonInvoke.asyncInvoke("common.getIntro", params, listener);
		} catch(Exception e){
			if ( listener != null ){
				listener.onNG(false, e.toString());
			}
		}
	}
	
	//旅游顾问咨询的未读消息数
	public static void getNewMsgCount( long u_id, OnResultListener listener ) {
		try {
			JSONObject params = new JSONObject();
			// Only uid is sent; the count comes back through the listener.
			params.put("uid", u_id);
			JsonInvoke.asyncInvoke("friend.getNewMsgCount", params, listener);
		} catch(Exception e){
			if ( listener != null ){
				listener.onNG(false, e.toString());
			}
		}
	}
	
	//清空旅游顾问咨询的未读消息
	public static void clearNewMsgCount( long u_id, OnResultListener listener ) {
		try {
			JSONObject params = new JSONObject();
			// Same single uid parameter as getNewMsgCount, but sent to the clearing method.
			params.put("uid", u_id);
			JsonInvoke.asyncInvoke("friend.clearNewMsgCount", params, listener);
		} catch(Exception e){
			if ( listener != null ){
				listener.onNG(false, e.toString());
			}
		}
	}
}
