/*
 * Builds a city-specific friend center: a title and city button, a grid of three invitation slots,
 * and a message list tied to the current invitation. loadInvited fetches the invitation from
 * Friend.getCurInvite and merges the answers into mInvited. It also passes the invite id to
 * setInvitedId, which reloads that invitation's messages from the local database. mInviteHandler
 * runs these fetches: dataChanged starts them on Resume and User and cancels them on Pause, and
 * they repeat every 5 seconds while any answer is still pending. A city picked in
 * CityChoiceActivity returns through onActivityResult under RequstCode_City.
 */
package com.uu163.utourist.friend;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.valrivio.common.sketch.Actions;
import com.valrivio.common.sketch.Sketch;
import com.valrivio.common.utils.DialogEx;
import com.valrivio.common.utils.Utility;
import com.uu163.utourist.Application;
import com.uu163.utourist.BaseFragment;
import com.uu163.utourist.R;
import com.uu163.utourist.api.Friend;
import com.uu163.utourist.api.JsonInvoke.OnResultListener;
import com.uu163.utourist.db.MessageDatabase.MessageItem;
import com.uu163.utourist.user.AccountTaletActivity;
import com.uu163.utourist.user.LoginActivity;
import com.uu163.utourist.user.LoginActivity.OnLoginListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendUserFragment extends FriendBaseFragment{
	private static final int RequstCode_City = 100;
	Handler mInviteHandler = new Handler();
	/**
	 * Every fetch goes through this one Runnable, so removeCallbacks on it cancels any queued
	 * poll, whoever posted it.
	 */
	Runnable mInviteRunnable = new Runnable(){
		@Override
		public void run() {
			loadInvited();
		}
	};
	/**
	 * One answer to the current invitation; stillIn is the mark that loadInvited's sweep uses to
	 * drop answers the server no longer returns.
	 */
	private class InvitedItem{
		int anwserId;
		String nickName = "";
		String avatar = "";
		String status = "";
		String statusName = "";
		boolean stillIn = true;
	}
	ArrayList<InvitedItem> mInvited = new ArrayList<InvitedItem>();
	BaseAdapter mInvitedAdapter = null;	
	/**
	 * Page cursor for reading older messages from the database; loadMessageFromDb resets it to 0
	 * and each read advances it by one.
	 */
	private boolean mHasMoreMessage = true;
	private int mMessagePageInDb = 0;
	@Override
	public void dataChanged(BaseFragment.ChangeType type){
		super.dataChanged(type);
		switch(type){
		case City:{
			String city = ((Application)(mActivity).getApplication()).getCity();
			((Button)mFragment.findViewById(R.id.city)).setText(city);
			Sketch.set_tv(mFragment,R.id.titlebar,city+"U客中心");
		}
			break;
		// A user switch starts a fetch and empties the grid at once, so the previous user's
		// invitees are not left on screen; any queued poll is then replaced by a fresh one.
		case User:
			loadInvited();
			mInvited.clear();
			mInvitedAdapter.notifyDataSetChanged();
			mInviteHandler.removeCallbacks(mInviteRunnable);
			mInviteHandler.post(mInviteRunnable);
			break;
		// Resume queues a fetch and Pause cancels queued ones, which ends the 5-second polling
		// chain while paused.
		case Resume:
			mInviteHandler.post(mInviteRunnable);
			break;
		case Pause:
			mInviteHandler.removeCallbacks(mInviteRunnable);
			break;
		}
	}	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is inflated and wired only on the first call; later calls reuse it, first
		// detaching it from its old parent so the container can add it again.
		if(mFragment == null){
			mFragment = inflater.inflate(R.layout.fragment_friend_user, container, false);
			// Runs only once mFragment holds the inflated layout.
			super.onCreateView(inflater, container, savedInstanceState);
			String city = ((Application)(mActivity).getApplication()).getCity();
			Sketch.set_tv(mFragment,R.id.titlebar,city+"U客中心");
			((Button)mFragment.findViewById(R.id.city)).setText(city);				
			initActions();
			// Both lists are created before initGridView and loadMessageFromDb run, because
			// loadMessageFromDb clears them first thing.
			mMessages = new ArrayList<MessageItem>();
			mPendings = new ArrayList<MessageItem>();
			initGridView();
			loadMessageFromDb();
			mInviteHandler.post(mInviteRunnable);
		}else if(mFragment.getParent() != null){
			((ViewGroup)mFragment.getParent()).removeView(mFragment);
		}
		return mFragment;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		Bundle args = getArguments();
		// The key's presence alone opens the city picker; its value is never read.
		if(args != null && args.containsKey("showChoiceCity")){
			doChoiceCity();
		}
	}	
	@Override
	public void onResume(){
		super.onResume();
	}
	@Override
	public void onPause(){
		super.onPause();
	}	
	@Override
	public void onDestroyView(){
		super.onDestroyView();
	}	
	@Override
	protected int getCityIdForCast(){
		return ((Application)(mActivity).getApplication()).getCityId();
	}	
	private void setInvitedId(int invitedId){
		// Id 0 hides the input panel and leaves the message list untouched. An unchanged id
		// reloads nothing.
		Sketch.set_visible(mFragment, R.id.input_panel, invitedId != 0);
		if(mInviteId == invitedId)return ;
		mInviteId = invitedId;		
		if(mInviteId != 0)loadMessageFromDb();
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == Activity.RESULT_OK && requestCode == RequstCode_City){
			// Only cityName and figureUrl are checked; spell and cityId are read unchecked. The
			// app city changes only when the name or the figure differs, so picking the current
			// city with the same figure does nothing.
			if(data.hasExtra("cityName") && data.hasExtra("figureUrl")){
				String city = data.getExtras().getString("cityName");
				String spell = data.getExtras().getString("spell");
				String figure = data.getExtras().getString("figureUrl");
				int cityId = data.getExtras().getInt("cityId");
				if(!city.equals(((Application)(mActivity).getApplication()).getCity()) || 
					!figure.equals(((Application)(mActivity).getApplication()).getCityFigure())){
					((Button)mFragment.findViewById(R.id.city)).setText(city);
					((Application)(mActivity).getApplication()).setCity(cityId, city, spell, figure);
					mActivity.cityChanged();
				}
			}
		}
	}	
	private void initGridView(){
		GridView gv = (GridView)mFragment.findViewById(R.id.invited);
		// Always shows three cells: positions below mInvited.size() show an invitee and the rest
		// show an invite button. For those empty cells getItem returns null, and the click
		// listener relies on that null.
		mInvitedAdapter = new BaseAdapter(){
			LayoutInflater mInflater = LayoutInflater.from(mActivity);
			@SuppressLint("InflateParams")
			@Override
			public View getView(final int position,View convertView, ViewGroup parent){
                if(convertView == null){
                    convertView = mInflater.inflate(R.layout.griditem_friend_invited, null);  
                }
                if(position < mInvited.size()){
                	InvitedItem invited = mInvited.get(position);
                	Sketch.set_niv(convertView, R.id.avatar, invited.avatar);
                	// An answer still pending is drawn with a dark 0xaa000000 overlay and
                	// placeholder text instead of the nickname.
                	if(invited.status.equalsIgnoreCase("A-Answering")){
                		Sketch.set_tv(convertView, R.id.user, "请求中...");
                		((ImageView)convertView.findViewById(R.id.avatar)).setColorFilter(0xaa000000);
                	}
                	else{ 
                		Sketch.set_tv(convertView, R.id.user, invited.nickName);
                		((ImageView)convertView.findViewById(R.id.avatar)).setColorFilter(0);
                	}
                	convertView.setBackgroundColor(0xffffffff);
                }else{
                	// Trailing empty slots act as "invite a friend" buttons
                	Sketch.set_iv(convertView, R.id.avatar, R.drawable.friend_add_icon);
                	Sketch.set_tv(convertView, R.id.user, "邀请朋友");
                	convertView.setBackgroundResource(R.drawable.selector_ffffff_eeeeee);
                	((ImageView)convertView.findViewById(R.id.avatar)).setColorFilter(0);
                }
				return convertView;
			}

			@Override
			public int getCount() {return 3;}
			@Override
			public Object getItem(int position) {
				return (position < mInvited.size())?mInvited.get(position):null;
			}
			@Override
			public long getItemId(int position) {return 0;}
		};
		gv.setAdapter(mInvitedAdapter);
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only empty slots respond; tapping an invitee does nothing.
				if(parent.getAdapter().getItem(position) == null){
					Utility.hideSoftKeyboard(mActivity);							
					LoginActivity.ensureLogin(mActivity, new OnLoginListener(){
						@Override
						public void onLogin(long userId) {
							Intent intent = new Intent(mActivity,FriendListActivity.class);
							intent.putExtra("inviteId", mInviteId);
							// Offers only the free slots, e.g. one invitee gives maxCount 2.
							intent.putExtra("maxCount", 3-mInvited.size());
							startActivity(intent);
				    		mActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
						}});
				}				
			}});
	}
	private void loadInvited(){
		long userId = LoginActivity.getUserId_2();
		// Not logged in means no invite, no request and no further polling.
		if(userId == 0){
			setInvitedId(0);
			return ;
		}
		Friend.getCurInvite(userId,new OnResultListener(){
			@Override
			public void onOK(JSONObject result) {
				boolean hasWaiting = false;
				try {
					JSONArray answerList = result.getJSONArray("answerList");
					// An empty list sets the id to 0, and the sweep below then removes every
					// entry.
					if(answerList.length() < 1)setInvitedId(0);
					else setInvitedId(result.getInt("inviteId"));
					boolean updated = false;
					// Mark phase: every entry is presumed gone until the response lists its
					// answerId again.
					for(InvitedItem item : mInvited){
						item.stillIn = false;
					}
					for(int i = 0;i<answerList.length();i++){
						JSONObject answer = answerList.getJSONObject(i);
						int answerId = answer.getInt("answerId");
						String status = answer.getString("status");
						if(!hasWaiting && status.equalsIgnoreCase("A-Answering"))hasWaiting = true;
						boolean found = false;
						for(InvitedItem item : mInvited){
							if(item.anwserId == answerId){
								found = true;
								// A known answer updates only status and statusName; nickname and
								// avatar keep the values from its first appearance.
								if(!item.status.equals(status)){
									item.status = status;
									item.statusName = answer.getString("statusName");
									updated = true;
								}
								item.stillIn = true;
								break;
							}
						}
						if(!found){
							InvitedItem item = new InvitedItem();
							item.anwserId = answer.getInt("answerId");
							item.nickName = answer.getString("nick");
							item.avatar = answer.getString("avatar");
							item.status = answer.getString("status");
							item.statusName = answer.getString("statusName");
							mInvited.add(item);
							updated = true;
						}
					}
					// Sweep runs backwards so removing entry i does not shift the entries still to
					// be checked.
					for(int i = mInvited.size()-1;i>=0;--i){
						if(!mInvited.get(i).stillIn){
							mInvited.remove(i);
							updated = true;
						}
					}
					// The grid is redrawn only on a real change, e.g. an answer whose status
					// repeats leaves the adapter alone.
					if(updated)mInvitedAdapter.notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Keep polling while an invitation is still awaiting an answer, in one chain however
				// many fetches were sent
				if(hasWaiting){
					mInviteHandler.removeCallbacks(mInviteRunnable);
					mInviteHandler.postDelayed(mInviteRunnable, 5000);
				}
			}
			// Failures are ignored, and since nothing is queued here, polling stops until the next
			// Resume or User change.
			@Override
			public void onNG(boolean netError, String reason) {
			}
		});		
	}
	public void doChoiceCity(){
		Utility.hideSoftKeyboard(mActivity);		
		Intent intent = new Intent(mActivity, CityChoiceActivity.class);
		// Marks the request as setting the app city, whose result comes back in onActivityResult.
		intent.putExtra("forSetCity", true);
		startActivityForResult(intent, RequstCode_City);	
		mActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
	}	
	@Override
	protected void initActions(){
		super.initActions();
		mFragment.findViewById(R.id.city).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				doChoiceCity();
			}});	
		mFragment.findViewById(R.id.mode).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				LoginActivity.ensureLogin(mActivity,new OnLoginListener(){
					@Override
					public void onLogin(long userId) {						
						// Users with the talent flag switch mode and stop audio playback; others
						// are asked whether to join, and the positive button opens
						// AccountTaletActivity.
						if(LoginActivity.isTalent()){
							mActivity.switchMode(true);
							stopAudioMessage();
						}else{
							DialogEx.showMessage(mActivity, null, "是否加入当地朋友？", "是", "否", new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Actions.startActivity(mActivity,AccountTaletActivity.class);
									mActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
								}}, null);
						}
					}
				});
			}
		});
		// The reward and complaint screens open only after ensureLogin reports a logged-in user.
		mFragment.findViewById(R.id.reward).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Utility.hideSoftKeyboard(mActivity);							
				LoginActivity.ensureLogin(mActivity, new OnLoginListener(){
					@Override
					public void onLogin(long userId) {
			    		Actions.startActivity(mActivity,RewardActivity.class);
			    		mActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
					}});
			}});
		mFragment.findViewById(R.id.complaint).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Utility.hideSoftKeyboard(mActivity);							
				LoginActivity.ensureLogin(mActivity, new OnLoginListener(){
					@Override
					public void onLogin(long userId) {
				    	Actions.startActivity(mActivity,ComplaintActivity.class);
				    	mActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
					}});
			}});
	}
	@Override
	protected boolean hasMoreMesage() {
		return mHasMoreMessage;
	}
	@Override
	protected void loadMoreMessage(){
		// Without a login or an active invitation there is nothing to page through.
		if(!LoginActivity.hasLogin() || mMessages == null || mInviteId == 0)return ;
		int beforeCount = mMessages.size();
		// The post-increment reads the current page and moves the cursor on; the return value
		// records whether another page exists.
		mHasMoreMessage = mActivity.getDatabase().readMessageDesc(LoginActivity.getUserId_2(),mInviteId,mMessagePageInDb++,MessageCountPerPage,mMessages);
		dropRepeats();
		// Counts rows that survived dropRepeats, e.g. 20 read with 2 duplicates gives 18, and the
		// list is then positioned at row 18.
		int count = mMessages.size() - beforeCount;
		if(count > 0){
			mMessageAdapter.notifyDataSetChanged();
			mMessageListView.setSelection(count);
		}
	}
	@Override
	protected void loadMessageFromDb(){
		// Clearing comes before the guard, so losing the login or the invitation leaves an empty
		// list.
		mMessages.clear();
		mPendings.clear();
		if(!LoginActivity.hasLogin() || mMessages == null || mInviteId == 0)return ;		
		mMessagePageInDb = 0;
		mHasMoreMessage = mActivity.getDatabase().readMessageDesc(LoginActivity.getUserId_2(),mInviteId,mMessagePageInDb++,MessageCountPerPage,mMessages);		
		mMessageAdapter.notifyDataSetChanged();
		// Scrolls to the newest row, the last position, 200 ms after the refresh rather than at
		// once.
		mMessageListView.postDelayed(new Runnable(){
			@Override
			public void run(){
				mMessageListView.setSelection(mMessageAdapter.getCount() - 1);
			}
		},200);
	}
	@Override
	public void addMessages(ArrayList<MessageItem> messages) {
		if(mMessages == null)return ;
		// Keeps only messages for the current invitation; with id 0 nothing is added, yet the
		// adapter still refreshes.
		for(MessageItem item : messages)
			if(mInviteId != 0){
				if(item.inviteId == mInviteId){
					mMessages.add(item);
				}
			}
		dropRepeats();
		mMessageAdapter.notifyDataSetChanged();
	}	
	@Override
	protected void addMessage(MessageItem item) {
		if(mMessages == null)return ;
		mMessages.add(item);
	}
	@Override
	protected void addPending(MessageItem item) {
		if(mPendings == null)return ;
		mPendings.add(item);
	}
	@Override
	protected void delPending(MessageItem item) {
		if(mPendings == null)return ;
		mPendings.remove(item);
	}	
	@Override
	public void setNewMessageCount(int newMessageCount){}
}
