/*
 * Compares and counts calendar days in the time zone of the given Calendars or, for Dates, in the
 * default zone.
 */
package com.obnomex.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Day arithmetic in the default time zone.
 */
public class DateUtils
{
    /**
     * The number of calendar days from one date to the other (negative when "to" is earlier).
     */
    public static int calcDays(Calendar from, Calendar to)
    {
        // Rounding absorbs days of 23 or 25 hours around daylight-saving changes: 23 hours divided
        // by 24 is about 0.96, which rounds to 1 day.
        return (int) Math.round((startOfDay(to) - startOfDay(from)) / (24.0 * 60 * 60 * 1000));
    }

    public static boolean isSameDay(Date a, Date b)
    {
        if (a == null || b == null)
            return false;
        Calendar ca = Calendar.getInstance();
        ca.setTime(a);
        Calendar cb = Calendar.getInstance();
        cb.setTime(b);
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
    }

    private static long startOfDay(Calendar c)
    {
        // Cloned so the caller's Calendar keeps its time.
        Calendar day = (Calendar) c.clone();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis();
    }
}
