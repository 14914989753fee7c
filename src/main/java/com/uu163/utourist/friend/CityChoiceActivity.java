/*
 * Lets the user pick a city from a server-supplied list and hands it back to the caller as an
 * activity result, optionally also storing it on the Application. onCreate starts network
 * location, requests the city list, and wires the side letter bar, a floating letter overlay and a
 * search box. When the list arrives, setCities sorts it, builds the letter-to-row index and
 * installs a list adapter whose first rows are the located city and a hot-city grid. Location may
 * arrive before or after the list: onLocated keeps the name, and initData reruns it once the
 * cities exist. Every pick path (located row, hot grid, alphabetical row, search result) ends in
 * afterChoice.
 */
package com.uu163.utourist.friend;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.LocationClientOption.LocationMode;
import com.valrivio.common.utils.ChineseToSpell;
import com.valrivio.common.utils.LoadIndicator;
import com.valrivio.common.utils.StrUtil;
import com.valrivio.common.utils.Utility;
import com.valrivio.uiparts.listview.LetterListView;
import com.valrivio.uiparts.listview.LetterListView.OnTouchingLetterChangedListener;
import com.valrivio.uiparts.views.ToastEx;
import com.uu163.utourist.Application;
import com.uu163.utourist.BaseActivity;
import com.uu163.utourist.R;
import com.uu163.utourist.api.Common;
import com.uu163.utourist.api.JsonInvoke;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CityChoiceActivity extends BaseActivity {

	/**
	 * One city parsed from the server. Ordering compares only letter, and Collections.sort is
	 * stable, so sorting groups cities by first letter while keeping server order within each
	 * letter.
	 */
	private class CityItem implements Comparable<CityItem> {
		public int 		cityId;
		public String 	cityGuid;
		public String 	name;
		public String 	spell;		// 全拼音
		public String 	letter;		// 首字母
		/**
		 * Holds the server's figureUrl; afterChoice returns it as the "figureUrl" extra and passes
		 * it to Application.setCity.
		 */
		public String 	firgure;
		@Override
		public int compareTo(CityItem another) { return this.letter.compareTo(another.letter); }
	}

	/**
	 * Tag of each main-list row. city is null on the hot-grid row so the list click listener
	 * ignores that row, and it is mLocatedCity on the current-city row.
	 */
	private class ViewHolder {
		CityItem city;
		TextView alpha;
		TextView name;
	}

	private boolean 					mSetApplicationCity = false; // 设置ApplicationCity

	/**
	 * 显示城市名称前的字母，作为各城市分类
	 */
	private HashMap<String, Integer> 	mAlphaIndexer 		= new HashMap<String, Integer>();
	/**
	 * Entry of mAllCities whose name matched the located city. While it is null the adapter has no
	 * current-city row and location callbacks keep trying to match.
	 */
	private CityItem 					mLocatedCity 		= null;
	/**
	 * Starts empty and is only ever replaced by a non-empty list, so it is never null and the
	 * adapter always reserves the hot-grid row.
	 */
	private List<CityItem> 				mHotCities 			= new ArrayList<CityItem>();
	private List<CityItem> 				mAllCities 			= new ArrayList<CityItem>();
	private BaseAdapter 				mAdapter 			= null;
	private ListView 					mCityListView 		= null;
	private LocationClient 				mLocationClient 	= null;
	/**
	 * Raw name from the location service, including any trailing 市 or 县; the current-city row
	 * shows it unchanged.
	 */
	private String 						mLocatedCityName 	= null;
	private BaseAdapter 				mInputFilter 		= null;
	/**
	 * Search results, rebuilt by cityFilter on each text change and read by mInputFilter.
	 */
	private ArrayList<CityItem> 		mFilterCity 		= new ArrayList<CityItem>();
	private TextView 					mOverlay 			= null;
	private Handler 					mHandler 			= null;
	/**
	 * Only posted to mHandler as a Runnable that hides the overlay; its run executes on the thread
	 * that created mHandler.
	 */
	private Thread 						mOverlayThread 		= null;

	/***********************************************************************************************/
	/*                                                                                             */
	/*                     C r e a t e   &   I n i t i a l i z a t i o n                           */
	/*                                                                                             */
	/***********************************************************************************************/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_city_choice);

    	setTitle("选择城市", true);
    	// The mere presence of the extra, whatever its value, makes afterChoice also store the
    	// choice on the Application.
    	if (getIntent().hasExtra("forSetCity"))
    		mSetApplicationCity = true;

		// initOverlay must run before any letter touch, since the letter listener uses mOverlay
		// and mHandler.
		initLocate();
		initData();
		initLetter();
		initOverlay();
		initInput();
	}

	@Override
	protected void onDestroy() {
		// The overlay was added to the window manager and the location client runs until stopped,
		// so both are released with the screen.
		((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(mOverlay);
		mLocationClient.stop();
		super.onDestroy();
	}

	/**
	 * Shows the loading indicator and requests the list. A network error offers a retry that calls
	 * initData again; any other error shows the message and closes the screen.
	 */
	private void initData() {
		LoadIndicator.showLoading(this);
		Common.listCity(new JsonInvoke.OnResultListener() {
			@Override
			public void onOK(JSONObject data) {
				@SuppressLint("DefaultLocale")
				final List<CityItem> cities 	= new ArrayList<CityItem>();
				final List<CityItem> hots 		= new ArrayList<CityItem>();
				try {
					final JSONArray arr = data.getJSONArray("cityList");
					for (int i = 0 ; i < arr.length() ; ++i) {
						final JSONObject obj = arr.getJSONObject(i);
						final CityItem city = new CityItem();
						city.cityId 		= obj.getInt	("id");
						city.cityGuid 		= obj.getString	("guid");
						city.name 			= obj.getString	("name");
						// Kept uppercase; a blank server spelling is replaced by one derived from
						// the name.
						city.spell 			= obj.getString	("spell").toUpperCase();
						if (StrUtil.isBlank(city.spell)) city.spell = ChineseToSpell.toPinYin(city.name).toUpperCase();
						city.firgure 		= obj.getString	("figureUrl");
						// Uppercased so the same letter in either case forms one group for
						// sorting, section headers and the side-bar index.
						city.letter 		= obj.getString	("firstLetter").toUpperCase();
						cities.add(city);
						// A city with a nonzero "hot" flag appears both in the hot grid and in the
						// alphabetical list.
						if (obj.getInt	("hot") != 0) hots.add(city);
					}

					setCities(cities, hots);
					// Covers a location fix that came before the list, when onLocated had no
					// cities to match against.
					if (StrUtil.isNotBlank(mLocatedCityName))
						onLocated(mLocatedCityName);
					LoadIndicator.hideLoading(CityChoiceActivity.this);
				} catch (Exception e) { e.printStackTrace(); }
			}
			@Override
			public void onNG(boolean isNetError, String message) {
				if (isNetError)
					LoadIndicator.showNetError(CityChoiceActivity.this, message, new OnClickListener() {
						@Override
						public void onClick(View v) { initData(); }
					});
				else {
					LoadIndicator.hideLoading(CityChoiceActivity.this);
					ToastEx.makeText(CityChoiceActivity.this, message, Toast.LENGTH_LONG).show();
					finish();
				}
			}
		});
	}

	/**
	 * Returns all five city fields as extras with RESULT_OK and closes the screen.
	 */
	private void afterChoice(CityItem city) {
		if (mSetApplicationCity)
			((Application)getApplication()).setCity(city.cityId
					, city.name
					, city.spell
					, city.firgure);
		Intent data = new Intent();
		data.putExtra("cityName", 	city.name);
		data.putExtra("figureUrl", 	city.firgure);
		data.putExtra("spell", 		city.spell);
		data.putExtra("cityId", 	city.cityId);
		data.putExtra("cityGuid", 	city.cityGuid);
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * Rebuilds mAllCities in sorted order and records the row index of the first city of each
	 * letter. Example: letters B, A, A sort to A, A, B, giving A→0 and B→2.
	 */
	private void setCities(List<CityItem> cities, List<CityItem> hots) {
		mAllCities = new ArrayList<CityItem>();
		// A null or empty hot list keeps the previous mHotCities.
		if (hots != null && hots.size() > 0) mHotCities = hots;

		Collections.sort(cities);
		String preivousLetter = "";
		for (CityItem cityItem: cities) {
			if(!cityItem.letter.equals(preivousLetter)) {
				preivousLetter = cityItem.letter;
				mAlphaIndexer.put(preivousLetter, mAllCities.size());
			}
			mAllCities.add(cityItem);
		}
		mCityListView = (ListView)findViewById(R.id.city_list);
		mCityListView.setAdapter(mAdapter = new BaseAdapter() {
			// Three declared view types keep recycled grid, current and city rows apart, so a
			// convertView always has the layout of its position's type.
			private static final int ViewType_City 		= 0;
			private static final int ViewType_Current 	= 1;
			private static final int ViewType_Grid 		= 2;
			private static final int ViewType_Count 	= 3;
			LayoutInflater mInflater 					= LayoutInflater.from(CityChoiceActivity.this);

			@SuppressLint("InflateParams")
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				ViewHolder vh;
				if (convertView == null) {
					vh = new ViewHolder();
					if (getItemViewType(position) == ViewType_Grid) {
						convertView = mInflater.inflate(R.layout.listitem_city_hot, null);
						vh.alpha = (TextView) convertView.findViewById(R.id.alpha);
					}
					else {
						convertView = mInflater.inflate(R.layout.listitem_city_item, null);
						vh.alpha = (TextView) convertView.findViewById(R.id.alpha);
						vh.name = (TextView) convertView.findViewById(R.id.name);
					}
					convertView.setTag(vh);
				}
				// The inner grid adapter reads mHotCities directly, and a tap on a grid cell
				// chooses that city itself rather than going through the outer list listener.
				if (getItemViewType(position) == ViewType_Grid) {
					GridView gv = (GridView) convertView.findViewById(R.id.hots);
					gv.setAdapter(new BaseAdapter() {
						LayoutInflater mInflater = LayoutInflater.from(CityChoiceActivity.this);
						@SuppressLint("InflateParams")
						@Override
						public View getView(int position, View convertView, ViewGroup parent) {
							if (convertView == null)
								convertView = mInflater.inflate(R.layout.griditem_hot_city, null);

							CityItem city = mHotCities.get(position);
							TextView name = (TextView)convertView.findViewById(R.id.name);
							name.setText(city.name);
							return convertView;
						}
						@Override public long getItemId(int position) 		{ return 0; }
						@Override public Object getItem(int position) 		{ return mHotCities.get(position); }
						@Override public int getCount() 					{ return mHotCities.size(); }
					});
					gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							CityItem city = (CityItem)parent.getAdapter().getItem(position);
							afterChoice(city);
						}
					});
					vh = (ViewHolder)convertView.getTag();
					// Null so a tap on the row outside the grid cells does nothing.
					vh.city = null;
					vh.alpha.setVisibility(View.VISIBLE);
					vh.alpha.setText("热门城市");
				} else if (getItemViewType(position) == ViewType_Current) {
					// The current-city row uses the city-item layout with a highlight colour and
					// shows the raw located name.
					ViewHolder vh1 = (ViewHolder) convertView.getTag();
					vh1.city = mLocatedCity;
					vh1.alpha.setVisibility(View.VISIBLE);
					vh1.alpha.setText("当前城市");
					vh1.name.setText(mLocatedCityName);
					vh1.name.setTextColor(0xff18b4ed); // 24, 180, 237
				} else {
					// Skips the prefix rows. Example: with both a located city and the hot row,
					// prefixCount is 2, so position 5 shows mAllCities index 3.
					int i = position-prefixCount();
					ViewHolder vh1 = (ViewHolder) convertView.getTag();
					vh1.city = mAllCities.get(i);
					boolean showAlpha = false;
					// A letter header appears on the first city and wherever the letter differs
					// from the previous city's; otherwise it is hidden, since a recycled row may
					// still show one.
					if (i == 0) showAlpha = true;
					else if (!mAllCities.get(i-1).letter.equals(vh1.city.letter))
						showAlpha = true;

					if (showAlpha) {
						vh1.alpha.setVisibility(View.VISIBLE);
						vh1.alpha.setText(vh1.city.letter);
					} else vh1.alpha.setVisibility(View.GONE);
					vh1.name.setTextColor(0xff000000);
					vh1.name.setText(vh1.city.name);
				}
				return convertView;
			}

			@Override public long getItemId(int position) { return 0; }

			@Override public Object getItem(int position) { return null; }

			// Example: 30 cities with a located city and the hot row gives 32 rows.
			@Override public int getCount() {
				int size = mAllCities.size();
				if (mLocatedCity != null) size++;
				if (mHotCities != null) size++;
				return size;
			}

			@Override public int getViewTypeCount() { return ViewType_Count; }

			@Override
			public int getItemViewType(int position) {
				if (mHotCities != null && ((position == 0 && mLocatedCity == null)
						|| (position == 1 && mLocatedCity != null)))
					return ViewType_Grid;
				else if (mLocatedCity != null && position == 0) return ViewType_Current;
				else return ViewType_City;
			}

			private int prefixCount() {
				int size = 0;
				if (mLocatedCity != null) size++;
				if (mHotCities != null) size++;
				return size;
			}
		});
		mCityListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Reads the tag set in getView; the hot-grid row's tag has a null city and is
				// ignored.
				ViewHolder vh = (ViewHolder)view.getTag();
				if (vh != null && vh.city != null)
					afterChoice(vh.city);
			}
		});
	}

	/**
	 * Registers the listener, applies options and starts the client. A nonzero result from
	 * requestLocation is only logged.
	 */
	private void initLocate() {
		mLocationClient = new LocationClient(this);
		mLocationClient.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				if (location != null) {
					// After a match, later fixes are ignored; until then, each fix with a
					// non-empty city name retries the match.
					if (mLocatedCity == null) {
						String city = location.getCity();
						if (city != null && city.length() >= 1)
							CityChoiceActivity.this.onLocated(city);
					}
				}
			}
		});
		setLocationOption();
		mLocationClient.start();
		if (mLocationClient.isStarted()) {
			int ret = mLocationClient.requestLocation();
			if (ret != 0) Log.e("uu163", "Request location failed: " + ret);
		}
	}

	/**
	 * A name ending in 市 or 县 loses that last character, then is compared for exact equality with
	 * each city name. With no match, mLocatedCity stays null but the raw name is kept for the
	 * retry after the list loads.
	 */
	private void onLocated(String city) {
		mLocatedCityName = city;
		char e = city.charAt(city.length()-1);
		if (e == '市' || e == '县')
			city = city.substring(0, city.length()-1);
		for (CityItem item: mAllCities) {
			if (!item.name.equals(city)) continue;
			mLocatedCity = item;
			// mAdapter is null until the list has loaded; notifying adds the current-city row and
			// shifts the rest down by one.
			if (mAdapter != null) mAdapter.notifyDataSetChanged();
			break;
		}
	}

	/**
	 *
	 * 设置位置查询条件
	 *
	 */
	private void setLocationOption() {
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(false); // 设置是否打开GPS
		option.setIsNeedAddress(true); // 返回的定位结果包含地址信息
		option.setLocationMode(LocationMode.Battery_Saving); // 仅Network定位
		mLocationClient.setLocOption(option);
	}

	/**
	 * The result list is shown or hidden only when the text switches between empty and non-empty,
	 * and the filter reruns on every change while text is present.
	 */
	private void initInput() {
		final ListView 	result = (ListView)findViewById(R.id.search_result);
		final EditText 	input = (EditText) findViewById(R.id.search_input);
		input.addTextChangedListener(new TextWatcher() {
			// Last visibility applied to the result list, so setVisibility is called only on a
			// change.
			boolean mShowList = false;
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				boolean curShow = (input.getText().toString().length() > 0);
				if (curShow != mShowList) {
					mShowList = curShow;
					 if (curShow) result.setVisibility(View.VISIBLE);
					 else result.setVisibility(View.GONE);
				}
				if (mShowList) cityFilter(input.getText().toString());
			}
		});
		mInputFilter = new BaseAdapter() {
			LayoutInflater mInflater = LayoutInflater.from(CityChoiceActivity.this);

			@SuppressLint("InflateParams")
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.listitem_city_item, null);
					convertView.findViewById(R.id.alpha).setVisibility(View.GONE);
				}
				String cityName = mFilterCity.get(position).name;
				TextView name = (TextView) convertView.findViewById(R.id.name);
				name.setText(cityName);
				// The click listener reads the city from this tag, because getItem returns null.
				convertView.setTag(mFilterCity.get(position));
				return convertView;
			}
			@Override public long getItemId(int position) 		{ return 0; }
			@Override public Object getItem(int position) 		{ return null; }
			@Override public int getCount() 					{ return mFilterCity.size(); }
		};
		result.setAdapter(mInputFilter);
		result.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final CityItem city = (CityItem)view.getTag();
				afterChoice(city);
			}
		});
	}

	/**
	 * Maps a touched letter to the first row of that letter; letters with no cities are not in the
	 * index and are ignored.
	 */
	private void initLetter() {
		LetterListView letter = (LetterListView)findViewById(R.id.letter_list);
		letter.setOnTouchingLetterChangedListener(new OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				// Example: letter B indexed at 2, with both prefix rows present, selects list row
				// 4.
				final Integer pos = mAlphaIndexer.get(s);
				if (pos != null) {
					// The city rows come after the located-city and hot rows.
					mCityListView.setSelection(pos.intValue() + mAdapter.getCount() - mAllCities.size());
					mOverlay.setText(s);
					mOverlay.setVisibility(View.VISIBLE);
					// Cancelling the pending hide first means the overlay disappears 500 ms after
					// the last letter change, not after the first.
					mHandler.removeCallbacks(mOverlayThread);
					mHandler.postDelayed(mOverlayThread, 500);
				}
			}
		});
	}

	/**
	 * Adds the overlay as its own window, not focusable and not touchable so touches pass to the
	 * screen beneath. It starts invisible and is removed in onDestroy.
	 */
	private void initOverlay() {
		mOverlay = new TextView(this);
		mOverlay.setWidth(Utility.dip2px(this, 80.0f));
		mOverlay.setTextSize(70.0f);
		mOverlay.setTextColor(0xff3399ff); // 51, 153, 255
		mOverlay.setBackgroundColor(0xffffffff);
		mOverlay.setGravity(Gravity.CENTER);
		mOverlay.setVisibility(View.INVISIBLE);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		wm.addView(mOverlay, lp);
		// Created on the main thread, so the hide Runnable runs there and may change the view.
		mHandler = new Handler();
		mOverlayThread = new Thread(new Runnable() {
			@Override public void run() { mOverlay.setVisibility(View.GONE); }
		});
	}

	@SuppressLint("DefaultLocale")
	private void cityFilter(String filter) {
		filter = filter.toLowerCase();
		mFilterCity.clear();
		for (CityItem city: mAllCities) {
			if (city.name != null && city.name.toLowerCase().contains(filter))
				mFilterCity.add(city);
			if (city.spell != null && city.spell.toLowerCase().contains(filter))
				mFilterCity.add(city);
		}

		mInputFilter.notifyDataSetChanged();
	}
}
