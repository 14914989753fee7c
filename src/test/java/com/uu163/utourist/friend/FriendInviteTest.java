/*
 * Drives the traveller's side of the friend tab under Robolectric against the TestBackend server,
 * mixing UI clicks with direct JsonInvoke api calls made as the other user (1002). Each test
 * starts the backend, logs out, then logs in only the role it needs. The static helpers open,
 * close, click, cellText and friendAt are shared with FriendTalentTest. open() records every
 * MainActivity controller in one static list, and each tearDown must drain that list through
 * close().
 */
package com.uu163.utourist.friend;

import static com.uu163.utourist.TestBackend.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.GridView;
import android.widget.TextView;

import com.uu163.utourist.MainActivity;
import com.uu163.utourist.R;
import com.uu163.utourist.TestBackend;
import com.uu163.utourist.api.JsonInvoke;
import com.uu163.utourist.self.BangRechargeActivity;
import com.valrivio.uiparts.imageview.VerticalNetImageBanner;

import backend.Server;

/** The traveller's side of the friend tab: ads, casts, and inviting local friends for 帮帮米. */
@RunWith(RobolectricTestRunner.class)
public class FriendInviteTest {
	/**
	 * The backend is started before logging out, so every test begins logged out on a running
	 * server; the tests log in themselves.
	 */
	@Before public void setUp() throws Exception {
		TestBackend.start();
		TestBackend.logout();
	}

	/**
	 * Clears the located city set by cityIsChosenByLetterOrSearch so later tests are not pinned to
	 * it, then destroys every MainActivity that open() created.
	 */
	@After public void tearDown() {
		System.clearProperty("utourist.location.city");
		close();
	}

	@Test public void travellerFiltersInvitesAndSeesTheAnswer() throws Exception {
		// xiaomei ends whatever invitation she has now, so that she is free
		JSONArray live = JsonInvoke.invoke("friend.listCurAnswer", new JSONObject().put("uid", 1002)).getJSONArray("answerList");
		// Declines (result 0) each live invite of 1002 so the filter below finds her ONLINE and
		// not BUSY; with an empty answerList the loop does nothing.
		for (int i = 0; i < live.length(); i++) {
			JsonInvoke.invoke("friend.dealInvite", new JSONObject().put("uid", 1002).put("inviteId", live.getJSONObject(i).getInt("inviteId")).put("result", 0));
		}
		TestBackend.login("traveller");
		MainActivity main = open();
		VerticalNetImageBanner ads = (VerticalNetImageBanner) main.findViewById(R.id.ads);
		TextView notify = (TextView) main.findViewById(R.id.notify);
		// Both conditions mean the tab's data has arrived: two banner children, and a notice that
		// no longer holds the welcome text. Each await gives up after 20 s and returns false,
		// which fails the assertTrue.
		assertTrue(TestBackend.await(() -> ads.getChildCount() == 2 && !notify.getText().toString().contains("欢迎"), 20000));

		GridView invited = (GridView) main.findViewById(R.id.invited);
		int used = 0;
		while (invited.getAdapter().getItem(used) != null) used++;
		final int slot = used, free = 3 - used;
		click(invited, slot);
		Intent intent = shadowOf(main).getNextStartedActivity();
		// The friend list must receive, as maxCount, how many more friends may be picked: 3 minus
		// the filled cells.
		assertEquals(free, intent.getIntExtra("maxCount", -1));
		// Robolectric only records the started intent, so the list activity is built from it by
		// hand; setup() runs create, start and resume.
		FriendListActivity list = Robolectric.buildActivity(FriendListActivity.class, intent).setup().get();
		AdapterView<?> friends = (AdapterView<?>) list.findViewById(R.id.listView);
		assertTrue(TestBackend.await(() -> friends.getAdapter().getCount() > 1, 20000));

		// the sliding menu's filter: 女, 90后, 美食
		list.doGoHome(null);
		// The goodat grid fills asynchronously, so the filter clicks wait until it has more than
		// one entry.
		assertTrue(TestBackend.await(() -> ((GridView) list.findViewById(R.id.goodat)).getAdapter().getCount() > 1, 20000));
		// The positions are indexes into each grid's adapter, so a change in the order of the
		// options changes what gets picked.
		click((GridView) list.findViewById(R.id.gender), 2);
		click((GridView) list.findViewById(R.id.ages), 4);
		click((GridView) list.findViewById(R.id.goodat), 1);
		list.doFilter(null);
		assertTrue(TestBackend.await(() -> friends.getAdapter().getCount() == 1, 20000));
		JSONObject xiaomei = friendAt(friends, 0);
		assertEquals("小美", xiaomei.getString("nick"));
		assertEquals("ONLINE", xiaomei.getString("status"));
		click(friends, 0);
		// Ticking her row raises the picked count shown on the list screen to 1.
		assertEquals("1", ((TextView) list.findViewById(R.id.count)).getText().toString());

		// too many days for the balance: refused, with a recharge at hand
		// the tap counts once the balance is in
		assertTrue(TestBackend.await(() -> {
			// The invite is retried inside the poll because, per the comment above, the tap only
			// counts once the balance has loaded; the loop stops once a dialog with a submit
			// button exists.
			list.doInvite(null);
			return dialog(R.id.submit) != null;
		}, 20000));
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The balance is read from the server for uid 1001, the traveller, so the day count below
		// can be pushed past it.
		int balance = JsonInvoke.invoke("bbm.getBalance", new JSONObject().put("uid", 1001)).getInt("balance");
		// Clicks addDays once for every days value whose days*20 still fits the balance; with a
		// balance of 60 that is 3 clicks (days 1, 2, 3), and the submitted request is then
		// refused.
		for (int days = 1; days * 20 <= balance; days++) dialog.findViewById(R.id.addDays).performClick();
		dialog.findViewById(R.id.submit).performClick();
		assertTrue(TestBackend.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("帮帮米不足"), 20000));
		dialog.findViewById(R.id.recharge).performClick();
		Intent recharge = shadowOf(list).getNextStartedActivity();
		assertEquals(BangRechargeActivity.class.getName(), recharge.getComponent().getClassName());
		// The recharge screen receives the current balance as a string extra.
		assertEquals(String.valueOf(balance), recharge.getStringExtra("balance"));

		while (!((TextView) dialog.findViewById(R.id.days)).getText().toString().equals("1")) dialog.findViewById(R.id.subDays).performClick();
		dialog.findViewById(R.id.submit).performClick();
		assertTrue(TestBackend.await(list::isFinishing, 20000));

		// back on the tab: pending until xiaomei answers, then her name
		main = open();
		GridView grid = (GridView) main.findViewById(R.id.invited);
		assertTrue(TestBackend.await(() -> "请求中...".equals(cellText(grid, slot)), 20000));
		JSONObject answers = JsonInvoke.invoke("friend.listCurAnswer", new JSONObject().put("uid", 1002));
		// Index 0 of 1002's answer list is the invite just sent, because every earlier one was
		// declined at the start.
		int inviteId = answers.getJSONArray("answerList").getJSONObject(0).getInt("inviteId");
		JsonInvoke.invoke("friend.answer", new JSONObject().put("uid", 1002).put("inviteId", inviteId).put("result", 1));
		// Idles the main looper for 5 s so the tab's polling can pick up the accepted answer.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(TestBackend.await(() -> "小美".equals(cellText(grid, slot)), 20000));

		// serving now, she is busy: her row cannot be ticked
		click(grid, slot + 1);
		FriendListActivity again = Robolectric.buildActivity(FriendListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		AdapterView<?> rows = (AdapterView<?>) again.findViewById(R.id.listView);
		assertTrue(TestBackend.await(() -> rows.getAdapter().getCount() > 1, 20000));
		int busy = 0;
		while (!friendAt(rows, busy).getString("nick").equals("小美")) busy++;
		assertEquals("BUSY", friendAt(rows, busy).getString("status"));
		click(rows, busy);
		// Clicking a BUSY row leaves the picked count at 0.
		assertEquals("0", ((TextView) again.findViewById(R.id.count)).getText().toString());
		// Ends the accepted invite, so 1002 is free again for the other tests that use the same
		// server state.
		JsonInvoke.invoke("friend.dealInvite", new JSONObject().put("uid", 1002).put("inviteId", inviteId).put("result", 0));
	}

	/**
	 * The small 320x200 dp screen shows only a few city rows, so after the letter jump the target
	 * city is the first child on screen.
	 */
	@Config(qualifiers = "w320dp-h200dp")
	@Test public void cityIsChosenByLetterOrSearch() throws Exception {
		// Fixes the located city; the chooser's first row must show it under the current-city
		// heading.
		System.setProperty("utourist.location.city", "成都市");
		MainActivity main = open();
		main.findViewById(R.id.city).performClick();
		ActivityController<CityChoiceActivity> chooser = Robolectric.buildActivity(CityChoiceActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		CityChoiceActivity choice = chooser.get();
		ListView cities = (ListView) choice.findViewById(R.id.city_list);
		assertTrue(TestBackend.await(() -> cities.getAdapter() != null && cities.getAdapter().getCount() == 7, 20000));
		View located = cities.getAdapter().getView(0, null, cities);
		assertEquals("当前城市", ((TextView) located.findViewById(R.id.alpha)).getText().toString());
		assertEquals("成都市", ((TextView) located.findViewById(R.id.name)).getText().toString());
		// Row 1 of the city list holds the hot-city grid, which must have 3 entries.
		assertEquals(3, ((GridView) cities.getAdapter().getView(1, null, cities).findViewById(R.id.hots)).getAdapter().getCount());

		View letters = choice.findViewById(R.id.letter_list);
		// Touches the letter bar at height*24.5/26, the middle of the 25th of 26 equal bands
		// counted from the top; the list must then scroll so that 宜宾 is the first visible row.
		letters.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, letters.getHeight() * 24.5f / 26, 0));
		// An always-false condition turns await into a plain 500 ms wait while the list scrolls.
		TestBackend.await(() -> false, 500);
		assertEquals("宜宾", ((TextView) cities.getChildAt(0).findViewById(R.id.name)).getText().toString());

		((EditText) choice.findViewById(R.id.search_input)).setText("le");
		ListView found = (ListView) choice.findViewById(R.id.search_result);
		assertEquals(1, found.getAdapter().getCount());
		FriendInviteTest.click(found, 0);
		assertTrue(choice.isFinishing());
		assertTrue(TestBackend.await(() -> "乐山U客中心".equals(((TextView) main.findViewById(R.id.titlebar)).getText().toString()), 20000));
		// closed, it leaves no window of its own (the letter overlay) behind
		chooser.pause().stop().destroy();
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(choice.getSystemService(Context.WINDOW_SERVICE))).getViews()) assertNotSame(choice, view.getContext());
	}

	@Test public void travellerRewardsAndComplainsAboutACompanion() throws Exception {
		TestBackend.login("traveller");
		MainActivity main = open();
		main.findViewById(R.id.reward).performClick();
		ActivityController<RewardActivity> rewarding = Robolectric.buildActivity(RewardActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		RewardActivity reward = rewarding.get();
		GridView over = (GridView) reward.findViewById(R.id.over);
		// Waits until the finished-companion grid has an adapter and the balance label shows more
		// than the bare unit 颗.
		assertTrue(TestBackend.await(() -> over.getAdapter() != null && !((TextView) reward.findViewById(R.id.balance)).getText().toString().trim().equals("颗"), 20000));
		int index = 0;
		while (!((JSONObject) over.getAdapter().getItem(index)).getString("nick").equals("小美")) index++;
		click(over, index);
		int balance = JsonInvoke.invoke("bbm.getBalance", new JSONObject().put("uid", 1001)).getInt("balance");
		((TextView) reward.findViewById(R.id.count)).setText(String.valueOf(balance + 1));
		reward.doSubmit(null);
		assertEquals("你的帮帮米数量不足，请充值！", ShadowToast.getTextOfLatestToast());
		// a recharge of 5 (paid on the server here): back on the screen, its balance counts
		reward.doRecharge(null);
		// The screen is paused and stopped while the balance is raised directly on the server; the
		// lock on Server.state is held because the server reads that state on another thread.
		rewarding.pause().stop();
		synchronized (Server.state) {
			Server.state.user(1001).put("balance", balance + 5);
		}
		// Restarting and resuming the screen must reload the balance, shown as balance+5 followed
		// by 颗.
		rewarding.restart().start().resume();
		assertTrue(TestBackend.await(() -> ((TextView) reward.findViewById(R.id.balance)).getText().toString().equals((balance + 5) + "颗"), 20000));
		((TextView) reward.findViewById(R.id.count)).setText("5");
		reward.doSubmit(null);
		assertTrue(TestBackend.await(reward::isFinishing, 20000));
		assertEquals("打赏成功！", ShadowToast.getTextOfLatestToast());
		assertEquals(balance, JsonInvoke.invoke("bbm.getBalance", new JSONObject().put("uid", 1001)).getInt("balance"));

		main.findViewById(R.id.complaint).performClick();
		ComplaintActivity complaint = Robolectric.buildActivity(ComplaintActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		GridView done = (GridView) complaint.findViewById(R.id.over);
		assertTrue(TestBackend.await(() -> done.getAdapter() != null, 20000));
		click(done, index);
		complaint.doSubmit(null);
		// A submit without a reason is refused with a toast, and the screen stays open.
		assertEquals("请选择投诉原因！", ShadowToast.getTextOfLatestToast());
		complaint.doReason(null);
		assertTrue(TestBackend.await(() -> dialog(R.id.listView) != null, 20000));
		ListView reasons = (ListView) dialog(R.id.listView);
		// Choosing the first reason in the dialog list writes 态度恶劣 into the reason field.
		click(reasons, 0);
		assertEquals("态度恶劣", ((TextView) complaint.findViewById(R.id.reason)).getText().toString());
		((TextView) complaint.findViewById(R.id.other)).setText("迟到一小时");
		complaint.doSubmit(null);
		assertTrue(TestBackend.await(complaint::isFinishing, 20000));
		assertEquals("提交投诉成功，我们将尽快处理！", ShadowToast.getTextOfLatestToast());
		// Record 0 of 1002's first page of 15 must be the complaint just filed, with its type and
		// reason.
		JSONObject record = JsonInvoke.invoke("friend.listRecord", new JSONObject().put("uid", 1002).put("pageIndex", 1).put("pageSize", 15)).getJSONArray("recordList").getJSONObject(0);
		assertEquals("投诉", record.getString("typeName"));
		assertEquals("态度恶劣", record.getString("resultName"));
	}

	/**
	 * Static, so FriendTalentTest's tearDown can close the MainActivity windows that its tests
	 * open through open().
	 */
	private static final List<ActivityController<MainActivity>> opened = new ArrayList<>();

	/** The main window, closed by close() so that its long poll and cast loop stop. */
	static MainActivity open() {
		// setup() brings the activity to the resumed state before it is handed back.
		opened.add(Robolectric.buildActivity(MainActivity.class).setup());
		return opened.get(opened.size() - 1).get();
	}

	static void close() {
		// Each controller is paused, stopped and destroyed in that order, and then the list is
		// cleared so the next test starts empty.
		for (ActivityController<MainActivity> main : opened) main.pause().stop().destroy();
		opened.clear();
	}

	static void click(AdapterView<?> view, int position) {
		// Uses the on-screen child when the position is visible, offset by the first visible
		// position (position 5 with first visible 3 gives child 2); otherwise it builds a detached
		// view from the adapter.
		View item = view.getChildAt(position - view.getFirstVisiblePosition());
		if (item == null) item = view.getAdapter().getView(position, null, view);
		view.performItemClick(item, position, 0);
	}

	static String cellText(GridView grid, int position) {
		// Reads the user text from a fresh adapter view, not from the on-screen cell, so it works
		// whether or not the cell has been laid out.
		return ((TextView) grid.getAdapter().getView(position, null, grid).findViewById(R.id.user)).getText().toString();
	}

	static JSONObject friendAt(AdapterView<?> list, int position) throws Exception {
		Object item = list.getAdapter().getItem(position);
		// The adapter item keeps its JSON in a private field named friend, read here by
		// reflection; if the item's class has no such field, getDeclaredField throws.
		java.lang.reflect.Field field = item.getClass().getDeclaredField("friend");
		field.setAccessible(true);
		return (JSONObject) field.get(item);
	}
}
