/*
 * Runs the second of three password-recovery steps. It reads the mobile number and user name from
 * the launching intent, shows the number, and lets the user request an SMS code; each successful
 * send starts a 60-second resend countdown. Submitting the code passes the server's "vid" and the
 * user name to Forgot3Activity, started with request code 100. When that step reports RESULT_OK,
 * this screen passes the result back and finishes too, so the whole chain closes. The countdown
 * runnable is shared by doGetCode, which starts it, and onDestroy, which cancels it.
 */
package com.uu163.utourist.user;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.valrivio.common.sketch.Sketch;
import com.valrivio.common.utils.Utility;
import com.valrivio.uiparts.views.ToastEx;
import com.uu163.utourist.BaseActivity;
import com.uu163.utourist.R;
import com.uu163.utourist.api.JsonInvoke;
import com.uu163.utourist.api.User;

import org.json.JSONObject;

public class Forgot2Activity extends BaseActivity {
	/**
	 * User name from the "usr" extra. It goes with both server calls and is forwarded to step 3.
	 */
	private String mUser = "";

	private TextView mCountdown = null;
	private Handler mCountdownHandler = new Handler();
	/**
	 * Seconds left before a resend is allowed; doGetCode resets it to 60. The runnable decrements
	 * before displaying, so the first tick shows 59, a later tick shows 0, and the next one drops
	 * it to -1 and restores the button.
	 */
	private int mCountdownNumber = 60;
	/**
	 * Reposts itself every second while the count is still 0 or more, and stops reposting once it
	 * goes negative.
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
		setContentView(R.layout.activity_user_forgot2);
		setTitle("忘记密码2/3");
		
		// The runnable dereferences mCountdown, so this must be assigned before any countdown can
		// start.
		mCountdown = (TextView)findViewById(R.id.getCode);
        // getExtras() returns null when the intent carries no extras. The resulting exception is
        // caught and the screen closes rather than running without a user name.
        try{
        	String mobile = getIntent().getExtras().getString("mobile");
        	mUser = getIntent().getExtras().getString("usr");
        	Sketch.set_tv(this, R.id.mobile, mobile);
        }
    	catch(Exception ex){
    		ex.printStackTrace();
    		finish();
    	}
	}
	
	@Override
	protected void onDestroy() {
		// Drops any pending tick so the self-reposting runnable stops touching views after the
		// activity is gone.
		mCountdownHandler.removeCallbacks(runnable);
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only acts on request code 100 from doNext with RESULT_OK. A cancelled step 3 leaves this
		// screen open so the user can retry.
		if(requestCode == 100 && resultCode == RESULT_OK){
			setResult(resultCode);
			finish();
		}
	}
	
	public void doNext(View v){
		// The code is not checked locally; the server's reply decides whether step 3 opens.
		String code = Sketch.get_tv(this, R.id.code);
		final Dialog waiting = Utility.showWait(this);
		User.forgetPwd2(mUser,code, new JsonInvoke.OnResultListener() {

			@Override
			public void onOK(JSONObject result) {
				waiting.dismiss();			
				try{
					Intent intent = new Intent(Forgot2Activity.this, Forgot3Activity.class);
					// If the reply has no "vid", getInt throws, the exception is caught and
					// navigation is skipped, so the user stays on this step.
					intent.putExtra("vid", result.getInt("vid"));
					intent.putExtra("usr", mUser);
					startActivityForResult(intent, 100);
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}

			@Override
			public void onNG(boolean netError, String reason) {
				ToastEx.makeText(Forgot2Activity.this, reason, Toast.LENGTH_SHORT).show();
				waiting.dismiss();
			}
		});
	}

	public void doGetCode(View v){
		final Dialog waiting = Utility.showWait(this);
		User.sendPwdSms(mUser, new JsonInvoke.OnResultListener() {

			@Override
			public void onOK(JSONObject result) {
				try{
					ToastEx.makeText(Forgot2Activity.this, result.getString("reason"), Toast.LENGTH_SHORT).show();
					
					mCountdownNumber = 60;
					// Disabled so no new request can be made until the runnable re-enables it at
					// -1.
					mCountdown.setEnabled(false);
					// The short 10 ms delay makes the first countdown text appear almost at once.
					mCountdownHandler.postDelayed(runnable, 10);
					
					waiting.dismiss();
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}

			@Override
			public void onNG(boolean netError, String reason) {
				ToastEx.makeText(Forgot2Activity.this, reason, Toast.LENGTH_SHORT).show();
				waiting.dismiss();
			}
		});
	}
}
