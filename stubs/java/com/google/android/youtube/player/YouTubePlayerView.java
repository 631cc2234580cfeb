/*
 * Stand-in for the YouTube Android Player API (the YouTube app is its host and draws the video):
 * the player view. initialize() always succeeds; loadVideo(), after the time a load takes,
 * reports loading, then loaded, started and playing for a well-formed video id (11 letters,
 * digits, '-' or '_'), and an error for any other id. The picture is not drawn: the view's
 * content description names the video that plays.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {
    private static final long LOAD_TIME_MS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationSuccess(YouTubePlayerView.this, new Player(), false);
            }
        });
    }

    private class Player implements YouTubePlayer {
        private PlaybackEventListener playbackListener;
        private PlayerStateChangeListener stateListener;

        @Override
        public void setFullscreen(boolean fullscreen) {
        }

        @Override
        public void setPlaybackEventListener(PlaybackEventListener listener) {
            playbackListener = listener;
        }

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            stateListener = listener;
        }

        @Override
        public void loadVideo(final String videoId) {
            setContentDescription(null);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (stateListener != null) {
                        stateListener.onLoading();
                    }
                    if (videoId == null || !videoId.matches("[A-Za-z0-9_-]{11}")) {
                        if (stateListener != null) {
                            stateListener.onError(ErrorReason.NOT_PLAYABLE);
                        }
                        return;
                    }
                    setContentDescription(videoId);
                    if (stateListener != null) {
                        stateListener.onLoaded(videoId);
                        stateListener.onVideoStarted();
                    }
                    if (playbackListener != null) {
                        playbackListener.onPlaying();
                    }
                }
            }, LOAD_TIME_MS);
        }
    }
}
