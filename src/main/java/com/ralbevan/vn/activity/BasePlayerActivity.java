package com.ralbevan.vn.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralbevan.vn.R;
import com.ralbevan.vn.application.AppController;
import com.ralbevan.vn.model.Channel;
import com.ralbevan.vn.model.ItemLive;
import com.ralbevan.vn.model.LogoConfig;
import com.ralbevan.vn.util.JsonDataParser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import io.vov.vitamio.Vitamio;

/**
 * The players' common base: the screen lock, the swipe gestures for brightness and volume with
 * their label, the first-run tip, the clock and battery label, the channel logo, the full-screen
 * check, the stream key rewrite and the seek arithmetic. Messages, banners and time formatting
 * come from BaseActivity.
 */
public class BasePlayerActivity extends BaseActivity {
    private static final String PREFS_PLAYER = "prefs_player";
    private static final String KEY_TIP_SHOWN = "tip_shown";

    private boolean locked = false;
    private TextView infoView;
    private BroadcastReceiver infoReceiver;
    private ImageView logoView;
    /**
     * Where the current swipe started, and whether it changes the brightness (left half of the
     * screen) or the volume (right half).
     */
    private float swipeStartY;
    private boolean swipeBrightness;
    private float swipeStartBrightness;
    private int swipeStartVolume;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Vitamio players check isInitialized before they set their layout.
        Vitamio.initialize(getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        if (infoReceiver != null) {
            unregisterReceiver(infoReceiver);
            infoReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * The config's flag for devices with a soft navigation bar: the players then hide the bar and
     * size the video over its place too.
     */
    public boolean hasNavigationBar() {
        return AppController.getInstance().getPreferences().hasNavigationBar();
    }

    /**
     * Hides the navigation and status bars (immersive), so the screen size the players compute,
     * the display plus the bar, is all free for the video.
     */
    public void hideSystemBars() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * While locked, touches change nothing on the screen.
     */
    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void trackScreen() {
        Tracker tracker = AppController.getInstance().getTracker();
        tracker.setScreenName(getClass().getSimpleName());
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Keeps the label showing the clock and the battery level, updated every minute and on every
     * battery change until the screen is destroyed.
     */
    public void registerInfoReceiver(final TextView view) {
        if (view == null || infoReceiver != null) {
            return;
        }
        infoReceiver = new BroadcastReceiver() {
            private int battery = -1;

            @Override
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                    int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                    battery = level < 0 || scale <= 0 ? -1 : level * 100 / scale;
                }
                String text = new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(new Date());
                view.setText(battery < 0 ? text : text + "  " + getString(R.string.txt_battery, battery));
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        Intent battery = registerReceiver(infoReceiver, filter);
        infoReceiver.onReceive(this, battery != null ? battery : new Intent(Intent.ACTION_TIME_TICK));
    }

    /**
     * The label that shows the brightness or volume while a swipe changes it.
     */
    public void setInfoView(TextView view) {
        this.infoView = view;
    }

    /**
     * Shows the gesture tip until the user taps its button once; it is not shown again after that.
     */
    public void setupTipView(final RelativeLayout tipLayout, TextView doneButton) {
        if (tipLayout == null) {
            return;
        }
        final SharedPreferences prefs = getSharedPreferences(PREFS_PLAYER, Context.MODE_PRIVATE);
        tipLayout.setVisibility(prefs.getBoolean(KEY_TIP_SHOWN, false) ? View.GONE : View.VISIBLE);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tipLayout.setVisibility(View.GONE);
                prefs.edit().putBoolean(KEY_TIP_SHOWN, true).apply();
            }
        });
    }

    /**
     * Shows the logo that the channel (type 0) or the live event (type 1) asks for over the video,
     * placed by its LogoConfig; without one the logo is hidden. Either argument may be null.
     */
    public void showChannelLogo(Channel channel, ItemLive item, int type) {
        boolean show = type == 1 ? item != null && item.isShowLogo() : channel != null && channel.isShowLogo();
        String logoData = type == 1 ? (item != null ? item.getLogoData() : null) : (channel != null ? channel.getLogoData() : null);
        LogoConfig config = show ? JsonDataParser.parseLogoConfig(logoData) : null;
        if (config == null) {
            if (logoView != null) {
                logoView.setVisibility(View.GONE);
            }
            return;
        }
        if (logoView == null) {
            logoView = new ImageView(this);
            logoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ((ViewGroup) findViewById(android.R.id.content)).addView(logoView);
        }
        int gravity = (config.isBottom() ? Gravity.BOTTOM : Gravity.TOP) | (config.isRight() ? Gravity.RIGHT : Gravity.LEFT);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                config.getWidth() > 0 ? config.getWidth() : ViewGroup.LayoutParams.WRAP_CONTENT,
                config.getHeight() > 0 ? config.getHeight() : ViewGroup.LayoutParams.WRAP_CONTENT, gravity);
        params.setMargins(config.getLeftMargin(), config.getTopMargin(), config.getRightMargin(), config.getBottomMargin());
        logoView.setLayoutParams(params);
        logoView.setVisibility(View.VISIBLE);
        if (config.isUseDefaultLogo() || config.getUrl() == null || config.getUrl().isEmpty()) {
            logoView.setImageResource(R.drawable.ic_logo);
        } else {
            ImageLoader.getInstance().displayImage(config.getUrl(), logoView, AppController.getInstance().getImageOptionsNoCache());
        }
    }

    /**
     * A stream link that carries a key after ".m3u8?" gets the latest key instead: the live key
     * (type 1) or the video token (type 2) saved from the last resolved stream. Links without a
     * key, and any link while no key is saved, stay as they are.
     */
    public String rewriteStreamUrl(String url, int type) {
        String key = type == 1 ? AppController.getInstance().getPreferences().getStreamKey()
                : AppController.getInstance().getPreferences().getStreamToken();
        if (url == null || key == null || key.isEmpty()) {
            return url;
        }
        String[] parts = url.split("\\.m3u8\\?");
        return parts.length == 2 ? parts[0] + ".m3u8?" + key : url;
    }

    /**
     * The position in milliseconds for a seek bar at progress (0 to 100) over the duration.
     */
    public int calcSeekOffset(int progress, int duration) {
        return (int) ((long) progress * duration / 100);
    }

    /**
     * The seek bar's progress (0 to 100) for the position within the duration.
     */
    public int calcProgressPercent(long position, long duration) {
        if (duration <= 0) {
            return 0;
        }
        return (int) Math.min(100, position * 100 / duration);
    }

    /**
     * A vertical swipe changes the brightness on the left half of the screen and the volume on
     * the right half, shown on the info label; nothing happens while the screen is locked or while
     * the setting "enable_show_volume" (prefs_setting) is off.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (locked || infoView == null
                || !getSharedPreferences("prefs_setting", MODE_PRIVATE).getBoolean("enable_show_volume", true)) {
            return super.onTouchEvent(event);
        }
        View root = getWindow().getDecorView();
        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                swipeStartY = event.getY();
                swipeBrightness = event.getX() < root.getWidth() / 2;
                swipeStartBrightness = getWindow().getAttributes().screenBrightness < 0 ? 0.5f
                        : getWindow().getAttributes().screenBrightness;
                swipeStartVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
                break;
            case MotionEvent.ACTION_MOVE:
                float change = (swipeStartY - event.getY()) / Math.max(root.getHeight(), 1);
                if (Math.abs(swipeStartY - event.getY()) < 20) {
                    break;
                }
                if (swipeBrightness) {
                    WindowManager.LayoutParams attributes = getWindow().getAttributes();
                    attributes.screenBrightness = Math.max(0.01f, Math.min(1f, swipeStartBrightness + change));
                    getWindow().setAttributes(attributes);
                    infoView.setText(getString(R.string.txt_brightness, Math.round(attributes.screenBrightness * 100)));
                } else {
                    int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    int volume = Math.max(0, Math.min(max, swipeStartVolume + Math.round(change * max)));
                    audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                    infoView.setText(getString(R.string.txt_volume, volume));
                }
                infoView.setVisibility(View.VISIBLE);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                infoView.setVisibility(View.GONE);
                break;
        }
        return super.onTouchEvent(event);
    }
}
