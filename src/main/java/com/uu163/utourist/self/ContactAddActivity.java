/*
 * Collects a new frequent-traveller contact's name, id number and mobile, saves it through
 * User.saveContact once a login is ensured, and closes the screen on success.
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

public class ContactAddActivity extends BaseActivity 
{
	@Override  
	protected void onCreate(Bundle savedInstanceState) 
	{  
	    super.onCreate(savedInstanceState);  
	    setContentView(R.layout.activity_contact_add);  
	    
		setTitle("常旅客添加", "保存");
	}

	@Override
	public void doGoHome(View view) 
	{
		// The save runs only after ensureLogin supplies the user id. All three fields must be
		// non-blank; otherwise a toast asks for input and nothing is sent.
		LoginActivity.ensureLogin(this, new LoginActivity.OnLoginListener()
		{
			@Override
			public void onLogin(long userid) 
			{
				final String name   = Sketch.get_tv(ContactAddActivity.this, R.id.name);
				final String pid    = Sketch.get_tv(ContactAddActivity.this, R.id.pid);
				final String mobile = Sketch.get_tv(ContactAddActivity.this, R.id.mobile);
				
				if (!StrUtil.isBlank(name) && !StrUtil.isBlank(pid) && !StrUtil.isBlank(mobile))
				{
					// Passes 0 as the contact id, where ContactModifyActivity passes the existing
					// contact's id. On failure the screen stays open and shows the server's
					// reason.
					User.saveContact(userid, 0, name, pid, mobile, new JsonInvoke.OnResultListener()
					{
						@Override
						public void onOK(JSONObject result) 
						{
							ToastEx.makeText(ContactAddActivity.this, "恭喜，修改常旅客信息成功！", Toast.LENGTH_SHORT).show();
							finish();
						}
						
						@Override
						public void onNG(boolean netError, String reason) 
						{
							ToastEx.makeText(ContactAddActivity.this, reason, Toast.LENGTH_SHORT).show();
						}
					});
				}
				else
				{
					ToastEx.makeText(ContactAddActivity.this, "请输入个人信息！", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
}
