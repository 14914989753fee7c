/*
 * Edits or deletes one frequent-traveller contact passed in as the contact JSON extra. onCreate
 * fills the form with the id number masked, keeping the real id in mContactPid and the record id
 * in mContactId. A text watcher on the id field clears mContactPid on any edit. Saving therefore
 * sends the original id when the field is untouched and the typed text otherwise. Save and delete
 * both run after ensureLogin and close the screen on success.
 */
package com.uu163.utourist.self;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.valrivio.common.sketch.Sketch;
import com.valrivio.common.utils.StrUtil;
import com.valrivio.common.utils.Utility;
import com.valrivio.uiparts.views.ToastEx;
import com.uu163.utourist.BaseActivity;
import com.uu163.utourist.R;
import com.uu163.utourist.api.JsonInvoke;
import com.uu163.utourist.api.User;
import com.uu163.utourist.user.LoginActivity;

import org.json.JSONObject;

public class ContactModifyActivity extends BaseActivity 
{
	private int mContactId = 0;
	
	@Override  
	protected void onCreate(Bundle savedInstanceState) 
	{  
	    super.onCreate(savedInstanceState);  
	    setContentView(R.layout.activity_contact_modify);  
	    
	    setTitle("常旅客编辑", "保存");
	    
	    try 
	    {
			// A missing extra or field closes the screen.
			JSONObject contact = new JSONObject(getIntent().getExtras().getString("contact"));
			mContactPid = contact.getString("identityNo");
			
			String pid  = mContactPid;
			// Masking keeps the length: the first length-12 and last 4 characters stay around 8
			// stars, e.g. an 18-character id shows its first 6 and last 4. Ids of 12 or fewer
			// characters show unmasked.
			if (pid.length() > 12) pid = pid.substring(0, pid.length() - 12) + "********" + pid.substring(pid.length() - 4);
			
			Sketch.set_tv(this, R.id.name, contact, "name");
			Sketch.set_tv(this, R.id.pid, pid);
			Sketch.set_tv(this, R.id.mobile, contact, "mobile");
			
			mContactId = contact.getInt("id");
		} 
	    catch (Exception e) 
	    {
			e.printStackTrace();
			finish();
		}
	    
	    // Once the user edits the masked id, the typed value replaces the original one
	    EditText etPid = ((EditText) findViewById(R.id.pid));
	    // The watcher is added after the masked value is filled in, so that first fill does not
	    // clear mContactPid.
	    etPid.addTextChangedListener(new TextWatcher()
		{
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
			
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			
			@Override
			public void afterTextChanged(Editable s) 
			{
				mContactPid = null;
			}
		});
	}
	
	private String mContactPid = null;
	
	public void doDelete(View view) 
	{
		Utility.hideSoftKeyboard(this);
		
		LoginActivity.ensureLogin(this, new LoginActivity.OnLoginListener()
		{
			@Override
			public void onLogin(long userid) 
			{
				User.deleteContact(userid, mContactId, new JsonInvoke.OnResultListener()
				{
					@Override
					public void onOK(JSONObject result) 
					{
						ToastEx.makeText(ContactModifyActivity.this, "删除常旅客信息成功！", Toast.LENGTH_SHORT).show();
						finish();
					}
					
					@Override
					public void onNG(boolean netError, String reason) 
					{
						ToastEx.makeText(ContactModifyActivity.this, reason, Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
	}
	
	@Override
	public void doGoHome(View view) 
	{
		LoginActivity.ensureLogin(this, new LoginActivity.OnLoginListener()
		{
			@Override
			public void onLogin(long userid) 
			{
				final String name   = Sketch.get_tv(ContactModifyActivity.this, R.id.name);
				String pid    = Sketch.get_tv(ContactModifyActivity.this, R.id.pid);
				final String mobile = Sketch.get_tv(ContactModifyActivity.this, R.id.mobile);
				
				if (!StrUtil.isBlank(name) && !StrUtil.isBlank(pid) && !StrUtil.isBlank(mobile))
				{
					Utility.hideSoftKeyboard(ContactModifyActivity.this);
					
					// Null means the field was edited, so the typed id is sent. Otherwise the
					// original id is sent in place of the masked text on screen.
					if (mContactPid == null)
						mContactPid = pid;
					
					// Passing the existing mContactId makes this an update of the same record; on
					// error the form stays open and shows the reason.
					User.saveContact(userid, mContactId, name, mContactPid, mobile, new JsonInvoke.OnResultListener()
					{
						@Override
						public void onOK(JSONObject result) 
						{
							ToastEx.makeText(ContactModifyActivity.this, "恭喜，修改常旅客信息成功！", Toast.LENGTH_SHORT).show();
							finish();
						}
						
						@Override
						public void onNG(boolean netError, String reason) 
						{
							ToastEx.makeText(ContactModifyActivity.this, reason, Toast.LENGTH_SHORT).show();
						}
					});
				}
				else
				{
					ToastEx.makeText(ContactModifyActivity.this, "请输入个人信息！", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
}
