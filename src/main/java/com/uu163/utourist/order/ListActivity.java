/*
 * Shows the logged-in user's orders as a paged list. The user can pull down to refresh and pull up
 * to load further pages. loadData resets the page counter and the shared mOrders list, then
 * loadMore fetches the next page through Order.listOrder, appends its orders and refreshes the
 * adapter. If no user id is known yet, loadMore first waits for login and then calls itself again.
 * Each order row renders the order's subOrderList through its own ProductAdapter, and a successful
 * return from DetailActivity reloads from page one.
 */
package com.uu163.utourist.order;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valrivio.common.sketch.Sketch;
import com.valrivio.common.utils.LoadIndicator;
import com.valrivio.uiparts.pullable.PullToRefreshLayout;
import com.valrivio.uiparts.pullable.PullableListView;
import com.valrivio.uiparts.views.ToastEx;
import com.uu163.utourist.BaseActivity;
import com.uu163.utourist.R;
import com.uu163.utourist.api.JsonInvoke;
import com.uu163.utourist.api.Order;
import com.uu163.utourist.user.LoginActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListActivity extends BaseActivity {

	private BaseAdapter mAdapter = null;
	/**
	 * Orders from every page loaded since the last reset, in arrival order; the outer adapter
	 * reads rows straight from this list.
	 */
	private ArrayList<JSONObject> mOrders = new ArrayList<JSONObject>();
	private PullToRefreshLayout mPullable = null;
	/**
	 * Zero means no user id has been obtained yet; while it stays zero, loadMore asks for login
	 * before sending any request.
	 */
	private long mUserId = 0;
	/**
	 * Number of the last page requested; it is raised before each request and lowered when one
	 * fails, so the first request asks for page 1.
	 */
	private int mPageIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_list);
		setTitle("我的订单");

		initListView();
		// The loading indicator is shown only for the first load; both result callbacks of
		// loadMore hide it.
		LoadIndicator.showLoading(this);
		loadData();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 100 matches the one used when a row tap opens DetailActivity.
		if (requestCode == 100 && resultCode == RESULT_OK) {
			// refresh orders;
			loadData();
		}
	}

	private void initListView() {
		mPullable = (PullToRefreshLayout) findViewById(R.id.refresh_view);
		PullableListView list = (PullableListView) findViewById(R.id.listView);

		// Add adapter
		mAdapter = new BaseAdapter() {
			private static final int ViewType_Order = 1;
			private static final int ViewType_Nothing = 0;
			private static final int ViewType_Count = 2;
			LayoutInflater mInlater = LayoutInflater.from(ListActivity.this);

			@Override
			@SuppressLint("InflateParams")
			public View getView(int position, View convertView, ViewGroup parent) {
				int viewType = getItemViewType(position);
				if (viewType == ViewType_Nothing) {
					if (convertView == null) {
						// The hint text is set only when the view is first inflated, since a
						// recycled hint view already carries it.
						convertView = mInlater.inflate(R.layout.listitem_nothing, null);
						Sketch.set_tv(convertView, R.id.nothing, "你还没有订单，快去逛逛吧！");
					}
				} else { // ViewType_Order
					if (convertView == null) {
						convertView = mInlater.inflate(R.layout.listitem_order_item, null);
						// Each order row gets its own ViewHolder and ProductAdapter, kept as the
						// view's tag, so a recycled row is rebound by swapping the holder's data
						// rather than building a new nested adapter.
						ViewHolder vh = new ViewHolder();
						vh.mAdapter = new ProductAdapter(vh, mInlater);
						((ListView) convertView.findViewById(R.id.products)).setAdapter(vh.mAdapter);
						// Keeping focus off the nested list lets taps on the row reach the outer
						// list's item click listener.
						convertView.findViewById(R.id.products).setFocusable(false);

						vh.date = (TextView) convertView.findViewById(R.id.date);
						vh.status = (TextView) convertView.findViewById(R.id.status);
						vh.totalPrice = (TextView) convertView.findViewById(R.id.totalPrice);
						convertView.setTag(vh);
					}
					try {
						JSONObject order = mOrders.get(position);
						ViewHolder vh = (ViewHolder) convertView.getTag();
						Sketch.set_tv(vh.date, order.getString("ordTime"));
						Sketch.set_tv(vh.status, order.getString("statusName"));
						// Order type "O" shows totalFee as a whole number followed by 颗; every
						// other type shows the raw string after a yuan sign.
						if (order.getString("ordType").equalsIgnoreCase("O")) {
							// "O" orders are priced in 颗
							Sketch.set_tv(vh.totalPrice, order.getInt("totalFee") + "颗");
						} else {
							Sketch.set_tv(vh.totalPrice, "￥" + order.getString("totalFee"));
						}
						// The holder's date is cleared when date1 is absent or null, so a recycled
						// row does not keep the previous order's date.
						if(order.has("date1") && !order.isNull("date1"))
							vh.mDate = order.getString("date1");
						else
							vh.mDate = null;
						// Swapping in this order's subOrderList and notifying the nested adapter
						// redraws its product rows; if a key is missing, the exception is printed
						// and the row keeps whatever it showed before.
						vh.mProducts = order.getJSONArray("subOrderList");
						vh.mAdapter.notifyDataSetChanged();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				return convertView;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public Object getItem(int position) {
				// Returns null for the single placeholder row shown when no orders are loaded.
				return position < mOrders.size() ? mOrders.get(position) : null;
			}

			@Override
			public int getCount() {
				// For example, 0 orders gives a count of 1 (the hint row) and 7 orders gives 7.
				return mOrders.size() >= 1 ? mOrders.size() : 1;
			}

			@Override
			public int getViewTypeCount() {
				return ViewType_Count;
			}

			@Override
			public int getItemViewType(int position) {
				// The type depends only on whether any orders are loaded, never on the position.
				return mOrders.size() < 1 ? ViewType_Nothing : ViewType_Order;
			}
		};
		list.setAdapter(mAdapter);

		// Add autoload more
		list.setupAutoLoad(mPullable);

		// Add click listener
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// The item is the order JSON taken from mOrders; its ordNo and ordType are
					// passed to the detail screen.
					JSONObject order = (JSONObject) parent.getAdapter().getItem(position);
					Intent intent = new Intent(ListActivity.this, DetailActivity.class);
					intent.putExtra("orderNo", order.getString("ordNo"));
					intent.putExtra("orderType", order.getString("ordType"));
					startActivityForResult(intent, 100);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});

		// Add pull down to refresh and pull up to load more.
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

	private void loadData() {
		// Resetting to 0 makes the following loadMore request page 1; clearing and notifying first
		// empties the screen until the response arrives.
		mPageIndex = 0;
		mOrders.clear();
		mAdapter.notifyDataSetChanged();
		loadMore();
	}

	private void loadMore() {
		// Without a user id the request is deferred: the ensureLogin callback stores the id and
		// re-enters loadMore, which then passes this check.
		if (mUserId == 0) {
			LoginActivity.ensureLogin(this, new LoginActivity.OnLoginListener() {
				@Override
				public void onLogin(long userId) {
					mUserId = userId;
					loadMore();
				}
			});
			return;
		}

		// The counter is raised before the call, so with mPageIndex at 2 this requests page 3.
		Order.listOrder(mUserId, ++mPageIndex, new JsonInvoke.OnResultListener() {
			@Override
			public void onOK(JSONObject result) {
				try {
					int maxPage = result.getInt("maxPage");
					// Loading more stays allowed only while pages remain: with maxPage 3,
					// receiving page 3 turns it off and receiving page 2 leaves it on.
					if (maxPage <= mPageIndex) {
						mPullable.setAllowLoadmore(false);
					} else {
						mPullable.setAllowLoadmore(true);
					}
					JSONArray orders = result.getJSONArray("orders");
					for (int i = 0; i < orders.length(); ++i)
						mOrders.add(orders.getJSONObject(i));
					mAdapter.notifyDataSetChanged();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// Both finish calls run whether or not parsing succeeded, because the same handler
				// serves pull-down refresh and pull-up loading; this path passes 0 and onNG passes
				// 1.
				mPullable.refreshFinish(0);
				mPullable.loadmoreFinish(0);
				LoadIndicator.hideLoading(ListActivity.this);
			}

			@Override
			public void onNG(boolean netError, String reason) {
				ToastEx.makeText(ListActivity.this, reason, Toast.LENGTH_SHORT).show();
				// Undoing the increment makes the next loadMore retry the same page number.
				--mPageIndex;
				mPullable.refreshFinish(1);
				mPullable.loadmoreFinish(1);
				LoadIndicator.hideLoading(ListActivity.this);
			}
		});
	}

	/**
	 * Per-row state for an order: its own nested adapter, plus the data that adapter reads (mDate
	 * and mProducts), which the outer getView fills in.
	 */
	class ViewHolder {
		BaseAdapter mAdapter = null;
		String mDate = null;
		JSONArray mProducts = null;
		TextView date = null;
		TextView status = null;
		TextView totalPrice = null;
	}

	/**
	 * Renders the products of the one order held by its ViewHolder, reading the holder's fields at
	 * draw time, so changing them and calling notifyDataSetChanged is enough to rebind.
	 */
	class ProductAdapter extends BaseAdapter {
		private ViewHolder mHoder = null;
		private LayoutInflater mInflater = null;

		ProductAdapter(ViewHolder vh, LayoutInflater inflater) {
			mHoder = vh;
			mInflater = inflater;
		}

		@Override
		@SuppressLint("InflateParams")
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.listitem_order_product_item, null);
			}
			try {
				JSONObject product = mHoder.mProducts.getJSONObject(position);
				Sketch.set_tv(convertView, R.id.name, product, "title");
				// Type "O" prices are shown as a whole count of 颗, and others as yuan with two
				// decimals, for example 12.5 as ￥12.50.
				if (product.getString("ordType").equalsIgnoreCase("O")) {
					// "O" products are priced in 颗
					Sketch.set_tv(convertView, R.id.price, product.getInt("price1") + "颗");
				} else {
					Sketch.set_tv(convertView, R.id.price, String.format("￥%.2f", product.getDouble("price1")));
				}
				Sketch.set_tv(convertView, R.id.count, "x" + product.getInt("count1"));
				// Every product row of an order shows the order's date1 as its use time; the date
				// view is hidden when that date is null or empty.
				if (mHoder.mDate != null && mHoder.mDate.length() > 0) {
					Sketch.set_tv(convertView, R.id.date, "使用时间：" + mHoder.mDate);
					Sketch.set_visible(convertView, R.id.date, true);
				} else {
					Sketch.set_visible(convertView, R.id.date, false);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return convertView;
		}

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
			// Reports zero rows until the outer getView has assigned a product array to the
			// holder.
			return mHoder.mProducts == null ? 0 : mHoder.mProducts.length();
		}
	}
}
