/*
 * Modal waiting dialog with a themed layout and settable tip text.
 */
package com.valrivio.common.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrivio.uiparts.R;

class WaitingDialog extends Dialog {

	/**
	 * 等待窗口提示
	 * @param context
	 */
	public WaitingDialog(Context context) {
		super(context, R.style.waitingDialogStyle);
	}

	private WaitingDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.dialog_wating);
		// 设置背景半透明
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.LinearLayout);
		// Drawable alpha runs from 0 to 255, so 210 leaves the background partly see-through.
		linearLayout.getBackground().setAlpha(210);
		this.setCanceledOnTouchOutside(false);
	}
	
	/**
	 * 设置提示信息
	 * @param tips 提示文字
	 * @return 当前对话框
	 */
	public WaitingDialog setTips(String tips) {
		// If the tips view is not in the content yet, as before the dialog is created, the text is
		// not set, but the dialog is still returned for chaining.
		TextView tv = (TextView) this.findViewById(R.id.tips);
		if (tv != null) {
			tv.setText(tips);
		}
		return this;
	}
}
