/*
 * Drives MainActivity under Robolectric against either the shared in-JVM backend or a local HTTP
 * server that logs every call and answers NG to all of them. Before each test, start() points the
 * app back at the backend, logs out and empties the call log. Each test then builds the activity,
 * waits with TestBackend.await, which runs the main looper, and checks tabs, toasts, started
 * intents, chat lists or heartbeat timing. Heartbeats are counted from the refusing server's log
 * by method, uid and time.
 */
package com.uu163.utourist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.uu163.utourist.api.JsonInvoke;
import com.uu163.utourist.bang.BangFragment;
import com.uu163.utourist.city.CityFragment;
import com.uu163.utourist.friend.CityChoiceActivity;
import com.uu163.utourist.friend.FriendTalentFragment;
import com.uu163.utourist.friend.FriendUserFragment;
import com.uu163.utourist.mall.MallFragment;
import com.uu163.utourist.self.BangListActivity;
import com.uu163.utourist.self.SelfFragment;
import com.uu163.utourist.user.LoginActivity;

/** The jobs of the main window, against the stand-in backend (or a server that refuses every call). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/** The time and "method uid" of each call made to the refusing server. */
	static final List<Object[]> calls = new CopyOnWriteArrayList<>();
	/**
	 * Base URL of the refusing server. It is created on first use and then reused;
	 * refusingServer() is synchronized so only one is started.
	 */
	static String refusing;

	/**
	 * The address is set again because some tests point the system property at the refusing
	 * server. Logging out and clearing the log keep each test from seeing another's state.
	 */
	@Before public void start() throws Exception {
		TestBackend.start();
		TestBackend.logout();
		calls.clear();
	}

	@Test public void eachTabShowsItsScreenAndIsMarkedWhenChosen() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		TabHost tabs = (TabHost) main.get().findViewById(R.id.tabhost);
		int[] containers = { R.id.tab_message, R.id.tab_city, R.id.tab_bang, R.id.tab_shop, R.id.tab_self };
		Class<?>[] screens = { FriendUserFragment.class, CityFragment.class, BangFragment.class, MallFragment.class, SelfFragment.class };
		// Tabs are clicked from last to first, so the first click already moves away from the
		// default tab 0.
		for (int i = screens.length - 1; i >= 0; i--) {
			tabs.getTabWidget().getChildAt(i).performClick();
			// This short await runs the looper so the tab's fragment is in place before the
			// checks.
			TestBackend.await(() -> false, 100);
			assertEquals(i, tabs.getCurrentTab());
			assertTrue(screens[i].isInstance(main.get().getSupportFragmentManager().findFragmentById(containers[i])));
			assertTrue(main.get().findViewById(containers[i]).isShown());
			for (int j = 0; j < screens.length; j++) {
				// Each tab label is the TextView with id 1000; the chosen tab's label must be
				// 0xFF58C1F0 and every other label gray.
				TextView label = (TextView) tabs.getTabWidget().getChildAt(j).findViewById(1000);
				assertEquals(i == j ? 0xFF58C1F0 : Color.GRAY, label.getCurrentTextColor());
			}
		}
		main.pause().stop().destroy();
	}

	@Test public void refusedDefaultCityIsToldAndTheCityChooserOpens() throws Exception {
		// With every call refused, the default-city request fails. The app must toast, open the
		// city chooser with forSetCity set, and keep city id 0.
		System.setProperty("utourist.server", refusingServer());
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(TestBackend.await(() -> ShadowToast.getTextOfLatestToast() != null, 5000));
		assertEquals("获取默认城市信息失败，请手动选择城市！", ShadowToast.getTextOfLatestToast());
		Intent chooser = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(CityChoiceActivity.class.getName(), chooser.getComponent().getClassName());
		assertTrue(chooser.getBooleanExtra("forSetCity", false));
		assertEquals(0, ((Application) main.get().getApplication()).getCityId());
		main.pause().stop().destroy();
	}

	@Test public void chatWithFacesIsReceivedByTheLongPollAndStillThereWhenReopened() throws Exception {
		// the local friend xiaomei accepts the traveller's invitation, as he would in his app
		assertEquals("OK", JsonInvoke.invoke("friend.invite", new JSONObject().put("uid", 1001).put("cityId", 1).put("uidList", new JSONArray().put(1002)).put("days", 1)).getString("result"));
		// The invitation made just above is the first current answer for the local friend 1002,
		// who accepts it with result 1.
		int inviteId = JsonInvoke.invoke("friend.listCurAnswer", new JSONObject().put("uid", 1002)).getJSONArray("answerList").getJSONObject(0).getInt("inviteId");
		JsonInvoke.invoke("friend.answer", new JSONObject().put("uid", 1002).put("inviteId", inviteId).put("result", 1));
		TestBackend.login("traveller");
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// Allows up to ten seconds for the chat input panel to show once the main screen has
		// loaded.
		assertTrue(TestBackend.await(() -> main.get().findViewById(R.id.input_panel).isShown(), 10000));

		// a face from the smile panel goes into the message as its phrase, shown as a picture
		main.get().findViewById(R.id.smile).performClick();
		// Half a second of looper time lets the smile panel finish opening.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertTrue(main.get().smileIsOpened());
		GridView faces = (GridView) main.get().findViewById(R.id.smiles);
		assertEquals(12, faces.getAdapter().getCount());
		// Choosing the first face must put the phrase 微笑 into the input with one ImageSpan drawing
		// it.
		faces.performItemClick(faces.getChildAt(0), 0, 0);
		TextView input = (TextView) main.get().findViewById(R.id.message);
		assertEquals("[微笑]", input.getText().toString());
		assertEquals(1, ((Spanned) input.getText()).getSpans(0, input.length(), ImageSpan.class).length);
		main.get().findViewById(R.id.send).performClick();

		ListView chat = (ListView) main.get().findViewById(R.id.messages);
		// The sent message is row 0; its pending mark turns GONE once the send completes.
		assertTrue(TestBackend.await(() -> chat.getAdapter().getView(0, null, chat).findViewById(R.id.pending).getVisibility() == View.GONE, 5000));
		// The friend's reply goes straight to the backend as uid 1002, so only the app's long poll
		// can bring it into the list as row 1.
		JsonInvoke.invoke("friend.sendMsg", new JSONObject().put("uid", 1002).put("inviteId", inviteId).put("toType", "1").put("msgType", "Text").put("msgContent", "好的[大笑]").put("lengthUnit", ""));
		assertTrue(TestBackend.await(() -> chat.getAdapter().getCount() == 2, 10000));
		TextView received = (TextView) chat.getAdapter().getView(1, null, chat).findViewById(R.id.message);
		assertEquals("好的[大笑]", received.getText().toString());
		assertEquals(1, ((Spanned) received.getText()).getSpans(0, received.length(), ImageSpan.class).length);
		main.pause().stop().destroy();

		// A fresh activity must load both messages again, showing that the chat history outlives
		// the first window.
		ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).setup();
		ListView reopened = (ListView) again.get().findViewById(R.id.messages);
		assertTrue(TestBackend.await(() -> reopened.getAdapter().getCount() == 2, 10000));
		assertEquals("好的[大笑]", ((TextView) reopened.getAdapter().getView(1, null, reopened).findViewById(R.id.message)).getText().toString());
		TestBackend.logout();
		again.pause().stop().destroy();
	}

	@Test public void heartbeatEvery30sWhileLoggedInStopsAtLogout() throws Exception {
		TestBackend.login("xiaolan");
		// The login runs against the real backend first. Only then is the app switched to the
		// refusing server, which logs each heartbeat with its time and uid 1004.
		System.setProperty("utourist.server", refusingServer());
		long start = System.currentTimeMillis();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(TestBackend.await(() -> beats("user.refresh 1004", start) > 0, 5000));
		// A beat at least 29.5 s after the start shows the 30 s interval; up to 40 s are allowed
		// for it.
		assertTrue(TestBackend.await(() -> beats("user.refresh 1004", start + 29500) > 0, 40000));
		LoginActivity.logout(main.get());
		long out = System.currentTimeMillis();
		// Thirty-one seconds after logout covers more than one interval, and no user.refresh for
		// any uid may be logged in that time.
		TestBackend.await(() -> false, 31000);
		assertEquals(0, beats("user.refresh", out));
		main.pause().stop().destroy();
	}

	@Test public void liveServiceBeatsForTheUserItIsSetUpWith() throws Exception {
		System.setProperty("utourist.server", refusingServer());
		// The service is built without the activity; setupUser through its binder interface starts
		// beats for uid 1002.
		ServiceController<LiveService> service = Robolectric.buildService(LiveService.class).create();
		ILiveService.Stub.asInterface(service.get().onBind(new Intent())).setupUser(1002);
		// One second of looper time brings the first beat, and sixty more seconds bring exactly a
		// second one.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(TestBackend.await(() -> beats("user.refresh 1002", 0) == 1, 5000));
		ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
		assertTrue(TestBackend.await(() -> beats("user.refresh 1002", 0) == 2, 5000));
		// After destroy, 120 s of looper time plus half a second of real time must add no beat, so
		// the count stays 2.
		service.destroy();
		ShadowLooper.idleMainLooper(120, TimeUnit.SECONDS);
		TestBackend.await(() -> false, 500);
		assertEquals(2, beats("user.refresh 1002", 0));
	}

	@Test public void tabAndPushIntentsRouteAsHandlePushSays() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		TabHost tabs = (TabHost) main.get().findViewById(R.id.tabhost);
		// A tabIndex extra switches straight to that tab.
		main.newIntent(new Intent().putExtra("tabIndex", 2));
		assertEquals(2, tabs.getCurrentTab());

		main.newIntent(push("app://User/BBM/Index"));
		assertEquals(BangListActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
		main.newIntent(push("tel:1"));
		assertEquals("tel:1", shadowOf(main.get()).getNextStartedActivity().getDataString());
		// With nobody logged in, the friend path shows the traveller fragment on tab 0.
		main.newIntent(push("app://TravelFriend/Friend"));
		TestBackend.await(() -> false, 100);
		assertEquals(0, tabs.getCurrentTab());
		assertTrue(main.get().getSupportFragmentManager().findFragmentById(R.id.tab_message) instanceof FriendUserFragment);

		// a local friend is shown the friend side, and the traveller side again on its push
		TestBackend.login("laozhang");
		main.newIntent(push("app://TravelFriend/Friend"));
		TestBackend.await(() -> false, 100);
		assertTrue(main.get().getSupportFragmentManager().findFragmentById(R.id.tab_message) instanceof FriendTalentFragment);
		main.newIntent(push("app://TravelFriend/Tourist"));
		TestBackend.await(() -> false, 100);
		assertTrue(main.get().getSupportFragmentManager().findFragmentById(R.id.tab_message) instanceof FriendUserFragment);
		TestBackend.logout();
		main.pause().stop().destroy();
	}

	@Test public void aCityChosenWhileTheFriendSideShowsStaysOnTheTravellerSide() throws Exception {
		TestBackend.login("laozhang");
		System.setProperty("utourist.server", refusingServer());
		// laozhang logs in against the real backend first; the refusing server then fails the
		// default city, and the toast shows it.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(TestBackend.await(() -> ShadowToast.getTextOfLatestToast() != null, 5000));
		main.newIntent(push("app://TravelFriend/Friend"));
		TestBackend.await(() -> false, 100);
		// the default city is refused again on return, while the friend side shows
		while (shadowOf(main.get()).getNextStartedActivityForResult() != null);
		// Started activities are drained first, so the next peek finds the chooser started again
		// after pause and resume asks for the default city once more.
		main.pause().resume();
		assertTrue(TestBackend.await(() -> shadowOf(main.get()).peekNextStartedActivityForResult() != null, 5000));
		// Returning 成都 from the chooser while the friend side shows must still set the traveller
		// side's city label, after switching to friend and back.
		shadowOf(main.get()).receiveResult(shadowOf(main.get()).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra("cityId", 2).putExtra("cityName", "成都").putExtra("spell", "chengdu").putExtra("figureUrl", ""));
		main.newIntent(push("app://TravelFriend/Friend"));
		TestBackend.await(() -> false, 100);
		main.newIntent(push("app://TravelFriend/Tourist"));
		TestBackend.await(() -> false, 100);
		assertEquals("成都", ((TextView) main.get().findViewById(R.id.city)).getText().toString());
		TestBackend.logout();
		main.pause().stop().destroy();
	}

	@Test public void backTwiceWithinTwoSecondsCloses() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// Two presses with nothing between them fall inside the two-second window: the first only
		// toasts, the second finishes.
		main.get().onBackPressed();
		assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
		assertFalse(main.get().isFinishing());
		main.get().onBackPressed();
		assertTrue(main.get().isFinishing());
		main.pause().stop().destroy();
	}

	/**
	 * Builds the intent the push handling reads: event "push", and an extra holding JSON with
	 * pushPath.
	 */
	private static Intent push(String path) throws Exception {
		return new Intent().putExtra("event", "push").putExtra("extra", new JSONObject().put("pushPath", path).toString());
	}

	/**
	 * Counts logged calls whose "method uid" text starts with call and whose time is at or after
	 * since. A bare method name therefore matches every uid.
	 */
	private static long beats(String call, long since) {
		return calls.stream().filter(c -> ((String) c[1]).startsWith(call) && (Long) c[0] >= since).count();
	}

	/** A server that notes each call and refuses it. */
	private static synchronized String refusingServer() throws Exception {
		// Port 0 picks a free port. Every /api request gets HTTP 200 with result NG, so the app
		// sees a refusal and not a network error.
		if (refusing == null) {
			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			http.createContext("/api", ex -> {
				try {
					JSONObject call = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
					// The call is logged before replying; a body that cannot be read is left out
					// of the log and is still refused.
					calls.add(new Object[] { System.currentTimeMillis(), call.getString("method") + " " + call.getJSONObject("params").opt("uid") });
				} catch (Exception e) {
				}
				byte[] body = "{\"result\":\"NG\",\"reason\":\"拒绝\"}".getBytes(StandardCharsets.UTF_8);
				ex.sendResponseHeaders(200, body.length);
				ex.getResponseBody().write(body);
				ex.close();
			});
			http.start();
			refusing = "http://127.0.0.1:" + http.getAddress().getPort();
		}
		return refusing;
	}
}
