/*
 * Tests account security as the seeded traveller: changing the password and rebinding the mobile
 * with an SMS code. Checks that fail locally are read straight from the latest toast, and server
 * refusals go through toast(). The password and mobile the tests change are read and written in
 * the server's user record under its lock, and restore() puts them back after each test.
 */
package com.uu163.utourist.self;

import static com.uu163.utourist.TestBackend.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.view.View;
import android.widget.TextView;

import com.uu163.utourist.R;
import com.uu163.utourist.TestBackend;
import com.uu163.utourist.user.LoginActivity;

import backend.Server;

/** Account security: the bound mobile, a new password, a new mobile with an SMS code. */
@RunWith(RobolectricTestRunner.class)
public class SecurityTest {
	@Before public void setUp() throws Exception {
		TestBackend.start();
		TestBackend.logout();
		TestBackend.login("traveller");
	}

	/** Gives the traveller back the seeded password and mobile, which other tests log in with. */
	@After public void restore() throws Exception {
		synchronized (Server.state) {
			Server.state.user(1001).put("pwd", "123456").put("mobile", "13800000001");
		}
	}

	@Test public void changesThePasswordAfterCheckingTheOldOneAndLogsOut() throws Exception {
		PasswordActivity screen = Robolectric.buildActivity(PasswordActivity.class).setup().get();
		type(screen, R.id.oldpwd, "654321");
		type(screen, R.id.newpwd, "abcdef");
		// The mismatch between the two new passwords is caught on the screen before any request is
		// sent.
		type(screen, R.id.repwd, "abcdeg");
		screen.doSubmit(null);
		assertEquals("两次输入的新密码不一致！", ShadowToast.getTextOfLatestToast());
		type(screen, R.id.repwd, "abcdef");
		screen.doSubmit(null);
		// The old password is checked by the server.
		toast("原密码错误！");
		type(screen, R.id.oldpwd, "123456");
		screen.doSubmit(null);
		// A successful change logs out, finishes the screen and starts LoginActivity.
		assertTrue(TestBackend.await(screen::isFinishing, 5000));
		assertFalse(LoginActivity.hasLogin());
		assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		synchronized (Server.state) {
			assertEquals("abcdef", Server.state.user(1001).getString("pwd"));
		}
	}

	@Test public void showsTheBoundMobileAndChangesItWithAnSmsCode() throws Exception {
		ActivityController<SecurityActivity> controller = Robolectric.buildActivity(SecurityActivity.class).setup();
		TextView shown = (TextView) controller.get().findViewById(R.id.mobile);
		// The mobile label stays hidden until the account has loaded.
		assertTrue(TestBackend.await(() -> shown.getVisibility() == View.VISIBLE, 5000));
		// The bound mobile is shown masked, keeping three leading and four trailing digits.
		assertEquals("138****0001", shown.getText().toString());

		controller.get().doMobile(null);
		MobileActivity screen = Robolectric.buildActivity(MobileActivity.class, shadowOf(controller.get()).getNextStartedActivity()).setup().get();
		type(screen, R.id.mobile, "13900000009");
		screen.doGetCode(null);
		// Requesting a code needs the account password as well as the new mobile.
		assertEquals("请输入密码！", ShadowToast.getTextOfLatestToast());
		type(screen, R.id.pwd, "123456");
		screen.doGetCode(null);
		// Once the code is sent, the get-code button is disabled.
		assertTrue(TestBackend.await(() -> !screen.findViewById(R.id.getCode).isEnabled(), 5000));
		String code;
		synchronized (Server.state) {
			// The server keeps the pending code under "bind:" followed by the user id and the new
			// mobile.
			code = Server.state.codes.get("bind:1001:13900000009");
		}
		// Prefixing "x" gives a code that is certain not to match.
		type(screen, R.id.code, "x" + code);
		screen.doSubmit(null);
		toast("短信验证码错误！");
		type(screen, R.id.code, code);
		screen.doSubmit(null);
		assertTrue(TestBackend.await(screen::isFinishing, 5000));

		// The security screen reloads the mobile on resume, and then shows the new number masked.
		controller.pause().resume();
		assertTrue(TestBackend.await(() -> "139****0009".equals(shown.getText().toString()), 5000));
	}
}
