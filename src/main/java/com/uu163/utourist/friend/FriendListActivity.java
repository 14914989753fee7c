/*
 * Shows a pull-to-refresh list of friends, loaded page by page, that the user can tick and invite,
 * then confirms the invitation in a bottom dialog that prices it by days. onCreate needs an
 * inviteId extra. It builds the right-side filter menu and the list, then starts the first page
 * load and the balance request. loadData keeps only ticked friends and records their uids in
 * mChecked, so loadMore can skip them in later pages. doInvite passes the ticked friends to
 * confirmInvite, whose submit button calls inviteFriend; that sends the uids and returns them to
 * the caller as the activity result.
 */
package com.uu163.utourist.friend;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valrivio.common.sketch.Actions;
import com.valrivio.common.sketch.Sketch;
import com.valrivio.common.utils.LoadIndicator;
import com.valrivio.common.utils.Utility;
import com.valrivio.uiparts.pullable.PullToRefreshLayout;
import com.valrivio.uiparts.pullable.PullableListView;
import com.valrivio.uiparts.views.ToastEx;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.uu163.utourist.Application;
import com.uu163.utourist.R;
import com.uu163.utourist.api.Bang;
import com.uu163.utourist.api.Common;
import com.uu163.utourist.api.Friend;
import com.uu163.utourist.api.JsonInvoke;
import com.uu163.utourist.self.BangRechargeActivity;
import com.uu163.utourist.user.LoginActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendListActivity extends Activity {

	/**
	 * Stays -1 until the balance request answers; doInvite treats -1 as not loaded yet.
	 */
	private int mBalance = -1;
	/**
	 * Cost per friend per day. Every page reply replaces it with its bbm value, so 30 only holds
	 * until the first page arrives.
	 */
	private int mNeedPerOneDay = 30;
	private int mInviteId = 0;
	/**
	 * onCreate replaces this with the maxCount extra. Bundle.getInt gives 0 when that extra is
	 * absent, and then no friend can be ticked.
	 */
	private int mMaxInviteCount = 3;

	private ArrayList<FriendItem> mFriends = new ArrayList<FriendItem>();
	/**
	 * Uids of the friends that were ticked when the last refresh started. These items already sit
	 * at the head of mFriends, so loadMore drops the same uids from new pages.
	 */
	private int[] mChecked=new int[0];
	/**
	 * Running count of ticked items, shown in the count view. List taps, the dialog's remove
	 * button and loadData keep it up to date.
	 */
	private int mCheckedCount = 0;
	private PullableListView mListView = null;
	private BaseAdapter mAdapter = null;
	private PullToRefreshLayout mPullable = null;
	private Drawable mMaleIcon = null;
	private Drawable mFemaleIcon = null;
	private Drawable mUnknownIcon = null;
	/**
	 * Last page requested. It is 0 before the first request, because loadMore increments it before
	 * asking.
	 */
	private int mPageIndex = 0;
	/**
	 * While true the adapter reports no rows, which hides stale items and the empty placeholder
	 * until a reply arrives. It starts true, so nothing shows before the first page.
	 */
	private boolean mRefreshing = true;

	/**
	 * null for gender and -1 for age and skill mean no filter. The -1 matches the id given to the
	 * first option of the age and skill grids.
	 */
	private String mGenderFilter = null;
	private int mAgeFilter = -1;
	private int mGoodatFilter = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_friend_list);

		// Without an inviteId there is nothing to invite to, so the screen closes at once.
		if (!getIntent().hasExtra("inviteId")) {
			finish();
		} else {
			mInviteId = getIntent().getExtras().getInt("inviteId");
			mMaxInviteCount = getIntent().getExtras().getInt("maxCount");

			// initListView must run before loadData, because loadData calls notifyDataSetChanged
			// on the adapter that initListView creates.
			initFilter();
			initListView();
			LoadIndicator.showLoading(this);
			loadData();
			loadBalance();
		}
	}

	private void initListView() {
		mMaleIcon = getResources().getDrawable(R.drawable.friend_boy);
		mFemaleIcon = getResources().getDrawable(R.drawable.friend_girl);
		mUnknownIcon = getResources().getDrawable(R.drawable.friend_unknown);
		// setCompoundDrawables draws nothing for a drawable without bounds. Each icon therefore
		// gets bounds equal to its bitmap size here, once, rather than in every row.
		Bitmap m = ((BitmapDrawable)mMaleIcon).getBitmap();
		Bitmap f = ((BitmapDrawable)mFemaleIcon).getBitmap();
		Bitmap u = ((BitmapDrawable)mUnknownIcon).getBitmap();
		mMaleIcon.setBounds(0, 0, m.getWidth(), m.getHeight());
		mFemaleIcon.setBounds(0, 0, f.getWidth(), f.getHeight());
		mUnknownIcon.setBounds(0, 0, u.getWidth(), u.getHeight());

		mPullable = (PullToRefreshLayout) findViewById(R.id.refresh_view);
		mListView = (PullableListView) findViewById(R.id.listView);

		// Adapter for the main list. One placeholder row stands in for an empty result. The two
		// view types keep placeholder rows and friend rows in separate recycle pools, so a
		// recycled view always matches its row type.
		mAdapter = new BaseAdapter() {

			private LayoutInflater mInflater = LayoutInflater.from(FriendListActivity.this);
			private static final int ViewType_Friend	= 0;
			private static final int ViewType_Nothing	= 1;
			private static final int ViewType_Count		= 2;

			@SuppressLint("InflateParams") @Override
			public View getView(int i, View v, ViewGroup p) {
				// Inflates only when no recycled view is given. The binding below runs on every
				// call, so each branch must reset anything an earlier friend may have set on the
				// view.
				if (v == null) {
					if (getItemViewType(i) == ViewType_Nothing) {
						v = mInflater.inflate(R.layout.listitem_nothing, null);
						Sketch.set_tv(v, R.id.nothing, "没有符合条件的朋友！");
					} else {
						v = mInflater.inflate(R.layout.listitem_friend_item, null);
					}
				}

				try {
					if (getItemViewType(i) == ViewType_Friend) {
						JSONObject friend = mFriends.get(i).friend;
						Sketch.set_civ(v, R.id.avatar, friend, "avatar");
						Sketch.set_tv(v, R.id.name, friend, "nick");
						Sketch.set_tv(v, R.id.age, friend, "ageDes");

						// Gender M gets a blue tag and the male icon, F gets pink and the female
						// icon, and any other value gets grey and the unknown icon.
						String gender = friend.getString("gender");
						if (gender.equals("M")) {
							((TextView) v.findViewById(R.id.age)).setBackgroundColor(0xff96d8f6);
							((TextView) v.findViewById(R.id.age)).setCompoundDrawables(mMaleIcon, null, null, null);
						} else if (gender.equals("F")) {
							((TextView) v.findViewById(R.id.age)).setBackgroundColor(0xffea68a2);
							((TextView) v.findViewById(R.id.age)).setCompoundDrawables(mFemaleIcon, null, null, null);
						} else {
							((TextView) v.findViewById(R.id.age)).setBackgroundColor(0xffaaaaaa);
							((TextView) v.findViewById(R.id.age)).setCompoundDrawables(mUnknownIcon, null, null, null);
						}

						// At most three skill labels are shown. Slots past the list length are
						// hidden and entries past the third are ignored; for example, two skills
						// show goodat1 and goodat2 and hide goodat3.
						JSONArray goodats = friend.getJSONArray("goodAtList");
						int l = goodats.length();
						Sketch.set_visible(v, R.id.goodat1, l > 0);
						if (l > 0) {
							Sketch.set_tv(v, R.id.goodat1, goodats.getString(0));
						}
						Sketch.set_visible(v, R.id.goodat2, l > 1);
						if (l > 1) {
							Sketch.set_tv(v, R.id.goodat2, goodats.getString(1));
						}
						Sketch.set_visible(v, R.id.goodat3, l > 2);
						if (l > 2) {
							Sketch.set_tv(v, R.id.goodat3, goodats.getString(2));
						}
						Sketch.set_tv(v, R.id.motto, friend, "intro");
						Sketch.set_tv(v, R.id.helped, "已帮助" + friend.getInt("helpCount") + "人");
						Sketch.set_cb(v, R.id.checked, mFriends.get(i).checked);

						// OFFLINE and BUSY friends get a hidden checkbox, a status label and a
						// dark tint on the avatar. Any other status shows the checkbox and clears
						// the tint with 0; the reset is needed because the view may have shown an
						// offline friend before.
						String status = friend.getString("status");
						if (status.equals("OFFLINE")) {
							v.findViewById(R.id.checked).setVisibility(View.INVISIBLE);
							Sketch.set_visible(v, R.id.status, true);
							Sketch.set_tv(v, R.id.status, "离线");
							((ImageView)v.findViewById(R.id.avatar)).setColorFilter(0xaa000000);
						} else if (status.equals("BUSY")) {
							v.findViewById(R.id.checked).setVisibility(View.INVISIBLE);
							Sketch.set_visible(v, R.id.status, true);
							Sketch.set_tv(v, R.id.status, "忙碌");
							((ImageView)v.findViewById(R.id.avatar)).setColorFilter(0xaa000000);
						} else {
							v.findViewById(R.id.checked).setVisibility(View.VISIBLE);
							Sketch.set_visible(v, R.id.status, false);
							((ImageView)v.findViewById(R.id.avatar)).setColorFilter(0);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return v;
			}

			@Override
			public long getItemId(int i) {
				return 0;
			}

			@Override
			public Object getItem(int i) {
				// Returns null past the end of mFriends. That is the placeholder row's case, so
				// the click handler ignores it.
				return mFriends.size() <= i ? null : mFriends.get(i);
			}

			@Override
			public int getCount() {
				// For example, 0 rows while refreshing, 1 placeholder row for 0 friends, and 5
				// rows for 5 friends.
				return mRefreshing ? 0 : (mFriends.size() < 1 ? 1 : mFriends.size());
			}

			@Override
			public int getViewTypeCount() {
				return ViewType_Count;
			}

			@Override
			public int getItemViewType(int position) {
				return mFriends.size() < 1 ? ViewType_Nothing : ViewType_Friend;
			}

		};
		mListView.setAdapter(mAdapter);
		// Hands the refresh layout to the list view. The layout's listener below sends refresh to
		// loadData and load-more to loadMore.
		mListView.setupAutoLoad(mPullable);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// Only ONLINE friends can be toggled. The placeholder row yields null and is
					// ignored.
					FriendItem item = (FriendItem) parent.getAdapter().getItem(position);
					if (item == null ||
						!item.friend.getString("status").equals("ONLINE")) {
						return;
					}
					// Unticking is always allowed, ticking only while fewer than mMaxInviteCount
					// are ticked. With a maximum of 3 and 3 ticked, a fourth tap shows a toast and
					// changes nothing.
					if (item.checked ||
						mCheckedCount < mMaxInviteCount) {
						item.checked = !item.checked;
						// The row's checkbox is set directly because no notifyDataSetChanged
						// follows.
						Sketch.set_cb(view, R.id.checked, item.checked);

						if (item.checked) {
							mCheckedCount++;
						} else {
							mCheckedCount--;
						}
						Sketch.set_tv(FriendListActivity.this, R.id.count, String.valueOf(mCheckedCount));
					} else {
						ToastEx.makeText(FriendListActivity.this, "最多只能邀请三个朋友！", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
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

	/**
	 * Logs in if needed, then stores the user's balance in mBalance. doInvite and the confirmation
	 * dialog read that value.
	 */
	private void loadBalance() {
		LoginActivity.ensureLogin(this, new LoginActivity.OnLoginListener() {
			@Override
			public void onLogin(long userId) {
				Bang.getBalance(userId, new JsonInvoke.OnResultListener() {
					@Override
					public void onOK(JSONObject json) {
						try {
							// The balance stays -1 if this fails, and doInvite asks for it again.
							mBalance = json.getInt("balance");
						} catch (Exception e) {
							e.printStackTrace();
							ToastEx.makeText(FriendListActivity.this, "获取信息失败！", Toast.LENGTH_SHORT).show();
						}
					}
					@Override
					public void onNG(boolean netError, String reason) {
						ToastEx.makeText(FriendListActivity.this, reason, Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
	}

	/**
	 * Restarts the list from page 1 with the current filters and keeps the ticked friends at its
	 * head.
	 */
	private void loadData() {
		// Both list requests need a logged-in user, so without one the screen closes.
		if (!LoginActivity.hasLogin()) {
			ToastEx.makeText(this, "请登录！", Toast.LENGTH_SHORT).show();
			this.finish();
			return;
		}

		// Ticked friends survive a refresh, so a filter change keeps the selection. For example, 2
		// ticked out of 20 leaves mFriends holding those 2 and sets mCheckedCount to 2.
		ArrayList<FriendItem> kept = new ArrayList<FriendItem>();
		for (FriendItem f : mFriends) {
			if (f.checked) {
				kept.add(f);
			}
		}

		// Rebuilt from the kept items on each refresh. A kept item whose uid cannot be read leaves
		// 0 in its slot.
		mChecked=new int[kept.size()];
		for (int i=0;i<kept.size();i++) {
			try {
				mChecked[i]=kept.get(i).friend.getInt("uid");
			}catch (Exception e) { }
		}
		mFriends.clear();
		mFriends.addAll(kept);
		mCheckedCount = mFriends.size();
		// Hides the rows until the reply arrives. The page index is reset so that loadMore's
		// pre-increment asks for page 1.
		mRefreshing = true;
		mAdapter.notifyDataSetChanged();
		mPageIndex = 0;
		loadMore();
	}

	/**
	 * Fetches the next page for the current city and filters and appends its friends to mFriends.
	 */
	private void loadMore() {
		int cityId = ((Application)getApplication()).getCityId();
			// Page numbers start at 1: mPageIndex is advanced before the request and rolled back
			// if the request fails.
			Friend.listFriend(LoginActivity.getUserId_2(), cityId, mGenderFilter, mAgeFilter, mGoodatFilter, ++mPageIndex, new JsonInvoke.OnResultListener() {
			@Override
			public void onOK(JSONObject json) {
				try {
					int maxPage = json.getInt("maxPage");
					// For example, with maxPage 3, loading page 3 turns load-more off, while
					// loading page 2 keeps it on.
					if (maxPage <= mPageIndex) {
						mPullable.setAllowLoadmore(false);
					} else {
						mPullable.setAllowLoadmore(true);
					}
					JSONArray frds = json.getJSONArray("friendList");
					// Skips friends whose uid is in mChecked. Those friends were kept from before
					// the refresh and would otherwise appear twice.
					for (int i = 0; i < frds.length(); i++) {
						boolean found=false;
						int uid=frds.getJSONObject(i).getInt("uid");
						for (int checkedUid : mChecked) {
							if (checkedUid==uid) {
								found=true;
								break;
							}
						}
						if (found) continue;
						mFriends.add(new FriendItem(frds.getJSONObject(i)));
					}
					// The per-day cost comes with every page and replaces the value the
					// confirmation dialog uses.
					mNeedPerOneDay=json.getInt("bbm");
				} catch (Exception e) {
					e.printStackTrace();
				}

				// These calls also run after a parse error, ending whichever of refresh or
				// load-more was in progress and showing the rows again.
				mPullable.loadmoreFinish();
				mPullable.refreshFinish();

				LoadIndicator.hideLoading(FriendListActivity.this);
				mRefreshing = false;
				mAdapter.notifyDataSetChanged();
			}
			@Override
			public void onNG(boolean netError, String reason) {
				ToastEx.makeText(FriendListActivity.this, reason, Toast.LENGTH_SHORT).show();
				// Rolling the page back makes the next load-more ask for the failed page again.
				mPageIndex--;

				LoadIndicator.hideLoading(FriendListActivity.this);
				mPullable.refreshFinish(1);
				mPullable.loadmoreFinish(1);
				mRefreshing = false;
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * One list row: the friend's JSON from the server plus its tick state. The dialog's list holds
	 * the same objects, so unticking there shows here.
	 */
	private class FriendItem {
		boolean checked;
		JSONObject friend;
		FriendItem(JSONObject f) { friend = f; }
	}

	/**
	 * Checks that the balance has arrived and that between 1 and mMaxInviteCount friends are
	 * ticked before opening the confirmation dialog.
	 */
	public void doInvite(View v) {
		// -1 means the balance has not arrived, and the tap asks for it again.
		if (mBalance == -1) {
			loadBalance();
			return;
		}

		int count = 0;
		for (FriendItem f : mFriends) {
			if (f.checked) {
				++count;
			}
		}

		// The dialog gets a new list, so removing a friend there unticks the shared item but
		// leaves mFriends unchanged.
		final ArrayList<FriendItem> friends = new ArrayList<FriendItem>();
		for (FriendItem f : mFriends) {
			if (f.checked) {
				friends.add(f);
			}
		}

		if (count < 1) {
			ToastEx.makeText(FriendListActivity.this, "请至少选择一个朋友！", Toast.LENGTH_SHORT).show();
		} else if (count > mMaxInviteCount) {
			ToastEx.makeText(FriendListActivity.this, "最多只能邀请三个朋友！", Toast.LENGTH_SHORT).show();
		} else {
			confirmInvite(friends);
		}
	}

	/**
	 * Adapter of the dialog's grid. The remove buttons refresh it, and the close button sets it to
	 * null.
	 */
	private BaseAdapter mInvitedAdapter = null;

	@SuppressLint("InflateParams")
	private void confirmInvite(final ArrayList<FriendItem> friends) {
		final View view = LayoutInflater.from(this).inflate(R.layout.dialog_friend_invite, null);
		final Dialog dialog = new Dialog(this, R.style.BottomDialog);
		dialog.setContentView(view);
		dialog.setCancelable(true);

		GridView invited = (GridView) view.findViewById(R.id.invited);
		mInvitedAdapter = new BaseAdapter() {

			LayoutInflater mInflater = LayoutInflater.from(FriendListActivity.this);

			@Override
			public View getView(int i, View v, ViewGroup p) {
				if (v == null) {
					v = mInflater.inflate(R.layout.griditem_invited_item, null);
					// The listener is attached once per inflated cell. It finds its friend through
					// the tag set again on each getView, so a recycled cell acts on the friend it
					// currently shows.
					v.findViewById(R.id.deleteit).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// At least one friend must remain, so the last one cannot be removed.
							if (friends.size() < 2) {
								ToastEx.makeText(FriendListActivity.this, "需要至少邀请一位朋友！", Toast.LENGTH_SHORT).show();
							} else {
								FriendItem item = (FriendItem) v.getTag();
								item.checked = false;
								mAdapter.notifyDataSetChanged();
								friends.remove(item);
								mInvitedAdapter.notifyDataSetChanged();

								// Cost is days times friends times the per-day cost. For example,
								// 2 days, 3 friends and 30 give 180; after one removal it is
								// 2*2*30 = 120.
								int days = Sketch.get_tvi(view, R.id.days, 0);
								int need = days * friends.size() * mNeedPerOneDay;
								String str = "所需帮帮米 <font color=\"#fe9509\">" + need + "</font>";
								((TextView)view.findViewById(R.id.need)).setText(Html.fromHtml(str));

								// The removed friend was counted as ticked, so the main screen's
								// counter also drops by one.
								--mCheckedCount;
								Sketch.set_tv(FriendListActivity.this, R.id.count, String.valueOf(mCheckedCount));
							}
						}
					});
				}
				try {
					FriendItem item = friends.get(i);
					Sketch.set_niv(v, R.id.avatar, item.friend, "avatar");
					Sketch.set_tv(v, R.id.user, item.friend, "nick");
					Sketch.set_tag(v, R.id.deleteit, item);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return v;
			}

			@Override
			public long getItemId(int i) {
				return 0;
			}

			@Override
			public Object getItem(int i) {
				return null;
			}

			@Override
			public int getCount() {
				return friends.size();
			}
		};
		invited.setAdapter(mInvitedAdapter);
		mInvitedAdapter.notifyDataSetChanged();

		view.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Days are read from the field with 0 passed as the fallback, and must be at least
				// 1 before the request is sent.
				int days = Sketch.get_tvi(view, R.id.days, 0);
				if (days < 1) {
					ToastEx.makeText(FriendListActivity.this, "请输入伴游天数！", Toast.LENGTH_SHORT).show();
				} else {
					inviteFriend(dialog, days);
				}
			}
		});

		view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				mInvitedAdapter = null;
			}
		});

		view.findViewById(R.id.subDays).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int days = Sketch.get_tvi(view, R.id.days, 0);
				// Days never drop below 1 through this button; addDays has no upper bound.
				if (days > 1) {
					--days;
					Sketch.set_tv(view, R.id.days, String.valueOf(days));

					int need = days * friends.size() * mNeedPerOneDay;
					String str = "所需帮帮米 <font color=\"#fe9509\">" + need + "</font>";
					((TextView)view.findViewById(R.id.need)).setText(Html.fromHtml(str));
				}
			}
		});

		view.findViewById(R.id.addDays).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int days = Sketch.get_tvi(view, R.id.days, 0);
				++days;
				Sketch.set_tv(view, R.id.days, String.valueOf(days));

				int need = days * friends.size() * mNeedPerOneDay;
				String str = "所需帮帮米 <font color=\"#fe9509\">" + need + "</font>";
				((TextView)view.findViewById(R.id.need)).setText(Html.fromHtml(str));
			}
		});

		view.findViewById(R.id.recharge).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the balance as a string extra. doInvite only opens this dialog after
				// mBalance has left -1.
				Actions.startActivity(FriendListActivity.this, BangRechargeActivity.class, "balance", String.valueOf(mBalance));
			}
		});

		// The first cost shown assumes one day; for example, 2 friends at 30 show 60.
		int need = 1 * friends.size() * mNeedPerOneDay;
		String str = "所需帮帮米 <font color=\"#fe9509\">" + need + "</font>";
		((TextView)view.findViewById(R.id.need)).setText(Html.fromHtml(str));
		Sketch.set_tv(view, R.id.balance, "可用帮帮米 " + mBalance + "， ");
		Sketch.set_tv(view, R.id.needper, "（" + mNeedPerOneDay + "颗/人/天）");

		Window window = dialog.getWindow();
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.x = 0;
		// Setting y to the screen height, with full width and wrapped height, places the dialog
		// along the bottom edge, where its animation style slides it in.
		wl.y = Utility.getScreenHeight(this);
		wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
		wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		window.setWindowAnimations(R.style.DialogBottomAnimate);
		dialog.onWindowAttributesChanged(wl);
		dialog.show();
	}

	private void inviteFriend(final Dialog dialog, final int days) {
		// Uids come from mFriends, not the dialog's list. Friends removed in the dialog were
		// unticked, so both sources yield the same friends.
		int count = 0;
		for (FriendItem f : mFriends) {
			if (f.checked) {
				++count;
			}
		}

		final int[] uidList = new int[count];
		int i = 0;
		for (FriendItem f : mFriends) {
			if (f.checked) {
				try {
					uidList[i++] = f.friend.getInt("uid");
				} catch (JSONException e) {
					e.printStackTrace();
					// A friend without a readable uid stops the invite without any message and
					// leaves the dialog open.
					return;
				}
			}
		}

		LoginActivity.ensureLogin(this, new LoginActivity.OnLoginListener() {
			@Override
			public void onLogin(long userId) {
				int cityId = ((Application)getApplication()).getCityId();
				final Dialog waiting = Utility.showWait(FriendListActivity.this);
				// On success both dialogs close and the uids return to the calling activity in the
				// uidList extra. On failure only the wait dialog closes, so the user can retry
				// from the confirmation dialog, which stays open.
				Friend.invite(userId, cityId, uidList, days, mInviteId, new JsonInvoke.OnResultListener() {

					@Override
					public void onOK(JSONObject json) {
						waiting.dismiss();
						dialog.dismiss();

						Intent intent = new Intent();
						intent.putExtra("uidList", uidList);
						setResult(RESULT_OK, intent);
						finish();
					}

					@Override
					public void onNG(boolean netError, String reason) {
						waiting.dismiss();
						ToastEx.makeText(FriendListActivity.this, reason, Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
	}

	// ----------------------------Filter--------------------------------

	private void initFilter() {
		initSlidingMenu();
	}

	private SlidingMenu mSlidingMenu = null;
	private void initSlidingMenu() {
		mSlidingMenu = new SlidingMenu(this);
		// The menu slides in from the right. TOUCHMODE_NONE means swipes on the content do not
		// open it; doGoHome toggles it instead.
		mSlidingMenu.setMode(SlidingMenu.RIGHT);
		mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		mSlidingMenu.setBehindOffset(0.2f);
		mSlidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		mSlidingMenu.setShadeColor(0x7f000000);

		mSlidingMenu.setMenu(R.layout.menu_friend_list);

		initOptions();
	}

	private BaseAdapter mGenderAdapter = null;
	private BaseAdapter mAgesAdapter = null;
	private BaseAdapter mGoodatAdapter = null;

	@SuppressLint("InflateParams")
	private void initOptions() {
		GridView gender = (GridView)findViewById(R.id.gender);
		mGenderAdapter = new BaseAdapter() {

			private LayoutInflater mInflater = LayoutInflater.from(FriendListActivity.this);

			private final String[] Gender_Name = new String[] {"不限", "男", "女" };

			@Override
			public View getView(int i, View v, ViewGroup p) {
				if (v == null) {
					v = mInflater.inflate(R.layout.griditem_friend_option, null);
				}
				((TextView)v).setText(Gender_Name[i]);

				// Highlights the option that matches mGenderFilter; null highlights the first
				// option.
				if ((mGenderFilter != null && mGenderFilter.equals("M") && i == 1) ||
					(mGenderFilter != null && mGenderFilter.equals("F") && i == 2) ||
					(mGenderFilter == null && i == 0)
				) {
					((TextView)v).setBackgroundResource(R.drawable.selector_bound_ffffff_eeeeee_18b4ed);
				} else {
					((TextView)v).setBackgroundResource(R.drawable.selector_bound_ffffff_eeeeee_e7e7e7);
				}
				return v;
			}

			@Override
			public long getItemId(int i) {
				return 0;
			}

			@Override
			public Object getItem(int i) {
				// Positions 0, 1 and 2 map to null, M and F, the same values the highlight test
				// above compares against.
				switch (i) {
					case 1: return "M";
					case 2: return "F";
					default: return null;
				}
			}

			@Override
			public int getCount() {
				return Gender_Name.length;
			}
		};
		gender.setAdapter(mGenderAdapter);

		gender.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				mGenderFilter = (String) adapterView.getAdapter().getItem(i);
				mGenderAdapter.notifyDataSetChanged();
			}
		});

		GridView ages = (GridView)findViewById(R.id.ages);
		mAgesAdapter = new BaseAdapter() {

			private LayoutInflater mInflater = LayoutInflater.from(FriendListActivity.this);

			@Override
			public View getView(int i, View v, ViewGroup p) {
				if (v == null) {
					v = mInflater.inflate(R.layout.griditem_friend_option, null);
				}
				((TextView)v).setText(mAgesOptions[i]);

				if (mAgesOptionsId[i] == mAgeFilter) {
					((TextView)v).setBackgroundResource(R.drawable.selector_bound_ffffff_eeeeee_18b4ed);
				} else {
					((TextView)v).setBackgroundResource(R.drawable.selector_bound_ffffff_eeeeee_e7e7e7);
				}
				return v;
			}

			@Override
			public long getItemId(int i) {
				return 0;
			}

			@Override
			public Object getItem(int i) {
				return mAgesOptionsId[i];
			}

			@Override
			public int getCount() {
				// The option arrays stay null until listAges answers, so the grid stays empty
				// until then, and also if the request fails.
				return mAgesOptions == null ? 0 : mAgesOptions.length;
			}
		};
		ages.setAdapter(mAgesAdapter);
		ages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				mAgeFilter = (Integer) adapterView.getAdapter().getItem(i);
				mAgesAdapter.notifyDataSetChanged();
			}
		});

		GridView goodat = (GridView)findViewById(R.id.goodat);
		mGoodatAdapter = new BaseAdapter() {

			private LayoutInflater mInflater = LayoutInflater.from(FriendListActivity.this);

			@Override
			public View getView(int i, View v, ViewGroup p) {
				if (v == null) {
					v = mInflater.inflate(R.layout.griditem_friend_option, null);
				}
				((TextView)v).setText(mGoodatOptions[i]);

				if (mGoodatOptionsId[i] == mGoodatFilter) {
					((TextView)v).setBackgroundResource(R.drawable.selector_bound_ffffff_eeeeee_18b4ed);
				} else {
					((TextView)v).setBackgroundResource(R.drawable.selector_bound_ffffff_eeeeee_e7e7e7);
				}
				return v;
			}

			@Override
			public long getItemId(int i) {
				return 0;
			}

			@Override
			public Object getItem(int i) {
				return mGoodatOptionsId[i];
			}

			@Override
			public int getCount() {
				return mGoodatOptions == null ? 0 : mGoodatOptions.length;
			}
		};
		goodat.setAdapter(mGoodatAdapter);
		goodat.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				mGoodatFilter = (Integer) adapterView.getAdapter().getItem(i);
				mGoodatAdapter.notifyDataSetChanged();
			}
		});

		// Both server lists get a first option with id -1, which is the value the filter fields
		// use for no filter; for example, three categories become four options. A failed request
		// leaves its grid empty.
		Common.listAges(new JsonInvoke.OnResultListener() {
			@Override
			public void onOK(JSONObject json) {
				try {
					JSONArray ages = json.getJSONArray("catList");
					mAgesOptions = new String[ages.length() + 1];
					mAgesOptionsId = new int[ages.length() + 1];
					mAgesOptions[0] = "不限";
					mAgesOptionsId[0] = -1;
					for (int i = 0; i < ages.length(); ++i) {
						JSONObject age = ages.getJSONObject(i);
						mAgesOptions[i + 1] = age.getString("catName");
						mAgesOptionsId[i + 1] = age.getInt("catId");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				mAgesAdapter.notifyDataSetChanged();
			}
			@Override
			public void onNG(boolean netError, String reason) {
			}
		});
		Common.listGoodats(new JsonInvoke.OnResultListener() {
			@Override
			public void onOK(JSONObject json) {
				try {
					JSONArray goodats = json.getJSONArray("catList");
					mGoodatOptions = new String[goodats.length() + 1];
					mGoodatOptionsId = new int[goodats.length() + 1];
					mGoodatOptions[0] = "不限";
					mGoodatOptionsId[0] = -1;
					for (int i = 0; i < goodats.length(); ++i) {
						JSONObject goodat = goodats.getJSONObject(i);
						mGoodatOptions[i + 1] = goodat.getString("catName");
						mGoodatOptionsId[i + 1] = goodat.getInt("catId");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				mGoodatAdapter.notifyDataSetChanged();
			}
			@Override
			public void onNG(boolean netError, String reason) {
			}
		});
	}

	public void doCancel(View v) {
		// Closes the menu without refreshing. Any options tapped stay in the filter fields and
		// take effect at the next refresh.
		mSlidingMenu.showContent(true);
	}

	public void doFilter(View v) {
		mSlidingMenu.showContent(true);
		// Refreshes the list so that the chosen filters take effect.
		mPullable.autoRefresh();
	}

	public void doCleanOption(View v) {
		mSlidingMenu.showContent(true);

		// Refreshes only when some filter was set, since clearing no filter would reload the same
		// list.
		if (mGenderFilter != null || mAgeFilter != -1 || mGoodatFilter != -1) {
			mGenderFilter = null;
			mAgeFilter = -1;
			mGoodatFilter = -1;
			mGenderAdapter.notifyDataSetChanged();
			mAgesAdapter.notifyDataSetChanged();
			mGoodatAdapter.notifyDataSetChanged();

			mPullable.autoRefresh();
		}
	}

	private String[] mAgesOptions = null;
	private int[] mAgesOptionsId = null;
	private String[] mGoodatOptions = null;
	private int[] mGoodatOptionsId = null;

	public void doGoBack(View v) {
		onBackPressed();
	}

	public void doGoHome(View v) {
		// Opens or closes the filter menu. Swipes on the content do not open it, so this button
		// does.
		mSlidingMenu.toggle(true);
	}
}
