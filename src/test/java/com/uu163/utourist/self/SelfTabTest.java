/*
 * Checks the 我的 tab of MainActivity: the avatar and the unread-message badge after a login, the
 * badge clearing once the message list has been opened, and the customer-service call. Every test
 * starts logged out. The server's unread count is changed and read directly under the state lock,
 * and the badge is identified by the resource its drawable was created from.
 */
package com.uu163.utourist.self;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TabHost;

import com.uu163.utourist.MainActivity;
import com.uu163.utourist.R;
import com.uu163.utourist.TestBackend;
import com.uu163.utourist.message.MessageListActivity;

import backend.Server;

/** The 我的 tab: the user's avatar, the unread badge, customer service. */
@RunWith(RobolectricTestRunner.class)
public class SelfTabTest {
	@Before public void setUp() throws Exception {
		TestBackend.start();
		TestBackend.logout();
	}

	/**
	 * Returns the resource id behind the message button's current drawable, which tells the plain
	 * icon from the new-message one.
	 */
	static int badge(View tab) {
		return shadowOf(((ImageButton) tab.findViewById(R.id.message)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Checked exceptions are wrapped so that unread() can be called inside a BooleanSupplier
	 * lambda.
	 */
	static int unread() {
		synchronized (Server.state) {
			try {
				return Server.state.user(1001).optInt("newMsgCount");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	@Test public void showsTheUserWithTheUnreadBadgeWhichTheMessageListClears() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		((TabHost) controller.get().findViewById(R.id.tabhost)).setCurrentTab(4);
		View tab = controller.get().findViewById(R.id.tab_self);
		// The guest panel appearing shows the tab has loaded while logged out.
		assertTrue(TestBackend.await(() -> tab.findViewById(R.id.nologin) != null, 5000));

		synchronized (Server.state) {
			// The unread count is set before logging in, so the login's load of the account sees
			// one message.
			Server.state.user(1001).put("newMsgCount", 1);
		}
		TestBackend.login("traveller");
		assertTrue(TestBackend.await(() -> badge(tab) == R.drawable.self_message_new, 5000));
		ImageView avatar = (ImageView) tab.findViewById(R.id.avatar);
		// The loaded avatar replaces the default drawable.
		assertTrue(TestBackend.await(() -> shadowOf(avatar.getDrawable()).getCreatedFromResId() != R.drawable.avatar_default, 5000));

		tab.findViewById(R.id.message).performClick();
		Intent list = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(MessageListActivity.class.getName(), list.getComponent().getClassName());
		// Pausing main here lets the later resume refresh the tab, as returning from the message
		// list would.
		controller.pause();
		Robolectric.buildActivity(MessageListActivity.class, list).setup();
		// Opening the message list clears the unread count on the server.
		assertTrue(TestBackend.await(() -> unread() == 0, 5000));
		controller.resume();
		assertTrue(TestBackend.await(() -> badge(tab) == R.drawable.self_message, 5000));
	}

	@Test public void customerServiceDialsItsNumber() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((TabHost) main.findViewById(R.id.tabhost)).setCurrentTab(4);
		TestBackend.await(() -> main.findViewById(R.id.service) != null, 5000);
		main.findViewById(R.id.service).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.call).performClick();
		Intent call = shadowOf(main).getNextStartedActivity();
		// The call button places the call directly with ACTION_CALL rather than opening the
		// dialer.
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:0000-0000000", call.getDataString());
	}
}
