/*
 * Opens MainActivity against the test backend, switches to the city tab and checks its notes list.
 * The header shows the city's name and weather. The notes page by pulling up and switch between
 * sort orders, and a pull-down refresh picks up changed applause counts. The test also applauds a
 * note, opens notes and guides, and follows a change of city. setUp stores the tab's ListView in
 * the shared list field once it holds more than the header row. titles reads adapter positions
 * from 1, so every title index is one less than its list position.
 */
package com.uu163.utourist.city;

import static com.uu163.utourist.TestBackend.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.uu163.utourist.Application;
import com.uu163.utourist.MainActivity;
import com.uu163.utourist.R;
import com.uu163.utourist.TestBackend;
import com.uu163.utourist.api.City;
import com.uu163.utourist.api.JsonInvoke;

/** The city tab: the city's travel notes under its picture, name and weather. */
@RunWith(RobolectricTestRunner.class)
public class CityFragmentTest {
	/**
	 * Set by setUp and shared by the tests and by titles.
	 */
	MainActivity main;
	ListView list;

	@Before public void openCityTab() throws Exception {
		TestBackend.start();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Application app = (Application) main.getApplication();
		// The city tab needs a chosen city, and id 0 means none yet.
		assertTrue(TestBackend.await(() -> app.getCityId() != 0, 10000));
		((TabHost) main.findViewById(R.id.tabhost)).setCurrentTab(1);
		// list is assigned inside the condition because the tab's view may not exist until it is
		// shown; a count above 1 means the header plus at least one note.
		assertTrue(TestBackend.await(() -> (list = (ListView) main.findViewById(R.id.tab_city).findViewById(R.id.listView)) != null && list.getCount() > 1, 10000));
	}

	/** The titles of the notes in the list, the header row left out. */
	List<String> titles() throws Exception {
		List<String> titles = new ArrayList<>();
		// Position 0 is the header row, so reading starts at 1.
		for (int i = 1; i < list.getCount(); i++) titles.add(((JSONObject) list.getItemAtPosition(i)).getString("title"));
		return titles;
	}

	@Test public void showsTheCityNotesSortedAndPagedWithItsWeather() throws Exception {
		View header = list.getChildAt(0);
		assertEquals("自贡", ((TextView) header.findViewById(R.id.chname)).getText().toString());
		assertEquals("ZIGONG", ((TextView) header.findViewById(R.id.enname)).getText().toString());
		assertTrue(TestBackend.await(() -> main.findViewById(R.id.temperature).getVisibility() == View.VISIBLE, 5000));
		assertEquals("16~24℃", ((TextView) main.findViewById(R.id.temperature)).getText().toString());
		assertEquals(View.VISIBLE, main.findViewById(R.id.weather).getVisibility());

		// newest first, one page of 15
		assertEquals(15, titles().size());
		assertEquals("一碗冷吃兔的诞生", titles().get(0));
		assertEquals("恐龙博物馆半日游", titles().get(1));
		// pulled up at the bottom: the next page
		list.setSelection(list.getCount() - 1);
		TestBackend.await(() -> false, 300);
		// A 200 px upward drag at the bottom loads the next page: 17 rows is the header plus 16
		// notes, so the new note is title 15.
		drag(main.findViewById(R.id.refresh_view), 200, -200, 10);
		assertTrue(TestBackend.await(() -> list.getCount() == 17, 5000));
		assertEquals("兔子街小吃", titles().get(15));

		header.findViewById(R.id.notes_hot).performClick();
		// The chosen order's tab turns blue and the others grey.
		assertEquals(0xff58c1f0, ((TextView) header.findViewById(R.id.notes_hot)).getCurrentTextColor());
		assertEquals(0xff777777, ((TextView) header.findViewById(R.id.notes_new)).getCurrentTextColor());
		assertTrue(TestBackend.await(() -> list.getCount() > 1, 5000));
		List<String> hottest = titles();
		assertEquals("恐龙博物馆半日游", hottest.get(0));
		assertEquals("燊海井：千米古井的故事", hottest.get(1));

		// the order changed again before the page came: only the last order's notes
		header.findViewById(R.id.notes_new).performClick();
		// Two orders are chosen before the first page arrives; only the notes of the last one may
		// be listed.
		header.findViewById(R.id.notes_best).performClick();
		assertTrue(TestBackend.await(() -> list.getCount() > 1, 5000));
		// An extra 500 ms so a late reply for the earlier order would have time to overwrite the
		// list.
		TestBackend.await(() -> false, 500);
		assertEquals(List.of("恐龙博物馆半日游", "燊海井：千米古井的故事"), titles());

		// someone else applauds the first note; pulled down, the list shows it
		JSONObject first = (JSONObject) list.getItemAtPosition(1);
		boolean[] applauded = new boolean[1];
		City.applaudNotes(first.getInt("id"), new JsonInvoke.OnResultListener() {
			public void onOK(JSONObject result) { applauded[0] = true; }
			public void onNG(boolean netError, String reason) {}
		});
		assertTrue(TestBackend.await(() -> applauded[0], 5000));
		list.setSelection(0);
		TestBackend.await(() -> false, 300);
		// A 600 px downward drag at the top refreshes: 3 rows is the header plus the two notes,
		// the first with its pro count one higher.
		drag(main.findViewById(R.id.refresh_view), 200, 600, 10);
		assertTrue(TestBackend.await(() -> list.getCount() == 3 && ((JSONObject) list.getItemAtPosition(1)).optInt("pro") == first.optInt("pro") + 1, 5000));
	}

	@Test public void applaudsANoteFromTheListAndOpensItOrTheGuides() throws Exception {
		View header = list.getChildAt(0);
		// The compass opens the guides on tab 0 and the history button on tab 1.
		header.findViewById(R.id.compass).performClick();
		Intent guide = shadowOf(main).getNextStartedActivity();
		assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
		assertEquals(0, guide.getIntExtra("tabIndex", -1));
		header.findViewById(R.id.history).performClick();
		assertEquals(1, shadowOf(main).getNextStartedActivity().getIntExtra("tabIndex", -1));

		View row = list.getChildAt(1);
		TextView applaud = (TextView) row.findViewById(R.id.applaud);
		int before = Integer.parseInt(applaud.getText().toString());
		applaud.performClick();
		toast("点赞成功！");
		assertEquals(String.valueOf(before + 1), applaud.getText().toString());
		// scrolled away and back, the row is bound again from the list's note
		assertEquals(String.valueOf(before + 1), text(list.getAdapter().getView(1, null, list), R.id.applaud));

		list.performItemClick(row, 1, 0);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(NotesActivity.class.getName(), intent.getComponent().getClassName());
		// The note is opened by its id, passed in the notesId extra.
		assertEquals(((JSONObject) list.getItemAtPosition(1)).getInt("id"), intent.getIntExtra("notesId", 0));
	}

	@Test public void followsACityChange() throws Exception {
		// The result is not asserted; waiting for the first city's weather keeps it from landing
		// after the change.
		TestBackend.await(() -> main.findViewById(R.id.temperature).getVisibility() == View.VISIBLE, 5000);
		((Application) main.getApplication()).setCity(2, "成都", "CHENGDU", "");
		// 2 rows is the header plus the new city's single note.
		assertTrue(TestBackend.await(() -> list.getCount() == 2, 5000));
		assertEquals(List.of("宽窄巷子的早晨"), titles());
		assertEquals("成都", ((TextView) list.getChildAt(0).findViewById(R.id.chname)).getText().toString());
		assertTrue(TestBackend.await(() -> "15~21℃".equals(((TextView) main.findViewById(R.id.temperature)).getText().toString()), 5000));
	}
}
