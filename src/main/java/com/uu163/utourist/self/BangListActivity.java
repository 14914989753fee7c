/*
 * Shows the user's 帮帮米 balance and a paged, pull-to-refresh list of balance records, with links to
 * the help and recharge screens. loadData resets the page counter and mRecords, then loadMore
 * fetches the next page through Bang.listRecord and appends it. onResume closes the screen when no
 * user is logged in; otherwise it reloads the balance, which doRecharge passes on to
 * BangRechargeActivity.
 */
package com.uu163.utourist.self;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valrivio.common.sketch.Actions;
import com.valrivio.common.sketch.Sketch;
import com.valrivio.common.utils.LoadIndicator;
import com.valrivio.uiparts.listview.JsonPresentAdapter;
import com.valrivio.uiparts.pullable.PullToRefreshLayout;
import com.valrivio.uiparts.views.ToastEx;
import com.uu163.utourist.BaseActivity;
import com.uu163.utourist.MainActivity;
import com.uu163.utourist.R;
import com.uu163.utourist.api.Bang;
import com.uu163.utourist.api.JsonInvoke;
import com.uu163.utourist.user.LoginActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BangListActivity extends BaseActivity {

	/**
	 * Holds -1 until the first balance response arrives, and doRecharge does nothing while it
	 * stays -1.
	 */
	private int mBalance = -1;
	private ListView mListView = null;
	private BaseAdapter mAdapter = null;
	private PullToRefreshLayout mPullable = null;
	/**
	 * Last page requested; it is raised before each request and lowered on failure, so the first
	 * request asks for page 1.
	 */
	private int mPageIndex = 0;
	/**
	 * Records from all pages loaded since the last reset; the adapter is built over this same
	 * list, so adding to it and notifying shows the new rows.
	 */
	ArrayList<JSONObject> mRecords = new ArrayList<JSONObject>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bang_list);
		setTitle("我的帮帮米");

		initListView();
		LoadIndicator.showLoading(this);
		loadData();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The balance is fetched again on every resume, for example after returning from
		// recharging, but only while a user is logged in.
		if (LoginActivity.hasLogin() == false) {
			finish();
			return;
		}

		loadBalance();
	}

	private void loadBalance() {
		Bang.getBalance(LoginActivity.getUserId_2(), new JsonInvoke.OnResultListener() {
			@Override
			public void onOK(JSONObject result) {
				try {
					// The parsed int is kept for doRecharge, while the view shows the server's
					// string as is.
					mBalance = result.getInt("balance");
					Sketch.set_tv(BangListActivity.this, R.id.balance, result.getString("balance"));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			@Override
			public void onNG(boolean netError, String reason) {
				ToastEx.makeText(BangListActivity.this, reason, Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void initListView() {
		mPullable = (PullToRefreshLayout) findViewById(R.id.refresh_view);
		mListView = (ListView) findViewById(R.id.listView);
		// The adapter receives the record list, the row layout, view ids, JSON keys and empty
		// defaults; afterFillConvertView then fills the count view from each record's score.
		mAdapter = new JsonPresentAdapter(this, mRecords, R.layout.listitem_bang_detail,
				new int[] { R.id.reason, R.id.date }, new String[] { "title", "time" }, new Object[]{ "", "" })
		{
			@Override
			protected void afterFillConvertView(View convertView, JSONObject json) {
				try {
					int score = json.getInt("score");
					TextView count = (TextView) convertView.findViewById(R.id.count);
					// Positive scores show in orange with a plus sign, for example 5 as +5; zero
					// and negative scores show in grey as they are, for example -3.
					if (score > 0) {
						count.setTextColor(0xFFFE9509);
						count.setText("+" + score);
					} else {
						count.setTextColor(0xFF888888);
						count.setText("" + score);
					}
				} catch (Exception ignored) { }
			}
		};
		mListView.setAdapter(mAdapter);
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
		mPullable.setAllowRefresh(true);
	}

	private void loadData() {
		// Resetting to 0 makes loadMore request page 1 after the list has been emptied on screen.
		mPageIndex = 0;
		mRecords.clear();
		mAdapter.notifyDataSetChanged();
		loadMore();
	}

	private void loadMore() {
		Bang.listRecord(LoginActivity.getUserId_2(), ++mPageIndex, new JsonInvoke.OnResultListener() {
			@Override
			public void onOK(JSONObject result) {
				try {
					int maxPage = result.getInt("maxPage");
					// Further loading is switched off once the page just received is the last one:
					// maxPage 2 with page 2 turns it off.
					if (maxPage <= mPageIndex) {
						mPullable.setAllowLoadmore(false);
					} else {
						mPullable.setAllowLoadmore(true);
					}
					JSONArray records = result.getJSONArray("recordList");
					for (int i = 0; i < records.length(); ++i)
						mRecords.add(records.getJSONObject(i));
					mAdapter.notifyDataSetChanged();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				mPullable.loadmoreFinish(0);
				mPullable.refreshFinish(0);
				LoadIndicator.hideLoading(BangListActivity.this);
			}

			@Override
			public void onNG(boolean netError, String reason) {
				ToastEx.makeText(BangListActivity.this, reason, Toast.LENGTH_SHORT).show();
				// Undoing the increment lets the next attempt ask for the same page again.
				--mPageIndex;
				mPullable.loadmoreFinish(1);
				mPullable.refreshFinish(1);
				LoadIndicator.hideLoading(BangListActivity.this);
			}
		});
	}

	public void doHelp(View v) {
		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// MainActivity receives tabIndex 2 as an extra.
		intent.putExtra("tabIndex", 2);
		startActivity(intent);
	}

	public void doRecharge(View v) {
		// The known balance is forwarded as a string extra, which BangRechargeActivity reads in
		// its onCreate.
		if (mBalance != -1) {
			Actions.startActivity(this, BangRechargeActivity.class, "balance", String.valueOf(mBalance));
		}
	}
}
