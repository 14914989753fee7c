/*
 * Draws the letters A to Z in equal-height slots down the view, highlighting the touched one, and
 * maps touch Y positions to slots. The listener is told only when the touched letter changes.
 * Lifting the finger removes the highlight without a call.
 */
package com.valrivio.uiparts.listview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.valrivio.common.utils.Utility;

/**
 * 竖直的 A-Z 字母索引条, 手指所在的字母改变时通知.
 */
public class LetterListView extends View {

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}

	private static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
			"N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

	private OnTouchingLetterChangedListener mListener = null;
	private int mChoose = -1;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public LetterListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTextSize(Utility.sp2px(context, 12));
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		mListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float each = (float) getHeight() / LETTERS.length;
		for (int i = 0; i < LETTERS.length; i++) {
			mPaint.setColor(i == mChoose ? Color.rgb(0xFF, 0x80, 0x00) : Color.GRAY);
			// Each letter is centred horizontally, with its baseline half a text size below the
			// slot middle, which roughly centres the glyph in its slot.
			canvas.drawText(LETTERS[i], getWidth() / 2f, each * i + (each + mPaint.getTextSize()) / 2, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mChoose = -1;
		} else {
			// Scales Y to a slot. For example, with a height of 520, y = 105 gives 105 / 520 * 26
			// = 5.25, which is slot 5, "F".
			int index = (int) (event.getY() / getHeight() * LETTERS.length);
			// Clamped so a finger dragged above or below the view stays on A or Z instead of
			// indexing outside the array.
			index = Math.max(0, Math.min(index, LETTERS.length - 1));
			if (index != mChoose) {
				mChoose = index;
				if (mListener != null)
					mListener.onTouchingLetterChanged(LETTERS[index]);
			}
		}
		invalidate();
		// Consuming every event, ACTION_DOWN included, is what lets the view receive the moves
		// that follow.
		return true;
	}
}
