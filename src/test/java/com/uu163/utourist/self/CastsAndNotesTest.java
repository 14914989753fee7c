/*
 * Opens the user's own cast list and travel-note list, each as the seeded account that owns the
 * content, and checks what a click hands to the viewer or note screen. Every test logs out first
 * and logs in as its own user. Both lists are read through laid-out child views, so the tests wait
 * until at least one row exists.
 */
package com.uu163.utourist.self;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.uu163.utourist.R;
import com.uu163.utourist.TestBackend;
import com.uu163.utourist.cast.CastImageActivity;
import com.uu163.utourist.city.NotesActivity;

/** The user's own casts, with their pictures, and travel notes, each opening the note. */
@RunWith(RobolectricTestRunner.class)
public class CastsAndNotesTest {
	@Before public void setUp() throws Exception {
		TestBackend.start();
		TestBackend.logout();
	}

	@Test public void myCastsOpenTheirPicturesInTheViewer() throws Exception {
		TestBackend.login("xiaomei");
		CastListActivity screen = Robolectric.buildActivity(CastListActivity.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.listView);
		// The row's picture grid can appear after the row itself, so the wait needs both the row
		// and its images view.
		assertTrue(TestBackend.await(() -> list.getChildCount() > 0 && list.getChildAt(0).findViewById(R.id.images) != null, 5000));
		GridView images = (GridView) list.getChildAt(0).findViewById(R.id.images);
		assertEquals(2, images.getCount());
		// Clicking the second picture gives the viewer index 1 plus the whole cast as a JSON
		// string in "cast".
		images.performItemClick(images.getChildAt(1), 1, 0);
		Intent viewer = shadowOf(screen).getNextStartedActivity();
		assertEquals(CastImageActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals(1, viewer.getIntExtra("index", 0));
		assertEquals(853, new JSONObject(viewer.getStringExtra("cast")).getInt("id"));
	}

	@Test public void myNotesOpenTheNote() throws Exception {
		TestBackend.login("traveller");
		NotesListActivity screen = Robolectric.buildActivity(NotesListActivity.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.listView);
		assertTrue(TestBackend.await(() -> list.getChildCount() > 0, 5000));
		assertEquals("第一次看自贡灯会", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
		// The note is identified to NotesActivity only by the int extra notesId.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent note = shadowOf(screen).getNextStartedActivity();
		assertEquals(NotesActivity.class.getName(), note.getComponent().getClassName());
		assertEquals(304, note.getIntExtra("notesId", 0));
	}
}
