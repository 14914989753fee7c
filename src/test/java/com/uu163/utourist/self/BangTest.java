/*
 * Tests the 帮帮米 balance screen and the recharge flow as the seeded traveller. Server.state is read
 * and changed directly, always inside synchronized (Server.state), the same lock the other tests
 * use on that shared object. The recharge test follows BangListActivity.doRecharge to
 * BangRechargeActivity, then to the intent for WXPayEntryActivity, and checks the order the server
 * recorded. pullUp is public static so that other list tests can reuse it.
 */
package com.uu163.utourist.self;

import static com.uu163.utourist.TestBackend.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.uu163.utourist.R;
import com.uu163.utourist.TestBackend;
import com.uu163.utourist.wxapi.WXPayEntryActivity;

import backend.Server;

/** 帮帮米: the balance, the record page by page, and a recharge that goes to the payment screen. */
@RunWith(RobolectricTestRunner.class)
public class BangTest {
	@Before public void setUp() throws Exception {
		TestBackend.start();
		TestBackend.logout();
		TestBackend.login("traveller");
	}

	/** Scrolls the list to its end and pulls its PullToRefreshLayout up, as a finger does. */
	public static void pullUp(android.app.Activity screen) {
		ListView list = (ListView) screen.findViewById(R.id.listView);
		// Selecting the last row scrolls the list to its end, and idling the main looper lets that
		// scroll and layout finish before the drag starts.
		list.setSelection(list.getCount() - 1);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		drag(screen.findViewById(R.id.refresh_view), 300, 0, 30);
	}

	/** The traveller's balance on the server (other tests in this JVM spend from it). */
	private static String balance() throws Exception {
		// The state is shared with the app's requests, so the balance is read under its lock.
		synchronized (Server.state) {
			return Server.state.user(1001).getString("balance");
		}
	}

	@Test public void showsTheBalanceAndTheRecordPageByPage() throws Exception {
		int records;
		synchronized (Server.state) {
			// Fifteen records of score 1 fill a whole first page, so more records remain for the
			// pull-up to fetch.
			for (int i = 0; i < 15; i++) {
				Server.state.list("bbmRecords").put(new JSONObject().put("uid", 1001).put("title", "记录" + i).put("time", "2026-10-06 10:00").put("score", 1));
			}
			// records is the user's total record count after the additions, the size the list
			// should reach once fully loaded.
			records = Server.state.newest("bbmRecords", "uid", 1001).size();
		}
		BangListActivity screen = Robolectric.buildActivity(BangListActivity.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.listView);
		// The first load shows exactly one page of 15.
		assertTrue(TestBackend.await(() -> list.getCount() == 15, 5000));
		String balance = balance();
		assertTrue(TestBackend.await(() -> balance.equals(((TextView) screen.findViewById(R.id.balance)).getText().toString()), 5000));
		// The newest row is one of the records just added, and its score of 1 is shown as "+1".
		assertEquals("+1", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.count)).getText().toString());
		pullUp(screen);
		// The pull-up must load the remaining pages until the list holds every record.
		assertTrue(TestBackend.await(() -> list.getCount() == records, 5000));
	}

	@Test public void rechargeMakesAnOrderAndOpensThePaymentScreen() throws Exception {
		BangListActivity list = Robolectric.buildActivity(BangListActivity.class).setup().get();
		// doRecharge passes on the balance that is shown, so the test waits until it has loaded.
		assertTrue(TestBackend.await(() -> ((TextView) list.findViewById(R.id.balance)).length() > 0, 5000));
		list.doRecharge(null);
		Intent intent = shadowOf(list).getNextStartedActivity();
		// The recharge screen receives the balance as a string extra that equals the server's
		// value.
		assertEquals(balance(), intent.getStringExtra("balance"));
		BangRechargeActivity screen = Robolectric.buildActivity(BangRechargeActivity.class, intent).setup().get();

		screen.findViewById(R.id.submitPay).performClick();
		// An empty amount is rejected with a toast before any order is made.
		assertEquals("请输入充值金额！", ShadowToast.getTextOfLatestToast());
		((TextView) screen.findViewById(R.id.price)).setText("12");
		// The amount converts at ten 颗 per yuan: 12 yuan shows as 120颗 and a total of ￥12.00.
		assertEquals("元，120颗", ((TextView) screen.findViewById(R.id.count)).getText().toString());
		assertEquals("￥12.00", ((TextView) screen.findViewById(R.id.totalFee)).getText().toString());
		screen.findViewById(R.id.submitPay).performClick();
		// A successful submit makes the order, starts the payment screen and finishes itself.
		assertTrue(TestBackend.await(screen::isFinishing, 5000));
		Intent pay = shadowOf(screen).getNextStartedActivity();
		assertEquals(WXPayEntryActivity.class.getName(), pay.getComponent().getClassName());
		// Recharge orders carry ordType "R".
		assertEquals("R", pay.getStringExtra("ordType"));
		synchronized (Server.state) {
			JSONObject order = Server.state.find("orders", "ordNo", pay.getStringExtra("ordNo"));
			// The new order waits in PAYING with the fee in whole yuan, 12 as typed.
			assertEquals("PAYING", order.getString("status"));
			assertEquals(12, order.getInt("totalFee"));
		}
	}
}
