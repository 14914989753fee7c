/*
 * Changes the login password. doSubmit reads the old password and the new one typed twice, rejects
 * blank or mismatched input with a toast, and sends the change to the server. On success the user
 * is logged out and the screen closes, so the next login needs the new password. On failure the
 * server's reason is shown and the screen stays open.
 */
package com.uu163.utourist.self;

import android.os.Bundle;
import android.view.View;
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

public class PasswordActivity extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    
		setContentView(R.layout.activity_modify_pwd);
		setTitle("登录密码修改");
	}
	
    public void doSubmit(View v)
    {
		LoginActivity.ensureLogin(this, new LoginActivity.OnLoginListener() {
			public void onLogin(long userId) {
				String oldpwd = Sketch.get_tv(PasswordActivity.this, R.id.oldpwd);
			    String newpwd = Sketch.get_tv(PasswordActivity.this, R.id.newpwd);
			    String repwd = Sketch.get_tv(PasswordActivity.this, R.id.repwd);

				if (StrUtil.isBlank(oldpwd)) {
					ToastEx.makeText(PasswordActivity.this, "请输入原密码！", Toast.LENGTH_SHORT).show();
					return;
				}
				else if (StrUtil.isBlank(newpwd)) {
					ToastEx.makeText(PasswordActivity.this, "请输入新密码！", Toast.LENGTH_SHORT).show();
					return;
				}
				else if (!newpwd.equals(repwd)) {
					ToastEx.makeText(PasswordActivity.this, "两次输入的新密码不一致！", Toast.LENGTH_SHORT).show();
					return;
				}
				User.updateLoginPwd(LoginActivity.getUserId_2(), oldpwd, newpwd, new JsonInvoke.OnResultListener() {
					public void onOK(JSONObject json) {
						ToastEx.makeText(PasswordActivity.this, "修改密码成功，请使用新密码重新登陆！", Toast.LENGTH_SHORT).show();
						LoginActivity.logout(PasswordActivity.this);
						finish();
					}

					public void onNG(boolean isNetworkFailed, String reason) {
						ToastEx.makeText(PasswordActivity.this, reason, Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
    }
}
