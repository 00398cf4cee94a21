/*
 * Builds a flat, ordered list of year and month groups over a list of DateOrdered items, each
 * group holding references to its items. The constructor fills an "all" node with the whole list
 * and collects year and month nodes in a map keyed by year and month. It then sorts those nodes
 * newest first, so that each year comes before its months. getNode and getOrderedItems read the
 * finished list.
 */
package com.obnomex.util.dateorder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Groups items by year and month for the period picker. The nodes are "all" (year and month
 * Integer.MAX_VALUE), then each year from the newest (month Integer.MAX_VALUE) followed by its
 * months from the newest. Each node keeps its items in the order of the given list.
 */
public class DateOrderTree<T extends DateOrdered>
{
    /**
     * As the largest int, ALL sorts ahead of every real month in the descending order, which puts
     * each year node before its months.
     */
    public static final int ALL = Integer.MAX_VALUE;

    protected final List<DateOrderTreeNode> mNodes = new ArrayList<>();

    public DateOrderTree(List<T> items)
    {
        DateOrderTreeNode all = new DateOrderTreeNode(ALL, ALL);
        all.mItems.addAll(items);
        mNodes.add(all);

        Map<Long, DateOrderTreeNode> byKey = new LinkedHashMap<>();
        for (T item : items)
        {
            node(byKey, item.getYear(), ALL).mItems.add(item);
            node(byKey, item.getYear(), item.getMonth()).mItems.add(item);
        }

        List<DateOrderTreeNode> sorted = new ArrayList<>(byKey.values());
        // Example: items from March 2016 and January 2017 give the order all, 2017, January 2017,
        // 2016, March 2016.
        sorted.sort((a, b) -> a.mYear != b.mYear ? Integer.compare(b.mYear, a.mYear) : Integer.compare(b.mMonth, a.mMonth));
        mNodes.addAll(sorted);
    }

    private DateOrderTreeNode node(Map<Long, DateOrderTreeNode> byKey, int year, int month)
    {
        // Year goes into the high 32 bits and month into the low ones, so each pair gets its own
        // key; 2016 with month 2 gives 2016·2^32 + 2.
        long key = ((long) year << 32) | (month & 0xffffffffL);
        DateOrderTreeNode n = byKey.get(key);
        if (n == null)
        {
            n = new DateOrderTreeNode(year, month);
            byKey.put(key, n);
        }
        return n;
    }

    /**
     * The node of this year and month (ALL for a whole year, both ALL for everything), or null.
     */
    public DateOrderTreeNode getNode(int year, int month)
    {
        for (DateOrderTreeNode n : mNodes)
        {
            if (n.mYear == year && n.mMonth == month)
                return n;
        }
        return null;
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public List<DateOrderTreeNode> getOrderedItems()
    {
        return mNodes;
    }

    public class DateOrderTreeNode
    {
        protected final int mYear;
        protected final int mMonth;
        protected final List<T> mItems = new ArrayList<>();

        protected DateOrderTreeNode(int year, int month)
        {
            mYear = year;
            mMonth = month;
        }

        public List<T> getItems()
        {
            return mItems;
        }

        public int getYear()
        {
            return mYear;
        }

        public int getMonth()
        {
            return mMonth;
        }

        /**
         * allText for "all", the year for a year, else the month's name and the year, for
         * example "März 2016" ("Mär. 2016" with shortMonth).
         */
        public String formatToString(String allText, boolean shortMonth)
        {
            if (mYear == ALL)
                return allText;
            if (mMonth == ALL)
                return Integer.toString(mYear);
            Calendar c = Calendar.getInstance();
            c.clear();
            // clear() runs first so no field of the current time carries over; mMonth is 0-based,
            // so 2 formats as "März".
            c.set(mYear, mMonth, 1);
            return new SimpleDateFormat(shortMonth ? "MMM yyyy" : "MMMM yyyy", Locale.GERMAN).format(c.getTime());
        }
    }
}
