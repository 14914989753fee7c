/*
 * Exercises the order screens against the backend that TestBackend starts, logged in as the seeded
 * traveller. Each next screen is built with Robolectric from the intent the previous screen
 * recorded as started, so the tests follow the same path a tap would take: MainActivity, then
 * ListActivity, then DetailActivity. Orders are created directly through Bang api calls via
 * order(), which blocks in TestBackend.await until the listener fills a one-slot array. Server
 * state lives for the whole JVM, so assertions look for particular order numbers rather than
 * relying on counts alone.
 */
package com.uu163.utourist.order;

import static com.uu163.utourist.TestBackend.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;

import com.uu163.utourist.MainActivity;
import com.uu163.utourist.R;
import com.uu163.utourist.TestBackend;
import com.uu163.utourist.api.Bang;
import com.uu163.utourist.api.JsonInvoke;

/** The orders of 我的: the paged list, an order's detail, redeeming a 帮帮米 order and the refund call. */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {
	/** The traveller's scenic ticket order in the seed data, paid before. */
	static final String PaidTickets = "2026100500001";

	/**
	 * Logging out first means a session left by an earlier test in the same JVM can't leak into
	 * this login.
	 */
	@Before public void login() throws Exception {
		TestBackend.start();
		TestBackend.logout();
		TestBackend.login("traveller");
	}

	@Test public void listPagesThroughTheOrdersAndTheDetailShowsLinesContactAndStatus() throws Exception {
		// Sixteen recharge orders of 1 to 16 yuan are more than one page of 15, so the list has to
		// page at least once; the 16-yuan order is made last and is the one row 0 later shows as
		// ￥16.00.
		for (int i = 1; i <= 16; i++) {
			// The lambda can only capture an effectively final local, so the loop counter is
			// copied first.
			int money = i;
			order(l -> Bang.recharge(1001, money, l));
		}
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((TabHost) main.findViewById(R.id.tabhost)).setCurrentTab(4);
		// The 我的 tab fills in only after it loads, so the test waits for the orders button to
		// exist before clicking it.
		assertTrue(TestBackend.await(() -> main.findViewById(R.id.orders) != null, 5000));
		main.findViewById(R.id.orders).performClick();
		ListActivity list = Robolectric.buildActivity(ListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.listView);
		// newest first, 15 a page: scrolling to the end loads the next pages, down to the oldest order
		assertTrue(TestBackend.await(() -> {
			// a user scrolls on after the last page's "done" has shown for its second
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			// The wait ends once the list holds more than the 16 fresh orders and its last row is
			// the seeded paid order, which is the oldest and so comes last.
			rows.setSelection(rows.getCount() - 1);
			return rows.getCount() > 16 && ordNo(rows, rows.getCount() - 1).equals(PaidTickets);
		}, 20000));
		// row() inflates a fresh row through the adapter, so the check doesn't depend on which
		// rows are laid out on screen.
		View newest = row(rows, 0);
		assertEquals("待支付", text(newest, R.id.status));
		assertEquals("￥16.00", text(newest, R.id.totalPrice));

		// The last row is the seeded paid ticket order the paging loop stopped on.
		shadowOf(rows).performItemClick(rows.getCount() - 1);
		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		// The detail fills in asynchronously; the order number appearing in its field marks the
		// load as done.
		assertTrue(TestBackend.await(() -> text(detail, R.id.number).equals(PaidTickets), 10000));
		assertEquals("待使用", text(detail, R.id.status));
		assertEquals("60851372", text(detail, R.id.code));
		assertEquals("￥120.00", text(detail, R.id.totalPrice));
		View line = row((ListView) detail.findViewById(R.id.products), 0);
		assertEquals("成人票 ￥60.00 x2 使用时间：2026-10-06",
				text(line, R.id.name) + " " + text(line, R.id.price) + " " + text(line, R.id.count) + " " + text(line, R.id.date));
		assertEquals("王小游 13800000001 510300199001010011",
				text(detail, R.id.people) + " " + text(detail, R.id.mobile) + " " + text(detail, R.id.pid));
		// A paid order shows no pay button and offers a refund instead.
		assertEquals(View.GONE, detail.findViewById(R.id.pay).getVisibility());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.refund).getVisibility());
	}

	@Test public void refundDialsTheServiceNumber() throws Exception {
		// The order type "S" and the order number are passed as the list would pass them, through
		// detail().
		DetailActivity detail = detail("S", PaidTickets);
		detail.findViewById(R.id.refund).performClick();
		// Refund opens a dialog whose call button starts a dial intent and then closes the dialog,
		// which the last assertion checks.
		ShadowDialog.getLatestDialog().findViewById(R.id.call).performClick();
		Intent call = shadowOf(detail).getNextStartedActivity();
		assertEquals("tel:000-0000000", call.getDataString());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test public void productOrderIsRedeemedFromTheBalanceAndShowsPaidUnlessTheBalanceIsShort() throws Exception {
		// order() fails the test with an AssertionError if the server answers onNG, so the
		// returned JSON always holds the new order.
		JSONObject order = order(l -> Bang.bookProduct(1001, 402, 1, "13800000001", l));
		ListActivity list = Robolectric.buildActivity(ListActivity.class).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.listView);
		assertTrue(TestBackend.await(() -> ordNo(rows, 0).equals(order.optString("ordNo")), 10000));
		// Product orders are priced in 颗 rather than yuan; 80颗 here is the price of one unit.
		assertEquals("80颗", text(row(rows, 0), R.id.totalPrice));
		shadowOf(rows).performItemClick(0);
		// The request code is kept so that it can be handed back to the list later, together with
		// the detail's result.
		ShadowActivity.IntentForResult opened = shadowOf(list).getNextStartedActivityForResult();
		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, opened.intent).setup().get();
		assertTrue(TestBackend.await(() -> detail.findViewById(R.id.pay).getVisibility() == View.VISIBLE, 10000));
		assertEquals("兑换", text(detail, R.id.pay));
		detail.findViewById(R.id.pay).performClick();
		// On a successful redemption the detail finishes and starts a fresh detail for the same
		// order.
		assertTrue(TestBackend.await(detail::isFinishing, 10000));
		assertEquals("支付成功，请查看兑换码！", ShadowToast.getTextOfLatestToast());

		// the fresh detail shows the code, and the list, given the result, reloads with the order paid
		DetailActivity paid = Robolectric.buildActivity(DetailActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
		assertTrue(TestBackend.await(() -> text(paid, R.id.status).equals("待使用"), 10000));
		assertEquals(8, text(paid, R.id.code).length());
		assertEquals(View.GONE, paid.findViewById(R.id.pay).getVisibility());
		// The finished detail reports RESULT_OK; the list reloads only when it is given that
		// result.
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
		// The result is passed in by hand with the original request code and no data intent.
		shadowOf(list).callOnActivityResult(opened.requestCode, shadowOf(detail).getResultCode(), null);
		// Requiring more than one row keeps the wait going while the reloaded list is still empty
		// or partly filled.
		assertTrue(TestBackend.await(() -> rows.getCount() > 1 && text(row(rows, 0), R.id.status).equals("待使用"), 10000));

		// 小蓝 has 100 颗, and what the chat tests' invitations paid her: an order of 240 颗 is refused and stays unpaid
		TestBackend.logout();
		TestBackend.login("xiaolan");
		// Three units at the 80颗 seen above come to 3 × 80 = 240颗, more than the balance the test
		// comment gives.
		JSONObject big = order(l -> Bang.bookProduct(1004, 402, 3, "13800000004", l));
		// This product order is opened with order type "O".
		DetailActivity refused = detail("O", big.getString("ordNo"));
		refused.findViewById(R.id.pay).performClick();
		toast("支付失败，请到订单列表重新支付！");
		// A refused payment leaves the detail open and the order unpaid.
		assertFalse(refused.isFinishing());
		assertEquals("待支付", text(refused, R.id.status));
	}

	/** The detail screen as the list opens it, once loaded. */
	public static DetailActivity detail(String type, String ordNo) throws Exception {
		// The extras keys orderNo and orderType are the ones DetailActivity reads to load its
		// order.
		Intent intent = new Intent().putExtra("orderNo", ordNo).putExtra("orderType", type);
		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
		// The screen counts as loaded once its number field shows the requested order number.
		assertTrue(TestBackend.await(() -> text(detail, R.id.number).equals(ordNo), 10000));
		return detail;
	}

	/** Makes an order through an api call and waits for its answer ({ordType, ordNo}). */
	public static JSONObject order(Consumer<JsonInvoke.OnResultListener> call) throws Exception {
		// The anonymous listener can't assign to a captured local, so the result travels back
		// through a one-element array.
		JSONObject[] made = new JSONObject[1];
		call.accept(new JsonInvoke.OnResultListener() {
			@Override public void onOK(JSONObject result) {
				made[0] = result;
			}

			@Override public void onNG(boolean netError, String reason) {
				// A server refusal is thrown from the callback as an AssertionError carrying the
				// server's reason.
				throw new AssertionError(reason);
			}
		});
		// Waits up to 10 s for onOK; if it never arrives the test fails here and no null is
		// returned.
		assertTrue(TestBackend.await(() -> made[0] != null, 10000));
		return made[0];
	}

	private static String ordNo(ListView rows, int position) {
		Object order = rows.getItemAtPosition(position);
		// A null item yields "", so the await conditions compare false instead of throwing.
		return order == null ? "" : ((JSONObject) order).optString("ordNo");
	}

	private static View row(ListView rows, int position) {
		// Passing null as the convertView forces a fresh row view, whatever is currently visible.
		return rows.getAdapter().getView(position, null, rows);
	}
}
