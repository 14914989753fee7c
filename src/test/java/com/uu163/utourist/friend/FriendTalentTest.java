/*
 * Covers the local friend's side of the friend tab: invites are created through the api as the
 * traveller (1001) and answered in the UI logged in as 1002, or as 1004 for paging. Each test
 * starts the backend and logs out first, and reuses FriendInviteTest's open, click and cellText
 * helpers; tearDown closes every window they opened. The mode button flips MainActivity between
 * the traveller's view and the local friend's view. Each test either ends its invitations through
 * friend.dealInvite or relies on fresh state.
 */
package com.uu163.utourist.friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.uu163.utourist.MainActivity;
import com.uu163.utourist.R;
import com.uu163.utourist.TestBackend;
import com.uu163.utourist.api.JsonInvoke;
import com.uu163.utourist.self.BangTest;

import backend.Server;

/** The local friend's side: xiaomei (1002) serves the traveller (1001), who invites her through the api. */
@RunWith(RobolectricTestRunner.class)
public class FriendTalentTest {
	/**
	 * The uids of the traveller and of the local friend, used in every direct api call.
	 */
	static final long Traveller = 1001, Xiaomei = 1002;

	@Before public void setUp() throws Exception {
		TestBackend.start();
		TestBackend.logout();
	}

	@After public void tearDown() {
		// Destroys every MainActivity opened through FriendInviteTest.open().
		FriendInviteTest.close();
	}

	@Test public void localFriendAcceptsChatsWithAndEndsAnInvitation() throws Exception {
		// The helper returns the new invite's id, which is used to find that invite's cell in the
		// grid.
		int inviteId = FriendChatTest.invite(Traveller, Xiaomei);
		TestBackend.login("xiaomei");
		MainActivity main = FriendInviteTest.open();
		// Switches to the local friend's mode; the 300 ms wait lets the switch settle, and the
		// scores view shows that it happened.
		main.findViewById(R.id.mode).performClick();
		TestBackend.await(() -> false, 300);
		GridView travellers = (GridView) main.findViewById(R.id.invited);
		assertNotNull(main.findViewById(R.id.scores));
		// position() returns -1 until the grid holds the invite, so this waits for it to arrive.
		assertTrue(TestBackend.await(() -> position(travellers, inviteId) >= 0, 20000));
		assertEquals("请求中...", FriendInviteTest.cellText(travellers, position(travellers, inviteId)));

		FriendInviteTest.click(travellers, position(travellers, inviteId));
		// Confirming the alert accepts the invite; the cell then shows the traveller's nick in
		// place of the pending text.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(TestBackend.await(() -> "小游".equals(FriendInviteTest.cellText(travellers, position(travellers, inviteId))), 20000));
		// Tapping the accepted cell selects that traveller, which opens the message input panel.
		FriendInviteTest.click(travellers, position(travellers, inviteId));
		assertEquals(View.VISIBLE, main.findViewById(R.id.input_panel).getVisibility());
		((EditText) main.findViewById(R.id.message)).setText("我在盐业博物馆门口等你");
		main.findViewById(R.id.send).performClick();
		ListView messages = (ListView) main.findViewById(R.id.messages);
		// One message row whose pending marker is hidden means the message has been sent.
		assertTrue(TestBackend.await(() -> messages.getAdapter().getCount() == 1
				&& FriendChatTest.row(messages, 0).findViewById(R.id.pending).getVisibility() != View.VISIBLE, 20000));
		// maxMsgId 0 fetches all of the traveller's messages; the last one must be this message,
		// tagged with the invite's id.
		JSONArray received = JsonInvoke.invoke("friend.receiveMsg", new JSONObject().put("uid", Traveller).put("maxMsgId", 0)).getJSONArray("msgList");
		JSONObject last = received.getJSONObject(received.length() - 1);
		assertEquals(inviteId, last.getInt("inviteId"));
		assertEquals("我在盐业博物馆门口等你", last.getString("msgContent"));

		// the chosen traveller again: end the invitation; then back to the traveller's side
		FriendInviteTest.click(travellers, position(travellers, inviteId));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(TestBackend.await(() -> position(travellers, inviteId) < 0, 20000));
		assertEquals(View.GONE, main.findViewById(R.id.input_panel).getVisibility());
		main.findViewById(R.id.mode).performClick();
		TestBackend.await(() -> false, 300);
		// Switching the mode back must show the traveller's reward button again.
		assertNotNull(main.findViewById(R.id.reward));
	}

	@Test public void localFriendAnswersInvitationsAndReadsTheEvaluations() throws Exception {
		int first = FriendChatTest.invite(Traveller, Xiaomei);
		// A second, 2-day invitation sent directly, so the list holds two rows in a known order.
		JsonInvoke.invoke("friend.invite", new JSONObject().put("uid", Traveller).put("cityId", 1).put("uidList", new JSONArray().put(Xiaomei)).put("days", 2));
		TestBackend.login("xiaomei");
		MainActivity main = FriendInviteTest.open();
		main.findViewById(R.id.mode).performClick();
		TestBackend.await(() -> false, 300);
		main.findViewById(R.id.invites).performClick();
		InviteListActivity invites = Robolectric.buildActivity(InviteListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ListView rows = (ListView) invites.findViewById(R.id.listView);
		assertTrue(TestBackend.await(() -> rows.getAdapter().getCount() > 1, 20000));
		// newest first: the 2-day invitation, then the first one
		View row = rows.getChildAt(0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.accept).getVisibility());
		row.findViewById(R.id.reject).performClick();
		// Each answer is confirmed in a dialog before the row's status text changes.
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		assertTrue(TestBackend.await(() -> "已拒绝".equals(((TextView) rows.getChildAt(0).findViewById(R.id.status)).getText().toString()), 20000));
		rows.getChildAt(1).findViewById(R.id.accept).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		assertTrue(TestBackend.await(() -> "已同意".equals(((TextView) rows.getChildAt(1).findViewById(R.id.status)).getText().toString()), 20000));
		assertEquals("发送应答成功！", ShadowToast.getTextOfLatestToast());
		// Ends the accepted first invitation, so 1002 is free afterwards.
		JsonInvoke.invoke("friend.dealInvite", new JSONObject().put("uid", Xiaomei).put("inviteId", first).put("result", 0));

		main.findViewById(R.id.scores).performClick();
		ScoreListActivity scores = Robolectric.buildActivity(ScoreListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ListView records = (ListView) scores.findViewById(R.id.listView);
		assertTrue(TestBackend.await(() -> records.getAdapter() != null && records.getAdapter().getCount() > 0, 20000));
		// the oldest record: the traveller's reward of 20
		View record = records.getAdapter().getView(records.getAdapter().getCount() - 1, null, records);
		assertEquals("小游", ((TextView) record.findViewById(R.id.user)).getText().toString());
		assertEquals("+20", ((TextView) record.findViewById(R.id.score)).getText().toString());
	}

	@Test public void aFailedLoadMoreIsAskedForAgain() throws Exception {
		// xiaolan has answered 16 invitations: two pages
		synchronized (Server.state) {
			// Adds 16 finished answers for 1004, each with an id from nextId(); a page size of 15
			// puts 15 on the first page and 1 on the second.
			for (int i = 0; i < 16; i++) Server.state.list("answers").put(new JSONObject().put("id", Server.state.nextId()).put("inviteId", 801).put("uid", 1004)
					.put("days", 1).put("bbm", 20).put("status", "A-FINISHED").put("time", "2026-10-04 09:00"));
		}
		TestBackend.login("xiaolan");
		InviteListActivity invites = Robolectric.buildActivity(InviteListActivity.class).setup().get();
		ListView rows = (ListView) invites.findViewById(R.id.listView);
		// The first load must stop at exactly 15 rows.
		assertTrue(TestBackend.await(() -> rows.getCount() == 15, 20000));
		// the second page fails while the server is away, and comes when pulled again
		System.setProperty("utourist.server", "http://127.0.0.1:1");
		BangTest.pullUp(invites);
		TestBackend.toast("网络连接失败，请稍后重试！");
		// start() is called again before the retry; after 2 s of idling, scrolling to the top and
		// pulling up once more must bring in the 16th row.
		TestBackend.start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		rows.setSelection(0);
		BangTest.pullUp(invites);
		assertTrue(TestBackend.await(() -> rows.getCount() == 16, 20000));
	}

	static int position(GridView grid, int inviteId) {
		// Linear search by inviteId; optInt gives 0 to a cell with no inviteId, and -1 is returned
		// when nothing matches, which the tests read as the invite being gone.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (((JSONObject) grid.getAdapter().getItem(i)).optInt("inviteId") == inviteId) return i;
		}
		return -1;
	}
}
