/*
 * Checks DateConverter's parsing of RFC 822 strings and its elapsed-time wording. The expected
 * dates are built in the JVM's default zone.
 */
package com.belleren.meneame.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;

public class DateConverterTest {
	private static Date at(int year, int month, int day, int hour, int minute, int second) {
		return new GregorianCalendar(year, month, day, hour, minute, second).getTime();
	}

	@Test
	public void readsRfc822DatesWithAndWithoutZone() {
		Date expected = at(2013, Calendar.MARCH, 5, 14, 7, 9);
		// Both forms must give the same local date, so the zone token does not shift the time.
		assertEquals(expected, DateConverter.stringDateToDate("Tue, 05 Mar 2013 14:07:09 +0100"));
		assertEquals(expected, DateConverter.stringDateToDate("Tue, 05 Mar 2013 14:07:09"));
	}

	@Test
	public void rejectsUnknownMonthAndWrongTokenCount() {
		assertNull(DateConverter.stringDateToDate("Tue, 05 Foo 2013 14:07:09 +0100"));
		assertNull(DateConverter.stringDateToDate("05 Mar 2013 14:07"));
	}

	@Test
	public void namesTheLargestUnitAndTheNextOneWhenNotZero() {
		Date pub = at(2012, Calendar.JANUARY, 10, 8, 0, 0);
		// From 10 Jan 2012 to 15 Mar 2013 is 1 year and 2 months; the leftover days are dropped
		// because only two units are named.
		assertEquals("1 años y 2 meses", DateConverter.getElapsedTimeString(at(2013, Calendar.MARCH, 15, 9, 0, 0), pub));
		// Three days and 30 minutes: the next unit, hours, is zero, so only days appear.
		assertEquals("3 días", DateConverter.getElapsedTimeString(at(2012, Calendar.JANUARY, 13, 8, 30, 0), pub));
		assertEquals("45 segundos", DateConverter.getElapsedTimeString(at(2012, Calendar.JANUARY, 10, 8, 0, 45), pub));
	}
}
