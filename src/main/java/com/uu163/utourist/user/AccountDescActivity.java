/*
 * Screen for editing the user's personal introduction. It fills the text field from the "intro"
 * extra the caller passes in. When doGoHome runs, it makes sure the user is logged in and saves
 * only the intro through User.updateInfo, with every other field left null. On success it hands
 * the new text back in an "intro" result extra and finishes.
 */
package com.uu163.utourist.user;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.valrivio.common.sketch.Sketch;
import com.valrivio.common.utils.Utility;
import com.valrivio.uiparts.views.ToastEx;
import com.uu163.utourist.BaseActivity;
import com.uu163.utourist.R;
import com.uu163.utourist.api.JsonInvoke;
import com.uu163.utourist.api.User;

import org.json.JSONObject;

public class AccountDescActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_desc);
		setTitle("编辑个人简介", "保存");
		
		try
		{
			// A null extras bundle throws here and is swallowed by the empty catch, so the field
			// keeps whatever the layout gave it.
			String intro = getIntent().getExtras().getString("intro");
			Sketch.set_tv(this, R.id.desc, intro);
		}
		catch(Exception ex)
		{
		}
	}
	

	@Override
	public void doGoHome(View v) {
		final Dialog wait = Utility.showWait(this);
		// The text is captured before any network work starts, so the value saved and the value
		// returned are both what was on screen at the moment of the press.
		final String intro = Sketch.get_tv(this, R.id.desc);
		Utility.hideSoftKeyboard(this);
		LoginActivity.ensureLogin(this, new LoginActivity.OnLoginListener() {
			@Override
			public void onLogin(long userId) {
				User.updateInfo(userId, null, null, null, null, null, intro, new JsonInvoke.OnResultListener() {
					@Override
					public void onOK(JSONObject result) {
						wait.dismiss();
						ToastEx.makeText(AccountDescActivity.this, "提交成功！", Toast.LENGTH_SHORT).show();
						Intent data = new Intent();
						data.putExtra("intro",intro);
						setResult(RESULT_OK, data);
						finish();
					}
					
					@Override
					public void onNG(boolean netError, String reason) {
						// On failure only the wait dialog closes, and the screen stays open so the
						// user can edit and try again.
						wait.dismiss();
						ToastEx.makeText(AccountDescActivity.this, reason, Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
	}
	
}
