/*
 * Stand-in for the listener of the Vitamio controller's lock button (see widget.MediaController).
 */
package io.vov.vitamio.utils;

public interface OnLockScreenListener {
    void setOnLockScreenListener();
}
