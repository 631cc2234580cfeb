/*
 * Plays a video from a list of candidate server links passed in the launching intent, trying each
 * link in turn until one plays. A link is either a direct stream or a prefixed id. A direct stream
 * goes to the Vitamio VideoView, with a User-Agent header when one is configured for it. A
 * prefixed id is first turned into a stream URL by one of several background resolvers. Every
 * failure path, from an empty resolver result to a player error, ends in playNextServer, which
 * advances the shared 1-based serverIndex, wraps past the last link and calls playCurrentUrl
 * again. Player callbacks drive the loading bar, rate labels and ad banners while the stream
 * buffers.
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
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralbevan.vn.R;
import com.ralbevan.vn.application.AppController;
import com.ralbevan.vn.callback.RequestCallback;
import com.ralbevan.vn.callback.ResultListener;
import com.ralbevan.vn.model.AppUpdate;
import com.ralbevan.vn.model.ChannelEntry;
import com.ralbevan.vn.model.ChannelGroup;
import com.ralbevan.vn.model.PopupMenuItem;
import com.ralbevan.vn.model.User;
import com.ralbevan.vn.service.ApiResponse;
import com.ralbevan.vn.service.ForegroundAsyncTask;
import com.ralbevan.vn.service.FptPlay2Client;
import com.ralbevan.vn.service.FptPlayClient;
import com.ralbevan.vn.service.HttpClient;
import com.ralbevan.vn.service.RequestParam;
import com.ralbevan.vn.service.VietmobiClient;
import com.ralbevan.vn.util.AppUtils;
import com.ralbevan.vn.util.JsonDataParser;
import com.ralbevan.vn.util.MenuPopup;
import com.ralbevan.vn.util.ScreenMetrics;
import com.google.android.gms.ads.AdView;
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
 * Serves as its own buffering, completion, error and info listener for the VideoView. These
 * callbacks update the loading bar, rate labels and ad banners, and onError hands control to the
 * server failover path.
 */
@SuppressLint("NewApi")
public class PlayerEntertainmentActivity extends BasePlayerActivity implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {

    private VideoView videoView;
    private ProgressBar loadingBar;
    private TextView downloadRateText, loadRateText, serverText;
    private MediaController mediaController;
    /**
     * currentUrl holds the link being tried. Resolvers overwrite it with the resolved stream URL
     * before playback, so after a resolution it no longer carries its original prefix.
     */
    private String videoTitle, currentUrl;
    /**
     * Candidate links in the order given by the intent, filled once by parseServerList.
     */
    private ArrayList<String> serverLinks;
    /**
     * Layout mode that the next zoom-stretch click will apply. It starts at 1, and
     * fitVideoToScreen resizes the view to the full padded screen only while it equals 1.
     */
    private int videoLayoutMode = 1;
    /**
     * One-based position in serverLinks of the link being played, so the list index is serverIndex
     * - 1. The value 0 only appears briefly while playNextServer wraps around.
     */
    private int serverIndex = 1;
    private MenuPopup serverPopup = null;
    /**
     * Set when the user pauses through the controller. The buffering callbacks check it so they
     * never restart a video the user stopped.
     */
    private boolean userPaused = false;
    private Animation fadeOutAnimation;
    /**
     * Background thread behind the server label's auto-hide delay. It is interrupted and replaced
     * on each restart so that only the newest timer fades the label.
     */
    private Thread hideThread;
    /**
     * Holds whichever was started last of the channel lookup and the regex page fetch, so
     * cancelPendingRequests can stop it.
     */
    private ForegroundAsyncTask<Void, ApiResponse> requestTask;
    private SurfaceHolder surfaceHolder;
    private ImageView closeButton;
    private AdView adView;
    private Banner startAppBanner;
    /**
     * Created on first use and kept so cancelPendingRequests can cancel an in-flight call.
     */
    private FptPlayClient fptPlayClient;
    private String packageName;
    private int screenWidth;
    /**
     * Becomes true once startPlayback has installed the player listeners. From then on, resolved
     * URLs go through resumePlayback, which swaps the source without reinstalling them.
     */
    private boolean playbackStarted = false;
    /**
     * Kept so cancelPendingRequests can disconnect a fetch that is still running.
     */
    private HttpClient regexClient;
    /**
     * System navigation bar size in pixels, read once. A value of 0 means it was not read yet or
     * the resource was not found.
     */
    private int navBarHeight = 0;
    private int screenHeight = 0;
    private boolean adsDisabled = false;
    /**
     * Chooses between the two VietmobiClient calls. It is false only until the first vmt= link is
     * resolved, and nothing shown resets it.
     */
    private boolean vmtStarted = false;
    /**
     * Set when playNextServer wraps to the first link, cleared when a stream is prepared: a second
     * wrap means every link failed, and the links are not tried again.
     */
    private boolean wrapped = false;
    /**
     * Pairs of URL prefix and User-Agent used by setVideoSource. The first key that starts
     * currentUrl supplies the header.
     */
    private ArrayList<ChannelEntry> userAgentEntries;
    private HttpClient channelClient;
    private FptPlay2Client fptPlay2Client;
    private ForegroundAsyncTask<Void, ApiResponse> tv101Task;
    private HttpClient tv101Client;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup stops before any layout is set when Vitamio reports it is not initialized, when
        // its classes are missing or their static initialization fails, or when any other
        // exception occurs.
        try {
            if (!Vitamio.isInitialized(getApplicationContext())) {
                return;
            }
        } catch (ExceptionInInitializerError ex) {
            ex.printStackTrace();
            showMessageDialog(getString(R.string.txt_msg_error_not_init_vitamio), true);
            return;
        } catch (NoClassDefFoundError ex) {
            ex.printStackTrace();
            showMessageDialog(getString(R.string.txt_msg_error_not_init_vitamio), true);
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            showMessageDialog(getString(R.string.txt_msg_error_occurred), true);
            return;
        }

        setContentView(R.layout.activity_player_entertainment);

        // Check connectivity
        if (!AppController.getInstance().isNetworkAvailable()) {
            showMessageDialog(getString(R.string.network_error), true);
        } else {

            adView = (AdView) findViewById(R.id.adView);
            startAppBanner = (Banner) findViewById(R.id.startAppBanner);
            closeButton = (ImageView) findViewById(R.id.button_close);

            // Ads stay enabled unless the app config marks them disabled; a null config also
            // leaves them enabled.
            User user = AppController.getInstance().getLoggedInUser();
            if (user != null) {
                this.adsDisabled = user.isVip();
            }

            if (!this.adsDisabled) {
                this.loadBanners();
                closeButton.setVisibility(View.VISIBLE);
            } else {
                this.hideAds(adView, startAppBanner);
                closeButton.setVisibility(View.GONE);
            }

            // Loaded before playback starts because setVideoSource reads these User-Agent
            // prefixes.
            this.userAgentEntries = AppController.getInstance().getPlayUserAgents();

            this.trackScreen();
            // The order of these calls matters. bindViews binds the views and reads the screen
            // size, and addNavigationBarSize then pads that size. readIntentExtras parses
            // the links and starts playback. setupControls then replaces the fade animation that
            // readIntentExtras's call to setupMediaController loaded.
            this.bindViews();
            this.addNavigationBarSize();

            this.readIntentExtras();
            this.setupControls();

            TextView deviceInfo = (TextView) findViewById(R.id.textDeviceInfo);
            registerInfoReceiver(deviceInfo);
        }
    }

    /**
     * Pads the stored screen size by the system navigation bar, whose size is looked up by
     * resource name in the android package. This lets a full-screen video cover the bar's area.
     * Nothing happens unless hasNavigationBar returns true.
     */
    private void addNavigationBarSize() {
        if (this.hasNavigationBar()) {
            this.hideSystemBars();

            // check how many pixels the decor view should be inset by
            if (this.navBarHeight == 0) {
                int orientation = getResources().getConfiguration().orientation;

                Resources res = getResources();
                int resourceId;

                // Tablets use the portrait or landscape height resource. Phones use the height in
                // portrait and the width otherwise. getIdentifier returns 0 for an unknown name,
                // which leaves navBarHeight at 0.
                if (AppController.getInstance().isTablet(this)) {
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        resourceId = res.getIdentifier(
                                "navigation_bar_height",
                                "dimen", "android");
                    } else {
                        resourceId = res.getIdentifier(
                                "navigation_bar_height_landscape",
                                "dimen", "android");
                    }

                    if (resourceId > 0) {
                        this.navBarHeight = res.getDimensionPixelSize(resourceId);
                    }
                } else {
                    String name = "navigation_bar_height";
                    if (orientation != Configuration.ORIENTATION_PORTRAIT) {
                        name = "navigation_bar_width";
                    }

                    resourceId = res.getIdentifier(name, "dimen", "android");

                    if (resourceId > 0) {
                        this.navBarHeight = res.getDimensionPixelSize(resourceId);
                    }
                }
            }

            // Tablets add the inset to the height and phones add it to the width. For example, a
            // phone with a 1920 pixel wide screen and a 126 pixel bar gets a stored width of 2046.
            if (AppController.getInstance().isTablet(this)) {
                this.screenHeight += this.navBarHeight;
            } else {
                this.screenWidth += this.navBarHeight;
            }
        }
    }

    /**
     * Resizes the VideoView to the padded screen size while the layout mode is 1, after
     * hasNavigationBar and hideSystemBars. It is called after each prepare and each time the
     * controller hides.
     */
    private void fitVideoToScreen() {
        if (this.hasNavigationBar()) {

            if (this.videoView != null) {
                this.hideSystemBars();

                if (this.videoLayoutMode == 1) {
                    ViewGroup.LayoutParams params = videoView.getLayoutParams();
                    params.width = screenWidth;
                    params.height = screenHeight;
                    videoView.setLayoutParams(params);
                }
            }
        }
    }

    /**
     * Binds the player views, creates the MediaController, records the screen size from
     * ScreenMetrics and wires the lock button. It must run before any method that touches
     * videoView, serverText or mediaController.
     */
    private void bindViews() {
        videoView = (VideoView) findViewById(R.id.video_player);
        loadingBar = (ProgressBar) findViewById(R.id.progress_bar_player);
        downloadRateText = (TextView) findViewById(R.id.textview_download_rate);
        loadRateText = (TextView) findViewById(R.id.textview_load_rate);
        serverText = (TextView) findViewById(R.id.textview_server);
        this.closeButton = (ImageView) findViewById(R.id.button_close);

        final RelativeLayout layoutPlayerTip = (RelativeLayout) findViewById(R.id.layoutPlayerTip);
        TextView buttonTipDone = (TextView) findViewById(R.id.buttonTipDone);

        TextView brightnessInfo = (TextView) findViewById(R.id.brightnessInfo);
        setInfoView(brightnessInfo);
        setupTipView(layoutPlayerTip, buttonTipDone);

        // The close button only hides the banners; the play/pause listener is what shows them
        // again.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideAds(adView, startAppBanner);
                closeButton.setVisibility(View.GONE);
            }
        });

        mediaController = new MediaController(this, true);

        // These raw sizes are later padded by addNavigationBarSize and then read by
        // fitVideoToScreen and adjustVideoLayout.
        ScreenMetrics screenMetrics = new ScreenMetrics(this);
        screenWidth = screenMetrics.getWidth();
        screenHeight = screenMetrics.getHeight();

        final ImageButton lockButton = (ImageButton) findViewById(R.id.buttonLockScreen);

        // Locking hides and disables the controller and shows only the unlock button. The click
        // listener below reverses all three steps.
        mediaController.setOnLockScreenListener(new OnLockScreenListener() {
            public void setOnLockScreenListener() {
                setLocked(true);
                mediaController.hide();
                mediaController.setEnableMediaController(false);
                lockButton.setVisibility(View.VISIBLE);
            }
        });

        lockButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setLocked(false);
                mediaController.setEnableMediaController(true);
                lockButton.setVisibility(View.GONE);
            }

        });
    }

    /**
     * Reads the video_link and video_title extras, builds the server list and popup, installs the
     * controller listeners and starts playing the first link.
     */
    private void readIntentExtras() {
        Bundle extras = getIntent().getExtras();
        String videoLinks = extras.getString("video_link");
        videoTitle = extras.getString("video_title");

        // With no video_link extra, only a message is shown and nothing plays.
        if (videoLinks == null) {
            try {
                showMessageDialog(getString(R.string.txt_updating_data), true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            parseServerList(videoLinks);
            // The return value of parseServerList is not used; the serverLinks field it fills is
            // checked instead. An empty list closes the activity.
            if (this.serverLinks == null || this.serverLinks.size() == 0) {
                try {
                    showMessageDialog(getString(R.string.txt_updating_data), true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                finish();
            } else {
                // serverIndex is still 1 here, which matches this first link.
                this.currentUrl = this.serverLinks.get(0);

                setupMediaController();

                // The package name sent with channel lookups comes from the user profile when one
                // exists, otherwise from this app.
                AppUpdate appUpdate = AppController.getInstance().getAppUpdate();
                if (appUpdate != null) {
                    this.packageName = appUpdate.getPackageName();
                } else {
                    this.packageName = getPackageName();
                }

                this.playCurrentUrl();
            }
        }
    }

    /**
     * Moves to the next candidate link and plays it, wrapping to the first link after the last.
     * Example with three links and serverIndex 3: the index becomes 4, which is past the end. It
     * is reset to 0, and the recursive call raises it to 1 and plays serverLinks.get(0). A second
     * wrap with no stream prepared since the first, or an empty list, stops with
     * txt_error_channel instead. The reason argument is never read.
     */
    private boolean playNextServer(String reason) {
        loadingBar.setVisibility(View.VISIBLE);

        serverIndex++;

        if (videoView != null) {
            // Stopping is posted with runOnUiThread so the view is touched on the UI thread,
            // whichever thread called in.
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

        // The serverIndex > 0 test keeps serverIndex - 1 from being negative. The method returns
        // true only when a link was picked directly; after a wrap-around the recursive call's
        // result is dropped and false is returned.
        if (serverLinks != null && serverLinks.size() >= serverIndex && serverIndex > 0) {
            this.currentUrl = serverLinks.get(serverIndex - 1);
            serverPopup.removeItem(serverIndex - 1);
            this.playCurrentUrl();
            return true;
        } else if (wrapped || serverLinks == null || serverLinks.isEmpty()) {
            loadingBar.setVisibility(View.GONE);
            showMessageDialog(getString(R.string.txt_error_channel), false);
        } else {
            wrapped = true;
            serverIndex = 0;
            this.playNextServer("");
        }

        return false;
    }

    /**
     * Splits the comma-separated link string, after AppUtils.cleanText, into serverLinks. It
     * builds one popup entry per link, labelled with txt_server_name and the link's 1-based
     * number. Entries shorter than two characters after trimming are dropped without leaving gaps
     * in the numbering: for a=1, x ,b=2 the links are a=1 and b=2, labelled 1 and 2. It returns
     * null and leaves serverLinks untouched when the input or the cleaned text is empty.
     */
    private ArrayList<String> parseServerList(String videoLinks) {
        if (videoLinks != null && !videoLinks.isEmpty()) {
            String linkText = AppUtils.cleanText(videoLinks);

            if (linkText != null && linkText.trim().length() != 0) {
                String[] links = linkText.split(",");

                if (links.length != 0) {
                    this.serverLinks = new ArrayList<>();

                    ArrayList<PopupMenuItem> items = new ArrayList<>();

                    for (int i = 0; i < links.length; i++) {
                        String link = links[i].trim();
                        if (link.length() >= 2) {
                            this.serverLinks.add(link);

                            String serverName = String.format(Locale.ENGLISH, getString(R.string.txt_server_name), serverLinks.size());
                            items.add(new PopupMenuItem(serverName, link));
                        }
                    }

                    // The popup is built before playback begins. removeItem is passed the
                    // zero-based position of the current server, which is 0 on first load.
                    this.serverPopup = new MenuPopup(this, items);
                    this.serverPopup.removeItem(serverIndex - 1);
                    setupServerPopup();

                    return this.serverLinks;
                }
            }
        }

        return null;
    }

    /**
     * Wires the server label: tapping it opens the server popup, and after the auto-hide delay it
     * fades and is hidden unless the popup is open. This runs after readIntentExtras, so this
     * fadeOutAnimation is the one restartHideTimer later plays.
     */
    private void setupControls() {
        serverText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (serverPopup != null) {
                    serverPopup.showAt(serverText);
                }
            }
        });

        // setup auto hide
        fadeOutAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (serverPopup == null || !serverPopup.getPopupWindow().isShowing()) {
                    serverText.setVisibility(View.GONE);
                }
            }
        });

        restartHideTimer();
    }

    /**
     * Handles a manual server pick. The chosen position becomes serverIndex, so a later failure
     * continues from the link after it.
     */
    private void setupServerPopup() {
        serverPopup.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                serverPopup.dismiss();
                // Clears userPaused so the buffering callbacks will start the new stream.
                userPaused = false;

                serverIndex = position + 1;
                serverPopup.removeItem(position);

                PopupMenuItem link = null;

                try {
                    link = (PopupMenuItem) parent.getAdapter().getItem(position);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // If the adapter lookup throws or yields null, the normal failover path picks a
                // link instead.
                if (link == null) {
                    playNextServer("");
                } else {
                    loadingBar.setVisibility(View.VISIBLE);
                    currentUrl = link.getUrl();

                    if (videoView != null) {
                        videoView.stopPlayback();
                        videoView.clearFocus();
                    }

                    playCurrentUrl();
                }
            }
        });

        // Dismissing the popup always hides the label right away, without waiting for the fade.
        serverPopup.getPopupWindow().setOnDismissListener(new PopupWindow.OnDismissListener() {
            public void onDismiss() {
                serverText.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Asks FptPlayClient for the stream URL of the id that followed the fptplay= prefix. An empty id,
     * an unsuccessful or empty result, or a transport failure each move on to the next server.
     */
    private void resolveFptPlay(String movieId) {
        if (movieId == null || movieId.isEmpty()) {
            playNextServer("");
            return;
        }

        if (this.fptPlayClient == null) {
            this.fptPlayClient = new FptPlayClient(this);
        }

        this.fptPlayClient.load(2, movieId, new RequestCallback() {
            @Override
            public void onRequestResult(boolean success, String result) {
                if (!success || result == null || result.isEmpty()) {
                    playNextServer("");
                } else {
                    currentUrl = result;

                    // A resolved URL is played through resumePlayback once playbackStarted is
                    // set, and through startPlayback otherwise; every resolver below makes the
                    // same choice.
                    if (playbackStarted) {
                        resumePlayback();
                    } else {
                        startPlayback();
                    }
                }
            }

            @Override
            public void onRequestFailed(Request request, IOException e) {
                playNextServer("");
            }
        });
    }

    /**
     * Same flow as resolveFptPlay, but through FptPlay2Client for fptplay2= links. The client is also
     * kept for cancellation.
     */
    private void resolveFptPlay2(String movieId) {
        if (movieId == null || movieId.isEmpty()) {
            playNextServer("");
            return;
        }

        if (this.fptPlay2Client == null) {
            this.fptPlay2Client = new FptPlay2Client(this);
        }

        this.fptPlay2Client.requestStream(2, movieId, new RequestCallback() {
            @Override
            public void onRequestResult(boolean success, String result) {
                if (!success || result == null || result.isEmpty()) {
                    playNextServer("");
                } else {
                    currentUrl = result;

                    if (playbackStarted) {
                        resumePlayback();
                    } else {
                        startPlayback();
                    }
                }
            }

            @Override
            public void onRequestFailed(Request request, IOException e) {
                playNextServer("");
            }
        });
    }

    /**
     * Resolves a vmt= id through VietmobiClient. The first call in this activity uses checkCountry
     * and sets vmtStarted; every later call uses fetchChannel. In both cases a failed or empty
     * result, and also onNotFound, lead to the next server.
     */
    private void resolveVmt(String movieId) {
        if (movieId == null || movieId.isEmpty()) {
            playNextServer("");
            return;
        }

        // A new client is built on every call and is not stored, so cancelPendingRequests does not
        // reach it.
        VietmobiClient client = new VietmobiClient(this);

        if (!this.vmtStarted) {
            this.vmtStarted = true;

            client.checkCountry(movieId, new ResultListener() {
                @Override
                public void onResult(boolean success, String result) {
                    if (!success || result == null || result.isEmpty()) {
                        playNextServer("");
                    } else {
                        currentUrl = result;

                        if (playbackStarted) {
                            resumePlayback();
                        } else {
                            startPlayback();
                        }
                    }
                }

                @Override
                public void onNotFound() {
                    playNextServer("");
                }
            });
        } else {
            client.fetchChannel(movieId, new ResultListener() {
                @Override
                public void onResult(boolean success, String result) {
                    if (!success || result == null || result.isEmpty()) {
                        playNextServer("");
                    } else {
                        currentUrl = result;

                        if (playbackStarted) {
                            resumePlayback();
                        } else {
                            startPlayback();
                        }
                    }
                }

                @Override
                public void onNotFound() {
                    playNextServer("");
                }
            });
        }
    }

    /**
     * Routes currentUrl by its form. A link matching a configured channel group goes to
     * resolveChannel. A link starting with tv101=, fptplay=, fptplay2= or vmt= goes to the
     * matching resolver. Anything else is treated as a direct stream and passed through
     * rewriteStreamUrl. Earlier requests are cancelled first, before a new one starts.
     */
    private void playCurrentUrl() {
        try {
            // huy cac request truoc do
            this.cancelPendingRequests();

            // Link kenh
            ChannelGroup group = AppController.getInstance().findChannelGroup(this.currentUrl);

            // play depend on format of link
            if (group != null) {
                // String.split treats the group prefix as a regular expression. Element 1 is the
                // text after its first occurrence, up to any second occurrence. A link with
                // nothing after the prefix throws here, and the catch at the end of this method
                // receives the exception.
                String movieId = this.currentUrl.split(group.getPrefix())[1];
                this.resolveChannel(group, movieId); // fetch channel link from server, then play video
            } else if (this.currentUrl.indexOf("tv101=") == 0) {
                String movieId = this.currentUrl.split("tv101=")[1].trim();
                this.resolveTv101(movieId);
            } else if (this.currentUrl.indexOf("fptplay=") == 0) {
                String movieId = this.currentUrl.split("fptplay=")[1].trim();
                this.resolveFptPlay(movieId);
            } else if (this.currentUrl.indexOf("fptplay2=") == 0) {
                String movieId = this.currentUrl.split("fptplay2=")[1].trim();
                this.resolveFptPlay2(movieId);
            } else if (this.currentUrl.indexOf("vmt=") == 0) {
                String movieId = this.currentUrl.split("vmt=")[1].trim();
                this.resolveVmt(movieId);
            } else {
                // Direct links are rewritten by rewriteStreamUrl with the argument 2 and played
                // without any network lookup.
                this.currentUrl = this.rewriteStreamUrl(this.currentUrl, 2);

                if (this.playbackStarted) {
                    this.resumePlayback();
                } else {
                    this.startPlayback();
                }
            }
        } catch (Exception e) {
            // A link that cannot be routed, such as a prefix with no id, moves to the next server.
            e.printStackTrace();
            this.playNextServer("");
        }
    }

    /**
     * Sets currentUrl on the VideoView, adding a User-Agent header when a userAgentEntries key is
     * a prefix of it. The whole header block goes under the single map key headers, as User-Agent:
     * followed by the value and a CRLF. For key abc with value UA1 and the URL abc/live, the map
     * holds headers=User-Agent: UA1\r\n.
     */
    private void setVideoSource() {
        // set custom http headers
        boolean hasCustomUserAgent = false;
        Map<String, String> headers = new HashMap<>();

        try {
            if (this.userAgentEntries != null) {
                for (int i = 0; i < this.userAgentEntries.size(); i++) {
                    ChannelEntry entry = this.userAgentEntries.get(i);

                    if (this.currentUrl.indexOf(entry.getKey()) == 0) {
                        // put custom User Agent
                        headers.put("headers", "User-Agent: " + entry.getValue() + "\r\n");
                        hasCustomUserAgent = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while matching or setting the source moves on to the next server and
            // skips requestFocus.
            e.printStackTrace();
            this.playNextServer("");
            return;
        }

        try {
            if (hasCustomUserAgent) {
                videoView.setVideoURI(Uri.parse(this.currentUrl), headers);
            } else {
                videoView.setVideoURI(Uri.parse(this.currentUrl));
            }

            videoView.requestFocus();
        } catch (Exception ex) {
            ex.printStackTrace();
            this.playNextServer("");
        }
    }

    /**
     * First-time playback: sets high quality and a 32-bit surface format, then sets the source. It
     * installs this activity as the player's listeners and adds an onPrepared handler, and sets
     * playbackStarted so that every later play takes the resumePlayback path. An empty currentUrl
     * instead fails over.
     */
    private void startPlayback() {
        if (this.currentUrl == null || this.currentUrl.isEmpty()) {
            // can not be play (play next server)
            this.currentUrl = "";
            this.playNextServer("");
        } else {
            try {
                videoView.setVideoQuality(MediaPlayer.VIDEOQUALITY_HIGH); // set high quality video

                surfaceHolder = videoView.getHolder();
                surfaceHolder.setFormat(PixelFormat.RGBX_8888); // 32-bit surface format

                // set video source
                this.setVideoSource();

                videoView.setMediaController(mediaController);
                videoView.setOnInfoListener(this);
                videoView.setOnCompletionListener(this);
                videoView.setOnErrorListener(this);
                videoView.setOnBufferingUpdateListener(this);
                this.playbackStarted = true;

                // On prepare, the player is sized for the screen. The controller title becomes
                // txt_watching followed by the video title, which the controller treats as HTML.
                // The screen is kept on, and the controller is shown.
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer player) {
                        wrapped = false;
                        player.setPlaybackSpeed(1.0f);
                        player.setDisplay(surfaceHolder);

                        // setup video size
                        adjustVideoLayout(player);

                        String watchingVideo = getString(R.string.txt_watching) + " " + videoTitle;

                        mediaController.setIsHtmlFileName(true);
                        mediaController.setFileName(watchingVideo);
                        player.setScreenOnWhilePlaying(true);

                        fitVideoToScreen();

                        // show controller view
                        mediaController.show();
                    }
                });
            } catch (NoClassDefFoundError ex) {
                ex.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    /**
     * Later plays reuse the listeners installed by the first startPlayback. The view is stopped
     * and only a new source is set. removeItem then receives the current zero-based position, as
     * in parseServerList.
     */
    private void resumePlayback() {
        if (videoView != null) {
            videoView.stopPlayback();
            videoView.clearFocus();
        }

        if (this.currentUrl == null || this.currentUrl.isEmpty()) {
            // can not be play (play next server)
            this.currentUrl = "";
            this.playNextServer("");
        } else {
            // set video source
            this.setVideoSource();
            serverPopup.removeItem(serverIndex - 1);
        }
    }

    /**
     * Resolves a tv101= id by POSTing the key/value pairs from getTv101Params to an endpoint. The
     * endpoint is built by AppController.decodeUrl with the id appended. Response code 100 with a
     * non-empty data string is taken as the stream URL; anything else fails over.
     */
    private void resolveTv101(final String movieId) {
        if (movieId == null || movieId.isEmpty()) {
            this.playNextServer("");
            return;
        }

        tv101Task = new ForegroundAsyncTask<Void, ApiResponse>(false, this) {
            @Override
            protected ApiResponse runInBackground(Void... voids) throws Exception {
                String apiUrl = AppController.getInstance().decodeUrl("==Aa0RHclMTQlIjRlIjRhBHcuEDMxYnbuM2btViMG92alIjR") + movieId;

                tv101Client = new HttpClient();

                List<RequestParam> params = new ArrayList<>();

                ArrayList<ChannelEntry> tv101Params = AppController.getInstance().getTv101Params();

                if (tv101Params != null) {
                    for (int i = 0; i < tv101Params.size(); i++) {
                        ChannelEntry entry = tv101Params.get(i);
                        if (entry != null) {
                            // Appending "" turns a null key or value into the text null instead of
                            // throwing.
                            params.add(new RequestParam(entry.getKey() + "", entry.getValue() + ""));
                        }
                    }
                }

                return tv101Client.request(apiUrl, "POST", params);
            }

            @Override
            protected void onResult(ApiResponse result) {
                if (result.getCode() != 100) {
                    playNextServer("");
                } else {
                    String url = result.getData();

                    if (url == null || url.isEmpty()) {
                        playNextServer("");
                    } else {
                        currentUrl = url;

                        if (playbackStarted) {
                            resumePlayback();
                        } else {
                            startPlayback();
                        }
                    }
                }
            }
        };

        // From Honeycomb on, execute() runs tasks one at a time. The pool executor is requested
        // explicitly so this task does not queue behind other AsyncTasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            tv101Task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            tv101Task.execute();
        }
    }

    /**
     * Looks up the stream for a channel-group link by POSTing package_name and channel to the
     * group's API URL. On code 100 with data, the data is passed through AppUtils.cleanText when
     * the group is encoded, then handled by group type. Type 1 is another link fed back through
     * playCurrentUrl, type 2 is a JSON recipe for resolveByRegex, and any other type fails over.
     */
    private void resolveChannel(final ChannelGroup group,
                                final String channel) {

        requestTask = new ForegroundAsyncTask<Void, ApiResponse>(false, this) {
            @Override
            protected ApiResponse runInBackground(Void... voids) throws Exception {
                List<RequestParam> params = new ArrayList<>();
                params.add(new RequestParam("package_name", packageName));
                params.add(new RequestParam("channel", channel));

                channelClient = new HttpClient();
                return channelClient.request(group.getApiUrl(), "POST", params);
            }

            @Override
            protected void onResult(ApiResponse result) {
                if (result.getCode() != 100) {
                    playNextServer("");
                } else {
                    String resultData = result.getData();

                    if (resultData == null || resultData.trim().isEmpty()) {
                        playNextServer("");
                    } else {
                        // decode data
                        if (group.isEncoded()) {
                            resultData = AppUtils.cleanText(resultData);
                        }

                        // A type 1 result can itself be a prefixed link, in which case
                        // playCurrentUrl routes it to another resolver.
                        if (group.getType() == 1) {
                            try {
                                currentUrl = resultData;
                                playCurrentUrl();
                            } catch (Exception e) {
                                e.printStackTrace();
                                playNextServer("");
                            }
                        } else if (group.getType() == 2) {
                            try {
                                // Reads the JSON keys url, pattern, user_agent and request_method.
                                // A parse error or any later exception fails over.
                                JSONObject jsonObject = new JSONObject(resultData);
                                String url = JsonDataParser.getString(jsonObject, "url");
                                String pattern = JsonDataParser.getString(jsonObject, "pattern");
                                String userAgent = JsonDataParser.getString(jsonObject, "user_agent");
                                String method = JsonDataParser.getString(jsonObject, "request_method");

                                resolveByRegex(url, pattern, userAgent, method);
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                                playNextServer("");
                            } catch (Exception e) {
                                e.printStackTrace();
                                playNextServer("");
                            }
                        } else {
                            playNextServer("");
                        }
                    }
                }
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            requestTask.execute();
        }
    }

    /**
     * Fetches url with the given method and User-Agent, then takes capture group 1 of the first
     * pattern match in the body as the stream URL. With pattern file:"([^"]+)" and a body
     * containing file:"abc.m3u8", the result is abc.m3u8. The pattern must contain at least one
     * capturing group, because group(1) is read.
     */
    private void resolveByRegex(final String url, final String pattern, final String userAgent, final String method) {

        // Reuses the requestTask field, replacing the channel task that scheduled this fetch, so
        // cancelPendingRequests now stops this fetch.
        requestTask = new ForegroundAsyncTask<Void, ApiResponse>(false, this) {
            @Override
            protected ApiResponse runInBackground(Void... voids) throws Exception {
                regexClient = new HttpClient();
                return regexClient.requestWithUserAgent(url, method, null, userAgent);
            }

            @Override
            protected void onResult(ApiResponse result) {
                if (result.getCode() != 100) {
                    playNextServer("");
                } else {
                    String resultData = result.getData();

                    if (resultData == null || resultData.trim().isEmpty()) {
                        playNextServer("");
                    } else {
                        Matcher matcher = Pattern.compile(pattern).matcher(resultData);

                        if (matcher.find()) {
                            currentUrl = matcher.group(1);

                            if (playbackStarted) {
                                resumePlayback();
                            } else {
                                startPlayback();
                            }
                        } else {
                            playNextServer("");
                        }
                    }
                }
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            requestTask.execute();
        }
    }

    /**
     * Sizes the view for the video. A video wider than it is tall uses the stretch layout.
     * Anything else is fitted inside the padded screen, keeping its aspect ratio. Example on a
     * 1080x2046 screen, ratio 0.528: a 480x480 video has ratio 1.0, which is larger, so it gets
     * 1080x1080. A 360x1280 video has ratio 0.28, so it gets height 2046 and width 575.
     */
    private void adjustVideoLayout(MediaPlayer player) {
        int videoWidth = player.getVideoWidth();
        int videoHeight = player.getVideoHeight();
        float videoProportion;

        if (videoHeight < videoWidth) { // phim ngang
            videoView.setVideoLayout(VideoView.VIDEO_LAYOUT_STRETCH, 0);
        } else {
            videoProportion = (float) videoWidth / videoHeight;
            float screenProportion = (float) screenWidth / screenHeight;
            ViewGroup.LayoutParams params = videoView.getLayoutParams();

            // to full tat ca
            if (videoProportion > screenProportion) {
                params.width = screenWidth;
                params.height = (int) ((float) screenWidth / videoProportion);
            } else {
                params.width = (int) (videoProportion * (float) screenHeight);
                params.height = screenHeight;
            }

            videoView.setLayoutParams(params);
        }

    }

    /**
     * Installs the controller listeners for zoom, play/pause and the shown and hidden events,
     * using the mediaController from bindViews. The fade animation loaded here has an
     * empty listener, and setupControls replaces it later.
     */
    private void setupMediaController() {
        fadeOutAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
            }
        });

        // cycle through the video layout modes
        mediaController.setOnZoomStretchListener(new OnZoomStretchListener() {
            @Override
            public void setOnClickZoomStretchListener() {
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

        // Pausing shows the banners and the close button, and playing hides them; nothing changes
        // when ads are disabled. userPaused records the choice for the buffering callbacks.
        mediaController.setOnPlayPauseListener(new OnPlayPauseListener() {
            public void setOnClickPlayPauseListener(boolean playing) {
                userPaused = !playing;
                if (!adsDisabled) {
                    if (playing) {
                        hideAds(adView, startAppBanner);
                        closeButton.setVisibility(View.GONE);
                    } else {
                        refreshBanners(adView, startAppBanner);
                        closeButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // When the controller hides, the server label hides too unless its popup is open, and the
        // view is resized again for layout mode 1.
        mediaController.setOnHiddenListener(new MediaController.OnHiddenListener() {
            @Override
            public void onHidden() {
                if (serverPopup != null && !serverPopup.getPopupWindow().isShowing()) {
                    serverText.setVisibility(View.GONE);
                }

                fitVideoToScreen();
            }
        });

        // Showing the controller also shows the server label and restarts its auto-hide timer.
        mediaController.setOnShownListener(new MediaController.OnShownListener() {
            @Override
            public void onShown() {
                serverText.setVisibility(View.VISIBLE);
                restartHideTimer();
            }
        });
    }

    /**
     * When buffering starts, a playing video is paused and the spinner and emptied rate labels are
     * shown. When buffering ends, ads are hidden, playback resumes and the indicators are hidden,
     * unless the user paused. For download-rate changes, extra is shown as kb/s. The method always
     * returns true.
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                if (videoView.isPlaying()) {
                    videoView.pause();

                    loadingBar.setVisibility(View.VISIBLE);
                    downloadRateText.setText("");
                    loadRateText.setText("");
                    downloadRateText.setVisibility(View.VISIBLE);
                    loadRateText.setVisibility(View.VISIBLE);
                }

                break;

            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                if (!userPaused) {
                    // hide ads
                    this.hideAds(adView, startAppBanner);
                    closeButton.setVisibility(View.GONE);

                    // buffering complete now play video
                    if (!videoView.isPlaying()) {
                        try {
                            videoView.start();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    loadingBar.setVisibility(View.GONE);
                    downloadRateText.setVisibility(View.GONE);
                    loadRateText.setVisibility(View.GONE);
                }

                break;

            case MediaPlayer.MEDIA_INFO_DOWNLOAD_RATE_CHANGED:
                downloadRateText.setText((extra) + "kb/s  ");
                break;

        }

        return true;
    }

    /**
     * Below 15 percent the rate labels stay visible. At 15 or more the spinner is hidden and,
     * unless the user paused, start() is called on every update. Above 35 the ads are hidden as
     * well. For example, 20 starts playback with ads still visible, and 40 also hides them.
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        loadRateText.setText(percent + "%");

        if (percent < 15) {
            downloadRateText.setVisibility(View.VISIBLE);
            loadRateText.setVisibility(View.VISIBLE);
        } else {
            loadingBar.setVisibility(View.GONE);

            if (!userPaused) {
                if (percent > 35) {
                    // hide ads
                    this.hideAds(adView, startAppBanner);
                    closeButton.setVisibility(View.GONE);
                }

                try {
                    videoView.start();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * At the end of the stream the view is only paused. The activity stays open and no next server
     * is chosen.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        try {
            if (videoView != null) {
                videoView.pause();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Any player error, whatever the values of what and extra, fails over to the next server.
     * Returning true reports the error as handled.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        playNextServer("");
        return true;
    }

    /**
     * Stops playback and cancels any pending link resolution before the activity closes.
     */
    @Override
    public void finish() {

        try {
            if (videoView != null && videoView.isPlaying()) {
                videoView.stopPlayback();
                videoView.clearFocus();
            }

            this.cancelPendingRequests();
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.finish();
    }

    /**
     * Restarts the 2.7 second countdown after which serverText fades. Interrupting the previous
     * thread ends its sleep with an InterruptedException, so its fade never runs. Any fade already
     * running on the label is cancelled.
     */
    private void restartHideTimer() {
        if (hideThread != null) {
            hideThread.interrupt();
        }

        if (serverText.getAnimation() != null) {
            serverText.getAnimation().cancel();
            serverText.clearAnimation();
        }

        hideThread = new Thread(new Runnable() {

            public void run() {
                try {
                    Thread.sleep(2700);

                    runOnUiThread(new Runnable() {

                        public void run() {
                            serverText.startAnimation(fadeOutAnimation);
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
     * Stops every resolver that may be running, and is called before each new link and on finish.
     * Each HTTP client is disconnected before its task is cancelled. The FptPlayClient and FptPlay2Client
     * clients are cancelled through their own calls.
     */
    private void cancelPendingRequests() {
        if (requestTask != null && !requestTask.isCancelled()) {
            if (regexClient != null) {
                regexClient.disconnect();
            }

            if (channelClient != null) {
                channelClient.disconnect();
            }

            requestTask.cancel(true);
        }

        if (this.tv101Task != null && !this.tv101Task.isCancelled()) {
            if (this.tv101Client != null) {
                this.tv101Client.disconnect();
            }
            this.tv101Task.cancel(true);
        }

        if (fptPlayClient != null) {
            fptPlayClient.cancel();
        }

        if (fptPlay2Client != null) {
            fptPlay2Client.cancel();
        }
    }

    /**
     * The home button closes the player through finish, which also stops playback.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Maps remote and keyboard keys. MENU opens the server popup when it is not already showing.
     * PLAY_PAUSE shows the controller and toggles playback. DPAD_CENTER and ENTER toggle the
     * controller. BACK closes the player. Other keys go to the superclass.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean consumed = true;

        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                if (serverPopup != null && !serverPopup.getPopupWindow().isShowing()) {
                    serverPopup.showAt(serverText);
                } else {
                    consumed = super.onKeyUp(keyCode, event);
                }
                break;

            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                if (mediaController != null) {
                    mediaController.show();
                }

                if (videoView == null) {
                    consumed = super.onKeyUp(keyCode, event);
                } else {
                    if (!videoView.isPlaying()) {
                        videoView.start();
                    } else {
                        videoView.pause();
                    }
                }

                break;

            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if (mediaController == null) {
                    consumed = super.onKeyUp(keyCode, event);
                } else {
                    if (mediaController.isShowing()) {
                        mediaController.hide();
                    } else {
                        mediaController.show();
                    }
                }

                break;

            case KeyEvent.KEYCODE_BACK:
                finish();
                consumed = true;
                break;

            default:
                consumed = super.onKeyUp(keyCode, event);
        }

        return consumed;
    }

    /**
     * On a finger lift, the server label is toggled in two cases: the controller is hidden and the
     * video is not playing, or the controller is showing but the label is hidden. Showing the
     * label restarts its auto-hide timer. With no controller, the method returns false without
     * calling the superclass.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean result = false;

        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP:
                if (mediaController != null) {
                    if ((!mediaController.isShowing() && !videoView.isPlaying()) || (mediaController.isShowing() && serverText.getVisibility() != View.VISIBLE)) {
                        if (serverText.getVisibility() != View.VISIBLE) {
                            serverText.setVisibility(View.VISIBLE);
                            restartHideTimer();
                        } else {
                            serverText.setVisibility(View.GONE);
                        }
                    }
                } else {
                    return result;
                }

                break;
        }

        result = super.onTouchEvent(ev);

        return result;
    }
}
