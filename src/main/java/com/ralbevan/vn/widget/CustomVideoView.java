package com.ralbevan.vn.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * The device's own video view that also tells a listener when playback starts or pauses, so the
 * player can hide its ads while the video plays and bring them back on pause.
 */
public class CustomVideoView extends VideoView {

    public interface OnPlayPauseListener {
        void onPlayStarted();

        void onPlayPaused();
    }

    private OnPlayPauseListener playPauseListener;

    public CustomVideoView(Context context) {
        super(context);
    }

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnPlayPauseListener(OnPlayPauseListener listener) {
        this.playPauseListener = listener;
    }

    @Override
    public void start() {
        super.start();
        if (playPauseListener != null) {
            playPauseListener.onPlayStarted();
        }
    }

    @Override
    public void pause() {
        super.pause();
        if (playPauseListener != null) {
            playPauseListener.onPlayPaused();
        }
    }
}
