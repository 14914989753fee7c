/*
 * Shows the current city's notes in a paged, pull-to-refresh list, topped by a banner row with the
 * city image, names, guide links and sort buttons. loadData resets paging and the list, then calls
 * loadMore, which requests the next page in the chosen order and appends its posts. Refresh, the
 * sort buttons and a city change go through loadData, while pulling up calls loadMore directly.
 * The adapter maps position 0 to the banner and position n to mNotes[n-1]. Each accepted page
 * collapses the title bar, and scrolling past the banner expands it again. Weather is fetched on
 * its own and shown when it arrives.
 */
package com.uu163.utourist.city;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valrivio.common.sketch.Sketch;
import com.valrivio.common.utils.LoadIndicator;
import com.valrivio.common.utils.StrUtil;
import com.valrivio.common.utils.Utility;
import com.valrivio.uiparts.imageview.NetImageView;
import com.valrivio.uiparts.pullable.PullToRefreshLayout;
import com.valrivio.uiparts.pullable.PullToRefreshLayout.OnRefreshListener;
import com.valrivio.uiparts.views.HeightAnimation;
import com.valrivio.uiparts.views.ToastEx;
import com.uu163.utourist.Application;
import com.uu163.utourist.BaseFragment;
import com.uu163.utourist.MainActivity;
import com.uu163.utourist.R;
import com.uu163.utourist.api.City;
import com.uu163.utourist.api.City.OrderType;
import com.uu163.utourist.api.JsonInvoke.OnResultListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CityFragment extends BaseFragment<MainActivity> {
	private View mFragment = null;
	private ListView mListView = null;
	private PullToRefreshLayout mPullable = null;
	private BaseAdapter mAdapter = null;
	/**
	 * Sort order sent with every page request; the three sort buttons change it.
	 */
	private OrderType mOrderType = OrderType.newest;
	
	/**
	 * Banner row, inflated once in initThumbAction and returned as the view for position 0.
	 */
	private View mThumbView = null;
	
	/**
	 * Last page requested. loadMore increments it before sending and onNG decrements it, so after
	 * a failure the same page is requested again.
	 */
	private int mPageIndex = 0;
	// Counts the loadData resets; an answer to a request sent before the latest one is dropped.
	private int mLoadCount = 0;
	/**
	 * Posts in load order; adapter position n shows element n-1.
	 */
	private ArrayList<JSONObject> mNotes = new ArrayList<JSONObject>();

	/**
	 * Found only after the first accepted page. mTitlebarHidden records which way the last
	 * animation went, and mTitlebarHeight is the expanded height to restore.
	 */
	private View mTitlebar = null;
	private boolean mTitlebarHidden = false;
	private int mTitlebarHeight = 0;
	
	@Override
	public void dataChanged(ChangeType type) {
		// A City change reloads the notes from page 1 and the weather; other change types are
		// ignored.
		switch(type){
		case City:
			loadData();
			initWeather();
			break;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mFragment = inflater.inflate(R.layout.fragment_city, container, false);

		return mFragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Must run before loadData, which calls mAdapter and, through the callbacks, mPullable.
		initListView();
		
		// Either loadMore callback hides this indicator again, unless the reply is stale.
		LoadIndicator.showLoading(mFragment);
		
		loadData();
		initWeather();
	}

	@Override
	public void onResume() {
		super.onResume();
		
	}

	private void initWeather() {
		String cityName = ((Application)mActivity.getApplication()).getCity();
		// With no city name, no request is made and the weather views are left as they are.
		if(!StrUtil.isBlank(cityName)){
			City.getWeather(cityName, new OnResultListener(){
				@Override
				public void onOK(JSONObject result) {
					try{
						Sketch.set_niv(mFragment, R.id.weather, result, "iconUrl");
						Sketch.set_tv(mFragment, R.id.temperature, result, "temperature");
						// The views are made visible only after both values have been set.
						Sketch.set_visible(mFragment, R.id.weather, true);
						Sketch.set_visible(mFragment, R.id.temperature, true);
					}catch(Exception ex){
						ex.printStackTrace();
					}
				}
				
				@Override
				public void onNG(boolean netError, String reason) {
				}
			});
		}
	}
	
	private void initListView() {
		initThumbAction();
		
		mListView = (ListView) mFragment.findViewById(R.id.listView);
		mPullable = (PullToRefreshLayout) mFragment.findViewById(R.id.refresh_view);

		mAdapter = new BaseAdapter(){
			LayoutInflater mInflater = LayoutInflater.from(mActivity);
			
			@SuppressLint("InflateParams")
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
					// A null convertView means a fresh row. Notes rows get the applaud listener
					// once per inflated view, so a recycled row keeps its listener.
					if (convertView == null) {
						if (getItemViewType(position) == ViewType_Thumb) {
							// The banner is one shared view, so position 0 always gets the same
							// instance.
							convertView = mThumbView;
						} else {
							convertView = mInflater.inflate(R.layout.listitem_city_notes, null);
							
							convertView.findViewById(R.id.applaud).setOnClickListener(
								new OnClickListener(){
									@Override
									public void onClick(final View v) {
										// Read at click time from the tag set during binding, so a
										// recycled row applauds the post it currently shows.
										int postId = (Integer) v.getTag();
										City.applaudNotes(postId, new OnResultListener(){
											@Override
											public void onOK(JSONObject result) {
												ToastEx.makeText(mActivity,"点赞成功！", Toast.LENGTH_SHORT).show();
												// Updates the visible count without a reload, and the
												// note in the list, so the row shows it when bound
												// again. If the text does not parse as a number,
												// counting starts from 0.
												int applaud = Sketch.get_tvi((TextView) v,0);
												Sketch.set_tv((TextView) v,String.valueOf(applaud+1));
												try {
													for (JSONObject note : mNotes) if (note.optInt("id") == postId) note.put("pro", applaud+1);
												} catch (Exception ex) {
													ex.printStackTrace();
												}
											}

											@Override
											public void onNG(boolean netError, String reason) {
												ToastEx.makeText(mActivity,reason, Toast.LENGTH_SHORT).show();
											}
										});
									}
								}
							);
						}
					}
					
					if (getItemViewType(position) == ViewType_Thumb) {
						final String figure = ((Application) mActivity.getApplication()).getCityFigure();
						NetImageView niv = (NetImageView) convertView.findViewById(R.id.thumb);
						ViewGroup.LayoutParams lp = niv.getLayoutParams();
						// The banner image is half the screen width tall; for example, a 1080 px
						// wide screen gives 540 px.
						lp.height = Utility.getScreenWidth(mActivity)/2;
						niv.requestLayout();

						Sketch.set_niv(convertView, R.id.thumb, figure);
						Sketch.set_tv(convertView, R.id.chname, ((Application) mActivity.getApplication()).getCity());
						Sketch.set_tv(convertView, R.id.enname, ((Application) mActivity.getApplication()).getCitySpell());
					} else {
						try {
							// Skips the banner row; for example, position 3 shows mNotes[2].
							final JSONObject post = mNotes.get(position - 1);
							boolean hasThumb = false;
							// The first imgList entry is the thumbnail; a missing or empty list
							// shows the default drawable.
							if(post.has("imgList")){
								JSONArray imgs = post.getJSONArray("imgList");
								if(imgs.length()>0){
									Sketch.set_niv(convertView, R.id.thumb, imgs.getString(0));
									hasThumb = true;
								}
							}
							if(!hasThumb){
								Sketch.set_iv(convertView, R.id.thumb, R.drawable.city_notes_default);
							}
							Sketch.set_tv(convertView, R.id.name, post, "title");
							Sketch.set_tv(convertView, R.id.user, post, "nick");
							Sketch.set_tv(convertView, R.id.date, post, "date");
							Sketch.set_tv(convertView, R.id.applaud, post, "pro");
							// The hot badge is shown for any nonzero value; 0 hides it.
							Sketch.set_visible(convertView, R.id.hot, post.getInt("hot")!=0);
							Sketch.set_tag(convertView, R.id.applaud, post.getInt("id"));
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
					
					return convertView;
			}
			
			@Override
			public long getItemId(int position) {
				// Clicks look up the note through getItem, not this id.
				return 0;
			}
			
			@Override
			public Object getItem(int position) {
				// Returns null for the banner, which the click listener uses to ignore banner
				// taps.
				return getItemViewType(position)==ViewType_Notes?mNotes.get(position-1):null;
			}
			
			@Override
			public int getCount() {
				// The banner counts as one row, so an empty note list still shows it.
				return mNotes.size()+1;
			}
			
			@Override
			public int getViewTypeCount(){
				return ViewType_Count;
			}
			
			@Override
			public int getItemViewType(int position){
				return position==0?ViewType_Thumb:ViewType_Notes;
			}
			
			private static final int ViewType_Thumb = 0;
			private static final int ViewType_Notes = 1;
			private static final int ViewType_Count = 2;
		};
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(
			new OnItemClickListener(){
                @Override
                public void onItemClick(AdapterView<?> parent,View view, int position, long id) {
                	try{
                		JSONObject notes = (JSONObject) parent.getAdapter().getItem(position);
                		// Null here means the banner was tapped.
                		if(notes!=null){
                			int notesId = notes.getInt("id");
                			
                			Intent intent = new Intent(mActivity,NotesActivity.class);
                			intent.putExtra("notesId", notesId);
                			startActivity(intent);
                			mActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
            			}
                	}catch(Exception ex){
                		ex.printStackTrace();
                	}
                }
			}
		);
		
		mPullable.setOnRefreshListener(
			new OnRefreshListener(){
				@Override
				public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
					// Pulling down restarts from page 1; pulling up fetches the next page.
					loadData();
				}

				@Override
				public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
					loadMore();
				}
			}
		);
		mPullable.setAllowRefresh(true);
		
		mListView.setOnScrollListener(new OnScrollListener(){
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
				// Before the first accepted page mTitlebar is null, so scrolling has no effect
				// yet.
				if(mTitlebar!=null){
					// The flag stops the same animation from restarting on every scroll callback:
					// the bar expands once the banner leaves the top and collapses when row 0 is
					// first again.
					if(firstVisibleItem>0&&mTitlebarHidden){
						HeightAnimation anim = new HeightAnimation(mTitlebar, mTitlebar.getHeight(), mTitlebarHeight);
						anim.setDuration(300);
						mTitlebar.startAnimation(anim);
						mTitlebarHidden = false;
					}else if(firstVisibleItem==0&&!mTitlebarHidden){
						HeightAnimation anim = new HeightAnimation(mTitlebar, mTitlebar.getHeight(), 0);
						anim.setDuration(300);
						mTitlebar.startAnimation(anim);
						mTitlebarHidden = true;
					}
				}
			}
			
		});
	}
	
	/**
	 * Raising mLoadCount before sending makes every reply to an earlier request stale. Clearing
	 * and notifying first empties the list at once.
	 */
	private void loadData(){
		mPageIndex = 0;
		mLoadCount++;
		mNotes.clear();
		mAdapter.notifyDataSetChanged();
		
		loadMore();
	}

	private void loadMore() {
		int cityId = ((Application)mActivity.getApplication()).getCityId();
		// Captures this request's generation, so the callbacks can compare it with mLoadCount.
		final int loadCount = mLoadCount;
		// Pre-increment, so the first call after a reset asks for page 1.
		City.cityNotes(cityId,mOrderType,++mPageIndex, new OnResultListener(){
			@Override
			public void onOK(JSONObject result) {
				if(loadCount!=mLoadCount)
					return;
				try{
					int maxPage = result.getInt("maxPage");
					// For example, with maxPage 3, after page 3 load-more is disabled, while after
					// page 2 it stays allowed.
					if(maxPage<=mPageIndex){
						mPullable.setAllowLoadmore(false);
					}else{
						mPullable.setAllowLoadmore(true);
					}

					JSONArray posts = result.getJSONArray("posts");
					for(int i=0;i<posts.length();i++){
						mNotes.add(posts.getJSONObject(i));
					}
					mAdapter.notifyDataSetChanged();
				}catch(Exception ex){
					ex.printStackTrace();
				}
				// Both pull states are ended whichever gesture started the request, and even after
				// a parse error.
				mPullable.loadmoreFinish(0);
				mPullable.refreshFinish(0);
				
				mTitlebar = mFragment.findViewById(R.id.titlebar);
				// Measured only on the first accepted page, before the collapse below, so it holds
				// the expanded height used to show the bar again.
				if(mTitlebarHeight==0){
					mTitlebarHeight = mTitlebar.getHeight();
				}
				HeightAnimation anim = new HeightAnimation(mTitlebar, mTitlebar.getHeight(), 0);
				anim.setDuration(300);
				mTitlebar.startAnimation(anim);
				mTitlebarHidden = true;
				
				LoadIndicator.hideLoading(mFragment);
			}

			@Override
			public void onNG(boolean netError, String reason) {
				if(loadCount!=mLoadCount)
					return;
				// Undoes the increment from loadMore, so the next try requests the same page.
				mPageIndex--;
				mPullable.loadmoreFinish(0);
				mPullable.refreshFinish(0);
				
				ToastEx.makeText(mActivity,reason, Toast.LENGTH_SHORT).show();
				
				LoadIndicator.hideLoading(mFragment);
			}
		});
	}
	
	/**
	 * Gives the button for the current order the first colour and the other two the second colour.
	 */
	private void updateThumb() {
		((Button)mThumbView.findViewById(R.id.notes_hot)).setTextColor(mOrderType==OrderType.hotest?0xff58c1f0:0xff777777);
		((Button)mThumbView.findViewById(R.id.notes_new)).setTextColor(mOrderType==OrderType.newest?0xff58c1f0:0xff777777);
		((Button)mThumbView.findViewById(R.id.notes_best)).setTextColor(mOrderType==OrderType.topest?0xff58c1f0:0xff777777);
	}

	@SuppressLint("InflateParams")
	private void initThumbAction() {
		// Each sort button sets the order, updates the button colours and reloads from page 1.
		mThumbView = LayoutInflater.from(mActivity).inflate(R.layout.listitem_city_thumb, null);
		
		mThumbView.findViewById(R.id.compass).setOnClickListener(
			new OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mActivity,GuideActivity.class);
					// Opens the guide screen at tab 0; the history button opens it at tab 1.
					intent.putExtra("tabIndex", 0);
					startActivity(intent);
					mActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
				}
			}
		);
		mThumbView.findViewById(R.id.history).setOnClickListener(
				new OnClickListener(){
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mActivity,GuideActivity.class);
						intent.putExtra("tabIndex", 1);
						startActivity(intent);
						mActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
					}
				}
			);
		
		mThumbView.findViewById(R.id.notes_new).setOnClickListener(
			new OnClickListener(){
				@Override
				public void onClick(View v) {
					mOrderType = OrderType.newest;
					updateThumb();
					loadData();
				}
			}
		);
		
		mThumbView.findViewById(R.id.notes_hot).setOnClickListener(
			new OnClickListener(){
				@Override
				public void onClick(View v) {
					mOrderType = OrderType.hotest;
					updateThumb();
					loadData();
				}
			}
		);

		mThumbView.findViewById(R.id.notes_best).setOnClickListener(
			new OnClickListener(){
				@Override
				public void onClick(View v) {
					mOrderType = OrderType.topest;
					updateThumb();
					loadData();
				}
			}
		);

		// Sets the colours for the default order before the user taps anything.
		updateThumb();
	}
}
