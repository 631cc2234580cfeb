/*
 * Stand-in for Vitamio's MediaPlayer as the players see it in their callbacks: no decoding, it
 * carries the video size the stream announced and the settings the players make.
 */
package io.vov.vitamio;

import android.view.SurfaceHolder;

public class MediaPlayer {
    public static final int VIDEOQUALITY_HIGH = 16;
    public static final int MEDIA_INFO_BUFFERING_START = 701;
    public static final int MEDIA_INFO_BUFFERING_END = 702;
    public static final int MEDIA_INFO_DOWNLOAD_RATE_CHANGED = 901;
    public static final int MEDIA_ERROR_UNKNOWN = 1;

    public interface OnPreparedListener {
        void onPrepared(MediaPlayer mp);
    }

    public interface OnInfoListener {
        boolean onInfo(MediaPlayer mp, int what, int extra);
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(MediaPlayer mp, int percent);
    }

    public interface OnCompletionListener {
        void onCompletion(MediaPlayer mp);
    }

    public interface OnErrorListener {
        boolean onError(MediaPlayer mp, int what, int extra);
    }

    private final int videoWidth;
    private final int videoHeight;
    private SurfaceHolder display;
    private float playbackSpeed = 1.0f;
    private boolean screenOnWhilePlaying;

    /**
     * Here the video size is fixed when the player is made, whereas Vitamio's player takes a
     * Context and learns the size from the stream it decodes.
     */
    public MediaPlayer(int videoWidth, int videoHeight) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public void setDisplay(SurfaceHolder holder) {
        display = holder;
    }

    /**
     * The speed is only stored; nothing here applies it to playback.
     */
    public void setPlaybackSpeed(float speed) {
        playbackSpeed = speed;
    }

    public void setScreenOnWhilePlaying(boolean screenOn) {
        screenOnWhilePlaying = screenOn;
        if (display != null) {
            display.setKeepScreenOn(screenOn);
        }
    }
}
