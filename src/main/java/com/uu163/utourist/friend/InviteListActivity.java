/*
 * Shows the invitations the logged-in user has received as a pull-to-refresh list that loads page
 * by page, and lets them accept or reject each pending one. A refresh runs through loadData, which
 * resets the list and page counter before calling loadMore. loadMore fetches the next page and
 * appends it to mInviteds, and the inline adapter renders from that list. Accept or reject opens a
 * confirmation dialog in answer, which hands off to doAnswer; doAnswer sends the reply and updates
 * the invite object in place. mRefreshing hides every row while a reload is in flight.
 */
package com.uu163.utourist.friend;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.valrivio.common.sketch.Sketch;
import com.valrivio.common.utils.LoadIndicator;
import com.valrivio.common.utils.Utility;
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

public class InviteListActivity extends BaseActivity {
	/** 数据 */
	private ArrayList<JSONObject> mInviteds = new ArrayList<JSONObject>();
	
	/** ListView */
	private PullableListView mListView = null;
	/** Adapter */
	private BaseAdapter mAdapter = null;
	/** Pullable */
	private PullToRefreshLayout mPullable = null;
	/** 请求数据页码 */
	private int mPageIndex = 0;
	/** 标记正在刷新数据 */
	private boolean mRefreshing = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite_list);
		setTitle("伴游记录");
		// initListView must run before loadData, because loadData calls
		// mAdapter.notifyDataSetChanged and loadMore calls methods on mPullable.
		initListView();
		// Both callbacks in loadMore hide this indicator again, on success and on failure.
		LoadIndicator.showLoading(this);
	    loadData();
	}

	/**
	 * 初始化ListView
	 */
	private void initListView() {
		mPullable = (PullToRefreshLayout) findViewById(R.id.refresh_view);
		mListView = (PullableListView) findViewById(R.id.listView);
		mAdapter = new BaseAdapter() {
			LayoutInflater mInflater = LayoutInflater.from(InviteListActivity.this);

			@Override
			public int getViewTypeCount() {
				return ViewType_Count;
			}

			@Override
			public int getItemViewType(int position) {
				// The type depends on the list size, not on position: a non-empty list makes every
				// row a friend row, and an empty list yields the single placeholder row that
				// getCount allows.
				return mInviteds.size() >= 1 ? ViewType_Friend : ViewType_Nothing;
			}

			@SuppressLint("InflateParams")
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Click listeners are attached only when a row is inflated. They read the invite
				// from the view tag set further down, so a recycled row always answers for the
				// invite it currently shows.
				if (convertView == null) {
					if (getItemViewType(position) == ViewType_Nothing) {
						convertView = mInflater.inflate(R.layout.listitem_nothing,null);
						Sketch.set_tv(convertView, R.id.nothing, "当前还没有收到任何邀请！");
					} else {
						convertView = mInflater.inflate(R.layout.listitem_invite_item,null);
						convertView.findViewById(R.id.accept).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								JSONObject item = (JSONObject)v.getTag();
								answer(item, true);
							}
						});
						convertView.findViewById(R.id.reject).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								JSONObject item = (JSONObject)v.getTag();
								answer(item, false);
							}
						});
					}
				}
				
				// getInt("days") and getString("status") throw when a key is missing; the row is
				// then left partly filled rather than crashing the list.
				try {
					if(getItemViewType(position) == ViewType_Friend) {
						JSONObject inv = mInviteds.get(position);
						Sketch.set_civ(convertView, R.id.avatar, inv, "avatar");
						Sketch.set_tv(convertView, R.id.user, inv, "nick");

						String days = "邀请你伴游<font color=\"#ff9100\">"+inv.getInt("days")+"</font>天";
						((TextView)convertView.findViewById(R.id.days)).setText(Html.fromHtml(days));

						Sketch.set_tv(convertView, R.id.time, inv ,"time");
						String status = inv.getString("status");
						// Only "A-ANSWERING" shows the buttons. Any status outside the three known
						// ones falls through to statusName, which is how the "ACCEPTED"/"REJECTED"
						// values written by doAnswer get displayed.
						if (status.equals("A-ANSWERING")) {
							Sketch.set_visible(convertView, R.id.accept, true);
							Sketch.set_visible(convertView, R.id.reject, true);
							Sketch.set_visible(convertView, R.id.status, false);
						} else {
							Sketch.set_visible(convertView, R.id.accept, false);
							Sketch.set_visible(convertView, R.id.reject, false);
							Sketch.set_visible(convertView, R.id.status, true);
							if (status.equals("A-TIMEOUT")) {
								Sketch.set_tv(convertView, R.id.status, "已过期");
							} else if (status.equals("A-ACCEPTED")) {
								Sketch.set_tv(convertView, R.id.status, "已同意");
							} else if (status.equals("A-REJECTED")) {
								Sketch.set_tv(convertView, R.id.status, "已拒绝");
							} else {
								Sketch.set_tv(convertView, R.id.status, inv, "statusName");
							}
						}
						// The same invite object goes on both buttons, so the click handlers can
						// pass it to answer without needing a position.
						Sketch.set_tag(convertView, R.id.accept, inv);
						Sketch.set_tag(convertView, R.id.reject, inv);
					}
				} catch (Exception err) {
					err.printStackTrace();
				}
								
				return convertView;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public Object getItem(int position) {
				// Guards against the placeholder position, which has no backing invite when the
				// list is empty.
				return mInviteds.size() <= position ? null : mInviteds.get(position);
			}

			@Override
			public int getCount() {
				// Example: while reloading the count is 0; after a load with 0 invites it is 1
				// (the placeholder); with 3 invites it is 3.
				return mRefreshing ? 0 : mInviteds.size() < 1 ? 1 : mInviteds.size();
			}
		};
		
		mListView.setAdapter(mAdapter);
		// 设置自动加载更多
		mListView.setupAutoLoad(mPullable);
		// A pull-down restarts from page 1 through loadData, and a pull-up fetches the following
		// page through loadMore.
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
	
	/**
	 * 响应请求
	 * 
	 * @param invite
	 * @param accept
	 */
	@SuppressLint("InflateParams")
	private void answer(final JSONObject invite, final boolean accept) {
		try {
			// A missing "nick" throws here, and no dialog is shown.
			String nick = invite.getString("nick");
			String info = null;
			if(accept) {
				info = "确认伴游<font color=\"#fe9509\">"+nick+"</font>？";
			} else {
				info = "确认拒绝<font color=\"#fe9509\">"+nick+"</font>？";
			}
			
			LayoutInflater inflater = LayoutInflater.from(InviteListActivity.this);
			final View view = inflater.inflate(R.layout.dialog_confirm, null);
			final Dialog dialog = new Dialog(InviteListActivity.this ,R.style.MyCustomDialog);
			((TextView)view.findViewById(R.id.confirm)).setText(Html.fromHtml(info));
			view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			// The reply is sent only after confirmation, and the dialog is dismissed before the
			// request starts.
			view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					doAnswer(invite, accept);
				}
			});

			dialog.setTitle(null);
			dialog.setCancelable(true);
			dialog.setContentView(view);
			dialog.show();
		} catch (Exception err) {
			err.printStackTrace();
		}
	}
	
	/**
	 * 响应请求
	 * 
	 * @param invite
	 * @param accept
	 */
	private void doAnswer(final JSONObject invite, final boolean accept) {
		try {
			// The id is read before the wait dialog opens, so a missing "inviteId" ends the method
			// without leaving a wait dialog on screen.
			final int inviteId = invite.getInt("inviteId");
			final Dialog waiting = Utility.showWait(InviteListActivity.this);

			Friend.answer(LoginActivity.getUserId_2(),inviteId, accept, new JsonInvoke.OnResultListener() {
				@Override
				public void onOK(JSONObject json) {
					try {
						waiting.dismiss();
						// This edits the same JSONObject held in mInviteds, so the following
						// notify redraws the row with the new label and no buttons, without a
						// reload.
						invite.put("status", accept?"ACCEPTED":"REJECTED");
						invite.put("statusName", accept?"已同意":"已拒绝");

						ToastEx.makeText(InviteListActivity.this, "发送应答成功！", Toast.LENGTH_SHORT).show();
						mAdapter.notifyDataSetChanged();
					} catch (Exception err) {
						err.printStackTrace();
					}
				}
				@Override
				public void onNG(boolean network,String reason) {
					// On failure the invite is untouched, so its buttons stay and the user can
					// retry.
					waiting.dismiss();
					ToastEx.makeText(InviteListActivity.this, reason, Toast.LENGTH_SHORT).show();
				}
			});
		} catch (Exception err) {
			err.printStackTrace();
		}
	}
	
	/** ListView的ViewType */
	private final static int ViewType_Friend = 0;
	/**
	 * Type values must stay in the range 0 to ViewType_Count - 1, as BaseAdapter requires.
	 */
	private final static int ViewType_Nothing = 1;
	private final static int ViewType_Count = 2;
	
	/**
	 * 加载邀请记录数据
	 */
	private void loadData() {
		// This check also runs on every pull-down refresh, so losing the login closes the screen.
		if (!LoginActivity.hasLogin()) {
			ToastEx.makeText(this,"请登录！", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			// Setting mRefreshing first makes getCount return 0, so the "nothing" placeholder does
			// not flash while the first page loads.
			mRefreshing = true;
			mInviteds.clear();
			mAdapter.notifyDataSetChanged();
			mPageIndex = 0;
			loadMore();
		}
	}
	
	/**
	 * 加载更多记录数据
	 */
	private void loadMore() {
		// The pre-increment means the first request after loadData asks for page 1.
		Friend.listAnswer(LoginActivity.getUserId_2(), ++mPageIndex, new JsonInvoke.OnResultListener() {
			@Override
			public void onOK(JSONObject json) {
				try {
					int maxPage = json.getInt("maxPage");
					// Example: maxPage 3 with page 3 just requested turns load-more off; page 2
					// leaves it on.
					if(maxPage <= mPageIndex) {
						mPullable.setAllowLoadmore(false);
					} else {
						mPullable.setAllowLoadmore(true);
					}
					
					// Rows are appended; only loadData clears the list.
					JSONArray invites = json.getJSONArray("inviteList");
					for (int i = 0; i < invites.length(); i++) {
						JSONObject invite = invites.getJSONObject(i);
						mInviteds.add(invite);
			        }
				} catch (Exception err) {
					err.printStackTrace();
				}

				// These run after the try block, so the spinners stop and rows show even if
				// parsing failed part way.
				mPullable.loadmoreFinish();
				mPullable.refreshFinish();
				LoadIndicator.hideLoading(InviteListActivity.this);
				mRefreshing =  false;
				mAdapter.notifyDataSetChanged();
			}
			
			@Override
			public void onNG(boolean network,String reason) {
				ToastEx.makeText(InviteListActivity.this, reason, Toast.LENGTH_SHORT).show();
				// Rolling the page back makes the next load-more ask for the failed page again.
				mPageIndex--;
				LoadIndicator.hideLoading(InviteListActivity.this);
				mPullable.refreshFinish(1);
				mPullable.loadmoreFinish(1);
				mRefreshing =  false;
				mAdapter.notifyDataSetChanged();
			}
		});
	}
	
}
