/*
 * Drives the cast list screen under Robolectric against the test backend. Each test opens
 * CastListActivity and waits for its first rows to bind. One test likes a seeded cast and opens
 * its pictures. Another posts a cast through the API and checks the new-casts tip. The third
 * writes a cast from login through the picker and the camera to posting. The helpers list, row and
 * content read the list's laid-out children, so they only see rows currently on screen. The opened
 * controller is shared with the @After hook, which pauses the activity so its poller does not
 * outlive the test.
 */
package com.uu163.utourist.cast;

import static com.uu163.utourist.TestBackend.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lling.photopicker.PhotoPickerActivity;
import com.uu163.utourist.Application;
import com.uu163.utourist.MainActivity;
import com.uu163.utourist.R;
import com.uu163.utourist.TestBackend;
import com.uu163.utourist.api.Cast;
import com.uu163.utourist.api.JsonInvoke;
import com.uu163.utourist.user.LoginActivity;
import com.valrivio.uiparts.imageview.NetImageBanner;

/** The city's casts (本地广播): reading, liking, their pictures, the new-casts tip, and writing one. */
@RunWith(RobolectricTestRunner.class)
public class CastListActivityTest {
	/**
	 * The controller of the activity built by open, kept so close can pause it; it stays null in a
	 * test that never calls open.
	 */
	ActivityController<CastListActivity> opened;

	/**
	 * Starts the backend and logs out before every test, so any action that needs a user goes
	 * through LoginActivity first.
	 */
	@Before public void loggedOut() throws Exception {
		TestBackend.start();
		TestBackend.logout();
	}

	/** Ends the list's new-casts poller. */
	@After public void close() {
		// Only tests that went through open have an activity to pause.
		if (opened != null) opened.pause();
	}

	/** The cast list as the friend tab opens it (no extras), once its first page has loaded. */
	CastListActivity open(Intent intent) throws Exception {
		// setup runs the activity through create, start and resume, so its first page request is
		// already sent when this returns.
		opened = Robolectric.buildActivity(CastListActivity.class, intent).setup();
		CastListActivity casts = opened.get();
		// Waits up to 5 s for a first child that has a user view, that is a bound cast row rather
		// than an empty list, and fails the test otherwise.
		assertTrue(TestBackend.await(() -> list(casts).getChildCount() > 0 && row(casts, 0).findViewById(R.id.user) != null, 5000));
		return casts;
	}

	static ListView list(Activity casts) {
		return (ListView) casts.findViewById(R.id.listView);
	}

	/**
	 * getChildAt counts laid-out children rather than adapter positions, so i is relative to the
	 * first visible row and the result is null past the last one.
	 */
	static View row(Activity casts, int i) {
		return list(casts).getChildAt(i);
	}

	/** The text of the i-th row's cast, "" while the row is not there. */
	static String content(Activity casts, int i) {
		View row = row(casts, i);
		// A missing row and a row without a content view both give "", so awaits on content can
		// keep polling while the list is still filling.
		return row == null || row.findViewById(R.id.content) == null ? "" : text(row, R.id.content);
	}

	@Test public void listsTheCityCastsLikesOneAndShowsItsPictures() throws Exception {
		// The list is reached from MainActivity's notify button, so it is opened with the same
		// intent a user's tap produces.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A city id of 0 means none is chosen yet, and the cast list needs a city.
		assertTrue(TestBackend.await(() -> ((Application) main.getApplication()).getCityId() != 0, 10000));
		main.findViewById(R.id.notify).performClick();
		CastListActivity casts = open(shadowOf(main).getNextStartedActivity());
		// the seeded cast with two pictures, scrolled to the top
		int at = 0;
		while (((JSONObject) list(casts).getItemAtPosition(at)).getInt("id") != 853) at++;
		list(casts).setSelection(at);
		// The condition is never true, so this only lets 300 ms pass for the list to lay out after
		// setSelection.
		TestBackend.await(() -> false, 300);
		// Converts the adapter position into a child index: at 4 with first visible position 4
		// gives child 0.
		final int i = at - list(casts).getFirstVisiblePosition();
		View first = row(casts, i);
		assertTrue(text(first, R.id.content).startsWith("彩灯公园今晚七点有灯光秀"));
		assertEquals("小美", text(first, R.id.user));
		assertEquals("2026-10-06 18:30", text(first, R.id.time));

		TextView applaud = (TextView) first.findViewById(R.id.applaud);
		// The applaud label holds a bare count, parsed so the test can check that it grows by
		// exactly one.
		int likes = Integer.parseInt(applaud.getText().toString());
		applaud.performClick();
		toast("点赞成功！");
		// The row is fetched again on each poll because the adapter may rebind a different view
		// after the like.
		assertTrue(TestBackend.await(() -> text(row(casts, i), R.id.applaud).equals(String.valueOf(likes + 1)), 2000));

		GridView images = (GridView) row(casts, i).findViewById(R.id.images);
		assertEquals(2, images.getCount());
		// Clicks the second picture, position 1, which the viewer intent must carry as its index.
		images.performItemClick(images.getChildAt(1), 1, 0);
		Intent intent = shadowOf(casts).getNextStartedActivity();
		assertEquals(1, intent.getIntExtra("index", -1));
		// The viewer is built from that same intent, so its banner must hold both pictures and
		// start on page 1.
		CastImageActivity viewer = Robolectric.buildActivity(CastImageActivity.class, intent).setup().get();
		NetImageBanner banner = (NetImageBanner) viewer.findViewById(R.id.banner);
		assertEquals(2, banner.getAdapter().getCount());
		assertEquals(1, banner.getCurrentItem());
		// The cast travels as a JSON string in the "cast" extra; its second picture URL is checked
		// here.
		assertTrue(new JSONObject(intent.getStringExtra("cast")).getJSONArray("imgList").getString(1).endsWith("/pictures/scenic-lantern.png"));
	}

	@Test public void tipsNewCastsOnlyAndRefreshesOnATap() throws Exception {
		((Application) RuntimeEnvironment.getApplication()).setCity(1, "自贡", "ZIGONG", "");
		// An empty intent, with the city set directly on the application instead of through
		// MainActivity.
		CastListActivity casts = open(new Intent());
		TextView tip = (TextView) casts.findViewById(R.id.newTips);
		// casts already in the list are not new
		assertFalse(TestBackend.await(() -> tip.getVisibility() == View.VISIBLE, 6000));

		// A one-element array lets the anonymous listener set a flag that the await lambda can
		// read.
		boolean[] posted = new boolean[1];
		// Posts a text-only cast, with an empty picture array, as user 1003 in city 1.
		Cast.addCast(1003, 1, "釜溪河边的灯已经亮了。", new String[0], new JsonInvoke.OnResultListener() {
			public void onOK(JSONObject result) { posted[0] = true; }
			public void onNG(boolean netError, String reason) {}
		});
		assertTrue(TestBackend.await(() -> posted[0], 5000));
		// Allows 7 s for the list's poller to notice the posted cast.
		assertTrue(TestBackend.await(() -> tip.getVisibility() == View.VISIBLE, 7000));
		assertEquals("有1条新广播，点击查看", tip.getText().toString());
		tip.performClick();
		// The tap hides the tip at once; the reload that puts the new cast at position 0 arrives
		// later and is awaited.
		assertEquals(View.GONE, tip.getVisibility());
		assertTrue(TestBackend.await(() -> content(casts, 0).equals("釜溪河边的灯已经亮了。"), 5000));
		assertEquals("老张", text(row(casts, 0), R.id.user));
	}

	/**
	 * Native graphics so Bitmap.compress writes real PNG data that the picker and the writer can
	 * decode.
	 */
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Test public void writesACastWithPicturesFromThePickerAndCamera() throws Exception {
		((Application) RuntimeEnvironment.getApplication()).setCity(1, "自贡", "ZIGONG", "");
		File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		folder.mkdirs();
		// Seven small PNGs in the public Pictures folder give the picker one more picture than the
		// six it may return.
		for (int i = 0; i < 7; i++) {
			try (FileOutputStream out = new FileOutputStream(new File(folder, "test" + i + ".png"))) {
				Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
		CastListActivity casts = open(new Intent());
		// Logged out, doGoHome on the list starts LoginActivity instead of the writer.
		casts.doGoHome(null);
		assertEquals(LoginActivity.class.getName(), shadowOf(casts).getNextStartedActivity().getComponent().getClassName());
		TestBackend.login("traveller");
		// After login the list starts CastWritingActivity; writeIntent is kept so the writer's
		// result can be routed back to it.
		Intent writeIntent = shadowOf(casts).getNextStartedActivity();
		CastWritingActivity write = Robolectric.buildActivity(CastWritingActivity.class, writeIntent).setup().get();
		((TextView) write.findViewById(R.id.content)).setText("灯会");
		// "灯会" has 2 characters, fewer than the 5 the writer requires, so posting is refused with
		// a toast.
		write.doGoHome(null);
		toast("请至少输入5个字符！");

		// the "+" cell, then 从相册选择: six pictures, the most the picker is asked for
		GridView grid = (GridView) write.findViewById(R.id.gridView);
		// With no pictures yet, position 0 is the "+" cell.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.picker).performClick();
		Intent pick = shadowOf(write).getNextStartedActivity();
		assertEquals(6, pick.getIntExtra("max_num", 0));
		PhotoPickerActivity picker = Robolectric.buildActivity(PhotoPickerActivity.class, pick).setup().get();
		GridView pictures = find(picker.getWindow().getDecorView(), GridView.class);
		// Selects the first six of the seven pictures; the picker goes by position, so no view is
		// passed.
		for (int i = 0; i < 6; i++) pictures.performItemClick(null, i, 0);
		find(picker.getWindow().getDecorView(), android.widget.Button.class).performClick();
		// Feeds the picker's own result intent back to the writer as the answer to the pick
		// request.
		shadowOf(write).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		TestBackend.await(() -> false, 300);
		// Six pictures fill the grid with no "+" cell; after deleting the sixth, five pictures
		// plus the "+" cell still make 6.
		assertEquals(6, grid.getCount());
		grid.getChildAt(5).findViewById(R.id.delete).performClick();
		assertEquals(6, grid.getCount());
		// a picked file that is no picture is left out
		File broken = new File(folder, "broken.png");
		try (FileOutputStream out = new FileOutputStream(broken)) {
			out.write("not a picture".getBytes());
		}
		// A file that does not decode is returned through the "picker_result" extra; the count
		// stays 6, five pictures plus "+".
		shadowOf(write).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("picker_result", new java.util.ArrayList<>(java.util.List.of(broken.getPath()))));
		assertEquals(6, grid.getCount());
		broken.delete();

		// 拍照 in the "+" cell: the photo is the file the camera was handed, decoded from it
		TestBackend.await(() -> false, 300);
		// After the delete, position 5 is the "+" cell.
		grid.performItemClick(grid.getChildAt(5), 5, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.camera).performClick();
		Intent camera = shadowOf(write).getNextStartedActivity();
		// The camera intent carries its output Uri in EXTRA_OUTPUT; the test writes the photo
		// there, as a camera app would.
		try (FileOutputStream out = new FileOutputStream(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
			Bitmap.createBitmap(80, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The result carries no data, so the writer must read the photo from the file it handed
		// out.
		shadowOf(write).receiveResult(camera, Activity.RESULT_OK, null);
		// getView with no convert view binds position 5 afresh; a width of 80 tells this photo
		// apart from the 60-wide picked ones.
		Bitmap photo = ((BitmapDrawable) ((ImageView) grid.getAdapter().getView(5, null, grid).findViewById(R.id.image)).getDrawable()).getBitmap();
		assertEquals(80, photo.getWidth());

		((TextView) write.findViewById(R.id.content)).setText("自贡灯会今晚开幕，人很多。");
		write.doGoHome(null);
		toast("发表广播成功！");
		// A successful post finishes the writer; its result code is forwarded to the list, which
		// then reloads.
		assertTrue(write.isFinishing());
		shadowOf(casts).receiveResult(writeIntent, shadowOf(write).getResultCode(), null);
		assertTrue(TestBackend.await(() -> content(casts, 0).equals("自贡灯会今晚开幕，人很多。"), 5000));
		assertEquals("小游", text(row(casts, 0), R.id.user));
		// Five picked pictures plus the camera photo make 6 images on the new cast.
		assertEquals(6, ((GridView) row(casts, 0).findViewById(R.id.images)).getCount());
		assertTrue(((JSONObject) list(casts).getItemAtPosition(0)).getJSONArray("imgList").getString(4).contains("/pictures/upload-"));
	}

	/**
	 * Depth-first search of a view tree for the first view of the given type, returning null when
	 * there is none; used to reach the picker's grid and its done button without their ids.
	 */
	static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) return type.cast(view);
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}
}
