/*
 * First step of password recovery: it loads a captcha image and tag, sends the username, tag and
 * typed code to User.forgetPwd1, and takes the bound mobile number from the reply. The number, the
 * verification id, the username and the tag are passed to Forgot2Activity, and when that step
 * returns RESULT_OK this screen closes too. Every rejected or unreadable attempt loads a fresh
 * captcha so the next try uses a new image and tag.
 */
package com.uu163.utourist.user;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.valrivio.common.sketch.Sketch;
import com.valrivio.common.utils.LoadIndicator;
import com.valrivio.common.utils.StrUtil;
import com.valrivio.common.utils.Utility;
import com.valrivio.uiparts.views.ToastEx;
import com.uu163.utourist.BaseActivity;
import com.uu163.utourist.R;
import com.uu163.utourist.api.JsonInvoke;
import com.uu163.utourist.api.User;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Forgot1Activity extends BaseActivity {
	
	/**
	 * Tag of the captcha now shown, replaced on every load and sent with the code so the server
	 * can match it; empty until the first load ends.
	 */
	private String mCodeTag = "";
	
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_forgot1);
		setTitle("忘记密码1/3");
		// 自动获取
		LoadIndicator.showLoading(this);
		loadData();
	}
	
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 100 is the request code used in doNext, so only the next step's success closes this
		// screen.
		if (requestCode == 100 && resultCode == RESULT_OK) {
			// 结束
			finish();
		}
	}
	
	private void loadData() {
		new AsyncTask<Void, Void, Map<String, Object>>(){
			@Override protected Map<String, Object> doInBackground(Void... params) {
				// Runs off the main thread; the map carries a Boolean "result" plus either a
				// "reason" or a "tag" and an "image".
				return JsonInvoke.getCaptcha();
			}
			@Override protected void onPostExecute(Map<String, Object> result) {
				LoadIndicator.hideLoading(Forgot1Activity.this);
				Boolean ok = (Boolean)result.get("result");
				// If the captcha cannot be loaded the screen closes, since no code could be
				// checked.
				if (! ok) {
					ToastEx.makeText(Forgot1Activity.this, (String)result.get("reason"), Toast.LENGTH_SHORT).show();
					finish();
				} else {
					// Tag
					mCodeTag = (String)result.get("tag");
					// 图片
					ImageView netcode = (ImageView)findViewById(R.id.netcode);
					netcode.setImageBitmap((Bitmap)result.get("image"));
				}
			}
		}.execute();
	}
	
	public void doNext(View v) {
		final String usr = Sketch.get_tv(this, R.id.user); 
		final String code = Sketch.get_tv(this, R.id.code);
		if (StrUtil.isBlank(usr)) {
			ToastEx.makeText(this, "请输入用户名！", Toast.LENGTH_SHORT).show();
		} else if (StrUtil.isBlank(code)) {
			ToastEx.makeText(this, "请输入验证码！", Toast.LENGTH_SHORT).show();
		} else {
			final Dialog wait = Utility.showWait(this);
			User.forgetPwd1(usr, mCodeTag, code, new JsonInvoke.OnResultListener() {
				@Override public void onOK(JSONObject result) {
					wait.dismiss();
					try {
						// Scans every bound contact and keeps the text of the last one whose type
						// is mobile, compared case-insensitively; if none exists the user is told
						// no phone is bound.
						JSONArray bindList = result.getJSONArray("bindList");
						String mobile = null;
						for (int i = 0; i < bindList.length(); i++) {
							JSONObject bind = bindList.getJSONObject(i);
							if (bind.getString("type").equalsIgnoreCase("mobile")) {
								mobile = bind.getString("text");
							}
						}
						if (StrUtil.isBlank(mobile)) {
							ToastEx.makeText(Forgot1Activity.this, "未绑定手机！", Toast.LENGTH_SHORT).show();
						} else {
							Intent intent = new Intent(Forgot1Activity.this, Forgot2Activity.class);
							intent.putExtra("vid", result.getInt("vid"));
							intent.putExtra("usr", usr);
							intent.putExtra("mobile", mobile);
							intent.putExtra("codeTag", mCodeTag);
							Forgot1Activity.this.startActivityForResult(intent, 100);
						}
					} catch (Exception ex) {
						// A reply that cannot be parsed is treated like a failure and a new
						// captcha is loaded.
						loadData();
						ex.printStackTrace();
					}
				}
				@Override public void onNG(boolean netError, String reason) { 
					wait.dismiss();
					ToastEx.makeText(Forgot1Activity.this, reason, Toast.LENGTH_SHORT).show();
					// Loads a new captcha after a rejection, so the code already typed no longer
					// matches.
					loadData();
				}
			});
		}
	}
	
	/**
	 * Lets the user load a new captcha when the current one cannot be read.
	 */
	public void doRefresh(View v) {
		loadData();
	}
}
