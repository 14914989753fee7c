/*
 * Static helpers that start activities: an explicit Intent with String extras, or a call or dial
 * Intent built from a tel: URI.
 */
package com.valrivio.common.sketch;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class Actions {

	/**
	 * @param extras 成对的键和值，作为String附加数据
	 */
	public static void startActivity(Activity from, Class<?> target, String... extras) {
		Intent intent = new Intent(from, target);
		// Extras are read two at a time; with an odd count the last key has no value and is
		// skipped. Example: ("id","7","x") adds only id=7.
		for (int i = 0; i + 1 < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		from.startActivity(intent);
	}

	/**
	 * 直接拨打电话，没有权限时转到拨号盘
	 */
	public static void call(Activity a, String phone) {
		try {
			// Only SecurityException is caught; any other failure, such as no app for the Intent,
			// reaches the caller.
			a.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone)));
		} catch (SecurityException e) {
			dial(a, phone);
		}
	}

	public static void dial(Activity a, String phone) {
		a.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
	}
}
