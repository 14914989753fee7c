/*
 * Keeps in mUrl the URL it is waiting for or showing, and asks an AsyncImageLoader to load it. The
 * callback applies a bitmap only while its URL still equals mUrl. Any direct image setter clears
 * mUrl.
 */
package com.valrivio.uiparts.imageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.valrivio.common.utils.AsyncImageLoader;

/**
 * 按URL显示网络图片的 ImageView.
 * 只显示最后请求的URL的结果, 所以列表复用视图时不会显示旧图; 直接设置图片会取消等待中的URL.
 */
public class NetImageView extends ImageView {

	private String mUrl;

	public NetImageView(Context context) {
		super(context);
	}

	public NetImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImage(String url) {
		setImage(url, AsyncImageLoader.theDefault());
	}

	public void setImage(String url, AsyncImageLoader loader) {
		if (url != null && url.equals(mUrl))
			return;
		// Calls the superclass so the override below does not wipe mUrl. The old picture is
		// cleared before the new URL loads.
		super.setImageDrawable(null);
		mUrl = url == null || url.length() == 0 ? null : url;
		if (mUrl == null)
			return;
		// mUrl is assigned first because a cache hit calls onLoaded inside this call, and the
		// check there must already match.
		loader.loadDrawable(getContext(), url, new AsyncImageLoader.ImageCallback() {
			@Override
			public void onLoaded(Bitmap image, String imageUrl, Object userdata) {
				if (imageUrl.equals(mUrl))
					NetImageView.super.setImageDrawable(new BitmapDrawable(getResources(), image));
			}

			@Override
			public void onError(Exception ex, String imageUrl, Object userdata) {
				// 下次设置同一URL时重试
				if (imageUrl.equals(mUrl))
					mUrl = null;
			}
		});
	}

	// setImageBitmap 也经过这里
	@Override
	public void setImageDrawable(Drawable drawable) {
		mUrl = null;
		super.setImageDrawable(drawable);
	}

	@Override
	public void setImageResource(int resId) {
		mUrl = null;
		super.setImageResource(resId);
	}
}
