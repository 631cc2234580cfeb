/*
 * Stand-in for the Google Mobile Ads banner view: ads are not rebuilt here, so this is a plain,
 * empty view that the screens show and hide.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
