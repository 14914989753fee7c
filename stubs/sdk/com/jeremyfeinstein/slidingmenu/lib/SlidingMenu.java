package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for the SlidingMenu library (a fork with setBehindOffset(float) and setShadeColor(int)).
 * attachToActivity moves the activity's content into this view; the menu, inflated with the
 * activity by setMenu, slides in over it from the side that setMode gives and covers all of the
 * width but the share setBehindOffset leaves, while a shade of setShadeColor dims the content and
 * takes its touches. It starts hidden; touch-sliding is not built, so only toggle opens it and
 * showContent or toggle close it.
 */
public class SlidingMenu extends FrameLayout {
	public static final int RIGHT = 1;
	public static final int TOUCHMODE_NONE = 2;
	public static final int SLIDING_CONTENT = 1;

	private View mShade;
	private FrameLayout mMenu;
	private float mBehindOffset = 0f;
	private boolean mShowing = false;

	public SlidingMenu(Context context) {
		super(context);
		mShade = new View(context);
		mShade.setClickable(true);
		mShade.setVisibility(View.INVISIBLE);
		addView(mShade, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mMenu = new FrameLayout(context);
		mMenu.setClickable(true);
		mMenu.setVisibility(View.INVISIBLE);
		TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.windowBackground });
		mMenu.setBackground(a.getDrawable(0));
		a.recycle();
		addView(mMenu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.RIGHT));
	}

	/** The menu is always on the right, the only side the app uses. */
	public void setMode(int mode) {
	}

	/**
	 * The mode is ignored and no drag ever opens the menu, whereas in the library the touch mode
	 * picks where on the content such a drag may start.
	 */
	public void setTouchModeAbove(int mode) {
	}

	/** The share of the width (0 to 1) that the open menu leaves uncovered. */
	public void setBehindOffset(float offset) {
		mBehindOffset = offset;
		requestLayout();
	}

	public void setShadeColor(int color) {
		mShade.setBackgroundColor(color);
	}

	/** Moves the activity's content views under the shade and puts this view in their place. */
	public void attachToActivity(Activity activity, int slideStyle) {
		// slideStyle is ignored: the children of android.R.id.content are always moved, as the
		// library does for SLIDING_CONTENT, while for SLIDING_WINDOW the library wraps the
		// window's decor child instead.
		ViewGroup content = (ViewGroup)activity.findViewById(android.R.id.content);
		for (int i = 0; content.getChildCount() > 0; ++i) {
			View child = content.getChildAt(0);
			content.removeViewAt(0);
			addView(child, i);
		}
		content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutRes) {
		mMenu.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutRes, mMenu, true);
	}

	public void showContent(boolean animate) {
		if (mShowing) slide(false, animate);
	}

	public void toggle(boolean animate) {
		slide(!mShowing, animate);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		mMenu.getLayoutParams().width = (int)(MeasureSpec.getSize(widthMeasureSpec) * (1 - mBehindOffset));
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private void slide(boolean show, boolean animate) {
		mShowing = show;
		// Hidden, the menu lies just off the right of the screen.
		float away = mMenu.getWidth();
		mMenu.animate().cancel();
		mShade.animate().cancel();
		if (!animate || mMenu.getWidth() == 0) {
			mMenu.setTranslationX(0);
			mShade.setAlpha(1);
			mMenu.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
			mShade.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		} else if (show) {
			mMenu.setTranslationX(away);
			mShade.setAlpha(0);
			mMenu.setVisibility(View.VISIBLE);
			mShade.setVisibility(View.VISIBLE);
			mMenu.animate().translationX(0);
			mShade.animate().alpha(1);
		} else {
			mShade.animate().alpha(0);
			mMenu.animate().translationX(away).withEndAction(new Runnable() {
				@Override
				public void run() {
					mMenu.setVisibility(View.INVISIBLE);
					mShade.setVisibility(View.INVISIBLE);
					mMenu.setTranslationX(0);
					mShade.setAlpha(1);
				}
			});
		}
	}
}
