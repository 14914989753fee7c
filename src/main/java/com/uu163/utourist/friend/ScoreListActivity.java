/*
 * Shows the logged-in user's score records as a paged list with pull-to-refresh and load-more.
 * onCreate builds the list and starts the first load. A pull-down runs loadData, which clears the
 * records and the page counter. A pull-up runs loadMore, which asks Friend.listRecord for the next
 * page and appends its recordList to mRecords, the list the adapter draws its rows from.
 * mPageIndex holds the last page asked for and is moved back when a request fails, so the next try
 * asks for the same page.
 */
package com.uu163.utourist.friend;

import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.valrivio.common.sketch.Sketch;
import com.valrivio.common.utils.LoadIndicator;
import com.valrivio.uiparts.listview.JsonPresentAdapter;
import com.valrivio.uiparts.pullable.PullToRefreshLayout;
import com.valrivio.uiparts.pullable.PullableListView;
import com.valrivio.uiparts.views.ToastEx;
import com.uu163.utourist.BaseActivity;
import com.uu163.utourist.R;
import com.uu163.utourist.api.Friend;
import com.uu163.utourist.api.JsonInvoke;
import com.uu163.utourist.user.LoginActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScoreListActivity extends BaseActivity {
	
	private BaseAdapter mAdapter = null;
	/**
	 * Shared with the adapter, which reads its rows straight from this list; each change here is
	 * followed by notifyDataSetChanged so the list redraws.
	 */
	private ArrayList<JSONObject> mRecords = new ArrayList<JSONObject>();	
	private PullToRefreshLayout mPullable = null;
	/**
	 * Last page requested, counted from 1; 0 means none yet, and loadMore pre-increments it before
	 * each request.
	 */
	private int mPageIndex = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_score);
		
		setTitle("评价记录");
		
		initListView();
		
		LoadIndicator.showLoading(this);
		loadData();
	}
	
    private void initListView(){
    	mPullable = (PullToRefreshLayout) findViewById(R.id.refresh_view);
    	PullableListView list = (PullableListView) findViewById(R.id.listView);
    	
    	mAdapter = new JsonPresentAdapter(
    				this, 
    				mRecords, 
    				R.layout.listitem_score_record_item, 
    				new int[] { R.id.time, R.id.user, R.id.action}, 
    				new String[] { "time", "nick", "typeName"}, 
    				new Object[] { "", "", ""} ){
    		// Fills the score cell, which the key table does not cover: 0 shows resultName, a
    		// positive number gets a plus sign (5 reads +5), and a negative one keeps its own
    		// minus (-3 reads -3).
    		protected void afterFillConvertView(View convertView, JSONObject json){
    			try{
    				int score = json.getInt("resultNumber");
    				if(score == 0)
    					Sketch.set_tv(convertView, R.id.score, json.getString("resultName"));
    				else if (score >0)
    					Sketch.set_tv(convertView, R.id.score, "+" + score);
    				else 
    					Sketch.set_tv(convertView, R.id.score, String.valueOf(score));
    			}catch(Exception ex){
    				ex.printStackTrace();
    			}
    		}
    	};
		list.setAdapter(mAdapter);
		list.setupAutoLoad(mPullable);
		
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
    }//initListView
    
    private void loadData(){
    	// Page 0 plus the pre-increment in loadMore makes the reload start at page 1; the adapter
    	// is told of the cleared list before the request, so old rows go at once.
    	mPageIndex = 0;
    	mRecords.clear();
    	mAdapter.notifyDataSetChanged();
    	
    	loadMore();
    }
    
    private void loadMore(){
    	Friend.listRecord(LoginActivity.getUserId_2(), ++mPageIndex, new JsonInvoke.OnResultListener(){
			@Override
			public void onOK(JSONObject result) {
				try{
					// With maxPage 3, load-more is turned off once page 3 has loaded (mPageIndex
					// 3); after page 2 it stays on.
					int maxPage = result.getInt("maxPage");
					if(maxPage <= mPageIndex)
						mPullable.setAllowLoadmore(false);
					else
						mPullable.setAllowLoadmore(true);
					
					JSONArray records = result.getJSONArray("recordList");
					for(int i=0; i<records.length(); i++){
						mRecords.add(records.getJSONObject(i));
					}
					
					mAdapter.notifyDataSetChanged();
				}catch(Exception ex){
					ex.printStackTrace();
				}
				
				// Both finish calls run even when parsing failed, so whichever gesture started
				// this request is closed; they pass 0 here against 1 in onNG.
				mPullable.refreshFinish(0);
				mPullable.loadmoreFinish(0);
				
				LoadIndicator.hideLoading(ScoreListActivity.this);
			}

			@Override
			public void onNG(boolean netError, String reason) {
				ToastEx.makeText(ScoreListActivity.this, reason, Toast.LENGTH_SHORT).show();
				
				// Undoes the pre-increment so the next pull asks for the same page; if the first
				// load fails, the index drops back to 0.
				mPageIndex--;
				
				mPullable.refreshFinish(1);
				mPullable.loadmoreFinish(1);
				
				LoadIndicator.hideLoading(ScoreListActivity.this);
			}});
    }
}
