/*
 * Wraps a platform Toast and applies the gravity and vertical offset held by Application, but only
 * when that gravity is non-zero; zero keeps the platform's default placement.
 */
package com.valrivio.uiparts.views;

import android.content.Context;
import android.widget.Toast;

import com.valrivio.common.application.Application;

/**
 * Toast，放在Application设置的位置上
 */
public class ToastEx {

	private final Toast mToast;

	private ToastEx(Toast toast) {
		mToast = toast;
	}

	public static ToastEx makeText(Context c, String text, int duration) {
		Toast toast = Toast.makeText(c, text, duration);
		if (Application.getToastGravity() != 0) {
			toast.setGravity(Application.getToastGravity(), 0, Application.getToastOffsetY());
		}
		return new ToastEx(toast);
	}

	public void show() {
		mToast.show();
	}
}
