/*
 * Builds and shows AlertDialogs in one chained call; the dialog is not returned, so callers cannot
 * dismiss it themselves.
 */
package com.valrivio.common.sketch;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public final class Dialogs {

	/**
	 * 只有“确定”按钮的消息框
	 */
	public static void showMessage(Context c, String title, String message) {
		// The button has no listener, so pressing it only closes the dialog.
		new AlertDialog.Builder(c).setTitle(title).setMessage(message).setPositiveButton("确定", null).show();
	}

	/**
	 * 两个按钮的确认框，监听为null时按钮只关闭对话框
	 */
	public static void showMessage(Context c, String title, String message, String positiveText, String negativeText,
			DialogInterface.OnClickListener onPositive, DialogInterface.OnClickListener onNegative) {
		new AlertDialog.Builder(c).setTitle(title).setMessage(message).setPositiveButton(positiveText, onPositive)
				.setNegativeButton(negativeText, onNegative).show();
	}
}
