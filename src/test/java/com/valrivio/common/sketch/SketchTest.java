/*
 * Checks Sketch's helpers on a hand-built row: set_tv writes a JSON key's value into the TextView
 * with the given id, blanks that view when the key is absent, and does nothing for an id the row
 * lacks.
 */
package com.valrivio.common.sketch;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

@RunWith(RobolectricTestRunner.class)
public class SketchTest {

	@Test
	public void rowFillsFromJsonWithKeyMissing() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		LinearLayout row = new LinearLayout(c);
		TextView title = new TextView(c);
		title.setId(1);
		row.addView(title);
		TextView time = new TextView(c);
		time.setId(2);
		time.setText("旧");
		row.addView(time);
		JSONObject json = new JSONObject("{\"title\":\"自贡灯会\",\"count\":null}");

		Sketch.set_tv(row, 1, json, "title");
		Sketch.set_tv(row, 2, json, "time");
		// Id 3 is not in the row, so this call must neither throw nor change a view.
		Sketch.set_tv(row, 3, json, "title");
		assertEquals("自贡灯会", title.getText().toString());
		assertEquals("", time.getText().toString());

		// A JSON null also blanks the text instead of showing "null".
		Sketch.set_tv(row, 2, json, "count");
		assertEquals("", time.getText().toString());
		// With the text blank, get_tvi returns the fallback 7.
		assertEquals(7, Sketch.get_tvi(row, 2, 7));
	}
}
