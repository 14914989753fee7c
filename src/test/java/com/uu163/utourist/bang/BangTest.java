/*
 * Tests the 帮帮米 tab and its product screens against the in-JVM backend. It covers the ad banner
 * and product grid, the detail and booking screens with their count and balance limits, paging by
 * pulling the grid up, and a city change reloading products and ads. Activities are built by hand
 * from the intents a screen started, and their texts are read through TestBackend's helpers.
 */
package com.uu163.utourist.bang;

import static com.uu163.utourist.TestBackend.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TabHost;
import android.widget.TextView;

import com.uu163.utourist.Application;
import com.uu163.utourist.MainActivity;
import com.uu163.utourist.R;
import com.uu163.utourist.TestBackend;
import com.uu163.utourist.order.ListActivity;
import com.uu163.utourist.self.BangListActivity;
import com.uu163.utourist.user.LoginActivity;
import com.valrivio.common.utils.Utility;
import com.valrivio.uiparts.imageview.NetImageBanner;

/** The 帮帮米 tab: its ads, the products, and redeeming one from the balance. */
@RunWith(RobolectricTestRunner.class)
public class BangTest {
	@Before public void startBackend() throws Exception {
		TestBackend.start();
		TestBackend.logout();
	}

	/** MainActivity on the given tab, once the default city is known and the tab has loaded. */
	public static MainActivity openTab(int tab) throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(TestBackend.await(() -> ((Application) main.getApplication()).getCityId() != 0, 10000));
		((TabHost) main.findViewById(R.id.tabhost)).setCurrentTab(tab);
		return main;
	}

	/** The balance left after redeeming, as the screen shows it (less than 0 when short). */
	static int remain(BookActivity book) {
		String shown = text(book, R.id.bbm_remain);
		int n = Integer.parseInt(shown.replaceAll("\\D", ""));
		return shown.contains("不足") ? -n : n;
	}

	@Test public void redeemAProductFromTheBangTab() throws Exception {
		MainActivity main = openTab(2);
		// The default city's grid shows three cells, and the banner panel turns visible once its
		// ads arrive.
		assertTrue(TestBackend.await(() -> main.findViewById(R.id.gridView) != null && ((GridView) main.findViewById(R.id.gridView)).getChildCount() == 3
				&& main.findViewById(R.id.banner_panel).getVisibility() == View.VISIBLE, 10000));
		((ViewGroup) main.findViewById(R.id.banner)).getChildAt(0).performClick();
		assertEquals(BangListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		GridView grid = (GridView) main.findViewById(R.id.gridView);
		View cell = grid.getChildAt(0);
		assertEquals("彩灯公园门票兑换券", ((TextView) cell.findViewById(R.id.name)).getText().toString());
		assertEquals("100颗", ((TextView) cell.findViewById(R.id.need)).getText().toString());
		assertTrue(((TextView) cell.findViewById(R.id.remain)).getText().toString().matches("剩余\\d+张"));

		grid.performItemClick(cell, 0, 0);
		// The started intent is turned into a DetailActivity here, as Robolectric only records
		// started activities.
		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertTrue(TestBackend.await(() -> text(detail, R.id.name).equals("彩灯公园门票兑换券"), 10000));
		assertEquals("帮帮米：100颗", text(detail, R.id.bbm));
		detail.doBook(null);
		// Booking while logged out opens the login screen first; after logging in, the next intent
		// the detail screen started is the booking.
		assertEquals(LoginActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
		TestBackend.login("laozhang");
		Intent booking = shadowOf(detail).getNextStartedActivity();
		BookActivity book = Robolectric.buildActivity(BookActivity.class, booking).setup().get();
		assertTrue(TestBackend.await(() -> text(book, R.id.bbm_remain).length() > 0, 10000));
		// A null result shows the loading layer was removed once the balance loaded.
		assertNull("the loading layer is gone", book.findViewById(android.R.id.content).findViewWithTag("LoadIndicator"));

		// the count stops at the per-account limit of 2
		book.doAdd(null);
		// The second add asks past the limit, so a toast shows and the count stays 2.
		book.doAdd(null);
		assertEquals("每个帐号只能兑换2张！", ShadowToast.getTextOfLatestToast());
		assertEquals("2", text(book, R.id.count));
		// The balance after the chosen count, read before submitting; at 100 each, two items must
		// lower it by 200.
		int before = remain(book);
		((TextView) book.findViewById(R.id.mobile)).setText("13800000003");
		book.findViewById(R.id.submitPay).performClick();
		// Success finishes the booking screen and opens the order ListActivity.
		assertTrue(TestBackend.await(book::isFinishing, 10000));
		assertEquals(ListActivity.class.getName(), shadowOf(book).getNextStartedActivity().getComponent().getClassName());
		assertEquals("the balance shown drops by both items", before - 200, remain(book));

		// the server counts what the account redeemed before
		BookActivity again = Robolectric.buildActivity(BookActivity.class, booking).setup().get();
		assertTrue(TestBackend.await(() -> text(again, R.id.bbm_remain).length() > 0, 10000));
		((TextView) again.findViewById(R.id.mobile)).setText("13800000003");
		// The server refuses with its own wording (账号, not the screen's 帐号), and the screen stays
		// open.
		again.doSubmit(null);
		toast("每个账号最多兑换2张！");
		assertFalse(again.isFinishing());
	}

	@Test public void pullingUpTheGridLoadsTheNextPage() throws Exception {
		// Sixteen extra products for city 4 are added inside a synchronized block on the shared
		// server state.
		synchronized (backend.Server.state) {
			for (int i = 1; i <= 16; i++) {
				backend.Server.state.list("products").put(new JSONObject().put("id", 4400 + i).put("cityId", 4).put("name", "乐山礼品" + i)
						.put("bbm", 10).put("leftCount", 9).put("priceUnit", "份").put("accountLimit", 0).put("detail", ""));
			}
		}
		// Saving city id 4 in preferences makes the app start in that city.
		Utility.savePreference(RuntimeEnvironment.getApplication(), new String[] { "cityId" }, new String[] { "4" });
		MainActivity main = openTab(2);
		// The first page holds 15 products, so the 16th needs the next page.
		assertTrue(TestBackend.await(() -> main.findViewById(R.id.gridView) != null && ((GridView) main.findViewById(R.id.gridView)).getCount() == 15, 10000));
		GridView grid = (GridView) main.findViewById(R.id.gridView);
		// Scrolls 500 px each round until the grid cannot scroll further down.
		assertTrue(TestBackend.await(() -> {
			grid.scrollListBy(500);
			return !grid.canScrollVertically(1);
		}, 5000));
		// Dragging refresh_view from y 300 up to 50 pulls past the bottom and starts the load.
		drag(main.findViewById(R.id.refresh_view), 300, 50, 25);
		assertTrue(TestBackend.await(() -> grid.getCount() == 16, 10000));
		// Position 15 is the sixteenth and last product added above.
		assertEquals("乐山礼品16", ((JSONObject) grid.getItemAtPosition(15)).getString("name"));
	}

	@Test public void aCityChangeShowsItsProductsAndTheAdOnce() throws Exception {
		MainActivity main = openTab(2);
		assertTrue(TestBackend.await(() -> main.findViewById(R.id.gridView) != null && ((GridView) main.findViewById(R.id.gridView)).getCount() == 3
				&& main.findViewById(R.id.banner_panel).getVisibility() == View.VISIBLE, 10000));
		NetImageBanner banner = (NetImageBanner) main.findViewById(R.id.banner);
		PagerAdapter ads = banner.getAdapter();
		((Application) main.getApplication()).setCity(2, "成都", "CHENGDU", "");
		// Comparing adapter identity shows that the banner got a new adapter.
		assertTrue(TestBackend.await(() -> ((GridView) main.findViewById(R.id.gridView)).getCount() == 1 && banner.getAdapter() != ads, 10000));
		assertEquals(1, banner.getAdapter().getCount());
	}

	@Test public void theCountStaysWithinStockAndBalance() throws Exception {
		// Product 402 opens straight on its detail screen, and traveller logs in only after it has
		// loaded.
		Intent open = new Intent().putExtra("productId", "402");
		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, open).setup().get();
		assertTrue(TestBackend.await(() -> text(detail, R.id.name).equals("冷吃兔礼盒"), 10000));
		TestBackend.login("traveller");
		detail.doBook(null);
		Intent booking = shadowOf(detail).getNextStartedActivity();
		BookActivity book = Robolectric.buildActivity(BookActivity.class, booking).setup().get();
		assertTrue(TestBackend.await(() -> text(book, R.id.bbm_remain).length() > 0, 10000));
		int stock = Integer.parseInt(text(book, R.id.remain).replaceAll("\\D", ""));
		((TextView) book.findViewById(R.id.count)).setText("999");
		assertEquals("超过库存！", ShadowToast.getTextOfLatestToast());
		assertEquals(String.valueOf(stock), text(book, R.id.count));
		assertTrue(text(book, R.id.bbm_remain).startsWith("帮帮米不足，还需要"));
		assertFalse(book.findViewById(R.id.submitPay).isEnabled());
		// Submitting anyway is refused with the balance toast.
		book.doSubmit(null);
		assertEquals("你的帮帮米不足！", ShadowToast.getTextOfLatestToast());

		((TextView) book.findViewById(R.id.count)).setText("1");
		((TextView) book.findViewById(R.id.mobile)).setText("");
		// With one item but no phone number, the phone check refuses.
		book.doSubmit(null);
		assertEquals("请输入手机号！", ShadowToast.getTextOfLatestToast());

		// out of stock while the balance covers one: submit stays off
		Intent soldOut = new Intent(booking).putExtra("product", new JSONObject(booking.getStringExtra("product")).put("leftCount", 0).toString());
		// The copied intent differs only in its product JSON, whose leftCount is 0.
		BookActivity none = Robolectric.buildActivity(BookActivity.class, soldOut).setup().get();
		assertTrue(TestBackend.await(() -> text(none, R.id.bbm_remain).startsWith("兑换后剩余"), 10000));
		assertFalse(none.findViewById(R.id.submitPay).isEnabled());

		TestBackend.logout();
		// Logged out, the booking screen toasts and finishes at once.
		BookActivity loggedOut = Robolectric.buildActivity(BookActivity.class, booking).setup().get();
		assertEquals("请先登录！", ShadowToast.getTextOfLatestToast());
		assertTrue(loggedOut.isFinishing());
	}
}
