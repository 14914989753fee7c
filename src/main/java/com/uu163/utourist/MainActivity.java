/*
 * Runs the app's five-tab main screen. A TabHost shows either a user-mode or a talent-mode friend
 * fragment on tab 0, and creates the fragments for tabs 1 to 4 the first time each tab is
 * selected. While the activity is resumed and a user is logged in, an AsyncHttpThread calls
 * friend.receiveMsg. New messages are stored in MessageDatabase and passed to the main thread
 * through MessageHandler, which hands them to both cached friend fragments. Lifecycle, login and
 * city changes reach fragments through dataChanged. An emoji grid loaded from asset JSON opens and
 * closes with a height animation, and it closes whenever the soft keyboard appears.
 */
package com.uu163.utourist;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.valrivio.common.utils.LoadIndicator;
import com.valrivio.common.utils.Utility;
import com.valrivio.uiparts.views.HeightAnimation;
import com.valrivio.uiparts.views.ToastEx;
import com.pgyersdk.update.PgyUpdateManager;
import com.uu163.utourist.api.Common;
import com.uu163.utourist.api.JsonInvoke;
import com.uu163.utourist.bang.BangFragment;
import com.uu163.utourist.city.CityFragment;
import com.uu163.utourist.db.DatabaseContext;
import com.uu163.utourist.db.MessageDatabase;
import com.uu163.utourist.friend.AsyncHttpThread;
import com.uu163.utourist.friend.FriendBaseFragment;
import com.uu163.utourist.friend.FriendTalentFragment;
import com.uu163.utourist.friend.FriendUserFragment;
import com.uu163.utourist.mall.MallFragment;
import com.uu163.utourist.self.SelfFragment;
import com.uu163.utourist.user.LoginActivity;
import com.uu163.utourist.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity implements TabHost.OnTabChangeListener {
	/**
	 * The three arrays are parallel and indexed by tab position 0 to 4, so they must keep the same
	 * length and order.
	 */
	private static final int[] mTabResId = new int[] {
			R.drawable.main_tab_message,
			R.drawable.main_tab_city,
			R.drawable.main_tab_bang,
			R.drawable.main_tab_shop,
			R.drawable.main_tab_self,
			};
	/**
	 * Each title is also the TabSpec tag and the fragment tag, which lets onTabChanged find a
	 * tab's fragment with findFragmentByTag(title).
	 */
	private static final String[] mTabTitle = new String[] {
			"消息",
			"城市",
			"帮帮米",
			"商家",
			"我的",
			};
	/**
	 * These are the content container ids, one per tab. Fragments are looked up by these ids in
	 * the lifecycle and notify loops.
	 */
	private static final int[] mTabIds = new int[] {
			R.id.tab_message,
			R.id.tab_city,
			R.id.tab_bang,
			R.id.tab_shop,
			R.id.tab_self,
			};
	
	private MessageDatabase mDatabase = null;
	/**
	 * Holds the highest message id known so far. It is seeded from the database for the current
	 * user, replaced by each server response, and sent back as maxMsgId.
	 */
	protected int mMaxMsgId = 0;
	/**
	 * Holds null while message receiving is stopped. stopReceiveMessage resets it so that
	 * startReceiveMessage builds a new thread.
	 */
	private AsyncHttpThread mMessageThread = null;
	private Handler mMessageHandler = null;
	/**
	 * Records the user id the running thread was started for. A different logged-in id makes
	 * startReceiveMessage restart the thread.
	 */
	private long mCurrentMessageUserId = 0;
	/**
	 * Both friend fragments are cached here so switchMode can swap tab 0 without recreating them.
	 * Each cached fragment receives messages and Resume/Pause even when it is not shown.
	 */
	private FriendBaseFragment mFriendUserFragment = null;
	private FriendBaseFragment mFriendTalentFragment = null;
	private TabHost mTabHost = null;
	/**
	 * Measured lazily the first time the emoji grid opens.
	 */
	private int mTabbarHeight = 0;
	private boolean mSmileIsOpened = false;
	private OnSmileClickedListener mOnSmileClickedListener = null;
	/**
	 * Holds null when face.json could not be read, in which case showSmiles and toggleSmiles do
	 * nothing.
	 */
	JSONArray mFaces = null;
	public MessageDatabase getDatabase(){
		return mDatabase;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		setupJPush();
		setupRefresh();
		PgyUpdateManager.register( this );
		
		((Application)getApplication()).setMainActivity(this);
			
		// The database and the handler exist before initTabs, so any fragment created by the first
		// onTabChanged finds them ready.
		DatabaseContext dbContext = new DatabaseContext(this);
		mDatabase = new MessageDatabase(dbContext);
		mMessageHandler = new MessageHandler(this);
		
		initTabs();     //初始化Tab
		initGridView(); //初始化表情
		monitorKeyboard();
	}
	@Override
	protected void onResume() {
		super.onResume();
		
		// ensureCity runs only when no city is stored. It can show a loading indicator and may end
		// by switching to tab 0.
		ensureCity();
		startReceiveMessage();
		if (!LoginActivity.isTalent()){
			FragmentManager fm = getSupportFragmentManager();
			Fragment frag = fm.findFragmentById(mTabIds[0]);
			if (frag instanceof FriendTalentFragment){
				switchMode(false);
			}
		}
		FragmentManager fm = getSupportFragmentManager();
		// The loop starts at 1 because tab 0's content is one of the cached friend fragments.
		// Those are notified separately below, which keeps the shown one from being notified
		// twice.
		for (int i = 1; i < mTabHost.getTabWidget().getChildCount(); i++){
			Fragment frag = fm.findFragmentById(mTabIds[i]);
			if (frag != null){
				((BaseFragment)frag).dataChanged(BaseFragment.ChangeType.Resume);
			}
		}
		if (mFriendUserFragment != null){
			mFriendUserFragment.dataChanged(BaseFragment.ChangeType.Resume);
		}
		if (mFriendTalentFragment != null){
			mFriendTalentFragment.dataChanged(BaseFragment.ChangeType.Resume);
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Stopping here means no messages are fetched while the activity is paused. onResume
		// starts receiving again.
		stopReceiveMessage();
		FragmentManager fm = getSupportFragmentManager();
		for (int i = 1; i < mTabHost.getTabWidget().getChildCount(); i++){
			Fragment frag = fm.findFragmentById(mTabIds[i]);
			if (frag != null){
				((BaseFragment)frag).dataChanged(BaseFragment.ChangeType.Pause);
			}
		}
		if (mFriendUserFragment != null){
			mFriendUserFragment.dataChanged(BaseFragment.ChangeType.Pause);
		}
		if (mFriendTalentFragment != null){
			mFriendTalentFragment.dataChanged(BaseFragment.ChangeType.Pause);
		}
	}
	@Override
	protected void onStop() {
		super.onStop();
	}
	@Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // tabIndex must be between 0 and 4, because it indexes mTabTitle directly. onTabChanged is
        // called explicitly only when the requested tab is already current, because TabHost then
        // does not call the listener.
        if (intent.hasExtra("tabIndex")){
	        int tabIndex = intent.getIntExtra("tabIndex", 0);
	        boolean current = mTabHost.getCurrentTab() == tabIndex;
	        mTabHost.setCurrentTab(tabIndex);
	        if (current){
	        	onTabChanged(mTabTitle[tabIndex]);
	        }
        } else if (intent.hasExtra("event")){
        	// For a "push" event, the "extra" string carries the JSON that handlePush parses.
        	if (intent.getStringExtra("event").equals("push")){
				String extra = intent.getStringExtra("extra");
				handlePush(extra);
        	}
        }
    }
	/**
	 * Expects a JSON object with pushPath and an optional toType. A null or malformed extra, or
	 * one without pushPath, ends in the catch and is only logged.
	 */
	private void handlePush(String extra){
		try{
			JSONObject json = new JSONObject(extra);
			String pushPath = json.getString("pushPath");
			String toType = "";
			if (json.has("toType")){
				toType = json.getString("toType");
			}

			if (pushPath.equalsIgnoreCase("app://TravelFriend/Tourist")){
				// When the tab actually changes, the TabHost listener calls onTabChanged before
				// the mode check below.
				if (mTabHost.getCurrentTab() != 0){
					mTabHost.setCurrentTab(0);
				}
				FragmentManager fm = getSupportFragmentManager();
				Fragment frag = fm.findFragmentById(mTabIds[0]);
				if (!(frag instanceof FriendUserFragment)){
					switchMode(false);
				}
			} else if (pushPath.equalsIgnoreCase("app://TravelFriend/Friend")){
				if (mTabHost.getCurrentTab() != 0){
					mTabHost.setCurrentTab(0);
				}
				FragmentManager fm = getSupportFragmentManager();
				Fragment frag = fm.findFragmentById(mTabIds[0]);
				if (!(frag instanceof FriendTalentFragment)){
					if (LoginActivity.isTalent()){
						switchMode(true);
					}
				}
			} else{
				Utils.startActivityForApp(this, pushPath, toType);
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		FragmentManager fm = getSupportFragmentManager();
		// The result goes only to the fragment of the currently selected tab, so a result meant
		// for another tab's fragment is not delivered.
		Fragment frag = fm.findFragmentById(mTabIds[mTabHost.getCurrentTab()]);
		if (frag != null){
			frag.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Runs on the main thread through MessageHandler. Both fragments get the same list, whether or
	 * not they are shown.
	 */
	private void handleMessage(ArrayList<MessageDatabase.MessageItem> messages){
		if (mFriendUserFragment != null){
			mFriendUserFragment.addMessages(messages);
		}
		if (mFriendTalentFragment != null){
			mFriendTalentFragment.addMessages(messages);
		}
	}
	
	private void stopReceiveMessage(){
		if (mMessageThread != null){
			mMessageThread.shutdown();
			mMessageThread = null;
		}
	}
	private void startReceiveMessage(){
		// A restart happens when no thread exists, the thread has died, or the logged-in user
		// changed. For example, if the thread runs for user 7 and user 9 logs in, the old thread
		// is shut down and a new one starts from user 9's stored maximum id.
		if (mMessageThread == null || !mMessageThread.isAlive() || mCurrentMessageUserId != LoginActivity.getUserId_2()){
			stopReceiveMessage();
			// When no one is logged in, or before onCreate has made the database, no thread is
			// created, so the next call tries again.
			if (LoginActivity.hasLogin() && mDatabase != null){
				// Seeds the first request with the highest id already stored for this user.
				mMaxMsgId = mDatabase.getMaxMsgId(LoginActivity.getUserId_2());
				if (mMessageThread == null || !mMessageThread.isAlive()) {
					mMessageThread = new AsyncHttpThread("friend.receiveMsg") {
						@Override
						public void onResult(AsyncHttpThread thread,
								JSONObject response, boolean result, String reason) {
							if (result){
								onMessage(response);
							}
							// Runs after every result. On success it carries the id from the
							// response. On failure it keeps the previous value.
							thread.updateParam("maxMsgId", mMaxMsgId);
						}
					};
				
			        HashMap<String, Object> params = new HashMap<String, Object>();
			        params.put("uid", LoginActivity.getUserId_2());
			        params.put("maxMsgId", mMaxMsgId);
					mMessageThread.setParam(params);
					mMessageThread.startup();
					mCurrentMessageUserId = LoginActivity.getUserId_2();
				}
			}
		}
	}
	/**
	 * Reads msgList and maxMsgId from the response. Each message goes through
	 * MessageDatabase.addMessage, and messages for which it returns null are left out of the list
	 * sent to the UI.
	 */
	private void onMessage(JSONObject result){
		try {
			JSONArray msgList = result.getJSONArray("msgList");
			mMaxMsgId = result.getInt("maxMsgId");
			ArrayList<MessageDatabase.MessageItem> items = new ArrayList<MessageDatabase.MessageItem>();
			for(int i = 0; i < msgList.length(); i++){
				JSONObject msg = msgList.getJSONObject(i);
				MessageDatabase.MessageItem item = mDatabase.addMessage(msg);
				if (item != null){
					items.add(item);
				}
			}
			// Nothing is posted for an empty batch. The list travels as msg.obj, which
			// MessageHandler casts back.
			if (items.size() > 0){
				Message msg = new Message();
				msg.obj = items;
				mMessageHandler.sendMessage(msg);
			}
		} catch (Exception ex) {
			// On any parse or database error, the thread that called onResult sleeps for 5 seconds
			// before onResult updates the request parameter.
			ex.printStackTrace();
			try {
				Thread.sleep(5000);
			} catch (Exception ex2) {
			}
		}
	}
	private void ensureCity(){
		int cityId = ((Application)getApplication()).getCityId();
		// A city id of 0 means no city is stored, so a default city is requested by a fixed name.
		if (cityId == 0){
			LoadIndicator.showLoading(this, "正在获取默认城市...");
			Common.getCity("自贡", new JsonInvoke.OnResultListener() {
				@Override
				public void onOK(JSONObject result) {
					try {
						int cityId = result.getInt("id");
						String cityName = result.getString("name");
						String spell = result.getString("spell");
						String figureUrl = result.getString("figureUrl");
						((Application)getApplication()).setCity(cityId, cityName, spell, figureUrl);
					} catch (Exception ex) {
						ex.printStackTrace();
						// If a response field is missing, the user is sent to choose a city by
						// hand, the same as on a network failure. In both cases the loading
						// indicator is hidden afterwards.
						doChoiceCity();
					}
					LoadIndicator.hideLoading(MainActivity.this);
				}
				@Override
				public void onNG(boolean netError, String reason) {
					ToastEx.makeText(MainActivity.this, "获取默认城市信息失败，请手动选择城市！", Toast.LENGTH_SHORT).show();
					doChoiceCity();
					LoadIndicator.hideLoading(MainActivity.this);
				}
			});
		}
	}

	private void doChoiceCity(){
		FragmentManager fm = getSupportFragmentManager();
        Fragment frag = fm.findFragmentById(mTabIds[0]);
        // When tab 0 is not showing the user view, the cached user view is put back first, so that
        // messages and notices still reach the fragment shown, and it then opens the chooser.
        if (!(frag instanceof FriendUserFragment)){
        	switchMode(false);
        	// switchMode only commits its transaction, so this call applies the replacement now
        	// and mFriendUserFragment is attached before its doChoiceCity runs.
        	fm.executePendingTransactions();
        	frag = mFriendUserFragment;
        }
        ((FriendUserFragment)frag).doChoiceCity();
		mTabHost.setCurrentTab(0);
	}
	
	/**
	 * Replaces tab 0's content with the cached fragment for the requested mode. It creates the
	 * fragment on first use and sends Update when reusing it. The talent view slides in from the
	 * bottom and the user view from the top.
	 */
	public void switchMode(boolean talent) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		Utility.hideSoftKeyboard(MainActivity.this);
		
		Fragment frag;
		if (talent){
			if (mFriendTalentFragment == null){
				mFriendTalentFragment = new FriendTalentFragment();
			}else{
				mFriendTalentFragment.dataChanged(BaseFragment.ChangeType.Update);
			}
			frag = mFriendTalentFragment;
			ft.setCustomAnimations(R.anim.push_bottom_in, R.anim.push_top_out);
		}else{
			if (mFriendUserFragment == null){
				mFriendUserFragment = new FriendUserFragment();
			}else{
				mFriendUserFragment.dataChanged(BaseFragment.ChangeType.Update);
			}
			frag = mFriendUserFragment;
			ft.setCustomAnimations(R.anim.push_top_in, R.anim.push_bottom_out);
		}
        // Both modes use the tab 0 title as their tag, so onTabChanged's lookup by tag finds
        // whichever one is shown.
        ft.replace(mTabIds[0], frag, mTabTitle[0]);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.commit();
	}
	
	/**
	 * The count goes only to the user-mode fragment and is dropped if that fragment has not been
	 * created yet.
	 */
	public void setTalentNewMessageCount(int count){
		if (mFriendUserFragment != null){
			mFriendUserFragment.setNewMessageCount(count);
		}
	}

	private void initTabs(){
		mTabHost = (TabHost) findViewById(R.id.tabhost);
        mTabHost.setup();
        for (int i = 0; i < mTabTitle.length; i++){
	        RelativeLayout rl = new RelativeLayout(this);
			TextView button = new TextView(this);
			button.setText(mTabTitle[i]);
			Drawable drawable = this.getResources().getDrawable(mTabResId[i]);
			// The icon is 24 dp square and drawn above the label.
			drawable.setBounds(0, 0, Utility.dip2px(this, 24), Utility.dip2px(this, 24));
			button.setCompoundDrawables(null, drawable, null, null);
			button.setPadding(0, 10, 0, 10);
			button.setGravity(Gravity.CENTER);
			button.setTextSize(14);
			button.setTextColor(0xFF646464);
			// Every label uses id 1000. It is unique within its own indicator, and updateTab looks
			// it up in each tab child separately.
			button.setId(1000);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// A rule value of 0 turns the rule off. RelativeLayout.TRUE centres the label.
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			button.setLayoutParams(params);
			rl.addView(button);
	        
	        mTabHost.addTab(mTabHost.newTabSpec(mTabTitle[i]).setIndicator(rl).setContent(mTabIds[i]));
        }
        mTabHost.setOnTabChangedListener(this);
        // The first tab was already selected while tabs were added, before the listener existed,
        // so onTabChanged is called explicitly here.
        mTabHost.setCurrentTab(0);
        onTabChanged(mTabTitle[0]);
	}

	/**
	 * Hides the keyboard and the emoji grid, then recolours the labels. A tab without a fragment
	 * tagged with its title gets a new fragment in its container. A tab that already has one sends
	 * Update to it. For example, the first visit to tab 3 creates a MallFragment in tab_shop, and
	 * later visits only send Update.
	 */
	@Override
	public void onTabChanged(String tag) {
		Utility.hideSoftKeyboard(this);
		hideSmiles();
		updateTab();

		FragmentManager fm = getSupportFragmentManager();
        Fragment frag = fm.findFragmentByTag(tag);
        FragmentTransaction ft = fm.beginTransaction();
        if ( frag == null){
        	int viewID = 0;
        	// The fragment type is chosen by the current index, not by the tag. By the time this
        	// listener runs, TabHost has already updated the current index.
        	switch (mTabHost.getCurrentTab()){
        	case 0:
        		if (mFriendUserFragment==null){
        			mFriendUserFragment = new FriendUserFragment();
        		}
	        	frag = mFriendUserFragment;
        		viewID = R.id.tab_message;
        		break;
        	case 1:
        		frag = new CityFragment();
        		viewID = R.id.tab_city;
        		break;
        	case 2:
        		frag = new BangFragment();
        		viewID = R.id.tab_bang;
        		break;
        	case 3:
        		frag = new MallFragment();
        		viewID = R.id.tab_shop;
        		break;
        	case 4:
        		frag = new SelfFragment();
        		viewID = R.id.tab_self;
        		break;
        	}
        	
        	if (frag != null){
        		ft.replace(viewID, frag, tag);
        		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        		ft.commit();
        	}
        }else if (frag instanceof BaseFragment){
        	((BaseFragment)frag).dataChanged(BaseFragment.ChangeType.Update);
        }
	}

	private void updateTab(){
        for(int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++){
        	TextView tv = (TextView) mTabHost.getTabWidget().getChildAt(i).findViewById(1000);
        	// The selected tab's label is drawn blue and every other label gray.
        	if ( mTabHost.getCurrentTab() == i ){
        		tv.setTextColor(0xFF58C1F0);
        	}else{
        		tv.setTextColor(Color.GRAY);
        	}
        }
	}
	public void cityChanged(){
		notifyDataChanged(BaseFragment.ChangeType.City);
	}

	private void setupJPush(){
		try {
			JSONObject userInfo = LoginActivity.getUserInfo();
			String account = null;
			// The alias is null when no user info exists or its account field is missing or null.
			if (userInfo != null && userInfo.has("account") && !userInfo.isNull("account")){
				account = userInfo.getString("account");
			}
			JPushInterface.setAlias(this, account, new TagAliasCallback() {
				@Override
				public void gotResult(int code, String alias, Set<String> tags) {
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	private void setupRefresh(){
		if (LoginActivity.hasLogin()){
			((Application)getApplication()).startRefresh();
		}else{
			((Application)getApplication()).stopRefresh();
		}
	}

	/**
	 * A User change restarts message receiving for the new user and refreshes the push alias and
	 * the refresh setting. After that, every tab container's fragment receives the change type. On
	 * tab 0, only the friend fragment currently shown is notified.
	 */
	public void notifyDataChanged(BaseFragment.ChangeType type) {
		switch (type){
		case User:
			startReceiveMessage();
			setupJPush();
			setupRefresh();
			break;
		default:
			break;
		}
		
		FragmentManager fm = getSupportFragmentManager();
		for (int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++){
			Fragment frag = fm.findFragmentById(mTabIds[i]);
			if (frag != null){
				((BaseFragment)frag).dataChanged(type);
			}
		}
	}
	
	/**
	 * This is the double-back window in milliseconds. For example, a press at t=0 shows the toast,
	 * a press at t=1500 finishes the activity, and a press at t=2500 would show the toast again.
	 */
	long waitTime = 2000;
	long touchTime = 0;
	@Override
	public void onBackPressed() {
		// On tab 0, Back first closes an open emoji grid and does not count toward exiting.
		if (mSmileIsOpened && mTabHost.getCurrentTab() == 0){
			hideSmiles();
		}else{
			long currentTime = System.currentTimeMillis();
			if (currentTime - touchTime >= waitTime) {
				ToastEx.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
				touchTime = currentTime;
			} else {
				finish();
			}
		}
	}
	
	/**
	 * Holds the activity weakly, so queued messages don't keep it alive, and messages arriving
	 * after it is collected are dropped. It is created in onCreate, so handleMessage runs on the
	 * main thread.
	 */
	private static class MessageHandler extends Handler{
		private WeakReference<MainActivity> mActivity = null;
		
		public MessageHandler(MainActivity activity){
			mActivity = new WeakReference<MainActivity>(activity); 
		}

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			MainActivity activity = mActivity.get();
			if (activity != null){
				ArrayList<MessageDatabase.MessageItem> items = (ArrayList<MessageDatabase.MessageItem>)msg.obj;
				activity.handleMessage(items);
			}
		}
		
	}
	
	public interface OnSmileClickedListener{
		/**
		 * img is the asset path, "face/" followed by the entry's url.
		 */
		void onSmileClicked(int id, String phrase, String img);
	}
	private void monitorKeyboard() {
		final View decorView = getWindow().getDecorView();
		decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect rect = new Rect();
				decorView.getWindowVisibleDisplayFrame(rect);
				int displayHight = rect.bottom - rect.top;
				int hight = decorView.getHeight();
				// A visible frame below 80% of the decor height counts as an open keyboard. For
				// example, 1100/1920 ≈ 0.57 closes the grid, while 1800/1920 ≈ 0.94 does not. A
				// decor height of 0 yields Infinity or NaN, which never closes it.
				boolean keyboardVisible = ((double) displayHight / hight) < 0.8;
				if (keyboardVisible) {
					hideSmiles();
				}
			}
		});
	}
	/**
	 * Grows the grid to a third of the screen height. The opening runs 100 ms after the keyboard
	 * hide request is issued. The listener and the open flag are set only when that delayed step
	 * runs, and then fragments receive Smile.
	 */
	public void showSmiles(final OnSmileClickedListener listener){
		if (mFaces != null){
			Utility.hideSoftKeyboard(this);
			final int height = Utility.getScreenHeight(this)/3;
			if (!mSmileIsOpened){
				mTabHost.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (mTabbarHeight == 0){
							mTabbarHeight = mTabHost.getTabWidget().getHeight();
						}
						HeightAnimation anim = new HeightAnimation(findViewById(R.id.smiles), findViewById(R.id.smiles).getHeight(), height);
						anim.setDuration(200);
						findViewById(R.id.smiles).startAnimation(anim);
						mOnSmileClickedListener = listener;
						mSmileIsOpened = true;
						notifyDataChanged(BaseFragment.ChangeType.Smile);
					}
				}, 100);
			}
		}
	}
	public void toggleSmiles(OnSmileClickedListener listener){
		if (mFaces != null){
			if (!mSmileIsOpened){
				showSmiles(listener);
			}else{
				hideSmiles();
			}
		}
	}

	/**
	 * Shrinks the grid from its current height to 0 and clears the flag at once. The previous
	 * listener stays set.
	 */
	public void hideSmiles(){
		if (mSmileIsOpened){
			HeightAnimation anim = new HeightAnimation(findViewById(R.id.smiles), findViewById(R.id.smiles).getHeight(), 0);
			anim.setDuration(200);
			findViewById(R.id.smiles).startAnimation(anim);
			mSmileIsOpened = false;
			notifyDataChanged(BaseFragment.ChangeType.Smile);
		}
	}
	public boolean smileIsOpened(){
		return mSmileIsOpened;
	}

	private void initGridView(){
		mFaces = readFaceJson();
        GridView gv = (GridView) findViewById(R.id.smiles);
        gv.setAdapter(new BaseAdapter() {
    		private LayoutInflater mInflater = LayoutInflater.from(MainActivity.this);
			@Override
			public int getCount() {
				// With no faces loaded, the grid has no cells.
				return mFaces!=null ? mFaces.length() : 0;
			}
			@Override
			public Object getItem(int position) {
				// Returns null if the index or the JSON is bad. A click on such an item then fails
				// inside onItemClick's try and is only logged.
				JSONObject object = null;
				try {
					object = mFaces.getJSONObject(position);
				} catch (Exception ex) {
				}
				return object;
			}
			@Override
			public long getItemId(int position) {
				return 0;
			}
			@SuppressLint("InflateParams")
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null){
					convertView = mInflater.inflate(R.layout.layout_smile, null); 
				}
				try {
					JSONObject face = mFaces.getJSONObject(position);
					// The icon is decoded from assets again each time a cell is bound.
					Bitmap bm = readFaceIcon("face/" + face.getString("url"));
					((ImageView)convertView.findViewById(R.id.icon)).setImageBitmap(bm);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
		        return convertView;
			}
        });
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Clicks are ignored until showSmiles has set a listener.
				if (mOnSmileClickedListener != null){
					try {
						JSONObject face = (JSONObject) parent.getAdapter().getItem(position); 
						mOnSmileClickedListener.onSmileClicked(face.getInt("id"),
								face.getString("phrase"), "face/" + face.getString("url"));
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
        });
	}

	private JSONArray readFaceJson(){
		JSONArray array;
		try {
			// The whole asset is read into a buffer sized by available(), decoded as UTF-8 and
			// parsed. Any failure returns null.
			InputStream is = getAssets().open("face.json");
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			String text = new String(buffer, "UTF8");
			array = new JSONArray(text);
		} catch (Exception ex) {
			ex.printStackTrace();
			array = null;
		}
		return array;
	}
	/**
	 * Returns null when the asset cannot be opened or read.
	 */
	private Bitmap readFaceIcon(String fileName){
		Bitmap image = null;
		AssetManager am = getResources().getAssets();
		try {
			InputStream is = am.open(fileName);
			image = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return image;
	}
	
}
