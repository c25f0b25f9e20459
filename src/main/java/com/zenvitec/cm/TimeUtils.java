/*
 * Converts between Date, seconds since the UNIX epoch as a double, and ISO 8601 text. Writing
 * always uses one UTC form with milliseconds. Reading turns a trailing Z into +00:00 and tries
 * several patterns in turn, logging and returning null when none fits. The display helpers use the
 * default locale and time zone instead.
 */
package com.zenvitec.cm;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Conversions between Date, UNIX time in seconds (a double, with the fraction for milliseconds)
 * and ISO 8601 text in UTC.
 */
public class TimeUtils {

	/** The ISO 8601 form written: UTC with milliseconds. */
	private static final String ISO_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

	/** Forms read, tried in order. */
	private static final String[] ISO_PARSE_FORMATS = {
		"yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
		"yyyy-MM-dd'T'HH:mm:ssXXX",
		"yyyy-MM-dd'T'HH:mm:ss.SSSZ",
		"yyyy-MM-dd'T'HH:mm:ssZ",
		"yyyy-MM-dd'T'HH:mm:ss.SSS",
		"yyyy-MM-dd'T'HH:mm:ss",
		"yyyy-MM-dd HH:mm:ss",
		"yyyy-MM-dd",
	};

	private TimeUtils() {
	}

	private static SimpleDateFormat utcFormat(String pattern) {
		// Each call builds a new formatter, so no SimpleDateFormat instance is shared between
		// threads; non-lenient parsing rejects values such as month 13 rather than rolling them
		// over.
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		f.setLenient(false);
		return f;
	}

	/** UNIX time in seconds to Date. */
	public static Date unixtime2datetime(double unixtime) {
		// Rounds to the nearest millisecond: 1.2345 becomes 1235 ms.
		return new Date(Math.round(unixtime * 1000.0));
	}

	/** Date to UNIX time in seconds. */
	public static double date2unixtime(Date date) {
		// Keeps milliseconds as the fraction: 1500 ms gives 1.5.
		return date.getTime() / 1000.0;
	}

	/** Now as UNIX time in seconds. */
	public static double currentUnixTimestamp() {
		return System.currentTimeMillis() / 1000.0;
	}

	/** Date to ISO 8601 text in UTC, e.g. 2013-04-01T09:30:00.000Z. */
	public static String dateToISOString(Date date) {
		return utcFormat(ISO_FORMAT).format(date);
	}

	/**
	 * ISO 8601 text to Date. A trailing Z or offset is honoured; text without one is UTC.
	 * @return the date, or null when the text is null or in no known form
	 */
	public static Date isoStringToDate(String iso) {
		if (iso == null) {
			return null;
		}
		String s = iso.trim();
		// A trailing Z or z becomes +00:00, so 2013-04-01T09:30:00Z is parsed as
		// 2013-04-01T09:30:00+00:00.
		if (s.endsWith("Z") || s.endsWith("z")) {
			s = s.substring(0, s.length() - 1) + "+00:00";
		}
		// DateFormat.parse(String) succeeds on a matching prefix and ignores the rest, so the
		// longer forms come first; with yyyy-MM-dd first, a full timestamp would lose its time.
		// The example above fails the first pattern because it has no fraction, and it matches the
		// second.
		for (String pattern : ISO_PARSE_FORMATS) {
			try {
				return utcFormat(pattern).parse(s);
			} catch (ParseException e) {
				// try the next form
			}
		}
		CmLog.warn("TimeUtils: not an ISO 8601 date: %s", iso);
		return null;
	}

	/**
	 * @throws IllegalArgumentException when the text is null or in no known form
	 */
	public static double isoStringToUnixTimestamp(String iso) {
		Date date = isoStringToDate(iso);
		if (date == null) {
			throw new IllegalArgumentException("not an ISO 8601 date: " + iso);
		}
		return date2unixtime(date);
	}

	public static String unixTimestampToISOString(double unixtime) {
		return dateToISOString(unixtime2datetime(unixtime));
	}

	/** Date and time for display, in the device's locale and time zone. */
	public static String getDateTimeText(Date date) {
		DateFormat f = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
		return f.format(date);
	}

	/** Date and time to the millisecond in local time, for logs. */
	public static String getDateTimeTextEx(Date date) {
		// Uses the default time zone, unlike dateToISOString.
		return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US).format(date);
	}

	/**
	 * Now as display text, the default title of a new note; the caller swaps the '/' of the
	 * date for another character.
	 */
	public static String getDateStringNowForTitle() {
		return getDateTimeText(new Date());
	}
}
