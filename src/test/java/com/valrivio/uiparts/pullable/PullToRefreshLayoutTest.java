package com.valrivio.uiparts.pullable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

@RunWith(RobolectricTestRunner.class)
public class PullToRefreshLayoutTest {

	@Test
	public void pullUpLoadsMoreOnlyWhenAllowed() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PullToRefreshLayout layout = new PullToRefreshLayout(activity, null);
		ListView list = new ListView(activity);
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new String[] { "a", "b" }));
		layout.addView(list);
		activity.setContentView(layout);
		final StringBuilder calls = new StringBuilder();
		layout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh(PullToRefreshLayout p) {
				calls.append("R");
			}

			@Override
			public void onLoadMore(PullToRefreshLayout p) {
				calls.append("L");
			}
		});
		shadowOf(Looper.getMainLooper()).idle();

		layout.setAllowLoadmore(false);
		drag(layout, 400, 50);
		assertEquals("", calls.toString());
		layout.setAllowLoadmore(true);
		drag(layout, 400, 50);
		assertEquals("L", calls.toString());
	}

	private static void drag(View view, float fromY, float toY) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		for (int i = 1; i <= 5; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, toY, 0));
	}
}
