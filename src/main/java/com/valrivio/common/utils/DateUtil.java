/*
 * Formats, parses and compares dates. String conversion builds a new SimpleDateFormat with US
 * locale on each call, so no formatter is shared between threads. Day arithmetic works on cloned
 * calendars set to midnight.
 */
package com.valrivio.common.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class DateUtil {

	public static String formatDate(Date d, String pattern) {
		return new SimpleDateFormat(pattern, Locale.US).format(d);
	}

	/**
	 * @return 解析不了时为null
	 */
	public static Date toDate(String s, String pattern) {
		try {
			return new SimpleDateFormat(pattern, Locale.US).parse(s);
		} catch (Exception e) {
			// Any parse failure ends here as null rather than an exception, including a null
			// string or an invalid pattern.
			return null;
		}
	}

	/**
	 * 长格式，与服务器的时间格式相同：MM/dd/yyyy HH:mm:ss
	 */
	public static String formatDateLong(Date d) {
		return formatDate(d, "MM/dd/yyyy HH:mm:ss");
	}

	/**
	 * 短格式：yyyy-MM-dd
	 */
	public static String formatDateShort(Date d) {
		return formatDate(d, "yyyy-MM-dd");
	}

	public static boolean isSameDay(Calendar a, Calendar b) {
		// Each calendar's fields are read in its own time zone, so two calendars in different
		// zones compare by their local dates.
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * @return 从start到end相隔的日历天数，不计时分秒
	 */
	public static int daysBetween(Calendar start, Calendar end) {
		// Rounding rather than truncating absorbs days of 23 or 25 hours. Across a daylight-saving
		// change the midnights can differ by 82800000 ms, which is 0.958 days and rounds to 1.
		return (int) Math.round((midnight(end) - midnight(start)) / 86400000.0);
	}

	private static long midnight(Calendar c) {
		// Cloned so the caller's calendar keeps its time of day.
		Calendar day = (Calendar) c.clone();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		return day.getTimeInMillis();
	}
}
