/*
 * Starts the in-JVM backend and builds MainActivity under Robolectric with native graphics. It
 * waits until the app holds a city id from the server, then lets the main looper run three more
 * seconds. Finally it draws the decor view into an ARGB bitmap and writes it to target/start.png.
 */
package com.uu163.utourist;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * The program's start in its host (README: mvn -q test -Dtest=AppLauncher): the stand-in backend,
 * then MainActivity from the manifest under Robolectric, and a PNG of the first screen once it has
 * loaded what it asks of the server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
	@Test public void start() throws Exception {
		System.out.println("backend at " + TestBackend.start());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Application app = (Application) main.getApplication();
		TestBackend.await(() -> app.getCityId() != 0, 10000);
		// A condition that never holds makes await a plain three-second run of the main looper, so
		// later requests and images can land before drawing.
		TestBackend.await(() -> false, 3000);
		View root = main.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, and NATIVE graphics mode makes the
		// drawing produce real pixels.
		Bitmap png = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(png));
		File file = new File("target/start.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			png.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen saved to " + file);
	}
}
