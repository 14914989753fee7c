/*
 * Builds a JsonPresentAdapter over two JSON items on Android's two-line list row. Each view id
 * must get its key's value wrapped in that key's prefix and suffix, or a default when the key is
 * missing.
 */
package com.valrivio.uiparts.listview;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

@RunWith(RobolectricTestRunner.class)
public class JsonPresentAdapterTest {

	@Test
	public void fillsRowsWithValuesAffixesAndDefaults() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ArrayList<JSONObject> items = new ArrayList<JSONObject>();
		items.add(new JSONObject("{\"price\":12,\"remain\":3}"));
		items.add(new JSONObject("{\"price\":8}"));
		// The arrays run in parallel by index. text1 shows price with default "0", prefix ￥ and no
		// suffix; text2 shows remain with default "-", no prefix and suffix 张. A null affix adds
		// nothing.
		JsonPresentAdapter adapter = new JsonPresentAdapter(activity, items, android.R.layout.simple_list_item_2,
				new int[] { android.R.id.text1, android.R.id.text2 }, new String[] { "price", "remain" },
				new Object[] { "0", "-" }, new String[] { "￥", null }, new String[] { null, "张" });
		ListView parent = new ListView(activity);

		View row = adapter.getView(0, null, parent);
		assertEquals("￥12", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
		assertEquals("3张", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
		// The recycled row takes the next item; its missing key shows the bare default.
		adapter.getView(1, row, parent);
		// Refilling the same view must overwrite the stale "3张" left in text2.
		assertEquals("￥8", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
		// The default "-" appears without the suffix 张, so affixes wrap only a value that is
		// present.
		assertEquals("-", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
	}
}
