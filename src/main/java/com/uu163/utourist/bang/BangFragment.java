/*
 * Shows a city's products in a grid, with a swipeable ad banner above it; both are fetched from
 * the Bang API for the city id held by the Application. onCreateView inflates the layout, wires
 * the banner arrows and the grid, then requests the first product page and the ads, and a City
 * change in dataChanged repeats those two requests. Fetched pages pile up in mProducts, which the
 * anonymous adapter reads directly. Pull-to-refresh resets the list through loadData, and
 * load-more appends the next page through loadMore. Tapping an item opens DetailActivity with the
 * product id, and tapping an ad opens its click URL.
 */
package com.uu163.utourist.bang;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.Toast;

import com.valrivio.common.sketch.Actions;
import com.valrivio.common.sketch.Sketch;
import com.valrivio.common.utils.AsyncImageLoader;
import com.valrivio.common.utils.LoadIndicator;
import com.valrivio.common.utils.Utility;
import com.valrivio.uiparts.imageview.NetImageBanner;
import com.valrivio.uiparts.pullable.PullToRefreshLayout;
import com.valrivio.uiparts.views.ToastEx;
import com.uu163.utourist.Application;
import com.uu163.utourist.BaseFragment;
import com.uu163.utourist.MainActivity;
import com.uu163.utourist.R;
import com.uu163.utourist.api.Bang;
import com.uu163.utourist.api.JsonInvoke;
import com.uu163.utourist.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BangFragment extends BaseFragment<MainActivity> {

	private View				mFragment			= null;
	/**
	 * Click targets, indexed like the banner items; an entry stays null when that ad had no
	 * clickUrl.
	 */
	private String[]			mAdClickUrl			= null;
	private AsyncImageLoader	mLoader				= new AsyncImageLoader();
	private GridView			mGridView			= null;
	private BaseAdapter			mAdapter			= null;
	private PullToRefreshLayout	mPullable			= null;
	/**
	 * Every product fetched since the last reset, in page order; the adapter's count and items
	 * come straight from this list.
	 */
	private ArrayList<JSONObject> mProducts			= new ArrayList<JSONObject>();
	/**
	 * Number of the last page requested: loadMore raises it before the call and onNG lowers it
	 * again, so a failed page is asked for again next time.
	 */
	private	int					mPageIndex			= 0;
	// Counts the loadData resets; an answer to a request sent before the latest one is dropped.
	private	int					mLoadCount			= 0;
	private NetImageBanner		mBanner				= null;

	@Override
	public void dataChanged(ChangeType type) {
		switch (type) {
		case City:
			// The products and ads both depend on the city id; loadData also raises mLoadCount, so
			// answers still on their way for the old city are dropped.
			loadData();
			initAd();
			break;
		default:
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mFragment = inflater.inflate(R.layout.fragment_bang, container, false);
		initAction();
		initGridView();
		// Hidden again by the first product answer in loadMore, whether it succeeds or fails.
		LoadIndicator.showLoading(mFragment);
		loadData();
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

	/**
	 * Asks for ads sized to the screen width for the current city, fills the banner, sizes
	 * mAdClickUrl to the ad count and shows or hides the banner panel; a failed request changes
	 * nothing.
	 */
	private void initAd() {
		mBanner = (NetImageBanner)mFragment.findViewById(R.id.banner);
		Bang.listAd(Utility.getScreenWidth(mActivity), ((Application)mActivity.getApplication()).getCityId(), new JsonInvoke.OnResultListener() {
			@Override
			public void onOK(JSONObject result) {
				try {
					JSONArray ads = result.getJSONArray("ads");
					if (ads.length() >= 1) {
						// With exactly one ad the next arrow is hidden; with more, the show-item
						// listener below decides its visibility.
						if (ads.length() <= 1)
							Sketch.set_visible(mFragment, R.id.next, false);
						mFragment.findViewById(R.id.banner_panel).setVisibility(View.VISIBLE);
						mAdClickUrl = new String[ads.length()];
						// The banner is emptied before adding, so a city change does not stack the
						// new ads after the old ones.
						mBanner.cleanAll();
						for (int i = 0; i < ads.length(); i ++) {
							JSONObject ad = ads.getJSONObject(i);
							mBanner.addItem(ad.getString("adUrl"), true, mLoader, "");
							if (!ad.isNull("clickUrl"))
								mAdClickUrl[i] = ad.getString("clickUrl");
						}
						mBanner.setOnItemClickListener(new NetImageBanner.OnItemClickListener() {
							@Override
							public void onClick(NetImageBanner banner, int position, Object tag) {
								// The check keeps a tap from reading before the array exists or
								// past its end.
								if (mAdClickUrl != null && position < mAdClickUrl.length) {
									Utils.startActivityForApp(mActivity, mAdClickUrl[position]);
									mActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
								}
							}
						});
						mBanner.updateLayout();
					} else
						// A city without ads hides the banner of the last one.
						mFragment.findViewById(R.id.banner_panel).setVisibility(View.GONE);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			@Override
			public void onNG(boolean netError, String reason) {
			}
		});
		// The first item is shown first, so the previous arrow starts hidden; after that each
		// arrow shows only when an item lies on its side, e.g. position 0 of 3 shows only next,
		// position 2 of 3 shows only previous.
		Sketch.set_visible(mFragment, R.id.previous, false);
		mBanner.setOnShowItemListener(new NetImageBanner.OnShowItemListener() {
			@Override
			public void onShow(NetImageBanner banner, int position) {
				Sketch.set_visible(mFragment, R.id.previous, position > 0);
				Sketch.set_visible(mFragment, R.id.next, position < mAdClickUrl.length - 1);
			}
		});
	}


	private void initGridView() {
		mPullable = (PullToRefreshLayout)mFragment.findViewById(R.id.refresh_view);
		mGridView = (GridView)mFragment.findViewById(R.id.gridView);

		// Rows are recycled through convertView and filled from the product at that position; if
		// one of the read fields is missing, the exception stops the remaining set calls for that
		// row.
		mAdapter = new BaseAdapter() {
			private LayoutInflater mInflater = LayoutInflater.from(mActivity);
			@SuppressLint("InflateParams")
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.griditem_bang_product, null);
				}

				try {
					JSONObject product = mProducts.get(position);
					Sketch.set_niv(convertView, R.id.image, product, "figureUrl");
					Sketch.set_tv(convertView, R.id.name, product, "name");
					Sketch.set_tv(convertView, R.id.need, product.getString("bbm") + "颗");
					Sketch.set_tv(convertView, R.id.remain, "剩余" + product.getString("leftCount") + product.getString("priceUnit"));
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				return convertView;
			}
			@Override
			public long getItemId(int position) {
				// Every id is 0; the click handler finds the product by position instead.
				return 0;
			}
			@Override
			public Object getItem(int position) {
				return mProducts.get(position);
			}
			@Override
			public int getCount() {
				return mProducts.size();
			}
		};
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					JSONObject product = (JSONObject)parent.getAdapter().getItem(position);
					if (product != null) {
						String productId = product.getString("id");
						Actions.startActivity(mActivity, DetailActivity.class, "productId", productId);
						mActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});

		// A pull down starts again from page 1; a pull up appends the next page.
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
	 * Resets paging and clears the list before the request is sent; raising the count turns the
	 * answer to any earlier request into a no-op.
	 */
	private void loadData() {
		mPageIndex = 0;
		mLoadCount ++;
		mProducts.clear();
		loadMore();
	}

	private void loadMore() {
		// The city and the load generation are captured now, so the callback can tell whether it
		// still belongs to the latest reset.
		final int cityId = ((Application)mActivity.getApplication()).getCityId();
		final int loadCount = mLoadCount;
		// The image width asked for is a third of the screen; the pre-increment makes the first
		// call after loadData ask for page 1.
		Bang.listProduct(cityId, Utility.getScreenWidth(mActivity) / 3, ++mPageIndex, new JsonInvoke.OnResultListener() {
			@Override
			public void onOK(JSONObject result) {
				if (loadCount != mLoadCount)
					return;
				try {
					int maxPage = result.getInt("maxPage");
					// Load-more stays on only while pages remain: with maxPage 3 it is switched
					// off after page 3 and kept on after page 2.
					if (maxPage <= mPageIndex)
						mPullable.setAllowLoadmore(false);
					else
						mPullable.setAllowLoadmore(true);

					JSONArray products = result.getJSONArray("list");
					for (int i = 0; i < products.length(); i ++)
						mProducts.add(products.getJSONObject(i));
					mAdapter.notifyDataSetChanged();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// Both finish calls run even when parsing failed, so neither spinner is left
				// running; 0 here and 1 in onNG tell success from failure.
				mPullable.refreshFinish(0);
				mPullable.loadmoreFinish(0);
				LoadIndicator.hideLoading(mFragment);
			}
			@Override
			public void onNG(boolean netError, String reason) {
				if (loadCount != mLoadCount)
					return;
				ToastEx.makeText(mActivity, reason, Toast.LENGTH_SHORT).show();
				// Undoes the increment, so the next load-more asks for the same page again.
				--mPageIndex;
				mPullable.refreshFinish(1);
				mPullable.loadmoreFinish(1);
				LoadIndicator.hideLoading(mFragment);
			}
		});
	}

	/**
	 * The arrow buttons only step the banner; initAd's show-item listener keeps their visibility
	 * in step with the position.
	 */
	private void initAction() {
		mFragment.findViewById(R.id.previous).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mBanner.showPrevious();
			}
		});
		mFragment.findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mBanner.showNext();
			}
		});
	}
}
