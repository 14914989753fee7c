/*
 * Checks the shop tab of MainActivity under Robolectric against the TestBackend server: the hall
 * view lists vendors by catalog, and the card view lists vendors by district. Tests open the tab,
 * wait for the async lists, click cells, and inspect the intents that Robolectric records,
 * building the follow-up vendor screens from them by hand. Small helpers read names, the chosen
 * underline and loaded HTML. The city-change test appends rows to the shared server state under
 * its lock, and removes them in a finally block.
 */
package com.uu163.utourist.mall;

import static com.uu163.utourist.TestBackend.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import backend.Server;

import com.uu163.utourist.Application;
import com.uu163.utourist.MainActivity;
import com.uu163.utourist.R;
import com.uu163.utourist.TestBackend;
import com.uu163.utourist.bang.BangTest;
import com.uu163.utourist.mall.scenic.ScenicHomeActivity;
import com.uu163.utourist.mall.shuttle.ShuttleHomeActivity;
import com.uu163.utourist.user.LoginActivity;
import com.valrivio.uiparts.imageview.NetImageBanner;

/** The 商家 tab: the hall's vendors by category, and the service-card vendors by district. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class MallTest {
	@Before public void startBackend() throws Exception {
		// The backend is started before logging out, so every test begins logged out; the vote
		// test logs in midway.
		TestBackend.start();
		TestBackend.logout();
	}

	static Intent started(Activity screen) {
		// Returns the next intent recorded for the screen, or null if nothing was started, as the
		// test without coordinates asserts.
		return shadowOf(screen).getNextStartedActivity();
	}

	/** The names a catalog strip or a list shows, one line each. */
	static String names(AdapterView<?> list, int id) {
		StringBuilder names = new StringBuilder();
		// With id 0 each child is itself the TextView; otherwise the id is looked up inside each
		// child. Only laid-out children are read, and trim drops the last newline, so an empty
		// list gives "".
		for (int i = 0; i < list.getChildCount(); i++) names.append(((TextView) (id == 0 ? list.getChildAt(i) : list.getChildAt(i).findViewById(id))).getText()).append('\n');
		return names.toString().trim();
	}

	/** Whether the cell of a catalog strip is underlined as the chosen one. */
	static boolean chosen(AdapterView<?> strip, int i) {
		// Index 3 of getCompoundDrawables is the bottom drawable; a non-null one marks the chosen
		// cell.
		return ((TextView) strip.getChildAt(i)).getCompoundDrawables()[3] != null;
	}

	static String html(Activity screen, int id) {
		// Reads the HTML last passed to loadDataWithBaseURL on that WebView.
		return shadowOf((WebView) screen.findViewById(id)).getLastLoadDataWithBaseURL().data;
	}

	@Test public void hallVendorsOpenTheScenicSpotAndTheBusTickets() throws Exception {
		MainActivity main = BangTest.openTab(3);
		View tab = main.findViewById(R.id.tab_shop);
		// The hall is ready once its grid has two cells and its ad banner is visible; 10 s is
		// allowed.
		assertTrue(TestBackend.await(() -> tab.findViewById(R.id.gridView) != null && ((AdapterView<?>) tab.findViewById(R.id.gridView)).getChildCount() == 2
				&& tab.findViewById(R.id.ads).getVisibility() == View.VISIBLE, 10000));
		View ads = tab.findViewById(R.id.ads);
		((ViewGroup) ads).getChildAt(0).performClick();
		assertEquals(ShuttleHomeActivity.class.getName(), started(main).getComponent().getClassName());

		AdapterView<?> catalogs = (AdapterView<?>) tab.findViewById(R.id.catalogs);
		assertEquals("景区门票\n汽车票\n旅行社", names(catalogs, 0));
		AdapterView<?> vendors = (AdapterView<?>) tab.findViewById(R.id.gridView);
		assertEquals("自贡恐龙博物馆\n自贡彩灯公园", names(vendors, R.id.name));
		// The first hall vendor must open the scenic home with its id 101 and its name as extras.
		vendors.performItemClick(vendors.getChildAt(0), 0, 0);
		Intent scenic = started(main);
		assertEquals(ScenicHomeActivity.class.getName(), scenic.getComponent().getClassName());
		assertEquals(101, scenic.getIntExtra("id", 0));
		assertEquals("自贡恐龙博物馆", scenic.getStringExtra("name"));

		catalogs.performItemClick(catalogs.getChildAt(1), 1, 0);
		// getCount waits for the new adapter data; the second wait, not asserted, gives the grid
		// time to lay the row out before names() reads the children.
		assertTrue(TestBackend.await(() -> vendors.getCount() == 1, 10000));
		TestBackend.await(() -> vendors.getChildCount() == 1, 1000);
		assertEquals("自贡汽车总站", names(vendors, R.id.name));
		vendors.performItemClick(vendors.getChildAt(0), 0, 0);
		assertEquals(ShuttleHomeActivity.class.getName(), started(main).getComponent().getClassName());
	}

	@Test public void serviceCardVendorsByDistrictAndOneVendorsDetail() throws Exception {
		MainActivity main = BangTest.openTab(3);
		View tab = main.findViewById(R.id.tab_shop);
		// Not asserted: if the card button never appears, the click below throws instead.
		TestBackend.await(() -> tab.findViewById(R.id.card) != null, 5000);
		tab.findViewById(R.id.card).performClick();
		assertTrue(TestBackend.await(() -> tab.findViewById(R.id.listView) != null && ((AdapterView<?>) tab.findViewById(R.id.listView)).getChildCount() == 3, 10000));
		View card = tab.findViewById(R.id.mall_card);
		assertTrue(TestBackend.await(() -> card.findViewById(R.id.ads).getVisibility() == View.VISIBLE, 10000));
		AdapterView<?> districts = (AdapterView<?>) card.findViewById(R.id.catalogs);
		assertEquals("全部\n自流井区\n贡井区\n大安区", names(districts, 0));
		AdapterView<?> vendors = (AdapterView<?>) card.findViewById(R.id.listView);
		assertEquals("【自流井】老字号冷吃兔\n【贡井】贡井盐帮菜馆\n大安客栈", names(vendors, R.id.name));
		// District 2 narrows the card list to that district's one vendor.
		districts.performItemClick(districts.getChildAt(2), 2, 0);
		assertTrue(TestBackend.await(() -> vendors.getChildCount() == 1, 10000));
		assertEquals("【贡井】贡井盐帮菜馆", names(vendors, R.id.name));
		// The vote count shown in the list row, used to expect one more after the vote, for
		// example 12 then 13.
		int good = Integer.parseInt(text(vendors.getChildAt(0), R.id.ding));

		vendors.performItemClick(vendors.getChildAt(0), 0, 0);
		VenderActivity vendor = Robolectric.buildActivity(VenderActivity.class, started(main)).setup().get();
		assertTrue(TestBackend.await(() -> text(vendor, R.id.name).equals("贡井盐帮菜馆"), 10000));
		assertEquals("￥68.00", text(vendor, R.id.avgPrice));
		assertEquals("地址：自贡市贡井区筱溪街8号", text(vendor, R.id.address));
		assertTrue(html(vendor, R.id.special).contains("水煮牛肉"));
		assertTrue(html(vendor, R.id.ensue).contains("明码标价"));
		assertTrue(html(vendor, R.id.coupon).contains("送甜品"));

		// voting asks for a login first, and a user votes once
		vendor.doDing(null);
		// Voting while logged out starts LoginActivity; once 1002 logs in, the vote must go
		// through on its own and raise the count.
		assertEquals(LoginActivity.class.getName(), started(vendor).getComponent().getClassName());
		TestBackend.login("xiaomei");
		assertTrue(TestBackend.await(() -> text(vendor, R.id.ding).equals(String.valueOf(good + 1)), 10000));
		assertEquals("操作成功！", ShadowToast.getTextOfLatestToast());
		vendor.doCai(null);
		// A second vote by the same user is refused with a toast.
		toast("您已经评价过该商家！");

		vendor.doCall(null);
		Intent dial = started(vendor);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0813-0000002", dial.getDataString());
		vendor.doAddress(null);
		VenderAddressActivity where = Robolectric.buildActivity(VenderAddressActivity.class, started(vendor)).setup().get();
		assertEquals("贡井盐帮菜馆", text(where, R.id.name));
		assertEquals("自贡市贡井区筱溪街8号", text(where, R.id.address));
		// The coordinate line is longitude then latitude, with four spaces between them.
		assertEquals("经度：104.715    纬度：29.3455", text(where, R.id.coordinate));
		vendor.doDetail(null);
		VenderDetailActivity intro = Robolectric.buildActivity(VenderDetailActivity.class, started(vendor)).setup().get();
		assertTrue(html(intro, R.id.detail).contains("地道盐帮菜"));
	}

	@Test public void aVendorWithoutCoordinatesHasNoAddressScreen() throws Exception {
		// Opens vendor 503 directly from extras, without going through the tab.
		Intent open = new Intent().putExtra("vendorId", 503).putExtra("goodCount", 5).putExtra("badCount", 2);
		VenderActivity vendor = Robolectric.buildActivity(VenderActivity.class, open).setup().get();
		assertTrue(TestBackend.await(() -> text(vendor, R.id.name).equals("大安客栈"), 10000));
		vendor.doAddress(null);
		assertEquals("暂无位置信息", ShadowToast.getTextOfLatestToast());
		// Without coordinates the address screen must not open; only the toast appears.
		assertEquals(null, started(vendor));
	}

	/** A city change starts both lists over in the new city: the first catalog, 全部, its rows and its ads, shown once. */
	@Test public void aCityChangeStartsTheShopOver() throws Exception {
		MainActivity main = BangTest.openTab(3);
		View tab = main.findViewById(R.id.tab_shop);
		assertTrue(TestBackend.await(() -> tab.findViewById(R.id.gridView) != null && ((AdapterView<?>) tab.findViewById(R.id.gridView)).getChildCount() == 2, 10000));
		AdapterView<?> catalogs = (AdapterView<?>) tab.findViewById(R.id.catalogs);
		// Catalog 1 and district 2 are picked first, so the reset to the first entry can be seen.
		catalogs.performItemClick(catalogs.getChildAt(1), 1, 0);
		assertTrue(TestBackend.await(() -> ((AdapterView<?>) tab.findViewById(R.id.gridView)).getCount() == 1, 10000));
		tab.findViewById(R.id.card).performClick();
		assertTrue(TestBackend.await(() -> tab.findViewById(R.id.listView) != null && ((AdapterView<?>) tab.findViewById(R.id.listView)).getChildCount() == 3, 10000));
		View card = tab.findViewById(R.id.mall_card);
		AdapterView<?> districts = (AdapterView<?>) card.findViewById(R.id.catalogs);
		AdapterView<?> vendors = (AdapterView<?>) card.findViewById(R.id.listView);
		districts.performItemClick(districts.getChildAt(2), 2, 0);
		assertTrue(TestBackend.await(() -> vendors.getChildCount() == 1, 10000));

		// 宜宾 has four districts, so its strip takes two rows, and a vendor with no location
		JSONArray cities = Server.state.list("districts"), cards = Server.state.list("cardVendors");
		synchronized (Server.state) {
			// Four districts with ids 71 to 74 in city 5; with the 全部 entry the strip then holds 5
			// cells.
			for (int i = 1; i <= 4; i++) cities.put(new JSONObject().put("id", 70 + i).put("cityId", 5).put("name", "宜宾" + i + "区"));
			// A card vendor in district 71 that has no location fields.
			cards.put(new JSONObject().put("id", 571).put("cityId", 5).put("districtId", 71).put("name", "宜宾燃面馆").put("coupon", "加面免费").put("ensure", "现煮现卖").put("goodCount", 3).put("badCount", 0));
		}
		try {
			NetImageBanner hallAds = (NetImageBanner) tab.findViewById(R.id.mall_hall).findViewById(R.id.ads), cardAds = (NetImageBanner) card.findViewById(R.id.ads);
			// The current ad adapters are kept so the wait below can tell by identity that they
			// were replaced.
			Object hallShown = hallAds.getAdapter(), cardShown = cardAds.getAdapter();
			((Application) main.getApplication()).setCity(5, "宜宾", "YIBIN", "");
			assertTrue(TestBackend.await(() -> hallAds.getAdapter() != hallShown && cardAds.getAdapter() != cardShown && districts.getCount() == 5, 10000));
			assertTrue(TestBackend.await(() -> vendors.getChildCount() == 1, 10000));
			assertEquals("宜宾燃面馆", names(vendors, R.id.name));
			// After the change the first district is chosen again and district 2 is not.
			assertTrue(chosen(districts, 0) && !chosen(districts, 2));
			assertEquals(View.VISIBLE, card.findViewById(R.id.expander).getVisibility());
			assertEquals(1, cardAds.getAdapter().getCount());
			assertEquals(1, hallAds.getAdapter().getCount());
			// Back on the hall, the first catalog must be chosen again, not catalog 1.
			tab.findViewById(R.id.hall).performClick();
			assertTrue(TestBackend.await(() -> chosen(catalogs, 0) && !chosen(catalogs, 1), 5000));
		} finally {
			synchronized (Server.state) {
				// Removes the four districts and the one vendor from the ends of the shared lists,
				// even when an assertion fails, so other tests see the state as it was.
				for (int i = 0; i < 4; i++) cities.remove(cities.length() - 1);
				cards.remove(cards.length() - 1);
			}
		}
	}
}
