/*
 * Opens GuideActivity on its guide tab for city 1 and checks its article lists against the test
 * backend. An article that has a text expands into a WebView, and one without shows its
 * description. A second tap collapses it again. Switching to the culture tab changes the title bar
 * and the list, and the rebuilt activity after recreate can load that tab again. articles finds
 * the ListView inside a tab's container and waits until it has a child.
 */
package com.uu163.utourist.city;

import static com.uu163.utourist.TestBackend.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.uu163.utourist.Application;
import com.uu163.utourist.R;
import com.uu163.utourist.TestBackend;

/** The city's travel guide and history-culture articles, opened from the city tab's header. */
@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {
	static ListView articles(GuideActivity guide, int tab) throws Exception {
		ListView[] list = new ListView[1];
		// The array lets the lambda assign the found list; the wait ends once the tab exists and
		// has at least one bound row, or fails after 5 s.
		assertTrue(TestBackend.await(() -> (list[0] = (ListView) guide.findViewById(tab).findViewById(R.id.listView)) != null && list[0].getChildCount() > 0, 5000));
		return list[0];
	}

	@Test public void listsTheGuideAndCultureArticlesAndOpensTheirText() throws Exception {
		TestBackend.start();
		Application app = (Application) org.robolectric.RuntimeEnvironment.getApplication();
		app.setCity(1, "自贡", "ZIGONG", "");
		// tabIndex 0 opens the travel guide tab, as the compass button does.
		ActivityController<GuideActivity> controller = Robolectric.buildActivity(GuideActivity.class, new Intent().putExtra("tabIndex", 0)).setup();
		GuideActivity guide = controller.get();
		ListView list = articles(guide, R.id.city_guide);
		assertEquals(3, list.getCount());
		assertEquals("自贡两日游路线", text(list.getChildAt(0), R.id.title));
		assertEquals("交通出行", text(list.getChildAt(2), R.id.title));

		// an article with a text shows it; one without shows its description
		list.getChildAt(0).findViewById(R.id.expand).performClick();
		// The text is loaded into the WebView asynchronously, so its visibility is awaited.
		assertTrue(TestBackend.await(() -> list.getChildAt(0).findViewById(R.id.webView).getVisibility() == View.VISIBLE, 5000));
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.content).getVisibility());
		String html = shadowOf((WebView) list.getChildAt(0).findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("第一天"));
		list.getChildAt(2).findViewById(R.id.expand).performClick();
		// No visible change can be awaited for a description-only article, so the test just lets
		// 500 ms pass.
		TestBackend.await(() -> false, 500);
		assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.webView).getVisibility());
		assertEquals("从成都、重庆乘汽车或高铁到自贡，市内公交和出租车都很方便。", text(list.getChildAt(2), R.id.content));
		// A second tap on the same expand button collapses the article.
		list.getChildAt(0).findViewById(R.id.expand).performClick();
		assertTrue(TestBackend.await(() -> list.getChildAt(0).findViewById(R.id.webView).getVisibility() == View.GONE, 2000));

		// doCulture switches to the culture tab and renames the title bar.
		guide.doCulture(null);
		ListView culture = articles(guide, R.id.city_culture);
		assertEquals("历史文化", ((TextView) guide.findViewById(R.id.titlebar)).getText().toString());
		assertEquals(2, culture.getCount());
		assertEquals("千年盐都", text(culture.getChildAt(0), R.id.title));

		// rotated: the rebuilt culture tab lists the culture articles again
		GuideActivity rotated = controller.recreate().get();
		rotated.doCulture(null);
		assertEquals("千年盐都", text(articles(rotated, R.id.city_culture).getChildAt(0), R.id.title));
	}
}
