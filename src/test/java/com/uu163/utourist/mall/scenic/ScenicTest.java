/*
 * Exercises the scenic spot screens under Robolectric against the test backend. The home screen is
 * covered with its ticket list, notice dialog, introduction tab and address screen, and then the
 * booking screen through to the payment screen. pickDate and pickTraveller are shared with the
 * coupon and shuttle tests. Each must be called right after the action that opens the date dialog
 * or the contact list, because it takes the latest dialog or the next started screen. order reads
 * back from the backend the order a payment intent refers to, so a test can compare what was saved
 * with what was shown.
 */
package com.uu163.utourist.mall.scenic;

import static com.uu163.utourist.TestBackend.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.uu163.utourist.R;
import com.uu163.utourist.TestBackend;
import com.uu163.utourist.api.JsonInvoke;
import com.uu163.utourist.self.ContactListActivity;
import com.uu163.utourist.user.LoginActivity;
import com.uu163.utourist.wxapi.WXPayEntryActivity;

/** A scenic spot, its tickets and introduction, and booking tickets up to the payment screen. */
@RunWith(RobolectricTestRunner.class)
public class ScenicTest {
	@Before public void startBackend() throws Exception {
		TestBackend.start();
		TestBackend.logout();
	}

	/** Turns the wheels of the shown date dialog to the day and presses 确定. */
	public static void pickDate(Calendar day) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The picker holds one group whose first three children are the year, month and day
		// wheels; Calendar counts January as 0 and the month wheel starts at 1, hence MONTH + 1.
		ViewGroup wheels = (ViewGroup) ((ViewGroup) dialog.findViewById(R.id.picker)).getChildAt(0);
		((NumberPicker) wheels.getChildAt(0)).setValue(day.get(Calendar.YEAR));
		((NumberPicker) wheels.getChildAt(1)).setValue(day.get(Calendar.MONTH) + 1);
		((NumberPicker) wheels.getChildAt(2)).setValue(day.get(Calendar.DAY_OF_MONTH));
		dialog.findViewById(R.id.ok).performClick();
	}

	/** Picks the first of the traveller's frequent travellers on the contact list the screen opens. */
	public static void pickTraveller(Activity screen) throws Exception {
		// The screen starts the contact list for a result; the same intent is also taken off the
		// plain started queue, so later getNextStartedActivity calls in a test do not see it.
		IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
		shadowOf(screen).getNextStartedActivity();
		ContactListActivity contacts = Robolectric.buildActivity(ContactListActivity.class, asked.intent).setup().get();
		ListView list = (ListView) contacts.findViewById(R.id.listView);
		// Contacts load from the backend in the background, so the first row is clicked only once
		// at least one row is shown, waiting up to ten seconds.
		assertTrue(TestBackend.await(() -> list.getChildCount() > 0, 10000));
		list.performItemClick(list.getChildAt(0), 0, 0);
		// The contact screen's result code and intent are handed back to the screen as if the
		// contact screen had finished, which fills in the screen's traveller fields.
		shadowOf(screen).receiveResult(asked.intent, shadowOf(contacts).getResultCode(), shadowOf(contacts).getResultIntent());
	}

	static JSONObject order(Intent payment) throws Exception {
		// The payment intent carries the order type and number as ordType and ordNo, while
		// order.getOrder is asked with orderType and orderNo and answers the order under "order".
		JSONObject ask = new JSONObject().put("orderType", payment.getStringExtra("ordType")).put("orderNo", payment.getStringExtra("ordNo"));
		return JsonInvoke.invoke("order.getOrder", ask).getJSONObject("order");
	}

	@Test public void bookTicketsForADayAndGoToPayment() throws Exception {
		Intent open = new Intent().putExtra("id", 101).putExtra("name", "自贡恐龙博物馆");
		ScenicHomeActivity home = Robolectric.buildActivity(ScenicHomeActivity.class, open).setup().get();
		// The list view exists only once the ticket tab is built, so the wait checks that it
		// exists before counting; spot 101 has two tickets.
		assertTrue(TestBackend.await(() -> home.findViewById(R.id.listView) != null && ((ListView) home.findViewById(R.id.listView)).getChildCount() == 2, 10000));
		View ticket = ((ListView) home.findViewById(R.id.listView)).getChildAt(0);
		assertEquals("成人票（门票）", text(ticket, R.id.name));
		assertEquals("游玩当天16:00前预订", text(ticket, R.id.notes));
		assertEquals("￥60", text(ticket, R.id.price));
		assertEquals("￥80", text(ticket, R.id.marketPrice));
		// The tips button on a ticket row opens a dialog that shows the ticket notice in a
		// WebView, and close hides it again.
		ticket.findViewById(R.id.tips).performClick();
		Dialog notice = ShadowDialog.getLatestDialog();
		assertTrue(notice.isShowing());
		assertTrue(shadowOf((android.webkit.WebView) notice.findViewById(R.id.tips)).getLastLoadDataWithBaseURL().data.contains("凭身份证在售票处换票入园"));
		notice.findViewById(R.id.close).performClick();
		assertFalse(notice.isShowing());

		home.doDetail(null);
		assertTrue(TestBackend.await(() -> home.findViewById(R.id.opentime) != null, 5000));
		assertEquals("景点地址：自贡市大安区大山铺镇", text(home, R.id.address));
		assertEquals("营业时间：08:30-17:30", text(home, R.id.opentime));
		assertTrue(shadowOf((android.webkit.WebView) home.findViewById(R.id.content)).getLastLoadDataWithBaseURL().data.contains("恐龙化石"));
		home.findViewById(R.id.address).performClick();
		// Clicking the address starts the address screen; its intent is built into a real screen
		// to check the name and coordinates that screen received.
		ScenicAddressActivity where = Robolectric.buildActivity(ScenicAddressActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		assertEquals("自贡恐龙博物馆", text(where, R.id.name));
		assertEquals("经度：104.8256    纬度：29.399", text(where, R.id.coordinate));

		home.doTicket(null);
		// Booking while logged out starts login first; after logging in, the next started screen
		// is the booking screen, which is built from its intent.
		ticket.findViewById(R.id.book).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		TestBackend.login("traveller");
		ScenicBookActivity book = Robolectric.buildActivity(ScenicBookActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		book.doTravel(null);
		pickTraveller(book);
		assertEquals("王小游", text(book, R.id.people));
		assertEquals("510300199001010011", text(book, R.id.pid));
		book.doAdd(null);
		// One add on top of the starting count of one gives 2 × ￥60 = ￥120.00.
		assertEquals("￥120.00", text(book, R.id.totalFee));
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, 2);
		book.doDate(null);
		pickDate(day);
		while (shadowOf(book).getNextStartedActivityForResult() != null);
		book.findViewById(R.id.submitPay).performClick();
		// The payment screen is started only after the order has been created on the backend, so
		// it is peeked for, without taking it, until it appears.
		assertTrue(TestBackend.await(() -> shadowOf(book).peekNextStartedActivityForResult() != null, 10000));
		IntentForResult payment = shadowOf(book).getNextStartedActivityForResult();
		assertEquals(WXPayEntryActivity.class.getName(), payment.intent.getComponent().getClassName());
		JSONObject order = order(payment.intent);
		// The saved order must have type S, the fee that was shown, and date1 set to the picked
		// day in yyyy-MM-dd.
		assertEquals("S", order.getString("ordType"));
		assertEquals("120.00", order.getString("totalFee"));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()), order.getString("date1"));

		// a paid order closes the booking screen
		shadowOf(book).receiveResult(payment.intent, Activity.RESULT_OK, null);
		assertTrue(book.isFinishing());
	}

	/** Turned or restored, the screen gets its tickets and introduction back. */
	@Test public void bothTabsComeBackWhenTheScreenIsRebuilt() throws Exception {
		Intent open = new Intent().putExtra("id", 101).putExtra("name", "自贡恐龙博物馆");
		ActivityController<ScenicHomeActivity> screen = Robolectric.buildActivity(ScenicHomeActivity.class, open).setup();
		assertTrue(TestBackend.await(() -> screen.get().findViewById(R.id.listView) != null && ((ListView) screen.get().findViewById(R.id.listView)).getChildCount() == 2, 10000));
		screen.get().doDetail(null);
		assertTrue(TestBackend.await(() -> screen.get().findViewById(R.id.opentime) != null, 5000));
		// recreate destroys and rebuilds the activity as a rotation does, and screen.get() then
		// returns the new instance, which is why views are looked up through it afresh.
		screen.recreate();
		assertTrue(TestBackend.await(() -> ((ListView) screen.get().findViewById(R.id.listView)).getCount() == 2, 10000));
		assertEquals("营业时间：08:30-17:30", text(screen.get(), R.id.opentime));
	}

	@Test public void theCountStaysWithinTheLimitAndTheVisitorIsNeeded() throws Exception {
		// A ticket passed straight in: booking one day ahead before 18:00, and at most two tickets
		// per order through identityLimit.
		JSONObject family = new JSONObject().put("id", 1012).put("name", "家庭票").put("catName", "套票").put("advanceDay", 1).put("advanceTime", "18:00")
				.put("adultPrice", 150).put("identityLimit", 2).put("ticketDetail", "两大一小").put("orderNotice", "<p>须提前一天预订</p>");
		Intent open = new Intent().putExtra("tips", "<p>须提前一天预订</p>").putExtra("ticket", family.toString());
		ScenicBookActivity book = Robolectric.buildActivity(ScenicBookActivity.class, open).setup().get();
		assertEquals("游玩前1天18:00前预订", text(book, R.id.notes));
		book.doAdd(null);
		// The second add would make three, above the limit of two, so it is refused with a toast
		// and the count stays at 2.
		book.doAdd(null);
		assertEquals("最多只能购买2张！", ShadowToast.getTextOfLatestToast());
		assertEquals("2", text(book, R.id.count));
		((TextView) book.findViewById(R.id.people)).setText("");
		book.doSubmit(null);
		assertEquals("请输入游玩人信息！", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(book).getNextStartedActivity());
	}
}
