/*
 * Converts between Date and text and pulls calendar fields out of a Date, always in UTC and with
 * Locale.US, so no result depends on the device's zone or language. Each call builds its own
 * SimpleDateFormat or Calendar, so nothing is shared between calls or threads, and parseDate turns
 * every failure into null instead of an exception.
 */
package com.bravotro.android.earthquakestracker.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class DateFormatter {
    /** Writes a date in UTC with the given SimpleDateFormat pattern. */
    public static String format(Date date, String pattern) {
        // A fresh formatter per call, because SimpleDateFormat is not safe to share between
        // threads.
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(date);
    }

    /**
     * Reads a UTC date written with the given SimpleDateFormat pattern; a null pattern means the
     * server's "yyyy-MM-dd HH:mm:ss". Text that does not match (or null) gives null.
     */
    public static Date parseDate(String text, String pattern) {
        if (text == null) {
            return null;
        }
        // Without the UTC zone below, the text would be read in the device's zone and come out
        // shifted by its UTC offset.
        SimpleDateFormat f = new SimpleDateFormat(
                pattern == null ? "yyyy-MM-dd HH:mm:ss" : pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return f.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    private static Calendar utcCalendar(Date date) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
        c.setTime(date);
        return c;
    }

    public static int getYear(Date date) {
        return utcCalendar(date).get(Calendar.YEAR);
    }

    /** The month of the date in UTC, 1 (January) to 12. */
    public static Integer getMonth(Date date) {
        // Calendar.MONTH counts from 0, hence the + 1.
        return utcCalendar(date).get(Calendar.MONTH) + 1;
    }

    /** The day of the month of the date in UTC. */
    public static int getDay(Date date) {
        return utcCalendar(date).get(Calendar.DAY_OF_MONTH);
    }

    /** The month of the date in UTC as its three-letter English name ("Jan"). */
    public static String getMonthAbbrev(Date date) {
        return format(date, "MMM");
    }
}
