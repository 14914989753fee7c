/*
 * Shows a city's card vendors as a paged list below an ad banner and a foldable grid of districts.
 * Creating the view, or a City change, runs initCatalog and initAd; initCatalog fetches districts,
 * rebuilds mCatalogs behind a 全部 entry of id 0, shows the grid and calls loadData, which clears
 * mVenders and pages through loadMore by mCatalogId and city. Picking a district sets mCatalogId,
 * folds the grid and refreshes. Folding uses a negative bottom margin plus ExpandAnimation, driven
 * by row and grid heights measured after first layout.
 */
package com.uu163.utourist.mall;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valrivio.common.sketch.Sketch;
import com.valrivio.common.utils.AsyncImageLoader;
import com.valrivio.common.utils.LoadIndicator;
import com.valrivio.common.utils.Utility;
import com.valrivio.uiparts.imageview.NetImageBanner;
import com.valrivio.uiparts.listview.JsonPresentAdapter;
import com.valrivio.uiparts.pullable.PullToRefreshLayout;
import com.valrivio.uiparts.views.ToastEx;
import com.uu163.utourist.Application;
import com.uu163.utourist.BaseFragment;
import com.uu163.utourist.MainActivity;
import com.uu163.utourist.R;
import com.uu163.utourist.api.JsonInvoke;
import com.uu163.utourist.api.Mall;
import com.uu163.utourist.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardFragment extends BaseFragment<MainActivity>{
	private View mFragment = null;
	
	/**
	 * One click URL per banner index; an entry stays null where its ad has no clickUrl.
	 */
	private String[] mAdClickUrl = null;
	private AsyncImageLoader mLoader = new AsyncImageLoader();
	private ListView mListView = null;
	private BaseAdapter mAdapter = null;
	private PullToRefreshLayout mPullable = null;
	private LinearLayout mHeader = null;
	private boolean mHeaderVisiable = true;
	/**
	 * District id sent with each vendor request; 0 is the 全部 entry that initCatalog puts first.
	 */
	private int mCatalogId = 0;
	private int mPageIndex = 0;
	// Counts the loadData resets; an answer to a request sent before the latest one is dropped.
	private int mLoadCount = 0;
	private ArrayList<JSONObject> mVenders = new ArrayList<JSONObject>();
	private ArrayList<CatalogItem> mCatalogs = new ArrayList<CatalogItem>();
	/**
	 * Height of one catalog cell, taken from position 0 after its first layout; 0 until then.
	 */
	private int mRowHeight = 0;
	/**
	 * Grid height measured after its first layout, then grown or shrunk by initExpander when the
	 * row count changes.
	 */
	private int mGridHeight = 0;
	private int mGridMarginHeight = 0; //grid上下margin
	/**
	 * Grid position of the chosen district; getView underlines it with mFlagLine, and the folded
	 * grid slides to its row.
	 */
	private int mSelectedCatalog = 0;	
	private Drawable mFlagLine = null;
	private BaseAdapter mCatalogAdapter = null;
	/**
	 * Rows in the catalog grid as last computed by initExpander; 0 means the expander has not been
	 * set up yet, which showCatalog checks.
	 */
	private int mRowCount = 0;
	/**
	 * Current fold state; expandCatalog returns early when asked for the state already held.
	 */
	private boolean mCatalogExpanded = false;
	
	/**
	 * Only City changes reload; the indicator shown here is hidden when the vendor load that
	 * initCatalog starts through loadData ends.
	 */
	@Override
	public void dataChanged(ChangeType type) {
		switch(type){
		case City:
			LoadIndicator.showLoading(mFragment);
			
			initCatalog();
			initAd();
			break;
		default:
			break;
		}		
	}	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// initListView sets mAdapter and mPullable, which initCatalog's callback later uses
		// through loadData.
		mFragment = inflater.inflate(R.layout.fragment_mall_card, container, false);	
		
		initCatalog();
		initListView();
		initAd();
		
		LoadIndicator.showLoading(mFragment);
		
		return mFragment;
	}
    
    @Override  
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }  
    
    @Override   
    public void onResume(){
    	super.onResume();
    }
    
    private void initAd(){
    	Mall.listVenderAd(
    		Utility.getScreenWidth(mActivity), 
    		((Application)mActivity.getApplication()).getCityId(), 
    		new JsonInvoke.OnResultListener(){
				@Override
				public void onOK(JSONObject result) {
					try{
						JSONArray array = result.getJSONArray("ads");
						if(array.length() < 1){
							mFragment.findViewById(R.id.ads).setVisibility(View.GONE);
							return;
						}

						NetImageBanner banner = (NetImageBanner) mFragment.findViewById(R.id.ads);
						banner.setVisibility(View.VISIBLE);
						// A reload, as after a city change, replaces the ads of the last load.
						banner.cleanAll();
						
						// Sized to the ad count so banner index i maps to mAdClickUrl[i]; the
						// click listener returns on a null array or an index past its end.
						mAdClickUrl = new String[array.length()];
						for(int i=0; i<array.length(); i++){
							JSONObject ad = array.getJSONObject(i);
							
							banner.addItem(ad.getString("adUrl"), true, mLoader, "");
							
							if(!ad.isNull("clickUrl"))
								mAdClickUrl[i] = ad.getString("clickUrl");
						}
						banner.setOnItemClickListener(new NetImageBanner.OnItemClickListener(){
							@Override
							public void onClick(NetImageBanner banner, int index, Object data) {
								if(mAdClickUrl == null )
									return;
								if(index >= mAdClickUrl.length)
									return;
								
								Utils.startActivityForApp(mActivity, mAdClickUrl[index]);
								mActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
							}});
						
						banner.updateLayout();
					}catch(Exception ex){
						ex.printStackTrace();
					}				
					}

				@Override
				public void onNG(boolean netError, String reason) {
				}});
    }
    
    private void initListView(){    
    	mHeader = (LinearLayout) mFragment.findViewById(R.id.header);
    	
    	mPullable = (PullToRefreshLayout) mFragment.findViewById(R.id.refresh_view);
    	mListView = (ListView) mFragment.findViewById(R.id.listView);
    	
    	// Keys, views and defaults pair by position, e.g. figureUrl goes to R.id.image with
    	// default "", badCount to R.id.cai with default "0".
    	mAdapter = new JsonPresentAdapter(
				mActivity, 
				mVenders, 
				R.layout.listitem_card_vender, 
				new int[] { R.id.image, R.id.hui, R.id.bao, R.id.ding, R.id.cai }, 
				new String[] { "figureUrl", "coupon", "ensure", "goodCount", "badCount" }, 
				new Object[] { "", "", "", "0", "0"}){
    		protected void afterFillConvertView(View convertView, JSONObject json){
    			try{
    				// The name is set here: with a non-empty location in front, otherwise alone, so a
    				// recycled row never keeps the previous vendor's name.
    				if(json.has("location") && !json.isNull("location")){
	    				String location = json.getString("location");
	    				if(location.length() > 0)
	    					Sketch.set_tv(convertView, R.id.name, "【" + location + "】" + json.getString("name"));
	    				else
	    					Sketch.set_tv(convertView, R.id.name, json.getString("name"));
    				}else
    					Sketch.set_tv(convertView, R.id.name, json.getString("name"));
    			}catch(Exception ex){
    			}
    		}
    	};
    	mListView.setAdapter(mAdapter);
    	mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				try{
					// The item is the vendor JSONObject at this position; a missing id, goodCount
					// or badCount makes getInt throw, so the tap only logs.
					JSONObject vender = (JSONObject) parent.getAdapter().getItem(position);
					if(vender == null)
						return;
					
					int vid = vender.getInt("id");
					int goodCount = vender.getInt("goodCount");
					int badCount = vender.getInt("badCount");
					
					Intent i = new Intent(mActivity, VenderActivity.class);
					i.putExtra("vendorId", vid);
					i.putExtra("goodCount", goodCount);
					i.putExtra("badCount", badCount);
					startActivity(i);
					mActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}});
    	
		mPullable.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener(){
	        @Override
	        public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
				loadData();
	        }
	        @Override
	        public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
	        	loadMore();
	        }
		});
		mPullable.setAllowRefresh(true);		
    }//initListView
    
    private void loadData(){
    	mPageIndex = 0;
    	// Bumped before the new request, so any answer still pending fails the check in loadMore;
    	// e.g. pick a district while page 2 of 全部 is loading, and that reply carries loadCount 1
    	// against mLoadCount 2.
    	mLoadCount++;
    	mVenders.clear();
    	mAdapter.notifyDataSetChanged();
    	
    	loadMore();
    }
    
    private void loadMore(){    	
    	final int loadCount = mLoadCount;
    	Mall.cardVender(
    			mCatalogId, 
    			((Application)mActivity.getApplication()).getCityId(),
    			++mPageIndex, 
    			new JsonInvoke.OnResultListener() {
					@Override
					public void onOK(JSONObject result) {
						// A stale reply returns before it touches paging, the list or the
						// indicators; the reset that made it stale sent its own request, whose
						// reply finishes those.
						if(loadCount != mLoadCount)
							return;
						try{
							int maxPage = result.getInt("maxPage");
							// With maxPage 1, the first page turns load-more off straight away.
							if(maxPage <= mPageIndex)
								mPullable.setAllowLoadmore(false);
							else
								mPullable.setAllowLoadmore(true);
							
							JSONArray venders = result.getJSONArray("vendorList");
							for(int i=0; i<venders.length(); i++){
								mVenders.add(venders.getJSONObject(i));
							}
							
							mAdapter.notifyDataSetChanged();
						}catch(Exception ex){
							ex.printStackTrace();
						}
						
						mPullable.loadmoreFinish(0);
						mPullable.refreshFinish(0);
						
						LoadIndicator.hideLoading(mFragment);
					}
					@Override
					public void onNG(boolean netError, String reason) {
						if(loadCount != mLoadCount)
							return;
						ToastEx.makeText(mActivity, reason, Toast.LENGTH_SHORT).show();
						
						// Undoes the ++mPageIndex in the request so the next load-more asks for
						// the same page.
						mPageIndex--;
						
						mPullable.loadmoreFinish(1);
						mPullable.refreshFinish(1);

						LoadIndicator.hideLoading(mFragment);
					}
	    	});
    }//loadMore    

    private void initCatalog(){
    	int cityId = ((Application)mActivity.getApplication()).getCityId();
    	// A new city's districts start again at "全部".
    	mCatalogId = 0;
    	mSelectedCatalog = 0;
    	
    	// Both outcomes end in showCatalog and then loadData, so a failed district request still
    	// leaves a grid with only 全部 and loads all of the city's vendors.
    	Mall.cardDistrict(cityId, new JsonInvoke.OnResultListener(){

			@Override
			public void onOK(JSONObject result) {
				try{
					JSONArray array = result.getJSONArray("cityList");
					
					// Cleared only once an answer arrives; a parse error partway leaves 全部 plus
					// the districts read so far.
					mCatalogs.clear();
					mCatalogs.add(new CatalogItem(0, "全部"));
					for(int i=0; i<array.length(); i++){
						int id = array.getJSONObject(i).getInt("id");
						String name = array.getJSONObject(i).getString("name");
						mCatalogs.add(new CatalogItem(id, name));
					}
					
				}catch(Exception ex){
					ex.printStackTrace();
				}
				
				showCatalog();
				
				loadData();
			}

			@Override
			public void onNG(boolean netError, String reason) {
				ToastEx.makeText(mActivity, reason, Toast.LENGTH_LONG).show();
				
				mCatalogs.clear();
				mCatalogs.add(new CatalogItem(0, "全部"));
				showCatalog();
				
				loadData();
			}
    		
    	});
    }
    
    private void showCatalog(){
    	// On later calls, such as after a city change, the data is refreshed and, once the first
    	// layout has measured the rows, initExpander reruns for the new list. The layout listeners
    	// are not registered again.
    	if(mCatalogAdapter != null){
    		mCatalogAdapter.notifyDataSetChanged();
    		if(mRowCount > 0)
    			initExpander();
    		return;
    	}
    	
    	mFlagLine = getResources().getDrawable(R.drawable.mall_card_bottom_line);
    	// The underline is a sixth of the screen wide and 2dp tall; setCompoundDrawables draws a
    	// drawable with the bounds it already has, so they must be set here.
    	mFlagLine.setBounds(0, 0, Utility.getScreenWidth(mActivity)/6, Utility.dip2px(mActivity, 2));

    	final int padding = Utility.dip2px(mActivity, 5);   	
    	final GridView gv = (GridView) mFragment.findViewById(R.id.catalogs);
    	mCatalogAdapter = new BaseAdapter(){
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				// Cells are built in code and then reused; underline and text are set below on
				// every call, so a reused cell shows its new district.
				if(convertView == null){
					TextView tv = new TextView(mActivity);
					   tv.setPadding(padding, padding, padding, padding);
					   tv.setSingleLine();
					   tv.setTextSize(14.0f);
					   tv.setBackgroundColor(Color.WHITE);
					   tv.setTextColor(0xff7c7c7c);
					   tv.setGravity(Gravity.CENTER);
					convertView = tv;

					// Only the first cell gets a listener, and only while no height is known; the
					// listener removes itself and stores its height as mRowHeight.
					if(position==0 && mRowHeight==0){
						final View view = convertView;
						convertView.getViewTreeObserver()
							.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
								@SuppressWarnings("deprecation")
								@Override
								public void onGlobalLayout() {
									view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
									
									if(mRowHeight == 0){
										mRowHeight = view.getHeight();
										
										// initExpander needs both heights, so whichever of this
										// listener and the grid's listener fires last calls it.
										if(mGridHeight!=0 && mRowHeight!=0)
											initExpander();
									}
								}});
					}//if(position==0)
				}//if(convertView == null)
				
				if(mSelectedCatalog == position)
					((TextView)convertView).setCompoundDrawables(null, null, null, mFlagLine);
				else
					((TextView)convertView).setCompoundDrawables(null, null, null, null);
				((TextView)convertView).setText(mCatalogs.get(position).catalogName);			
				convertView.setTag(mCatalogs.get(position).catalogId);
				
				return convertView;
			}//getView
			
			@Override
			public long getItemId(int position) {
				return 0;
			}			
			@Override
			public Object getItem(int position) {
				return null;
			}
			@Override
			public int getCount() {
				return mCatalogs.size();
			}};
			
		gv.setAdapter(mCatalogAdapter);	
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// A tap on the district already chosen does nothing; otherwise the grid folds to
				// the new row and mPullable.autoRefresh starts a reload for the new mCatalogId.
				if(mSelectedCatalog != position){
					mSelectedCatalog = position;
					mCatalogId = mCatalogs.get(position).catalogId;
					mCatalogAdapter.notifyDataSetChanged();
					
					expandCatalog(false);
					
					mPullable.autoRefresh();
				}
			}});
		
    	gv.getViewTreeObserver()
		.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				gv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				
				// The first measured height, margins inside; initExpander derives
				// mGridMarginHeight from it.
				mGridHeight = gv.getHeight();
				if(mGridHeight!=0 && mRowHeight!=0)
					initExpander();
			}});
    }
    
    private void initExpander(){
    	GridView grid = (GridView) mFragment.findViewById(R.id.catalogs);
    	ImageButton expander = (ImageButton) mFragment.findViewById(R.id.expander);
    	
    	// Previous row count: 0 on the first run, when mGridHeight is still the measured height.
    	int rowCount = mRowCount;
    	// Rounds up: 9 entries in 4 columns give 2 full rows plus 1 for the remainder, so 3.
    	mRowCount = mCatalogs.size() / grid.getNumColumns();
    	if(mCatalogs.size() % grid.getNumColumns() != 0)
    		mRowCount++;
    	// The grid was measured with the first list. A later list keeps its margins, and the
    	// height grows or shrinks by the rows it adds or drops.
    	if(rowCount > 0)
    		mGridHeight += mRowHeight * (mRowCount - rowCount);
    	
    	// Half the space the rows leave free: grid 300, row 80 and 3 rows give (300-240)/2 = 30 on
    	// each side.
    	mGridMarginHeight = (mGridHeight - mRowHeight*mRowCount)/2;
    	if(mRowCount <= 1)
    		Sketch.set_visible(mFragment, R.id.expander, false);
    	else
    		Sketch.set_visible(mFragment, R.id.expander, true);
    	
    	// The expander button is one row tall, matching the folded panel.
    	expander.getLayoutParams().height = mRowHeight;
    	expander.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				expandCatalog(!mCatalogExpanded);
			}});
    	
    	((LinearLayout.LayoutParams)grid.getLayoutParams()).bottomMargin 
    		= 0 - mGridMarginHeight - mRowHeight * (mRowCount-1);
    	((LinearLayout.LayoutParams)grid.getLayoutParams()).topMargin = 0;
    	// The margins set above take effect here: with the numbers above the bottom margin is
    	// 0-30-80*2 = -190, so the grid counts in the layout as 300-190 = 110, one margin plus one
    	// row.
    	grid.requestLayout();
    	
    	// Does nothing unless the grid is expanded, since expandCatalog skips a state already
    	// held; when folded, the margins just set do the work.
    	expandCatalog(false);
    }
    
	private void expandCatalog(boolean expand){
		if(mCatalogExpanded == expand)
			return;		
		mCatalogExpanded = expand;
		
		final GridView grid = (GridView) mFragment.findViewById(R.id.catalogs);
		final ImageButton expander = (ImageButton) mFragment.findViewById(R.id.expander);
		final View panel = mFragment.findViewById(R.id.catalog_panel);
		
		// Stops any running fold; the new animation reads the panel's current height and the
		// grid's current top margin when built, so a reversal midway goes on from where it
		// stopped.
		panel.clearAnimation();

		ExpandAnimation anim;
		if(expand){
			// Expanded: the panel is the grid less both margins, e.g. 300-60 = 240 for 3 rows of
			// 80, and a top margin of -30 puts the first row at the panel's top.
			anim = new ExpandAnimation(
					panel, mGridHeight-(mGridMarginHeight<<1), 
					grid, 0-mGridMarginHeight, 500);
			expander.setImageResource(R.drawable.mall_hall_shrink);
		}else{
			// Folded: the panel is one row tall and the grid slides up to the chosen row; position
			// 5 in 4 columns is row 1, giving -1*80-30 = -110.
			anim = new ExpandAnimation(
					panel, mRowHeight, 
					grid, -(mSelectedCatalog/grid.getNumColumns())*mRowHeight-mGridMarginHeight, 500);
			expander.setImageResource(R.drawable.mall_hall_expand);
		}
		panel.startAnimation(anim);
	}	

	/**
	 * Pairs a district id with its name; id 0 is the 全部 entry.
	 */
	class CatalogItem{
		int catalogId;
		String catalogName;
		
		CatalogItem(int catalogId, String catalogName){
			this.catalogId = catalogId;
			this.catalogName = catalogName;
		}
	}
			
	/**
	 * Moves the panel height and the grid's top margin together, each straight from its value at
	 * construction to the given end value as the animation time runs.
	 */
	class ExpandAnimation extends Animation {
		private View mPanelView = null;
		private int mBeginHeight = 0;
		private int mEndHeight = 0;
		private LinearLayout.LayoutParams mPanelParams = null;
		
		private View mGridView = null;
		private int mBeginMargin = 0;
		private int mEndMargin = 0;
		private LinearLayout.LayoutParams mGridParams = null;
		
		public ExpandAnimation(View panelView, int endHeight, View gridView, int endMargin, int duration) {
			setDuration(duration);
			
			mPanelView = panelView;
			mPanelParams = (LinearLayout.LayoutParams) panelView.getLayoutParams();
			// Start values are read here, not when the animation starts, so it must be built right
			// before startAnimation, as expandCatalog does.
			mBeginHeight = panelView.getHeight();
			mEndHeight = endHeight;
			
			mGridView = gridView;
			mGridParams = (LinearLayout.LayoutParams) gridView.getLayoutParams();
			mBeginMargin = mGridParams.topMargin;
			mEndMargin = endMargin;
		}
	 
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			super.applyTransformation(interpolatedTime, t);
			// A height from 80 to 240 at time 0.5 gives 160; the last frame sets the exact end
			// values, so rounding by the int cast leaves nothing behind.
			if (interpolatedTime < 1.0f) {
				mPanelParams.height = (int)(mBeginHeight+(mEndHeight-mBeginHeight)*interpolatedTime);
				mPanelView.requestLayout();
				
				mGridParams.topMargin = (int)(mBeginMargin+(mEndMargin-mBeginMargin)*interpolatedTime);
				mGridView.requestLayout();
			} else {
				mPanelParams.height = mEndHeight;
				mPanelView.requestLayout();
				
				mGridParams.topMargin = mEndMargin;
				mGridView.requestLayout();
			}
		}	 
	}//class ExpandAnimation
}
