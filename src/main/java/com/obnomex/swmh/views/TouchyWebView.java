/*
 * Chooses on each touch event whether the parent may intercept, by comparing this event's position
 * with the last one.
 */
package com.obnomex.swmh.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class TouchyWebView extends WebView {

    float previousY = 0;
    float previousX = 0;

    public TouchyWebView(Context context) {
        super(context);
    }

    public TouchyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchyWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override public boolean onTouchEvent(MotionEvent ev) {

        final float CUR_Y = ev.getAxisValue(MotionEvent.AXIS_Y);
        final float CUR_X = ev.getAxisValue(MotionEvent.AXIS_X);

        // For example, moving from (100,200) to (101,205) gives yDiff 5 and xDiff 1, so the parent
        // may intercept; the first event measures from (0,0).
        final float yDiff = Math.abs(CUR_Y-previousY);
        final float xDiff = Math.abs(CUR_X-previousX);

        // Mostly vertical movement lets the parent intercept; anything else stays with the web view
        if(yDiff>2 && xDiff<3){

            requestDisallowInterceptTouchEvent(false);
        }else{

            requestDisallowInterceptTouchEvent(true);
        }

        // Stored so the next event's deltas start from this position.
        previousX = ev.getAxisValue(MotionEvent.AXIS_X);
        previousY = ev.getAxisValue(MotionEvent.AXIS_Y);

        return super.onTouchEvent(ev);
    }
}
