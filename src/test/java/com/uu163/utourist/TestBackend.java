package com.uu163.utourist;

import static org.robolectric.Shadows.shadowOf;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.os.Looper;
import android.widget.TextView;

import com.uu163.utourist.user.LoginActivity;

/** Shared by the job tests: the stand-in backend in this JVM, and a wait that runs the main looper. */
public class TestBackend {
	private static String url;

	/**
	 * Starts the stand-in server on a free port once per Robolectric sandbox (each has its own
	 * classes, so backend.Server.state is the state of the server that its tests talk to) and points
	 * the app at it (again, in case a test pointed it elsewhere). Returns its base URL.
	 */
	public static synchronized String start() throws Exception {
		if (url == null) url = "http://127.0.0.1:" + backend.Server.start(0);
		System.setProperty("utourist.server", url);
		return url;
	}

	/** Idles the main looper until the condition holds or the time (ms) is up; returns the condition. */
	public static boolean await(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean() || System.currentTimeMillis() > end) return condition.getAsBoolean();
			Thread.sleep(10);
		}
	}

	/** Logs in as a user does, on the login screen (every seeded account has the password 123456). */
	public static void login(String account) throws Exception {
		LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((TextView) screen.findViewById(R.id.user)).setText(account);
		((TextView) screen.findViewById(R.id.pwd)).setText("123456");
		screen.doLogin(null);
		if (!await(LoginActivity::hasLogin, 10000)) throw new AssertionError("login failed: " + account);
	}

	/** Login state lives in LoginActivity's statics, which outlive a test: each test starts logged out. */
	public static void logout() {
		LoginActivity.clearUserInfo(RuntimeEnvironment.getApplication());
	}
}
