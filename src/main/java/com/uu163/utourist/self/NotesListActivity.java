/*
 * Shows the logged-in user's travel notes as a paged, pull-to-refresh list held in mNotes.
 * onCreate builds the adapter over that list and fetches the first page. A pull refresh calls
 * loadData, which clears the list and restarts paging. The load-more gesture calls loadMore for
 * the next page. Each reply appends its posts, and its maxPage decides whether further load-more
 * is allowed. Tapping a row opens NotesActivity with that note's id.
 */
package com.uu163.utourist.self;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.valrivio.common.utils.LoadIndicator;
import com.valrivio.uiparts.listview.JsonPresentAdapter;
import com.valrivio.uiparts.pullable.PullToRefreshLayout;
import com.valrivio.uiparts.pullable.PullableListView;
import com.valrivio.uiparts.views.ToastEx;
import com.uu163.utourist.BaseActivity;
import com.uu163.utourist.R;
import com.uu163.utourist.api.City;
import com.uu163.utourist.api.JsonInvoke;
import com.uu163.utourist.city.NotesActivity;
import com.uu163.utourist.user.LoginActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotesListActivity extends BaseActivity {
	private BaseAdapter mAdapter = null;
	private ArrayList<JSONObject> mNotes = new ArrayList<JSONObject>();
	private PullToRefreshLayout mPullable = null;
	/**
	 * Number of the last page requested. It is 0 before any request, so the first request uses
	 * page 1.
	 */
	private int mPageIndex = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    
		setContentView(R.layout.activity_notes_list);
		setTitle("我的游记");
		initListView();
		LoadIndicator.showLoading(this);
		loadData();
	}

	public void doRefresh(View view)
	{
		mPullable.autoRefresh();
	}

	private void initListView()
	{
		mPullable = (PullToRefreshLayout)findViewById(R.id.refresh_view);
		PullableListView listView = (PullableListView)findViewById(R.id.listView);
		
		// The view-id, key and value arrays are paired by position, so key "pro" goes with
		// R.id.applaud and the entry "0". Keep all three aligned when adding or removing a field.
		mAdapter = new JsonPresentAdapter(this,
				mNotes,
				R.layout.listitem_self_notes_item,
				new int[] {
					R.id.title,
					R.id.date,
					R.id.applaud,
					R.id.bbm
				},
				new String[] {
					"title",
					"date",
					"pro",
					"bbm"
				},
				new Object[] {
					"",
					"",
					"0",
					"0"
				}
		);
		
		listView.setAdapter(mAdapter);
		listView.setupAutoLoad(mPullable);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				try {
					// The item comes from the adapter, which wraps mNotes. A missing or
					// non-integer id throws, and the tap is only logged.
					JSONObject json = (JSONObject) adapterView.getAdapter().getItem(position);
					int notesId = json.getInt("id");
					
					Intent intent = new Intent(NotesListActivity.this, NotesActivity.class);
					intent.putExtra("notesId", notesId);
					startActivity(intent);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
		
		mPullable.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
				loadData();
			}

			@Override
			public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
				loadMore();
			}
		});
	}

	private void loadData()
	{
		// The list is cleared and the adapter notified before the request. A failed refresh
		// therefore leaves the list empty rather than stale.
		mPageIndex = 0;
		mNotes.clear();
		mAdapter.notifyDataSetChanged();
		loadMore();
	}

	private void loadMore()
	{
		// The page number is advanced before the request. After loadData this asks for page 1, and
		// the next load-more asks for page 2.
		City.selfNotes(LoginActivity.getUserId_2(), ++mPageIndex, new JsonInvoke.OnResultListener() {
			public void onOK(JSONObject json) {
				try {
					int maxPage = json.getInt("maxPage");
					// With maxPage 3, load-more stays allowed after pages 1 and 2 and is turned
					// off once page 3 arrives. A maxPage of 0 turns it off at once.
					if (maxPage <= mPageIndex) {
						mPullable.setAllowLoadmore(false);
					}
					else {
						mPullable.setAllowLoadmore(true);
					}

					JSONArray posts = json.getJSONArray("posts");
					for (int i = 0; i < posts.length(); i++) {
						mNotes.add(posts.getJSONObject(i));
					}
					mAdapter.notifyDataSetChanged();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				// 0 = success
				mPullable.refreshFinish(0);
				// Both finish calls run whether a refresh or a load-more started the request, and
				// they also run when parsing above threw.
				mPullable.loadmoreFinish(0);
				LoadIndicator.hideLoading(NotesListActivity.this);
			}

			public void onNG(boolean isNetworkFailed, String reason) {
				ToastEx.makeText(NotesListActivity.this, reason, Toast.LENGTH_SHORT).show();
				// Undoes the pre-increment so the next load-more asks for the same page again.
				mPageIndex--;
				// 1 = failure
				mPullable.refreshFinish(1);
				mPullable.loadmoreFinish(1);
				LoadIndicator.hideLoading(NotesListActivity.this);
			}
		});
	}
	
}
