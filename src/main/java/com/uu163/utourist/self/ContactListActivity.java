/*
 * Lists the user's frequent-traveller contacts from User.listContact in a pull-to-refresh list
 * with load-more turned off. The list is fetched on pull-down and again through autoRefresh in
 * every onResume, so it updates when the user comes back from the add or modify screens. The
 * forChoice extra decides what a tap does. In choice mode the contact's name, id number and mobile
 * go back to the caller as the activity result; otherwise the contact opens in
 * ContactModifyActivity. Each successful load replaces mContacts as a whole, and the adapter reads
 * from it.
 */
package com.uu163.utourist.self;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.valrivio.common.sketch.Actions;
import com.valrivio.common.sketch.Sketch;
import com.valrivio.common.utils.LoadIndicator;
import com.valrivio.uiparts.pullable.PullToRefreshLayout;
import com.valrivio.uiparts.views.ToastEx;
import com.uu163.utourist.BaseActivity;
import com.uu163.utourist.R;
import com.uu163.utourist.api.JsonInvoke;
import com.uu163.utourist.api.User;
import com.uu163.utourist.user.LoginActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的常旅客信息
 */
public class ContactListActivity extends BaseActivity 
{
	/**
	 * True when started with the forChoice extra set; only the item click listener reads it.
	 */
	private boolean mChoicing = false;
	
	@Override  
	protected void onCreate(Bundle savedInstanceState) 
	{  
	    super.onCreate(savedInstanceState);  
	    setContentView(R.layout.activity_contact_list);  
	    
	    setTitle("常旅客信息", "添加");
		
	    LoadIndicator.showLoading(this);
	    
		// initListView must come before loadData, whose callbacks use mPullable and mAdapter.
		initListView();
		loadData();
		
	    if (getIntent().hasExtra("forChoice"))
	    	mChoicing = getIntent().getExtras().getBoolean("forChoice");
	}

	@Override 
	protected void onResume() 
	{
		super.onResume();
		
		if (mPullable != null) mPullable.autoRefresh();
	}
	
	
	@Override 
	public void doGoHome(View view) 
	{
		Actions.startActivity(this, ContactAddActivity.class);
	}
	
	/**
	 * Latest contactList from the server, null until the first successful load; both null and
	 * empty show the placeholder row.
	 */
	private JSONArray mContacts = null;
	private BaseAdapter mAdapter = null;
	private PullToRefreshLayout mPullable = null;
	
	private void loadData()
	{
		LoginActivity.ensureLogin(this, new LoginActivity.OnLoginListener()
		{
			@Override
			public void onLogin(long userid) 
			{
				User.listContact(userid, new JsonInvoke.OnResultListener()
				{
					@Override
					public void onOK(JSONObject result) 
					{
						mPullable.refreshFinish(0);
						
						try 
						{
							// Replaced rather than appended, since listContact has no paging; if
							// the response has no contactList, the activity closes.
							mContacts = result.getJSONArray("contactList");
							mAdapter.notifyDataSetChanged();
						} 
						catch (Exception e) 
						{
							e.printStackTrace();
							finish();
						}
						
						LoadIndicator.hideLoading(ContactListActivity.this);
					}
					
					@Override
					public void onNG(boolean netError, String reason) 
					{
						ToastEx.makeText(ContactListActivity.this, reason, Toast.LENGTH_SHORT).show();
						
						mPullable.refreshFinish(0);
						
						LoadIndicator.hideLoading(ContactListActivity.this);
					}
				});
			}
		});
	}
	
	private void initListView()
	{
		mPullable = ((PullToRefreshLayout) findViewById(R.id.refresh_view));
		ListView listView = (ListView)findViewById(R.id.listView);
		
		mAdapter = new BaseAdapter()
		{
			private static final int ViewType_Nothing = 0;
			private static final int ViewType_Contact = 1;
			private static final int ViewType_Count   = 2;
			
			LayoutInflater mInflater = LayoutInflater.from(ContactListActivity.this);
			
			@SuppressLint("InflateParams") @Override
			public View getView(int position, View convertView, ViewGroup parent) 
			{
				// The choice between placeholder and contact depends on whether mContacts is
				// empty, not on the position.
				if (getItemViewType(position) == ViewType_Nothing)
				{
					if (convertView == null)
					{
						convertView = mInflater.inflate(R.layout.listitem_nothing, null);
						Sketch.set_tv(convertView, R.id.nothing, "你还没有任何常旅客信息，快去添加吧！");
					}
				}
				else
				{
					if (convertView == null)
						convertView = mInflater.inflate(R.layout.listitem_contact_item, null);
					try 
					{
						JSONObject contact = mContacts.getJSONObject(position);
						Sketch.set_tv(convertView, R.id.name, contact, "name");
						
						String mobile = contact.getString("mobile");
						// Masks the middle of the number, keeping the first length-8 and last 4
						// characters, e.g. an 11-digit mobile keeps its first 3 and last 4 with
						// **** between. Shorter strings show unchanged.
						if (mobile.length() >= 11)
							mobile = mobile.substring(0, mobile.length() - 8) + "****" + mobile.substring(mobile.length() - 4);
						Sketch.set_tv(convertView, R.id.mobile, "手机号码：" + mobile);
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
					}
				}
				return convertView;
			}
			
			@Override public long getItemId(int position) 
			{
				return 0;
			}
			
			@Override public Object getItem(int position) 
			{
				JSONObject object = null;
				// The bounds check makes the placeholder position return null, which the click
				// listener uses to ignore taps on it.
				if (mContacts != null && position < mContacts.length())
				{
					try 
					{
						object = mContacts.getJSONObject(position);
					} 
					catch (JSONException e) 
					{
						e.printStackTrace();
					}
				}
				return object;
			}
			
			@Override public int getCount() 
			{
				// At least one row, so the placeholder appears when there are no contacts.
				return (mContacts == null || mContacts.length() < 1) ? 1 : mContacts.length();
			}
			
			@Override public int getViewTypeCount() 
			{
				return ViewType_Count;
			}
			
			@Override public int getItemViewType(int position) 
			{
				return (mContacts == null || mContacts.length() < 1) ? ViewType_Nothing : ViewType_Contact;
			}
		};
		listView.setAdapter(mAdapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				try 
				{
					JSONObject contact = (JSONObject) parent.getAdapter().getItem(position);
					if (contact != null)
					{
						if (mChoicing)
						{
							// Result extras for the caller; the server's identityNo field is
							// returned under the key pid.
							Intent data = new Intent();
							data.putExtra("name", contact.getString("name"));
							data.putExtra("pid",  contact.getString("identityNo"));
							data.putExtra("mobile", contact.getString("mobile"));
							
							setResult(RESULT_OK, data);
							finish();
						}
						else
						{
							Actions.startActivity(ContactListActivity.this, ContactModifyActivity.class, "contact", contact.toString());
						}
					}
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
		});
		
		mPullable.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener()
		{
			@Override public void onRefresh(PullToRefreshLayout pullToRefreshLayout) { loadData(); }
			
			@Override public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) { }
		});
		// listContact takes no page argument, so pull-up loading is switched off.
		mPullable.setAllowLoadmore(false);
	}
	
}
