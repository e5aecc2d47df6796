package com.galrelin.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** Clock as its callers use it: stored text formats, shown formats, month and hour arithmetic. */
public class ClockTest {

	private final Locale saved = Locale.getDefault();

	@After
	public void restoreLocale() {
		Locale.setDefault(saved);
	}

	@Test
	public void storedTextIsLocaleFreeAndReadsBack() throws Exception {
		// A user whose locale writes other digits and month names
		Locale.setDefault(new Locale("ar", "EG"));
		Clock start = new Clock(2024, 0, 31, 22, 15, 30);
		String stored = start.format("yyyy-MM-dd HH:mm:ss"); // CooTwoLogData startTime
		assertEquals("2024-01-31 22:15:30", stored);
		assertEquals(start.getMillis(), new Clock(stored, "yyyy-MM-dd HH:mm:ss").getMillis());
		assertEquals("Jan", start.format("MMM"));
		// SensorDateFragment / ShareHelper show the user's format with the full year
		SimpleDateFormat shown = Clock.adjustFormat((SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, Locale.US));
		assertEquals("1/31/2024", start.format(shown));
	}

	@Test
	public void monthsAndHoursAddAsTheExpiryAndRangeScreensNeed() {
		Clock calibrated = new Clock(2024, 0, 31, 22, 15, 30);
		Clock expiry = new Clock(calibrated.getMillis());
		expiry.add(Calendar.MONTH, 1); // OxygenSensorFragment: valid for n months
		assertEquals(Calendar.FEBRUARY, expiry.get(Calendar.MONTH));
		assertEquals(29, expiry.get(Calendar.DAY_OF_MONTH));
		expiry.add(Calendar.HOUR_OF_DAY, 3);
		assertEquals(2, expiry.get(Calendar.MONTH));
		assertEquals(1, expiry.get(Calendar.HOUR_OF_DAY));
		assertTrue(calibrated.compareTo(expiry) < 0 && expiry.compareTo(calibrated) > 0);
		assertTrue(calibrated.before(expiry));
	}
}
