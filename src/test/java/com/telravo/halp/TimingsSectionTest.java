/*
 * Checks TimingsSection's open status and timing text at chosen times of day without waiting for
 * the clock. The today helper shifts the JVM default time zone so that local time is the wanted
 * hh:mm and returns today's weekday key. status then builds a section whose sessions sit under
 * today's key, or under another day's. restoreZone puts back the zone saved when the test instance
 * was made. The session JSON uses single quotes, which org.json accepts.
 */
package com.telravo.halp;

import com.telravo.halp.ui.establishment.TimingsSection;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TimingsSectionTest extends HalpTestCase {

	/**
	 * One day open 07:00 to 21:00 with a break 13:00 to 14:00.
	 */
	private static final String DAY = "[{'start_time':'07:00:00','end_time':'21:00:00','session':'Open Time'},"
			+ "{'start_time':'13:00:00','end_time':'14:00:00','session':'Break Time'}]";
	/**
	 * Read when JUnit creates the instance, which it does for each test, so it holds the zone
	 * before any change.
	 */
	private final TimeZone zone = TimeZone.getDefault();
	private TimingsSection section;

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	/** Sets the clock's zone so that it is now the time of day given, and returns today's key. */
	private String today(String time) {
		String[] hm = time.split(":");
		// The target is milliseconds since midnight, e.g. "13:30" gives (13*60+30)*60000 =
		// 48,600,000.
		long day = 86400000L, target = (Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1])) * 60000L;
		// currentTimeMillis % day is the UTC time of day, and floorMod keeps the difference in [0,
		// day); e.g. UTC 09:00 with target 13:30 gives 16,200,000, a shift of +4:30.
		long offset = Math.floorMod(target - System.currentTimeMillis() % day, day);
		// Shifts over half a day become negative, so the offset stays within about ±12 hours; e.g.
		// +20 h becomes -4 h.
		TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "at " + time));
		// Formatted after the zone change, so the weekday is that of the shifted clock; "E" in US
		// locale gives e.g. "Mon", uppercased to "MON".
		return new SimpleDateFormat("E", Locale.US).format(new Date()).toUpperCase();
	}

	/** The open status at the time of day, with the sessions given for today (or for another day). */
	private String status(String time, String sessions, boolean forToday) throws Exception {
		String today = today(time);
		// For another day, the key is MON unless today is MON, in which case it is TUE, so today
		// never has sessions.
		String day = !forToday ? (today.equals("MON") ? "TUE" : "MON") : today;
		section = new TimingsSection(new JSONObject("{'" + day + "':" + sessions + "}"));
		section.getTimings();
		return section.getOpenStatus();
	}

	@Test
	public void openBreakAndClosedByTheTimeOfDay() throws Exception {
		// Each call shifts the zone again before building a fresh section.
		assertEquals("Open Now", status("10:00", DAY, true));
		assertEquals("Break Time", status("13:30", DAY, true));
		// At 21:00 exactly the place reads closed, so the end time is not counted as open.
		assertEquals("Closed", status("21:00", DAY, true));
		assertEquals("Closed", status("06:00", DAY, true));
		// Only the Open Time session is listed, in 12-hour form and ended with <br>; the break
		// does not appear.
		assertEquals(today("06:00") + " :  07:00 AM - 09:00 PM<br>", section.getTimings());
	}

	@Test
	public void anOvernightSessionRunsPastMidnight() throws Exception {
		// The end is before the start, so the session crosses midnight: 01:00 is still open and
		// 03:00 is not.
		String night = "[{'start_time':'22:00:00','end_time':'02:00:00','session':'Open Time'}]";
		assertEquals("Open Now", status("23:30", night, true));
		assertEquals("Open Now", status("01:00", night, true));
		assertEquals("Closed", status("03:00", night, true));
	}

	@Test
	public void onDemandOrNoSessionsTodayGiveNoStatus() throws Exception {
		String onDemand = "[{'start_time':'00:00:00','end_time':'00:00:00','session':'On Demand'}]";
		// An On Demand session with zero times yields an empty status but still a timings line.
		assertEquals("", status("10:00", onDemand, true));
		assertEquals(today("10:00") + " : On Demand <br>", section.getTimings());
		assertEquals("", status("10:00", DAY, false));
	}

	@Test
	public void aClosedDayGivenAsNullLeavesTheOtherDays() throws Exception {
		String today = today("10:00");
		// A null entry for another weekday sits beside today's sessions.
		section = new TimingsSection(new JSONObject("{'" + (today.equals("MON") ? "TUE" : "MON") + "':null,'" + today + "':" + DAY + "}"));
		assertTrue(section.getTimings().contains(today + " :  07:00 AM - 09:00 PM<br>"));
		assertEquals("Open Now", section.getOpenStatus());
	}
}
