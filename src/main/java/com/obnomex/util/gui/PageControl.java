/*
 * Fills a container with one delegate-made view per page, tags each view with its index and
 * listens for taps on it. select() marks exactly one child activated and optionally tells the
 * delegate; onClick passes the tapped view's tag back into select().
 */
package com.obnomex.util.gui;

import android.view.View;
import android.view.ViewGroup;

/**
 * A row of page dots in a container: the delegate makes one view per page, the selected dot is
 * shown activated and a tap on a dot selects its page.
 */
public class PageControl implements View.OnClickListener
{
    public interface PageControlDelegate
    {
        void onPageControlPageSelect(int pageIdx);

        View onPageControlRequestItemView(int idx);
    }

    protected final ViewGroup mContainer;
    protected final PageControlDelegate mDelegate;
    /**
     * -1 until the first select(), and it stays -1 when there are no pages.
     */
    protected int mSelected = -1;

    /**
     * @param notify whether the delegate hears of the first page being selected
     */
    public PageControl(ViewGroup container, PageControlDelegate delegate, int count, boolean notify)
    {
        mContainer = container;
        mDelegate = delegate;
        // Earlier children are removed so that each tag equals its child's position.
        container.removeAllViews();
        for (int i = 0; i < count; i++)
        {
            View dot = delegate.onPageControlRequestItemView(i);
            dot.setTag(i);
            dot.setOnClickListener(this);
            container.addView(dot);
        }
        if (count > 0)
            select(0, notify);
    }

    public void select(int idx, boolean notify)
    {
        // An out-of-range index is ignored, which leaves the selection unchanged and the delegate
        // uncalled.
        if (idx < 0 || idx >= mContainer.getChildCount())
            return;
        for (int i = 0; i < mContainer.getChildCount(); i++)
            mContainer.getChildAt(i).setActivated(i == idx);
        mSelected = idx;
        if (notify)
            mDelegate.onPageControlPageSelect(idx);
    }

    @Override
    public void onClick(View v)
    {
        // The tag holds the index set in the constructor, so a tap always notifies the delegate.
        select((Integer) v.getTag(), true);
    }
}
