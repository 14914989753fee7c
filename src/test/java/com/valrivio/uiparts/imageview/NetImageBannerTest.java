/*
 * Puts a NetImageBanner in a 300×200 frame of a real activity, adds two items, shows the second
 * and taps its centre. The listener must get position 1 and that item's userdata.
 */
package com.valrivio.uiparts.imageview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.valrivio.common.utils.AsyncImageLoader;

@RunWith(RobolectricTestRunner.class)
public class NetImageBannerTest {

	@Test
	public void tapReportsTheShownItem() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout root = new FrameLayout(activity);
		NetImageBanner banner = new NetImageBanner(activity, null);
		// A fixed size gives the banner real bounds, so the tap at (150, 100) lands in its middle.
		root.addView(banner, new FrameLayout.LayoutParams(300, 200));
		activity.setContentView(root);
		AsyncImageLoader loader = new AsyncImageLoader();
		// The URLs are left empty; only the userdata strings matter, since they tell which item is
		// reported.
		banner.addItem("", true, loader, "first");
		banner.addItem("", true, loader, "second");
		final StringBuilder clicked = new StringBuilder();
		banner.setOnItemClickListener(new NetImageBanner.OnItemClickListener() {
			@Override
			public void onClick(NetImageBanner b, int position, Object userdata) {
				clicked.append(position).append(userdata);
			}
		});
		banner.updateLayout();
		banner.showImageAt(1);
		// Idling the looper runs whatever showImageAt posted before the tap arrives.
		shadowOf(Looper.getMainLooper()).idle();

		// DOWN at 0 ms and UP at 10 ms at the same point, with no movement, so the banner must
		// read a tap, not a swipe.
		banner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 150, 100, 0));
		banner.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 150, 100, 0));
		// Idled again in case the click is delivered through a post.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1second", clicked.toString());
	}
}
