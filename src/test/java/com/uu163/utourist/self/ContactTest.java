/*
 * Covers the frequent-traveller screens as the seeded traveller: adding, editing and deleting a
 * contact, and the same list in picker mode. Results are checked against the server's contacts
 * list through saved(), which reads under the state lock. The list shows a new contact only after
 * a pause and resume, and the edit screen is rebuilt three times from the one intent the list
 * started.
 */
package com.uu163.utourist.self;

import static com.uu163.utourist.TestBackend.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.uu163.utourist.R;
import com.uu163.utourist.TestBackend;

import backend.Server;

/** Frequent travellers: add, edit, delete, and the list as the booking screens' picker. */
@RunWith(RobolectricTestRunner.class)
public class ContactTest {
	@Before public void setUp() throws Exception {
		TestBackend.start();
		TestBackend.logout();
		TestBackend.login("traveller");
	}

	/**
	 * Returns the server's contact with this name; the final delete check relies on it being null
	 * once the contact is gone.
	 */
	static JSONObject saved(String name) throws Exception {
		synchronized (Server.state) {
			return Server.state.find("contacts", "name", name);
		}
	}

	/** The row of the list that shows the traveller of that name. */
	static int row(ListView list, String name) {
		// Scans the adapter's items rather than on-screen rows; -1 means not there yet, so callers
		// wait for a result of 0 or more before clicking.
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item != null && ((JSONObject) item).optString("name").equals(name)) return i;
		}
		return -1;
	}

	@Test public void addEditAndDeleteATraveller() throws Exception {
		// The controller is kept so that the list can later be paused and resumed to reload it.
		ActivityController<ContactListActivity> controller = Robolectric.buildActivity(ContactListActivity.class).setup();
		ContactListActivity list = controller.get();
		list.findViewById(R.id.goRight).performClick();
		ContactAddActivity add = Robolectric.buildActivity(ContactAddActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		type(add, R.id.name, "李测试");
		add.findViewById(R.id.goRight).performClick();
		// A name alone is rejected; the id number and mobile are required as well.
		assertEquals("请输入个人信息！", ShadowToast.getTextOfLatestToast());
		type(add, R.id.pid, "510300199202020022");
		type(add, R.id.mobile, "13900000022");
		add.findViewById(R.id.goRight).performClick();
		assertTrue(TestBackend.await(add::isFinishing, 5000));
		// The id number is saved on the server under identityNo.
		assertEquals("510300199202020022", saved("李测试").getString("identityNo"));

		// The list reloads on resume, which is how the newly added contact gets into it.
		controller.pause().resume();
		ListView rows = (ListView) list.findViewById(R.id.listView);
		assertTrue(TestBackend.await(() -> row(rows, "李测试") >= 0, 5000));
		// Only the position matters to the list's click handler, so a null view is enough.
		rows.performItemClick(null, row(rows, "李测试"), 0);
		Intent edit = shadowOf(list).getNextStartedActivity();
		ContactModifyActivity modify = Robolectric.buildActivity(ContactModifyActivity.class, edit).setup().get();
		// The edit screen masks the id number, keeping the first six and last four digits around
		// eight stars.
		assertEquals("510300********0022", ((TextView) modify.findViewById(R.id.pid)).getText().toString());
		type(modify, R.id.mobile, "13900000023");
		modify.findViewById(R.id.goRight).performClick();
		assertTrue(TestBackend.await(modify::isFinishing, 5000));
		// Saving with the masked text left in the field keeps the stored id number as it was; only
		// the mobile changes.
		assertEquals("510300199202020022", saved("李测试").getString("identityNo"));
		assertEquals("13900000023", saved("李测试").getString("mobile"));

		modify = Robolectric.buildActivity(ContactModifyActivity.class, edit).setup().get();
		type(modify, R.id.pid, "510300199303030033");
		modify.findViewById(R.id.goRight).performClick();
		assertTrue(TestBackend.await(modify::isFinishing, 5000));
		// Typing a full id number replaces the stored one.
		assertEquals("510300199303030033", saved("李测试").getString("identityNo"));

		modify = Robolectric.buildActivity(ContactModifyActivity.class, edit).setup().get();
		modify.doDelete(null);
		assertTrue(TestBackend.await(modify::isFinishing, 5000));
		assertEquals("删除常旅客信息成功！", ShadowToast.getTextOfLatestToast());
		// After deletion the contact is gone from the server.
		assertNull(saved("李测试"));
	}

	@Test public void thePickerReturnsNameIdNumberAndMobile() throws Exception {
		// forChoice puts the list in picker mode, where a click returns the contact instead of
		// opening the editor.
		Intent choose = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ContactListActivity.class).putExtra("forChoice", true);
		ContactListActivity list = Robolectric.buildActivity(ContactListActivity.class, choose).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.listView);
		assertTrue(TestBackend.await(() -> row(rows, "王小游") >= 0, 5000));
		rows.performItemClick(null, row(rows, "王小游"), 0);
		// The picker reports RESULT_OK and returns name, pid and mobile as extras, then finishes.
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		Intent result = shadowOf(list).getResultIntent();
		assertEquals("王小游", result.getStringExtra("name"));
		assertEquals("510300199001010011", result.getStringExtra("pid"));
		assertEquals("13800000001", result.getStringExtra("mobile"));
		assertTrue(list.isFinishing());
	}
}
