package com.obnomex.util.dateorder;

/**
 * An item that the period picker groups by year and month.
 */
public interface DateOrdered
{
    long getTime();

    int getYear();

    /** The month as in java.util.Calendar, 0 for January. */
    int getMonth();

    int getOrderIdx();
}
