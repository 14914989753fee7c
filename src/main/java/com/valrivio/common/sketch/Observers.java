/*
 * Wraps a global layout listener in a size check. The callback then sees only size changes, and it
 * can unregister itself by returning true.
 */
package com.valrivio.common.sketch;

import android.view.View;
import android.view.ViewTreeObserver;

public final class Observers {

	public interface OnLayoutChangedListener {
		/**
		 * @return true时不再观察
		 */
		boolean onLayoutChanged(View v);
	}

	/**
	 * 视图布局后尺寸有变化（含第一次布局）时通知，尺寸不变不通知，以免监听里改布局而反复布局
	 */
	public static void observeLayout(final View v, final OnLayoutChangedListener l) {
		v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			// Starts at -1, so the first layout counts as a change even at 0x0.
			private int mWidth = -1;

			private int mHeight = -1;

			@Override
			public void onGlobalLayout() {
				// Example: 100x50 followed by 100x50 again returns here; 100x60 stores the new
				// size and notifies.
				if (v.getWidth() == mWidth && v.getHeight() == mHeight) {
					return;
				}
				mWidth = v.getWidth();
				mHeight = v.getHeight();
				// Returning false keeps the listener registered for later size changes.
				if (l.onLayoutChanged(v)) {
					v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			}
		});
	}
}
