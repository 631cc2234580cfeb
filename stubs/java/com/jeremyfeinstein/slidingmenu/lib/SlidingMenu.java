/*
 * Working replacement for the SlidingMenu library (no registry serves it): a menu panel beside the
 * content. attachToActivity moves the window's content into this view; the menu panel sits at the
 * left edge behind it, and opening slides the content aside by the panel's width, with a shadow
 * at its edge. open, close and toggle tell the opened and closed listeners.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public class SlidingMenu extends RelativeLayout {
    public static final int LEFT = 0;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int SLIDING_WINDOW = 0;

    public interface OnOpenedListener {
        void onOpened();
    }

    public interface OnClosedListener {
        void onClosed();
    }

    private final FrameLayout behind;
    private final View shadow;
    private View above;
    private int behindWidth;
    private int behindOffset;
    private boolean menuShowing;
    private float fadeDegree;
    private OnOpenedListener onOpenedListener;
    private OnClosedListener onClosedListener;

    public SlidingMenu(Context context) {
        super(context);
        behind = new FrameLayout(context);
        behind.setVisibility(View.GONE);
        addView(behind, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        shadow = new View(context);
        shadow.setVisibility(View.GONE);
        addView(shadow, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Only the left menu is used. */
    public void setMode(int mode) {
    }

    /** Opening by a swipe from the margin is not rebuilt: the players open the menu by taps and keys. */
    public void setTouchModeAbove(int mode) {
    }

    public void setShadowWidthRes(int resId) {
        shadow.getLayoutParams().width = getResources().getDimensionPixelSize(resId);
    }

    public void setShadowDrawable(int resId) {
        shadow.setBackgroundResource(resId);
    }

    /** The part of the content left in sight when the menu is open (used when no width is set). */
    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
    }

    public void setBehindWidth(int width) {
        behindWidth = width;
    }

    /** How far the content darkens while the menu is open (0 to 1). */
    public void setFadeDegree(float degree) {
        fadeDegree = degree;
    }

    /** Moves the window's content into this view, which takes its place in the window. */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        above = decor.getChildAt(0);
        decor.removeView(above);
        addView(above, 0, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        decor.addView(this, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.TOP));
    }

    public void setMenu(int layoutRes) {
        behind.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutRes, behind, true);
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        onOpenedListener = listener;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        onClosedListener = listener;
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    public void toggle() {
        if (menuShowing) {
            showContent();
        } else {
            showMenu();
        }
    }

    public void showMenu() {
        int width = behindWidth > 0 ? behindWidth : Math.max(getWidth() - behindOffset, 0);
        behind.getLayoutParams().width = width;
        behind.setVisibility(View.VISIBLE);
        behind.bringToFront();
        ((LayoutParams) shadow.getLayoutParams()).leftMargin = width;
        shadow.setVisibility(View.VISIBLE);
        shadow.bringToFront();
        if (above != null) {
            above.setTranslationX(width);
            above.setAlpha(1 - fadeDegree);
        }
        requestLayout();
        menuShowing = true;
        if (onOpenedListener != null) {
            onOpenedListener.onOpened();
        }
    }

    public void showContent() {
        behind.setVisibility(View.GONE);
        shadow.setVisibility(View.GONE);
        if (above != null) {
            above.setTranslationX(0);
            above.setAlpha(1);
        }
        menuShowing = false;
        if (onClosedListener != null) {
            onClosedListener.onClosed();
        }
    }
}
