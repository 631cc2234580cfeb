package com.ralbevan.vn.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * A WebView placed inside a scrolling layout: while it is touched, the parent does not take the
 * gesture, so the page content scrolls and zooms itself.
 */
public class TouchWebview extends WebView {

    public TouchWebview(Context context) {
        super(context);
    }

    public TouchWebview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        getParent().requestDisallowInterceptTouchEvent(event.getAction() != MotionEvent.ACTION_UP
                && event.getAction() != MotionEvent.ACTION_CANCEL);
        return super.onTouchEvent(event);
    }
}
