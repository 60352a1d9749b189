/*
 * Every reading of "now" and every date text passes through the single static offset diff, so
 * shown, logged and sent dates follow the central's clock once setDiff has run. Until then the
 * offset is zero and the device clock is used as is. Calendar works in the device's default time
 * zone, and days are compared through the formatted date strings.
 */
package se.jalrizo.mobile.util;

import java.util.Calendar;
import java.util.Date;

import se.jalrizo.mobile.ui.Texts;

/**
 * Date helpers. "Now" is the device clock corrected by the offset to the central's clock, which
 * setDiff records. Dates travel as xsd:dateTime without zone ("yyyy-MM-ddTHH:mm:ss"); parseDate
 * also reads "yyyy-MM-dd" and the lock layer's "yyyyMMddHHmmss".
 */
public class CalendarUtil {

    /**
     * Milliseconds to add to the device clock; positive when the central is ahead.
     */
    private static long diff = 0;

    public static Date getTime() {
        return new Date(System.currentTimeMillis() + diff);
    }

    public static void setDiff(final Date serverNow) {
        // Measured against the device clock at the moment of this call, so any delay since the
        // central read its time ends up in the offset. For example, a central 5000 ms ahead makes
        // getTime() return device time plus 5 s.
        diff = serverNow.getTime() - System.currentTimeMillis();
    }

    /** A date taken from the device clock, moved by the same offset as getTime(). */
    public static Date getAdjustedTime(final Date deviceTime) {
        return new Date(deviceTime.getTime() + diff);
    }

    public static Date addDays(final Date date, final int days) {
        return addSeconds(date, days * 24 * 3600);
    }

    public static Date addSeconds(final Date date, final int seconds) {
        return new Date(date.getTime() + seconds * 1000L);
    }

    /** Returns null when the text is no date in any of the accepted forms. */
    public static Date parseDate(final String s) {
        try {
            final String t = s.trim();
            final Calendar cal = Calendar.getInstance();
            // Fourteen characters with no dash are the lock layer's compact form, and exactly ten
            // are a date alone, set to midnight. Anything else is read at the xsd:dateTime
            // positions, so text past the 19th character, such as fractions or a zone, is ignored.
            if (t.length() == 14 && t.indexOf('-') == -1) {
                set(cal, num(t, 0, 4), num(t, 4, 6), num(t, 6, 8), num(t, 8, 10), num(t, 10, 12), num(t, 12, 14));
            } else if (t.length() == 10) {
                set(cal, num(t, 0, 4), num(t, 5, 7), num(t, 8, 10), 0, 0, 0);
            } else {
                set(cal, num(t, 0, 4), num(t, 5, 7), num(t, 8, 10), num(t, 11, 13), num(t, 14, 16), num(t, 17, 19));
            }
            // Text that is too short, has non-digits or is null throws a RuntimeException from
            // trim, substring or parseInt, which becomes null below.
            return cal.getTime();
        } catch (final RuntimeException e) {
            return null;
        }
    }

    public static String getDateTimeString() {
        return getDateTimeString(getTime());
    }

    public static String getDateTimeString(final Date date) {
        return getDateString(date) + 'T' + format(date, true);
    }

    public static String getDateString(final Date date) {
        final Calendar cal = calendar(date);
        // Calendar counts months from zero, hence the +1; the year is not padded.
        return cal.get(Calendar.YEAR) + "-" + two(cal.get(Calendar.MONTH) + 1) + '-' + two(cal.get(Calendar.DAY_OF_MONTH));
    }

    /** The event log's line prefix, "HH:mm:ss". */
    public static String getTimeString() {
        return format(getTime(), true);
    }

    public static String getFormattedTime(final Date date) {
        return format(date, false);
    }

    public static String getFormattedDate(final Date date) {
        // Only yesterday gets a word; today and every other day show the plain date string.
        if (isSameDay(date, addDays(getTime(), -1))) {
            return Texts.VALUE_YESTERDAY;
        }
        return getDateString(date);
    }

    public static String getFormattedDateTime(final Date date) {
        if (date == null) {
            return "";
        }
        return getDateString(date) + ' ' + format(date, false);
    }

    public static boolean isToday(final Date date) {
        return isSameDay(date, getTime());
    }

    private static boolean isSameDay(final Date a, final Date b) {
        // Comparing yyyy-MM-dd strings compares local calendar days, whatever the times of day.
        return getDateString(a).equals(getDateString(b));
    }

    private static String format(final Date date, final boolean withSeconds) {
        final Calendar cal = calendar(date);
        final String hm = two(cal.get(Calendar.HOUR_OF_DAY)) + ':' + two(cal.get(Calendar.MINUTE));
        return withSeconds ? hm + ':' + two(cal.get(Calendar.SECOND)) : hm;
    }

    private static Calendar calendar(final Date date) {
        final Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
    }

    private static void set(final Calendar cal, final int y, final int mo, final int d, final int h, final int mi, final int s) {
        cal.set(Calendar.YEAR, y);
        cal.set(Calendar.MONTH, mo - 1);
        cal.set(Calendar.DAY_OF_MONTH, d);
        cal.set(Calendar.HOUR_OF_DAY, h);
        cal.set(Calendar.MINUTE, mi);
        cal.set(Calendar.SECOND, s);
        // The calendar starts from the current time, so milliseconds are cleared as well, or they
        // would leak into the result.
        cal.set(Calendar.MILLISECOND, 0);
    }

    private static int num(final String s, final int from, final int to) {
        return Integer.parseInt(s.substring(from, to));
    }

    private static String two(final int n) {
        // Pads 0 to 9 with one zero, so 9 becomes "09"; larger values are left as they are.
        return n < 10 ? "0" + n : String.valueOf(n);
    }
}
