/*
 * Every public method ends in a typed overload that does the one null check, so the Activity, View
 * and JSON forms differ only in how they reach the view or the text. The casts assume the id names
 * a view of the expected class; a view of another class makes the cast throw ClassCastException.
 */
package com.valrivio.common.sketch;

import org.json.JSONObject;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrivio.uiparts.imageview.CircleImageView;
import com.valrivio.uiparts.imageview.NetImageView;

/**
 * 按id设置、读取视图。Activity上的查找经过整个窗口（包括自定义标题栏）；
 * 根视图为null或找不到id时什么都不做，读取时返回缺省值。
 * JSON取值时键不存在或为null当作""。
 */
public final class Sketch {

	private static View find(Activity a, int id) {
		return a == null ? null : a.findViewById(id);
	}

	private static View find(View root, int id) {
		return root == null ? null : root.findViewById(id);
	}

	private static String opt(JSONObject json, String key) {
		// isNull is true for both a missing key and JSON null, so a JSON null never shows as the
		// text "null". Example: {"nick":null} gives "".
		return json == null || json.isNull(key) ? "" : json.optString(key);
	}

	public static void set_tv(Activity a, int id, String text) {
		set_tv((TextView) find(a, id), text);
	}

	public static void set_tv(View root, int id, String text) {
		set_tv((TextView) find(root, id), text);
	}

	public static void set_tv(Activity a, int id, JSONObject json, String key) {
		set_tv(a, id, opt(json, key));
	}

	public static void set_tv(View root, int id, JSONObject json, String key) {
		set_tv(root, id, opt(json, key));
	}

	public static void set_tv(TextView tv, String text) {
		if (tv != null) {
			tv.setText(text);
		}
	}

	/**
	 * @return 文字，没有时为""
	 */
	public static String get_tv(Activity a, int id) {
		TextView tv = (TextView) find(a, id);
		return tv == null ? "" : tv.getText().toString();
	}

	/**
	 * @return 文字表示的整数，不是整数时为def
	 */
	public static int get_tvi(Activity a, int id, int def) {
		return get_tvi((TextView) find(a, id), def);
	}

	public static int get_tvi(View root, int id, int def) {
		return get_tvi((TextView) find(root, id), def);
	}

	public static int get_tvi(TextView tv, int def) {
		try {
			// trim lets " 42 " parse as 42. A null view's NullPointerException and a
			// NumberFormatException both fall back to def, so "4.5" or "" gives def.
			return Integer.parseInt(tv.getText().toString().trim());
		} catch (Exception e) {
			return def;
		}
	}

	/**
	 * @param visible true为VISIBLE，false为GONE
	 */
	public static void set_visible(Activity a, int id, boolean visible) {
		set_visible(find(a, id), visible);
	}

	public static void set_visible(View root, int id, boolean visible) {
		set_visible(find(root, id), visible);
	}

	private static void set_visible(View v, boolean visible) {
		if (v != null) {
			// GONE rather than INVISIBLE, so a hidden view also gives up its space in the layout.
			v.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	public static void set_enable(Activity a, int id, boolean enable) {
		set_enable(find(a, id), enable);
	}

	public static void set_enable(View root, int id, boolean enable) {
		set_enable(find(root, id), enable);
	}

	private static void set_enable(View v, boolean enable) {
		if (v != null) {
			v.setEnabled(enable);
		}
	}

	public static void set_cb(View root, int id, boolean checked) {
		CompoundButton cb = (CompoundButton) find(root, id);
		if (cb != null) {
			cb.setChecked(checked);
		}
	}

	public static void set_tag(View root, int id, Object tag) {
		View v = find(root, id);
		if (v != null) {
			v.setTag(tag);
		}
	}

	public static void set_iv(View root, int id, int drawableRes) {
		ImageView iv = (ImageView) find(root, id);
		if (iv != null) {
			iv.setImageResource(drawableRes);
		}
	}

	public static void set_iv(View root, int id, Bitmap bm) {
		set_iv((ImageView) find(root, id), bm);
	}

	public static void set_iv(ImageView iv, Bitmap bm) {
		if (iv != null) {
			iv.setImageBitmap(bm);
		}
	}

	/**
	 * ImageButton is an ImageView, so image buttons use the set_iv path.
	 */
	public static void set_ib(View root, int id, int drawableRes) {
		set_iv(root, id, drawableRes);
	}

	public static void set_niv(Activity a, int id, String url) {
		set_niv((NetImageView) find(a, id), url);
	}

	public static void set_niv(View root, int id, String url) {
		set_niv((NetImageView) find(root, id), url);
	}

	public static void set_niv(View root, int id, JSONObject json, String key) {
		set_niv(root, id, opt(json, key));
	}

	private static void set_niv(NetImageView niv, String url) {
		if (niv != null) {
			niv.setImage(url);
		}
	}

	public static void set_civ(Activity a, int id, String url) {
		set_niv(a, id, url);
	}

	public static void set_civ(View root, int id, String url) {
		set_niv(root, id, url);
	}

	public static void set_civ(View root, int id, JSONObject json, String key) {
		set_niv(root, id, json, key);
	}

	/**
	 * This compiles because CircleImageView is a NetImageView; the circle variants add nothing
	 * beyond the net image path.
	 */
	public static void set_civ(CircleImageView civ, String url) {
		set_niv(civ, url);
	}

	/**
	 * 在WebView中显示整页html
	 */
	public static void set_html(View root, int id, String html) {
		set_html((WebView) find(root, id), html);
	}

	public static void set_html(WebView web, String html) {
		if (web != null) {
			// The charset argument lets non-ASCII text display correctly, and with a null base URL
			// relative links in the html have no server to resolve against.
			web.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
		}
	}

	public static void set_url(View root, int id, String url) {
		WebView web = (WebView) find(root, id);
		if (web != null) {
			// Unlike set_html, this loads the page from the given address.
			web.loadUrl(url);
		}
	}
}
