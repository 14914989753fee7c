/*
 * Each frame sets the view's layout height to a straight line between the two heights and asks for
 * layout again; e.g. from 100 to 300 at t = 0.25 gives 150.
 */
package com.valrivio.uiparts.views;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * 高度动画：逐帧改变视图的布局高度，结束后保持最终高度
 */
public class HeightAnimation extends Animation {

	private final View mView;

	private final int mFrom;

	private final int mTo;

	public HeightAnimation(View view, int fromHeight, int toHeight) {
		mView = view;
		mFrom = fromHeight;
		mTo = toHeight;
	}

	@Override
	protected void applyTransformation(float t, Transformation trans) {
		mView.getLayoutParams().height = (int) (mFrom + (mTo - mFrom) * t);
		mView.requestLayout();
	}
}
