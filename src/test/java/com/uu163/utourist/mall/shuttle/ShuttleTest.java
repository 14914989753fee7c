/*
 * Exercises the bus ticket screens under Robolectric against the test backend. They are the home
 * form with its from and to station pickers and a date, the trip list of a day with previous and
 * next day, the booking screen through to payment, and the ticket rules. A picker is opened with a
 * click and built with picker, and its result is handed back to the home form with receiveResult,
 * as when a screen finishes for a result. loaded decides when a trip list is complete, including
 * the seat counts that arrive after the trips. Two tests point the app at a server that never
 * answers, or hold the backend's shared state lock, to check that the screens neither hang nor
 * keep a window once they are gone.
 */
package com.uu163.utourist.mall.shuttle;

import static com.uu163.utourist.TestBackend.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.ServerSocket;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import backend.Server;

import com.uu163.utourist.R;
import com.uu163.utourist.TestBackend;
import com.uu163.utourist.api.Shuttle;
import com.uu163.utourist.mall.scenic.ScenicTest;
import com.uu163.utourist.user.LoginActivity;
import com.uu163.utourist.wxapi.WXPayEntryActivity;

/** Bus tickets: the stations, the trips of a day, booking seats up to the payment screen, the ticket rules. */
@RunWith(RobolectricTestRunner.class)
public class ShuttleTest {
	@Before public void startBackend() throws Exception {
		TestBackend.start();
		TestBackend.logout();
	}

	static ShuttleHomeActivity home() throws Exception {
		// The home screen opens on station 103 and is handed over after waiting up to five seconds
		// for its query button.
		Intent open = new Intent().putExtra("name", "自贡汽车总站").putExtra("id", 103);
		ShuttleHomeActivity home = Robolectric.buildActivity(ShuttleHomeActivity.class, open).setup().get();
		TestBackend.await(() -> home.findViewById(R.id.query) != null, 5000);
		return home;
	}

	/** The station picker the form opened, as a screen; its choice goes back to the form. */
	static <T extends Activity> T picker(Activity form, Class<T> type, IntentForResult[] asked) {
		// asked[0] keeps the for-result intent so the caller can hand the picker's result back
		// against it; the same intent is also removed from the plain started queue.
		asked[0] = shadowOf(form).getNextStartedActivityForResult();
		shadowOf(form).getNextStartedActivity();
		return Robolectric.buildActivity(type, asked[0].intent).setup().get();
	}

	static String weekDay(Calendar day) {
		// Builds the date label as the trip screen shows it: year-month-day without padding, four
		// spaces, then the two-character weekday. DAY_OF_WEEK runs from 1 for Sunday to 7, so
		// Wednesday = 4 takes characters 6 to 8, which are 周三.
		return day.get(Calendar.YEAR) + "-" + (day.get(Calendar.MONTH) + 1) + "-" + day.get(Calendar.DAY_OF_MONTH) + "    "
				+ "周日周一周二周三周四周五周六".substring(day.get(Calendar.DAY_OF_WEEK) * 2 - 2, day.get(Calendar.DAY_OF_WEEK) * 2);
	}

	/** Both trips of the day are listed with the seats left on each. */
	static boolean loaded(ListView list) {
		for (int i = 0; i < list.getChildCount(); i++) {
			// A row's seat count is filled in after the trip itself, so a row counts only once its
			// remain label reads digits followed by 张.
			if (!((TextView) list.getChildAt(i).findViewById(R.id.remain)).getText().toString().matches("\\d+张")) return false;
		}
		// Both the adapter and the shown rows must number exactly two, so that an empty or
		// half-built list is not taken as loaded.
		return list.getCount() == 2 && list.getChildCount() == 2;
	}

	@Test public void bookSeatsOnATripAndGoToPayment() throws Exception {
		ShuttleHomeActivity home = home();
		IntentForResult[] asked = new IntentForResult[1];
		home.findViewById(R.id.from).performClick();
		ShuttleFromActivity from = picker(home, ShuttleFromActivity.class, asked);
		ListView sites = (ListView) from.findViewById(R.id.city_list);
		assertTrue(TestBackend.await(() -> sites.getChildCount() == 3, 10000));
		// the letter bar jumps to the first station under the letter
		View letters = from.findViewById(R.id.letter_list);
		// A touch at 25.5/26 of the bar's height lands in the middle of the last of 26 equal
		// slots, and the list then selects position 2.
		letters.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, letters.getHeight() * 25.5f / 26, 0));
		assertEquals(2, sites.getSelectedItemPosition());
		((TextView) from.findViewById(R.id.search_input)).setText("zigong");
		ListView found = (ListView) from.findViewById(R.id.search_result);
		// Results are filtered as the text changes; the typed text matches a single station, which
		// is then chosen.
		TestBackend.await(() -> found.getChildCount() > 0, 1000);
		assertEquals(View.VISIBLE, found.getVisibility());
		assertEquals(1, found.getCount());
		found.performItemClick(found.getChildAt(0), 0, 0);
		shadowOf(home).receiveResult(asked[0].intent, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		assertEquals("自贡汽车总站", text(home, R.id.from));

		home.findViewById(R.id.to).performClick();
		ShuttleToActivity to = picker(home, ShuttleToActivity.class, asked);
		// The to picker receives the chosen departure under fromCity.
		assertEquals("自贡汽车总站", asked[0].intent.getStringExtra("fromCity"));
		ListView destinations = (ListView) to.findViewById(R.id.city_list);
		assertTrue(TestBackend.await(() -> destinations.getChildCount() > 0, 10000));
		// The first row of the destination list holds a grid of two popular destinations, and
		// clicking the first one chooses it.
		GridView hot = (GridView) destinations.getChildAt(0).findViewById(R.id.hots);
		assertEquals(2, hot.getCount());
		hot.performItemClick(hot.getChildAt(0), 0, 0);
		shadowOf(home).receiveResult(asked[0].intent, shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
		assertEquals("成都新南门车站", text(home, R.id.to));

		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, 1);
		home.findViewById(R.id.date).performClick();
		ScenicTest.pickDate(day);
		home.findViewById(R.id.query).performClick();
		// The query starts the trip list for the two stations and the day, and the title joins the
		// two stations with a dash.
		ShuttleTicketActivity trips = Robolectric.buildActivity(ShuttleTicketActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		assertEquals("自贡汽车总站-成都新南门车站", text(trips, R.id.titlebar));
		assertEquals(weekDay(day), text(trips, R.id.date));
		ListView list = (ListView) trips.findViewById(R.id.listView);
		assertTrue(TestBackend.await(() -> loaded(list), 10000));
		View trip = list.getChildAt(1);
		assertEquals("14:00", ((TextView) trip.findViewById(R.id.time)).getText().toString());
		assertEquals("￥68", ((TextView) trip.findViewById(R.id.price)).getText().toString());
		// The seats left on the 14:00 trip are kept so that booking two can be shown to lower them
		// by exactly two.
		int seats = Integer.parseInt(((TextView) trip.findViewById(R.id.remain)).getText().toString().replace("张", ""));

		// previous and next day; not before today
		trips.doNext(null);
		day.add(Calendar.DAY_OF_MONTH, 1);
		assertEquals(weekDay(day), text(trips, R.id.date));
		assertTrue(TestBackend.await(() -> loaded(list), 10000));
		// From two days ahead, three steps back still end on today, so one step is refused rather
		// than going before today.
		for (int i = 0; i < 3; i++) {
			trips.doPrev(null);
			assertTrue(TestBackend.await(() -> loaded(list), 10000));
		}
		assertEquals(weekDay(Calendar.getInstance()), text(trips, R.id.date));
		// Steps forward again to tomorrow, the day whose 14:00 seats were counted above.
		trips.doNext(null);
		assertTrue(TestBackend.await(() -> loaded(list), 10000));

		// Choosing a trip while logged out starts login; after logging in, the next started screen
		// is the booking screen.
		list.performItemClick(list.getChildAt(1), 1, 0);
		assertEquals(LoginActivity.class.getName(), shadowOf(trips).getNextStartedActivity().getComponent().getClassName());
		TestBackend.login("traveller");
		ShuttleBookActivity book = Robolectric.buildActivity(ShuttleBookActivity.class, shadowOf(trips).getNextStartedActivity()).setup().get();
		// The booking screen looks up the seats again, and its count must match the one read from
		// the list.
		assertTrue(TestBackend.await(() -> text(book, R.id.price).contains("剩余票数:" + seats + "张"), 10000));
		// One add on top of the starting count of one makes two seats, the two that are later
		// checked as gone on the backend.
		book.doAdd(null);
		assertEquals("￥140.00", text(book, R.id.totalFee));
		book.doSubmit(null);
		assertEquals("请输入购票人信息！", ShadowToast.getTextOfLatestToast());
		book.doTravel(null);
		ScenicTest.pickTraveller(book);
		while (shadowOf(book).getNextStartedActivity() != null);
		book.findViewById(R.id.submitPay).performClick();
		assertTrue(TestBackend.await(() -> shadowOf(book).peekNextStartedActivity() != null, 10000));
		Intent payment = shadowOf(book).getNextStartedActivity();
		assertEquals(WXPayEntryActivity.class.getName(), payment.getComponent().getClassName());
		assertEquals("B", payment.getStringExtra("ordType"));
		// The ticket JSON from the booking screen's intent supplies the station codes and line
		// number for asking the backend directly.
		JSONObject booked = new JSONObject(book.getIntent().getStringExtra("ticket"));
		// day was moved two days ahead for the label checks, so stepping back one gives tomorrow,
		// the day of the booked trip.
		day.add(Calendar.DAY_OF_MONTH, -1);
		String date = new java.text.SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
		// Shuttle.getTicketVoy asks the backend for the trip, so a drop of exactly two shows the
		// seats were taken on the server and not only on screen.
		assertEquals(seats - 2, Shuttle.getTicketVoy(booked.getString("fromCode"), booked.getString("toCode"), date, booked.getString("lineNumber")).getInt("remain"));

		book.doNotes(null);
		ShuttleNoticeActivity rules = Robolectric.buildActivity(ShuttleNoticeActivity.class, shadowOf(book).getNextStartedActivity()).setup().get();
		// The rules screen loads its text in the background, so the WebView is waited on before
		// its content is read.
		assertTrue(TestBackend.await(() -> shadowOf((WebView) rules.findViewById(R.id.detail)).getLastLoadDataWithBaseURL() != null, 10000));
		assertTrue(shadowOf((WebView) rules.findViewById(R.id.detail)).getLastLoadDataWithBaseURL().data.contains("改签"));
	}

	@Test public void aSearchNeedsBothStations() throws Exception {
		ShuttleHomeActivity home = home();
		home.findViewById(R.id.to).performClick();
		// Without a departure, the destination picker and the query both refuse with the same
		// toast, and nothing is started.
		assertEquals("请选择始发站！", ShadowToast.getTextOfLatestToast());
		home.findViewById(R.id.query).performClick();
		assertEquals("请选择始发站！", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(home).getNextStartedActivity());
	}

	/** The station pickers take a search typed before their list has come, and take their letter window with them when they close. */
	@Test public void thePickersBeforeTheirListAndAfter() throws Exception {
		ActivityController<ShuttleFromActivity> from;
		ActivityController<ShuttleToActivity> to;
		// ServerSocket(0) binds a free port and never accepts or answers, so the app's requests
		// stay pending until the socket is closed at the end of the try.
		try (ServerSocket slow = new ServerSocket(0)) {
			// a server that takes the request and has not answered yet
			System.setProperty("utourist.server", "http://127.0.0.1:" + slow.getLocalPort());
			from = Robolectric.buildActivity(ShuttleFromActivity.class).setup();
			to = Robolectric.buildActivity(ShuttleToActivity.class, new Intent().putExtra("fromCity", "自贡汽车总站")).setup();
			((TextView) from.get().findViewById(R.id.search_input)).setText("zi");
			((TextView) to.get().findViewById(R.id.search_input)).setText("zi");
			// The search was typed before the station list came, so it shows nothing yet.
			assertEquals(0, ((ListView) from.get().findViewById(R.id.search_result)).getCount());
		}
		// Once the socket is closed the pending requests end, and the to picker must then finish
		// on its own.
		assertTrue(TestBackend.await(() -> to.get().isFinishing(), 10000));
		from.pause().stop().destroy();
		to.pause().stop().destroy();
		// After both pickers are destroyed, no TextView may remain among the views the window
		// manager holds.
		ShadowWindowManagerImpl windows = Shadow.extract(from.get().getSystemService(Context.WINDOW_SERVICE));
		assertEquals(0, windows.getViews().stream().filter(v -> v instanceof TextView).count());
	}

	/** Turning the day or leaving the trips does not wait for a seat lookup that the server has not answered yet. */
	@Test public void theTripsDoNotWaitForTheSeatLookup() throws Exception {
		// The date extra is in milliseconds, and 86400000 ms is one day, so the list opens on
		// tomorrow.
		Intent open = new Intent().putExtra("fromCity", "自贡汽车总站").putExtra("toCity", "成都新南门车站").putExtra("date", System.currentTimeMillis() + 86400000L);
		ActivityController<ShuttleTicketActivity> trips = Robolectric.buildActivity(ShuttleTicketActivity.class, open).setup();
		ListView list = (ListView) trips.get().findViewById(R.id.listView);
		assertTrue(TestBackend.await(() -> loaded(list), 10000));
		trips.get().doNext(null);
		Thread.sleep(1000);
		// the next day's trips have come; the server is busy for a while when their seats are asked
		CountDownLatch busy = new CountDownLatch(1);
		// The thread holds Server.state's monitor for three seconds; the latch makes the test go
		// on only once the lock is held.
		new Thread(() -> {
			synchronized (Server.state) {
				busy.countDown();
				try { Thread.sleep(3000); } catch (InterruptedException e) { }
			}
		}).start();
		busy.await();
		// Runs the main looper's pending work first, so the timing below covers only turning the
		// day and pausing.
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(200);
		long start = System.currentTimeMillis();
		trips.get().doNext(null);
		trips.pause().stop();
		// Both steps must return in under 1.5 s, well inside the three-second lock, so neither may
		// wait for the seat lookup.
		assertTrue(System.currentTimeMillis() - start < 1500);
		// back on the screen, the seats of the day shown are looked up
		trips.restart().resume().visible();
		assertTrue(TestBackend.await(() -> loaded(list), 10000));
	}
}
