/*
 * ViewFlipper of NetImageViews that changes images every three seconds. Each image slides up out
 * of view while the next one rises from below. Images are added directly as children, so they
 * start loading at addItem. updateLayout then applies the scale type, shows the first image and
 * starts flipping.
 */
package com.valrivio.uiparts.imageview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.valrivio.common.utils.AsyncImageLoader;

/**
 * 自下而上轮流显示的网络图片横幅(广告条). 先 addItem, 再 updateLayout.
 */
public class VerticalNetImageBanner extends ViewFlipper {

	public interface OnItemClickListener {
		void onClick(VerticalNetImageBanner banner, int position, Object userdata);
	}

	private ImageView.ScaleType mScaleType = ImageView.ScaleType.CENTER_CROP;
	private OnItemClickListener mListener = null;

	public VerticalNetImageBanner(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFlipInterval(3000);
		setInAnimation(slide(1, 0));
		// Offsets are in view heights. The incoming child moves from one height below to its
		// place, and the outgoing one from its place to one height above, each over 500 ms.
		setOutAnimation(slide(0, -1));
	}

	private static Animation slide(float fromY, float toY) {
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
		animation.setDuration(500);
		return animation;
	}

	/** 移除所有图片 */
	public void cleanAll() {
		stopFlipping();
		removeAllViews();
	}

	/**
	 * 添加一张图片
	 * @param isNetImage 是网络图片(都是)
	 * @param userdata 点击时交回
	 */
	public void addItem(String imageUrl, boolean isNetImage, AsyncImageLoader loader, final Object userdata) {
		// The position is fixed when the image is added. After cleanAll removes all children, the
		// next image gets 0 again.
		final int position = getChildCount();
		NetImageView image = new NetImageView(getContext());
		image.setImage(imageUrl, loader);
		image.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null)
					mListener.onClick(VerticalNetImageBanner.this, position, userdata);
			}
		});
		addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setImageScaleType(ImageView.ScaleType scaleType) {
		// Takes effect only at the next updateLayout, which is where children receive it.
		mScaleType = scaleType;
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mListener = listener;
	}

	/** 从第一张开始显示, 多于一张时轮流显示. */
	public void updateLayout() {
		for (int i = 0; i < getChildCount(); i++)
			((ImageView) getChildAt(i)).setScaleType(mScaleType);
		setDisplayedChild(0);
		// A single image is shown without flipping, since there is nothing to alternate with.
		if (getChildCount() > 1)
			startFlipping();
	}
}
