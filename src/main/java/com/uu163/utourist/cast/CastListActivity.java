/*
 * Shows the local broadcasts for the current city, with pull-to-refresh, paged loading, likes and
 * a "new broadcasts" tip. loadData resets paging and clears mCasts, then loadMore asks for the
 * next page and appends it. The first broadcast of a fresh load sets mMaxCastId. While the screen
 * is resumed, a background thread polls every five seconds for broadcasts newer than mMaxCastId
 * and sends the count through MyHandler to the tip view. Each row tags its views with its
 * broadcast so like taps and image taps can reach the JSON. Writing a broadcast needs a login, and
 * an OK result reloads the list.
 */
package com.uu163.utourist.cast;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.valrivio.common.sketch.Sketch;
import com.valrivio.common.utils.AsyncImageLoader;
import com.valrivio.common.utils.LoadIndicator;
import com.valrivio.common.utils.Utility;
import com.valrivio.uiparts.imageview.CircleImageView;
import com.valrivio.uiparts.imageview.NetImageView;
import com.valrivio.uiparts.pullable.PullToRefreshLayout;
import com.valrivio.uiparts.pullable.PullableListView;
import com.valrivio.uiparts.views.ToastEx;
import com.uu163.utourist.Application;
import com.uu163.utourist.BaseActivity;
import com.uu163.utourist.R;
import com.uu163.utourist.api.Cast;
import com.uu163.utourist.api.JsonInvoke;
import com.uu163.utourist.user.LoginActivity;
import com.uu163.utourist.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 描述：广播列表界面 */
public class CastListActivity extends BaseActivity
{
	/* 列表界面 */
	private BaseAdapter        mAdapter  = null;
	/**
	 * Loaded broadcasts in the order the server returned them, appended page by page and emptied
	 * only by loadData.
	 */
	private ArrayList<JSONObject> mCasts = new ArrayList<JSONObject>();
	private AsyncImageLoader   mLoader = new AsyncImageLoader( 120, 1, 3 );
	private PullToRefreshLayout  mPullable = null;
	/**
	 * Polling thread; it exists only between onResume and onPause.
	 */
	private Thread         mTipThread = null;
	private Handler      mViewHandler = null;
	/**
	 * Last page requested; loadMore pre-increments it, so the first request after loadData asks
	 * for page 1.
	 */
	private int               mPageIndex = 0;
	/**
	 * Id of the first broadcast of the latest fresh load, sent to tipCast as the baseline for
	 * counting new ones.
	 */
	private int               mMaxCastId = 0;
	/**
	 * True from loadData until the first page answers; while true and empty, getCount returns 0,
	 * so the "nothing" row does not flash before data arrives.
	 */
	private boolean          mRefreshing = false;

	/** 初始化函数 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cast_list);
		setTitle("本地广播", "发布", R.drawable.cast_writing);
		
		initListView();
		// The indicator is hidden in both callbacks of loadMore.
		LoadIndicator.showLoading(this);
		loadData(); 

		TextView notify = (TextView) findViewById(R.id.newTips);
		// Created here, before onResume starts the tip thread, which is the only sender of
		// messages.
		mViewHandler = new MyHandler(notify);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// startTipThread interrupts any previous poller before starting a new one.
		startTipThread();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		stopTipThread();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the writing screen is started for a result; any OK result reloads from page 1
		// whatever the request code.
		if( resultCode == RESULT_OK )
			loadData();
    }
	
	/** 刷新数据 */
	public void doRefresh(View view)
	{
		mPullable.autoRefresh();
	}
	
	/** 处理广播点赞 */
	@SuppressWarnings("unchecked")
	private void proCast(final View v)
	{
		try
		{
			// The tag is set in getView to the row's current broadcast; a missing tag ends up in
			// the catch below.
			final WeakReference<JSONObject> weak_cast = (WeakReference<JSONObject>) v.getTag();
			if( weak_cast.get() != null )
			{
				final JSONObject cast = weak_cast.get();
				final int cast_id = cast.getInt("id");
				final Dialog wait = Utility.showWait(this);
				
				Cast.proCast( cast_id, new JsonInvoke.OnResultListener() {
					@Override public void onOK(JSONObject result) {
						ToastEx.makeText(CastListActivity.this, "点赞成功！", Toast.LENGTH_SHORT).show();
						try
						{
							// The new count is the number currently shown on the tapped view plus
							// one, e.g. 7 becomes 8. It is stored in the JSON so the next getView
							// shows it.
							final int pro = Sketch.get_tvi((TextView) v, 0);
							cast.put("pro", pro + 1);
							mAdapter.notifyDataSetChanged();
						}
						catch( JSONException e )
						{
							e.printStackTrace();
						}
						wait.dismiss();
					}

					@Override public void onNG(boolean netError, String reason) {
						ToastEx.makeText(CastListActivity.this ,reason, Toast.LENGTH_SHORT).show();
						wait.dismiss();
					}
				});
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * 初始化列表控件
	 */
	private void initListView()
	{
		mPullable = (PullToRefreshLayout) findViewById(R.id.refresh_view); 
		PullableListView        list = (PullableListView)      findViewById(R.id.listView);
		
		/* set adaptter */
		mAdapter = new BaseAdapter()
		{
            // Type 0 is the single placeholder row and type 1 a broadcast row, matching the count
            // of 2 view types.
            private static final int ViewType_Cast   = 1;
            private static final int ViewType_Count  = 2;
            private static final int ViewType_Nothing = 0;
        	LayoutInflater   mInlater = LayoutInflater.from(CastListActivity.this);
        	
			@Override
			public Object getItem(int position)
			{
				// Returns null for the placeholder at position 0 when no broadcasts are loaded.
				return position < mCasts.size() ? mCasts.get(position) : null;
			}

			@Override
			public long getItemId(int position)
			{
				return 0;
			}

			@Override
			public int getCount()
			{
				// E.g. 0 broadcasts and not refreshing gives 1 placeholder row, 0 while refreshing
				// gives no rows, and 5 broadcasts give 5 rows.
				return mCasts.size() < 1 ? ( mRefreshing ? 0 : 1 ) : mCasts.size(); 
			}
			
			@Override
			public int getViewTypeCount()
			{
				return ViewType_Count;
			}
			
			@Override
			public int getItemViewType(int position)
			{
				// The type depends only on whether the list is empty, not on the position.
				return mCasts.size() < 1 ? ViewType_Nothing : ViewType_Cast;
			}
			
			@Override
			@SuppressLint("InflateParams")
			public View getView(int position, View convertView, ViewGroup parent)
			{
				if( getItemViewType(position) == ViewType_Nothing )
				{
					if( convertView == null )
					{
						convertView = mInlater.inflate(R.layout.listitem_nothing, null);
						// The placeholder text is set only on inflation; recycled placeholders
						// keep it.
						Sketch.set_tv(convertView, R.id.nothing, "当前城市暂无广播");
					}
				}
				else
				{
					if (convertView == null)
					{
						convertView = mInlater.inflate(R.layout.listitem_cast_item, null);
						final ViewHolder vh = new ViewHolder();
						
						// The grid adapter reads mImages from this holder, so replacing that array
						// and notifying redraws the row's images.
						vh.mAdapter = new ImagesAdapter(vh, mInlater);
						vh.mGridView = (GridView) convertView.findViewById(R.id.images);
						vh.mGridView.setAdapter( vh.mAdapter );		
						
						vh.mGridView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								@SuppressWarnings("unchecked")
								WeakReference<JSONObject> cast = (WeakReference<JSONObject>) parent.getTag();
								if( cast.get() != null )
								{
									Intent intent = new Intent( CastListActivity.this , CastImageActivity.class );
									intent.putExtra("cast", cast.get().toString() );
									intent.putExtra("index", position);
									startActivity( intent );
								}
							}
						});
						
						/* 防止图形吞焦点 */
						convertView.findViewById(R.id.images).setFocusable(false);
						
						vh.avatar = (CircleImageView) convertView.findViewById(R.id.avatar); 
						vh.user     = (TextView) convertView.findViewById(R.id.user);
						vh.time      = (TextView) convertView.findViewById(R.id.time);
						vh.applaud = (TextView) convertView.findViewById(R.id.applaud);
						vh.content = (TextView) convertView.findViewById(R.id.content);
						convertView.setTag(vh);
						
						/* 设置点赞处理 */
						vh.applaud.setOnClickListener( new View.OnClickListener() {
							@Override public void onClick(View v) {
								// proCast takes the broadcast from the applaud view's tag set
								// during binding.
								proCast( v );
							}
						});
					}
					
					// Binding runs for both new and recycled rows; a missing key skips the rest of
					// the binding for that row.
					try
					{
						final JSONObject  cast = mCasts.get(position);
						final ViewHolder    vh = (ViewHolder)convertView.getTag();
						Sketch.set_civ(vh.avatar, cast.getString("avatar") );
						Sketch.set_tv (vh.user, cast.getString("nick")   );
						Sketch.set_tv (vh.time, cast.getString("time") );
						Utils.singleton().showRichText(CastListActivity.this,vh.content, cast.getString("content"));
						
						vh.mImages = cast.getJSONArray("imgList");
						vh.mAdapter.notifyDataSetChanged();
						
						vh.applaud.setTag(new WeakReference<JSONObject>(cast));						
						vh.mGridView.setTag(new WeakReference<JSONObject>(cast));						
						Sketch.set_tv (vh.applaud, cast.getString("pro") );
					}
					catch( Exception e )
					{
						e.printStackTrace();
					}
				}
				return convertView;
			}
		};
		
		list.setAdapter(mAdapter);
		list.setupAutoLoad(mPullable);
		
		/* 设置刷新监听 */
		mPullable.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener()
		{
			@Override public void onRefresh  (PullToRefreshLayout pullToRefreshLayout) {  loadData();  }
			@Override public void onLoadMore (PullToRefreshLayout pullToRefreshLayout) {  loadMore();  }
		});
	}
	
	/** 描述：图像列表显示缓存 */
	class ViewHolder
	{
		GridView       mGridView = null;
		BaseAdapter     mAdapter = null;
		JSONArray       mImages  = null;
		CircleImageView avatar   = null;
		TextView        user     = null;
		TextView        time     = null;
		TextView        applaud  = null;
		TextView        content  = null;
	};
	
	/** 描述：图像列表适配器 */
	class ImagesAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater = null;
		private ViewHolder        mHoder = null;

		ImagesAdapter( ViewHolder holder, LayoutInflater inflater )
		{
			mHoder = holder;
			mInflater = inflater;
		}

		@Override
		public int getCount()
		{
			// Zero until the first bind gives the holder an image array.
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

		@Override
		@SuppressLint("InflateParams")
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null) 
				convertView = mInflater.inflate(R.layout.griditem_cast_image, null);

			try
			{
				( (NetImageView) convertView ).setImage( mHoder.mImages.getString(position), mLoader );
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
			return convertView;
		}
    }

	/*** 描述：提示级别Handler */
    static private class MyHandler extends Handler 
    {
    	/**
    	 * A weak reference lets the static handler avoid keeping the tip view alive.
    	 */
    	private WeakReference<TextView> mTextView = null;
    	
    	MyHandler( TextView view )
        {
    		mTextView = new WeakReference<TextView>(view);
        }

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            TextView view = mTextView.get();
            if( view != null )
            {
            	// msg.what carries the new-broadcast count; zero or a negative value hides the
            	// tip.
            	final int count = msg.what;
	            if( count > 0 )
	            {
		            view.setVisibility(View.VISIBLE);
		            view.setText("有" + count + "条新广播，点击查看"); 
	            }
	            else
	            	 view.setVisibility(View.GONE);
            }
        }
    };	

	/** 开始新广播探测线程 */
	private void startTipThread()
	{
		try
		{
			if( null != mTipThread )
			{
				// Any earlier poller is interrupted, so at most one thread set up here keeps
				// polling.
				mTipThread.interrupt();
				mTipThread = null;
			}
		
			mTipThread = new Thread()
			{
				@Override
				public void run()
				{
					// The city is read once per thread, so a city change takes effect at the next
					// onResume.
					final int city_id = ((Application) getApplication()).getCityId();
					// An interrupt during sleep throws and breaks out; one arriving during tipCast
					// leaves the flag set and ends the loop at this check.
					while( !currentThread().isInterrupted() )
					{
						/* 每五秒钟探测一次 */
						// Waits first, so the first count is taken against the id the list has loaded.
						try
						{
							sleep( 5000 );
						} catch (InterruptedException e) {
							break;
						}
						Cast.tipCast( city_id, mMaxCastId, new JsonInvoke.OnResultListener() {
							@Override public void onOK(JSONObject result) {
								try
								{
									final int count = result.getInt("count");
									// The handler was made on the main thread in onCreate, so the
									// count reaches the tip view on its looper whatever thread
									// this callback runs on.
									mViewHandler.sendEmptyMessage(count);
								}
								catch( Exception e )
								{
									e.printStackTrace();
								}
							}
	
							// Failures are ignored; the next poll simply tries again.
							@Override public void onNG(boolean netError, String reason) {
							}
						});
					}
					Log.i("dylan", "tips thread exit.");
				}
			};
			
			mTipThread.start();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	/** 停止新广播探测线程 */
	private void stopTipThread()
	{
		try
		{
			if( mTipThread != null )
			{
				mTipThread.interrupt();
				mTipThread = null;
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	/** 初始化广播列表数据 */ 
	private void  loadData()
	{
		// Set to 0 so loadMore's pre-increment requests page 1.
		mPageIndex = 0;
		mRefreshing = true;
		// Emptying the list while mRefreshing is true makes getCount 0 until the answer arrives.
		mCasts.clear();
		mAdapter.notifyDataSetChanged();
		loadMore();
		// The tip is hidden because the reload includes the new broadcasts, and the next poll
		// counts against the new mMaxCastId.
		findViewById(R.id.newTips).setVisibility( View.GONE );
	}
	
	/** 加载广播 */
	private void  loadMore()
	{
		int city_id = ((Application) getApplication()).getCityId();
		Cast.listCast( city_id, ++mPageIndex, new JsonInvoke.OnResultListener() {
			@Override public void onOK(JSONObject result) {
				mRefreshing = false;
				try 
				{
					int page_max = result.getInt("maxPage");
					// E.g. with maxPage 3, loading page 3 disables further loading, while page 2
					// leaves it on.
					if( page_max <= mPageIndex )
						mPullable.setAllowLoadmore(false);
					else
						mPullable.setAllowLoadmore(true);
						
					final JSONArray casts = result.getJSONArray("castList");
					// Only the first page after a reload sets the baseline, taking its first entry
					// as the newest broadcast.
					if( mCasts.isEmpty() && casts.length() > 0 )
					{
						mMaxCastId = casts.getJSONObject(0).getInt("id");
					}	
					
					for( int i = 0; i < casts.length(); i++ )
						mCasts.add( casts.getJSONObject(i) );
					mAdapter.notifyDataSetChanged();					
				} 
				catch (Exception e)
				{ 
					e.printStackTrace(); 
				}
				
				// Both finish calls are made whichever gesture started the load, with 0 for
				// success here and 1 for failure below.
				mPullable.refreshFinish(0);
				mPullable.loadmoreFinish(0);
				LoadIndicator.hideLoading(CastListActivity.this);
			}

			@Override public void onNG(boolean netError, String reason) 
			{
				mRefreshing = false;
				ToastEx.makeText(CastListActivity.this, reason, Toast.LENGTH_SHORT).show();
				// Undoes the pre-increment so the same page is requested again next time.
				--mPageIndex;
				mPullable.refreshFinish(1);
				mPullable.loadmoreFinish(1);
				LoadIndicator.hideLoading(CastListActivity.this);
			}
		});
	}

	/** 处理前往主页操作 */
	@Override
	public void doGoHome(View view)
	{
		// Writing requires a logged-in user; the writer is started with request code 100 and its
		// result is handled in onActivityResult.
		LoginActivity.ensureLogin(this, new LoginActivity.OnLoginListener() {
			@Override public void onLogin(long user_id) {
		        Intent intent = new Intent(CastListActivity.this, CastWritingActivity.class);
		        startActivityForResult( intent, 100 );
			}
		});
	}
}
