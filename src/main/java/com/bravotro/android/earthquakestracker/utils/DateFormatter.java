package com.bravotro.android.earthquakestracker.utils;

public final class DateFormatter {
    /** Writes a date in UTC with the given SimpleDateFormat pattern. */
    public static String format(java.util.Date date, String pattern) {
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat(pattern, java.util.Locale.US);
        f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return f.format(date);
    }

    /**
     * Reads a UTC date written with the given SimpleDateFormat pattern; a null pattern means the
     * server's "yyyy-MM-dd HH:mm:ss". Text that does not match (or null) gives null.
     */
    public static java.util.Date parseDate(String text, String pattern) {
        if (text == null) {
            return null;
        }
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat(
                pattern == null ? "yyyy-MM-dd HH:mm:ss" : pattern, java.util.Locale.US);
        f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        try {
            return f.parse(text);
        } catch (java.text.ParseException e) {
            return null;
        }
    }

    private static java.util.Calendar utcCalendar(java.util.Date date) {
        java.util.Calendar c = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"), java.util.Locale.US);
        c.setTime(date);
        return c;
    }

    public static int getYear(java.util.Date date) {
        return utcCalendar(date).get(java.util.Calendar.YEAR);
    }

    /** The month of the date in UTC, 1 (January) to 12. */
    public static Integer getMonth(java.util.Date date) {
        return utcCalendar(date).get(java.util.Calendar.MONTH) + 1;
    }

    /** The day of the month of the date in UTC. */
    public static int getDay(java.util.Date date) {
        return utcCalendar(date).get(java.util.Calendar.DAY_OF_MONTH);
    }

    /** The month of the date in UTC as its three-letter English name ("Jan"). */
    public static String getMonthAbbrev(java.util.Date date) {
        return format(date, "MMM");
    }
}
