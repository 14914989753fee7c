/*
 * Moves the header, content and footer together by mPullY. onLayout places the header just above
 * the content and the footer just below it, so a positive offset reveals the header and a negative
 * one the footer. dispatchTouchEvent turns a drag the content cannot scroll into a pull. On
 * release, the pull starts a refresh or load-more, or springs back. mState drives arrows, spinners
 * and texts through showState. The finish methods show a result text for one second before
 * returning to INIT.
 */
package com.valrivio.uiparts.pullable;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrivio.common.utils.Utility;

/**
 * 下拉刷新、上拉加载更多的容器.
 * 布局里唯一的子视图是内容(ListView、GridView等); 头部和尾部在代码里创建.
 */
public class PullToRefreshLayout extends RelativeLayout {

	public interface OnRefreshListener {
		/** 下拉刷新 */
		void onRefresh(PullToRefreshLayout pullToRefreshLayout);
		/** 上拉加载更多 */
		void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
	}

	/**
	 * Result code for the finish methods. It shares the value 0 with INIT but is only compared
	 * with a result argument.
	 */
	private static final int SUCCEED = 0;

	private static final int INIT = 0;
	private static final int RELEASE_TO_REFRESH = 1;
	private static final int REFRESHING = 2;
	private static final int RELEASE_TO_LOAD = 3;
	private static final int LOADING = 4;
	private static final int DONE = 5;

	private int mState = INIT;
	private OnRefreshListener mListener = null;
	private boolean mAllowRefresh = true;
	private boolean mAllowLoadmore = true;

	// 下拉为正, 上拉为负
	private float mPullY = 0;
	private float mLastY = 0;
	// 0 未拉动, 1 下拉, -1 上拉
	private int mPulling = 0;
	/**
	 * Height of the header and footer, and also the pull distance needed to trigger an action; 60
	 * dp is 120 px at density 2.
	 */
	private final int mBarHeight;

	private final LinearLayout mHeader;
	private final TextView mHeaderArrow;
	private final ProgressBar mHeaderProgress;
	private final TextView mHeaderText;
	private final LinearLayout mFooter;
	private final TextView mFooterArrow;
	private final ProgressBar mFooterProgress;
	private final TextView mFooterText;

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Assigned before the bars are built, because newBar reads it for the text padding.
		mBarHeight = Utility.dip2px(context, 60);
		mHeader = newBar(context);
		mHeaderArrow = (TextView) mHeader.getChildAt(0);
		mHeaderProgress = (ProgressBar) mHeader.getChildAt(1);
		mHeaderText = (TextView) mHeader.getChildAt(2);
		mFooter = newBar(context);
		mFooterArrow = (TextView) mFooter.getChildAt(0);
		mFooterProgress = (ProgressBar) mFooter.getChildAt(1);
		mFooterText = (TextView) mFooter.getChildAt(2);
		// Added in the constructor, so the header and footer precede any child inflated from the
		// layout file. getContent skips them by identity.
		addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, mBarHeight));
		addView(mFooter, new LayoutParams(LayoutParams.MATCH_PARENT, mBarHeight));
		showState(INIT);
	}

	/** 头部或尾部: 箭头、进度圈和提示文字. */
	private LinearLayout newBar(Context context) {
		LinearLayout bar = new LinearLayout(context);
		bar.setGravity(Gravity.CENTER);
		TextView arrow = new TextView(context);
		arrow.setTextSize(20);
		bar.addView(arrow);
		ProgressBar progress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		bar.addView(progress);
		TextView text = new TextView(context);
		text.setPadding(mBarHeight / 6, 0, 0, 0);
		bar.addView(text);
		return bar;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mListener = listener;
	}

	public void setAllowRefresh(boolean allow) {
		mAllowRefresh = allow;
	}

	public void setAllowLoadmore(boolean allow) {
		mAllowLoadmore = allow;
	}

	/** 显示刷新头并开始刷新, 正在刷新时也重新刷新. */
	public void autoRefresh() {
		// Holds the offset at exactly one bar height so the header stays fully visible during the
		// refresh.
		mPullY = mBarHeight;
		showState(REFRESHING);
		requestLayout();
		if (mListener != null)
			mListener.onRefresh(this);
	}

	public void refreshFinish() {
		refreshFinish(SUCCEED);
	}

	/** 结束刷新, 不在刷新时不做任何事. @param result 0成功, 1失败 */
	public void refreshFinish(int result) {
		if (mState != REFRESHING)
			return;
		finish(mHeaderText, result == SUCCEED ? "刷新成功" : "刷新失败");
	}

	public void loadmoreFinish() {
		loadmoreFinish(SUCCEED);
	}

	/** 结束加载, 不在加载时不做任何事. @param result 0成功, 1失败 */
	public void loadmoreFinish(int result) {
		if (mState != LOADING)
			return;
		finish(mFooterText, result == SUCCEED ? "加载成功" : "加载失败");
	}

	private void finish(TextView text, String tips) {
		showState(DONE);
		text.setText(tips);
		postDelayed(new Runnable() {
			@Override
			public void run() {
				// A refresh or load started during the delay changes the state, and the reset is
				// then skipped.
				if (mState == DONE) {
					mPullY = 0;
					showState(INIT);
					requestLayout();
				}
			}
		}, 1000);
	}

	/** PullableListView 滑到底时调用: 允许且空闲时开始加载更多. */
	boolean autoLoad() {
		// Only from INIT, so a load never starts on top of a refresh, another load or a result
		// still on display.
		if (!mAllowLoadmore || mState != INIT)
			return false;
		loadMore();
		return true;
	}

	private void loadMore() {
		mPullY = -mBarHeight;
		showState(LOADING);
		requestLayout();
		if (mListener != null)
			mListener.onLoadMore(this);
	}

	private void showState(int state) {
		mState = state;
		// The arrows flip once the pull passes the threshold, and show only while idle or pulling.
		mHeaderArrow.setText(state == RELEASE_TO_REFRESH ? "↑" : "↓");
		mFooterArrow.setText(state == RELEASE_TO_LOAD ? "↓" : "↑");
		mHeaderArrow.setVisibility(state == INIT || state == RELEASE_TO_REFRESH ? VISIBLE : GONE);
		mFooterArrow.setVisibility(state == INIT || state == RELEASE_TO_LOAD ? VISIBLE : GONE);
		mHeaderProgress.setVisibility(state == REFRESHING ? VISIBLE : GONE);
		mFooterProgress.setVisibility(state == LOADING ? VISIBLE : GONE);
		// DONE keeps the result text set by finish, so the normal texts are not written over it.
		if (state == DONE)
			return;
		mHeaderText.setText(state == RELEASE_TO_REFRESH ? "释放立即刷新" : state == REFRESHING ? "正在刷新" : "下拉刷新");
		mFooterText.setText(state == RELEASE_TO_LOAD ? "释放立即加载" : state == LOADING ? "正在加载" : "上拉加载更多");
	}

	private View getContent() {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child != mHeader && child != mFooter)
				return child;
		}
		return null;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		View content = getContent();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getY();
			mPulling = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getY() - mLastY;
			mLastY = ev.getY();
			// Direction is decided once per gesture, while idle, from the first move that
			// qualifies: down when the content is already at its top, up when it is at its bottom.
			if (mPulling == 0 && mState == INIT && content != null) {
				if (dy > 0 && mAllowRefresh && !content.canScrollVertically(-1))
					mPulling = 1;
				else if (dy < 0 && mAllowLoadmore && !content.canScrollVertically(1))
					mPulling = -1;
				if (mPulling != 0) {
					// 内容不再跟随这次手势
					MotionEvent cancel = MotionEvent.obtain(ev);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					super.dispatchTouchEvent(cancel);
					cancel.recycle();
				}
			}
			if (mPulling == 0)
				break;
			// 拉动阻力: 手指移动两倍距离
			mPullY = mPulling > 0 ? Math.max(mPullY + dy / 2, 0) : Math.min(mPullY + dy / 2, 0);
			if (mPulling > 0)
				showState(mPullY >= mBarHeight ? RELEASE_TO_REFRESH : INIT);
			else
				showState(-mPullY >= mBarHeight ? RELEASE_TO_LOAD : INIT);
			requestLayout();
			// Returning here keeps the moves from reaching the content while pulling.
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A gesture that never became a pull reaches the children as usual.
			if (mPulling == 0)
				break;
			mPulling = 0;
			if (mState == RELEASE_TO_REFRESH) {
				autoRefresh();
			} else if (mState == RELEASE_TO_LOAD) {
				loadMore();
			} else {
				// Released short of the threshold, the bars spring back with no listener call.
				mPullY = 0;
				requestLayout();
			}
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		View content = getContent();
		int offset = (int) mPullY;
		int width = r - l;
		// Children are positioned by hand, ignoring RelativeLayout rules. The content keeps its
		// measured size, and only its vertical position changes.
		int height = content == null ? 0 : content.getMeasuredHeight();
		// With mPullY at 0 the header spans from -mBarHeight to 0, just above the visible area,
		// and the footer starts right under the content.
		mHeader.layout(0, offset - mBarHeight, width, offset);
		if (content != null)
			content.layout(0, offset, content.getMeasuredWidth(), offset + height);
		mFooter.layout(0, offset + height, width, offset + height + mBarHeight);
	}
}
