/*
 * Keeps the login state for the whole process in static fields and lets other screens require a
 * login before continuing; it is also the login screen. The ensureLogin variants record a pending
 * action, either an intent to start or a listener to call. They then continue at once if a user id
 * is known, try a silent login from saved preferences, or open this screen. Every successful login
 * goes through fillUserInfo to afterLogin, which runs the pending action once. clearUserInfo,
 * logout and switchUser reset the statics and saved credentials and notify Application through
 * dataChanged(User).
 */
package com.uu163.utourist.user;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.valrivio.common.sketch.Sketch;
import com.valrivio.common.utils.StrUtil;
import com.valrivio.common.utils.Utility;
import com.valrivio.uiparts.views.ToastEx;
import com.uu163.utourist.Application;
import com.uu163.utourist.BaseActivity;
import com.uu163.utourist.BaseFragment;
import com.uu163.utourist.R;
import com.uu163.utourist.api.JsonInvoke;
import com.uu163.utourist.api.User;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
	public interface OnLoginListener{
		void onLogin(long uid);
	}
	
	/**
	 * Pending-action state written by ensureLogin and read by afterLogin. Each ensureLogin call
	 * overwrites it, so only the latest request survives.
	 */
	private static Context mContext = null;
	private static Intent mIntent = null;
	private static OnLoginListener mListener = null;
	
	/**
	 * Zero means not logged in; hasLogin, ensureLogin and afterLogin all test this value.
	 */
	private static long mUserId = 0;
	private static boolean mIsTalent = false;
	private static String mAvatar = "";
	private static String mUser = "";
	private static String mNickName = "";
	private static JSONObject mUserInfo = null; // 详细用户信息
	
	public static long getUserId_2() {
		return mUserId;
	}
	
	public static void setIsTalent(boolean b){
		mIsTalent = b;
	}
	public static boolean isTalent() {
		return mIsTalent;
	}
	public static String getAvatar(){
		// These getters never return null; they fall back to "".
		return mAvatar!=null ? mAvatar : "";
	}

	public static String getUser_2(){
		return mUser!=null ? mUser : "";
	}
	public static String getNickName(){
		return mNickName!=null ? mNickName : "";
	}
	
	public static void setUserInfo(JSONObject info){
		mUserInfo = info;
	}
	public static JSONObject getUserInfo(){
		return mUserInfo;
	}
	
	public static boolean hasLogin(){
		return (mUserId != 0);
	}
	
	/**
	 * Records neither an intent nor a listener, so afterLogin runs no action here. The only effect
	 * is to start a silent login or show the login screen.
	 */
	public static void ensureLogin(Activity context){
		mContext = context;
		mIntent = null;
		mListener = null;
		if(mUserId != 0)
			afterLogin();
		else{
			if(!tryLoginSlient(context)){
				// 进入登录界面
				Intent intent = new Intent(context, LoginActivity.class);
				// NO_HISTORY keeps the login screen off the back stack once the user leaves it.
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				context.startActivity(intent);
				context.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
			}
		}
	}
	
	/**
	 * Returns true when already logged in, or when tryLoginSlient reports that a silent login was
	 * started; the listener then fires later from fillUserInfo. Returns false only when the login
	 * screen had to be opened.
	 */
	public static boolean ensureLogin(Activity context, OnLoginListener listener){
		boolean rt = false;
		mContext = context;
		mIntent = null;
		mListener = listener;
		if(mUserId != 0){
			afterLogin();
			rt = true;
		}
		else{
			if(!tryLoginSlient(context)){
				// 进入登录界面
				Intent intent = new Intent(context, LoginActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				context.startActivity(intent);
				context.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
			}else
				rt = true;
		}
		return rt;
	}
	
	/**
	 * Same flow, except the given intent is started once a login succeeds.
	 */
	public static void ensureLogin(BaseActivity context, Intent intent){
		mContext = context;
		mIntent = intent;
		mListener = null;
		if(mUserId != 0)
			afterLogin();
		else{
			if(!tryLoginSlient(context)){
				// 进入登录界面
				Intent inten = new Intent(context, LoginActivity.class);
				inten.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				context.startActivity(inten);
				context.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
			}
		}
	}

	/**
	 * Blanks the five saved keys, so a later tryLoginSlient finds no loginType and attempts
	 * nothing.
	 */
	public static void clearUserInfo(Context ctx){
		Utility.savePreference(ctx, 
				new String[]{"loginType", "openId", "password", "username", "accessToken"}, 
				new String[]{"", "", "", "", ""});
		mUserId = 0;
		mIsTalent = false;
		mAvatar = "";
		mUser = "";
		mNickName = "";
		mUserInfo = null;
		
		((Application)ctx.getApplicationContext()).dataChanged(BaseFragment.ChangeType.User);
	}
	
	/**
	 * Same reset as clearUserInfo, then opens the login screen without the NO_HISTORY flag. It
	 * does not clear the pending context, intent or listener.
	 */
	public static void logout(Context ctx){
		Utility.savePreference(ctx, 
				new String[]{"loginType", "openId", "password", "username", "accessToken"}, 
				new String[]{"", "", "", "", ""});
		mUserId = 0;
		mIsTalent = false;
		mAvatar = "";
		mUser = "";
		mNickName = "";
		mUserInfo = null;
		
		((Application)ctx.getApplicationContext()).dataChanged(BaseFragment.ChangeType.User);
		Intent intent = new Intent(ctx, LoginActivity.class);
	    ctx.startActivity(intent);
	}
	
	public static void switchUser(final Activity context){
		mUserId = 0;
		clearUserInfo(context);

		Intent intent = new Intent(context, LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		context.startActivity(intent);
	}
	
	/**
	 * Uses the User.login overload that returns the reply directly, with a timeout argument of
	 * 5000. Nothing happens when the reply is null, and unlike tryLoginSlient it never calls
	 * dataChanged.
	 */
	public static void tryLoginSlientDirectly(Context context){
		final String loginType = "uu163"; 
		{
			// 从偏好设置里读取登录信息
			String[] pref = Utility.readPreference(context, new String[]{"loginType"});
			// 尝试自动登录
			if(!pref[0].isEmpty() && pref[0].equals(loginType)){				
				String[] user = Utility.readPreference(context, new String[]{"username", "password"});
				String username = user[0];
				String pwd = user[1];
				if(username != null && username.length() >= 1 && pwd != null && pwd.length() >= 1){
					JSONObject result = User.login(username, pwd, 5000);
					if(result != null){
						fillUserInfo(username, result);
					}
				}
			}
		}
	}

	/**
	 * Returns true when any loginType is saved, unless the type is "uu163" and the username or
	 * password is empty. For example, "uu163" with username "a" and password "" sets rt to true
	 * and then back to false. The actual login finishes later in the callback.
	 */
	public static boolean tryLoginSlient(Context context){
		boolean rt = false;
		final String loginType = "uu163"; 
		{
			// 从偏好设置里读取登录信息
			String[] pref = Utility.readPreference(context, new String[]{"loginType"});
			// 尝试自动登录
			if(!pref[0].isEmpty()){
				rt = true;
				if(pref[0].equals(loginType)){				
					String[] user = Utility.readPreference(context, new String[]{"username", "password"});
					final String username = user[0];
					final String pwd = user[1];
					if(username != null && username.length() >= 1 && pwd != null && pwd.length() >= 1){
						final Dialog waiting = Utility.showWait(context, "正在登录...");
						User.login(username, pwd, new JsonInvoke.OnResultListener() {

							@Override
							public void onOK(JSONObject result) {
								// fillUserInfo may call afterLogin here, which runs whatever
								// action ensureLogin left pending.
								fillUserInfo(username, result);
								((Application)context.getApplicationContext()).dataChanged(BaseFragment.ChangeType.User);
								waiting.dismiss();
							}

							@Override
							public void onNG(boolean netError, String reason) {
								waiting.dismiss();

								// 进入登录界面
								Intent intent = new Intent(context, LoginActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
								context.startActivity(intent);
							}
						});
					}
					else
						rt = false;
				}
			}
		}
		
		return rt;
	}
	
	/**
	 * Synchronous variant with a timeout argument of 3000. Returns true only when the server reply
	 * was non-null and has been applied.
	 */
	public static boolean loginSlient(Context context){
		boolean rt = false;
		final String loginType = "uu163"; 
		{
			// 从偏好设置里读取登录信息
			String[] pref = Utility.readPreference(context, new String[]{"loginType"});
			// 尝试自动登录
			if(!pref[0].isEmpty() && pref[0].equals(loginType)){			
				String[] user = Utility.readPreference(context, new String[]{"username", "password"});
				String username = user[0];
				String pwd = user[1];
				if(username != null && username.length() >= 1 && pwd != null && pwd.length() >= 1){
					JSONObject info = User.login(username, pwd, 3000);
					if(info != null){
						fillUserInfo(username, info);
						rt = true;
					}
				}
			}
		}
		
		return rt;
	}
	
	/**
	 * Fields are set in order, and each getX throws when its key is missing. If "nick" is absent,
	 * for instance, uid, avatar and talent flag are already updated, mNickName keeps its old value
	 * and afterLogin is skipped. The talent flag comes from the "isFriend" key.
	 */
	static private void fillUserInfo(String user, JSONObject result){
		try{
			mUser = user;
			mUserInfo = result;
			mUserId = result.getLong("uid");
			mAvatar = result.getString("avatarUrl");
			mIsTalent = result.getBoolean("isFriend");
			mNickName = result.getString("nick"); 
			afterLogin();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * An intent takes priority over a listener. Clearing mContext makes the action fire only once,
	 * because both branches require it to be non-null.
	 */
	static private boolean afterLogin(){
		boolean rt = false;

		if(mUserId != 0){
			if(mContext!=null && mIntent!=null){
				mContext.startActivity(mIntent);
				mContext = null;
				rt = true;
			}
			else if(mContext!=null && mListener!=null){
				mListener.onLogin(mUserId); 
				mContext = null;
				rt = true;
			}
		}

		return rt;
	}
	
	/**
	 * Saves "uu163" as the loginType with the credentials, which is exactly what tryLoginSlient
	 * and loginSlient look for.
	 */
	static private void saveUserInfo(Context ctx, String user, String pwd){
		Utility.savePreference(ctx, 
				new String[]{"loginType", "username", "password"}, 
				new String[]{"uu163", user, pwd});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_login);
		setTitle("登录");
	}
	
	public void doForgot(View v){
		Intent intent = new Intent(this, Forgot1Activity.class);
		startActivity(intent);
		// Closes the login screen so returning from recovery does not land back here.
		finish();
	}
	
	public void doLogin(View v){
		final String user = Sketch.get_tv(this, R.id.user);
		final String pwd = Sketch.get_tv(this, R.id.pwd);
		if(StrUtil.isBlank(user)){
			ToastEx.makeText(this, "请输入用户名！", Toast.LENGTH_SHORT).show();
			return;
		}
		if(StrUtil.isBlank(pwd)){
			ToastEx.makeText(this, "请输入密码！", Toast.LENGTH_SHORT).show();
			return;
		}
		
		final Dialog waiting = Utility.showWait(this);
		User.login(user, pwd, new JsonInvoke.OnResultListener() {
			
			@Override
			public void onOK(JSONObject result) {
				waiting.dismiss();
				
				// Credentials are saved before parsing, so later silent logins can reuse them even
				// if fillUserInfo hits a missing key.
				saveUserInfo(LoginActivity.this, user, pwd);
				fillUserInfo(user, result);
				
			    ((Application)LoginActivity.this.getApplicationContext()).dataChanged(
			    		BaseFragment.ChangeType.User);
			    
				LoginActivity.this.finish();
			}
			
			@Override
			public void onNG(boolean netError, String reason) {
				waiting.dismiss();
				ToastEx.makeText(LoginActivity.this, reason, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	public void doLogon(View v){
		Intent intent = new Intent(this, LogonActivity.class);
		startActivity(intent);
	}
}
