package com.valrivio.uiparts.pullable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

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

// The app's own Application does not compile yet, so the plain one hosts the test.
@RunWith(RobolectricTestRunner.class)
public class PullToRefreshLayoutTest {

	@Test
	public void pullDownRefreshesAndPullUpLoadsMoreWhenAllowed() {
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

		drag(layout, 50, 400);
		assertEquals("R", calls.toString());
		// Callers finish both, whichever gesture started the load.
		layout.loadmoreFinish(0);
		layout.refreshFinish(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		layout.setAllowLoadmore(false);
		drag(layout, 400, 50);
		assertEquals("R", calls.toString());
		layout.setAllowLoadmore(true);
		drag(layout, 400, 50);
		assertEquals("RL", calls.toString());
	}

	private static void drag(View view, float fromY, float toY) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		for (int i = 1; i <= 5; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, toY, 0));
	}
}
