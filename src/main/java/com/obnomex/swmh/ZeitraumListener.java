/*
 * Callback that receives a chosen period's items, label, year and month; ALL equals
 * Integer.MAX_VALUE.
 */
package com.obnomex.swmh;

import com.obnomex.util.dateorder.DateOrdered;

import java.util.List;

public interface ZeitraumListener<T extends DateOrdered> {

    public static final int ALL = Integer.MAX_VALUE;

    public void zeitraumSelect(List<T> lst, String title, int year, int month);

}
