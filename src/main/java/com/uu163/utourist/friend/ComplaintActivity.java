/*
 * Lets a logged-in user file a complaint against a companion from their invite history. On
 * creation it fetches two invite lists, current and finished, and builds one grid for each list
 * that is not empty. A tap in either grid sets one shared selection, and both adapters redraw
 * against it. The reason is picked from a dialog whose categories are fetched on first use and
 * then cached in mReasons. Submitting needs a selected person and a non-zero reason id, then sends
 * the selected entry's answerId, the reason id and the free text.
 */
package com.uu163.utourist.friend;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.valrivio.common.sketch.Sketch;
import com.valrivio.common.utils.LoadIndicator;
import com.valrivio.common.utils.Utility;
import com.valrivio.uiparts.views.ToastEx;
import com.uu163.utourist.BaseActivity;
import com.uu163.utourist.R;
import com.uu163.utourist.api.Common;
import com.uu163.utourist.api.Friend;
import com.uu163.utourist.api.JsonInvoke;
import com.uu163.utourist.user.LoginActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class ComplaintActivity extends BaseActivity {
	
	/**
	 * Invites still in progress, read from consumingInvite. It stays null until loadData parses a
	 * reply, and the adapter's getCount treats null as zero items.
	 */
	private JSONArray mNow = null;
	private BaseAdapter mNowAdapter = null;
	/**
	 * Finished invites from finishedInvite, handled the same way as mNow.
	 */
	private JSONArray mOver = null;
	private BaseAdapter mOverAdapter = null;
	/**
	 * The one selected invite across both grids, or null. It is compared by reference, so it must
	 * be the very object held in mNow or mOver. getItem hands out those stored objects, which
	 * keeps the identity checks in getView true for the chosen cell.
	 */
	private JSONObject mCheckedItem = null;
	
	/**
	 * Complaint categories, filled by doReason(View) and reused once non-empty.
	 */
	private ArrayList<JSONObject> mReasons = new ArrayList<JSONObject>();
	/**
	 * The chosen category's catId. 0 means nothing has been chosen, so doSubmit would also reject
	 * a category whose catId is 0.
	 */
	private int mReasonId = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_complaint);
		setTitle("投诉");
		
		// Without a login the activity closes at once and no request is made.
		if(!LoginActivity.hasLogin()){
			this.finish();
		}else{
			// Every callback of loadData hides this indicator again, including the early-exit and
			// error paths.
			LoadIndicator.showLoading(this);
			loadData();
		}
	}
	
	/**
	 * Binds the current-invite grid. It is only called once mNow holds at least one entry.
	 */
	private void initNowListView(){
		GridView gv;
		gv = (GridView) this.findViewById(R.id.now);
		mNowAdapter = new BaseAdapter(){
			LayoutInflater mInflater = LayoutInflater.from(ComplaintActivity.this); 
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled cell keeps the check icon and colour filter of its old item, so both
				// are set again below for every position.
				if(convertView == null){
					convertView = mInflater.inflate(R.layout.griditem_friend_feedback, null);
				}
				try {
					JSONObject json = mNow.getJSONObject(position);
					
					Sketch.set_tv(convertView, R.id.user, json, "nick");
					Sketch.set_niv(convertView, R.id.avatar, json, "avatar");
					// Only the object stored in mCheckedItem gets the checked icon. With no
					// selection, every avatar stays undimmed.
					if(mCheckedItem == json){
						Sketch.set_iv(convertView, R.id.checked, R.drawable.complaint_checked);
					}else{
						Sketch.set_iv(convertView, R.id.checked, R.drawable.complaint_unchecked);
					}
					// Dim the avatars that are not the selected one
					if(mCheckedItem != null && mCheckedItem != json){
						((ImageView)convertView.findViewById(R.id.avatar)).setColorFilter(0xAA000000);
					}else{
						((ImageView)convertView.findViewById(R.id.avatar)).setColorFilter(0x00000000);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				
				return convertView;
			}
			@Override
			public int getCount() {
				return mNow == null ? 0 : mNow.length();
			}
			@Override
			public Object getItem(int position) {
				Object o = null;
				try {
					// An out-of-range position gives null rather than an exception.
					if(mNow != null && mNow.length() > position)
						o = mNow.get(position);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return o;
			}
			@Override
			public long getItemId(int position) {
				// Ids are not used; the click listeners go by position.
				return 0;
			}
		};
		gv.setAdapter(mNowAdapter);		
		gv.setOnItemClickListener(new GridView.OnItemClickListener(){ 
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				JSONObject item = (JSONObject) parent.getAdapter().getItem(position);
				// Tapping the selected cell again clears the selection. Tapping any other cell, in
				// either grid, moves the selection there.
				if(item == mCheckedItem){
					mCheckedItem = null;
				}else{
					mCheckedItem = item;
				}
				// Both grids are refreshed because a selection in one changes the dimming in the
				// other. The null checks cover a grid that was never set up because its list was
				// empty.
				if(mOverAdapter != null)
					mOverAdapter.notifyDataSetChanged();
				if(mNowAdapter != null)
					mNowAdapter.notifyDataSetChanged();
			}});
	}
	
	/**
	 * Same binding as initNowListView, but for mOver. Because mCheckedItem is shared, choosing a
	 * cell here deselects any current-invite cell.
	 */
	private void initOverListView(){
		GridView gv;
		gv = (GridView) this.findViewById(R.id.over);
		mOverAdapter = new BaseAdapter(){
			LayoutInflater mInflater = LayoutInflater.from(ComplaintActivity.this); 
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if(convertView == null){
					convertView = mInflater.inflate(R.layout.griditem_friend_feedback, null);
				}
				try {
					JSONObject json = mOver.getJSONObject(position);
					
					Sketch.set_tv(convertView, R.id.user, json, "nick");
					Sketch.set_niv(convertView, R.id.avatar, json, "avatar");
					if(mCheckedItem == json){
						Sketch.set_iv(convertView, R.id.checked, R.drawable.complaint_checked);
					}else{
						Sketch.set_iv(convertView, R.id.checked, R.drawable.complaint_unchecked);
					}
					// Dim the avatars that are not the selected one
					if(mCheckedItem != null && mCheckedItem != json){
						((ImageView)convertView.findViewById(R.id.avatar)).setColorFilter(0xAA000000);
					}else{
						((ImageView)convertView.findViewById(R.id.avatar)).setColorFilter(0x00000000);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
					
				return convertView;
			}
			@Override
			public int getCount() {
				return mOver == null ? 0 : mOver.length();
			}
			@Override
			public Object getItem(int position) {
				Object o = null;
				try {
					if(mOver != null && mOver.length() > position)
						o = mOver.get(position);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return o;
			}
			@Override
			public long getItemId(int position) {
				return 0;
			}
		};
		gv.setAdapter(mOverAdapter);		
		gv.setOnItemClickListener(new GridView.OnItemClickListener(){ 
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				JSONObject item = (JSONObject) parent.getAdapter().getItem(position);
				if(item == mCheckedItem){
					mCheckedItem = null;
				}else{
					mCheckedItem = item;
				}
				if(mOverAdapter != null)
					mOverAdapter.notifyDataSetChanged();
				if(mNowAdapter != null)
					mNowAdapter.notifyDataSetChanged();
			}});
	}
	
	private void loadData(){
		Friend.listInvite(LoginActivity.getUserId_2(), false, new JsonInvoke.OnResultListener(){
			@Override
			public void onOK(JSONObject result) {
				try {
					// If finishedInvite is missing, getJSONArray throws after mNow is already set.
					// The catch then logs it, no grid is bound, and the indicator is still hidden
					// after the catch.
					mNow = result.getJSONArray("consumingInvite");
					mOver = result.getJSONArray("finishedInvite");
					
					// With nothing in either list, the activity shows a toast and closes.
					// hideLoading runs before the early return because the return skips the call
					// after the catch.
					if(mNow.length() < 1 && mOver.length() <1){
						ToastEx.makeText(ComplaintActivity.this, "您还没有伴游记录！", Toast.LENGTH_SHORT).show();
						LoadIndicator.hideLoading(ComplaintActivity.this);
						ComplaintActivity.this.finish();
						return;
					}
					
					// An empty list hides its whole panel instead of showing an empty grid.
					if(mNow.length() > 0){
						initNowListView();
					}else{
						Sketch.set_visible(ComplaintActivity.this, R.id.now_panel, false);
					}
					if(mOver.length() > 0){
						initOverListView();
					}else{
						Sketch.set_visible(ComplaintActivity.this, R.id.over_panel, false);						
					}					
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				
				LoadIndicator.hideLoading(ComplaintActivity.this);
			}

			@Override
			public void onNG(boolean netError, String reason) {
				// On failure the server's reason is shown and the activity stays open with no
				// grids bound.
				ToastEx.makeText(ComplaintActivity.this, reason, Toast.LENGTH_SHORT).show();
				LoadIndicator.hideLoading(ComplaintActivity.this);
			}});
	}
	
	/**
	 * Opens the reason picker. The first call fetches the categories and then opens it; later
	 * calls open it straight from the cache.
	 */
	public void doReason(View v){
		if(mReasons.size() < 1){
			final Dialog waiting = Utility.showWait(this);
			Common.listComplaint(new JsonInvoke.OnResultListener(){
				@Override
				public void onOK(JSONObject result) {
					try {
						JSONArray catList = result.getJSONArray("catList");
						// If parsing stops partway, the categories already added stay. Once the
						// list is non-empty it is not fetched again.
						for(int i=0; i<catList.length(); i++){
							JSONObject cat = catList.getJSONObject(i);
							mReasons.add(cat);
						}
						// An empty catList leaves mReasons empty, so doReason() returns without a
						// dialog and the next tap fetches again.
						doReason();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					// The wait dialog is dismissed after the picker opens, and also when parsing
					// failed.
					waiting.dismiss();
				}
				@Override
				public void onNG(boolean netError, String reason) {
					ToastEx.makeText(ComplaintActivity.this, reason, Toast.LENGTH_SHORT).show();
					waiting.dismiss();
				}});
		}else{
			doReason();
		}
	}
	
	/**
	 * Builds and shows the reason picker from mReasons, and does nothing if the list is empty.
	 */
	private void doReason(){
		if(mReasons.size() < 1){
			return;
		}
		
		final Dialog dialog = new Dialog(this, R.style.CenterDialog);
        dialog.setContentView(R.layout.dialog_complaint_reason);
        dialog.setCancelable(true);
        
        ListView lv = (ListView) dialog.findViewById(R.id.listView);
        lv.setAdapter(new BaseAdapter() { 
        	LayoutInflater mInflater = LayoutInflater.from(ComplaintActivity.this); 
			@Override 
	        public View getView(int position, View convertView, ViewGroup parent) { 
				if(convertView == null){
					convertView = mInflater.inflate(R.layout.listitem_complaint_item, null);
				}
				try {
					JSONObject item = mReasons.get(position);
					Sketch.set_tv(convertView, R.id.name, item, "catName");
					// Only the last row hides its line view. Every other row shows it again,
					// because a recycled row may have been the last one before.
					if(position == mReasons.size()-1){
						Sketch.set_visible(convertView, R.id.line, false);
					}else{
						Sketch.set_visible(convertView, R.id.line, true);
					}
				} catch (Exception ex) {
				}
	            return convertView; 
	        } 
	  
	        @Override 
	        public long getItemId(int position) { 
	            return 0; 
	        } 
	  
	        @Override 
	        public Object getItem(int position) { 
	        	JSONObject object = null;
	        	try {
	        		object = mReasons.get(position);
				} catch (Exception ex) {
				}
	            return object; 
	        } 
	  
	        @Override 
	        public int getCount() { 
	        	int i = 0;
	        	try {
	        		i = mReasons.size();
				} catch (Exception ex) {
				}
	            return i; 
	        } 
        });
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
        	@Override 
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		// Choosing a row stores its catId, writes its catName into the reason field and
        		// closes the picker. If catId cannot be read, mReasonId is unchanged and the
        		// picker stays open.
        		JSONObject cat = (JSONObject) parent.getAdapter().getItem(position);
        		try {
        			mReasonId = cat.getInt("catId");
					Sketch.set_tv(ComplaintActivity.this, R.id.reason, cat.getString("catName"));
					dialog.dismiss();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
        		
            } 
        });
        
        dialog.setCanceledOnTouchOutside(true);
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.CENTER);
        // The width is four fifths of the screen width in integer maths, for example 1080 * 4 / 5
        // = 864 pixels, and the height wraps the content.
        int width=Utility.getScreenWidth(this)*4/5;
        lp.width = width;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(lp);
        dialogWindow.setAttributes(lp);
        
        dialog.show();
	}
	
	/**
	 * Submits the complaint once ensureLogin calls back with a user. The selection and reason are
	 * checked inside that callback, not before it.
	 */
	public void doSubmit(View v){
		LoginActivity.ensureLogin(ComplaintActivity.this, new LoginActivity.OnLoginListener(){
			@Override
			public void onLogin(long userId) {
				if(mCheckedItem == null){
					ToastEx.makeText(ComplaintActivity.this, "请选择投诉对象！", Toast.LENGTH_SHORT).show();
					return;
				}
				if(mReasonId == 0){
					ToastEx.makeText(ComplaintActivity.this, "请选择投诉原因！", Toast.LENGTH_SHORT).show();
					return;
				}
				
				try {
					String other = Sketch.get_tv(ComplaintActivity.this, R.id.other);
					// A selected invite without answerId throws here, so nothing is sent.
					int answerId = mCheckedItem.getInt("answerId");
					Friend.complaint(LoginActivity.getUserId_2(), answerId, mReasonId, other, new JsonInvoke.OnResultListener(){
						@Override
						public void onOK(JSONObject result) {
							try {
								// A non-null reason in the reply is shown instead of the success
								// message.
								if(result.has("reason") && !result.isNull("reason")){
									ToastEx.makeText(ComplaintActivity.this, result.getString("reason"), Toast.LENGTH_SHORT).show();
								}else{
									ToastEx.makeText(ComplaintActivity.this, "提交投诉成功，我们将尽快处理！", Toast.LENGTH_SHORT).show();
									ComplaintActivity.this.finish();
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							// Whichever branch ran, this call closes the activity once a reply
							// arrives.
							ComplaintActivity.this.finish();
						}
						@Override
						public void onNG(boolean netError, String reason) {
							// A failed request only shows the reason. The activity stays open and
							// keeps the selection and the chosen reason.
							ToastEx.makeText(ComplaintActivity.this, reason, Toast.LENGTH_SHORT).show();
						}});
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}
}
