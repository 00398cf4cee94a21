/*
 * Builds a tree from four items in mixed order and checks its flattened labels: newest year first,
 * with months newest first inside each year. It also checks the item lists behind the all, year
 * and month nodes.
 */
package com.obnomex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.obnomex.util.dateorder.DateOrderTree;
import com.obnomex.util.dateorder.DateOrdered;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The period picker's year and month grouping. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DateOrderTreeTest
{
    static class Item implements DateOrdered
    {
        final int year, month;

        Item(int year, int month)
        {
            this.year = year;
            this.month = month;
        }

        /**
         * Time and order index are constant, so only year and month can separate the items.
         */
        public long getTime() { return 0; }
        public int getYear() { return year; }
        public int getMonth() { return month; }
        public int getOrderIdx() { return 0; }
    }

    @Test
    public void groupsByYearAndMonthNewestFirstBehindAll()
    {
        // Months count from zero, as the expected labels show: 2 is März, 11 is Dezember and 0 is
        // Januar.
        Item mar16 = new Item(2016, 2), dec15 = new Item(2015, 11), mar16b = new Item(2016, 2), jan16 = new Item(2016, 0);
        DateOrderTree<Item> tree = new DateOrderTree<>(List.of(mar16, dec15, mar16b, jan16));

        List<String> labels = new ArrayList<>();
        for (DateOrderTree<Item>.DateOrderTreeNode n : tree.getOrderedItems())
            labels.add(n.formatToString("Alle", false));
        assertEquals(List.of("Alle", "2016", "März 2016", "Januar 2016", "2015", "Dezember 2015"), labels);

        // Integer.MAX_VALUE stands for any year or any month, so this asks for the all node, and
        // the line after next asks for the whole of 2016.
        DateOrderTree<Item>.DateOrderTreeNode all = tree.getNode(Integer.MAX_VALUE, Integer.MAX_VALUE);
        // Items keep the order of the input list, not a date order.
        assertEquals(List.of(mar16, dec15, mar16b, jan16), all.getItems());
        assertEquals(List.of(mar16, mar16b, jan16), tree.getNode(2016, Integer.MAX_VALUE).getItems());
        assertEquals(List.of(mar16, mar16b), tree.getNode(2016, 2).getItems());
        // A month with no items has no node, so the lookup gives null.
        assertNull(tree.getNode(2016, 5));

        // an empty list still has "all"
        assertEquals(1, new DateOrderTree<Item>(new ArrayList<>()).getOrderedItems().size());
    }
}
