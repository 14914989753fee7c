/*
 * Lets the user pick a departure site from the list returned by Shuttle.listFromSite, and hands
 * the choice back to the caller through setResult and finish. The parsed sites go to setCities,
 * which sorts them by first letter, fills mAllCities and the letter-to-index map mAlphaIndexer,
 * and builds the main list. The side letter bar reads that map to jump in the list and flash the
 * letter in an overlay window. The search box filters mAllCities into mFilterCity by name or spell
 * and shows a second list while it holds text.
 */
package com.uu163.utourist.mall.shuttle;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valrivio.common.utils.ChineseToSpell;
import com.valrivio.common.utils.LoadIndicator;
import com.valrivio.common.utils.StrUtil;
import com.valrivio.common.utils.Utility;
import com.valrivio.uiparts.listview.LetterListView;
import com.valrivio.uiparts.views.ToastEx;
import com.uu163.utourist.BaseActivity;
import com.uu163.utourist.R;
import com.uu163.utourist.api.JsonInvoke;
import com.uu163.utourist.api.Shuttle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShuttleFromActivity extends BaseActivity {

	/**
	 * Row cache for the main list, kept in each row's tag; the click handler reads the row's city
	 * from it.
	 */
	private class ViewHolder {
		TextView alpha;
		TextView name;

		CityItem city;
	}

	/**
	 * Maps an upper-case first letter to the index of the first city with that letter in
	 * mAllCities; for sorted letters A, A, B it holds A→0 and B→2.
	 */
	private HashMap<String, Integer> mAlphaIndexer = new HashMap<String, Integer>();
	/**
	 * Holds every site, sorted by letter; both the main list and cityFilter read it.
	 */
	private List<CityItem> mAllCities = new ArrayList<CityItem>();
	private BaseAdapter mAdapter = null;
	private ListView mCityListView = null;
	private BaseAdapter mInputFilter = null;
	/**
	 * Holds the cities that match the current search text; cityFilter rebuilds it on every edit.
	 */
	private ArrayList<CityItem> mFilterCity = new ArrayList<CityItem>();
	private TextView mOverlay = null;
	/**
	 * The handler and runnable hide the overlay 500 ms after the last letter change on the side
	 * bar.
	 */
	private Handler mHandler = null;
	private Thread mOverlayThread = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_city_choice);
		setTitle("选择城市", true);
		initData();
		initLetter();
		initOverlay();
		initInput();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The letter overlay is a window of its own, so it is removed with the screen.
		((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(mOverlay);
	}

	/**
	 * On a network error the retry button calls this method again; any other failure shows the
	 * reason and closes the screen.
	 */
	private void initData() {
		LoadIndicator.showLoading(this);
		// 加载数据
		Shuttle.listFromSite(new JsonInvoke.OnResultListener() {

			@Override
			@SuppressLint("DefaultLocale")
			public void onOK(JSONObject result) {
				List<CityItem> cities = new ArrayList<CityItem>();
				try {
					JSONArray array = result.getJSONArray("site");
					for (int i = 0; i < array.length(); i++) {
						JSONObject item = array.getJSONObject(i);
						// parse city item
						CityItem city = new CityItem();
						city.name = item.getString("siteName");
						// Spell is upper-cased here, and a blank spell falls back to the pinyin of
						// the name, so the first letter always comes out upper-case.
						city.spell = item.getString("spell").toUpperCase();
						if (StrUtil.isBlank(city.spell))
							city.spell = ChineseToSpell.toPinYin(city.name)
									.toUpperCase();
						// Takes the first character of spell, so "BEIJING" gives "B"; any
						// exception while parsing skips setCities, prints the trace and still
						// hides the loading indicator.
						city.letter = city.spell.substring(0, 1).toUpperCase();
						cities.add(city);
					}
					setCities(cities);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				LoadIndicator.hideLoading(ShuttleFromActivity.this);
			}

			@Override
			public void onNG(boolean netError, String reason) {
				if (netError) {
					LoadIndicator.showNetError(ShuttleFromActivity.this,
							reason, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									initData();
								}
							});
				} else {
					LoadIndicator.hideLoading(ShuttleFromActivity.this);
					ToastEx.makeText(ShuttleFromActivity.this, reason,
							Toast.LENGTH_LONG).show();
					finish();
				}
			}
		});
	}

	/**
	 * Collections.sort is stable, so cities with the same letter keep the server's order.
	 * Recording the index only when the letter changes stores the first position of each group.
	 */
	private void setCities(List<CityItem> cities) {
		mAllCities = new ArrayList<CityItem>();
		Collections.sort(cities);
		String preivousLetter = "";
		for (CityItem cityItem : cities) {
			if (!cityItem.letter.equals(preivousLetter)) {
				preivousLetter = cityItem.letter;
				mAlphaIndexer.put(preivousLetter, mAllCities.size());
			}
			mAllCities.add(cityItem);
		}

		mCityListView = (ListView) findViewById(R.id.city_list);
		mAdapter = new BaseAdapter() {

			LayoutInflater mInflater = LayoutInflater
					.from(ShuttleFromActivity.this);

			@SuppressLint("InflateParams")
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					ViewHolder vh = new ViewHolder();
					convertView = mInflater.inflate(
							R.layout.listitem_city_item, null);
					vh.alpha = (TextView) convertView.findViewById(R.id.alpha);
					vh.name = (TextView) convertView.findViewById(R.id.name);
					convertView.setTag(vh);
				}
				ViewHolder vh = (ViewHolder) convertView.getTag();
				vh.city = mAllCities.get(position);

				// A letter header shows on the first row and on any row whose letter differs from
				// the row before; for rows A, A, B the headers appear at 0 and 2.
				boolean showAlpha = false;
				if (position == 0)
					showAlpha = true;
				else {
					String lastLetter = mAllCities.get(position - 1).letter;
					if (!lastLetter.equals(vh.city.letter))
						showAlpha = true;
				}

				if (showAlpha) {
					vh.alpha.setVisibility(View.VISIBLE);
					vh.alpha.setText(vh.city.letter);
				} else {
					// Rows are recycled, so a header that was shown earlier must be hidden again
					// here.
					vh.alpha.setVisibility(View.GONE);
				}

				vh.name.setTextColor(0xFF000000);
				vh.name.setText(vh.city.name);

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
				return mAllCities.size();
			}
		};
		mCityListView.setAdapter(mAdapter);
		mCityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The tag is the ViewHolder that getView filled for this row, so its city is the
				// one shown.
				ViewHolder vh = (ViewHolder) view.getTag();
				if (vh != null && vh.city != null) {
					Intent data = new Intent();
					data.putExtra("cityName", vh.city.name);
					data.putExtra("spell", vh.city.spell);
					setResult(RESULT_OK, data);
					finish();
				}
			}
		});
	}

	/**
	 * The result list is shown only while the search box holds text; mShowList tracks the last
	 * state so visibility changes only when the box goes between empty and non-empty.
	 */
	private void initInput() {
		final ListView result = (ListView) findViewById(R.id.search_result);

		final EditText input = (EditText) findViewById(R.id.search_input);
		input.addTextChangedListener(new TextWatcher() {

			boolean mShowList = false;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				boolean show = input.getText().toString().length() > 0;
				if (show != mShowList) {
					mShowList = show;
					if (show)
						result.setVisibility(View.VISIBLE);
					else
						result.setVisibility(View.GONE);
				}
				// While text is present, every edit refilters, including edits that leave the list
				// visible.
				if (mShowList)
					cityFilter(input.getText().toString());
			}
		});

		mInputFilter = new BaseAdapter() {

			LayoutInflater mInflater = LayoutInflater
					.from(ShuttleFromActivity.this);

			@SuppressLint("InflateParams")
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = mInflater.inflate(
							R.layout.listitem_city_item, null);
					// The letter header is hidden once, when the row is inflated; rows recycled
					// inside this list stay hidden.
					convertView.findViewById(R.id.alpha).setVisibility(
							View.GONE);
				}
				String cityName = mFilterCity.get(position).name;

				TextView nameView = (TextView) convertView
						.findViewById(R.id.name);
				nameView.setText(cityName);

				// The tag holds the matched CityItem, which the click handler below reads.
				convertView.setTag(mFilterCity.get(position));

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
				return mFilterCity.size();
			}
		};
		result.setAdapter(mInputFilter);
		result.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				CityItem city = (CityItem) view.getTag();
				Intent data = new Intent();
				// Only cityName is returned from a search pick.
				data.putExtra("cityName", city.name);
				setResult(RESULT_OK, data);
				ShuttleFromActivity.this.finish();
			}
		});
	}

	/**
	 * Letters with no city in mAlphaIndexer are ignored. Otherwise the list jumps, and the pending
	 * hide is removed and posted again, so while the finger slides the overlay stays up until 500
	 * ms after the last change.
	 */
	private void initLetter() {
		LetterListView letter = (LetterListView) findViewById(R.id.letter_list);
		letter.setOnTouchingLetterChangedListener(new LetterListView.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				Integer position = mAlphaIndexer.get(s);
				if (position != null) {
					mCityListView.setSelection(position);
					mOverlay.setText(s);
					mOverlay.setVisibility(View.VISIBLE);
					mHandler.removeCallbacks(mOverlayThread);
					mHandler.postDelayed(mOverlayThread, 500);
				}
			}
		});
	}

	/**
	 * The overlay is added as a separate window that is neither focusable nor touchable, so
	 * touches reach the list underneath; it starts invisible and is 80 dp wide.
	 */
	private void initOverlay() {
		mOverlay = new TextView(this);
		mOverlay.setWidth(Utility.dip2px(this, 80));
		mOverlay.setTextSize(70);
		mOverlay.setTextColor(0xFF3399FF);
		mOverlay.setBackgroundColor(0xFFFFFFFF);
		mOverlay.setGravity(Gravity.CENTER);
		mOverlay.setVisibility(View.INVISIBLE);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		windowManager.addView(mOverlay, lp);

		mHandler = new Handler();
		// This object is only posted to mHandler, so run executes on the thread that created the
		// handler, which is the UI thread in onCreate.
		mOverlayThread = new Thread(new Runnable() {

			@Override
			public void run() {
				mOverlay.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Case-insensitive substring match, on the name first and then on spell; the else-if adds each
	 * city at most once. For example, "bei" matches spell "BEIJING".
	 */
	@SuppressLint("DefaultLocale")
	private void cityFilter(String filter) {
		String s = filter.toLowerCase();
		mFilterCity.clear();
		for (CityItem city : mAllCities) {
			if (city.name != null && city.name.toLowerCase().contains(s))
				mFilterCity.add(city);
			else if (city.spell != null && city.spell.toLowerCase().contains(s))
				mFilterCity.add(city);
		}
		mInputFilter.notifyDataSetChanged();
	}

	/**
	 * Compares only the first letter, so cities that share a letter compare equal and keep their
	 * order when sorted.
	 */
	private class CityItem implements Comparable<CityItem> {

		public String name;
		public String spell;
		public String letter;

		@Override
		public int compareTo(CityItem another) {
			return letter.compareTo(another.letter);
		}
	}
}
