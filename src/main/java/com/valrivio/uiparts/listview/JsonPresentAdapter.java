/*
 * Fills rows of one layout from a list of JSONObjects. For each index i it finds view mViewIds[i]
 * in the row and puts the value of key mKeys[i] into it. That value becomes an image URL for a
 * NetImageView or text for a TextView. Rows are inflated only when the list offers none to reuse.
 * Subclasses can prepare new rows in initConvertView and adjust each filled row in
 * afterFillConvertView.
 */
package com.valrivio.uiparts.listview;

import java.util.List;

import org.json.JSONObject;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valrivio.uiparts.imageview.NetImageView;

/**
 * 用 JSONObject 列表填充行的适配器.
 * viewIds、keys、defaults(及前缀、后缀)按位置一一对应.
 */
public class JsonPresentAdapter extends BaseAdapter {

	private final Context mContext;
	private final List<JSONObject> mItems;
	private final int mLayoutResId;
	private final int[] mViewIds;
	private final String[] mKeys;
	private final Object[] mDefaults;
	private final String[] mPrefixes;
	private final String[] mSuffixes;

	public JsonPresentAdapter(Context context, List<JSONObject> items, int layoutResId, int[] viewIds, String[] keys, Object[] defaults) {
		this(context, items, layoutResId, viewIds, keys, defaults, null, null);
	}

	/**
	 * @param prefixes 值前的文字, 为null的项不加
	 * @param suffixes 值后的文字, 为null的项不加
	 */
	public JsonPresentAdapter(Context context, List<JSONObject> items, int layoutResId, int[] viewIds, String[] keys, Object[] defaults,
			String[] prefixes, String[] suffixes) {
		mContext = context;
		mItems = items;
		mLayoutResId = layoutResId;
		mViewIds = viewIds;
		mKeys = keys;
		mDefaults = defaults;
		mPrefixes = prefixes;
		mSuffixes = suffixes;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids follow list order rather than the items
		// themselves.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(mLayoutResId, parent, false);
			initConvertView(convertView);
		}
		JSONObject json = mItems.get(position);
		// keys, defaults and any prefix or suffix array are indexed by the same i, so each must be
		// at least as long as viewIds.
		for (int i = 0; i < mViewIds.length; i++) {
			View view = convertView.findViewById(mViewIds[i]);
			// 没有的字段用默认值, 前缀后缀只加在真实值上
			boolean has = !json.isNull(mKeys[i]);
			// isNull is true both for a missing key and for JSON null, so either shows the
			// default. For example, "price" holding 12 with prefix "¥" and suffix "元" gives
			// "¥12元", while an absent price with default "-" gives just "-".
			String value = String.valueOf(has ? json.opt(mKeys[i]) : mDefaults[i]);
			// A missing view is skipped, since instanceof is false for null. Views of other types
			// are left as they are.
			if (view instanceof NetImageView) {
				((NetImageView) view).setImage(value);
			} else if (view instanceof TextView) {
				if (has && mPrefixes != null && mPrefixes[i] != null)
					value = mPrefixes[i] + value;
				if (has && mSuffixes != null && mSuffixes[i] != null)
					value = value + mSuffixes[i];
				((TextView) view).setText(value);
			}
		}
		afterFillConvertView(convertView, json);
		return convertView;
	}

	/** 每个新建的行视图调用一次. */
	protected void initConvertView(View convertView) {
	}

	/** 每次填充行之后调用. */
	protected void afterFillConvertView(View convertView, JSONObject json) {
	}
}
