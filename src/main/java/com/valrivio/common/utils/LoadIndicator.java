/*
 * Builds a full-size white overlay and adds it as the last child of a root ViewGroup, so it draws
 * over the content. The overlay is a vertical LinearLayout holding an icon and a line of text. The
 * layer is found again by its tag, which lets repeated show calls reuse it and hide calls remove
 * it. For an Activity the root is the android.R.id.content view. A root that is not a ViewGroup
 * makes every call do nothing.
 */
package com.valrivio.common.utils;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrivio.common.application.Application;

/**
 * 页面等待层：盖在Activity内容区或Fragment根视图（FrameLayout/RelativeLayout）上，
 * 显示Application设置的等待图标和动画；网络错误时显示原因，点击重试。
 * There is at most one layer per root: showing again reuses it, hiding is safe when none is shown.
 */
public final class LoadIndicator {

	public enum AnimationMode {
		Alpha
	}

	/**
	 * Also serves as the view tag that marks the overlay; find compares each direct child's tag
	 * against it.
	 */
	private static final String TAG = "LoadIndicator";

	public static void showLoading(Activity a) {
		showLoading(a, null);
	}

	public static void showLoading(Activity a, String text) {
		show(content(a), text, null);
	}

	public static void showLoading(View root) {
		show(root, null, null);
	}

	public static void showNetError(Activity a, String message, View.OnClickListener onRetry) {
		// Passing a retry listener marks the error state, which also keeps the icon from animating
		// in show.
		show(content(a), message + "\n点击重试", onRetry);
	}

	public static void hideLoading(Activity a) {
		hideLoading(content(a));
	}

	public static void hideLoading(View root) {
		View layer = find(root);
		if (layer != null) {
			// Ends the pulsing animation started in show together with the layer.
			layer.clearAnimation();
			((ViewGroup) root).removeView(layer);
		}
	}

	private static View content(Activity a) {
		return a == null ? null : a.findViewById(android.R.id.content);
	}

	private static View find(View root) {
		if (!(root instanceof ViewGroup)) {
			return null;
		}
		ViewGroup group = (ViewGroup) root;
		for (int i = 0; i < group.getChildCount(); i++) {
			if (TAG.equals(group.getChildAt(i).getTag())) {
				return group.getChildAt(i);
			}
		}
		return null;
	}

	private static void show(View root, String text, View.OnClickListener onRetry) {
		// Also covers a null root, since instanceof is false for null.
		if (!(root instanceof ViewGroup)) {
			return;
		}
		LinearLayout layer = (LinearLayout) find(root);
		if (layer == null) {
			layer = new LinearLayout(root.getContext());
			layer.setTag(TAG);
			layer.setOrientation(LinearLayout.VERTICAL);
			layer.setGravity(Gravity.CENTER);
			layer.setBackgroundColor(Color.WHITE);
			ImageView icon = new ImageView(root.getContext());
			// 0 means no icon was configured. The ImageView then stays empty but still holds child
			// index 0.
			if (Application.getLoadingIcon() != 0) {
				icon.setImageResource(Application.getLoadingIcon());
			}
			layer.addView(icon);
			TextView tv = new TextView(root.getContext());
			tv.setGravity(Gravity.CENTER);
			tv.setTextColor(Color.GRAY);
			layer.addView(tv);
			((ViewGroup) root).addView(layer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
		// 等待时整层吞掉点击，出错时点击重试
		layer.setOnClickListener(onRetry);
		layer.setClickable(true);
		// Children are fetched by index, 0 for the icon and 1 for the text, in the order they were
		// added above. A reused layer keeps that order.
		TextView tv = (TextView) layer.getChildAt(1);
		tv.setText(text);
		// GONE rather than INVISIBLE, so the icon alone is centred when there is no text.
		tv.setVisibility(text == null ? View.GONE : View.VISIBLE);
		View icon = layer.getChildAt(0);
		// Cleared first so a reused layer never stacks animations or keeps pulsing in the error
		// state.
		icon.clearAnimation();
		if (onRetry == null && Application.getLoadAnimation() == AnimationMode.Alpha) {
			// Fades from full to 30% opacity over 600 ms and back, repeating until cleared.
			Animation anim = new AlphaAnimation(1.0f, 0.3f);
			anim.setDuration(600);
			anim.setRepeatMode(Animation.REVERSE);
			anim.setRepeatCount(Animation.INFINITE);
			icon.startAnimation(anim);
		}
	}
}
