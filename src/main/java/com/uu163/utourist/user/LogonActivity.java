/*
 * Runs the registration screen. Requesting an SMS code needs a user name and mobile number, and a
 * successful send starts a 60-second resend countdown driven by a self-reposting runnable.
 * Registering needs all four fields and closes the screen on success. A separate action fetches
 * the registration agreement and shows it as HTML in a dialog.
 */
package com.uu163.utourist.user;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.valrivio.common.sketch.Sketch;
import com.valrivio.common.utils.StrUtil;
import com.valrivio.common.utils.Utility;
import com.valrivio.uiparts.views.ToastEx;
import com.uu163.utourist.BaseActivity;
import com.uu163.utourist.R;
import com.uu163.utourist.api.JsonInvoke;
import com.uu163.utourist.api.User;

import org.json.JSONObject;

public class LogonActivity extends BaseActivity {
	private TextView mCountdown = null;
	private Handler mCountdownHandler = new Handler();
	/**
	 * Reset to 60 on each successful send; the runnable counts it down to -1 and then re-enables
	 * the button.
	 */
	private int mCountdownNumber = 60;
	/**
	 * Reposts itself every second until the count goes negative, then restores the button label.
	 */
	private Runnable runnable = new Runnable(){

		@Override
		public void run() {
			try{
				mCountdownNumber--;
				if(mCountdownNumber < 0){
					mCountdown.setText("获取验证码");
					mCountdown.setEnabled(true);
				} 
				else{
					mCountdown.setText(mCountdownNumber + " 秒重新发送");
					
					// Post the runnable to execute again
			    	mCountdownHandler.postDelayed(this, 1000);
				}
			}
	    	catch(Exception ex){
	    		ex.printStackTrace();
	    	}
		}
    };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_logon);
		setTitle("注册");
		
		mCountdown = (TextView)findViewById(R.id.getCode);
	}
	
	@Override
	protected void onDestroy() {
		// Cancels any pending tick so it does not run against a destroyed activity.
		mCountdownHandler.removeCallbacks(runnable);
		super.onDestroy();
	}
	
	public void doGetCode(View v){
		String user = Sketch.get_tv(this, R.id.user);
		String mobile = Sketch.get_tv(this, R.id.mobile);
		// Checks the user name before the mobile number, so only the first missing field is
		// reported.
		if(StrUtil.isBlank(user)){
			ToastEx.makeText(this, "请输入用户名！", Toast.LENGTH_SHORT).show();
			return;
		}
		if(StrUtil.isBlank(mobile)){
			ToastEx.makeText(this, "请输入手机号！", Toast.LENGTH_SHORT).show();
			return;
		}
		
		User.sendRegSms(user, mobile, new JsonInvoke.OnResultListener() {

			@Override
			public void onOK(JSONObject result) {
				ToastEx.makeText(LogonActivity.this, "验证码已发送，请注意查收短信！", Toast.LENGTH_SHORT).show();
				
				mCountdownNumber = 60;
				// The button is disabled only after the server accepts the send; on failure it
				// stays enabled for another try.
				mCountdown.setEnabled(false);
				mCountdownHandler.postDelayed(runnable, 10);
			}

			@Override
			public void onNG(boolean netError, String reason) {
				ToastEx.makeText(LogonActivity.this, reason, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	public void doLogon(View v){
		final String user = Sketch.get_tv(this, R.id.user);
		final String mobile = Sketch.get_tv(this, R.id.mobile);
		final String pwd = Sketch.get_tv(this, R.id.pwd);
		String code = Sketch.get_tv(this, R.id.code);
		// Fields are checked in the order user, mobile, code, password, and the first blank one
		// stops the submit.
		if(StrUtil.isBlank(user)){
			ToastEx.makeText(this, "请输入用户名！", Toast.LENGTH_SHORT).show();
			return;
		}
		if(StrUtil.isBlank(mobile)){
			ToastEx.makeText(this, "请输入手机号！", Toast.LENGTH_SHORT).show();
			return;
		}
		if(StrUtil.isBlank(code)){
			ToastEx.makeText(this, "请输入验证码！", Toast.LENGTH_SHORT).show();
			return;
		}
		if(StrUtil.isBlank(pwd)){
			ToastEx.makeText(this, "请输入密码！", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Arguments go in the order user, password, code, mobile.
		User.reg(user, pwd, code, mobile, new JsonInvoke.OnResultListener(){

			@Override
			public void onOK(JSONObject result) {
				ToastEx.makeText(LogonActivity.this, "注册成功！", Toast.LENGTH_SHORT).show();
				// Registration does not log in or save credentials; the user still has to log in
				// on LoginActivity.
				finish();
			}

			@Override
			public void onNG(boolean netError, String reason) {
				ToastEx.makeText(LogonActivity.this, reason, Toast.LENGTH_SHORT).show();
			}
			
		});
	}
	
	public void doProtocol(View v){
		final Dialog waiting = Utility.showWait(this);
		User.regProtocol(new JsonInvoke.OnResultListener(){

			@Override
			@SuppressLint("InflateParams")
			public void onOK(JSONObject result) {
				try{
					String introContent = result.getString("introContent");
					
					LayoutInflater inflater = LayoutInflater.from(LogonActivity.this);
		            // Inflated with a null parent because the dialog supplies its own container;
		            // the annotation silences the lint warning about it.
		            View view = inflater.inflate(R.layout.dialog_user_protocol, null);
		            
		            // content
		            ((TextView)view.findViewById(R.id.tips)).setText(Html.fromHtml(introContent));
		            
		            // create dialog
		            final Dialog dialog = new Dialog(LogonActivity.this, R.style.MyCustomDialog);
		            dialog.setContentView(view);
		            // Cancelable, so the back key closes the dialog as well as the close button.
		            dialog.setCancelable(true);
		            dialog.show();
		            
		            // 关闭
		            view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener(){
		            	@Override
		                public void onClick(View v) {
		            		dialog.dismiss();
		            	}
		            });
				}catch(Exception ex){
					// Covers a missing "introContent" key or any failure while building the
					// dialog; the wait dialog is dismissed afterwards either way.
					ToastEx.makeText(LogonActivity.this, "获取注册协议失败！", Toast.LENGTH_SHORT).show();
				}

				waiting.dismiss();
			}

			@Override
			public void onNG(boolean netError, String reason) {
				ToastEx.makeText(LogonActivity.this, reason, Toast.LENGTH_SHORT).show();
				waiting.dismiss();
			}
			
		});
	}
}
