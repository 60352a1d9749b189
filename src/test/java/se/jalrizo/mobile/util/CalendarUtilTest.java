/*
 * Checks CalendarUtil's date parsing and formatting, and the clock offset it keeps between the
 * device and the central.
 */
package se.jalrizo.mobile.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

public class CalendarUtilTest {

    @Test
    public void parsesTheCentralsTheLocksAndDateOnlyForms() {
        // The compact, date-only and fractional-with-zone forms must each equal the plain form.
        // Since Date equality compares milliseconds, the .250 fraction must be dropped.
        Date d = CalendarUtil.parseDate("2026-03-04T05:06:07");
        assertEquals("2026-03-04T05:06:07", CalendarUtil.getDateTimeString(d));
        assertEquals(d, CalendarUtil.parseDate("20260304050607"));
        assertEquals(CalendarUtil.parseDate("2026-03-04T00:00:00"), CalendarUtil.parseDate("2026-03-04"));
        assertEquals(d, CalendarUtil.parseDate("2026-03-04T05:06:07.250+01:00"));
        assertEquals("05:06", CalendarUtil.getFormattedTime(d));
        assertEquals("2026-03-04 05:06", CalendarUtil.getFormattedDateTime(d));
        // null formats to an empty string, and unparseable text parses to null.
        assertEquals("", CalendarUtil.getFormattedDateTime(null));
        assertNull(CalendarUtil.parseDate("soon"));
    }

    @Test
    public void theCentralsClockOffsetMovesNowAndDeviceTimes() {
        try {
            Date serverNow = new Date(System.currentTimeMillis() + 3600000L);
            // A server time one hour ahead makes getTime() and adjusted device times run an hour
            // ahead, so 1000000 ms comes back as about 4600000 ms.
            CalendarUtil.setDiff(serverNow);
            assertTrue(Math.abs(CalendarUtil.getTime().getTime() - serverNow.getTime()) < 1000);
            Date device = new Date(1000000L);
            assertTrue(Math.abs(CalendarUtil.getAdjustedTime(device).getTime() - 1000000L - 3600000L) < 1000);
            assertTrue(CalendarUtil.isToday(CalendarUtil.getTime()));
        } finally {
            // Setting the device's own time brings the offset back near zero for other tests, and
            // the finally does this even when an assertion fails.
            CalendarUtil.setDiff(new Date());
        }
    }
}
