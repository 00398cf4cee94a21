/*
 * Items give a timestamp in milliseconds, from which the default methods derive the year and the
 * 0-based month in the default time zone, each call building a new Calendar.
 */
package com.obnomex.util.dateorder;

import java.util.Calendar;

/**
 * An item that the period picker groups by year and month.
 */
public interface DateOrdered
{
    long getTime();

    /** The year of getTime in the default zone. */
    default int getYear()
    {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(getTime());
        return c.get(Calendar.YEAR);
    }

    /** The month of getTime as in java.util.Calendar, 0 for January. */
    default int getMonth()
    {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(getTime());
        return c.get(Calendar.MONTH);
    }

    int getOrderIdx();
}
