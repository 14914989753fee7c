/*
 * Builds three equal-width NumberPicker wheels side by side: years ten either side of the initial
 * year, months 1 to 12, and days up to the initial month's length. One listener on the year and
 * month wheels recomputes the day wheel's maximum, so the day range follows the chosen month.
 */
package com.valrivio.uiparts.wheelview;

import java.util.Calendar;
import java.util.Locale;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

/**
 * 年、月、日三个滚轮的日期选择器; getView() 是要放进界面的视图.
 */
public class DatePicker {

	private final LinearLayout mView;
	private final NumberPicker mYear;
	private final NumberPicker mMonth;
	private final NumberPicker mDay;

	public DatePicker(Context context, Calendar initial) {
		mView = new LinearLayout(context);
		mView.setGravity(Gravity.CENTER);
		int year = initial.get(Calendar.YEAR);
		mYear = addWheel(context, year - 10, year + 10, year);
		// Calendar months run from 0, so the wheel shows MONTH + 1 and the listener subtracts 1
		// again.
		mMonth = addWheel(context, 1, 12, initial.get(Calendar.MONTH) + 1);
		mDay = addWheel(context, 1, initial.getActualMaximum(Calendar.DAY_OF_MONTH), initial.get(Calendar.DAY_OF_MONTH));
		NumberPicker.OnValueChangeListener days = new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				// 月份天数不同, 日的上限跟着变
				Calendar cal = Calendar.getInstance();
				// clear() drops the current time fields, so only the year, the month and day 1
				// define the date; e.g. 2024 and month 2 give a maximum of 29.
				cal.clear();
				cal.set(mYear.getValue(), mMonth.getValue() - 1, 1);
				mDay.setMaxValue(cal.getActualMaximum(Calendar.DAY_OF_MONTH));
			}
		};
		mYear.setOnValueChangedListener(days);
		mMonth.setOnValueChangedListener(days);
	}

	private NumberPicker addWheel(Context context, int min, int max, int value) {
		NumberPicker wheel = new NumberPicker(context);
		wheel.setMinValue(min);
		wheel.setMaxValue(max);
		wheel.setValue(value);
		// Blocking descendant focus keeps the wheel's text field from taking focus and opening the
		// keyboard.
		wheel.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		mView.addView(wheel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		return wheel;
	}

	public View getView() {
		return mView;
	}

	/** 选中的日期, 格式 yyyy-MM-dd */
	public String getTime() {
		// Locale.US keeps the digits ASCII; e.g. 2024, 3 and 7 give 2024-03-07.
		return String.format(Locale.US, "%04d-%02d-%02d", mYear.getValue(), mMonth.getValue(), mDay.getValue());
	}
}
