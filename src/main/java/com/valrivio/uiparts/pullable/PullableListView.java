/*
 * Fires the layout's autoLoad once each time the list reaches its last row while there is content
 * above it. The row count it fired for is kept, so the same bottom does not fire twice. Leaving
 * the bottom, or an empty list, resets it.
 */
package com.valrivio.uiparts.pullable;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 可在 PullToRefreshLayout 里自动加载更多的 ListView.
 */
public class PullableListView extends ListView {

	private PullToRefreshLayout mPullable = null;
	// 已为这个行数触发过加载, 离开底部后重置
	private int mLoadedCount = -1;

	public PullableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** 设置自动加载更多: 滚动到最后一行时加载. */
	public void setupAutoLoad(PullToRefreshLayout layout) {
		mPullable = layout;
	}

	// ListView 在滚动和布局后都会调用它, 不占用 setOnScrollListener.
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		int count = getCount();
		// 滚到底才算: 一屏放得下的内容(如加载时的占位行)不触发
		if (count == 0 || getLastVisiblePosition() < count - 1 || !canScrollVertically(-1)) {
			mLoadedCount = -1;
		} else if (mPullable != null && count != mLoadedCount) {
			mLoadedCount = count;
			// 布局结束后再加载
			post(new Runnable() {
				@Override
				public void run() {
					// A false return clears the remembered count, so the next scroll at the same
					// bottom tries again.
					if (!mPullable.autoLoad())
						mLoadedCount = -1;
				}
			});
		}
	}
}
