/*
 * Stand-in for the customised Vitamio MediaController: a bar at the bottom of the screen with the
 * title and the play/pause, zoom and lock buttons, shown over the video for three seconds. The
 * buttons play or pause the video view and tell the players' listeners.
 */
package io.vov.vitamio.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.vov.vitamio.utils.OnLockScreenListener;
import io.vov.vitamio.utils.OnPlayPauseListener;
import io.vov.vitamio.utils.OnZoomStretchListener;

public class MediaController extends FrameLayout {
    public interface OnShownListener {
        void onShown();
    }

    public interface OnHiddenListener {
        void onHidden();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable hideLater = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };
    private final TextView fileNameView;
    private VideoView player;
    private boolean showing;
    private boolean enabled = true;
    private boolean htmlFileName;
    private OnShownListener onShownListener;
    private OnHiddenListener onHiddenListener;
    private OnPlayPauseListener onPlayPauseListener;
    private OnZoomStretchListener onZoomStretchListener;
    private OnLockScreenListener onLockScreenListener;

    /**
     * The seekable argument is not read, and this bar has no progress bar, unlike Vitamio's stock
     * controller, which carries one.
     */
    public MediaController(Context context, boolean seekable) {
        super(context);
        LinearLayout bar = new LinearLayout(context);
        bar.setBackgroundColor(0xAA000000);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        fileNameView = new TextView(context);
        fileNameView.setTextColor(Color.WHITE);
        bar.addView(button(context, "Phát/Dừng", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player.isPlaying()) {
                    player.pause();
                } else {
                    player.start();
                }
                if (onPlayPauseListener != null) {
                    onPlayPauseListener.setOnClickPlayPauseListener(player.isPlaying());
                }
                show();
            }
        }));
        bar.addView(fileNameView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(button(context, "Thu/Phóng", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onZoomStretchListener != null) {
                    onZoomStretchListener.setOnClickZoomStretchListener();
                }
                show();
            }
        }));
        bar.addView(button(context, "Khóa", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onLockScreenListener != null) {
                    onLockScreenListener.setOnLockScreenListener();
                }
            }
        }));
        addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setVisibility(View.GONE);
    }

    private static Button button(Context context, String text, View.OnClickListener listener) {
        Button button = new Button(context);
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }

    /** Called by VideoView.setMediaController: the bar goes over the bottom of the screen. */
    void attach(VideoView videoView) {
        player = videoView;
        // The bar is added to the root view only once and stays there, while Vitamio's stock
        // controller shows itself in a popup window anchored to the video view.
        if (getParent() == null) {
            ((ViewGroup) videoView.getRootView()).addView(this, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
    }

    public void show() {
        if (!enabled) {
            return;
        }
        setVisibility(View.VISIBLE);
        showing = true;
        if (onShownListener != null) {
            onShownListener.onShown();
        }
        // Each show() restarts the hide timer, and there is no show(int timeout) here, unlike
        // Vitamio's stock controller.
        handler.removeCallbacks(hideLater);
        handler.postDelayed(hideLater, 3000);
    }

    public void hide() {
        handler.removeCallbacks(hideLater);
        if (!showing) {
            return;
        }
        setVisibility(View.GONE);
        showing = false;
        if (onHiddenListener != null) {
            onHiddenListener.onHidden();
        }
    }

    public boolean isShowing() {
        return showing;
    }

    /** While disabled (screen locked), show() does nothing. */
    public void setEnableMediaController(boolean enabled) {
        this.enabled = enabled;
    }

    public void setIsHtmlFileName(boolean html) {
        htmlFileName = html;
    }

    public void setFileName(String name) {
        fileNameView.setText(htmlFileName ? Html.fromHtml(name, Html.FROM_HTML_MODE_LEGACY) : name);
    }

    public void setOnShownListener(OnShownListener listener) {
        onShownListener = listener;
    }

    public void setOnHiddenListener(OnHiddenListener listener) {
        onHiddenListener = listener;
    }

    public void setOnPlayPauseListener(OnPlayPauseListener listener) {
        onPlayPauseListener = listener;
    }

    public void setOnZoomStretchListener(OnZoomStretchListener listener) {
        onZoomStretchListener = listener;
    }

    public void setOnLockScreenListener(OnLockScreenListener listener) {
        onLockScreenListener = listener;
    }
}
