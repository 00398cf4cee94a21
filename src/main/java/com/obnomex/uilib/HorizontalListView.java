/*
 * Builds one child view per adapter item on every data change and lays the children out in a row,
 * shifted left by mOffset pixels. Drags reach scrollContent through a GestureDetector;
 * scrollContent clamps the offset and asks for a new layout. onLayout then places the children and
 * records the total width that the next clamp uses. Taps are matched to children by their X range
 * and reported through performItemClick.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * A list of items side by side (the reader's page thumbnails), scrolled sideways by dragging; a
 * tap on an item goes to the OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter>
{
    protected ListAdapter mAdapter;
    /**
     * Scroll position in pixels, how far the row is moved left; kept between 0 and the content
     * width minus the view width.
     */
    protected int mOffset;
    /**
     * Sum of the children's measured widths, set in onLayout and read by scrollContent.
     */
    protected int mContentWidth;
    protected final GestureDetector mGestures;

    private final DataSetObserver mObserver = new DataSetObserver()
    {
        @Override
        public void onChanged()
        {
            // Any data change rebuilds all children but keeps the scroll offset.
            refill();
        }

        @Override
        public void onInvalidated()
        {
            refill();
        }
    };

    public HorizontalListView(Context context)
    {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mGestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onDown(MotionEvent e)
            {
                // Claiming the down event is needed for the detector to report the scroll or tap
                // that follows.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy)
            {
                // dx is the previous position minus the current one, so a finger moving left gives
                // a positive value and moves the content left.
                scrollContent((int) dx);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e)
            {
                // Children stand one to one for adapter positions 0 to count-1, so the child index
                // is the position; only X is checked.
                for (int i = 0; i < getChildCount(); i++)
                {
                    View child = getChildAt(i);
                    if (e.getX() >= child.getLeft() && e.getX() < child.getRight())
                    {
                        performItemClick(child, i, mAdapter.getItemId(i));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter()
    {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter)
    {
        // Unregistering from the old adapter stops its changes from refilling this view.
        if (mAdapter != null)
            mAdapter.unregisterDataSetObserver(mObserver);
        mAdapter = adapter;
        if (adapter != null)
            adapter.registerDataSetObserver(mObserver);
        // A new adapter starts at the beginning of the row.
        mOffset = 0;
        refill();
    }

    @Override
    public View getSelectedView()
    {
        return null;
    }

    @Override
    public void setSelection(int position)
    {
        // A child's left is its row position minus mOffset, so adding it sets the offset to the
        // row position. Example: a child at 300, seen at 200 with offset 100, gives offset 300,
        // which is then clamped.
        if (position >= 0 && position < getChildCount())
            scrollContent(getChildAt(position).getLeft());
    }

    protected void refill()
    {
        removeAllViewsInLayout();
        if (mAdapter != null)
        {
            for (int i = 0; i < mAdapter.getCount(); i++)
            {
                // No convertView is passed, so every item gets a new view; addViewInLayout avoids
                // a layout request per child, leaving one request at the end.
                View child = mAdapter.getView(i, null, this);
                LayoutParams lp = child.getLayoutParams();
                if (lp == null)
                    lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                addViewInLayout(child, -1, lp, true);
            }
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Children get unbounded width and at most the view's own height.
        int childHeight = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.AT_MOST);
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), childHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        int x = 0;
        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            child.layout(x - mOffset, 0, x - mOffset + child.getMeasuredWidth(), child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
        mContentWidth = x;
    }

    protected void scrollContent(int dx)
    {
        // Example: content 1000 wide in a 400 view gives a max of 600, so offset 550 plus 100
        // stops at 600; content narrower than the view keeps the offset at 0.
        int max = Math.max(0, mContentWidth - getWidth());
        mOffset = Math.max(0, Math.min(max, mOffset + dx));
        requestLayout();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // The gesture is taken from the children only once the detector handles a move, so taps
        // still reach them while drags scroll the row.
        return mGestures.onTouchEvent(ev) && ev.getAction() == MotionEvent.ACTION_MOVE;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return mGestures.onTouchEvent(event);
    }
}
