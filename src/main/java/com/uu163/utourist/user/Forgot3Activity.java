/*
 * Final step of password recovery. It checks the new password locally, sends it to the server with
 * the user name, and on success returns RESULT_OK, which makes Forgot2Activity finish as well.
 */
package com.uu163.utourist.user;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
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

public class Forgot3Activity extends BaseActivity {
	/**
	 * User name from the "usr" extra; it identifies the account in forgetPwd3.
	 */
	private String mUser = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_forgot3);
		setTitle("忘记密码3/3");
		
        try{
        	mUser = getIntent().getExtras().getString("usr");
        }
    	catch(Exception ex){
    		ex.printStackTrace();
    		finish();
    	}
	}
	
	public void doSubmit(View v){
		String pwd = Sketch.get_tv(this, R.id.pwd);
		String repwd = Sketch.get_tv(this, R.id.repwd);
		// Checks for a blank password before checking the match, so an empty pair reports the
		// missing password rather than a mismatch.
		if(StrUtil.isBlank(pwd)){
			ToastEx.makeText(this, "请输入新密码！", Toast.LENGTH_SHORT).show();
			return;
		}
		// Exact string comparison, so a difference in spaces or case counts as a mismatch.
		if(!pwd.equals(repwd)){
			ToastEx.makeText(this, "两次输入的密码不一致！", Toast.LENGTH_SHORT).show();
			return;
		}
		
		final Dialog waiting = Utility.showWait(this);
		User.forgetPwd3(mUser, pwd, new JsonInvoke.OnResultListener() {

			@Override
			public void onOK(JSONObject result) {
				waiting.dismiss();
				ToastEx.makeText(Forgot3Activity.this, "找回密码成功，请使用新密码登录！", Toast.LENGTH_SHORT).show();
				// Forgot2Activity waits for this RESULT_OK under request code 100.
				setResult(RESULT_OK);
				finish();
			}

			@Override
			public void onNG(boolean netError, String reason) {
				waiting.dismiss();
				ToastEx.makeText(Forgot3Activity.this, reason, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
