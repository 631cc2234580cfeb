/*
 * Puts ViewPager's touch handling behind one flag that setSwipeEnable can flip at any time. Page
 * changes made in code do not pass through these two methods, so they keep working while the flag
 * is off.
 */
package com.ralbevan.vn.viewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose paging by swipe can be turned off; tabs still change pages.
 */
public class CustomViewPager extends ViewPager {
    private boolean swipeEnabled = true;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeEnable(boolean enabled) {
        swipeEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The && short-circuits: with swiping off, the superclass never sees the event, and false
        // tells the parent the touch was not consumed.
        return swipeEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false means the pager never takes a drag from its children, so taps and
        // scrolls inside a page still reach the page's own views.
        return swipeEnabled && super.onInterceptTouchEvent(event);
    }
}
