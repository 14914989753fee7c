/*
 * Shows a mall hall screen with an ad banner, a strip of catalog tabs and a paged grid of vendors
 * inside a pull-to-refresh layout. The catalog reply sets mCatalogId to the first catalog, draws
 * the strip and calls loadData, which resets paging and lets loadMore fill mVenders, the list the
 * grid adapter shows. Two layout listeners measure the catalog grid and one of its cells. Once
 * both are known, initExpander shrinks the strip to one row, and ExpandAnimation moves it between
 * one row and all rows. A city change reruns the catalog and ad requests.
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
import com.uu163.utourist.mall.scenic.ScenicHomeActivity;
import com.uu163.utourist.mall.shuttle.ShuttleHomeActivity;
import com.uu163.utourist.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class HallFragment extends BaseFragment<MainActivity> {
	
	private View mFragment = null;
	
	/**
	 * Click targets indexed like the banner items; an entry stays null when its ad has no
	 * clickUrl.
	 */
	private String[] mAdClickUrl = null;
	
	private AsyncImageLoader mLoader = new AsyncImageLoader();
	
	private GridView mGridView = null;
	private BaseAdapter mAdapter = null;
	
	private PullToRefreshLayout mPullable = null;
	
	private LinearLayout mHeader = null;
	private boolean mHeaderVisiable = true;
	
	/**
	 * Catalog whose vendors are listed; sent with every hallVender request.
	 */
	private int mCatalogId = 0;
	/**
	 * Last page requested: loadMore increments it before asking, so the first request after
	 * loadData is page 1.
	 */
	private int mPageIndex = 0;
	// Counts the loadData resets; an answer to a request sent before the latest one is dropped.
	private int mLoadCount = 0;
	/**
	 * Shared with the grid adapter: loadData clears it and each successful loadMore appends one
	 * page.
	 */
	private ArrayList<JSONObject> mVenders = new ArrayList<JSONObject>();
	
	/**
	 * Pairs a catalog id with the name shown in its tab.
	 */
	class CatalogItem {
		int catalogId;
		String catalogName;
		
		CatalogItem(int catalogId, String name) {
			this.catalogId = catalogId;
			this.catalogName = name;
		}
	}
	private ArrayList<CatalogItem> mCatalogs = new ArrayList<CatalogItem>();
	/**
	 * Height of one catalog cell, read from the first cell after layout; zero until measured.
	 */
	private int mRowHeight = 0;
	/**
	 * Full height of the catalog grid with every row laid out; zero until measured.
	 */
	private int mGridHeight = 0;
	/**
	 * Half of the grid height left over beyond its rows, e.g. grid 300, rows 3 of 80 gives (300 -
	 * 240) / 2 = 30.
	 */
	private int mGridMarginHeight = 0;
	
	/**
	 * Position in mCatalogs of the underlined tab; also picks which row stays in view when
	 * collapsed.
	 */
	private int mSelectedCatalog = 0;
	private Drawable mFlagLine = null;
	private BaseAdapter mCatalogAdapter = null;
	private int mRowCount = 0;
	private boolean mCatalogExpanded = false;
	
	/**
	 * Only City is handled: the catalogs are fetched again, which then reloads vendors, and the
	 * banner is refilled.
	 */
	public void dataChanged(ChangeType type) {
		switch(type) {
		case City:
			initCatalog();
			initAd();
			break;
		}
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
    	mFragment = inflater.inflate(R.layout.fragment_mall_hall, container, false);
    	// The catalog reply calls loadData, which uses the adapter and pull layout that
    	// initGridView sets up; the loading indicator shown here is hidden when a vendor page
    	// answers.
    	initCatalog();
		initGridView();
		LoadIndicator.showLoading(mFragment);
		initAd();
        return mFragment;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    }
    
    private void initAd() {
    	// Ads are requested for the screen width and the current city.
    	Mall.listAd(Utility.getScreenWidth(mActivity), ((Application)mActivity.getApplication()).getCityId(), new JsonInvoke.OnResultListener() {
			@Override
			public void onOK(JSONObject result) {
				try {
					JSONArray array = result.getJSONArray("ads");
					// When no ads are returned, the banner is hidden.
					if(array.length() < 1) {
						mFragment.findViewById(R.id.ads).setVisibility(View.GONE);
						return;
					}
					NetImageBanner banner = (NetImageBanner)mFragment.findViewById(R.id.ads);
					banner.setVisibility(View.VISIBLE);
					// A reload, as after a city change, replaces the ads of the last load.
					banner.cleanAll();
					mAdClickUrl = new String[array.length()];
					for(int i = 0; i < array.length(); i++) {
						JSONObject ad = array.getJSONObject(i);
						banner.addItem(ad.getString("adUrl"), true, mLoader, "");
						if(!ad.isNull("clickUrl"))
							mAdClickUrl[i] = ad.getString("clickUrl");
					}
					banner.setOnItemClickListener(new NetImageBanner.OnItemClickListener() {
						@Override
						public void onClick(NetImageBanner banner, int index, Object obj) {
							// Ignores a click whose index has no stored target.
							if(mAdClickUrl == null || index >= mAdClickUrl.length)
								return;
							Utils.startActivityForApp(mActivity, mAdClickUrl[index]);
							mActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
						}
					});
					banner.updateLayout();
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onNG(boolean netError, String reason) {
				
			}
		});
    }
    
    private void initGridView() {
		mHeader = (LinearLayout)mFragment.findViewById(R.id.header);
		
		mPullable = (PullToRefreshLayout)mFragment.findViewById(R.id.refresh_view);
		
		mGridView = (GridView)mFragment.findViewById(R.id.gridView);
		
		// Binds each vendor's "figureUrl" to the image view and "name" to the text view, with ""
		// as the value used for a missing key.
		mAdapter = new JsonPresentAdapter(mActivity, mVenders, R.layout.griditem_hall_vender,
				new int[]{R.id.image, R.id.name}, new String[]{"figureUrl", "name"}, new Object[]{"", ""});
		
		mGridView.setAdapter(mAdapter);
		
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					// Items of the adapter are the vendor objects from mVenders.
					JSONObject vender = (JSONObject)parent.getAdapter().getItem(position);
					if(vender == null) return;
					
					int vid = vender.getInt("id");
					String type = vender.getString("type");
					// Only "Scenic" and "Bus" open a screen, each given the vendor's name and id;
					// the other types do nothing.
					if(type.equals("Scenic")) { //景区
						Intent intent = new Intent(mActivity, ScenicHomeActivity.class);
						intent.putExtra("name", vender.getString("name"));
						intent.putExtra("id", vid);
						startActivity(intent);
						mActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
					} else if(type.equals("Bus")) { //班车
						Intent intent = new Intent(mActivity, ShuttleHomeActivity.class);
						intent.putExtra("name", vender.getString("name"));
						intent.putExtra("id", vid);
						startActivity(intent);
						mActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
					} else if(type.equals("Mall")) { //小商铺
						
					} else if(type.equals("Passenger")) { //小客车
						
					} else if(type.equals("Travel")) { //旅行社
						
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		// Pulling down restarts from the first page; pulling up fetches the next one.
		mPullable.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh(PullToRefreshLayout pull) {
				loadData();
			}
			@Override
			public void onLoadMore(PullToRefreshLayout pull) {
				loadMore();
			}
		});
		
	}
    
    /**
     * Clearing the list and bumping mLoadCount together make any reply still in flight stale, so
     * its page is not added to the fresh list.
     */
    private void loadData() {
    	mPageIndex = 0;
    	mLoadCount++;
    	mVenders.clear();
    	loadMore();
    }
    
    private void loadMore() {
    	// Captured so the reply can tell whether loadData ran again since this request was sent.
    	final int loadCount = mLoadCount;
    	Mall.hallVender(mCatalogId, ((Application)mActivity.getApplication()).getCityId(), ++mPageIndex, new JsonInvoke.OnResultListener() {
			@Override
			public void onOK(JSONObject result) {
				if(loadCount != mLoadCount)
					return;
				try {
					int maxPage = result.getInt("maxPage");
					// When the page just loaded is the last one, e.g. maxPage 3 and mPageIndex 3,
					// load-more is switched off.
					if(maxPage <= mPageIndex)
						mPullable.setAllowLoadmore(false);
					else
						mPullable.setAllowLoadmore(true);
					
					JSONArray venders = result.getJSONArray("vendorList");
					for(int i = 0; i < venders.length(); i++) {
						mVenders.add(venders.getJSONObject(i));
					}
					mAdapter.notifyDataSetChanged();
				} catch(Exception e) {
					e.printStackTrace();
				}
				// Both finish calls are made because the same reply may answer a refresh or a
				// load-more; 0 is passed on success and 1 on failure.
				mPullable.refreshFinish(0);
				mPullable.loadmoreFinish(0);
				LoadIndicator.hideLoading(mFragment);
			}
			@Override
			public void onNG(boolean netError, String reason) {
				if(loadCount != mLoadCount)
					return;
				ToastEx.makeText(mActivity, reason, Toast.LENGTH_SHORT).show();
				// Steps the page back so the next load-more asks for the same page again.
				mPageIndex--;
				mPullable.refreshFinish(1);
				mPullable.loadmoreFinish(1);
				LoadIndicator.hideLoading(mFragment);
			}
		});
    }
    
    /**
     * Fetches the catalog list, rebuilds mCatalogs and then reloads vendors for the first catalog.
     */
    private void initCatalog() {
    	// The catalog id and selection are reset before the request, and the id is then set to the
    	// first returned catalog.
    	mCatalogId = 0;
    	mSelectedCatalog = 0;
		Mall.hallCatalog(new JsonInvoke.OnResultListener() {
			@Override
			public void onOK(JSONObject result) {
				try {
					JSONArray array = result.getJSONArray("typeList");
					// Cleared only once the reply arrives, so the strip keeps its old tabs while
					// the request is pending.
					mCatalogs.clear();
					for(int i = 0; i < array.length(); i++) {
						int cid = array.getJSONObject(i).getInt("id");
						if(i == 0)
							mCatalogId = cid;
						String name = array.getJSONObject(i).getString("name");
						mCatalogs.add(new CatalogItem(cid, name));
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
				// An empty or unparsable list is replaced by one tab with id 0, so the strip
				// always has at least one entry.
				if(mCatalogs.size() < 1)
					mCatalogs.add(new CatalogItem(0, "全部"));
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
    
    private int padding = 0;
    @SuppressWarnings("deprecation")
	private void showCatalog() {
    	if(mCatalogAdapter != null) {
    		mCatalogAdapter.notifyDataSetChanged();
    	} else {
    		mFlagLine = getResources().getDrawable(R.drawable.mall_card_bottom_line);
    		// The underline is one sixth of the screen wide and 2dp high.
    		mFlagLine.setBounds(0, 0, Utility.getScreenWidth(mActivity) / 6, Utility.dip2px(mActivity, 2));
    		padding = Utility.dip2px(mActivity, 5);
    		final GridView gv = (GridView)mFragment.findViewById(R.id.catalogs);
    		mCatalogAdapter = new BaseAdapter() {
				@Override
				public int getCount() {
					return mCatalogs.size();
				}
				@Override
				public Object getItem(int position) {
					return null;
				}
				@Override
				public long getItemId(int position) {
					return 0;
				}
				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {
					if(convertView == null) {
						convertView = new TextView(mActivity);
						convertView.setPadding(padding, padding, padding, padding);
						((TextView)convertView).setSingleLine();
						((TextView)convertView).setTextSize(14.0f);
						convertView.setBackgroundColor(Color.WHITE);
						((TextView)convertView).setTextColor(0xFF7C7C7C);
						((TextView)convertView).setGravity(Gravity.CENTER);
						
						// measure the row height once the first cell is laid out
	                	if(position == 0 && mRowHeight == 0) {
	                		final View view = convertView;
		                	// Runs once: the listener removes itself and keeps the first non-zero
		                	// height.
		                	convertView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		                        @Override
		                        public void onGlobalLayout() {
		                        	view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		                        	if(mRowHeight == 0) {
		                            	mRowHeight = view.getHeight();
		                        		// Whichever of the row and grid measurements arrives
		                        		// second starts the expander setup.
		                        		if(mGridHeight != 0 && mRowHeight != 0)
		                        			initExpander();
		                        	}
		                        }
		                	});
	                	}
					}
					// Only the selected tab gets the underline; a recycled view has it cleared.
					if(mSelectedCatalog == position)
						((TextView)convertView).setCompoundDrawables(null, null, null, mFlagLine);
					else
						((TextView)convertView).setCompoundDrawables(null, null, null, null);
					((TextView)convertView).setText(mCatalogs.get(position).catalogName);
					convertView.setTag(mCatalogs.get(position).catalogId);
					return convertView;
				}
    		};
    		gv.setAdapter(mCatalogAdapter);
    		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Tapping the tab already selected does nothing.
					if(mSelectedCatalog != position) {
						mSelectedCatalog = position;
						mCatalogId = mCatalogs.get(position).catalogId;
						mCatalogAdapter.notifyDataSetChanged();
						expandCatalog(false);
						// Collapses the strip and asks the pull layout to refresh for the new
						// catalog.
						mPullable.autoRefresh();
					}
				}
    		});
    		
        	gv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                	gv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                	// Measured before initExpander adds negative margins, so this is the height of
                	// all rows together.
                	mGridHeight = gv.getHeight();
            		if(mGridHeight != 0 && mRowHeight != 0)
            			initExpander();
                }
        	});
    		
    	}
    }
    
    private void initExpander() {
    	GridView gv = (GridView)mFragment.findViewById(R.id.catalogs);
    	ImageButton expander = (ImageButton)mFragment.findViewById(R.id.expander);
		
    	// Rounds up, e.g. 10 catalogs in 4 columns give 2 full rows plus 1 partial, so 3 rows.
    	mRowCount = mCatalogs.size() / gv.getNumColumns();
    	if(mCatalogs.size() % gv.getNumColumns() != 0)
    		mRowCount++;
    	
    	mGridMarginHeight = (mGridHeight - mRowHeight * mRowCount) / 2;
    	
    	// With a single row there is nothing to expand, so the button is hidden.
    	if(mRowCount <= 1)
    		Sketch.set_visible(mFragment, R.id.expander, false);
    	else
    		Sketch.set_visible(mFragment, R.id.expander, true);
		
		// Makes the button as tall as one tab row.
		expander.getLayoutParams().height = mRowHeight;
		expander.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				expandCatalog(!mCatalogExpanded);
			}
		});
		
		((LinearLayout.LayoutParams) gv.getLayoutParams()).bottomMargin = 0 - mGridMarginHeight - mRowHeight * (mRowCount - 1);
		((LinearLayout.LayoutParams) gv.getLayoutParams()).topMargin = 0;
		gv.requestLayout();
    	
    	// mCatalogExpanded starts false, so on first setup this call changes nothing; it only
    	// collapses a strip left expanded.
    	expandCatalog(false);
    }
    
    /**
     * Acts only when the wanted state differs from the current one, so repeated calls start no new
     * animation.
     */
    private void expandCatalog(boolean expand) {
    	if(mCatalogExpanded != expand) {
    		mCatalogExpanded = expand;
    		
        	GridView gv = (GridView)mFragment.findViewById(R.id.catalogs);
    		ImageButton expander = (ImageButton)mFragment.findViewById(R.id.expander);
    		View panel = mFragment.findViewById(R.id.catalog_panel);
    		// Stops a running animation so the new one starts from the panel's current height.
    		panel.clearAnimation();
    		ExpandAnimation anim;
    		if(expand) {
    			// Expanding shows every row: panel height is the grid height minus both margins,
    			// e.g. 300 - 60 = 240, and the top margin lifts the grid by one margin.
    			anim = new ExpandAnimation(panel, mGridHeight - (mGridMarginHeight << 1), gv, 0 - mGridMarginHeight, 500);
    			expander.setImageResource(R.drawable.mall_hall_shrink);
    		} else {
    			// collapse to one row, scrolled so the selected catalog stays visible
    			anim = new ExpandAnimation(panel, mRowHeight, gv, -(mSelectedCatalog / gv.getNumColumns()) * mRowHeight - mGridMarginHeight, 500);
    			expander.setImageResource(R.drawable.mall_hall_expand);
    		}
    		panel.startAnimation(anim);
    	}
    }
    
    /**
     * Animates the panel height and the grid's top margin linearly from their values at
     * construction to the given end values.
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
    		// Begins at the panel's present height, so an animation that replaces a cut-off one
    		// continues from where that stopped.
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
            // Before the end, values are interpolated and cast to int; the final frame sets the
            // exact targets so no truncation is left.
            if (interpolatedTime < 1.0f) {
            	mPanelParams.height = (int) (mBeginHeight + (mEndHeight - mBeginHeight) * interpolatedTime);
        		mPanelView.requestLayout();
        		
        		mGridParams.topMargin = (int) (mBeginMargin + (mEndMargin - mBeginMargin) * interpolatedTime);
        		mGridView.requestLayout();
            } else {
            	mPanelParams.height = mEndHeight;
        		mPanelView.requestLayout();
        		
        		mGridParams.topMargin = mEndMargin;
        		mGridView.requestLayout();
            }
        }
    }
    
}
