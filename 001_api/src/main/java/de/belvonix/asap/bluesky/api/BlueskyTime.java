/*
 * Turns a symbolic moment relative to the current time into a timestamp text of the form
 * yyyy-MM-dd'T'HH:mm:ss plus an ISO zone offset. Each call to get builds a fresh Calendar in the
 * JVM's default time zone and locale, shifts or truncates it, and formats it. Seconds are the
 * finest unit printed, so END_OF_DAY shows 23:59:59 even though its milliseconds are set to 999.
 */
package de.belvonix.asap.bluesky.api;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public enum BlueskyTime {
	NOW,
	BEGINNING_OF_DAY,
	END_OF_DAY,
	BEGINNING_OF_YESTERDAY,
	END_OF_YESTERDAY,
	SECOND_AGO,
	MINUTE_AGO,
	HOUR_AGO,
	DAY_AGO,
	WEEK_AGO,
	MONTH_AGO,
	YEAR_AGO;
	
	/**
	 * A new SimpleDateFormat is made on every call because that class is not safe to share across
	 * threads. A null argument throws NullPointerException at the switch.
	 */
	public static String get(BlueskyTime time) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX");
		Calendar cal = Calendar.getInstance(); // creates calendar
		
		switch (time) {
		case NOW:
			return df.format(cal.getTime());
		case BEGINNING_OF_DAY:
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			return df.format(cal.getTime());
		case END_OF_DAY:
			cal.set(Calendar.HOUR_OF_DAY, 23);
			cal.set(Calendar.MINUTE, 59);
			cal.set(Calendar.SECOND, 59);
			cal.set(Calendar.MILLISECOND, 999);
			return df.format(cal.getTime());
		case BEGINNING_OF_YESTERDAY:
			// The day is moved back first and the time of day is set afterwards, so the fields
			// apply to yesterday's date.
			cal.add(Calendar.DAY_OF_YEAR, -1);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			return df.format(cal.getTime());
		case END_OF_YESTERDAY:
			cal.add(Calendar.DAY_OF_YEAR, -1);
			cal.set(Calendar.HOUR_OF_DAY, 23);
			cal.set(Calendar.MINUTE, 59);
			cal.set(Calendar.SECOND, 59);
			cal.set(Calendar.MILLISECOND, 999);
			return df.format(cal.getTime());
		case SECOND_AGO:
			cal.add(Calendar.SECOND, -1);
			return df.format(cal.getTime());
		case MINUTE_AGO:
			cal.add(Calendar.MINUTE, -1);
			return df.format(cal.getTime());
		case HOUR_AGO:
			// Calendar.HOUR is used for add, which shifts the time by one hour just as HOUR_OF_DAY
			// would.
			cal.add(Calendar.HOUR, -1);
			return df.format(cal.getTime());
		case DAY_AGO:
			cal.add(Calendar.DAY_OF_YEAR, -1);
			return df.format(cal.getTime());
		case WEEK_AGO:
			// Going back one week of year moves the time back 7 days.
			cal.add(Calendar.WEEK_OF_YEAR, -1);
			return df.format(cal.getTime());
		case MONTH_AGO:
			// Calendar clamps the day of month, so the 31st of a month whose previous month has 30
			// days gives the 30th.
			cal.add(Calendar.MONTH, -1);
			return df.format(cal.getTime());
		case YEAR_AGO:
			cal.add(Calendar.YEAR, -1);
			return df.format(cal.getTime());
		// Reached by no enum constant, since each one has its own case; it returns the current
		// time.
		default:
			return df.format(cal.getTime());
		}
	}
	
	/**
	 * Prints today's date at 23:59:59 with the local zone offset, e.g. ending in T23:59:59+01.
	 */
	public static void main(String[] args) {
		String time = BlueskyTime.get(BlueskyTime.END_OF_DAY);
		System.out.println(time);
	}
}
