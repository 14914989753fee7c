package com.uu163.utourist.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.widget.TextView;

import com.valrivio.common.utils.Utility;
import com.uu163.utourist.friend.InviteListActivity;
import com.uu163.utourist.mall.scenic.ScenicHomeActivity;
import com.uu163.utourist.mall.shuttle.ShuttleHomeActivity;
import com.uu163.utourist.self.BangListActivity;
import com.uu163.utourist.user.LoginActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Utils {
	/**
	 * Created when the class loads; because mFaces lives on this instance, every caller of
	 * singleton() shares one emoticon cache.
	 */
	private static Utils mSingleton = new Utils();
	
	public static Utils singleton() {
		return mSingleton;
	}
	
	/**
	 * Adds width="100%" to every img tag, strips line breaks and the ideographic space before
	 * closing p tags, then wraps the body in a page whose CSS loads a bundled font and fixes text
	 * at 16px. The context argument is not read.
	 */
	public static String adjustHtml(Context context, String data) {
		String body = data;
		String find = "<img";
		String repl = "<img width=\"100%\"";
		body = body.replace(find, repl);
		while (body.indexOf("\n") >= 0) {
			body = body.replace("\n", "");
		}
		while (body.indexOf("\r") >= 0) {
			body = body.replace("\r", "");
		}
		while (body.indexOf("　</p>") >= 0) {
			body = body.replace("　</p>", "</p>");
		}
		int fontSize = 16;
		repl = 	"<html><head><style type=\"text/css\">"
						+ "@font-face {font-family: MyFont;src:url(\"file:///android_asset/fonts/FZLTHYS.ttf\")}"
						+ "body{ color:#5a5a5a; font-family: MyFont; font-size:" + fontSize + "px; !important;} "
                    + "span,p{font-size:" + fontSize + "px; !important;} "
                    + "img{width:100% !important;} "
                    + "img.face{width:auto}"
                    + "</style></head><body>" + body + "</body></html>";
		
		return repl;
	}
	
	/**
	 * Unlike the other overload, leaves img tags untouched and loads no font; image width comes
	 * from CSS sized to the screen.
	 */
	public static String adjustHtml(Context context, int leftRight, String data) {
		String body = data;
		while (body.indexOf("\n") >= 0) {
			body = body.replace("\n", "");
		}
		while (body.indexOf("\r") >= 0) {
			body = body.replace("\r", "");
		}
		while (body.indexOf("　</p>") >= 0) {
			body = body.replace("　</p>", "</p>");
		}
		// Screen width in dip minus the caller's side margin and 10 more; e.g. a screen of 360 dip
		// with leftRight 15 gives an img width of 335px.
		int width = Utility.px2dip(context, Utility.getScreenWidth(context)) - leftRight - 10;
		int fontSize = 16;
		return "<html><head><style type=\"text/css\">"
						+ "body{ color:#5a5a5a; font-size:" + fontSize + "px; !important;} "
                    + "span,p{font-size:" + fontSize + "px; !important;} "
                    + "img{max-width: 100%; width:" + width + "px; height: auto; align: midlle; !important;} "
                    + "img.face{width:auto}"
                    + "</style></head><body>" + body + "</body></html>";
	}
	
	public static void startActivityForApp(Context context, String data) {
		startActivityForApp(context, data, "");
	}
	
	public static void startActivityForApp(Context context, String data, String userData) {
		if (data == null || data.length() < 1)
			return;
		
		if (data.startsWith("app://")) {
			String uri;
			int n = data.indexOf('@', 7);
			int id = 0;
			uri = n < 0 ? data.substring(6) : data.substring(6, n);
			if (n >= 0) {
				try {
					id = Integer.valueOf(data.substring(n + 1));
				} catch (Exception ex) { }
			}
			// One trailing slash is dropped so "Business/Scenic/" matches the route names below,
			// which compare ignoring case; unmatched routes open nothing.
			if (uri.endsWith("/"))
				uri = uri.substring(0, uri.length() - 1);
			if (uri.equalsIgnoreCase("TravelFriend/Index")) {
				// no screen is opened for this route
			} else if (uri.equalsIgnoreCase("TravelFriend/Friend/Answer")) {
				// Only users for whom LoginActivity.isTalent() is true get the invite list; others
				// see nothing happen.
				if (!LoginActivity.isTalent())
					return;
				Intent intent = new Intent(context, InviteListActivity.class);
				context.startActivity(intent);
			} else if (uri.equalsIgnoreCase("City/Index")) {
				// no screen is opened for this route
			} else if (uri.equalsIgnoreCase("User/BBM/Index")) {
				Intent intent = new Intent(context, BangListActivity.class);
				context.startActivity(intent);
			} else if (uri.equalsIgnoreCase("Business/Index") || uri.equalsIgnoreCase("Coupon/Index")) {
				// no screen is opened for these routes
			} else if (uri.equalsIgnoreCase("Business/Bus")) {
				Intent intent = new Intent(context, ShuttleHomeActivity.class);
				context.startActivity(intent);
			} else if (uri.equalsIgnoreCase("Business/Scenic")) {
				Intent intent = new Intent(context, ScenicHomeActivity.class);
				intent.putExtra("id", id);
				intent.putExtra("name", "景区");
				context.startActivity(intent);
			}
		} else {
			// Any other link is opened with ACTION_VIEW, letting the system pick the handler.
			Uri uri = Uri.parse(data);
			context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
		}
	}

	
	/**
	 * Rebuilds the TextView by appending plain runs and, for each bracketed phrase found in
	 * mFaces, an ImageSpan; unknown phrases stay as text. Trace "a[b[smile]c": at the '[' at index
	 * 1, "a" is appended; the inner scan meets '[' at 3, appends "[b" and restarts the phrase
	 * there; ']' at 9 gives "[smile]", n2 becomes 10, and "c" is appended after the loop.
	 */
	public void showRichText(Context context, TextView edit, String text) {
		// Fills the table on first use; if loading fails the map stays empty and each later call
		// tries again.
		if (mFaces.size() < 1)
			loadFaces(context);
		edit.setText("");
		char c;
		int n2 = 0;
		for (int n = 0; n < text.length(); n++) {
			c = text.charAt(n);
			if (c == '[') {
				if (n2 < n) {
					edit.append(text, n2, n);
					n2 = n;
				}
				int m;
				for (m = n + 1; m < text.length(); m++) {
					c = text.charAt(m);
					if (c == '[') {
						edit.append(text, n2, m);
						n2 = m;
						continue;
					}
					if (c == ']') {
						String phrase = text.substring(n2, m + 1);
						Bitmap bmp = getFace(context, phrase);
						if (bmp == null) {
							edit.append(text, n2, m + 1);
						} else {
							ImageSpan is = new ImageSpan(context, bmp);
							SpannableString spannableString = new SpannableString(phrase);
							spannableString.setSpan(is, 0, phrase.length(),
						                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							
							edit.append(spannableString);
						}
						n2 = m + 1;
						break;
					}
				}
				// continue scanning after the part already handled
				n = m;
			}
		}
		// A '[' with no closing ']' runs the inner scan to the end, so the rest of the text is
		// appended here as plain text.
		if (n2 < text.length()) {
			edit.append(text, n2, text.length());
		}
	}
	
	/**
	 * Maps each phrase to its asset file name (a String) or, once loaded, its scaled Bitmap.
	 */
	private HashMap<String, Object> mFaces = new HashMap<String, Object>();
	
	/**
	 * Reads the whole face.json asset as UTF-8 into a JSON array; any failure is logged and gives
	 * null.
	 */
	private JSONArray readFaceJson(Context context) {
		JSONArray root;
		
		try {
			InputStream is = context.getAssets().open("face.json");
			int size = is.available();
			
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			
			String json = new String(buffer, "UTF8"); 
			
			root = new JSONArray(json);
		} catch(Exception ex) {
			ex.printStackTrace();
			return null;
		}
		return root;
	}
	public Bitmap readFaceIcon(Context context, String filename) {
		AssetManager am = context.getResources().getAssets();
		try {
			Bitmap bm;
			InputStream is = am.open(filename);
			
			bm = BitmapFactory.decodeStream(is);
			is.close();
			// Scaled to a square of 16sp in pixels so icons sit at the same size as the
			// surrounding text.
			return Bitmap.createScaledBitmap(bm, Utility.sp2px(context, 16.0F), Utility.sp2px(context, 16.0F), true);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Skipped once the map has entries. A null array from readFaceJson or a malformed entry throws
	 * here and is swallowed, keeping any entries already added.
	 */
	public void loadFaces(Context context) {
		if (mFaces.size() > 0)
			return;
		try {
			JSONObject json;
			JSONArray faces = readFaceJson(context);
			for (int n = 0; n < faces.length(); n++) {
				json = faces.getJSONObject(n);
				String phrase = json.getString("phrase");
				String url = json.getString("url");
				mFaces.put(phrase, url);
			}
		} catch(Exception ex) {
		}
	}
	public Bitmap getFace(Context context, String phrase) {
		try {
	        if (!mFaces.containsKey(phrase))
	        	return null;
	        Object obj = mFaces.get(phrase);
	        if (obj instanceof Bitmap)
	        	return (Bitmap)obj;
	        // Icons live under the face/ asset folder, and the cached string is the file name.
	        Bitmap bmp = readFaceIcon(context, "face/" + obj);
	        if (bmp == null)
	        	return null;
	        // Replacing the name with the bitmap makes later calls for this phrase return without
	        // decoding.
	        mFaces.put(phrase, bmp);
	        return bmp;
		} catch (Exception ex) {
		}
		return null;
	}
}
