/*
 * Parses the timestamp and names the largest unit the time since it reaches, with a month fixed at
 * 30 days and a year at 365.
 */
package com.telravo.halp.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Turns a server timestamp ("yyyy-MM-dd HH:mm:ss", the device's time zone) into an
 * "x ago" label.
 */
public class TimeConversion {

	public static final String SERVER_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private static final long MINUTE = 60 * 1000L;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;
	private static final long WEEK = 7 * DAY;
	private static final long MONTH = 30 * DAY;
	private static final long YEAR = 365 * DAY;

	public static String getElapsedTimeString(String timestamp) {
		if (timestamp == null || timestamp.trim().length() == 0)
			return "";
		Date date;
		try {
			date = new SimpleDateFormat(SERVER_FORMAT, Locale.US).parse(timestamp.trim());
		} catch (ParseException e) {
			// Text that doesn't parse is shown as it came.
			return timestamp;
		}
		// A timestamp in the future makes this negative, which falls under MINUTE and reads "just
		// now".
		long elapsed = System.currentTimeMillis() - date.getTime();

		if (elapsed < MINUTE)
			return "just now";
		if (elapsed < HOUR)
			return plural(elapsed / MINUTE, "minute");
		if (elapsed < DAY)
			return plural(elapsed / HOUR, "hour");
		if (elapsed < WEEK)
			return plural(elapsed / DAY, "day");
		// E.g. 20 days: 20 days / WEEK = 2, so "2 weeks ago"; 28 and 29 days both give "4 weeks
		// ago".
		if (elapsed < MONTH)
			return plural(elapsed / WEEK, "week");
		if (elapsed < YEAR)
			return plural(elapsed / MONTH, "month");
		return plural(elapsed / YEAR, "year");
	}

	private static String plural(long count, String unit) {
		return count + " " + unit + (count == 1 ? "" : "s") + " ago";
	}
}
