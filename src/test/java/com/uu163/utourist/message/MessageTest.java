/*
 * Exercises the system message list and detail screens under Robolectric, logged in as laozhang.
 * Messages are put straight into the backend's shared state with send and read back with saved,
 * both under Server.state's lock, so a test can check what the screen changed on the server. open
 * waits for the first rows to appear before a test works the list.
 */
package com.uu163.utourist.message;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.uu163.utourist.R;
import com.uu163.utourist.TestBackend;
import com.uu163.utourist.self.BangTest;

import backend.Server;

/** System messages: the list page by page, open one (read), mark read and delete the chosen ones. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {
	@Before public void setUp() throws Exception {
		TestBackend.start();
		TestBackend.logout();
		TestBackend.login("laozhang");
	}

	/** Gives laozhang (1003) new unread messages, as many as asked; answers their ids, the first the oldest. */
	static int[] send(int count) throws Exception {
		int[] ids = new int[count];
		// Each id comes from nextId and each message is appended in order, so later ids are the
		// newer messages; the lock is held for the whole batch.
		synchronized (Server.state) {
			for (int i = 0; i < count; i++) {
				ids[i] = Server.state.nextId();
				Server.state.list("messages").put(new JSONObject().put("id", ids[i]).put("uid", 1003).put("title", "通知" + ids[i])
						.put("time", "2026-10-06 10:00").put("read", false).put("content", "<p>内容" + ids[i] + "</p>"));
			}
		}
		return ids;
	}

	static JSONObject saved(int id) {
		synchronized (Server.state) {
			try {
				// Answers null when no message has that id, which the delete test relies on;
				// checked exceptions are rethrown unchecked so the helper can be used inside
				// assertions.
				return Server.state.find("messages", "id", id);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	static MessageListActivity open() throws Exception {
		MessageListActivity screen = Robolectric.buildActivity(MessageListActivity.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.listView);
		assertTrue(TestBackend.await(() -> list.getChildCount() > 0, 5000));
		return screen;
	}

	@Test public void listsPageByPageAndOpeningOneMarksItRead() throws Exception {
		int[] ids = send(16);
		MessageListActivity screen = open();
		ListView list = (ListView) screen.findViewById(R.id.listView);
		// A page holds 15 rows, so sending 16 makes a second page certain; total counts every
		// message of the user, not only the new ones.
		assertEquals(15, list.getCount());
		int total;
		synchronized (Server.state) {
			total = Server.state.newest("messages", "uid", 1003).size();
		}
		// Pulling up loads the next page, after which every message of the user is listed.
		BangTest.pullUp(screen);
		assertTrue(TestBackend.await(() -> list.getCount() == total, 5000));

		// Row 0 is the newest message, ids[15]; clicking it starts the detail screen and marks the
		// message read on the server.
		list.performItemClick(null, 0, 0);
		Intent detail = shadowOf(screen).getNextStartedActivity();
		assertTrue(TestBackend.await(() -> ((JSONObject) list.getItemAtPosition(0)).optBoolean("read"), 5000));
		assertTrue(saved(ids[15]).getBoolean("read"));
		// A fresh row view is taken from the adapter, so the icon reflects the changed data rather
		// than the row drawn earlier.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(R.drawable.message_read, shadowOf(((ImageView) row.findViewById(R.id.status)).getDrawable()).getCreatedFromResId());
		MessageDetailActivity shown = Robolectric.buildActivity(MessageDetailActivity.class, detail).setup().get();
		assertEquals("通知" + ids[15], ((TextView) shown.findViewById(R.id.title)).getText().toString());
		assertTrue(shadowOf((WebView) shown.findViewById(R.id.content)).getLastLoadDataWithBaseURL().data.contains("内容" + ids[15]));
	}

	@Test public void marksReadAndDeletesTheChosenOnes() throws Exception {
		int[] ids = send(2);
		MessageListActivity screen = open();
		ListView list = (ListView) screen.findViewById(R.id.listView);
		// goRight switches the list into edit mode: its label becomes 取消 and the edit panel is
		// shown.
		screen.findViewById(R.id.goRight).performClick();
		assertEquals("取消", ((TextView) screen.findViewById(R.id.goRight)).getText().toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.edit_panel).getVisibility());
		screen.doAsRead(null);
		assertEquals("请选择需要标记为已读的消息！", ShadowToast.getTextOfLatestToast());
		screen.doDelete(null);
		assertEquals("请选择需要删除的消息！", ShadowToast.getTextOfLatestToast());

		// With two sent, row 0 is the newer message, ids[1]; only that row is chosen, so only it
		// becomes read.
		list.performItemClick(list.getChildAt(0), 0, 0);
		screen.doAsRead(null);
		toast("标记为已读成功！");
		assertTrue(saved(ids[1]).getBoolean("read"));
		assertFalse(saved(ids[0]).getBoolean("read"));

		int count = list.getCount();
		screen.doDelete(null);
		// Deleting asks for confirmation in a dialog, and the dialog's delete button carries out
		// the removal.
		ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
		assertTrue(TestBackend.await(() -> list.getCount() == count - 1, 5000));
		assertNull(saved(ids[1]));
		// The row left first is the older message, ids[0].
		assertEquals(ids[0], ((JSONObject) list.getAdapter().getItem(0)).getInt("id"));
	}
}
