/*
 * Checks the About screen against the backend that TestBackend starts, with no login. It reads the
 * version label, waits for the QR image from the server, and runs the update check, expecting the
 * already-latest toast.
 */
package com.uu163.utourist.self;

import static com.uu163.utourist.TestBackend.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.widget.ImageView;
import android.widget.TextView;

import com.uu163.utourist.R;
import com.uu163.utourist.TestBackend;

/** About: the version, the QR code from the server, and the update check. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {
	@Test public void showsTheVersionAndTheQrCodeAndFindsNoUpdate() throws Exception {
		TestBackend.start();
		AboutActivity screen = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals("v1.0", ((TextView) screen.findViewById(R.id.version)).getText().toString());
		ImageView qr = (ImageView) screen.findViewById(R.id.qr_code);
		// The QR drawable is set only after the server answers, so the test polls for up to 5 s.
		assertTrue(TestBackend.await(() -> qr.getDrawable() != null, 5000));
		// doUpdate is a click handler that doesn't use its view, so null is passed.
		screen.doUpdate(null);
		toast("当前版本已是最新版本！");
	}
}
