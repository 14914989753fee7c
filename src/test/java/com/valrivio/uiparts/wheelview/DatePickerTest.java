package com.valrivio.uiparts.wheelview;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.NumberPicker;

// The app's own Application does not compile yet, so the plain one hosts the test.
@RunWith(RobolectricTestRunner.class)
public class DatePickerTest {

	@Test
	public void getTimeGivesThePickedDay() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Calendar initial = Calendar.getInstance();
		initial.set(2024, Calendar.MARCH, 5);
		DatePicker picker = new DatePicker(activity, initial);
		activity.setContentView(picker.getView());
		assertEquals("2024-03-05", picker.getTime());

		((NumberPicker) ((ViewGroup) picker.getView()).getChildAt(2)).setValue(28);
		assertEquals("2024-03-28", picker.getTime());
	}
}
