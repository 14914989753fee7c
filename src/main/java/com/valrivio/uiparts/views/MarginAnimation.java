/*
 * Animates only the top margin. The start value is read from the view's current MarginLayoutParams
 * when the animation is built. Each frame writes the interpolated topMargin back through
 * setLayoutParams.
 */
package com.valrivio.uiparts.views;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * 边距动画：从视图当前的边距逐帧变到目标边距
 */
public class MarginAnimation extends Animation {

	/** 动画的边距，调用方只用上边距 */
	public enum Margin {
		Top
	}

	private final View mView;

	private final int mFrom;

	private final int mTo;

	public MarginAnimation(View view, Margin which, int toMargin, int durationMs) {
		mView = view;
		// The view must already carry MarginLayoutParams, or this cast throws ClassCastException.
		mFrom = ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).topMargin;
		mTo = toMargin;
		setDuration(durationMs);
	}

	@Override
	protected void applyTransformation(float t, Transformation trans) {
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mView.getLayoutParams();
		lp.topMargin = (int) (mFrom + (mTo - mFrom) * t);
		mView.setLayoutParams(lp);
	}
}
