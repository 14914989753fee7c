/*
 * Shows the account-security screen with the currently bound mobile number and buttons that open
 * the password and mobile change screens. Binding data is fetched again on every onResume.
 * Returning from MobileActivity after a change therefore shows the new number.
 */
package com.uu163.utourist.self;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.valrivio.common.sketch.Actions;
import com.valrivio.common.sketch.Sketch;
import com.valrivio.common.utils.StrUtil;
import com.valrivio.uiparts.views.ToastEx;
import com.uu163.utourist.BaseActivity;
import com.uu163.utourist.R;
import com.uu163.utourist.api.JsonInvoke;
import com.uu163.utourist.api.User;
import com.uu163.utourist.user.LoginActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class SecurityActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    
		setContentView(R.layout.activity_account_safe);
		setTitle("账户安全");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		loadData();
	}

	private void loadData()
	{
		// The number view is hidden first and shown only when the reply has a non-blank mobile
		// entry. An earlier number is not left visible while a fetch is in progress.
		Sketch.set_visible(this, R.id.mobile, false);
		User.getBind(LoginActivity.getUserId_2(), new JsonInvoke.OnResultListener() {
			public void onOK(JSONObject json) {
				String mobile = null; 
				try {
					JSONArray bindList = json.getJSONArray("bindList");

					for (int i = 0; i < bindList.length(); i++) {
						JSONObject bind = bindList.getJSONObject(i);
						// Types are compared ignoring case. If several entries match, the last
						// one's text is used.
						if (bind.getString("type").equalsIgnoreCase("mobile")) {
							mobile = bind.getString("text"); 
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				if (!StrUtil.isBlank(mobile)) {
					Sketch.set_tv(SecurityActivity.this, R.id.mobile, mobile);
					Sketch.set_visible(SecurityActivity.this, R.id.mobile, true);
				}
			}

			public void onNG(boolean isNetworkFailed, String reason) {
				ToastEx.makeText(SecurityActivity.this, reason, Toast.LENGTH_SHORT).show();
				// The screen closes on failure instead of staying open with no number shown.
				finish();
			}
		});
	}

	public void doPassword(View v)
    {
		Actions.startActivity(this, PasswordActivity.class);
    }

	public void doMobile(View v)
    {
		Actions.startActivity(this, MobileActivity.class);
    }
}
