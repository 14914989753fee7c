/*
 * Shows one scenic spot, chosen by the id and name in the launching intent, with two tabs: a
 * ticket list and a detail page. onCreate reads the extras, places an underline under the first
 * tab label once layout is done, then fetches the scenic record. The tabs are built only after
 * that fetch succeeds, so both fragments receive the loaded record. doTicket and doDetail slide
 * the underline, recolor the labels and switch tabs, and the TabHost callback creates each
 * fragment the first time its tag is missing from the fragment manager.
 */
package com.uu163.utourist.mall.scenic;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.valrivio.common.sketch.Sketch;
import com.valrivio.common.utils.LoadIndicator;
import com.valrivio.common.utils.Utility;
import com.valrivio.uiparts.views.ToastEx;
import com.uu163.utourist.BaseActivity;
import com.uu163.utourist.BaseFragment;
import com.uu163.utourist.R;
import com.uu163.utourist.api.JsonInvoke;
import com.uu163.utourist.api.Scenic;
import com.uu163.utourist.user.LoginActivity;
import com.uu163.utourist.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScenicHomeActivity extends BaseActivity implements TabHost.OnTabChangeListener {
	
	/**
	 * Each title is also the TabHost tag and the fragment tag for its tab; index i pairs with
	 * mTabIds[i], the container that holds that tab's content and fragment.
	 */
	private static final String[] mTabTitle = { "景区门票", "景点介绍" };
	private static final int      [] mTabIds = { R.id.mall_ticket, R.id.mall_detail };
	
	private int mScenicId = 0;
	private TextView mTicketLabel = null;
	private TextView mDetailLabel = null;
	private View mFlagsLine = null;
	private String mName = "";
	/**
	 * Stays null until loadData succeeds, which is why initTabs is called only from onOK.
	 */
	private JSONObject mScenic = null;
	
	private TabHost mTabHost = null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_scenic_home);
    	setTitle("景区");
    	try{
    		// When the intent carries no extras, getExtras() returns null and this call throws;
    		// the catch then closes the activity.
    		mScenicId = getIntent().getExtras().getInt("id");
    		mName = getIntent().getExtras().getString("name");
    		setTitle(mName);
    	}catch(Exception ex){
    		ex.printStackTrace();
    		finish();
    	}
    	mTicketLabel = (TextView) findViewById(R.id.ticket_text);
    	mDetailLabel = (TextView) findViewById(R.id.detail_text);
    	mFlagsLine = findViewById(R.id.flags);
    	// Widths and screen positions are zero before the first layout pass, so a one-shot
    	// global-layout listener copies the ticket label's x position and width into the
    	// underline's margin and width.
    	mTicketLabel.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressLint("NewApi")
			@Override
			public void onGlobalLayout() {
				int[] pos = new int[2];
				int width = mTicketLabel.getWidth();
				mTicketLabel.getLocationOnScreen(pos);
				ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mFlagsLine.getLayoutParams();
				lp.leftMargin = pos[0];
				lp.width = width;
				mFlagsLine.requestLayout();
				// removeOnGlobalLayoutListener exists only from API 16, so older versions use
				// removeGlobalOnLayoutListener; removing the listener keeps later layouts from
				// snapping the underline back under the ticket label.
				if(Utility.isJellyBeanOrLater()){
					mTicketLabel.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}else{
					mTicketLabel.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			}
		});
    	loadData();
    }
	
	private void loadData(){
		LoadIndicator.showLoading(this);
		Scenic.getScenic(mScenicId, Utility.getScreenWidth(this), new JsonInvoke.OnResultListener() {
			@Override
			public void onOK(JSONObject result) {
				// A missing name or image URL only skips the header update; the record is still
				// stored and the tabs are still built.
				try{
					setTitle(result.getString("name"));
					Sketch.set_niv(ScenicHomeActivity.this, R.id.image, result.getString("figureUrl"));
				}catch(Exception ex){
					ex.printStackTrace();
				}
				mScenic = result;
				initTabs();
				LoadIndicator.hideLoading(ScenicHomeActivity.this);
			}
			@Override
			public void onNG(boolean netError, String reason) {
				ToastEx.makeText(ScenicHomeActivity.this, reason, Toast.LENGTH_SHORT).show();
				// Without the record no tab can be filled, so a failed fetch closes the screen
				// after the toast.
				finish();
			}
		});
	}
	
	private void initTabs(){
		mTabHost = (TabHost) findViewById(R.id.tabhost);
		// setup() must run before addTab when the TabHost is looked up by id; each indicator is a
		// bare Button, separate from the labels that doTicket and doDetail recolor.
		mTabHost.setup();
		for(int i=0;i<mTabTitle.length;i++){
			mTabHost.addTab(mTabHost.newTabSpec(mTabTitle[i]).setIndicator(new Button(this)).setContent(mTabIds[i]));
		}
		mTabHost.setOnTabChangedListener(this);
		//设置默认Tab
		mTabHost.setCurrentTab(0);
		// The first addTab already made tab 0 current, so setCurrentTab(0) fires no change
		// callback; onTabChanged is called directly to create the first fragment.
		onTabChanged(mTabTitle[0]);
	}
	
	@Override
	public void onTabChanged(String tag) {
		FragmentManager fm = getSupportFragmentManager();
    	// A fragment already registered under the tag is left as is, so each tab's fragment and
    	// its data are created once; the switch uses getCurrentTab(), so tags and indexes must
    	// keep the order of mTabTitle.
    	Fragment frag = fm.findFragmentByTag(tag);
    	if(frag==null){
    		int viewID = 0;
    		switch(mTabHost.getCurrentTab()){
    		case 0:
    			frag = new TicketFragment(mScenicId, mScenic);
    			viewID = R.id.mall_ticket;
    			break;
    		case 1:
    			frag = new DetailFragment(mName, mScenic);
    			viewID = R.id.mall_detail;
    			break;
    		}
    		if(frag!=null){
        		FragmentTransaction ft = fm.beginTransaction();
        		// Each fragment goes into its own tab's container, so the two fragments never
        		// replace each other.
        		ft.replace(viewID, frag, tag);
        		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        		ft.commit();
    		}
    	}
	}
	
	/**
	 * The tab switch at the end happens at once, while the underline is still animating from its
	 * current margin and width to the target label's.
	 */
	private void updateFlags(TextView next, final int tabIndex){
		int[] pos = new int[2];
		final int width = next.getWidth();
		next.getLocationOnScreen(pos);
		final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mFlagsLine.getLayoutParams();
		final int fromX = lp.leftMargin;
		final int toX = pos[0];
		final int fromWidth = lp.width;
		final int toWidth = width;
		Animation anim = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// Linear steps: moving from x=0, width=180 to x=200, width=160, interpolatedTime
				// 0.5 gives width 170 and leftMargin 100; the shared layout params are changed in
				// place and requestLayout applies them each frame.
				lp.width = (int) (fromWidth + (toWidth - fromWidth) * interpolatedTime);
				lp.leftMargin = (int) (fromX + (toX - fromX) * interpolatedTime);
				mFlagsLine.requestLayout();
			}
			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		anim.setDuration(300);
		mFlagsLine.startAnimation(anim);
		//更改tab
		mTabHost.setCurrentTab(tabIndex);
	}
	
	public void doTicket(View v){
		updateFlags(mTicketLabel, 0);
		// The chosen label takes 0xFF58C1F0 and the other 0xFF777777; doDetail applies the same
		// pair the other way round.
		mTicketLabel.setTextColor(0xFF58C1F0);
		mDetailLabel.setTextColor(0xFF777777);
	}
	
	public void doDetail(View v){
		updateFlags(mDetailLabel, 1);
		mTicketLabel.setTextColor(0xFF777777);
		mDetailLabel.setTextColor(0xFF58C1F0);
	}
	
	/**
	 * Fetches its own ticket list by scenic id; mActivity comes from BaseFragment.
	 */
	public static class TicketFragment extends BaseFragment<ScenicHomeActivity> {
		
		private View mFragment = null;
		private int mScenicId = 0;
		private JSONArray mTickets = null;
		
		// The fragment manager rebuilds the fragment with this constructor and the arguments.
		public TicketFragment(){
		}
		
		public TicketFragment(int scenicId, JSONObject scenic){
			Bundle args = new Bundle();
			args.putInt("id", scenicId);
			setArguments(args);
		}
		
		@SuppressLint("InflateParams")
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// The id is read from the arguments rather than set by the constructor, so a fragment
			// rebuilt through the empty constructor still gets it.
			mScenicId = getArguments().getInt("id");
			mFragment = inflater.inflate(R.layout.fragment_scenic_ticket, null);
			// The list is fetched again every time the view is created.
			loadData();
			return mFragment;
		}
		
		private void loadData(){
			LoadIndicator.showLoading(mFragment);
			Scenic.listScenicTicket(mScenicId, new JsonInvoke.OnResultListener() {
				@Override
				public void onOK(JSONObject result) {
					try{
						LoadIndicator.hideLoading(mFragment);
						mTickets = result.getJSONArray("tickets");
						// An empty array, a parse error and a failed request all end the same way:
						// the placeholder is shown and the list is hidden.
						if(mTickets.length()<1){
							mFragment.findViewById(R.id.nothing).setVisibility(View.VISIBLE);
							mFragment.findViewById(R.id.listView).setVisibility(View.GONE);
						}else{
							showData();
						}
					}catch(Exception ex){
						ex.printStackTrace();
						mFragment.findViewById(R.id.nothing).setVisibility(View.VISIBLE);
						mFragment.findViewById(R.id.listView).setVisibility(View.GONE);
					}
				}
				@Override
				public void onNG(boolean netError, String reason){
					ToastEx.makeText(mActivity, reason, Toast.LENGTH_SHORT).show();
					mFragment.findViewById(R.id.nothing).setVisibility(View.VISIBLE);
					mFragment.findViewById(R.id.listView).setVisibility(View.GONE);
					LoadIndicator.hideLoading(mFragment);
				}
			});
		}
		
		private void showData(){
			ListView listView = (ListView) mFragment.findViewById(R.id.listView);
			listView.setAdapter(new BaseAdapter() {
				private LayoutInflater mInflater = LayoutInflater.from(mActivity);
				@SuppressLint("InflateParams")
				public View getView(int position, View convertView, ViewGroup parent) {
					// Listeners and strike-through are set only on first inflation; a recycled row
					// keeps them and finds its current ticket through the view tags, which are set
					// again on every bind.
					if(convertView==null){
						convertView = mInflater.inflate(R.layout.listitem_scenic_ticket, null);
						convertView.findViewById(R.id.tips).setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								doTips(v);
							}
						});
						convertView.findViewById(R.id.book).setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								doBook(v);
							}
						});
						((TextView)convertView.findViewById(R.id.marketPrice)).getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
					}
					try{
						JSONObject ticket = mTickets.getJSONObject(position);
						int advanceDay = ticket.getInt("advanceDay");
						String name = ticket.getString("name");
						// The category name is appended in red inside full-width parentheses, and
						// Html.fromHtml renders the font tag.
						name += "<font color=\"#ff0000\">（" + ticket.getString("catName") + "）</font>";
						((TextView)convertView.findViewById(R.id.name)).setText(Html.fromHtml(name));
						// A positive advanceDay gives a notice naming the days ahead plus
						// advanceTime, for example 2 and "18:00"; 0 or less gives the same-day
						// notice with advanceTime only.
						if(advanceDay > 0){
							Sketch.set_tv(convertView, R.id.notes, "游玩前" + advanceDay + "天" + ticket.getString("advanceTime") + "前预订");
						}else{
							Sketch.set_tv(convertView, R.id.notes, "游玩当天" + ticket.getString("advanceTime") + "前预订");
						}
						Sketch.set_tv(convertView, R.id.price, "￥" + ticket.getString("adultPrice"));
						Sketch.set_tv(convertView, R.id.marketPrice, "￥" + ticket.getString("adultMarketPrice"));
						convertView.findViewById(R.id.book).setTag(ticket);
						convertView.findViewById(R.id.tips).setTag(ticket);
					}catch(Exception ex){
						ex.printStackTrace();
					}
					return convertView;
				}
				// Placeholder id and item; rows read mTickets directly by position.
				public long getItemId(int position) {
					return 0;
				}
				public Object getItem(int position) {
					return null;
				}
				public int getCount() {
					return mTickets.length();
				}
			});
		}
		
		@SuppressLint("InflateParams")
		private void doTips(View v){
			String tips = "";
			try {
				// A missing tag or orderNotice leaves tips empty, and the dialog still opens.
				tips = ((JSONObject)v.getTag()).getString("orderNotice");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			View view = LayoutInflater.from(mActivity).inflate(R.layout.dialog_scenic_notes, null);
			Sketch.set_html(view, R.id.tips, Utils.adjustHtml(mActivity, 10, tips));
			final Dialog dialog = new Dialog(mActivity, R.style.MyCustomDialog);
			dialog.setContentView(view);
			dialog.setCancelable(true);
			dialog.show();
			// The close button lives in the dialog's content view, so wiring it after show() still
			// works.
			view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		}
		
		private void doBook(final View v) {
			// The booking step is given to ensureLogin as its callback; onLogin reads the ticket
			// tagged on the clicked button and passes its notice and JSON text to
			// ScenicBookActivity.
			LoginActivity.ensureLogin(mActivity, new LoginActivity.OnLoginListener(){
				@Override
				public void onLogin(long userId) {
					JSONObject ticket = (JSONObject) v.getTag();
					String tips = "";
					try {
						tips = ticket.getString("orderNotice");
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					Intent intent = new Intent(mActivity, ScenicBookActivity.class);
					intent.putExtra("tips", tips);
					intent.putExtra("ticket", ticket.toString());
					startActivity(intent);
				}
			});
		}
		
		@Override
		public void dataChanged(BaseFragment.ChangeType type) {
		}
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
		}
	}
	
	public static class DetailFragment extends BaseFragment<ScenicHomeActivity> {
		private View mFragment = null;
		private String mName = "";
		private JSONObject mScenic = null;
		
		// The fragment manager rebuilds the fragment with this constructor and the arguments.
		public DetailFragment(){
		}
		
		/**
		 * A Bundle cannot hold a JSONObject, so the record is stored as JSON text and parsed back
		 * in onCreateView; scenic must be non-null here.
		 */
		public DetailFragment(String name, JSONObject scenic){
			Bundle args = new Bundle();
			args.putString("name", name);
			args.putString("scenic", scenic.toString());
			setArguments(args);
		}
		
		@SuppressLint("InflateParams")
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			mFragment = inflater.inflate(R.layout.fragment_scenic_detail, null);
			try{
				mName = getArguments().getString("name");
				mScenic = new JSONObject(getArguments().getString("scenic"));
				Sketch.set_tv(mFragment, R.id.address, "景点地址：" + mScenic.getString("addr"));
				Sketch.set_tv(mFragment, R.id.opentime, "营业时间：" + mScenic.getString("openTime"));
			    WebView web = (WebView) mFragment.findViewById(R.id.content);
				WebSettings settings = web.getSettings();
				// JavaScript is off, and the intro is loaded from a string with a null base URL.
				settings.setJavaScriptEnabled(false);
				settings.setUseWideViewPort(false);
				settings.setLoadWithOverviewMode(false);
				web.loadDataWithBaseURL(null, Utils.adjustHtml(mActivity, mScenic.getString("intro")), "text/html", "utf-8", null);
			}catch(Exception ex){
				ex.printStackTrace();
			}
			return mFragment;
		}
		
		@Override
		public void dataChanged(BaseFragment.ChangeType type) {
		}
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// Runs after the activity's views exist; the lookup goes through the activity's
			// hierarchy, which contains this fragment's address view.
			mActivity.findViewById(R.id.address).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try{
						if(mScenic.has("coordination")){
							// Expected form is "longitude,latitude": "120.1,30.2" gives latitude
							// 30.2 and longitude 120.1; a non-numeric part throws and is caught
							// without a message.
							String[] coord = mScenic.getString("coordination").split(",");
							if(coord.length==2){
								Intent intent = new Intent(mActivity, ScenicAddressActivity.class);
								intent.putExtra("name", mName);
								intent.putExtra("address", mScenic.getString("addr"));
								double latitude = Double.valueOf(coord[1]);
								double longitude = Double.valueOf(coord[0]);
								intent.putExtra("latitude", latitude);
								intent.putExtra("longitude", longitude);
								startActivity(intent);
							}else{
								ToastEx.makeText(mActivity, "暂无位置信息", Toast.LENGTH_SHORT).show();
							}
						}else{
							ToastEx.makeText(mActivity, "暂无位置信息", Toast.LENGTH_SHORT).show();
						}
					}catch(Exception ex){
						ex.printStackTrace();
					}
				}
			});
		}
	}
	
}
