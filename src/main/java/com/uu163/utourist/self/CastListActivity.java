/*
 * Shows the signed-in user's broadcasts in a pull-to-refresh list that pages through Cast.listCast
 * results. initListView runs first: it builds the row adapter and wires pull-down to loadData and
 * pull-up to loadMore. loadData resets the page counter and the mCasts list, then calls loadMore
 * itself. Each successful page is appended to mCasts, which backs the row adapter. Every cast row
 * embeds an image grid whose own adapter reads the image array stored on that row's holder, and
 * tapping an image opens CastImageActivity.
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
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valrivio.common.sketch.Sketch;
import com.valrivio.common.utils.LoadIndicator;
import com.valrivio.uiparts.imageview.NetImageView;
import com.valrivio.uiparts.pullable.PullToRefreshLayout;
import com.valrivio.uiparts.views.ToastEx;
import com.uu163.utourist.BaseActivity;
import com.uu163.utourist.R;
import com.uu163.utourist.api.Cast;
import com.uu163.utourist.api.JsonInvoke;
import com.uu163.utourist.cast.CastImageActivity;
import com.uu163.utourist.user.LoginActivity;
import com.uu163.utourist.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的广播列表
 */
public class CastListActivity extends BaseActivity 
{
	@Override  
	protected void onCreate(Bundle savedInstanceState) 
	{  
	    super.onCreate(savedInstanceState);  
	    setContentView(R.layout.activity_cast_list);
	    setTitle("我的广播");
		
		// initListView has to come before loadData, because loadData notifies mAdapter and the
		// load callbacks use mPullable, and initListView assigns both.
		initListView();
		LoadIndicator.showLoading(this);
		loadData();
	}

	/**
	 * Per-row state kept as the row view's tag, so a recycled cast row reuses its grid, grid
	 * adapter and text views. mImages is replaced with the current cast's imgList each time the
	 * row is bound.
	 */
	class ViewHolder
	{
		BaseAdapter mAdapter = null;
		JSONArray   mImages = null;
		GridView    mGridView = null;
		
		TextView	time = null;
		TextView	applaud = null;
		TextView	content = null;
	}

	/**
	 * Grid adapter bound to one holder. It reads the holder's mImages at call time, so the row
	 * adapter only has to replace that array and call notifyDataSetChanged. Each cell is a
	 * NetImageView given the image string at its position.
	 */
	class ImagesAdapter extends BaseAdapter
	{
		ImagesAdapter(ViewHolder vh, LayoutInflater vi)
		{
			mHoder = vh;
			mInflater = vi;
		}
		
		private ViewHolder mHoder = null;
		private LayoutInflater mInflater = null;
		
		@Override
		public int getCount() 
		{
			return mHoder.mImages == null ? 0 : mHoder.mImages.length();
		}
	
		@Override
		public Object getItem(int position) 
		{
			return null;
		}
	
		@Override
		public long getItemId(int position) 
		{
			return 0;
		}
	
		@SuppressLint("InflateParams") @Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			if (convertView == null)
				convertView = mInflater.inflate(R.layout.griditem_cast_image, null);
			try
			{
				String image = mHoder.mImages.getString(position);
				((NetImageView) convertView).setImage(image);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return convertView;
		}    
	}
	
	private BaseAdapter mAdapter = null;
	/**
	 * Casts gathered from all loaded pages; loadData clears it and each successful loadMore
	 * appends one page.
	 */
	private ArrayList<JSONObject> mCasts = new ArrayList<JSONObject>();
	
	private PullToRefreshLayout mPullable = null;
	
	public void doRefresh(View view) 
	{
		mPullable.autoRefresh();
	}
	
	private void initListView()
	{
		mPullable = ((PullToRefreshLayout) findViewById(R.id.refresh_view));
		ListView listView = (ListView)findViewById(R.id.listView);
		
		mAdapter = new BaseAdapter()
		{
			// Two view types, so recycling never hands the placeholder row to a cast row or a cast
			// row to the placeholder.
			private static final int ViewType_Nothing = 0;
			private static final int ViewType_Cast    = 1;
			private static final int ViewType_Count   = 2;
			
			LayoutInflater mInlater = LayoutInflater.from(CastListActivity.this);
			
			@SuppressLint("InflateParams") @Override
			public View getView(int position, View convertView, ViewGroup parent) 
			{
				// The type depends only on whether mCasts is empty, so with no casts the single
				// row reported by getCount is the placeholder.
				if (getItemViewType(position) == ViewType_Nothing)
				{
					if (convertView == null)
					{
						convertView = mInlater.inflate(R.layout.listitem_nothing, null);
						Sketch.set_tv(convertView, R.id.nothing, "当前没有任何广告消息！");
					}
				}
				else
				{
					if (convertView == null)
					{
						convertView = mInlater.inflate(R.layout.listitem_self_cast_item, null);
						
						final ViewHolder hoder = new ViewHolder();
						hoder.mAdapter = new ImagesAdapter(hoder, mInlater);
						hoder.mGridView = (GridView) convertView.findViewById(R.id.images);
						hoder.mGridView.setAdapter(hoder.mAdapter);

						// The clicked cast is read from the grid's tag at click time rather than
						// captured here, because this listener stays with the row when it is
						// recycled for another cast.
						hoder.mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
						{
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
							{
								JSONObject cast = (JSONObject) parent.getTag();
								
								Intent intent = new Intent(CastListActivity.this, CastImageActivity.class);
								intent.putExtra("cast", cast.toString());
								intent.putExtra("index", position);
								CastListActivity.this.startActivity(intent);
							}
						});
						
						// Keeps the embedded grid from taking focus inside the list row.
						convertView.findViewById(R.id.images).setFocusable(false);
						
						hoder.time = (TextView) convertView.findViewById(R.id.time);
						hoder.applaud = (TextView) convertView.findViewById(R.id.applaud);
						hoder.content = (TextView) convertView.findViewById(R.id.content);
						
						convertView.setTag(hoder);
					}
					
					try
					{
						JSONObject cast = mCasts.get(position);
						
						ViewHolder holder = (ViewHolder) convertView.getTag();
						
						Sketch.set_tv(holder.time, cast.getString("time"));
						
						Utils.singleton().showRichText(CastListActivity.this, holder.content, cast.getString("content"));
						
						// Replaces the grid's data and refreshes it; the grid adapter reads this
						// holder field directly.
						holder.mImages = cast.getJSONArray("imgList");
						holder.mAdapter.notifyDataSetChanged();

						// Tags the current cast on the views; the grid tag is what the image click
						// listener reads.
						holder.applaud.setTag(cast);
						holder.mGridView.setTag(cast);
						Sketch.set_tv(holder.applaud, "赞 " + cast.getString("pro"));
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
				return position < mCasts.size() ? mCasts.get(position) : null;
			}
			
			@Override public int getCount() 
			{
				// Returns 1 when empty so the placeholder row still shows, e.g. 0 casts give 1 row
				// and 5 casts give 5 rows.
				return mCasts.size() >= 1 ? mCasts.size() : 1;
			}
			
			@Override public int getViewTypeCount() 
			{
				return ViewType_Count;
			}
			
			@Override public int getItemViewType(int position) 
			{
				return mCasts.size() < 1 ? ViewType_Nothing : ViewType_Cast;
			}
		};
		listView.setAdapter(mAdapter);
		
		mPullable.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener()
		{
			@Override public void onRefresh(PullToRefreshLayout pullToRefreshLayout) { loadData(); }
			
			@Override public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) { loadMore(); }
		});
	}
	
	private int mPageIndex = 0;
	
	/**
	 * Restarts from the first page. Clearing mCasts and notifying empties the list at once, then
	 * loadMore raises mPageIndex from 0 to 1 before its request.
	 */
	private void loadData()
	{
		mPageIndex = 0;
		mCasts.clear();
		mAdapter.notifyDataSetChanged();
		
		loadMore();
		
		findViewById(R.id.newTips).setVisibility(View.GONE);
	}
	
	private void loadMore()
	{
		// The pre-increment requests the page after the last one loaded.
		Cast.listCast(LoginActivity.getUserId_2(), ++mPageIndex, new JsonInvoke.OnResultListener()
		{
			@Override
			public void onOK(JSONObject result) 
			{
				try 
				{
					int maxPage = result.getInt("maxPage");
					// Load-more stays enabled only while pages remain, e.g. with maxPage 3,
					// loading page 3 disables it, while page 2 keeps it on.
					if (maxPage <= mPageIndex)
						mPullable.setAllowLoadmore(false);
					else
						mPullable.setAllowLoadmore(true);
					
					JSONArray casts = result.getJSONArray("castList");
					for (int i = 0; i < casts.length(); ++i)
						mCasts.add(casts.getJSONObject(i));
					mAdapter.notifyDataSetChanged();
					
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
				
				// Both finish calls run whichever gesture started the load; the success path
				// passes 0 and the failure path passes 1. The indicator shown in onCreate is
				// hidden here as well.
				mPullable.refreshFinish(0);
				mPullable.loadmoreFinish(0);
				
				LoadIndicator.hideLoading(CastListActivity.this);
			}
			
			@Override
			public void onNG(boolean netError, String reason) 
			{
				ToastEx.makeText(CastListActivity.this, reason, Toast.LENGTH_SHORT).show();
				
				// Rolls the counter back so the next load-more asks for the failed page again.
				--mPageIndex;
				
				mPullable.refreshFinish(1);
				mPullable.loadmoreFinish(1);
				
				LoadIndicator.hideLoading(CastListActivity.this);
			}
		});
	}
	
}
