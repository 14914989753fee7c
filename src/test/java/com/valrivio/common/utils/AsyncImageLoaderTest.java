/*
 * Serves the app's launcher PNG from a local JDK HttpServer and loads it twice through one
 * AsyncImageLoader. Each round idles the main looper, which the callback needs, until the image
 * count reaches the round number or ten seconds pass. One server hit and the same Bitmap twice
 * show that the second load was served from memory.
 */
package com.valrivio.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.graphics.Bitmap;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

@RunWith(RobolectricTestRunner.class)
public class AsyncImageLoaderTest {

	@Test
	public void imageIsFetchedOnceThenServedFromCache() throws Exception {
		// Real PNG bytes so decoding yields a Bitmap; the path is relative, so the test must run
		// from the module directory.
		final byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/ic_launcher.png"));
		final AtomicInteger requests = new AtomicInteger();
		// Port 0 picks a free port, which is read back for the URL; requests counts how often the
		// server is actually hit.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/a.png", exchange -> {
			requests.incrementAndGet();
			// The declared length matches the body exactly, so the client reads the whole image.
			exchange.sendResponseHeaders(200, png.length);
			exchange.getResponseBody().write(png);
			exchange.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.png";
			final List<Bitmap> images = new ArrayList<Bitmap>();
			AsyncImageLoader.ImageCallback cb = new AsyncImageLoader.ImageCallback() {
				@Override
				public void onLoaded(Bitmap image, String imageUrl, Object userdata) {
					images.add(image);
				}

				@Override
				public void onError(Exception ex, String imageUrl, Object userdata) {
					fail(ex.toString());
				}
			};
			AsyncImageLoader loader = new AsyncImageLoader();
			for (int i = 1; i <= 2; i++) {
				loader.loadDrawable(RuntimeEnvironment.getApplication(), url, cb);
				// The deadline is per round; if it passes, the size assertion fails instead of the
				// test hanging.
				long end = System.currentTimeMillis() + 10000;
				while (images.size() < i && System.currentTimeMillis() < end) {
					shadowOf(Looper.getMainLooper()).idle();
					Thread.sleep(20);
				}
				assertEquals(i, images.size());
			}
			// One request for two loads and the identical Bitmap instance prove the second load
			// never reached the network.
			assertEquals(1, requests.get());
			assertSame(images.get(0), images.get(1));
		} finally {
			// Stopped in finally so a failed assertion does not leave the port bound.
			server.stop(0);
		}
	}
}
