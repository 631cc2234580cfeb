/*
 * Stand-in for Vitamio's VideoView (the decoder and renderer cannot be had here): setVideoURI opens
 * the stream on a worker thread the way the player would start reading it. A stream that answers
 * is reported prepared and buffered (onPrepared, onBufferingUpdate 100, onInfo buffering end), with
 * the video size an HLS playlist announces (RESOLUTION=WxH); one that does not answer is reported
 * by onError, so the players' server failover runs for real. Nothing is decoded or drawn.
 */
package io.vov.vitamio.widget;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import io.vov.vitamio.MediaPlayer;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoView extends SurfaceView {
    public static final int VIDEO_LAYOUT_ORIGIN = 0;
    public static final int VIDEO_LAYOUT_SCALE = 1;
    public static final int VIDEO_LAYOUT_STRETCH = 2;
    private static final Pattern RESOLUTION = Pattern.compile("RESOLUTION=(\\d+)x(\\d+)");

    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Raised by every new source and every stop, so that a late answer about an old one is dropped. */
    private int generation;
    private MediaPlayer player;
    private boolean playing;
    private int videoQuality;
    private Uri uri;
    private MediaController mediaController;
    private MediaPlayer.OnPreparedListener onPreparedListener;
    private MediaPlayer.OnInfoListener onInfoListener;
    private MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener;
    private MediaPlayer.OnCompletionListener onCompletionListener;
    private MediaPlayer.OnErrorListener onErrorListener;

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVideoURI(Uri uri) {
        setVideoURI(uri, null);
    }

    /** headers: Vitamio's option map; its "headers" entry holds "Name: value\r\n" lines. */
    public void setVideoURI(final Uri uri, final Map<String, String> headers) {
        stopPlayback();
        this.uri = uri;
        final int opened = generation;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int[] size = open(uri, headers);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (opened != generation) {
                            return;
                        }
                        if (size == null) {
                            if (onErrorListener != null) {
                                onErrorListener.onError(new MediaPlayer(0, 0), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                            }
                            return;
                        }
                        player = new MediaPlayer(size[0], size[1]);
                        if (onPreparedListener != null) {
                            onPreparedListener.onPrepared(player);
                        }
                        if (onBufferingUpdateListener != null) {
                            onBufferingUpdateListener.onBufferingUpdate(player, 100);
                        }
                        if (onInfoListener != null) {
                            onInfoListener.onInfo(player, MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
                        }
                    }
                });
            }
        }).start();
    }

    /** The video size read from the stream, or null when it cannot be opened. */
    private static int[] open(Uri uri, Map<String, String> headers) {
        String scheme = uri.getScheme();
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            return uri.getPath() != null && new File(uri.getPath()).isFile() ? new int[] {0, 0} : null;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            if (headers != null && headers.get("headers") != null) {
                for (String line : headers.get("headers").split("\r\n")) {
                    int colon = line.indexOf(':');
                    if (colon > 0) {
                        connection.setRequestProperty(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                    }
                }
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            byte[] head = new byte[4096];
            int count = Math.max(in.read(head), 0);
            in.close();
            Matcher matcher = RESOLUTION.matcher(new String(head, 0, count, "UTF-8"));
            return matcher.find() ? new int[] {Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2))}
                    : new int[] {0, 0};
        } catch (Exception e) {
            return null;
        }
    }

    public Uri getVideoURI() {
        return uri;
    }

    public void setVideoQuality(int quality) {
        videoQuality = quality;
    }

    /** ORIGIN (0) gives the video its own size, SCALE (1) fits it in the parent, STRETCH (2) fills the parent. */
    public void setVideoLayout(int layout, float aspectRatio) {
        View parent = (View) getParent();
        if (parent == null || player == null) {
            return;
        }
        int videoWidth = player.getVideoWidth();
        int videoHeight = player.getVideoHeight();
        ViewGroup.LayoutParams params = getLayoutParams();
        if (layout == VIDEO_LAYOUT_STRETCH || videoWidth == 0 || videoHeight == 0) {
            params.width = parent.getWidth();
            params.height = parent.getHeight();
        } else if (layout == VIDEO_LAYOUT_ORIGIN) {
            params.width = videoWidth;
            params.height = videoHeight;
        } else {
            float scale = Math.min((float) parent.getWidth() / videoWidth, (float) parent.getHeight() / videoHeight);
            params.width = (int) (videoWidth * scale);
            params.height = (int) (videoHeight * scale);
        }
        setLayoutParams(params);
    }

    public void setMediaController(MediaController controller) {
        mediaController = controller;
        controller.attach(this);
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        onInfoListener = listener;
    }

    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
        onBufferingUpdateListener = listener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        onErrorListener = listener;
    }

    /** Plays once prepared; before that there is nothing to play yet. */
    public void start() {
        playing = player != null;
    }

    public void pause() {
        playing = false;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void stopPlayback() {
        generation++;
        player = null;
        playing = false;
    }
}
