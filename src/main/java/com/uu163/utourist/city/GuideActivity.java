/*
 * Shows a city's travel guide and its history and culture articles in two tabs, each tab hosting a
 * GuideFragment that fetches its list for the current city id. Tab changes go from the TabHost
 * listener into onTabChanged, which restyles the tab labels, sets the title and adds the tab's
 * fragment once, keyed by the tab title. Each fragment loads a list of titles and descriptions,
 * then fetches an article's body only when its row is first expanded. The body is cached in the
 * row's item, so later toggles need no request. The optional tabIndex extra picks the starting
 * tab.
 */
package com.uu163.utourist.city;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.valrivio.common.sketch.Sketch;
import com.valrivio.common.utils.LoadIndicator;
import com.valrivio.common.utils.Utility;
import com.valrivio.uiparts.views.ToastEx;
import com.uu163.utourist.Application;
import com.uu163.utourist.BaseActivity;
import com.uu163.utourist.R;
import com.uu163.utourist.api.City;
import com.uu163.utourist.api.JsonInvoke;
import com.uu163.utourist.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GuideActivity extends BaseActivity implements TabHost.OnTabChangeListener {

	/**
	 * Parallel arrays indexed by tab position: the title doubles as the tab tag and the fragment
	 * tag, and each entry of the other arrays belongs to the tab at the same index.
	 */
	private static final String[] mTabTitle = {"旅游指南", "历史文化"};
	private static final int[] mTabIds = {R.id.city_guide, R.id.city_culture};
	private static final int[] mActiveImages = {R.drawable.city_guide, R.drawable.city_culture};
	private static final int[] mInactiveImages = {R.drawable.city_guide_inactive, R.drawable.city_culture_inactive};
	private static final int[] mButtonRes = {R.id.compass_icon, R.id.history_icon};
	
	private TabHost mTabHost = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_city_guide);
		setTitle("旅游指南");
		
		int tabIndex = 0;
		if ( getIntent().hasExtra("tabIndex") ) {
			// Any value outside 0..1 makes mTabTitle[tabIndex] throw in initTabs.
			tabIndex = getIntent().getExtras().getInt("tabIndex");
		}
		
		initTabs(tabIndex);
	}
	
	private void initTabs(int tabIndex) {
		mTabHost = (TabHost)findViewById(R.id.tabhost);
		mTabHost.setup(); // Must call before add tabs.
    	
    	for ( int i = 0; i < mTabTitle.length; i++ ) {
    		// Each indicator is a bare Button, and the visible labels are separate TextViews
    		// styled by updateTab; the content id is the container that receives the tab's
    		// fragment.
    		mTabHost.addTab(mTabHost.newTabSpec(mTabTitle[i])
    			.setIndicator(new Button(this))
    			.setContent(mTabIds[i])
    		);
    	}
    	
    	mTabHost.setOnTabChangedListener(this);
    	mTabHost.setCurrentTab(tabIndex); // Must call after add tabs.
    	// Called directly so the starting tab gets its styling, title and fragment even when
    	// setCurrentTab does not notify the listener, as when the chosen tab is already current.
    	onTabChanged(mTabTitle[tabIndex]);
	}

	@Override
	public void onTabChanged(String tag) {
		updateTab();
		setTitle(mTabTitle[mTabHost.getCurrentTab()]);
		
		// Retrieve the Fragment from the previous
		FragmentManager fm = getSupportFragmentManager();
		// A fragment already added under this tag is left in place, so returning to a tab does not
		// reload its list.
		Fragment frag = fm.findFragmentByTag(tag);
		
		if ( frag == null ) {
			int viewID = 0;
			
			// The tab position decides both the fragment's type (0 guide, 1 culture) and the
			// container it goes into.
			switch ( mTabHost.getCurrentTab() ) {
			case 0: 
				frag = new GuideFragment(0);
				viewID = R.id.city_guide;
				break;
			case 1: 
				frag = new GuideFragment(1);
				viewID = R.id.city_culture;
				break;
			}
			
			if ( frag != null ) {
				FragmentTransaction ft = fm.beginTransaction();
				ft.replace(viewID, frag, tag);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				ft.commit();
			}
		}
	}

	private void updateTab() {
		// Loops over the tab widgets, so mButtonRes and both image arrays need at least as many
		// entries as there are tabs. The current tab gets blue text and its active icon, the
		// others grey text and the inactive icon, each icon bounded to a 20 dp square.
		for ( int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++ ) {
			TextView tv = (TextView)findViewById(mButtonRes[i]);
			
			if ( mTabHost.getCurrentTab() == i ) {
				tv.setTextColor(0xFF58C1F0);
				Drawable drawable = getResources().getDrawable(mActiveImages[i]);
				drawable.setBounds(0, 0, Utility.dip2px(this, 20.0F), Utility.dip2px(this, 20.0F));
				tv.setCompoundDrawables(drawable, null, null, null);
			} else {
				tv.setTextColor(0xFF888888);
				Drawable drawable = getResources().getDrawable(mInactiveImages[i]);
				drawable.setBounds(0, 0, Utility.dip2px(this, 20.0F), Utility.dip2px(this, 20.0F));
				tv.setCompoundDrawables(drawable, null, null, null);
			}
		}
	}
	
	/**
	 * Label click handlers; setting the tab fires onTabChanged through the listener, which does
	 * the restyling and fragment work.
	 */
	public void doGuide(View v) {
		mTabHost.setCurrentTab(0);
	}

	public void doCulture(View v) {
		mTabHost.setCurrentTab(1);
	}
	
	/**
	 * mType selects the list (0 guide, 1 culture) and is passed to City.cityGuides. It is kept in
	 * the arguments, which the fragment manager hands back when it rebuilds the fragment.
	 */
	public static class GuideFragment extends Fragment {

		private View mFragment = null;
		private Activity mActivity = null;
		private int mType = 0;
		/**
		 * Rows of the list; click handlers and loadContent change each item's expanded, content
		 * and url fields in place and then redraw through mAdapter.
		 */
		private ArrayList<GuideItem> mGuides = new ArrayList<GuideItem>();
		private BaseAdapter mAdapter = null;
		
		/**
		 * One list row. title and desc come from the list request, while content and url stay null
		 * until loadContent fetches the article; expanded records whether the row shows more than
		 * the description.
		 */
		class GuideItem {
			String title = null;
			String desc = null;
			String content = null;
			String url = null;
			boolean expanded = false;
			int docId = 0;
		}
		
		/**
		 * Used when the fragment manager recreates the fragment; the type then comes from the
		 * saved arguments read in onAttach.
		 */
		public GuideFragment() {
		}
		
		public GuideFragment(int type) {
			Bundle args = new Bundle();
			args.putInt("type", type);
			setArguments(args);
		}
		
		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			mActivity = activity;
			mType = getArguments().getInt("type");
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			mFragment = inflater.inflate(R.layout.fragment_city_guide, container, false);
			return mFragment;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// Loading waits until here so that mActivity and mFragment are both set before the
			// request and its callbacks use them.
			loadData();
		}
		
		private void loadData() {
			// The indicator stays over the fragment's view until either callback hides it.
			LoadIndicator.showLoading(mFragment);
			
			City.cityGuides(((Application)mActivity.getApplication()).getCityId(), mType, new JsonInvoke.OnResultListener() {
				@Override
				public void onOK(JSONObject result) {
					showData(result);
					LoadIndicator.hideLoading(mFragment);
				}

				@Override
				public void onNG(boolean netError, String reason) {
					ToastEx.makeText(mActivity, reason, Toast.LENGTH_SHORT).show();
					LoadIndicator.hideLoading(mFragment);
				}
				
			});
		}
		
		private void showData(JSONObject result) {
			// If a document lacks a field, parsing stops there, but the items added before it are
			// kept and shown.
			mGuides.clear();
			
			try {
				JSONArray docs = result.getJSONArray("docs");
				for ( int i = 0; i < docs.length(); i++ ) {
					JSONObject doc = docs.getJSONObject(i);
					GuideItem item = new GuideItem();
					item.title = doc.getString("title");
					item.desc = doc.getString("desc");
					item.docId = doc.getInt("id");
					mGuides.add(item);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
			// With no items, no adapter is set and the list keeps whatever it showed before.
			if ( mGuides.size() >= 1 ) {
				ListView lv = (ListView)mFragment.findViewById(R.id.listView);
				mAdapter = new BaseAdapter() {

					private LayoutInflater mInflater = LayoutInflater.from(mActivity);
					
					@Override
					@SuppressLint("InflateParams")
					public View getView(int position, View convertView, ViewGroup parent) {
						// The click listener and WebView settings are set up once per inflated
						// row; recycled rows keep them and only get new tags below.
						if ( convertView == null ) {
							convertView = mInflater.inflate(R.layout.listitem_city_guide, null);
							convertView.findViewById(R.id.expand).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// The row is reached through the weak reference on the button,
									// and its current item through the row's tag, because a
									// recycled row may show a different item than when the
									// listener was attached.
									WeakReference<View> weakConvertView = (WeakReference<View>)v.getTag();
									if ( weakConvertView != null && weakConvertView.get() != null ) {
										View convertView = weakConvertView.get();
										GuideItem item = (GuideItem)convertView.getTag();
										
										if ( !item.expanded ) {
											// The first expansion of an item triggers the article
											// request; once content or url is known, clicks only
											// toggle expanded and redraw.
											if ( item.content == null && item.url == null ) {
												loadContent(v);
											} else {
												item.expanded = true;
												mAdapter.notifyDataSetChanged();
											}
										} else {
											item.expanded = false;
											mAdapter.notifyDataSetChanged();
										}
									}
								}
							});
							
							WebView web = (WebView)convertView.findViewById(R.id.webView);
							WebSettings settings = web.getSettings();
							settings.setJavaScriptEnabled(false);
							settings.setUseWideViewPort(true);
							settings.setLoadWithOverviewMode(false);
						}
						
						try {
							GuideItem item = mGuides.get(position);
							// The expand button keeps a weak reference to its row view.
							WeakReference<View> weakConvertView = new WeakReference<View>(convertView);
							convertView.findViewById(R.id.expand).setTag(weakConvertView);
							
							Sketch.set_tv(convertView, R.id.title, item.title);
							Sketch.set_ib(convertView, R.id.expand, item.expanded ? R.drawable.decorate_up_arrow : R.drawable.decorate_down_arrow);
							if ( item.expanded ) {
								// 有详细内容时显示详细内容；
								// 没有详细内容但有url时加载url；
								// 都没有时显示描述信息；
								
								if ( item.content != null ) {
									Sketch.set_visible(convertView, R.id.webView, true);
									Sketch.set_visible(convertView, R.id.content, false);
									Sketch.set_html(convertView, R.id.webView, Utils.adjustHtml(mActivity, 10, item.content));
								}
								else if ( item.url != null ) {
									Sketch.set_visible(convertView, R.id.webView, true);
									Sketch.set_visible(convertView, R.id.content, false);
									Sketch.set_url(convertView, R.id.webView, item.url);
								}
								else {
									Sketch.set_visible(convertView, R.id.webView, false);
									Sketch.set_visible(convertView, R.id.content, true);
									Sketch.set_tv(convertView, R.id.content, item.desc);
								}
							} else {
								Sketch.set_visible(convertView, R.id.webView, false);
								Sketch.set_visible(convertView, R.id.content, true);
								Sketch.set_tv(convertView, R.id.content, item.desc);
							}
							
							// This tag is how the expand listener and loadContent find which item
							// a click belongs to.
							convertView.setTag(item);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						return convertView;
					}
					
					@Override
					public long getItemId(int position) {
						// getView reads rows straight from mGuides, so getItem and getItemId
						// return fixed values.
						return 0;
					}

					@Override
					public Object getItem(int position) {
						return null;
					}

					@Override
					public int getCount() {
						return mGuides.size();
					}
				};
				lv.setAdapter(mAdapter);
			}
		}
		
		private void loadContent(View v) {
			WeakReference<View> weakConvertView = (WeakReference<View>)v.getTag();
			if ( weakConvertView != null && weakConvertView.get() != null ) {
				final View convertView = weakConvertView.get();
				final GuideItem item = (GuideItem)convertView.getTag();
				
				// The expand button is swapped for a waiting indicator until either callback
				// restores it.
				Sketch.set_visible(convertView, R.id.expand, false);
				Sketch.set_visible(convertView, R.id.waiting, true);
				
				City.cityGuide(item.docId, new JsonInvoke.OnResultListener() {
					@Override
					public void onOK(JSONObject result) {
						Sketch.set_visible(convertView, R.id.expand, true);
						Sketch.set_visible(convertView, R.id.waiting, false);
						try {
							// Missing keys leave the field null. If the response has neither key,
							// the item is still marked expanded and shows its description;
							// collapsing and expanding it again sends a new request, since content
							// and url are both still null.
							item.url = result.has("url") ? result.getString("url") : null;
							item.content = result.has("content") ? result.getString("content") : null;
							item.expanded = true;
							mAdapter.notifyDataSetChanged();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}

					@Override
					public void onNG(boolean netError, String reason) {
						Sketch.set_visible(convertView, R.id.expand, true);
						Sketch.set_visible(convertView, R.id.waiting, false);
						ToastEx.makeText(mActivity, reason, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}

	}
	
}
