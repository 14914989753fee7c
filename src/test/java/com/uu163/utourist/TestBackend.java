/*
 * Helpers shared by the tests. start() launches the server once and points the utourist.server
 * property at it. await() polls a condition while running the main looper. The rest log in through
 * the real login screen, read texts, toasts and dialogs, and send touch drags.
 */
package com.uu163.utourist;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.uu163.utourist.user.LoginActivity;

/** Shared by the job tests: the stand-in backend in this JVM, a wait that runs the main looper, and what a user reads and does on a screen. */
public class TestBackend {
	/**
	 * Base URL once the server is up; null before the first start() in this sandbox.
	 */
	private static String url;

	/**
	 * Starts the stand-in server on a free port once per Robolectric sandbox (each has its own
	 * classes, so backend.Server.state is the state of the server that its tests talk to) and points
	 * the app at it (again, in case a test pointed it elsewhere). Returns its base URL.
	 */
	public static synchronized String start() throws Exception {
		// Port 0 lets the server choose a free port, and the port it returns builds the URL.
		if (url == null) url = "http://127.0.0.1:" + backend.Server.start(0);
		System.setProperty("utourist.server", url);
		return url;
	}

	/** Idles the main looper until the condition holds or the time (ms) is up; returns the condition. */
	public static boolean await(BooleanSupplier condition, long millis) throws InterruptedException {
		// Each round runs the main looper, checks, then sleeps 10 ms so background threads can
		// answer. The condition is read once more on return, so a result that arrives at the
		// deadline still counts. A condition that never holds turns this into a plain wait of the
		// given length.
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
		type(screen, R.id.user, account);
		type(screen, R.id.pwd, "123456");
		// doLogin is called directly with a null view; the answer comes back asynchronously, so
		// hasLogin is awaited for up to ten seconds.
		screen.doLogin(null);
		if (!await(LoginActivity::hasLogin, 10000)) throw new AssertionError("login failed: " + account);
	}

	/** Login state lives in LoginActivity's statics, which outlive a test: each test starts logged out. */
	public static void logout() {
		LoginActivity.clearUserInfo(RuntimeEnvironment.getApplication());
	}

	public static void type(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	public static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	public static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Waits for the latest toast to read the text; fails with the toast shown otherwise. */
	public static void toast(String text) throws InterruptedException {
		// The latest toast's text becomes the failure message if the expected text does not appear
		// within 20 s.
		assertTrue(ShadowToast.getTextOfLatestToast(), await(() -> text.equals(ShadowToast.getTextOfLatestToast()), 20000));
	}

	/** The latest dialog's view of that id, or null. */
	public static View dialog(int id) {
		return ShadowDialog.getLatestDialog() == null ? null : ShadowDialog.getLatestDialog().findViewById(id);
	}

	/** The latest alert's message, or null. */
	public static String alert() {
		// String.valueOf turns the message CharSequence into a String and gives "null" for no
		// message.
		return ShadowAlertDialog.getLatestAlertDialog() == null ? null : String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/** Drags a finger down the view (up when toY < fromY) in that many moves. */
	public static void drag(View view, float fromY, float toY, int moves) {
		// All events share one down time: moves come 100 ms apart and the up comes at 2000 ms,
		// with x fixed at 50. Y steps evenly; e.g. 300 to 50 in 25 moves is 10 px each.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, fromY, 0));
		for (int i = 1; i <= moves; i++) view.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 100, MotionEvent.ACTION_MOVE, 50, fromY + (toY - fromY) * i / moves, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 2000, MotionEvent.ACTION_UP, 50, toY, 0));
	}
}
