/*
 * Calls the API helpers against the in-JVM server and checks how answers come back through
 * JsonInvoke.OnResultListener, including which thread the callbacks run on.
 */
package com.uu163.utourist.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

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
		/**
		 * onOK sets ok and onNG sets netError; await() returns once either is non-null.
		 */
		JSONObject ok;
		Boolean netError;
		boolean onMain;

		@Override public void onOK(JSONObject result) {
			onMain = Looper.myLooper() == Looper.getMainLooper();
			ok = result;
		}

		@Override public void onNG(boolean netError, String reason) {
			onMain = Looper.myLooper() == Looper.getMainLooper();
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

	@Test public void netErrorOnTheMainThreadWhenNothingListens() throws Exception {
		// Binding port 0 and closing it at once gives a local port that nothing listens on, so the
		// connection fails and onNG must report a network error.
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		System.setProperty("utourist.server", "http://127.0.0.1:" + socket.getLocalPort());
		Reply reply = new Reply();
		Common.getCity("自贡", reply);
		// Comparing with true unboxes nothing, so a missing netError fails the test as well as
		// false.
		assertEquals(true, reply.await().netError);
		assertTrue(reply.onMain);
	}
}
