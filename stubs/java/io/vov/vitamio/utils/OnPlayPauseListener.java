/*
 * Stand-in for the listener of the Vitamio controller's play/pause button (see
 * widget.MediaController): told whether the video plays after the click.
 */
package io.vov.vitamio.utils;

public interface OnPlayPauseListener {
    void setOnClickPlayPauseListener(boolean isPlaying);
}
