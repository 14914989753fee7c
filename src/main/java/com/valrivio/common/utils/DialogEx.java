/*
 * Forwards every argument unchanged to Dialogs.showMessage, so the dialog's title handling,
 * buttons and listeners behave exactly as that method decides.
 */
package com.valrivio.common.utils;

import android.content.Context;
import android.content.DialogInterface;

import com.valrivio.common.sketch.Dialogs;

public final class DialogEx {

	/**
	 * 同Dialogs.showMessage：标题为null时不显示标题，监听为null时按钮只关闭对话框
	 */
	public static void showMessage(Context c, String title, String message, String positiveText, String negativeText,
			DialogInterface.OnClickListener onPositive, DialogInterface.OnClickListener onNegative) {
		Dialogs.showMessage(c, title, message, positiveText, negativeText, onPositive, onNegative);
	}
}
