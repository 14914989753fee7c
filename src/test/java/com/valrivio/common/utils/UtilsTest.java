/*
 * Checks that DateUtil's long format parses back to the same instant and that Utility reads back
 * saved preferences by key.
 */
package com.valrivio.common.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void datesRoundTripAsMessageDatabaseReadsThem() {
		Calendar cal = Calendar.getInstance();
		cal.set(2015, Calendar.MARCH, 7, 21, 5, 9);
		// Milliseconds are zeroed because the long format keeps only seconds, so the parsed Date
		// can equal this time exactly.
		cal.set(Calendar.MILLISECOND, 0);
		String time = DateUtil.formatDateLong(cal.getTime());
		Date back = DateUtil.toDate(time, "MM/dd/yyyy HH:mm:ss");
		assertEquals(cal.getTime(), back);
		assertEquals("2015-03-07 21:05", DateUtil.formatDate(back, "yyyy-MM-dd HH:mm"));
		assertEquals("2015-03-07", DateUtil.formatDateShort(cal.getTime()));
		// Text that does not match the pattern gives null, not an exception.
		assertNull(DateUtil.toDate("2015-03-07", "MM/dd/yyyy HH:mm:ss"));
	}

	@Test
	public void preferenceNeverSavedReadsEmpty() {
		Context c = RuntimeEnvironment.getApplication();
		Utility.savePreference(c, new String[] { "city", "cityId" }, new String[] { "自贡", "3" });
		// Values come back in the order of the requested keys, not the saved order; spell was
		// never saved, so it reads as an empty string.
		assertArrayEquals(new String[] { "3", "", "自贡" },
				Utility.readPreference(c, new String[] { "cityId", "spell", "city" }));
	}
}
