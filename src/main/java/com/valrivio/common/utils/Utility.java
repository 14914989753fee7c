/*
 * Static Android helpers that read what they need from the given Context. They cover waiting
 * dialogs, the soft keyboard, screen size and density unit conversion, and string preferences in
 * one private "preference" file. Small checks for platform level, phone numbers and the app
 * version name are included as well.
 */
package com.valrivio.common.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public final class Utility {

	private static final String PREFERENCE = "preference";

	/**
	 * 显示等待窗口
	 * @return 等待窗口，用完dismiss
	 */
	public static Dialog showWait(Context c) {
		WaitingDialog dialog = new WaitingDialog(c);
		dialog.show();
		return dialog;
	}

	/**
	 * 显示带提示的等待窗口；提示要在show之后设置
	 */
	public static Dialog showWait(Context c, String tips) {
		WaitingDialog dialog = new WaitingDialog(c);
		dialog.show();
		return dialog.setTips(tips);
	}

	public static void hideSoftKeyboard(Activity a) {
		View v = a.getCurrentFocus();
		if (v == null) {
			// With no focused view, the decor view's window token still identifies the window, so
			// the keyboard can be hidden anyway.
			v = a.getWindow().getDecorView();
		}
		InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	/** 屏幕宽度，像素 */
	public static int getScreenWidth(Context c) {
		return c.getResources().getDisplayMetrics().widthPixels;
	}

	/** 屏幕高度，像素 */
	public static int getScreenHeight(Context c) {
		return c.getResources().getDisplayMetrics().heightPixels;
	}

	public static int dip2px(Context c, float dp) {
		// Adding 0.5 before the int cast rounds positive values to nearest. For example, 3 dp at
		// density 1.5 is 4.5, plus 0.5 gives 5 px.
		return (int) (dp * c.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int px2dip(Context c, float px) {
		return (int) (px / c.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int sp2px(Context c, float sp) {
		// scaledDensity also reflects the user's font size setting, so text sizes follow it where
		// dip2px would not.
		return (int) (sp * c.getResources().getDisplayMetrics().scaledDensity + 0.5f);
	}

	/**
	 * @return 与keys对应的值，从未保存的键为""
	 */
	public static String[] readPreference(Context c, String[] keys) {
		SharedPreferences pref = c.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
		// One slot per key, so values[i] always pairs with keys[i].
		String[] values = new String[keys.length];
		for (int i = 0; i < keys.length; i++) {
			values[i] = pref.getString(keys[i], "");
		}
		return values;
	}

	public static void savePreference(Context c, String[] keys, String[] values) {
		SharedPreferences.Editor editor = c.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE).edit();
		// values must be at least as long as keys; any extra values are ignored.
		for (int i = 0; i < keys.length; i++) {
			editor.putString(keys[i], values[i]);
		}
		// apply updates the in-memory preferences at once and writes the file in the background,
		// so a later readPreference already sees the new values.
		editor.apply();
	}

	public static boolean isJellyBeanOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	/**
	 * @return 是否中国大陆手机号码
	 */
	public static boolean isMobileNO(String s) {
		// matches requires the whole string to fit: 11 digits, a leading 1 and a second digit from
		// 3 to 9. So "13812345678" passes, while "12812345678" and "+8613812345678" do not.
		return s != null && s.matches("1[3-9]\\d{9}");
	}

	/**
	 * @return 版本名，取不到时为""
	 */
	public static String getVerName(Context c) {
		try {
			return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}
}
