package com.uu163.utourist.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.os.Looper;

import com.uu163.utourist.TestBackend;

/** The backend calls as the screens make them, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {
	/** Keeps the one answer a call gets, and whether it came on the main thread. */
	static class Reply implements JsonInvoke.OnResultListener {
		JSONObject ok;
		Boolean netError;
		String reason;
		boolean onMain;

		@Override public void onOK(JSONObject result) {
			onMain = Looper.myLooper() == Looper.getMainLooper();
			ok = result;
		}

		@Override public void onNG(boolean netError, String reason) {
			onMain = Looper.myLooper() == Looper.getMainLooper();
			this.reason = reason;
			this.netError = netError;
		}

		Reply await() throws Exception {
			assertTrue("no answer", TestBackend.await(() -> ok != null || netError != null, 10000));
			return this;
		}
	}

	@Before public void startBackend() throws Exception {
		TestBackend.start();
	}

	@Test public void loginAnswersOnTheMainThreadAndRefusesAWrongPassword() throws Exception {
		Reply login = new Reply();
		User.login("traveller", "123456", login);
		JSONObject user = login.await().ok;
		assertTrue(login.onMain);
		assertEquals(1001, user.getLong("uid"));
		assertFalse(user.getBoolean("isFriend"));
		assertEquals("小游", user.getString("nick"));
		assertTrue(user.getString("avatarUrl").startsWith(System.getProperty("utourist.server") + "/pictures/"));

		Reply wrong = new Reply();
		User.login("traveller", "654321", wrong);
		wrong.await();
		assertTrue(wrong.onMain);
		assertEquals(false, wrong.netError);
		assertEquals("用户名或密码错误！", wrong.reason);
	}

	@Test public void netErrorWhenNothingListens() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		System.setProperty("utourist.server", "http://127.0.0.1:" + socket.getLocalPort());
		Reply reply = new Reply();
		Common.getCity("自贡", reply);
		assertEquals(true, reply.await().netError);
	}

	@Test public void registerRefusesAWrongSmsCode() throws Exception {
		Reply sent = new Reply();
		User.sendRegSms("newcomer", "13900000009", sent);
		assertTrue(sent.await().ok != null);
		Reply reg = new Reply();
		User.reg("newcomer", "secret", "wrong", "13900000009", reg);
		assertEquals("短信验证码错误！", reg.await().reason);
		Reply login = new Reply();
		User.login("newcomer", "secret", login);
		assertNull(login.await().ok);
	}

	@Test public void contactIsSavedListedAndDeleted() throws Exception {
		Reply login = new Reply();
		User.login("traveller", "123456", login);
		long uid = login.await().ok.getLong("uid");
		Reply saved = new Reply();
		User.saveContact(uid, 0, "李四", "510300199202020022", "13900000002", saved);
		int id = saved.await().ok.getInt("id");
		assertEquals("李四", listed(uid, id));

		Reply deleted = new Reply();
		User.deleteContact(uid, id, deleted);
		assertTrue(deleted.await().ok != null);
		assertNull(listed(uid, id));
	}

	/** The name of the user's contact with that id, as contact.list gives it, or null. */
	private static String listed(long uid, int id) throws Exception {
		Reply list = new Reply();
		User.listContact(uid, list);
		JSONArray contacts = list.await().ok.getJSONArray("contactList");
		for (int i = 0; i < contacts.length(); i++) {
			if (contacts.getJSONObject(i).getInt("id") == id) return contacts.getJSONObject(i).getString("name");
		}
		return null;
	}
}
