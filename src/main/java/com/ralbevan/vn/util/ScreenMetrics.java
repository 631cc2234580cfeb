/*
 * Reads the default display's size in pixels once, in the constructor, through the window service.
 * It keeps the size in two fields that the getters return unchanged, so a later rotation or resize
 * is not reflected.
 */
package com.ralbevan.vn.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * The display's size in pixels, read when the object is made.
 */
public class ScreenMetrics {
    private int width;
    private int height;

    public ScreenMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);
        width = metrics.widthPixels;
        height = metrics.heightPixels;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
