/*
 * Plays a live TV channel in a Vitamio VideoView. It takes the channel from the intent extras,
 * splits its comma-separated links into a numbered server list, and turns each entry into a
 * playable stream address. loadCurrentLink is the hub: it matches currentUrl against configured
 * link prefixes and fixed tags such as "vhtv1=", "tv101=" or "sctv=", then starts the matching
 * chain of background requests. Each chain ends by writing currentUrl and calling startVideoPlayer
 * the first time or reloadVideo after that, while any failure or player error calls
 * playNextServer. cancelPendingTasks runs before every new resolution so only one chain writes the
 * shared state (currentUrl, serverIndex, playbackStarted, userPaused).
 */
package com.ralbevan.vn.activity;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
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
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.ralbevan.vn.R;
import com.ralbevan.vn.adapter.ChannelAdapter;
import com.ralbevan.vn.application.AppController;
import com.ralbevan.vn.callback.ChannelSelectListener;
import com.ralbevan.vn.callback.JsonResponseListener;
import com.ralbevan.vn.callback.RequestCallback;
import com.ralbevan.vn.callback.ResultListener;
import com.ralbevan.vn.model.AppUpdate;
import com.ralbevan.vn.model.Channel;
import com.ralbevan.vn.model.ChannelEntry;
import com.ralbevan.vn.model.ChannelGroup;
import com.ralbevan.vn.model.ChannelInfo;
import com.ralbevan.vn.model.HplusLinks;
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
import com.ralbevan.vn.service.HttpConnector;
import com.ralbevan.vn.service.RequestParam;
import com.ralbevan.vn.service.VietmobiClient;
import com.ralbevan.vn.service.network.ChannelApi;
import com.ralbevan.vn.util.AppUtils;
import com.ralbevan.vn.util.ChannelPopupMenu;
import com.ralbevan.vn.util.JsonDataParser;
import com.ralbevan.vn.util.MenuPopup;
import com.ralbevan.vn.util.ScreenMetrics;
import com.google.android.gms.ads.AdView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.squareup.okhttp.Request;
import com.startapp.android.publish.banner.Banner;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.Vitamio;
import io.vov.vitamio.utils.OnLockScreenListener;
import io.vov.vitamio.utils.OnPlayPauseListener;
import io.vov.vitamio.utils.OnZoomStretchListener;
import io.vov.vitamio.widget.MediaController;
import io.vov.vitamio.widget.VideoView;

import java.io.IOException;
import java.net.CookieManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles its own player callbacks (info, buffering, completion, error) and the clicks on the
 * server and menu labels. Around playback it manages the sliding channel menu, the server popup,
 * screen lock, zoom, labels that hide by themselves, and ad visibility.
 */
@SuppressLint("NewApi")
public class PlayerActivity extends BasePlayerActivity implements View.OnClickListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {

    /**
     * Handles to the background steps of the resolution chains, which cancelPendingTasks uses to
     * stop an earlier chain. loadPlayerLink, loadPatternLink, loadSiteStream and loadHplusStream
     * all reassign channelLinkTask, so only the latest step of those chains is tracked.
     */
    private ForegroundAsyncTask<Void, ApiResponse> channelLinkTask, vhtv1Task, talkTvTask, tv101ApiTask;
    private ForegroundAsyncTask<Void, String> vhtv2Task;
    private ForegroundAsyncTask<Void, ApiResponse> cookieLinkTask, pageLinkTask;
    private HttpClient postService;
    /**
     * Connection objects are created inside the background steps and kept here so
     * cancelPendingTasks can disconnect them before cancelling the matching task.
     */
    private HttpClient streamService, vhtv1Service, talkTvService, tv101ApiService;
    private CookieHttpClient cookieService;
    private HttpConnector pageService;
    /**
     * Playable entries parsed from the current channel's links, in link order; serverIndex counts
     * into this list starting from 1.
     */
    private ArrayList<String> serverUrls;
    private VideoView videoView;
    private MediaController mediaController;
    /**
     * videoLayoutMode cycles 1, 0, 2 through the zoom button, and only mode 1 lets fitVideoToScreen
     * resize the view. serverIndex is one-based: server n is stored at index n-1, and 0 appears
     * only while playNextServer wraps around. A categoryType of 3 makes fetchChannels use a
     * different list source.
     */
    private int categoryType = 0, videoLayoutMode = 1, serverIndex = 1;
    private int screenWidth, screenHeight;
    private ProgressBar loadingBar;
    private TextView downloadRateView, loadRateView, serverNameView;
    private MenuPopup serverListDialog = null;
    private SurfaceHolder surfaceHolder;
    /**
     * playbackStarted chooses between startVideoPlayer, which wires the listeners once, and
     * reloadVideo, which only swaps the source. userPaused stops the buffering callbacks from
     * restarting a video the user paused.
     */
    private boolean playbackStarted = false, userPaused = false;
    /**
     * Set when playNextServer wraps to the first server, cleared when a stream is prepared: a
     * second wrap means every server failed, and the servers are not tried again.
     */
    private boolean wrapped = false;
    private String currentUrl, packageName;
    /**
     * Pairs of URL prefix and User-Agent value; setVideoSource applies the first pair whose key
     * begins currentUrl.
     */
    private ArrayList<ChannelEntry> userAgents;
    private TextView openMenuView;
    private SlidingMenu slidingMenu;
    private ListView channelListView;
    private ArrayList<Channel> channels;
    /**
     * Time of the previous touch-up, used by openMenuOnDoubleTap to detect two taps within 200
     * ms.
     */
    private long lastTapTime;
    private Animation fadeOutAnimation;
    /**
     * Sleeping thread that fades the labels after 2700 ms. restartHideTimer interrupts the old
     * thread, so only the newest timer fires.
     */
    private Thread hideThread;
    private Channel currentChannel;
    /**
     * Cached navigation bar size in pixels; 0 means it has not been looked up yet.
     */
    private int navigationBarHeight = 0;
    /**
     * Buffer percentage above which onBufferingUpdate hides the ads during playback.
     */
    private int bufferThreshold = 25;
    /**
     * True for premium users: the ads then stay hidden and the close button never shows.
     */
    private boolean adsHidden;
    private ImageView closeButton;
    private FptPlayClient fptPlayService;
    private FptPlay2Client fptPlay2Service;
    /**
     * Set by the first vmt= resolution, so later ones skip checkCountry and go straight to
     * fetchChannel.
     */
    private boolean vmtStarted;
    private AdView adView;
    private Banner startAppBanner;

    /**
     * The order of the setup calls matters. initViews must set the views and the screen size
     * before the size correction, the sliding menu width and the label setup read them.
     * readIntentExtras must set currentChannel and categoryType before setupSlidingMenu loads the
     * channel list, and it also starts resolving the first server.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // If Vitamio is not ready, the method returns before any layout is inflated.
            if (!Vitamio.isInitialized(getApplicationContext())) {
                return;
            }
        } catch (ExceptionInInitializerError e) {
            e.printStackTrace();
            showMessageDialog(getString(R.string.txt_msg_error_not_init_vitamio), true);
            return;
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
            showMessageDialog(getString(R.string.txt_msg_error_not_init_vitamio), false);
            return;
        } catch (Exception e) {
            e.printStackTrace();
            showMessageDialog(getString(R.string.txt_msg_error_occurred), true);
            return;
        }
        setContentView(R.layout.activity_player);
        // With no network only a message is shown; no views, listeners or playback are set up.
        if (!AppController.getInstance().isNetworkAvailable()) {
            showMessageOnUi(getString(R.string.network_error), true);
        } else {
            adView = (AdView) findViewById(R.id.adView);
            startAppBanner = (Banner) findViewById(R.id.startAppBanner);
            closeButton = (ImageView) findViewById(R.id.button_close);
            User user = AppController.getInstance().getLoggedInUser();
            // A missing user counts as non-premium, so the ads are loaded.
            if (user != null) {
                adsHidden = user.isVip();
            }
            if (!adsHidden) {
                loadBanners();
                closeButton.setVisibility(View.VISIBLE);
            } else {
                hideAds(adView, startAppBanner);
                closeButton.setVisibility(View.GONE);
            }
            // Read once here; setVideoSource consults this list for every stream it loads.
            userAgents = AppController.getInstance().getPlayUserAgents();
            trackScreen();
            initViews();
            addNavigationBarSize();
            setupMenuButtons();
            readIntentExtras();
            setupMediaControllerListeners();
            setupSlidingMenu();
            TextView info = (TextView) findViewById(R.id.textDeviceInfo);
            registerInfoReceiver(info);
            showChannelLogo(currentChannel, null, 0);
        }

    }

    /**
     * Adds the navigation bar size to the stored screen size so later full-screen layouts cover
     * that area: to screenHeight on tablets and to screenWidth on phones. The system dimen name
     * depends on the device type and orientation; for example, a phone in landscape reads
     * "navigation_bar_width".
     */
    private void addNavigationBarSize() {
        if (hasNavigationBar()) {
            hideSystemBars();
            // The resource lookup runs only while the cached value is 0; later calls reuse it.
            if (navigationBarHeight == 0) {
                int resourceId = 0;
                int orientation = this.getResources().getConfiguration().orientation;
                Resources resources = this.getResources();
                if(AppController.getInstance().isTablet(this)){
                    resourceId = resources.getIdentifier(orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_height_landscape", "dimen", "android");
                }
                else {
                    resourceId = resources.getIdentifier(orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_width", "dimen", "android");
                }
                // getIdentifier returns 0 when the name does not exist, which leaves the size at
                // 0.
                if (resourceId > 0) {
                    navigationBarHeight = getResources().getDimensionPixelSize(resourceId);
                }
            }
            if(AppController.getInstance().isTablet(this)) {
                screenHeight += navigationBarHeight;
            }
            else {
                screenWidth += navigationBarHeight;
            }
        }
    }

    /**
     * Forces the video view to the stored screen size, but only when a navigation bar exists and
     * the zoom mode is 1. It runs when the controller hides, after the video is prepared, and on
     * the menu key.
     */
    private void fitVideoToScreen() {
        if (hasNavigationBar()) {
            if (videoView != null) {
                hideSystemBars();
                if (videoLayoutMode == 1) {
                    ViewGroup.LayoutParams lp = videoView.getLayoutParams();
                    lp.width = screenWidth;
                    lp.height = screenHeight;
                    videoView.setLayoutParams(lp);
                }
            }
        }
    }

    /**
     * Switches to currentChannel by rebuilding the server list from its links and resolving the
     * first server. playbackStarted is set first so the resolved stream goes through reloadVideo
     * on the existing player. If no usable link remains, it shows an error and closes the
     * activity.
     */
    private void loadCurrentChannel() {
        playbackStarted = true;
        parseServerList(currentChannel.getLink());
        if (serverUrls == null || serverUrls.size() == 0) {
            try {
                showMessageOnUi(getString(R.string.txt_error_channel), true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            finish();
        } else {
            currentUrl = serverUrls.get(0);
            loadCurrentLink();
        }
    }

    /**
     * Builds the left sliding menu that lists the channels of the category, and wires its open,
     * close and item-click behaviour.
     */
    private void setupSlidingMenu() {
        // configure the SlidingMenu
        slidingMenu = new SlidingMenu(this);
        slidingMenu.setMode(SlidingMenu.LEFT);
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
        slidingMenu.setShadowDrawable(R.drawable.shadow_left);
        slidingMenu.setBehindOffsetRes(R.dimen.sliding_offset);
        // The menu is two thirds of the screen width on phones and half on tablets; for example,
        // 1920 px gives 1280 or 960.
        int screenSize = screenWidth * 2/3;
        if(AppController.getInstance().isTablet(this)){
            screenSize = screenWidth/2;
        }
        slidingMenu.setBehindWidth(screenSize);
        slidingMenu.setFadeDegree(0.35f);
        slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
        slidingMenu.setMenu(R.layout.layout_media_player_sliding_menu);
        channelListView = (ListView)slidingMenu.findViewById(R.id.listview_content);

        // fast scroll stays off on Honeycomb
        int sdkVersion = AppController.getInstance().getSdkVersion();
        if(sdkVersion == Build.VERSION_CODES.HONEYCOMB || sdkVersion == Build.VERSION_CODES.HONEYCOMB_MR1 || sdkVersion == Build.VERSION_CODES.HONEYCOMB_MR2) {
            channelListView.setFastScrollEnabled(false);
        }
        else {
            channelListView.setFastScrollEnabled(true);
        }

        // While the menu is open the controller is hidden and the label offers to close the menu.
        // On close the label hides unless the controller is showing, and the fade timer restarts.
        slidingMenu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {

            @Override
            public void onOpened() {
                openMenuView.setText(getString(R.string.txt_close_menu));
                openMenuView.setVisibility(View.VISIBLE);
                mediaController.hide();
            }
        });

        slidingMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {

            @Override
            public void onClosed() {
                openMenuView.setText(getString(R.string.txt_open_menu));
                if (!mediaController.isShowing()) {
                    openMenuView.setVisibility(View.GONE);
                }
                restartHideTimer();
            }
        });

        loadChannelList();

        channelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Channel channel = channels.get(position);
                // A channel without links raises an alert and playback stays on the current
                // channel.
                if(channel == null || channel.getLink() == null || channel.getLink().isEmpty()) {
                    showInfoDialog(getString(R.string.notification), getString(R.string.txt_updating_data));
                }
                else {
                    if (slidingMenu != null && slidingMenu.isMenuShowing())
                        slidingMenu.toggle();

                    loadingBar.setVisibility(View.VISIBLE);
                    // serverIndex goes back to 1 before loadCurrentChannel, so the rebuilt popup
                    // and playNextServer start from the new channel's first server. userPaused is
                    // cleared so the buffering callbacks may start the new stream.
                    serverIndex = 1;
                    currentChannel = channel;
                    userPaused = false;
                    loadCurrentChannel();
                    showChannelLogo(currentChannel, null, 0);
                }
            }
        });
    }

    /**
     * Fetches the channel list off the UI thread and installs the adapter on it. A null result
     * becomes an empty list, so the adapter and the item-click handler always have a list to read.
     */
    private void loadChannelList() {
        ForegroundAsyncTask<Void,Void> backgroundTask = new ForegroundAsyncTask<Void,Void>(false, this) {
            @Override
            protected Void runInBackground(Void... voids) throws Exception {
                fetchChannels();
                return null;
            }

            @Override
            protected void onResult(Void result) {
                if(channels == null) {
                    channels = new ArrayList<>();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ChannelAdapter channelAdapter = new ChannelAdapter(PlayerActivity.this, channels);
                        channelListView.setAdapter(channelAdapter);
                        channelAdapter.setListener(new ChannelSelectListener() {
                            @Override
                            public void onChannelSelected(View view, Channel channel) {
                                new ChannelPopupMenu(PlayerActivity.this, channel, view, false);
                            }
                        });
                    }
                });
            }
        };
        // From Honeycomb on, execute runs tasks one at a time, so the thread pool executor is
        // named to let this task run alongside the link tasks. Older versions only offer execute.
        // Every task in this class uses the same choice.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            backgroundTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else {
            backgroundTask.execute();
        }
    }

    /**
     * Stores the list in channels as well as returning it. With categoryType 3 the list comes from
     * MainActivity.getInstance().getFavouriteChannels(); otherwise AppController supplies the channels
     * of currentChannel's category. With no current channel the result is null.
     */
    private ArrayList<Channel> fetchChannels() {
        if(categoryType == 3) {
            channels = MainActivity.getInstance().getFavouriteChannels();
            return channels;
        }
        else {
            if(currentChannel == null) {
                return null;
            }

            channels = AppController.getInstance().getChannelsByType(currentChannel.getCategoryId());
            return channels;
        }
    }

    /**
     * Advances to the next server and resolves it. The player is stopped on the UI thread because
     * this method is reached from task results, player callbacks and network listeners. Past the
     * end, serverIndex resets to 0 and the method recurses, which increments it to 1. With 3
     * servers and serverIndex 3, the call moves to 4, finds 4 > 3, and the recursive call plays
     * serverUrls[0]. Returns true only when this call itself picked a server. A second wrap with
     * no stream prepared since the first, or an empty list, stops with txt_error_channel instead.
     */
    private boolean playNextServer(String error) {
        boolean success = false;
        loadingBar.setVisibility(View.VISIBLE);
        serverIndex++;
        if (videoView != null) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        videoView.stopPlayback();
                        videoView.clearFocus();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        // serverIndex is one-based, so server n is read from position n-1.
        if (serverUrls != null && serverUrls.size() >= serverIndex && serverIndex > 0) {
            currentUrl = serverUrls.get(serverIndex - 1);
            serverListDialog.removeItem(serverIndex - 1);
            loadCurrentLink();
            success = true;
        } else if (wrapped || serverUrls == null || serverUrls.isEmpty()) {
            loadingBar.setVisibility(View.GONE);
            showMessageOnUi(getString(R.string.txt_error_channel), false);
        } else {
            wrapped = true;
            serverIndex = 0;
            playNextServer("");
        }
        return success;
    }

    /**
     * Splits the cleaned link text on commas into this.serverUrls and a matching popup of named
     * servers, then installs the popup's listeners. Entries shorter than 2 characters after
     * trimming are dropped, and the names count only kept entries, so "a, u1 ,u2" yields two
     * servers numbered 1 and 2. Returns null for null, empty or blank text and leaves the field as
     * it was; callers read the field, not the result.
     */
    private ArrayList<String> parseServerList(String links) {
        ArrayList<String> serverUrls = null;
        if (links != null && !links.isEmpty()) {
            String formatedLinks = AppUtils.cleanText(links);
            if(formatedLinks != null && formatedLinks.trim().length() != 0) {
                String[] linkArr = formatedLinks.split(",");
                if (linkArr.length != 0) {
                    this.serverUrls = new ArrayList<>();
                    ArrayList<PopupMenuItem> serverOptions = new ArrayList<>();
                    for (int i = 0; i < linkArr.length; i++) {
                        String url = linkArr[i].trim();
                        if (url.length() >= 2) {
                            this.serverUrls.add(url);
                            // Locale.ENGLISH keeps the server number in ASCII digits whatever the
                            // device locale.
                            String name = String.format(Locale.ENGLISH, getString(R.string.txt_server_name), this.serverUrls.size());
                            serverOptions.add(new PopupMenuItem(name, url));
                        }
                    }
                    serverListDialog = new MenuPopup(this, serverOptions);
                    // Passes the current server's zero-based position to removeItem, as
                    // playNextServer, reloadVideo and the popup click also do whenever the current
                    // server changes.
                    serverListDialog.removeItem(serverIndex - 1);
                    setupServerDialog();
                    serverUrls = this.serverUrls;
                }
            }
        }
        return serverUrls;
    }

    /**
     * Installs the controller's button and visibility hooks. It depends on mediaController from
     * initViews, and the hide hook reads slidingMenu, which setupSlidingMenu creates.
     */
    private void setupMediaControllerListeners() {
        mediaController.setOnZoomStretchListener(new OnZoomStretchListener() {

            @Override
            public void setOnClickZoomStretchListener() {
                // Each press moves one step through a cycle that starts at mode 1. Mode 1 sets
                // scale and goes to 0, mode 0 sets original size and goes to 2, and mode 2 sets
                // stretch and returns to 1. Any other value stretches and jumps to 2.
                switch (videoLayoutMode) {
                    case 0:
                        videoView.setVideoLayout(VideoView.VIDEO_LAYOUT_ORIGIN, 0);
                        videoLayoutMode = 2;
                        break;
                    case 1:
                        videoView.setVideoLayout(VideoView.VIDEO_LAYOUT_SCALE, 0);
                        videoLayoutMode = 0;
                        break;
                    case 2:
                        videoView.setVideoLayout(VideoView.VIDEO_LAYOUT_STRETCH, 0);
                        videoLayoutMode = 1;
                        break;
                    default:
                        videoView.setVideoLayout(VideoView.VIDEO_LAYOUT_STRETCH, 0);
                        videoLayoutMode = 2;
                        break;
                }
            }
        });

        mediaController.setOnPlayPauseListener(new OnPlayPauseListener() {

            @Override
            public void setOnClickPlayPauseListener(boolean isPlaying) {
                // For non-premium users, isPlaying true clears userPaused and hides the ads with
                // their close button. isPlaying false marks a user pause and shows them.
                userPaused = !isPlaying;
                if (!adsHidden) {
                    if (isPlaying) {
                        hideAds(adView, startAppBanner);
                        closeButton.setVisibility(View.GONE);
                    } else {
                        refreshBanners(adView, startAppBanner);
                        closeButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        mediaController.setOnHiddenListener(new MediaController.OnHiddenListener() {
            @Override
            public void onHidden() {
                // The view is refitted first; then each label hides unless the server popup or the
                // sliding menu is still open.
                fitVideoToScreen();
                if (serverListDialog != null) {
                    if (!serverListDialog.getPopupWindow().isShowing()) {
                        serverNameView.setVisibility(View.GONE);
                    }
                }

                if (!slidingMenu.isMenuShowing()) {
                    openMenuView.setVisibility(View.GONE);
                }
            }
        });

        mediaController.setOnShownListener(new MediaController.OnShownListener() {
            @Override
            public void onShown() {
                // Showing the controller shows both labels and restarts their 2700 ms fade.
                serverNameView.setVisibility(View.VISIBLE);
                openMenuView.setVisibility(View.VISIBLE);
                restartHideTimer();
            }
        });
    }

    /**
     * Looks up the player views, reads the screen size into screenWidth and screenHeight, creates
     * the controller and wires the lock button. closeButton must already be set by onCreate.
     */
    private void initViews() {
        videoView = (VideoView) findViewById(R.id.video_player);
        loadingBar = (ProgressBar) findViewById(R.id.progress_bar_player);
        downloadRateView = (TextView) findViewById(R.id.textview_download_rate);
        loadRateView = (TextView) findViewById(R.id.textview_load_rate);
        serverNameView = (TextView) findViewById(R.id.textview_server);
        openMenuView = (TextView) findViewById(R.id.textview_open_menu);
        RelativeLayout playerTipLayout = (RelativeLayout) findViewById(R.id.layoutPlayerTip);
        TextView buttonTipDone = (TextView) findViewById(R.id.buttonTipDone);
        TextView info = (TextView) findViewById(R.id.brightnessInfo);
        setInfoView(info);
        setupTipView(playerTipLayout, buttonTipDone);

        // The ad close button only hides the ads; playback is not affected.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideAds(adView, startAppBanner);
                closeButton.setVisibility(View.GONE);
            }
        });

        mediaController = new MediaController(this, false);
        ScreenMetrics metrics = new ScreenMetrics(this);
        screenHeight = metrics.getHeight();
        screenWidth = metrics.getWidth();
        final ImageButton lockButton = (ImageButton) findViewById(R.id.buttonLockScreen);

        // Locking hides and disables the controller and shows the unlock button, and the lock flag
        // makes onTouchEvent ignore touches. Unlocking reverses all three.
        mediaController.setOnLockScreenListener(new OnLockScreenListener() {

            @Override
            public void setOnLockScreenListener() {
                setLocked(true);
                mediaController.hide();
                mediaController.setEnableMediaController(false);
                lockButton.setVisibility(View.VISIBLE);
            }
        });

        lockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setLocked(false);
                mediaController.setEnableMediaController(true);
                lockButton.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Wires the two labels to onClick and prepares the fade used by restartHideTimer. When the
     * fade ends, each label hides unless the server popup or the sliding menu is open; this reads
     * the serverListDialog built by parseServerList.
     */
    private void setupMenuButtons() {
        serverNameView.setOnClickListener(this);
        openMenuView.setOnClickListener(this);
        fadeOutAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                if (serverListDialog == null || !serverListDialog.getPopupWindow().isShowing()) {
                    serverNameView.setVisibility(View.GONE);
                }

                if (slidingMenu != null) {
                    if (!slidingMenu.isMenuShowing()) {
                        openMenuView.setVisibility(View.GONE);
                    }
                }
            }
        });

        restartHideTimer();
    }

    /**
     * Reads the category type and the Parcelable channel from the intent, builds the server list
     * and starts resolving the first server. packageName, sent with later API posts, comes from
     * the app-update info when present and otherwise from this app's own package. A missing
     * channel shows an error but leaves the activity open.
     */
    private void readIntentExtras() {
        Bundle extras = getIntent().getExtras();
        categoryType = extras.getInt("category_type", 0);
        currentChannel = extras.getParcelable("channel"); //  CLASS MUST IMPLEMENT Parcelable
        if (currentChannel == null) {
            try {
                showMessageOnUi(getString(R.string.txt_msg_error_occurred), true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            parseServerList(currentChannel.getLink());
            if (serverUrls == null || serverUrls.size() == 0) {
                try {
                    showMessageOnUi(getString(R.string.txt_error_channel), true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                finish();
            } else {
                currentUrl = serverUrls.get(0);
                AppUpdate info = AppController.getInstance().getAppUpdate();
                if (info != null) {
                    packageName = info.getPackageName();
                } else {
                    packageName = this.getPackageName();
                }
                loadCurrentLink();
            }
        }
    }

    /**
     * Points the player at currentUrl. When a header entry's key is a prefix of the URL, a
     * User-Agent line ending in CRLF is passed in the "headers" map; only the first matching entry
     * is used. Any exception moves on to the next server.
     */
    private void setVideoSource() {
        Map<String, String> headers = new HashMap<>();
        boolean useHeader = false;
        try {
            if (userAgents != null) {
                for (int i = 0; i < userAgents.size(); i++) {
                    ChannelEntry entry = userAgents.get(i);
                    if (currentUrl.indexOf(entry.getKey()) == 0) {
                        headers.put("headers", "User-Agent: " + entry.getValue() + "\r\n");
                        useHeader = true;
                        break;
                    }
                }
            }
            if (useHeader) {
                videoView.setVideoURI(Uri.parse(currentUrl), headers);
            } else {
                videoView.setVideoURI(Uri.parse(currentUrl));
            }
            videoView.requestFocus();
        } catch (Exception e) {
            e.printStackTrace();
            playNextServer("");
        }
    }

    /**
     * First-time player setup: sets the quality and pixel format, loads the source, and registers
     * this activity for info, completion, error and buffering events. An empty URL is replaced by
     * "http" and skipped through playNextServer.
     */
    private void startVideoPlayer() {
        if (currentUrl != null && !currentUrl.isEmpty()) {
            playbackStarted = true;
            try {
                videoView.setVideoQuality(MediaPlayer.VIDEOQUALITY_HIGH);
                surfaceHolder = videoView.getHolder();
                surfaceHolder.setFormat(PixelFormat.RGBX_8888);
                setVideoSource();
                videoView.setMediaController(mediaController);
                videoView.setOnInfoListener(this);
                videoView.setOnCompletionListener(this);
                videoView.setOnErrorListener(this);
                videoView.setOnBufferingUpdateListener(this);
                // Once the video is prepared, it is sized to its aspect ratio, titled with the
                // channel name and kept awake, and the controller is shown.
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        wrapped = false;
                        mp.setPlaybackSpeed(1.0f);
                        mp.setDisplay(surfaceHolder);
                        adjustVideoLayout(mp);
                        String title = getString(R.string.txt_watching_channel) + " " + currentChannel.getName();
                        mediaController.setIsHtmlFileName(true);
                        mediaController.setFileName(title);
                        mp.setScreenOnWhilePlaying(true);
                        fitVideoToScreen();
                        mediaController.show();
                    }
                });
            } catch (NoClassDefFoundError ex) {
                ex.printStackTrace();
                playNextServer("");
            } catch (Exception ex) {
                ex.printStackTrace();
                playNextServer("");
            }
        } else {
            currentUrl = "http";
            playbackStarted = true;
            playNextServer("");
        }
    }

    /**
     * Used once playbackStarted is set: stops the current stream and loads currentUrl into the
     * already wired player, keeping the listeners from startVideoPlayer.
     */
    private void reloadVideo() {
        if (videoView != null) {
            videoView.stopPlayback();
            videoView.clearFocus();
        }
        if (currentUrl != null && !currentUrl.isEmpty()) {
            setVideoSource();
            serverListDialog.removeItem(serverIndex - 1);
        } else {
            currentUrl = "http";
            playNextServer("");
        }
    }

    /**
     * Landscape videos are stretched; others are fitted inside the screen by aspect ratio. A
     * 720x1280 video (0.5625) on a 1920x1080 screen (about 1.78) takes the second branch, giving
     * width 0.5625*1080 = 607 and height 1080. A square video also takes the fitting branch.
     */
    private void adjustVideoLayout(MediaPlayer mp) {
        int videoWidth = mp.getVideoWidth();
        int videoHeight = mp.getVideoHeight();
        if (videoHeight < videoWidth) {
            videoView.setVideoLayout(VideoView.VIDEO_LAYOUT_STRETCH, 0);
        } else {
            float videoProportion = (float) videoWidth / (float) videoHeight;
            float screenProportion = (float) screenWidth / (float) screenHeight;
            android.view.ViewGroup.LayoutParams lp = videoView.getLayoutParams();
            if (videoProportion > screenProportion) {
                lp.width = screenWidth;
                lp.height = (int) ((float) screenWidth / videoProportion);
            } else {
                lp.width = (int) (videoProportion * (float) screenHeight);
                lp.height = screenHeight;
            }
            videoView.setLayoutParams(lp);
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Buffering start pauses a playing video and shows the spinner with empty rate labels.
        // Buffering end resumes playback and hides the ads unless the user paused, and hides the
        // indicators either way. A download-rate change prints extra as kb/s. Returning true marks
        // every info event as handled.
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                if (videoView.isPlaying()) {
                    videoView.pause();
                    loadingBar.setVisibility(View.VISIBLE);
                    downloadRateView.setText("");
                    loadRateView.setText("");
                    downloadRateView.setVisibility(View.VISIBLE);
                    loadRateView.setVisibility(View.VISIBLE);

                }
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                if (!userPaused) {
                    hideAds(adView, startAppBanner);
                    closeButton.setVisibility(View.GONE);
                    if (!videoView.isPlaying()) {
                        try {
                            videoView.start();
                        } catch (Exception e) {
                            e.printStackTrace();
                            playNextServer("");
                        }
                    }
                }

                loadingBar.setVisibility(View.GONE);
                downloadRateView.setVisibility(View.GONE);
                loadRateView.setVisibility(View.GONE);
                break;

            case MediaPlayer.MEDIA_INFO_DOWNLOAD_RATE_CHANGED:
                downloadRateView.setText("" + extra + "kb/s" + "  ");
                break;
        }
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        loadRateView.setText("" + percent + "%");
        // Below 15 percent only the rate labels show. From 15 up the spinner hides and, unless the
        // user paused, start is called on every update, while the ads hide only above
        // bufferThreshold. At 20 percent the video starts with the ads still shown; at 30 the ads
        // go too.
        if (percent < 15) {
            downloadRateView.setVisibility(View.VISIBLE);
            loadRateView.setVisibility(View.VISIBLE);
        } else {
            loadingBar.setVisibility(View.GONE);
            if (!userPaused) {
                if (percent > bufferThreshold) {
                    hideAds(adView, startAppBanner);
                    closeButton.setVisibility(View.GONE);
                }
                try {
                    videoView.start();
                } catch (Exception e) {
                    e.printStackTrace();
                    playNextServer("");
                }
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        try {
            if (videoView != null) {
                videoView.pause();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Posts the message to the UI thread through a short-lived thread, so callers on any thread
     * may use it.
     */
    private synchronized void showMessageOnUi(final String message, final boolean finishActivity) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showMessageDialog(message, finishActivity);
                    }
                });
            }
        }).start();
    }

    /**
     * Every player error moves on to the next server; returning true reports the error as handled.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        try {
            playNextServer("");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }

    private void showServerDialog() {
        serverListDialog.showAt(serverNameView);
    }

    /**
     * Choosing a popup row sets serverIndex to position + 1, keeping the one-based rule, so a
     * later failure continues with the server after the chosen one. The URL comes from the
     * PopupMenuItem in the adapter; if that cast fails, a toast appears and nothing loads.
     */
    private void setupServerDialog() {
        serverListDialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                serverListDialog.dismiss();
                userPaused = false;
                serverIndex = position + 1;
                serverListDialog.removeItem(position);
                PopupMenuItem item = null;
                try {
                    item = (PopupMenuItem) parent.getAdapter().getItem(position);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                if (item == null) {
                    Toast.makeText(PlayerActivity.this, getString(R.string.txt_error_channel), Toast.LENGTH_LONG).show();
                } else {
                    loadingBar.setVisibility(View.VISIBLE);
                    currentUrl = item.getUrl();
                    if (videoView != null) {
                        videoView.stopPlayback();
                        videoView.clearFocus();
                    }

                    loadCurrentLink();
                }
            }
        });

        // Closing the popup hides both labels at once, without the fade.
        serverListDialog.getPopupWindow().setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                serverNameView.setVisibility(View.GONE);
                openMenuView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Restarts the 2700 ms countdown that fades both labels. Interrupting the old thread makes its
     * sleep throw, so its fade never runs; any running fade on the server label is cancelled
     * first.
     */
    private void restartHideTimer() {
        if (hideThread != null) {
            hideThread.interrupt();
        }

        if (serverNameView.getAnimation() != null) {
            serverNameView.getAnimation().cancel();
            serverNameView.clearAnimation();
        }

        hideThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2700);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            serverNameView.startAnimation(fadeOutAnimation);
                            openMenuView.startAnimation(fadeOutAnimation);
                        }

                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        hideThread.start();
    }

    /**
     * First step for links that match a configured ChannelGroup prefix: posts the package name and
     * channel to the link's API URL. A code of 100 with a non-blank body continues, and the body
     * is cleaned when the link is encoded. Type 1 treats the body as a new link and feeds it back
     * through loadCurrentLink. Types 2 and 3 read url, user_agent, request_method and either
     * pattern or site_type from JSON and continue in loadPatternLink. Any other type or failure
     * moves to the next server.
     */
    private void loadPlayerLink(final ChannelGroup link, final String channelName) {
        channelLinkTask = new ForegroundAsyncTask<Void,ApiResponse>(false, this) {
            @Override
            protected ApiResponse runInBackground(Void... params) throws Exception {
                List<RequestParam> requestBody = new ArrayList<RequestParam>();
                requestBody.add(new RequestParam("package_name", packageName));
                requestBody.add(new RequestParam("channel", channelName));
                postService = new HttpClient();
                return postService.request(link.getApiUrl(), "POST", requestBody);
            }

            @Override
            protected void onResult(ApiResponse result) {
                // A code other than 100 counts as failure in every chain in this class.
                if (result.getCode() != 100) {
                    playNextServer("");
                } else {
                    String data = result.getData();
                    if (data == null || data.trim().isEmpty()) {
                        playNextServer("");
                    } else {
                        if (link.isEncoded()) {
                            data = AppUtils.cleanText(data);
                        }
                        if (link.getType() == 1) {
                            try {
                                currentUrl = data;
                                loadCurrentLink();
                            } catch (Exception e) {
                                e.printStackTrace();
                                playNextServer("");
                            }
                        } else if (link.getType() == 2) {
                            try {
                                JSONObject json = new JSONObject(data);
                                String url = JsonDataParser.getString(json, "url");
                                String pattern = JsonDataParser.getString(json, "pattern");
                                String userAgent = JsonDataParser.getString(json, "user_agent");
                                String requestMethod = JsonDataParser.getString(json, "request_method");
                                loadPatternLink(link, url, pattern, userAgent, requestMethod, null, channelName);
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                                playNextServer("");
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                playNextServer("");
                            }
                        } else if (link.getType() == 3) {
                            try {
                                JSONObject json = new JSONObject(data);
                                String url = JsonDataParser.getString(json, "url");
                                String siteType = JsonDataParser.getString(json, "site_type");
                                String userAgent = JsonDataParser.getString(json, "user_agent");
                                String requestMethod = JsonDataParser.getString(json, "request_method");
                                loadPatternLink(link, url, null, userAgent, requestMethod, siteType, channelName);
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                                playNextServer("");
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                playNextServer("");
                            }
                        } else {
                            playNextServer("");
                        }
                    }
                }
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            channelLinkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else channelLinkTask.execute();

    }

    /**
     * Second step for types 2 and 3: fetches url with the given method and User-Agent. Type 2
     * applies pattern to the page and plays capture group 1, so the pattern must define at least
     * one group. Type 3 forwards the page text and site type to loadSiteStream.
     */
    private void loadPatternLink(final ChannelGroup link, final String url, final String pattern, final String userAgent,
                                 final String requestMethod, final String siteType, final String channelName) {
        channelLinkTask = new ForegroundAsyncTask<Void,ApiResponse>(false,this) {
            @Override
            protected ApiResponse runInBackground(Void... params) throws Exception {
                streamService = new HttpClient();
                return streamService.requestWithUserAgent(url, requestMethod, null, userAgent);
            }

            @Override
            protected void onResult(ApiResponse result) {
                if (result.getCode() != 100) {
                    playNextServer("");
                } else {
                    String content = result.getData();
                    if (content == null || content.trim().isEmpty()) {
                        playNextServer("");
                    } else {
                        if (link.getType() == 2) {
                            final Pattern patternCompiler = Pattern.compile(pattern);
                            Matcher matcher = patternCompiler.matcher(content);
                            if (matcher.find()) {
                                currentUrl = matcher.group(1);
                                // Once a player exists only the source is swapped; otherwise the
                                // player is set up first. Every chain ends with this same choice.
                                if (playbackStarted) {
                                    reloadVideo();
                                } else {
                                    startVideoPlayer();
                                }
                            } else {
                                playNextServer("");
                            }
                        } else if (link.getType() == 3) {
                            loadSiteStream(content, siteType, channelName);
                        } else {
                            playNextServer("");
                        }
                    }
                }
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            channelLinkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else channelLinkTask.execute();
    }

    /**
     * Third step for type 3: posts the package name, site type, channel and fetched page content
     * to the configured site stream URL. The cleaned response goes through loadCurrentLink, so it
     * may be a plain URL or another prefixed link. If the URL is not configured, the server is
     * skipped at once.
     */
    private void loadSiteStream(final String content, final String siteType, final String channelName) {
        final String url = AppController.getInstance().getPreferences().getChangeContentUrl();
        if (url == null || url.isEmpty()) {
            playNextServer("");
            return;
        }

        channelLinkTask = new ForegroundAsyncTask<Void,ApiResponse>(false, this) {
            @Override
            protected ApiResponse runInBackground(Void... params) throws Exception {
                List<RequestParam> list = new ArrayList<>();
                list.add(new RequestParam("package_name", packageName));
                list.add(new RequestParam("siteType", siteType));
                list.add(new RequestParam("channel", channelName));
                list.add(new RequestParam("content", content));
                postService = new HttpClient();
                return postService.request(url, "POST", list);
            }

            @Override
            protected void onResult(ApiResponse result) {
                if (result.getCode() != 100) {
                    playNextServer("");
                } else {
                    String streamUrl = result.getData();
                    if (streamUrl == null || streamUrl.trim().isEmpty()) {
                        playNextServer("");
                    } else {
                        try {
                            streamUrl = AppUtils.cleanText(streamUrl);
                            currentUrl = streamUrl;
                            loadCurrentLink();
                        } catch (Exception e) {
                            e.printStackTrace();
                            playNextServer("");
                        }

                    }
                }
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            channelLinkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else channelLinkTask.execute();
    }

    /**
     * Resolves "vhtv1=" links: appends the id to a base URL from AppController.decodeUrl and
     * fetches it with the vhtv1 config's User-Agent. With no vhtv1 pattern, the stream is the
     * text between the first " src='" and the next quote, so "<video src='u.m3u8'>" gives
     * "u.m3u8". Otherwise capture group 1 of the pattern is used.
     */
    private void loadVhtv1Stream(final String stream) {
        final Vhtv1Config vhtv1Config = AppController.getInstance().getVhtv1Config();
        vhtv1Task = new ForegroundAsyncTask<Void,ApiResponse>(false, this) {
            @Override
            protected ApiResponse runInBackground(Void... params) throws Exception {
                String url = AppController.getInstance().decodeUrl("oRHdwVyMBViMGViMGd3d35Ca0Z3buxWauVmLj9WbuYnblIjRoRndf12bulGdvJnLwhGc");
                url += stream;
                vhtv1Service = new HttpClient();
                return vhtv1Service.requestWithUserAgent(url, "GET", null, vhtv1Config.getUserAgent());
            }

            @Override
            protected void onResult(ApiResponse result) {
                if (result.getCode() != 100) {
                    playNextServer("");
                } else {
                    String content = result.getData();
                    if (content == null || content.trim().isEmpty()) {
                        playNextServer("");
                    } else {
                        try {
                            currentUrl = content;
                            if (vhtv1Config.getPattern() == null || vhtv1Config.getPattern().isEmpty()) {
                                // If " src='" is missing only one part remains, so srcParts[1]
                                // throws and the catch moves on to the next server.
                                String[] srcParts = currentUrl.split(" src='");
                                String[] quoteParts = srcParts[1].split("'");
                                currentUrl = quoteParts[0];
                            } else {
                                final Pattern patternCompiler = Pattern.compile(vhtv1Config.getPattern());
                                Matcher matcher = patternCompiler.matcher(currentUrl);
                                if (matcher.find()) {
                                    currentUrl = matcher.group(1);
                                } else {
                                    playNextServer("");
                                    return;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            playNextServer("");
                            return;
                        }

                        if (playbackStarted) {
                            reloadVideo();
                        } else {
                            startVideoPlayer();
                        }
                    }
                }
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            vhtv1Task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else vhtv1Task.execute();
    }

    /**
     * Resolves "vhtv2=" links by name from AppController's stored channel links, ignoring case,
     * with no network call. A name that is not found, or a URL shorter than 5 characters after
     * trimming, becomes "http" before it is handed to the player.
     */
    private void loadVhtv2Stream(final String channelName) {
        vhtv2Task = new ForegroundAsyncTask<Void,String>(false, this) {
            @Override
            protected String runInBackground(Void... params) throws Exception {
                ArrayList<Vhtv2Channel> channels = AppController.getInstance().getVhtv2Channels();
                String channelUrl = "http";
                if (channels != null) {
                    for (int i = 0; i < channels.size(); i++) {
                        Vhtv2Channel item = channels.get(i);
                        if (item.getKey().equalsIgnoreCase(channelName)) {
                            channelUrl = item.getUrl();
                            break;
                        }
                    }
                }
                if (channelUrl == null || channelUrl.trim().length() < 5) {
                    channelUrl = "http";
                }
                return channelUrl;
            }

            @Override
            protected void onResult(String result) {
                currentUrl = result;
                if (playbackStarted) {
                    reloadVideo();
                } else {
                    startVideoPlayer();
                }
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            vhtv2Task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else vhtv2Task.execute();
    }

    /**
     * Resolves "talktv=" links: formats the configured template with the id using Locale.ENGLISH
     * and reads streamPath from the JSON reply. An empty id or a missing template skips to the
     * next server.
     */
    private void loadTalkTvStream(final String channelId) {
        if (channelId.isEmpty()) {
            playNextServer("");
            return;
        }

        final String urlTemplate = AppController.getInstance().getPreferences().getLinkTalktv();
        if (urlTemplate == null || urlTemplate.isEmpty()) {
            playNextServer("");
            return;
        }
        talkTvTask = new ForegroundAsyncTask<Void,ApiResponse>(false, this) {
            @Override
            protected ApiResponse runInBackground(Void... params) throws Exception {
                String url = String.format(Locale.ENGLISH, urlTemplate, channelId);
                talkTvService = new HttpClient();
                return talkTvService.requestWithUserAgent(url, "GET", null, null);
            }

            @Override
            protected void onResult(ApiResponse result) {
                if (result.getCode() != 100) {
                    playNextServer("");
                } else {
                    String content = result.getData();
                    if (content == null || content.isEmpty()) {
                        playNextServer("");
                    } else {
                        try {
                            JSONObject json = new JSONObject(content);
                            currentUrl = JsonDataParser.getString(json, "streamPath");
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            playNextServer("");
                            return;
                        }
                        if (playbackStarted) {
                            reloadVideo();
                        } else {
                            startVideoPlayer();
                        }
                    }
                }
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            talkTvTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else talkTvTask.execute();
    }

    /**
     * Resolves "tv24=" links with the tv24 config. When the shared cookie store is missing or
     * empty, it first posts the configured login parameters as form fields to the login URL, and
     * only a JSON reply with success true continues to fetchCookieStream. Otherwise the stored
     * session cookies are reused directly.
     */
    private void loadTv24Stream(final String url) {
        if (url == null || url.isEmpty()) {
            playNextServer("");
            return;
        }

        final LinkTv24Config cookieInfo = AppController.getInstance().getTv24Config();
        if (cookieInfo == null || cookieInfo.getLoginUrl() == null || cookieInfo.getLoginUrl().isEmpty()) {
            playNextServer("");
        } else {
            CookieManager cookieManager = AppController.getInstance().getCookieManager();
            if (cookieManager == null || cookieManager.getCookieStore().getCookies().size() <= 0) {
                cookieLinkTask = new ForegroundAsyncTask<Void,ApiResponse>(false, this) {
                    @Override
                    protected ApiResponse runInBackground(Void... params) throws Exception {
                        List<RequestParam> requestBody = new ArrayList<>();
                        ArrayList<ChannelEntry> loginParams = cookieInfo.getLoginParams();
                        if (loginParams != null) {
                            for (int i = 0; i < loginParams.size(); i++) {
                                ChannelEntry entry = loginParams.get(i);
                                // Keys and values are turned into text by concatenation, so a null
                                // key or value is sent as "null".
                                requestBody.add(new RequestParam("" + entry.getKey(), "" + entry.getValue()));
                            }
                        }

                        cookieService = new CookieHttpClient();
                        return cookieService.requestWithCookies(cookieInfo.getLoginUrl(), "POST", requestBody, cookieInfo.getUserAgent());
                    }

                    @Override
                    protected void onResult(ApiResponse result) {
                        if (result.getCode() != 100) {
                            playNextServer("");
                        } else {
                            String content = result.getData();
                            try {
                                JSONObject json = new JSONObject(content);
                                if (JsonDataParser.getBoolean(json, "success")) {
                                    fetchCookieStream(url);
                                } else {
                                    playNextServer("");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                playNextServer("");
                            }
                        }
                    }
                };

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    cookieLinkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else cookieLinkTask.execute();
            } else {
                fetchCookieStream(url);
            }
        }
    }

    /**
     * Fetches the page with the session cookies and the configured User-Agent and takes capture
     * group 1 of the configured pattern. No match yields "http".
     */
    private void fetchCookieStream(final String url) {
        final LinkTv24Config cookieInfo = AppController.getInstance().getTv24Config();
        cookieLinkTask = new ForegroundAsyncTask<Void,ApiResponse>(false, this) {
            @Override
            protected ApiResponse runInBackground(Void... params) throws Exception {
                cookieService = new CookieHttpClient();
                return cookieService.requestWithCookies(url, "GET", null, cookieInfo.getUserAgent());
            }

            @Override
            protected void onResult(ApiResponse result) {
                if (result.getCode() != 100) {
                    playNextServer("");
                } else {
                    try {
                        String content = result.getData();
                        String streamUrl = null;
                        Pattern patternCompiler = Pattern.compile(cookieInfo.getPattern());
                        Matcher matcher = patternCompiler.matcher(content);
                        if (matcher.find()) {
                            streamUrl = matcher.group(1);
                        } else {
                            streamUrl = "http";
                        }

                        // An empty result, or one containing the configured blocked text, moves to
                        // the next server instead of playing.
                        if (streamUrl == null || streamUrl.isEmpty() || streamUrl.contains(cookieInfo.getExcludedText())) {
                            playNextServer("");
                        } else {
                            currentUrl = streamUrl;
                            if (playbackStarted) {
                                reloadVideo();
                            } else {
                                startVideoPlayer();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        playNextServer("");
                    }
                }
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            cookieLinkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else cookieLinkTask.execute();
    }

    /**
     * Resolves "fptplay=" links through FptPlayClient, which is created once and reused;
     * cancelPendingTasks stops it with cancel. A successful non-empty response is played as the
     * URL.
     */
    private void loadFptPlayStream(String stream) {
        if (stream == null || stream.isEmpty()) {
            playNextServer("");
            return;
        }

        if (fptPlayService == null) {
            fptPlayService = new FptPlayClient(this);
        }

        fptPlayService.load(1, stream, new RequestCallback() {
            @Override
            public void onRequestFailed(Request request, IOException e) {
                playNextServer("");
            }

            @Override
            public void onRequestResult(boolean success, String response) {
                if (success && response != null && !response.isEmpty()) {
                    currentUrl = response;
                    if (playbackStarted) {
                        reloadVideo();
                    } else {
                        startVideoPlayer();
                    }
                } else {
                    playNextServer("");
                }
            }
        });
    }

    /**
     * Resolves "fptplay2=" links through FptPlay2Client, which is created once, reused, and stopped by
     * cancelPendingTasks with cancel. A successful non-empty response is played as the URL.
     */
    private void loadFptPlay2Stream(String stream) {
        if (stream == null || stream.isEmpty()) {
            playNextServer("");
            return;
        }

        if (fptPlay2Service == null) {
            fptPlay2Service = new FptPlay2Client(this);
        }
        fptPlay2Service.requestStream(1, stream, new RequestCallback() {
            @Override
            public void onRequestFailed(Request request, IOException e) {
                playNextServer("");
            }

            @Override
            public void onRequestResult(boolean success, String response) {
                if (success && response != null && !response.isEmpty()) {
                    currentUrl = response;
                    if (playbackStarted) {
                        reloadVideo();
                    } else {
                        startVideoPlayer();
                    }
                } else {
                    playNextServer("");
                }
            }
        });
    }

    /**
     * Resolves "vmt=" links. The first call in this activity goes through checkCountry and sets
     * vmtStarted; every later call, including after a server switch, uses fetchChannel. In
     * both cases a non-empty result is played, and onNotFound moves to the next server.
     */
    private void loadVmtStream(String stream) {
        if (stream == null || stream.isEmpty()) {
            playNextServer("");
            return;
        }

        VietmobiClient client = new VietmobiClient(this);
        if (vmtStarted) {
            client.fetchChannel(stream, new ResultListener() {
                @Override
                public void onNotFound() {
                    playNextServer("");
                }

                @Override
                public void onResult(boolean success, String response) {
                    if (success && response != null && !response.isEmpty()) {
                        currentUrl = response;
                        if (playbackStarted) {
                            reloadVideo();
                        } else {
                            startVideoPlayer();
                        }
                    } else {
                        playNextServer("");
                    }
                }
            });
        } else {
            vmtStarted = true;
            client.checkCountry(stream, new ResultListener() {
                @Override
                public void onNotFound() {
                    playNextServer("");
                }

                @Override
                public void onResult(boolean success, String response) {
                    if (success && response != null && !response.isEmpty()) {
                        currentUrl = response;
                        if (playbackStarted) {
                            reloadVideo();
                        } else {
                            startVideoPlayer();
                        }
                    } else {
                        playNextServer("");
                    }
                }
            });
        }
    }

    /**
     * Resolves "hplus=" links in three steps. A POST of the package name and channel to the
     * configured API URL returns cleaned JSON with url, pattern and user_agent. loadHplusPage then
     * fetches that page, and resolveHplusStream posts the matched value back. Both configured URLs
     * must be non-empty or the server is skipped.
     */
    private void loadHplusStream(final String channelName) {
        final HplusLinks links = AppController.getInstance().getPreferences().getHplusLinks();
        if (links == null || links.getApiUrl() == null || links.getPageUrl() == null || links.getApiUrl().isEmpty() || links.getPageUrl().isEmpty())  {
            playNextServer("");
            return;
        }
        channelLinkTask = new ForegroundAsyncTask<Void,ApiResponse>(false, this) {
            @Override
            protected ApiResponse runInBackground(Void... params) throws Exception {
                List<RequestParam> list = new ArrayList<>();
                list.add(new RequestParam("package_name", packageName));
                list.add(new RequestParam("channel", channelName));
                postService = new HttpClient();
                return postService.request(links.getApiUrl(), "POST", list);
            }

            @Override
            protected void onResult(ApiResponse result) {
                if (result.getCode() != 100) {
                    playNextServer("");
                } else {
                    String data = result.getData();
                    if (data == null || data.trim().isEmpty()) {
                        playNextServer("");
                    } else {
                        data = AppUtils.cleanText(data);
                        try {
                            JSONObject json = new JSONObject(data);
                            String pageUrl = JsonDataParser.getString(json, "url");
                            String pattern = JsonDataParser.getString(json, "pattern");
                            String userAgent = JsonDataParser.getString(json, "user_agent");
                            loadHplusPage(pageUrl, pattern, userAgent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            playNextServer("");
                        } catch (Exception e) {
                            e.printStackTrace();
                            playNextServer("");
                        }

                    }
                }
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            channelLinkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else channelLinkTask.execute();
    }

    /**
     * Fetches the page with the given User-Agent, keeping the HttpConnector in pageService, and
     * hands capture group 1 of pattern to resolveHplusStream. No match or an empty group skips to
     * the next server.
     */
    private void loadHplusPage(final String url, final String pattern, final String userAgent) {
        pageLinkTask = new ForegroundAsyncTask<Void,ApiResponse>(false, this) {
            @Override
            protected ApiResponse runInBackground(Void... params) throws Exception {
                pageService = new HttpConnector();
                return pageService.request(url, "GET", null, userAgent);
            }

            @Override
            protected void onResult(ApiResponse result) {
                if (result.getCode() != 100) {
                    playNextServer("");
                } else {
                    try {
                        String content = result.getData();
                        Matcher matcher = Pattern.compile(pattern).matcher(content);
                        String match;
                        if (matcher.find()) {
                            match = matcher.group(1);
                        } else {
                            match = "";
                        }
                        if (match != null && !match.isEmpty()) {
                            resolveHplusStream(match, url, userAgent);
                        } else {
                            playNextServer("");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        playNextServer("");
                    }
                }
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            pageLinkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else pageLinkTask.execute();
    }

    // posts the matched page value back to the page url to get the stream address
    private void resolveHplusStream(final String matchedValue, final String url, final String userAgent) {
        // Reuses the pageService created by loadHplusPage, so this step must only follow that one.
        // The task replaces the page task in pageLinkTask, so cancelPendingTasks reaches it. The
        // post sends "type" as "1" along with the matched value.
        ForegroundAsyncTask<Void,ApiResponse> resolveTask = new ForegroundAsyncTask<Void,ApiResponse>(false, this) {
            @Override
            protected ApiResponse runInBackground(Void... params) throws Exception {
                List<RequestParam> list = new ArrayList<>();
                list.add(new RequestParam("url", matchedValue));
                list.add(new RequestParam("type", "1"));
                return pageService.postWithReferer(url, list, userAgent);
            }

            @Override
            protected void onResult(ApiResponse result) {
                if (result.getCode() != 100) {
                    playNextServer("");
                } else {
                    try {
                        String streamUrl = result.getData();
                        if (streamUrl != null && !streamUrl.isEmpty()) {
                            currentUrl = streamUrl;
                            if (playbackStarted) {
                                reloadVideo();
                            } else {
                                startVideoPlayer();
                            }
                        } else {
                            playNextServer("");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        playNextServer("");
                    }
                }
            }
        };

        pageLinkTask = resolveTask;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            resolveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else resolveTask.execute();
    }

    /**
     * Resolves "tv101=" links of the form id&sv=n. The id selects a configured ChannelInfo, and n
     * picks one of its comma-separated links, defaulting to 0 when n is missing or not a number.
     * For "abc&sv=2" with links "u0,u1,tv=xyz", the third entry starts with "tv=", so "xyz" goes
     * to loadTv101ApiStream. An entry without that prefix is played directly.
     */
    private void loadTv101Stream(String stream) {
        if (stream == null || stream.isEmpty()) {
            playNextServer("");
            return;
        }

        if (!stream.contains("&sv=")) {
            playNextServer("");
            return;
        }

        String[] infoArr = stream.split("&sv=");
        String channelId = infoArr[0];
        int serverId = 0;
        // Only an exact id&sv=n split sets n; anything else keeps server 0.
        if (infoArr.length == 2) {
            try {
                serverId = Integer.parseInt(infoArr[1]);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        ArrayList<ChannelInfo> channelMapping = AppController.getInstance().getPreferences().getTv101Channels();
        if (channelMapping == null || channelMapping.size() == 0) {
            playNextServer("");
            return;
        }

        String links = null;
        for (int i = 0; i < channelMapping.size(); i++) {
            ChannelInfo info = channelMapping.get(i);
            if (info.getName().equals(channelId)) {
                links = info.getLinks();
                break;
            }
        }
        if (links == null || links.isEmpty()) {
            playNextServer("");
            return;
        }

        String[] serverUrls = links.trim().split(",");
        // An index past the end of the list, such as sv=3 with three links, skips to the next
        // server.
        if (serverId >= serverUrls.length) {
            playNextServer("");
            return;
        }

        final String playLink = serverUrls[serverId].trim();
        if (playLink.indexOf("tv=") != 0) {
            currentUrl = playLink;
            if (playbackStarted) {
                reloadVideo();
            } else {
                startVideoPlayer();
            }
            return;
        }

        String[] tv = playLink.split("tv=");
        if (tv.length < 2) {
            playNextServer("");
            return;
        }
        loadTv101ApiStream(tv[1]);
    }

    /**
     * Appends the code to a base URL from decodeUrl and posts the configured tv101 entries as
     * request parameters. Null entries are skipped, and a non-empty body is played as the stream
     * URL.
     */
    private void loadTv101ApiStream(final String playCode) {
        if (playCode == null || playCode.isEmpty()) {
            playNextServer("");
            return;
        }
        tv101ApiTask = new ForegroundAsyncTask<Void,ApiResponse>(false, this) {
            @Override
            protected ApiResponse runInBackground(Void... params) throws Exception {
                String url = "==Aa0RHclMTQlIjRlIjRhBHcuEDMxYnbuM2btViMG92alIjR";
                url = AppController.getInstance().decodeUrl(url);
                url += playCode;
                tv101ApiService = new HttpClient();
                List<RequestParam> list = new ArrayList<>();
                ArrayList<ChannelEntry> entries = AppController.getInstance().getTv101Params();
                if (entries != null) {
                    for (int i = 0; i < entries.size(); i++) {
                        ChannelEntry entry = entries.get(i);
                        if (entry != null) {
                            list.add(new RequestParam("" + entry.getKey(), "" + entry.getValue()));
                        }
                    }
                }
                return tv101ApiService.request(url, "POST", list);
            }

            @Override
            protected void onResult(ApiResponse result) {
                if (result.getCode() != 100) {
                    playNextServer("");
                } else {
                    String sourceUrl = result.getData();
                    if (sourceUrl == null || sourceUrl.isEmpty()) {
                        playNextServer("");
                    } else {
                        currentUrl = sourceUrl;
                        if (playbackStarted) {
                            reloadVideo();
                        } else {
                            startVideoPlayer();
                        }
                    }
                }
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            tv101ApiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else tv101ApiTask.execute();
    }

    /**
     * Resolves "sctv=" links of the form code&cate=c through ChannelApi; network errors move to
     * the next server. When nothing follows "&cate=", as in "77&cate=", split drops the empty
     * trailing part and the category becomes "-10".
     */
    private void loadSctvStream(String stream) {
        if (stream == null || stream.isEmpty()) {
            playNextServer("");
            return;
        }

        if (!stream.contains("&cate=")) {
            playNextServer("");
            return;
        }
        String[] arr = stream.split("&cate=");
        String playCode = arr[0];
        String cate;
        if (arr.length == 2) {
            cate = arr[1];
        } else {
            cate = "-10";
        }

        ChannelApi channelApi = new ChannelApi(this);
        channelApi.requestChannelPlay(cate, playCode, new JsonResponseListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                playNextServer("");
            }

            @Override
            public void onJsonResponse(JSONObject response) {
                handleSctvResult(response);
            }
        });
    }

    /**
     * Plays RESULT_URL from the first object of the response's data array. A null response, an
     * empty array, a missing field or a JSON error moves to the next server.
     */
    private void handleSctvResult(JSONObject response) {
        if (response == null) {
            playNextServer("");
            return;
        }
        JSONArray data = JsonDataParser.getArray(response, "data");
        if (data == null || data.length() == 0) {
            playNextServer("");
            return;
        }

        try {
            JSONObject first = data.getJSONObject(0);
            String stream = JsonDataParser.getString(first, "RESULT_URL");
            if (stream == null || stream.isEmpty()) {
                playNextServer("");
            } else {
                currentUrl = stream;
                if (playbackStarted) {
                    reloadVideo();
                } else {
                    startVideoPlayer();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            playNextServer("");
        }
    }

    /**
     * Central dispatcher for currentUrl. It cancels any running chain first so a stale result
     * cannot overwrite currentUrl, then tries the configured ChannelGroup prefixes before the fixed
     * tags. Anything else goes through rewriteStreamUrl straight to the player. Tags only count at
     * the start of the URL. A tag with nothing after it makes split return one part, so index 1
     * throws and the catch moves to the next server.
     */
    private void loadCurrentLink() {
        try {
            cancelPendingTasks();
            ChannelGroup link = AppController.getInstance().findChannelGroup(currentUrl);
            if (link != null) {
                // The text after the link's prefix is sent as the channel name; split treats the
                // prefix as a regular expression.
                String channelName = currentUrl.split(link.getPrefix())[1];
                loadPlayerLink(link, channelName);
            } else if (currentUrl.indexOf("vhtv1=") == 0) {
                String[] tv = currentUrl.split("vhtv1=");
                loadVhtv1Stream(tv[1]);
            } else if (currentUrl.indexOf("vhtv2=") == 0) {
                String[] ch = currentUrl.split("vhtv2=");
                loadVhtv2Stream(ch[1].trim());
            } else if (currentUrl.indexOf("talktv=") == 0) {
                String[] tv = currentUrl.split("talktv=");
                loadTalkTvStream(tv[1].trim());
            }  else if (currentUrl.indexOf("tv101=") == 0) {
                String[] tv = currentUrl.split("tv101=");
                loadTv101Stream(tv[1].trim());
            } else if (currentUrl.indexOf("tv24=") == 0) {
                String[] tv = currentUrl.split("tv24=");
                loadTv24Stream(tv[1].trim());
            } else if (currentUrl.indexOf("fptplay=") == 0) {
                String[] fpt = currentUrl.split("fptplay=");
                loadFptPlayStream(fpt[1].trim());
            } else if (currentUrl.indexOf("fptplay2=") == 0) {
                String[] fpt = currentUrl.split("fptplay2=");
                loadFptPlay2Stream(fpt[1].trim());
            } else if (currentUrl.indexOf("vmt=") == 0) {
                String[] vmt = currentUrl.split("vmt=");
                loadVmtStream(vmt[1].trim());
            } else if (currentUrl.indexOf("hplus=") == 0) {
                String[] hp = currentUrl.split("hplus=");
                loadHplusStream(hp[1].trim());
            } else if (currentUrl.indexOf("sctv=") == 0) {
                String[] sc = currentUrl.split("sctv=");
                loadSctvStream(sc[1].trim());
            } else {
                currentUrl = rewriteStreamUrl(currentUrl, 1);
                if (playbackStarted) {
                    reloadVideo();
                } else {
                    startVideoPlayer();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            playNextServer("");
        }
    }

    @Override
    public void onClick(View v) {
        // The server label opens the server popup under itself, and the menu label toggles the
        // sliding menu.
        switch (v.getId()) {
            case R.id.textview_server:
                showServerDialog();
                break;
            case R.id.textview_open_menu:
                if (slidingMenu != null) {
                    slidingMenu.toggle();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The menu key toggles the sliding menu and refits the view; centre or enter toggles the
        // controller. Play/pause shows the controller and pauses a playing video or starts a
        // paused one, and back closes an open menu before closing the activity. Other keys go to
        // the base class.
        boolean eventHandled = true;
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (slidingMenu != null) {
                slidingMenu.toggle();
            }
            fitVideoToScreen();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            if (mediaController == null) {
                eventHandled = super.onKeyUp(keyCode, event);
            } else {
                if (mediaController.isShowing()) {
                    mediaController.hide();
                } else {
                    mediaController.show();
                }
            }
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            if (mediaController != null) {
                mediaController.show();
            }
            if (videoView == null) {
                eventHandled = super.onKeyUp(keyCode, event);
            } else {
                if (videoView.isPlaying()) {
                    videoView.pause();
                } else {
                    videoView.start();
                }
            }
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (slidingMenu != null && slidingMenu.isMenuShowing()) {
                slidingMenu.toggle();
            } else {
                finish();
            }
        }
        else {
            eventHandled = super.onKeyUp(keyCode, event);
        }
        return eventHandled;
    }

    /**
     * Stops every tracked resolution chain. Connections are disconnected before cancel(true) so
     * that a background request blocked on I/O can return, and tasks already cancelled are
     * skipped. The two streaming services have their own cancel calls, made whenever they exist.
     */
    private void cancelPendingTasks() {
        if (channelLinkTask != null && !channelLinkTask.isCancelled()) {
            if (streamService != null) {
                streamService.disconnect();
            }

            if (postService != null) {
                postService.disconnect();
            }
            channelLinkTask.cancel(true);
        }

        if (vhtv2Task != null && !vhtv2Task.isCancelled()) {
            vhtv2Task.cancel(true);
        }

        if (vhtv1Task != null && !vhtv1Task.isCancelled()) {
            if (vhtv1Service != null) {
                vhtv1Service.disconnect();
            }
            vhtv1Task.cancel(true);
        }

        if (talkTvTask != null && !talkTvTask.isCancelled()) {
            if (talkTvService != null) {
                talkTvService.disconnect();
            }
            talkTvTask.cancel(true);
        }

        if (tv101ApiTask != null && !tv101ApiTask.isCancelled()) {
            if (tv101ApiService != null) {
                tv101ApiService.disconnect();
            }
            tv101ApiTask.cancel(true);
        }

        if (cookieLinkTask != null && !cookieLinkTask.isCancelled()) {
            if (cookieService != null) {
                cookieService.disconnect();
            }
            cookieLinkTask.cancel(true);
        }

        if (this.fptPlayService != null) {
            this.fptPlayService.cancel();
        }

        if (this.fptPlay2Service != null) {
            this.fptPlay2Service.cancel();
        }

        if (pageLinkTask != null && !pageLinkTask.isCancelled()) {
            if (pageService != null) {
                pageService.disconnect();
            }
            pageLinkTask.cancel(true);
        }
    }

    /**
     * Stops the player and pending requests before the activity finishes; exceptions are caught so
     * super.finish always runs.
     */
    @Override
    public void finish() {
        try {
            if (videoView != null) {
                videoView.stopPlayback();
                videoView.clearFocus();
            }

            this.cancelPendingTasks();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        super.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While the screen is locked, touches are neither handled nor passed on. On a touch-up it
        // checks for a double tap, then toggles both labels when the controller is hidden and the
        // video is not playing, or when the controller shows but the labels are hidden. Showing
        // the labels restarts the fade timer.
        boolean consume = false;
        if (!isLocked()) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    openMenuOnDoubleTap();
                    if (mediaController == null) {
                        return consume;
                    }
                    if ((!mediaController.isShowing() && !videoView.isPlaying()) || (mediaController.isShowing() && serverNameView.getVisibility() != View.VISIBLE)) {
                        if (serverNameView.getVisibility() != View.VISIBLE) {
                            serverNameView.setVisibility(View.VISIBLE);
                            openMenuView.setVisibility(View.VISIBLE);
                            restartHideTimer();
                        } else {
                            serverNameView.setVisibility(View.GONE);
                            openMenuView.setVisibility(View.GONE);
                        }
                    }
                    break;
            }

            consume = super.onTouchEvent(event);
        }
        return consume;
    }

    /**
     * Two touch-ups within 200 ms open the sliding menu; this never closes it. The time is stored
     * on every call, so each tap is compared with the one just before it.
     */
    private void openMenuOnDoubleTap() {
        if ((lastTapTime + 200) > System.currentTimeMillis()) {
            if (slidingMenu != null && !slidingMenu.isMenuShowing()) {
                slidingMenu.toggle();
            }
        }
        lastTapTime = System.currentTimeMillis();
    }
}
