/*
 * Lets the user pick one city from the site list the server returns for the fromCity extra, and
 * hands it back to the caller as the activity result. onCreate starts an asynchronous request, and
 * its reply fills a list sorted by first letter, a letter-to-row index and an optional hot-city
 * grid row. A side letter bar jumps the list through that index and flashes the letter in a
 * floating overlay window. A search box shows a second list, filtered by name or spelling. Every
 * pick sets RESULT_OK with a cityName extra and finishes the screen.
 */
package com.uu163.utourist.mall.shuttle;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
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

public class ShuttleToActivity extends BaseActivity {

	/**
	 * Maps each first letter to the index of its first city in mAllCities; setCities fills it and
	 * the letter bar reads it.
	 */
	private HashMap<String, Integer> mAlphaIndexer = new HashMap<String, Integer>();
	/**
	 * Stays null when the reply marks no city as hot, and while it is null the main list has no
	 * grid row.
	 */
	private List<CityItem> mHotCities = null;
	/**
	 * All cities sorted by letter; setCities replaces it as a whole, and cityFilter searches it.
	 */
	private List<CityItem> mAllCities = new ArrayList<CityItem>();
	private BaseAdapter mAdapter = null;
	private ListView mCityListView = null;
	private BaseAdapter mInputFilter = null;
	/**
	 * Holds the current search matches, cleared and refilled on each text change.
	 */
	private ArrayList<CityItem> mFilterCity = new ArrayList<CityItem>();
	private TextView mOverlay = null;
	private Handler mHandler = null;
	/**
	 * Used only as a Runnable posted to mHandler, so its run hides the overlay on the main thread;
	 * it is never started as a thread.
	 */
	private Thread mOverlayThread = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_city_choice);
		setTitle("选择城市", true);

		try{
			// With no extras, getExtras returns null, so this line throws into the catch below,
			// which closes the screen.
			String from = getIntent().getExtras().getString("fromCity");
			// The request is asynchronous, so the list and the letter index stay empty until its
			// reply arrives; the later init steps only wire up views and listeners.
			initData(from);
			initLetter();
			initOverlay();
			initInput();
		}catch(Exception ex){
			ex.printStackTrace();
			this.finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The letter overlay is a window of its own, so it is removed with the screen; without
		// the extras it was never added.
		if(mOverlay != null)
			((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(mOverlay);
	}
	
	private void initData(final String from){
		LoadIndicator.showLoading(this);
		Shuttle.listToSite(from, new JsonInvoke.OnResultListener(){

			@SuppressLint("DefaultLocale")
			@Override
			public void onOK(JSONObject result) {
				List<CityItem> cities = new ArrayList<CityItem>();
				List<CityItem> hots   = new ArrayList<CityItem>();
				try{
					JSONArray array = result.getJSONArray("site");
					for(int i=0;i<array.length();i++){
						JSONObject item = array.getJSONObject(i);
						CityItem city = new CityItem();
						city.name = item.getString("siteName");
						// The server spelling is upper-cased; when it is blank, the pinyin of the
						// name is used instead.
						city.spell = item.getString("spell").toUpperCase();
						if(StrUtil.isBlank(city.spell)) city.spell = ChineseToSpell.toPinYin(city.name).toUpperCase();
						// This single letter drives the sort order, the group headers and the keys
						// of mAlphaIndexer.
						city.letter = city.spell.substring(0, 1).toUpperCase();
						cities.add(city);
						if(item.getBoolean("hot")) hots.add(city);
					}
					// A missing key or a bad value anywhere aborts the whole parse, so setCities
					// is skipped and the list stays empty; the loading indicator is still hidden
					// below.
					setCities(cities,hots);
				}catch(Exception ex){
					ex.printStackTrace();
				}
				LoadIndicator.hideLoading(ShuttleToActivity.this);
			}

			@Override
			public void onNG(boolean netError, String reason) {
				// On failure the reason is shown and the screen closes without setting a result.
				ToastEx.makeText(ShuttleToActivity.this, reason, Toast.LENGTH_LONG).show();
				ShuttleToActivity.this.finish();
			}});
	}
	
	private void setCities(List<CityItem> cities, List<CityItem> hots){
		mAllCities = new ArrayList<CityItem>();
		// An empty hot list leaves mHotCities as it was, which is null on the first load.
		if(hots!=null&&hots.size()>0) mHotCities = hots;
		// CityItem compares by letter only, and Collections.sort is stable, so cities that share a
		// letter keep the order of the reply.
		Collections.sort(cities);
		String preivousLetter = "";
		for(CityItem cityItem : cities){
			// Only the first city of each letter is recorded; for example, letters A, A, B give
			// A→0 and B→2.
			if(!cityItem.letter.equals(preivousLetter)){
				preivousLetter = cityItem.letter;
				mAlphaIndexer.put(preivousLetter, mAllCities.size());
			}
			mAllCities.add(cityItem);
		}
		
		mCityListView = (ListView)findViewById(R.id.city_list);
		mAdapter = new BaseAdapter() {
			// Row 0 is the hot-city grid when mHotCities exists; every other row is a single city.
			private final static int ViewType_City = 0;
			private final static int ViewType_Grid = 1;
			private final static int ViewType_Count= 2;
			
			LayoutInflater mInflater = LayoutInflater.from(ShuttleToActivity.this);
			
			@SuppressLint("InflateParams")
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if(convertView==null){
					ViewHolder vh = new ViewHolder();
					if(getItemViewType(position) == ViewType_Grid) {
						convertView = mInflater.inflate(R.layout.listitem_city_hot, null);
						vh.alpha = (TextView)convertView.findViewById(R.id.alpha);
					}else{
						convertView = mInflater.inflate(R.layout.listitem_city_item, null);
						vh.alpha = (TextView)convertView.findViewById(R.id.alpha);
						vh.name = (TextView)convertView.findViewById(R.id.name);
					}
					convertView.setTag(vh);
				}
				// The grid gets a new adapter each time this row is bound, and that adapter reads
				// mHotCities directly.
				if(getItemViewType(position)==ViewType_Grid){
					GridView gv = (GridView)convertView.findViewById(R.id.hots);
					gv.setAdapter(new BaseAdapter(){
						LayoutInflater mInflater = LayoutInflater.from(ShuttleToActivity.this);
						
						@Override
						public int getCount() {
							return mHotCities.size();
						}

						@Override
						public Object getItem(int position) {
							return mHotCities.get(position);
						}

						@Override
						public long getItemId(int position) {
							return 0;
						}

						@Override
						public View getView(int position, View convertView,
								ViewGroup parent) {
							if(convertView==null){
								convertView = mInflater.inflate(R.layout.griditem_hot_city, null);
							}
							CityItem city = mHotCities.get(position);
							((TextView)convertView.findViewById(R.id.name)).setText(city.name);
							return convertView;
						}} );
					// A grid tap returns the city name and its spelling, like a tap on a plain
					// city row.
					gv.setOnItemClickListener(new OnItemClickListener(){
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							CityItem city = (CityItem)parent.getAdapter().getItem(position);
							Intent data = new Intent();
							data.putExtra("cityName", city.name);
							data.putExtra("spell", city.spell);
							setResult(RESULT_OK,data);
							ShuttleToActivity.this.finish();
						}});
					ViewHolder vh = (ViewHolder)convertView.getTag();
					// A null city makes the outer list's click listener ignore taps that land on
					// the grid row itself.
					vh.city = null;
					vh.alpha.setVisibility(View.VISIBLE);
					vh.alpha.setText("热门城市");
				}else{
					// Removes the grid row from the position; with hot cities, position 1 maps to
					// city 0.
					int i = position - prefixCount();
					ViewHolder vh = (ViewHolder)convertView.getTag();
					vh.city = mAllCities.get(i);
					
					boolean showAlpha = false;
					// A letter header is shown only on the first city of each letter group; the
					// city before it is compared to decide this.
					if(i==0) {
						showAlpha = true;
					}else{
						if(!mAllCities.get(i-1).letter.equals(vh.city.letter)) {
							showAlpha = true;
						}
					}
					if(showAlpha){
						vh.alpha.setVisibility(View.VISIBLE);
						vh.alpha.setText(vh.city.letter);
					}else{
						vh.alpha.setVisibility(View.GONE);
					}
					vh.name.setTextColor(Color.BLACK);
					vh.name.setText(vh.city.name);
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
				// One extra row is counted for the hot-city grid when it exists.
				int size = mAllCities.size();
				if(mHotCities!=null) size++;
				return size;
			}
			
			@Override
			public int getViewTypeCount() {
				return ViewType_Count;
			}
			
			@Override
			public int getItemViewType(int position) {
				if(mHotCities!=null && position==0) return ViewType_Grid;
				return ViewType_City;
			}
			
			private int prefixCount(){
				int size = 0;
				if(mHotCities!=null) size++;
				return size;
			}
		};
		mCityListView.setAdapter(mAdapter);
		mCityListView.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// Only city rows carry a city in their holder, so this check lets taps on the grid
				// row and untagged views pass without effect.
				ViewHolder vh = (ViewHolder)view.getTag();
				if((vh != null)&&(vh.city != null)){
					Intent data = new Intent();
					data.putExtra("cityName", vh.city.name);
					data.putExtra("spell", vh.city.spell);
					setResult(RESULT_OK,data);
					ShuttleToActivity.this.finish();
				}
			}} );
	}
	
	private void initInput(){
		final ListView result = (ListView)findViewById(R.id.search_result);
		final EditText input = (EditText)findViewById(R.id.search_input);
		input.addTextChangedListener(new TextWatcher(){
			boolean mShowList = false;
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The result list is shown or hidden only when the text switches between empty and
				// non-empty, not on every keystroke.
				boolean show = (input.getText().toString().length()>0);
				if(show!=mShowList){
					mShowList = show;
					if(show) result.setVisibility(View.VISIBLE);
					else result.setVisibility(View.GONE);
				}
				// While the list is visible, every edit refilters the whole city list.
				if(mShowList) cityFilter(input.getText().toString());
			}} );
		mInputFilter = new BaseAdapter(){
			LayoutInflater mInflater = LayoutInflater.from(ShuttleToActivity.this);
			
			@SuppressLint("InflateParams")
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if(convertView==null){
					convertView = mInflater.inflate(R.layout.listitem_city_item, null);
					convertView.findViewById(R.id.alpha).setVisibility(View.GONE);
				}
				String cityName = mFilterCity.get(position).name;
				((TextView)convertView.findViewById(R.id.name)).setText(cityName);
				// The tag carries the CityItem, which the click listener below reads back because
				// getItem returns null.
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
			}} ;
		result.setAdapter(mInputFilter);
		result.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CityItem city = (CityItem)view.getTag();
				Intent data = new Intent();
				// Only cityName is put here; the main list and the grid also add spell.
				data.putExtra("cityName", city.name);
				setResult(RESULT_OK,data);
				ShuttleToActivity.this.finish();
			}} );
	}
	
	private void initLetter(){
		LetterListView letter = (LetterListView)findViewById(R.id.letter_list);
		letter.setOnTouchingLetterChangedListener(new LetterListView.OnTouchingLetterChangedListener(){
			@Override
			public void onTouchingLetterChanged(String s) {
				// Letters with no city give null, so the list does not scroll and no overlay is
				// shown.
				Integer position = mAlphaIndexer.get(s);
				if(position!=null){
					// list rows are shifted by one when the hot-city grid is shown first
					mCityListView.setSelection(position + (mHotCities != null ? 1 : 0));
					mOverlay.setText(s);
					mOverlay.setVisibility(View.VISIBLE);
					// Removing the pending hide before posting it again keeps the overlay visible
					// until 500 ms after the last letter change.
					mHandler.removeCallbacks(mOverlayThread);
					mHandler.postDelayed(mOverlayThread, 500);
				}
			}});
	}
	
	private void initOverlay(){
		// The overlay starts invisible and is shown only by letter-bar touches.
		mOverlay = new TextView(this);
		mOverlay.setWidth(Utility.dip2px(this, 80));
		mOverlay.setTextSize(70);
		mOverlay.setTextColor(0xFF3399FF);
		mOverlay.setBackgroundColor(0xFFFFFFFF);
		mOverlay.setGravity(Gravity.CENTER);
		mOverlay.setVisibility(View.INVISIBLE);
		// The not-focusable and not-touchable flags let keys and touches pass through the overlay
		// to the list beneath it.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT,
		        WindowManager.LayoutParams.TYPE_APPLICATION,
		        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
		        PixelFormat.TRANSLUCENT);
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// The window is added once here, and onDestroy removes it.
		windowManager.addView(mOverlay, lp);
		
		mHandler = new Handler();
		mOverlayThread = new Thread(new Runnable(){
			@Override
			public void run() {
				mOverlay.setVisibility(View.GONE);
			}} );
	}
	
	@SuppressLint("DefaultLocale")
	private void cityFilter(String filter){
		// The match is a case-insensitive substring test on the name, then on the spelling. For
		// example, "bei" matches the spelling BEIJING. The else-if keeps a city that matches both
		// from being added twice.
		filter = filter.toLowerCase();
		mFilterCity.clear();
		for(CityItem city : mAllCities) {
			if((city.name != null) && city.name.toLowerCase().contains(filter)) mFilterCity.add(city);
			else if((city.spell != null) && city.spell.toLowerCase().contains(filter)) mFilterCity.add(city);
		}
		// Before any reply has arrived, mAllCities is empty, so every search shows no rows.
		mInputFilter.notifyDataSetChanged();
	}
	
	/**
	 * Ordering uses the first letter alone, so the name and spelling have no effect on the order
	 * within a letter.
	 */
	private class CityItem implements Comparable<CityItem>{
		public String name;
		public String spell;
		public String letter;
		@Override
		public int compareTo(CityItem another) {
			return letter.compareTo(another.letter);
		}
	}
	
	/**
	 * For the hot-city row, city is null and name is left unset; city rows set all three fields.
	 */
	private class ViewHolder{
		TextView alpha;
		TextView name;
		CityItem city;
	}
}
