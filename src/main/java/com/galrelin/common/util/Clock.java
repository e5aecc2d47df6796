package com.galrelin.common.util;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A point in time in the default time zone, with the Calendar field arithmetic.
 */
public class Clock extends GregorianCalendar {

	public Clock() {
		super();
	}

	public Clock(long millis) {
		setTimeInMillis(millis);
	}

	public Clock(Date date) {
		setTime(date);
	}

	public Clock(int year, int month, int day) {
		super(year, month, day);
	}

	public Clock(int year, int month, int day, int hour, int minute, int second) {
		super(year, month, day, hour, minute, second);
	}

	public Clock(String text, String pattern) throws ParseException {
		setTime(createDateFormat(pattern).parse(text));
	}

	public long getMillis() {
		return getTimeInMillis();
	}

	public String format(String pattern) {
		return format(createDateFormat(pattern));
	}

	public String format(SimpleDateFormat format) {
		return format.format(getTime());
	}

	/** A format for stored and exchanged dates, independent of the user's locale. */
	public static SimpleDateFormat createDateFormat(String pattern) {
		return new SimpleDateFormat(pattern, Locale.US);
	}

	/** Shows the full year and uses the default time zone. */
	public static SimpleDateFormat adjustFormat(SimpleDateFormat format) {
		format.applyPattern(format.toPattern().replaceAll("y+", "yyyy"));
		format.setTimeZone(TimeZone.getDefault());
		return format;
	}

	/** The date format the user chose in the system settings. */
	public static SimpleDateFormat getDateFormat(Context context) {
		return adjustFormat((SimpleDateFormat) android.text.format.DateFormat.getDateFormat(context));
	}
}
