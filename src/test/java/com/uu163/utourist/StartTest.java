/*
 * Builds MainActivity against the in-JVM backend and checks the first screen: five tab labels in
 * order, tab 0 current, and the server's default city (id 1, 自贡, ZIGONG) stored in Application and
 * in preferences.
 */
package com.uu163.utourist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.widget.TabHost;
import android.widget.TextView;

import com.valrivio.common.utils.Utility;

/** The program as it starts: MainActivity from the manifest, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test public void opensOnTheMessageTabWithTheDefaultCityFromTheServer() throws Exception {
		TestBackend.start();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TabHost tabs = (TabHost) main.findViewById(R.id.tabhost);
		String[] labels = { "消息", "城市", "帮帮米", "商家", "我的" };
		assertEquals(labels.length, tabs.getTabWidget().getChildCount());
		for (int i = 0; i < labels.length; i++) {
			// Each tab's label is the TextView with id 1000 inside its indicator.
			assertEquals(labels[i], ((TextView) tabs.getTabWidget().getChildAt(i).findViewById(1000)).getText());
		}
		assertEquals(0, tabs.getCurrentTab());
		Application app = (Application) main.getApplication();
		// The city arrives asynchronously, so the looper runs for up to ten seconds before the
		// preferences are read.
		assertTrue(TestBackend.await(() -> app.getCityId() != 0, 10000));
		String[] saved = Utility.readPreference(app, new String[] { "cityId", "city", "spell" });
		assertEquals("1", saved[0]);
		assertEquals("自贡", saved[1]);
		assertEquals("ZIGONG", saved[2]);
	}
}
