/*
 * Plays a video whose "video_link" intent extra lists one or more comma-separated sources, each
 * offered as a numbered server in a popup menu. playCurrentUrl inspects the current source. A
 * plain URL goes straight to the VideoView, while a channel-group or prefixed link is first turned
 * into a playable URL by a POST, a cookie login, a regex scrape or a list lookup. Every resolver
 * hands its URL to startPlayback on the first run and to resetAndPlay afterwards, chosen by the
 * shared playbackStarted flag. Any failure, from a bad response to a MediaPlayer error, calls
 * fallbackToNextServer, which advances the 1-based serverIndex and wraps to the first server. The
 * controller and server-button overlays fade 2.7 seconds after they were last shown, and a Handler
 * refreshes the seek bar every 100 ms.
 */
package com.ralbevan.vn.activity;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralbevan.vn.R;
import com.ralbevan.vn.application.AppController;
import com.ralbevan.vn.callback.RequestCallback;
import com.ralbevan.vn.callback.ResultListener;
import com.ralbevan.vn.model.AppUpdate;
import com.ralbevan.vn.model.ChannelEntry;
import com.ralbevan.vn.model.ChannelGroup;
import com.ralbevan.vn.model.LinkTv24Config;
import com.ralbevan.vn.model.PopupMenuItem;
import com.ralbevan.vn.model.User;
import com.ralbevan.vn.model.Vhtv1Config;
import com.ralbevan.vn.model.Vhtv2Channel;
import com.ralbevan.vn.service.ApiResponse;
import com.ralbevan.vn.service.CookieHttpClient;
import com.ralbevan.vn.service.ForegroundAsyncTask;
import com.ralbevan.vn.service.FptPlay2Client;
import com.ralbevan.vn.service.FptPlayClient;
import com.ralbevan.vn.service.HttpClient;
import com.ralbevan.vn.service.RequestParam;
import com.ralbevan.vn.service.VietmobiClient;
import com.ralbevan.vn.util.AppUtils;
import com.ralbevan.vn.util.HtmlUtils;
import com.ralbevan.vn.util.JsonDataParser;
import com.ralbevan.vn.util.MenuPopup;
import com.ralbevan.vn.util.ScreenMetrics;
import com.ralbevan.vn.widget.CustomVideoView;
import com.google.android.gms.ads.AdView;
import com.squareup.okhttp.Request;
import com.startapp.android.publish.banner.Banner;

import java.io.IOException;
import java.net.CookieManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own buffering and info listener and as the click listener for the server button;
 * onClick reacts only to textview_server.
 */
@SuppressLint("NewApi")
public class PlayerEntertainmentDefaultActivity extends BasePlayerActivity
        implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnInfoListener, View.OnClickListener {
    private CustomVideoView videoView;
    private LinearLayout mediaControllerLayout;
    private TextView mediaNameView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playPauseButton;
    private ImageView closeButton;
    private SeekBar seekBar;
    private TextView downloadRateView;
    private TextView loadRateView;
    private TextView serverButton;
    private ProgressBar progressBar;
    private SurfaceHolder surfaceHolder;
    private AdView adView;
    private Banner startAppBanner;
    /**
     * When false, both seek-bar touch callbacks reset the bar to 0 instead of seeking.
     */
    private boolean seekable = true;

    /**
     * hideAnimation fades the media controller and serverAnimation fades the server button. Their
     * end listeners set the view to GONE, so each fade ends with the view removed from layout.
     */
    private Animation hideAnimation, serverAnimation;

    /**
     * Timer threads for the two fades. Scheduling again interrupts the previous thread, so only
     * the latest timer ever posts its fade.
     */
    private Thread controllerHideThread, serverHideThread;

    /**
     * 1-based position of the current server in serverUrls, read as get(serverIndex - 1). A value
     * of 0, or one beyond the list size, makes fallbackToNextServer wrap to the first server.
     */
    private int serverIndex = 1;
    private String videoUrl;
    /**
     * Target size for the video view. bindViews reads it from ScreenMetrics, and
     * addNavigationBarSize may then add the navigation bar size to one side.
     */
    private int screenWidth = 0, screenHeight;
    // Navigation bar size, looked up once and added to the video area
    private int navigationBarHeight = 0;

    /**
     * Sent as package_name with channel-group requests. It comes from the user profile when one
     * exists, otherwise from this app's own package.
     */
    private String packageName;
    private MenuPopup serverMenu = null;
    /**
     * Private and only ever set to true, by the first startPlayback. After that, every resolved
     * URL goes through resetAndPlay, which reuses the listeners startPlayback registered.
     */
    private boolean playbackStarted = false;
    /**
     * Set by the play/pause button and checked by the buffering callbacks before they restart
     * playback; picking a server clears it.
     */
    private boolean paused = false;
    /**
     * True when the app config marks the user ad-free; pausing then never brings ads back.
     */
    private boolean adsDisabled = false;
    /**
     * Makes fetchVmt use checkCountry only on its first call in this activity and fetchChannel on
     * every later one.
     */
    private boolean vmtStarted = false;
    /**
     * Set when fallbackToNextServer wraps to the first server, cleared when a stream is prepared:
     * a second wrap means every server failed, and the servers are not tried again.
     */
    private boolean wrapped = false;
    /**
     * Trimmed entries of video_link in menu order; index i is server i + 1.
     */
    private ArrayList<String> serverUrls;
    private FptPlayClient fptplayLoader;
    private FptPlay2Client fptplay2Loader;
    /**
     * Pairs of URL prefix and User-Agent. setVideoSource sends the value of the first pair whose
     * key starts videoUrl.
     */
    private ArrayList<ChannelEntry> userAgents;
    /**
     * Each field holds the latest task of its kind so cancelTasks can stop it. loadTask is shared
     * by loadChannelStream and fetchStreamByPattern, and postTask by the tv24 login and page
     * fetch.
     */
    private ForegroundAsyncTask<Void, ApiResponse> loadTask, streamTask, fetchTask, apiTask, postTask;
    private ForegroundAsyncTask<Void, String> lookupTask;
    /**
     * Clients of in-flight requests, kept so cancelTasks can disconnect them along with their
     * tasks.
     */
    private HttpClient channelClient;
    private HttpClient patternClient, streamClient, fetchClient, apiClient;
    private CookieHttpClient cookieClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Without a network the error is shown and setup stops, leaving every view field unbound.
        // Otherwise order matters: bindViews must come before addNavigationBarSize, which
        // adds to the screen size bindViews reads. It must also come before setupServerButton and
        // readIntentExtras, which use its views, and readIntentExtras starts playback.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player_default);
        if (!AppController.getInstance().isNetworkAvailable()) {
            showErrorMessage(getString(R.string.network_error), true);
            return;
        }

        adView = (AdView) findViewById(R.id.adView);
        startAppBanner = (Banner) findViewById(R.id.startAppBanner);
        closeButton = (ImageView) findViewById(R.id.button_close);

        // A null config leaves adsDisabled false, so ads are loaded.
        User user = AppController.getInstance().getLoggedInUser();
        if (user != null) {
            adsDisabled = user.isVip();
        }

        if (!adsDisabled) {
            loadBanners();
            closeButton.setVisibility(View.VISIBLE);
        } else {
            hideAds(adView, startAppBanner);
            closeButton.setVisibility(View.GONE);
        }

        // Loaded before readIntentExtras starts playback, so setVideoSource already has the
        // prefixes to match.
        userAgents = AppController.getInstance().getPlayUserAgents();
        trackScreen();
        bindViews();
        addNavigationBarSize();
        setupServerButton();
        readIntentExtras();
        setupPlaybackControls();
        TextView textDeviceInfo = (TextView) findViewById(R.id.textDeviceInfo);
        registerInfoReceiver(textDeviceInfo);
    }

    /**
     * Created during construction on the main thread, so progressUpdater runs on the main looper
     * and may touch views.
     */
    private Handler progressHandler = new Handler();

    /**
     * Looks up the navigation bar size and adds it to the video target size, and does both only
     * when hasNavigationBar returns true. The size is found by resource name among the platform's
     * dimen resources; a resourceId of 0 means the name is absent and leaves the size at 0.
     */
    private void addNavigationBarSize() {
        if (hasNavigationBar()) {
            hideSystemBars();
            if (navigationBarHeight == 0) {
                int orientation = getResources().getConfiguration().orientation;

                Resources resources = getResources();
                int resourceId;
                // Tablets use a height resource in both orientations, with a landscape-specific
                // one in landscape. Phones in landscape read navigation_bar_width instead.
                if (AppController.getInstance().isTablet(this)) {
                    resourceId = resources.getIdentifier(
                            orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height"
                                    : "navigation_bar_height_landscape",
                            "dimen", "android");
                } else {
                    resourceId = resources.getIdentifier(
                            orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height"
                                    : "navigation_bar_width",
                            "dimen", "android");
                }

                if (resourceId > 0) {
                    navigationBarHeight = getResources().getDimensionPixelSize(resourceId);
                }
            }

            // Tablets extend the height and phones the width. For example, a phone reported 1280
            // wide with a 96-pixel value ends with screenWidth 1376.
            if (AppController.getInstance().isTablet(this)) {
                screenHeight += navigationBarHeight;
            } else {
                screenWidth += navigationBarHeight;
            }
        }
    }

    /**
     * Resizes the video view to screenWidth by screenHeight. It returns early unless
     * hasNavigationBar is true and the view is bound, and it runs every time the controller is
     * hidden.
     */
    private void fitVideoToScreen() {
        if (!hasNavigationBar())
            return;
        if (videoView == null)
            return;
        hideSystemBars();
        ViewGroup.LayoutParams viewLayoutParams = videoView.getLayoutParams();
        viewLayoutParams.width = screenWidth;
        viewLayoutParams.height = screenHeight;
        videoView.setLayoutParams(viewLayoutParams);
    }

    /**
     * Advances to the next server and starts resolving it. If the increment overshoots the list
     * (or the list is null, or the index is not positive), serverIndex becomes 0 and the method
     * recurses, so the next increment lands on 1. With three servers at index 3: it becomes 4,
     * size 3 < 4, resets to 0, and the inner call makes it 1 and plays get(0). The wrap path
     * returns false even though the inner call starts playback. A second wrap with no stream
     * prepared since the first, or an empty list, stops with txt_error_channel instead. The reason
     * argument is never read.
     */
    private boolean fallbackToNextServer(String reason) {
        boolean played = false;
        // The spinner is shown first so the switch is visible while resolution runs in the
        // background.
        progressBar.setVisibility(View.VISIBLE);
        serverIndex++;
        if (videoView != null) {
            // Posted to the UI thread so the VideoView is only touched there, whichever thread
            // calls this method. Errors from a player in a bad state are just logged.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        videoView.stopPlayback();
                        videoView.clearFocus();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }

        if (serverUrls == null || serverUrls.size() < serverIndex || serverIndex <= 0) {
            // Wrap around to the first server
            if (wrapped || serverUrls == null || serverUrls.isEmpty()) {
                progressBar.setVisibility(View.GONE);
                showErrorMessage(getString(R.string.txt_error_channel), false);
                return false;
            }
            wrapped = true;
            serverIndex = 0;
            fallbackToNextServer("");
        } else {
            // serverIndex is 1-based while the list and the menu highlight are 0-based.
            videoUrl = serverUrls.get(serverIndex - 1);
            serverMenu.removeItem(serverIndex - 1);
            playCurrentUrl();
            played = true;
        }

        return played;
    }

    /**
     * Cleans the link with AppUtils.cleanText, splits it on commas, and keeps trimmed entries of
     * at least two characters, then builds the server menu from them. Only kept entries are
     * numbered: for "a, s1,,s2" the "a" and the empty part are dropped, and s1 and s2 get numbers
     * 1 and 2. Sets serverUrls and also returns it. A null or empty link returns null and leaves
     * serverUrls untouched, while a link with only short entries leaves an empty list.
     */
    private ArrayList<String> parseServerList(String videoLink) {
        ArrayList<String> parsedUrls = null;
        if (videoLink != null && !videoLink.isEmpty()) {
            videoLink = AppUtils.cleanText(videoLink);
            // Checked again after cleaning, because only the cleaned text is split.
            if (videoLink != null && videoLink.trim().length() != 0) {
                String[] serverList = videoLink.split(",");
                if (serverList.length != 0) {
                    serverUrls = new ArrayList<String>();
                    ArrayList<PopupMenuItem> menuItems = new ArrayList<PopupMenuItem>();
                    for (int i = 0; i < serverList.length; i++) {
                        String serverUrl = serverList[i].trim();
                        if (serverUrl.length() >= 2) {
                            serverUrls.add(serverUrl);
                            // Formatted with serverUrls.size() after the add, so the number equals
                            // the entry's 1-based index.
                            String serverName = String.format(Locale.ENGLISH, getString(R.string.txt_server_name),
                                    serverUrls.size());
                            menuItems.add(new PopupMenuItem(serverName, serverUrl));
                        }
                    }

                    // A new popup replaces any earlier one; setupServerMenu then attaches its item
                    // and dismiss listeners.
                    serverMenu = new MenuPopup(this, menuItems);
                    serverMenu.removeItem(serverIndex - 1);
                    setupServerMenu();
                    parsedUrls = serverUrls;
                }
            }
        }

        return parsedUrls;
    }

    /**
     * Wires the playback UI. The player's start and pause callbacks hide or restore the ads and
     * status views, the play/pause button toggles playback, and the seek bar seeks on release.
     * Runs after readIntentExtras and needs the views from bindViews.
     */
    private void setupPlaybackControls() {
        videoView.setOnPlayPauseListener(new CustomVideoView.OnPlayPauseListener() {

            @Override
            public void onPlayStarted() {
                hideAds(adView, startAppBanner);
                closeButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                downloadRateView.setVisibility(View.GONE);
                loadRateView.setVisibility(View.GONE);
            }

            @Override
            public void onPlayPaused() {
                // Ad-free users never get ads back on pause.
                if (!adsDisabled) {
                    refreshBanners(adView, startAppBanner);
                    closeButton.setVisibility(View.VISIBLE);
                }
            }
        });

        playPauseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Read before togglePlayPause changes the state.
                boolean playing = videoView.isPlaying();
                togglePlayPause();
                paused = playing;
            }
        });

        // Touching the bar removes the progress updater so it cannot move the thumb during a drag.
        // Releasing seeks, then restarts the updater through startProgressUpdates.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekbar) {
                if (!seekable) {
                    seekBar.setProgress(0);
                } else {
                    progressHandler.removeCallbacks(progressUpdater);
                    int totalDuration = videoView.getDuration();
                    // calcSeekOffset turns the bar position and the total duration into the seek
                    // target; onPrepared sets the bar's max to 100.
                    int seekTo = calcSeekOffset(seekbar.getProgress(), totalDuration);
                    videoView.seekTo(seekTo);
                    startProgressUpdates();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekbar) {
                if (!seekable) {
                    seekBar.setProgress(0);
                } else {
                    progressHandler.removeCallbacks(progressUpdater);
                }
            }

            @Override
            public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
            }
        });
    }

    /**
     * Pauses when playing and starts otherwise, then picks the icon from a fresh isPlaying read
     * rather than assuming the switch took effect. Does nothing until both views are bound.
     */
    private void togglePlayPause() {
        if (videoView != null && playPauseButton != null) {
            if (videoView.isPlaying()) {
                videoView.pause();
            } else {
                videoView.start();
            }
            if (videoView.isPlaying()) {
                playPauseButton.setImageResource(R.drawable.mediacontroller_pause);
            } else {
                playPauseButton.setImageResource(R.drawable.mediacontroller_play);
            }
        }
    }

    /**
     * Binds every view and hides the open-menu entry, then makes the close button hide the ads. It
     * also reads the screen size, prepares the controller fade, starts the first hide timer and
     * wires the lock and unlock buttons. addNavigationBarSize later adjusts the size read
     * here, so this must run first.
     */
    private void bindViews() {
        mediaControllerLayout = (LinearLayout) findViewById(R.id.layoutMediaController);
        mediaNameView = (TextView) findViewById(R.id.textMediaName);
        currentTimeView = (TextView) findViewById(R.id.textCurrentTime);
        totalTimeView = (TextView) findViewById(R.id.textTotalTime);
        playPauseButton = (ImageButton) findViewById(R.id.buttonPlayPause);
        seekBar = (SeekBar) findViewById(R.id.mediacontrollerSeekbar);
        videoView = (CustomVideoView) findViewById(R.id.video_player);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar_player);
        downloadRateView = (TextView) findViewById(R.id.textview_download_rate);
        loadRateView = (TextView) findViewById(R.id.textview_load_rate);
        serverButton = (TextView) findViewById(R.id.textview_server);
        TextView openMenuView = (TextView) findViewById(R.id.textview_open_menu);
        RelativeLayout tipLayout = (RelativeLayout) findViewById(R.id.layoutPlayerTip);
        TextView tipDoneButton = (TextView) findViewById(R.id.buttonTipDone);
        TextView brightnessInfoView = (TextView) findViewById(R.id.brightnessInfo);
        openMenuView.setVisibility(View.GONE);

        setInfoView(brightnessInfoView);
        setupTipView(tipLayout, tipDoneButton);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideAds(adView, startAppBanner);
                closeButton.setVisibility(View.GONE);
            }
        });

        // Base size for the video view; addNavigationBarSize may enlarge one side.
        ScreenMetrics metrics = new ScreenMetrics(this);
        screenHeight = metrics.getHeight();
        screenWidth = metrics.getWidth();
        hideAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            // The fade ends with the controller GONE and the video view resized by fitVideoToScreen.
            @Override
            public void onAnimationEnd(Animation animation) {
                if (mediaControllerLayout != null) {
                    mediaControllerLayout.setVisibility(View.GONE);
                }

                fitVideoToScreen();
            }
        });

        // The controller starts visible and fades 2.7 seconds after creation unless it is shown
        // again.
        scheduleControllerHide();
        final ImageButton lockButton = (ImageButton) findViewById(R.id.buttonLockScreen);
        ImageButton imageLock = (ImageButton) findViewById(R.id.image_lock);
        // Locking shows the unlock button and unlocking hides it; setLocked carries the lock state
        // itself.
        imageLock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLocked(true);
                lockButton.setVisibility(View.VISIBLE);
            }
        });

        lockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLocked(false);
                lockButton.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Registers this activity for server-button clicks and prepares the button's fade, which hides
     * it unless the server menu is open. Then starts the first hide timer.
     */
    private void setupServerButton() {
        serverButton.setOnClickListener(this);
        serverAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        serverAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // serverMenu is null when there was no video_link to build it from.
                if (serverMenu == null || !serverMenu.getPopupWindow().isShowing()) {
                    serverButton.setVisibility(View.GONE);
                }
            }
        });

        scheduleServerButtonHide();
    }

    /**
     * Reads video_link and video_title from the intent. A missing link only shows an updating
     * message, and a link with no usable entries shows an error and closes the activity. Otherwise
     * the first server is chosen, packageName is settled and playback starts.
     */
    private void readIntentExtras() {
        Bundle extrasBundle = this.getIntent().getExtras();
        String videoLink = extrasBundle.getString("video_link");
        String videoTitle = extrasBundle.getString("video_title");
        if (videoLink == null) {
            try {
                showMessageDialog(getString(R.string.txt_updating_data), true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            // The title is wrapped in a font tag so HtmlUtils.fromHtml renders it in a highlight
            // color after the watching label.
            String watchingText = getString(R.string.txt_watching) + " <font color=\"#FFD510\">" + videoTitle
                    + "</font>";
            mediaNameView.setText(HtmlUtils.fromHtml(watchingText));
            mediaNameView.setSelected(true);
            parseServerList(videoLink);
            if (serverUrls == null || serverUrls.size() == 0) {
                try {
                    showErrorMessage(getString(R.string.txt_error_channel), true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // finish also stops the player and cancels tasks, none of which has started yet.
                finish();
            } else {
                // serverIndex still holds its initial 1, which matches this first entry.
                videoUrl = serverUrls.get(0);
                AppUpdate appUpdate = AppController.getInstance().getAppUpdate();
                if (appUpdate != null) {
                    packageName = appUpdate.getPackageName();
                } else {
                    packageName = this.getPackageName();
                }

                playCurrentUrl();
            }
        }
    }

    /**
     * Points the VideoView at videoUrl, adding a User-Agent header when a configured key matches
     * the URL's start. With key "abc", the URL "abc123" matches but "xabc" does not, since indexOf
     * must be 0, and only the first match counts. Any exception while setting the source moves to
     * the next server.
     */
    private void setVideoSource() {
        boolean success = true;
        Map<String, String> headers = new HashMap<String, String>();
        try {
            int matched = 0;
            if (userAgents != null) {
                for (int i = 0; i < userAgents.size(); i++) {
                    ChannelEntry entry = userAgents.get(i);
                    if (videoUrl.indexOf(entry.getKey()) == 0) {
                        headers.put("User-Agent", entry.getValue());
                        matched = 1;
                        break;
                    }
                }
            }

            if (matched != 0)
                videoView.setVideoURI(Uri.parse(videoUrl), headers);
            else
                videoView.setVideoURI(Uri.parse(videoUrl));

            videoView.requestFocus();
        } catch (Exception ex) {
            success = false;
            ex.printStackTrace();
        }

        if (!success)
            fallbackToNextServer("");
    }

    /**
     * Starts the first playback: stores the surface holder, sets the source and registers the
     * prepared, completion and error listeners. An empty URL is replaced by "http" and the next
     * server is tried instead. The surface format is set before the source is attached.
     */
    private void startPlayback() {
        if (videoUrl == null || videoUrl.isEmpty()) {
            videoUrl = "http";
            fallbackToNextServer("");
            return;
        }

        // Set before anything can fail, so later resolutions use resetAndPlay even if this attempt
        // falls back.
        playbackStarted = true;
        try {
            surfaceHolder = videoView.getHolder();
            surfaceHolder.setFormat(PixelFormat.RGBX_8888);
            setVideoSource();

            // Registered only here; resetAndPlay relies on these listeners staying on the view for
            // every later source.
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    wrapped = false;
                    // Sizes the view to the stored screen size.
                    applyVideoSize(mediaPlayer);
                    videoView.start();
                    progressBar.setVisibility(View.GONE);
                    mediaPlayer.setDisplay(surfaceHolder);
                    mediaPlayer.setScreenOnWhilePlaying(true);
                    // MediaPlayer reports the duration in milliseconds.
                    totalTimeView.setText("" + formatTime((long) mediaPlayer.getDuration()));
                    seekBar.setProgress(0);
                    seekBar.setMax(100);
                    // Starts the 100 ms progress refresh.
                    startProgressUpdates();

                    // Replaces any info listener on this player with one that hides the spinner
                    // for every event.
                    mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {

                        @Override
                        public boolean onInfo(MediaPlayer mp, int what, int extra) {
                            progressBar.setVisibility(View.GONE);
                            return true;
                        }
                    });

                    // The controller is shown as soon as playback starts, and its fade is
                    // scheduled.
                    mediaControllerLayout.setVisibility(View.VISIBLE);
                    scheduleControllerHide();
                }
            });
        } catch (NoClassDefFoundError ex) {
            // NoClassDefFoundError is an Error, not an Exception, so it needs its own catch. Both
            // catches move to the next server without registering the completion and error
            // listeners.
            ex.printStackTrace();
            fallbackToNextServer("");
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            fallbackToNextServer("");
            return;
        }

        // At the end of a stream the player is paused and the activity stays open.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                try {
                    if (videoView != null) {
                        videoView.pause();
                    }

                    progressBar.setVisibility(View.GONE);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        // Every player error moves to the next server. Returning true marks the error handled, so
        // MediaPlayer does not also call the completion listener.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                try {
                    fallbackToNextServer("");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                return true;
            }
        });
    }

    /**
     * Swaps the source on the existing player, reusing the listeners from startPlayback. It stops
     * the current stream, sets the new source and updates the menu highlight. An empty URL is
     * replaced by "http" and the next server is tried.
     */
    private void resetAndPlay() {
        if (videoView != null) {
            videoView.stopPlayback();
            videoView.clearFocus();
        }

        if (videoUrl == null || videoUrl.isEmpty()) {
            videoUrl = "http";
            fallbackToNextServer("");
        } else {
            setVideoSource();
            // Keeps the highlight on the 1-based serverIndex.
            serverMenu.removeItem(serverIndex - 1);
        }
    }

    /**
     * The view always takes screenWidth by screenHeight; the player's own video size is not read.
     */
    private void applyVideoSize(MediaPlayer player) {
        ViewGroup.LayoutParams viewLayoutParams = videoView.getLayoutParams();
        viewLayoutParams.width = screenWidth;
        viewLayoutParams.height = screenHeight;
        videoView.setLayoutParams(viewLayoutParams);
    }

    /**
     * Buffering start pauses a playing video and shows the spinner with blank rate views.
     * Buffering end restarts playback unless the user paused, hides the ads, and hides the status
     * views. Other events are ignored, and every event returns true.
     */
    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                if (videoView.isPlaying()) {
                    videoView.pause();
                    progressBar.setVisibility(View.VISIBLE);
                    downloadRateView.setText("");
                    loadRateView.setText("");
                    downloadRateView.setVisibility(View.VISIBLE);
                    loadRateView.setVisibility(View.VISIBLE);
                }
                break;

            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                // If restarting after buffering throws, the next server is tried.
                if (!paused) {
                    hideAds(adView, startAppBanner);
                    closeButton.setVisibility(View.GONE);
                    if (!videoView.isPlaying()) {
                        try {
                            videoView.start();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            fallbackToNextServer("");
                        }
                    }
                }

                progressBar.setVisibility(View.GONE);
                downloadRateView.setVisibility(View.GONE);
                loadRateView.setVisibility(View.GONE);
                break;

            default:
                break;
        }

        return true;
    }

    /**
     * Shows the buffered percentage. Below 15 the rate views are shown. From 15 the spinner is
     * hidden and, unless paused, playback is started again, with ads hidden only above 25. For
     * example, 20 restarts playback but leaves the ads up, while 30 also hides them.
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        loadRateView.setText(percent + "%");
        if (percent < 15) {
            downloadRateView.setVisibility(View.VISIBLE);
            loadRateView.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
            if (!paused) {
                if (percent > 25) {
                    hideAds(adView, startAppBanner);
                    closeButton.setVisibility(View.GONE);
                }

                try {
                    videoView.start();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    fallbackToNextServer("");
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Passes through a worker thread back onto the UI thread, so callers on any thread can use it;
     * synchronized only guards the thread start.
     */
    private synchronized void showErrorMessage(final String message, final boolean longDuration) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        showMessageDialog(message, longDuration);
                    }
                });
            }
        }).start();
    }

    /**
     * Anchors the server popup to the server button.
     */
    private void showServerMenu() {
        serverMenu.showAt(serverButton);
    }

    /**
     * Picking a server clears paused, makes serverIndex the 1-based position, stops the current
     * stream and resolves the chosen URL. Dismissing the popup hides the server button.
     */
    private void setupServerMenu() {
        serverMenu.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                serverMenu.dismiss();
                paused = false;
                // Position 0 becomes serverIndex 1, matching the 1-based use in
                // fallbackToNextServer.
                serverIndex = position + 1;
                serverMenu.removeItem(position);
                PopupMenuItem item = null;
                try {
                    item = (PopupMenuItem) parent.getAdapter().getItem(position);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // If the adapter item cannot be read as a PopupMenuItem, a toast is shown and the
                // current stream keeps playing.
                if (item == null) {
                    Toast.makeText(PlayerEntertainmentDefaultActivity.this, getString(R.string.txt_error_channel),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                progressBar.setVisibility(View.VISIBLE);
                videoUrl = item.getUrl();
                if (videoView != null) {
                    videoView.stopPlayback();
                    videoView.clearFocus();
                }

                playCurrentUrl();
            }
        });

        serverMenu.getPopupWindow().setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                serverButton.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Restarts the 2.7-second server-button fade. The previous timer thread is interrupted, so its
     * sleep throws and it never posts. Any running fade is cancelled so the button shows fully
     * again.
     */
    private void scheduleServerButtonHide() {
        if (serverHideThread != null) {
            serverHideThread.interrupt();
        }

        if (serverButton.getAnimation() != null) {
            serverButton.getAnimation().cancel();
            serverButton.clearAnimation();
        }
        serverHideThread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    Thread.sleep(2700);
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            serverButton.startAnimation(serverAnimation);
                        }
                    });
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        });

        serverHideThread.start();
    }

    /**
     * Same timing scheme as scheduleServerButtonHide but for the media controller; each call
     * pushes the fade 2.7 seconds past the latest call.
     */
    private void scheduleControllerHide() {
        if (controllerHideThread != null) {
            controllerHideThread.interrupt();
        }

        if (mediaControllerLayout.getAnimation() != null) {
            mediaControllerLayout.getAnimation().cancel();
            mediaControllerLayout.clearAnimation();
        }

        controllerHideThread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    Thread.sleep(2700);
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            mediaControllerLayout.startAnimation(hideAnimation);
                        }
                    });
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        });

        controllerHideThread.start();
    }

    /**
     * Resolves a channel-group link by POSTing package_name and the text after the group's prefix
     * to the group's URL. Only status 100 with a nonblank body is accepted, and an encoded group's
     * body is cleaned first. Type 1 takes the body as the URL and dispatches it again through
     * playCurrentUrl, so it may itself be a prefixed link. Type 2 reads url, pattern, user_agent
     * and request_method from JSON and scrapes with fetchStreamByPattern. Other types move to the
     * next server.
     */
    private void loadChannelStream(final ChannelGroup group, final String channel) {
        loadTask = new ForegroundAsyncTask<Void, ApiResponse>(false, this) {

            @Override
            protected ApiResponse runInBackground(Void... voids) throws Exception {
                List<RequestParam> params = new ArrayList<RequestParam>();
                params.add(new RequestParam("package_name", packageName));
                params.add(new RequestParam("channel", channel));
                channelClient = new HttpClient();
                return channelClient.request(group.getApiUrl(), "POST", params);
            }

            @Override
            protected void onResult(ApiResponse result) {
                if (result.getCode() != 100) {
                    fallbackToNextServer("");
                    return;
                }
                String response = result.getData();
                if (response == null || response.trim().isEmpty()) {
                    fallbackToNextServer("");
                    return;
                }

                if (group.isEncoded()) {
                    response = AppUtils.cleanText(response);
                }

                if (group.getType() == 1) {
                    try {
                        videoUrl = response;
                        playCurrentUrl();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        fallbackToNextServer("");
                    }
                } else if (group.getType() == 2) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String url = JsonDataParser.getString(jsonObject, "url");
                        String pattern = JsonDataParser.getString(jsonObject, "pattern");
                        String userAgent = JsonDataParser.getString(jsonObject, "user_agent");
                        String requestMethod = JsonDataParser.getString(jsonObject, "request_method");
                        fetchStreamByPattern(url, pattern, userAgent, requestMethod);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                        fallbackToNextServer("");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        fallbackToNextServer("");
                    }
                } else {
                    fallbackToNextServer("");
                }
            }
        };

        // executeOnExecutor exists from Honeycomb on, where the pool executor is chosen
        // explicitly; earlier platforms only have execute().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            loadTask.execute();
        }
    }

    /**
     * Fetches url with the given method and User-Agent and takes group 1 of the first pattern
     * match as the stream. For example, pattern file=(\S+) over "file=a.m3u8 x" gives "a.m3u8". No
     * match moves to the next server. Reusing loadTask lets cancelTasks stop this fetch as well.
     */
    private void fetchStreamByPattern(final String url, final String pattern, final String userAgent,
                                      final String requestMethod) {
        loadTask = new ForegroundAsyncTask<Void, ApiResponse>(false, this) {

            @Override
            protected ApiResponse runInBackground(Void... voids) throws Exception {
                patternClient = new HttpClient();
                return patternClient.requestWithUserAgent(url, requestMethod, null, userAgent);
            }

            @Override
            protected void onResult(ApiResponse result) {
                if (result.getCode() != 100) {
                    fallbackToNextServer("");
                    return;
                }
                String response = result.getData();
                if (response == null || response.trim().isEmpty()) {
                    fallbackToNextServer("");
                    return;
                }

                Matcher matcher = Pattern.compile(pattern).matcher(response);
                if (matcher.find()) {
                    videoUrl = matcher.group(1);
                    // The first resolution starts playback; later ones swap the source on the
                    // existing player.
                    if (playbackStarted) {
                        resetAndPlay();
                    } else {
                        startPlayback();
                    }
                } else {
                    fallbackToNextServer("");
                    return;
                }
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            loadTask.execute();
        }
    }

    /**
     * Resolves a vhtv1= id. The base address comes from passing a fixed encoded string to
     * decodeUrl, the id is appended, and the page is fetched with the vhtv1 config's User-Agent.
     * With a configured pattern, group 1 of the first match is the stream. Without one, the text
     * between the first " src='" and the next quote is used, so "<a src='v.m3u8'>" gives "v.m3u8".
     * A missing src or a failed match moves to the next server.
     */
    private void fetchVhtv1(final String vhtv) {
        // Read once before the task starts; both the background request and onResult use this same
        // object.
        final Vhtv1Config vhtv1Config = AppController.getInstance().getVhtv1Config();
        fetchTask = new ForegroundAsyncTask<Void, ApiResponse>(false, this) {

            @Override
            protected ApiResponse runInBackground(Void... voids) throws Exception {
                String url = AppController.getInstance().decodeUrl(
                        "oRHdwVyMBViMGViMGd3d35Ca0Z3buxWauVmLj9WbuYnblIjRoRndf12bulGdvJnLwhGc")
                        + vhtv;

                fetchClient = new HttpClient();
                return fetchClient.requestWithUserAgent(url, "GET", null, vhtv1Config.getUserAgent());
            }

            @Override
            protected void onResult(ApiResponse result) {
                if (result.getCode() != 100) {
                    fallbackToNextServer("");
                    return;
                }

                String response = result.getData();
                if (response == null || response.trim().isEmpty()) {
                    fallbackToNextServer("");
                    return;
                }

                try {
                    videoUrl = response;

                    if (vhtv1Config.getPattern() != null && !vhtv1Config.getPattern().isEmpty()) {
                        Matcher matcher = Pattern.compile(vhtv1Config.getPattern()).matcher(videoUrl);
                        if (matcher.find()) {
                            videoUrl = matcher.group(1);
                        } else {
                            fallbackToNextServer("");
                            return;
                        }
                    } else {
                        videoUrl = videoUrl.split(" src='")[1].split("'")[0];
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    fallbackToNextServer("");
                    return;
                }

                if (playbackStarted) {
                    resetAndPlay();
                } else {
                    startPlayback();
                }
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            fetchTask.execute();
        }
    }

    /**
     * Looks up a vhtv2= key among the category items, ignoring case, and plays its URL. The result
     * is never null: a missing list, no match, or a URL shorter than 5 characters after trimming
     * yields "http", which is still handed to playback.
     */
    private void fetchVhtv2(final String vhtv2) {
        lookupTask = new ForegroundAsyncTask<Void, String>(false, this) {

            @Override
            protected String runInBackground(Void... voids) throws Exception {
                String streamUrl = "http";
                ArrayList<Vhtv2Channel> vhtvList = AppController.getInstance().getVhtv2Channels();
                if (vhtvList != null) {
                    Vhtv2Channel vhtv = null;
                    for (int i = 0; i < vhtvList.size(); i++) {
                        vhtv = vhtvList.get(i);
                        if (vhtv.getKey().equalsIgnoreCase(vhtv2)) {
                            streamUrl = vhtv.getUrl();
                            break;
                        }
                    }
                }

                if (streamUrl == null || streamUrl.trim().length() < 5) {
                    streamUrl = "http";
                }

                return streamUrl;
            }

            @Override
            protected void onResult(String result) {
                videoUrl = result;
                if (playbackStarted) {
                    resetAndPlay();
                } else {
                    startPlayback();
                }
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            lookupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            lookupTask.execute();
        }
    }

    /**
     * Resolves a talktv= id by formatting it into the configured talktv URL and reading streamPath
     * from the JSON reply. An empty id, no configured URL or a reply that is not JSON moves to the
     * next server.
     */
    private void fetchTalktv(final String tvId) {
        final String talktvUrl = AppController.getInstance().getPreferences().getLinkTalktv();
        if (tvId.isEmpty() || talktvUrl == null || talktvUrl.isEmpty()) {
            fallbackToNextServer("");
            return;
        }

        streamTask = new ForegroundAsyncTask<Void, ApiResponse>(false, this) {

            @Override
            protected ApiResponse runInBackground(Void... voids) throws Exception {
                // talktvUrl is used as a format string with tvId as its only argument.
                String url = String.format(Locale.ENGLISH, talktvUrl, tvId);
                streamClient = new HttpClient();
                return streamClient.requestWithUserAgent(url, "GET", null, null);
            }

            @Override
            protected void onResult(ApiResponse result) {
                if (result.getCode() != 100) {
                    fallbackToNextServer("");
                    return;
                }

                String response = result.getData();
                if (response == null || response.isEmpty()) {
                    fallbackToNextServer("");
                    return;
                }

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    videoUrl = JsonDataParser.getString(jsonObject, "streamPath");
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    fallbackToNextServer("");
                    return;
                }

                if (playbackStarted) {
                    resetAndPlay();
                } else {
                    startPlayback();
                }
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            streamTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            streamTask.execute();
        }
    }

    /**
     * Resolves a tv101= id. The base address comes from decodeUrl of a fixed encoded string with
     * the id appended, and every non-null VOD item is POSTed as a form field. A status-100
     * nonempty body is played as the URL unchanged.
     */
    private void fetchTv101(final String tv101) {
        if (tv101 == null || tv101.isEmpty()) {
            fallbackToNextServer("");
            return;
        }

        apiTask = new ForegroundAsyncTask<Void, ApiResponse>(false, this) {

            @Override
            protected ApiResponse runInBackground(Void... voids) throws Exception {
                String url = AppController.getInstance().decodeUrl(
                        "==Aa0RHclMTQlIjRlIjRhBHcuEDMxYnbuM2btViMG92alIjR") + tv101;
                apiClient = new HttpClient();

                List<RequestParam> params = new ArrayList<RequestParam>();
                ArrayList<ChannelEntry> tv101Params = AppController.getInstance().getTv101Params();

                if (tv101Params != null) {
                    for (int i = 0; i < tv101Params.size(); i++) {
                        ChannelEntry entry = tv101Params.get(i);
                        if (entry != null) {
                            // Concatenating with "" turns a null key or value into the text null
                            // instead of failing.
                            params.add(new RequestParam("" + entry.getKey(), "" + entry.getValue()));
                        }
                    }
                }

                return apiClient.request(url, "POST", params);
            }

            @Override
            protected void onResult(ApiResponse result) {
                if (result.getCode() != 100) {
                    fallbackToNextServer("");
                    return;
                }

                String response = result.getData();
                if (response == null || response.isEmpty()) {
                    fallbackToNextServer("");
                    return;
                }

                videoUrl = response;
                if (playbackStarted) {
                    resetAndPlay();
                } else {
                    startPlayback();
                }
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            apiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            apiTask.execute();
        }
    }

    /**
     * Resolves a tv24= value, which is itself the page URL. If the shared cookie manager already
     * holds cookies, the login is skipped. Otherwise the session config's login parameters are
     * POSTed with its User-Agent, and the page is fetched only when the JSON reply has success
     * true. A missing value or login URL moves to the next server.
     */
    private void fetchTv24(final String tv24) {
        if (tv24 == null || tv24.isEmpty()) {
            fallbackToNextServer("");
            return;
        }

        final LinkTv24Config config = AppController.getInstance().getTv24Config();
        if (config == null || config.getLoginUrl() == null || config.getLoginUrl().isEmpty()) {
            fallbackToNextServer("");
            return;
        }

        CookieManager cookieManager = AppController.getInstance().getCookieManager();
        if (cookieManager != null && cookieManager.getCookieStore().getCookies().size() > 0) {
            fetchPatternUrl(tv24);
        } else {
            // Uses postTask; after a successful login, fetchPatternUrl replaces it with its own
            // task.
            postTask = new ForegroundAsyncTask<Void, ApiResponse>(false, this) {

                @Override
                protected ApiResponse runInBackground(Void... voids) throws Exception {
                    List<RequestParam> params = new ArrayList<RequestParam>();
                    ArrayList<ChannelEntry> entries = config.getLoginParams();

                    if (entries != null) {
                        for (int i = 0; i < entries.size(); i++) {
                            ChannelEntry entry = entries.get(i);
                            params.add(new RequestParam("" + entry.getKey(), "" + entry.getValue()));
                        }
                    }

                    cookieClient = new CookieHttpClient();
                    return cookieClient.requestWithCookies(config.getLoginUrl(), "POST", params,
                            config.getUserAgent());
                }

                @Override
                protected void onResult(ApiResponse result) {
                    if (result.getCode() != 100) {
                        fallbackToNextServer("");
                        return;
                    }

                    String response = result.getData();
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        boolean success = JsonDataParser.getBoolean(jsonObject, "success");
                        if (success) {
                            fetchPatternUrl(tv24);
                        } else {
                            fallbackToNextServer("");
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                        fallbackToNextServer("");
                    }
                }
            };

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                postTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                postTask.execute();
            }
        }
    }

    /**
     * GETs the tv24 page with the stored cookies and the session User-Agent and takes group 1 of
     * the first config pattern match. The result is rejected when it is null, empty or contains
     * the config's excluded text. With no match, streamUrl stays "http" and goes through the same
     * check.
     */
    private void fetchPatternUrl(final String tv24) {
        final LinkTv24Config config = AppController.getInstance().getTv24Config();
        postTask = new ForegroundAsyncTask<Void, ApiResponse>(false, this) {

            @Override
            protected ApiResponse runInBackground(Void... voids) throws Exception {
                cookieClient = new CookieHttpClient();
                return cookieClient.requestWithCookies(tv24, "GET", null, config.getUserAgent());
            }

            @Override
            protected void onResult(ApiResponse result) {
                if (result.getCode() != 100) {
                    fallbackToNextServer("");
                    return;
                }

                try {
                    String response = result.getData();
                    String streamUrl = "http";
                    Matcher matcher = Pattern.compile(config.getPattern()).matcher(response);
                    if (matcher.find()) {
                        streamUrl = matcher.group(1);
                    }

                    if (streamUrl == null || streamUrl.isEmpty() || streamUrl.contains(config.getExcludedText())) {
                        fallbackToNextServer("");
                        return;
                    }

                    videoUrl = streamUrl;
                    if (playbackStarted) {
                        resetAndPlay();
                    } else {
                        startPlayback();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    fallbackToNextServer("");
                }
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            postTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            postTask.execute();
        }
    }

    /**
     * Hands the fptplay= id to a FptPlayClient that is created once and reused. A nonempty result is
     * played; anything else, or a network failure, moves to the next server. cancelTasks cancels
     * this loader.
     */
    private void fetchFptplay(String fptplay) {
        if (fptplay == null || fptplay.isEmpty()) {
            fallbackToNextServer("");
            return;
        }

        if (fptplayLoader == null) {
            fptplayLoader = new FptPlayClient(this);
        }

        fptplayLoader.load(2, fptplay, new RequestCallback() {

            @Override
            public void onRequestResult(boolean success, String result) {
                if (success && result != null && !result.isEmpty()) {
                    videoUrl = result;
                    if (playbackStarted) {
                        resetAndPlay();
                    } else {
                        startPlayback();
                    }
                } else {
                    fallbackToNextServer("");
                }
            }

            @Override
            public void onRequestFailed(Request request, IOException ex) {
                fallbackToNextServer("");
            }
        });
    }

    /**
     * Same flow as fetchFptplay, using a reused FptPlay2Client; cancelTasks calls its cancel.
     */
    private void fetchFptplay2(String fptplay2) {
        if (fptplay2 == null || fptplay2.isEmpty()) {
            fallbackToNextServer("");
            return;
        }

        if (fptplay2Loader == null) {
            fptplay2Loader = new FptPlay2Client(this);
        }

        fptplay2Loader.requestStream(2, fptplay2, new RequestCallback() {

            @Override
            public void onRequestResult(boolean success, String result) {
                if (success && result != null && !result.isEmpty()) {
                    videoUrl = result;
                    if (playbackStarted) {
                        resetAndPlay();
                    } else {
                        startPlayback();
                    }
                } else {
                    fallbackToNextServer("");
                }
            }

            @Override
            public void onRequestFailed(Request request, IOException ex) {
                fallbackToNextServer("");
            }
        });
    }

    /**
     * Resolves a vmt= id with a new VietmobiClient each time. The first call in the activity's
     * life goes through checkCountry and later ones through fetchChannel. Both treat onNotFound as a
     * failure and move to the next server.
     */
    private void fetchVmt(final String vmt) {
        if (vmt == null || vmt.isEmpty()) {
            fallbackToNextServer("");
            return;
        }

        final VietmobiClient vmtClient = new VietmobiClient(this);
        if (vmtStarted) {
            vmtClient.fetchChannel(vmt, new ResultListener() {

                @Override
                public void onResult(boolean success, String result) {
                    if (success && result != null && !result.isEmpty()) {
                        videoUrl = result;
                        if (playbackStarted) {
                            resetAndPlay();
                        } else {
                            startPlayback();
                        }
                    } else {
                        fallbackToNextServer("");
                    }
                }

                @Override
                public void onNotFound() {
                    fallbackToNextServer("");
                }
            });
        } else {
            // Set before the request starts, so even a failed first attempt switches later calls
            // to fetchChannel.
            vmtStarted = true;
            vmtClient.checkCountry(vmt, new ResultListener() {

                @Override
                public void onResult(boolean success, String result) {
                    if (success && result != null && !result.isEmpty()) {
                        videoUrl = result;
                        if (playbackStarted) {
                            resetAndPlay();
                        } else {
                            startPlayback();
                        }
                    } else {
                        fallbackToNextServer("");
                    }
                }

                @Override
                public void onNotFound() {
                    fallbackToNextServer("");
                }
            });
        }
    }

    /**
     * Dispatches the current videoUrl after stopping all outstanding requests. A URL matching a
     * configured channel group wins. Otherwise a prefix at position 0 picks a resolver, and
     * anything else goes through rewriteStreamUrl and plays directly. split treats the prefix as a
     * regular expression and keeps the text up to any repeat of it, so "talktv= 42 " gives "42". A
     * bare "tv101=" splits to one element, so [1] throws and the catch moves to the next server.
     */
    private void playCurrentUrl() {
        try {
            cancelTasks();
            ChannelGroup group = AppController.getInstance().findChannelGroup(videoUrl);
            if (group != null) {
                loadChannelStream(group, videoUrl.split(group.getPrefix())[1]);
            } else {
                if (videoUrl.indexOf("vhtv1=") == 0) {
                    // Unlike the other prefixes, the vhtv1= value is passed on without trimming.
                    fetchVhtv1(videoUrl.split("vhtv1=")[1]);
                } else if (videoUrl.indexOf("vhtv2=") == 0) {
                    fetchVhtv2(videoUrl.split("vhtv2=")[1].trim());
                } else if (videoUrl.indexOf("talktv=") == 0) {
                    fetchTalktv(videoUrl.split("talktv=")[1].trim());
                } else if (videoUrl.indexOf("tv101=") == 0) {
                    fetchTv101(videoUrl.split("tv101=")[1].trim());
                } else if (videoUrl.indexOf("tv24=") == 0) {
                    fetchTv24(videoUrl.split("tv24=")[1].trim());
                } else if (videoUrl.indexOf("fptplay=") == 0) {
                    fetchFptplay(videoUrl.split("fptplay=")[1].trim());
                } else if (videoUrl.indexOf("fptplay2=") == 0) {
                    fetchFptplay2(videoUrl.split("fptplay2=")[1].trim());
                } else if (videoUrl.indexOf("vmt=") == 0) {
                    fetchVmt(videoUrl.split("vmt=")[1].trim());
                } else {
                    videoUrl = rewriteStreamUrl(videoUrl, 2);
                    if (playbackStarted) {
                        resetAndPlay();
                    } else {
                        startPlayback();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            fallbackToNextServer("");
        }
    }

    /**
     * Refreshes the time labels and seek bar every 100 ms by reposting itself on progressHandler.
     * It stops only when removeCallbacks is called, which the seek bar does during a drag and
     * finish does on close.
     * calcProgressPercent maps the position onto the bar, whose max onPrepared sets to 100. A zero
     * duration keeps the bar at 0.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // get the current position
            long totalDuration = videoView.getDuration();
            long currentPosition = videoView.getCurrentPosition();

            totalTimeView.setText("" + formatTime(totalDuration));
            currentTimeView.setText("" + formatTime(currentPosition));

            // set the progress of seekbar
            if (totalDuration == 0) {
                seekBar.setProgress(0);
            } else {
                int progress = calcProgressPercent(currentPosition, totalDuration);
                seekBar.setProgress(progress);
            }

            progressHandler.postDelayed(this, 100L);
        }
    };

    /**
     * Starts the progressUpdater loop after 100 ms; it is called once the player is prepared and
     * after each seek.
     */
    public void startProgressUpdates() {
        progressHandler.postDelayed(progressUpdater, 100L);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.textview_server:
                showServerMenu();
                break;

            default:
                break;
        }
    }

    /**
     * Back closes the player, Enter and D-pad center show the controller, and the media play/pause
     * key also toggles playback. Menu opens the server popup when it exists and is closed; with no
     * popup or an open one, Menu goes to the superclass like any other key.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean consumed = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                break;

            case KeyEvent.KEYCODE_MENU:
                if (serverMenu != null && !serverMenu.getPopupWindow().isShowing()) {
                    serverMenu.showAt(serverButton);
                } else {
                    consumed = super.onKeyUp(keyCode, event);
                }
                break;

            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                mediaControllerLayout.setVisibility(View.VISIBLE);
                scheduleControllerHide();
                break;

            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                mediaControllerLayout.setVisibility(View.VISIBLE);
                scheduleControllerHide();
                togglePlayPause();
                break;

            default:
                consumed = super.onKeyUp(keyCode, event);
                break;
        }

        return consumed;
    }

    /**
     * Stops each outstanding task, disconnecting its client before cancel(true). Called before
     * every new resolution in playCurrentUrl and from finish. loadTask may belong to
     * loadChannelStream (channelClient) or fetchStreamByPattern (patternClient), so both clients
     * are disconnected.
     */
    private void cancelTasks() {
        if (loadTask != null && !loadTask.isCancelled()) {
            if (patternClient != null) {
                patternClient.disconnect();
            }
            if (channelClient != null) {
                channelClient.disconnect();
            }

            loadTask.cancel(true);
        }

        if (fetchTask != null && !fetchTask.isCancelled()) {
            if (fetchClient != null) {
                fetchClient.disconnect();
            }
            fetchTask.cancel(true);
        }

        if (lookupTask != null && !lookupTask.isCancelled()) {
            lookupTask.cancel(true);
        }

        if (streamTask != null && !streamTask.isCancelled()) {
            if (streamClient != null) {
                streamClient.disconnect();
            }
            streamTask.cancel(true);
        }

        if (apiTask != null && !apiTask.isCancelled()) {
            if (apiClient != null) {
                apiClient.disconnect();
            }
            apiTask.cancel(true);
        }

        if (postTask != null && !postTask.isCancelled()) {
            if (cookieClient != null) {
                cookieClient.disconnect();
            }
            postTask.cancel(true);
        }

        if (fptplayLoader != null) {
            fptplayLoader.cancel();
        }

        if (fptplay2Loader != null) {
            fptplay2Loader.cancel();
        }
    }

    /**
     * Stops playback, the progress refresh and pending requests before closing; errors are only
     * logged so super.finish always runs.
     */
    @Override
    public void finish() {
        try {
            if (videoView != null) {
                videoView.stopPlayback();
                videoView.clearFocus();
            }

            progressHandler.removeCallbacks(progressUpdater);
            cancelTasks();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        super.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the player, and the superclass still sees every item.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * When isLocked returns true the touch is left unhandled and the controls are not toggled;
     * otherwise a finger lift toggles them.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isLocked()) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                toggleControls();
                break;

            default:
                break;
        }

        return super.onTouchEvent(event);
    }

    /**
     * A tap either reveals the controller with the server button and restarts both fade timers, or
     * hides the controller and resizes the video. In the hiding case the server button is also
     * hidden unless its menu is open. Before that, when paused with the controller hidden, or when
     * the controller shows without the server button, the server button is flipped. Example:
     * paused with everything hidden, the flip shows the button, then the controller appears and
     * both timers start.
     */
    private void toggleControls() {
        if (mediaControllerLayout == null) {
            return;
        }

        boolean controlVisible = (mediaControllerLayout.getVisibility() == View.VISIBLE);
        if ((!controlVisible && !videoView.isPlaying())
                || (controlVisible && serverButton.getVisibility() != View.VISIBLE)) {
            // toggle the server button while paused or while the controls are shown without it
            if (serverButton.getVisibility() != View.VISIBLE) {
                serverButton.setVisibility(View.VISIBLE);
                scheduleServerButtonHide();
            } else {
                serverButton.setVisibility(View.GONE);
            }
        }

        if (controlVisible) {
            mediaControllerLayout.setVisibility(View.GONE);
            fitVideoToScreen();
            if (serverMenu != null && !serverMenu.getPopupWindow().isShowing()) {
                serverButton.setVisibility(View.GONE);
            }
        } else {
            mediaControllerLayout.setVisibility(View.VISIBLE);
            serverButton.setVisibility(View.VISIBLE);
            scheduleServerButtonHide();
            scheduleControllerHide();
        }
    }
}
