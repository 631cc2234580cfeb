/*
 * Stand-in for the StartApp banner view: ads are not rebuilt here, so this is a plain, empty
 * view that the screens show and hide.
 */
package com.startapp.android.publish.banner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class Banner extends FrameLayout {
    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
