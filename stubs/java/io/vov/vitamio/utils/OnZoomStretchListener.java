/*
 * Stand-in for the listener of the Vitamio controller's zoom button (see widget.MediaController).
 */
package io.vov.vitamio.utils;

public interface OnZoomStretchListener {
    void setOnClickZoomStretchListener();
}
