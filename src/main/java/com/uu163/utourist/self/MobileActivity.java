/*
 * Lets a logged-in user change the bound mobile number in two steps. First, doGetCode checks the
 * password and new number and asks the server to send an SMS code. Then doSubmit sends the
 * password, code and number to update the binding. After a successful send, the getCode view is
 * disabled and runnable is started on mCountdownHandler, which re-posts it every second while
 * counting down mCountdownNumber. onDestroy removes pending ticks so the countdown stops once the
 * screen is gone.
 */
package com.uu163.utourist.self;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.valrivio.common.sketch.Sketch;
import com.valrivio.common.utils.StrUtil;
import com.valrivio.uiparts.views.ToastEx;
import com.uu163.utourist.BaseActivity;
import com.uu163.utourist.R;
import com.uu163.utourist.api.JsonInvoke;
import com.uu163.utourist.api.User;
import com.uu163.utourist.user.LoginActivity;

import org.json.JSONObject;

public class MobileActivity extends BaseActivity {
	private TextView mCountdown = null;
	private Handler mCountdownHandler = new Handler();
	/**
	 * Seconds left before another code may be requested. It is reset to 60 on each successful
	 * send.
	 */
	private int mCountdownNumber = 60;
	/**
	 * Each tick decrements first. Starting at 60, the label shows 59 about 10 ms after posting and
	 * reaches 0 after 59 more ticks. The next tick sees -1, restores the label, re-enables the
	 * view and stops re-posting, which ends the loop.
	 */
	Runnable runnable = new Runnable() {

        public void run() {
        	try {
	            mCountdownNumber -= 1;
	            if (mCountdownNumber < 0) {
	            	mCountdown.setText("获取验证码");
	            	mCountdown.setEnabled(true);
	            }
	            else {
	            	mCountdown.setText(mCountdownNumber + " 秒重新发送");
	            	mCountdownHandler.postDelayed(this, 1000);
	            }
        	}
        	catch (Exception e) {
        		e.printStackTrace();
        	}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    
		setContentView(R.layout.activity_modify_mobile);
		setTitle("手机号码修改");
		// Both runnable and the send callback update this view. It stays null until onCreate has
		// run.
		mCountdown = (TextView) findViewById(R.id.getCode);
	}
	
	@Override
	protected void onDestroy() {
		// Without this, a pending tick would keep re-posting itself and writing to a view of a
		// destroyed activity.
		mCountdownHandler.removeCallbacks(runnable);
		super.onDestroy();
	}
	
    public void doGetCode(View v) {
		LoginActivity.ensureLogin(this, new LoginActivity.OnLoginListener() {
			public void onLogin(long userId) {
				String pwd = Sketch.get_tv(MobileActivity.this, R.id.pwd);
			    String mobile = Sketch.get_tv(MobileActivity.this, R.id.mobile);

				// The checks stop at the first blank field, so a tap shows only one message.
				if (StrUtil.isBlank(pwd)) {
					ToastEx.makeText(MobileActivity.this, "请输入密码！", Toast.LENGTH_SHORT).show();
					return;
				}
				else if (StrUtil.isBlank(mobile)) {
					ToastEx.makeText(MobileActivity.this, "请输入新手机号码！", Toast.LENGTH_SHORT).show();
					return;
				}
				User.sendBindSms(LoginActivity.getUserId_2(), pwd, mobile, new JsonInvoke.OnResultListener() {
					public void onOK(JSONObject json) {
						ToastEx.makeText(MobileActivity.this, "验证码已发送，请注意查收短信！", Toast.LENGTH_SHORT).show();
						// The count is reset before posting so a repeated send restarts from 60.
						// The view stays disabled until the tick that sees -1 re-enables it.
						mCountdownNumber = 60;
						mCountdown.setEnabled(false);
						mCountdownHandler.postDelayed(runnable, 10);
					}
					public void onNG(boolean isNetworkFailed, String reason) {
						ToastEx.makeText(MobileActivity.this, reason, Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
    }

    public void doSubmit(View v)
    {
		LoginActivity.ensureLogin(this, new LoginActivity.OnLoginListener() {
			public void onLogin(long userId) {
				String pwd = Sketch.get_tv(MobileActivity.this, R.id.pwd);
			    String mobile = Sketch.get_tv(MobileActivity.this, R.id.mobile);
			    String code = Sketch.get_tv(MobileActivity.this, R.id.code);
			    
				if (StrUtil.isBlank(pwd)) {
					ToastEx.makeText(MobileActivity.this, "请输入密码！", Toast.LENGTH_SHORT).show();
					return;
				}
				else if (StrUtil.isBlank(mobile)) {
					ToastEx.makeText(MobileActivity.this, "请输入新手机号码！", Toast.LENGTH_SHORT).show();
					return;
				}
				else if (StrUtil.isBlank(code)) {
					ToastEx.makeText(MobileActivity.this, "请输入验证码！", Toast.LENGTH_SHORT).show();
					return;
				}

				// The call takes the password, then the code, then the new number. On success the
				// screen closes; on failure the server's reason is shown and the fields stay
				// filled for a retry.
				User.updateMobile(LoginActivity.getUserId_2(), pwd, code, mobile, new JsonInvoke.OnResultListener() {
					public void onOK(JSONObject json) {
						ToastEx.makeText(MobileActivity.this, "恭喜，修改手机号成功！", Toast.LENGTH_SHORT).show();
						finish();
					}

					public void onNG(boolean isNetworkFailed, String reason) {
						ToastEx.makeText(MobileActivity.this, reason, Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
    }
}
