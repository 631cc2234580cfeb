/*
 * Plays one live channel picked from an intent extra. The channel's comma-separated link list
 * becomes a numbered server list. Each entry is either handed straight to the CustomVideoView or
 * first turned into a playable stream URL by one of several prefix-specific lookups. loadStream is
 * the single entry point for every attempt: it cancels pending lookups and dispatches on
 * currentUrl. Each resolver ends in startVideoPlayer (first play) or reloadVideo (later plays) on
 * success, or in playNextServer on any failure, which advances the 1-based serverIndex and
 * re-enters loadStream. Around playback it runs sleep-then-fade timers for the overlay labels, a
 * 100 ms seek-bar refresh on progressHandler, a sliding channel list that swaps channels in place,
 * and ad views shown while paused and hidden while playing.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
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
import com.ralbevan.vn.util.HtmlUtils;
import com.ralbevan.vn.util.JsonDataParser;
import com.ralbevan.vn.util.MenuPopup;
import com.ralbevan.vn.util.ScreenMetrics;
import com.ralbevan.vn.widget.CustomVideoView;
import com.google.android.gms.ads.AdView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

 /**
  * Implements the buffering and info hooks itself, and serves as the click handler for the server
  * and menu labels that setupMenuControls registers.
  */
 @SuppressLint("NewApi")
 public class PlayerDefaultActivity extends BasePlayerActivity implements MediaPlayer.OnBufferingUpdateListener,
         MediaPlayer.OnInfoListener, OnClickListener {

     /**
      * Popup listing the current channel's servers, rebuilt by each parseServers call; null until
      * the first link list has been parsed.
      */
     private MenuPopup serverMenu = null;
     /**
      * Gates the seek-bar handlers: while false, the start or end of a drag snaps the bar back to
      * 0 instead of seeking.
      */
     private boolean userSeeking = false;
     /**
      * Taken from the category_type extra; the value 3 makes fetchChannels take the sliding-menu
      * list from MainActivity instead of from the current channel's category.
      */
     private int categoryType = 0;
     /**
      * 1-based position in serverUrls of the server being tried, so the URL in use is
      * serverUrls.get(serverIndex - 1); set back to 1 on a channel change and briefly to 0 while
      * playNextServer wraps around.
      */
     private int serverIndex = 1;
     /**
      * Prefix and user-agent pairs from AppController's VOD list; setVideoSource sends the value
      * of the first entry whose key starts currentUrl as the User-Agent header.
      */
     private ArrayList<ChannelEntry> userAgents;
     /**
      * Trimmed entries of the channel's link list in their original order, with entries shorter
      * than two characters left out.
      */
     private ArrayList<String> serverUrls;
     /**
      * Holds either a raw server entry, possibly starting with a resolver prefix such as vhtv1= or
      * tv101=, or the final stream URL a resolver produced; loadStream and setVideoSource both
      * read it.
      */
     private String currentUrl;
     /**
      * Sent as package_name in the resolver POST requests; readIntentExtras fills it from the user
      * profile when one exists, otherwise from the app's own package.
      */
     private String packageName;
     private Channel channel;
     private CustomVideoView videoView;
     private SurfaceHolder surfaceHolder;
     private TextView loadRateText, downloadRateText;
     private TextView serverText, mediaNameText;
     private TextView openMenuText;
     private TextView currentTimeText, totalTimeText;
     private LinearLayout mediaControllerLayout;
     private ProgressBar progressBar;
     private ImageView closeButton;
     private SeekBar seekBar;
     private ImageButton playPauseButton;
     /**
      * Sleep-then-fade timer threads; each schedule call interrupts the previous thread so only
      * the latest event starts a fade.
      */
     private Thread hideControlsThread, hideServerThread;
     private Animation controlsFadeAnim, serverFadeAnim;
     /**
      * Built while the activity is constructed on the main thread, so progressRunnable and all its
      * reposts run on the UI thread.
      */
     private Handler progressHandler = new Handler();
     /**
      * False until the first playback attempt. After that, resolvers call reloadVideo, which only
      * swaps the source, instead of startVideoPlayer, which also registers the player listeners.
      */
     private boolean playbackStarted = false;
     /**
      * Set when playNextServer wraps to the first server, cleared when a stream is prepared: a
      * second wrap means every server failed, and the servers are not tried again.
      */
     private boolean wrapped = false;
     /**
      * Read by the buffering callbacks: while true, buffering events neither restart playback nor
      * hide the ads.
      */
     private boolean userPaused = false;
     /**
      * System navigation bar size in pixels, looked up by addNavigationBarSize; 0 means it hasn't
      * been found yet, so the lookup is repeated.
      */
     private int navBarHeight = 0;
     private int screenHeight, screenWidth;
     private AdView adView;
     private Banner startAppBanner;
     private boolean adsDisabled = false;
     /**
      * Set by the first vmt= lookup, so only that lookup goes through checkCountry and later ones
      * call fetchChannel directly.
      */
     private boolean vmtStarted = false;
     private SlidingMenu slidingMenu;
     private ListView channelList;
     private ArrayList<Channel> channels;

     private CookieHttpClient cookieClient;
     /**
      * Latest task of each resolver kind, kept so cancelTasks can stop it. resolveTask is shared
      * by resolveChannelUrl, resolveWithRegex, fetchSiteUrl and resolveHplus, so only the most
      * recent of those four is tracked.
      */
     private ForegroundAsyncTask<Void, ApiResponse> resolveTask, vhtv1Task, talkTask, tv101Task, cookieTask, pageTask;
     private ForegroundAsyncTask<Void, String> vhtv2Task;
     /**
      * Each client is created inside a task's background step and stored here so cancelTasks can
      * disconnect it; every new request replaces the previous instance.
      */
     private HttpClient vhtv1Client, talkClient, tv101Client, resolveClient;
     private HttpClient formClient;
     private HttpConnector pageClient;
     /**
      * Created on first use and then reused, so cancelTasks can cancel whatever request the
      * instance has pending.
      */
     private FptPlayClient fptplayResolver;
     private FptPlay2Client fptplay2Resolver;
     /**
      * Time in milliseconds of the previous ACTION_UP; openMenuOnDoubleTap compares against it to
      * detect a double tap.
      */
     private long lastTapTime;

     @Override
     protected void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         setContentView(R.layout.activity_player_default);
         // With no network, only the error dialog is posted, with its finish flag set; no views,
         // listeners or ads are set up, so every view field stays null.
         if (!AppController.getInstance().isNetworkAvailable()) {
             showErrorMessage(getString(R.string.network_error), true);
         } else {
             adView = (AdView) findViewById(R.id.adView);
             startAppBanner = (Banner) findViewById(R.id.startAppBanner);
             // closeButton is looked up before bindViews because bindViews attaches its click
             // listener.
             closeButton = (ImageView) findViewById(R.id.button_close);

             // Without an app config, adsDisabled stays false and ads are loaded.
             User user = AppController.getInstance().getLoggedInUser();
             if (user != null)
                 adsDisabled = user.isVip();

             if (!adsDisabled) {
                 loadBanners();
                 closeButton.setVisibility(View.VISIBLE);
             } else {
                 hideAds(adView, startAppBanner);
                 closeButton.setVisibility(View.GONE);
             }

             // Order matters: bindViews fills the view fields and screen size that
             // setupMenuControls, readIntentExtras, setupPlayerListeners and setupSlidingMenu all
             // use, and readIntentExtras is the call that starts the first stream.
             userAgents = AppController.getInstance().getPlayUserAgents();
             trackScreen();
             bindViews();
             addNavigationBarSize();
             setupMenuControls();
             readIntentExtras();
             setupPlayerListeners();
             setupSlidingMenu();

             TextView infoText = (TextView) findViewById(R.id.textDeviceInfo);
             registerInfoReceiver(infoText);

             showChannelLogo(channel, null, 0);
         }
     }

     /**
      * Looks up the Android navigation bar dimension and adds it to one stored screen dimension:
      * height on tablets, width on phones. In portrait the resource is navigation_bar_height; in
      * landscape it is navigation_bar_height_landscape on tablets and navigation_bar_width on
      * phones. Nothing happens when the base check hasNavigationBar returns false.
      */
     private void addNavigationBarSize() {
         if (!hasNavigationBar()) {
             return;
         }
         hideSystemBars();
         if (navBarHeight == 0) {
             int orientation = getResources().getConfiguration().orientation;
             Resources resources = getResources();
             int resourceId;
             if (AppController.getInstance().isTablet(this)) {
                 resourceId = resources.getIdentifier(orientation == Configuration.ORIENTATION_PORTRAIT
                         ? "navigation_bar_height"
                         : "navigation_bar_height_landscape", "dimen", "android");
             } else {
                 resourceId = resources.getIdentifier(orientation == Configuration.ORIENTATION_PORTRAIT
                         ? "navigation_bar_height"
                         : "navigation_bar_width", "dimen", "android");
             }
             // getIdentifier returns 0 when the resource doesn't exist, which leaves navBarHeight
             // at 0 and makes the next call look again.
             if (resourceId > 0) {
                 navBarHeight = getResources().getDimensionPixelSize(resourceId);
             }
         }
         // Example: on a phone, a stored width of 1280 with a 96-pixel bar becomes 1376.
         if (AppController.getInstance().isTablet(this)) {
             screenHeight += navBarHeight;
         } else {
             screenWidth += navBarHeight;
         }
     }

     /**
      * After the hasNavigationBar check and hideSystemBars, stretches the video view to the
      * stored screenWidth by screenHeight. Called when the controls hide, when the menu key is
      * pressed and right after a stream is prepared.
      */
     private void fitVideoToScreen() {
         if (!hasNavigationBar()) {
             return;
         }
         // videoView is still null when onCreate stopped early for lack of network, so the resize
         // is skipped.
         if (videoView == null)
             return;

         hideSystemBars();

         ViewGroup.LayoutParams params = videoView.getLayoutParams();
         params.width = screenWidth;
         params.height = screenHeight;
         videoView.setLayoutParams(params);
     }

     /**
      * Starts a newly chosen channel without leaving the activity: marks the player as set up,
      * retitles, rebuilds serverUrls and the server popup from the channel's links, and loads the
      * first entry. Because playbackStarted is set first, a successful lookup goes through
      * reloadVideo and keeps the listeners that startVideoPlayer registered earlier.
      */
     private void loadCurrentChannel() {
         playbackStarted = true;
         showChannelTitle();
         parseServers(channel.getLink());
         // No usable link posts the channel error dialog with the finish flag set.
         if (serverUrls == null || serverUrls.size() == 0) {
             try {
                 showErrorMessage(getString(R.string.txt_error_channel), true);
             } catch (Exception ex) {
                 ex.printStackTrace();
             }
         } else {
             currentUrl = serverUrls.get(0);
             loadStream();
         }
     }

     private void setupSlidingMenu() {
         slidingMenu = new SlidingMenu(this);
         slidingMenu.setMode(SlidingMenu.LEFT);
         slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
         slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
         slidingMenu.setShadowDrawable(R.drawable.shadow_left);
         slidingMenu.setBehindOffsetRes(R.dimen.sliding_offset);
         // Example: a screenWidth of 1920 gives a 1280-pixel menu; screenWidth was already filled
         // in by bindViews.
         slidingMenu.setBehindWidth(screenWidth * 2 / 3);
         slidingMenu.setFadeDegree(0.35f);
         slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
         slidingMenu.setMenu(R.layout.layout_media_player_sliding_menu);
         channelList = (ListView) slidingMenu.findViewById(R.id.listview_content);
         int androidVersion = AppController.getInstance().getSdkVersion();
         // Fast scroll is off on API levels 11 to 13 and on for every other level.
         if (androidVersion == Build.VERSION_CODES.HONEYCOMB || androidVersion == Build.VERSION_CODES.HONEYCOMB_MR1
                 || androidVersion == Build.VERSION_CODES.HONEYCOMB_MR2) {
             channelList.setFastScrollEnabled(false);
         } else {
             channelList.setFastScrollEnabled(true);
         }

         // While the list is open, the label offers to close it and the media controller is
         // hidden.
         slidingMenu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
             @Override
             public void onOpened() {
                 openMenuText.setText(getString(R.string.txt_close_menu));
                 openMenuText.setVisibility(View.VISIBLE);
                 mediaControllerLayout.setVisibility(View.GONE);
             }
         });

         // After closing, the label stays only while the controller is visible, and the server
         // label's fade timer starts again.
         slidingMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
             @Override
             public void onClosed() {
                 openMenuText.setText(getString(R.string.txt_open_menu));
                 if (mediaControllerLayout.getVisibility() != View.VISIBLE) {
                     openMenuText.setVisibility(View.GONE);
                 }
                 scheduleServerTextFade();
             }
         });

         // The adapter is attached only when the background load finishes, so rows appear once
         // fetchChannels has returned.
         loadChannelList();

         channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
             @Override
             public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                 // A channel without links leaves the current stream playing and only shows a
                 // notice.
                 Channel selectedChannel = channels.get(position);
                 if (selectedChannel == null || selectedChannel.getLink() == null || selectedChannel.getLink().isEmpty()) {
                     showInfoDialog(getString(R.string.notification),
                             getString(R.string.txt_updating_data));
                 } else {
                     // change channel
                     if (slidingMenu != null && slidingMenu.isMenuShowing()) {
                         // The sliding menu is closed first so the player is uncovered while the
                         // new channel loads.
                         slidingMenu.toggle();
                     }
                     progressBar.setVisibility(View.VISIBLE);
                     // State for the new channel is reset before loadCurrentChannel parses its
                     // links: back to the first server, and userPaused cleared so buffering
                     // callbacks may restart playback.
                     serverIndex = 1;
                     channel = selectedChannel;
                     userPaused = false;
                     loadCurrentChannel();
                     showChannelLogo(channel, null, 0);
                 }
             }
         });
     }

     /**
      * Loads the sliding-menu channels in the background through fetchChannels, which writes the
      * channels field directly; the method's return value is not used here.
      */
     private void loadChannelList() {

         ForegroundAsyncTask<Void, Void> task = new ForegroundAsyncTask<Void, Void>(false, this) {
             @Override
             protected Void runInBackground(Void... params) throws Exception {
                 fetchChannels();
                 return null;
             }

             @Override
             protected void onResult(Void voids) {
                 // fetchChannels leaves channels null when there is no current channel; an empty
                 // list gives the adapter something to work with.
                 if (channels == null) {
                     channels = new ArrayList<Channel>();
                 }
                 // The adapter is created and attached inside runOnUiThread because it changes
                 // channelList.
                 runOnUiThread(new Runnable() {
                     @Override
                     public void run() {
                         ChannelAdapter adapter = new ChannelAdapter(PlayerDefaultActivity.this, channels);
                         channelList.setAdapter(adapter);
                         adapter.setListener(new ChannelSelectListener() {
                             @Override
                             public void onChannelSelected(View v, Channel channel) {
                                 // ChannelAdapter reports a selection on a row's view here, and a
                                 // ChannelPopupMenu is opened anchored on that view.
                                 new ChannelPopupMenu(PlayerDefaultActivity.this, channel, v, false);
                             }
                         });
                     }
                 });
             }
         };

         // executeOnExecutor exists only from API 11; there the task goes to the shared thread
         // pool, and older releases fall back to execute(). Every task below uses the same switch.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
             task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
         } else {
             task.execute();
         }
     }

     /**
      * Chooses the channel source by categoryType: 3 reads MainActivity's list, and anything else
      * reads AppController's channels for the current channel's category id.
      */
     private ArrayList<Channel> fetchChannels() {
         if (categoryType == 3) {
             channels = MainActivity.getInstance().getFavouriteChannels();
         } else if (channel == null) {
             return null;
         } else {
             channels = AppController.getInstance().getChannelsByType(channel.getCategoryId());
         }
         return channels;
     }

     /**
      * Moves to the next server and loads it; every resolver failure path ends here. serverIndex
      * is incremented and used 1-based, so serverUrls.get(serverIndex - 1) is the next entry. Past
      * the end it becomes 0 and the method calls itself, which raises it to 1 and restarts from
      * the first server. With three servers the indices go 2, 3, then back to 1. Returns true only
      * when this call picked an entry itself; on the wrap-around path it returns false even though
      * the inner call loads the first server. A second wrap with no stream prepared since the
      * first, or an empty list, stops with txt_error_channel instead.
      */
     private boolean playNextServer(String msg) {
         boolean playNext = false;
         // The spinner is shown at once; onPrepared, buffering end or the play listener hides it
         // again.
         progressBar.setVisibility(View.VISIBLE);
         serverIndex++;

         if (videoView != null) {
             // Stopping the old stream is posted to the UI thread because this method is reached
             // from network callbacks as well as from UI events.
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

         if (serverUrls != null && serverUrls.size() >= serverIndex && serverIndex > 0) {
             playNext = true;
             currentUrl = serverUrls.get(serverIndex - 1);

             // Passes the zero-based index of the server now loading to the menu, the same index
             // parseServers and setupServerMenu pass.
             serverMenu.removeItem((serverIndex - 1));
             loadStream();
         } else if (wrapped || serverUrls == null || serverUrls.isEmpty()) {
             progressBar.setVisibility(View.GONE);
             showErrorMessage(getString(R.string.txt_error_channel), false);
         } else {
             wrapped = true;
             serverIndex = 0;
             playNextServer("");
         }
         return playNext;
     }

     /**
      * Turns the channel's link string into serverUrls and a new server popup. The text goes
      * through AppUtils.cleanText, is split on commas and each part trimmed. Parts shorter than
      * two characters are dropped, and each kept part is labelled with txt_server_name and its
      * 1-based number. Example: "a, u1 ,,u2" gives serverUrls [u1, u2] labelled 1 and 2. The early
      * null returns leave serverUrls and serverMenu as they were.
      */
     private ArrayList<String> parseServers(String data) {
         if (data == null || data.isEmpty()) {
             return null;
         }
         data = AppUtils.cleanText(data);
         if (data == null || data.trim().length() == 0) {
             return null;
         }

         String[] urls = data.split(",");

         if (urls == null || urls.length == 0) {
             return null;
         }
         serverUrls = new ArrayList<String>();
         ArrayList<PopupMenuItem> items = new ArrayList<PopupMenuItem>();
         for (int i = 0; i < urls.length; i++) {
             String url = urls[i].trim();
             if (url != null && url.length() >= 2) {
                 serverUrls.add(url);
                 // Numbering uses the list size after the add, so dropped entries leave no gaps in
                 // the labels.
                 String name = String.format(Locale.ENGLISH, getString(R.string.txt_server_name), serverUrls.size());
                 items.add(new PopupMenuItem(name, url));
             }
         }

         serverMenu = new MenuPopup(this, items);
         // Hands the new menu the zero-based index of the server about to play, then wires its
         // item and dismiss listeners.
         serverMenu.removeItem(serverIndex - 1);
         setupServerMenu();
         return serverUrls;
     }

     private void setupPlayerListeners() {
         // CustomVideoView reports play and pause: playing hides the ads, close button and loading
         // indicators, and pausing brings ads and the close button back unless the user is
         // ad-free.
         videoView.setOnPlayPauseListener(new CustomVideoView.OnPlayPauseListener() {
             @Override
             public void onPlayStarted() {
                 hideAds(adView, startAppBanner);
                 closeButton.setVisibility(View.GONE);
                 progressBar.setVisibility(View.GONE);
                 downloadRateText.setVisibility(View.GONE);
                 loadRateText.setVisibility(View.GONE);
             }

             @Override
             public void onPlayPaused() {
                 if (!adsDisabled) {
                     refreshBanners(adView, startAppBanner);
                     closeButton.setVisibility(View.VISIBLE);
                 }
             }
         });

         playPauseButton.setOnClickListener(new OnClickListener() {
             @Override
             public void onClick(View v) {
                 // isPlaying is read before togglePlayPause changes the state.
                 boolean paused = videoView.isPlaying();
                 togglePlayPause();
                 userPaused = paused;
             }
         });

         seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
             @Override
             public void onStartTrackingTouch(SeekBar seekBar) {
                 // The movement of the seek bar has begun
                 if (!userSeeking) {
                     PlayerDefaultActivity.this.seekBar.setProgress(0);
                 } else {
                     // While seeking, the periodic refresh is removed so it doesn't move the thumb
                     // during the drag.
                     progressHandler.removeCallbacks(progressRunnable);
                 }
             }

             @Override
             public void onStopTrackingTouch(SeekBar seekBar) {
                 // The movement of the seek bar has finished
                 if (!userSeeking) {
                     PlayerDefaultActivity.this.seekBar.setProgress(0);
                 } else {
                     progressHandler.removeCallbacks(progressRunnable);
                     int totalDuration = videoView.getDuration();
                     // The 0 to 100 progress is turned back into a position within the total
                     // duration by the base helper; startProgressUpdates then restarts the 100 ms
                     // refresh removed above.
                     int currentPosition = calcSeekOffset(seekBar.getProgress(), totalDuration);
                     videoView.seekTo(currentPosition);
                     startProgressUpdates();
                 }
             }

             @Override
             public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
             }
         });
     }

     /**
      * Starts or pauses based on the current state; returns early while the views aren't bound.
      */
     private void togglePlayPause() {
         if (videoView == null || playPauseButton == null) {
             return;
         }

         if (videoView.isPlaying()) {
             videoView.pause();
         } else {
             videoView.start();
         }

         // The icon comes from isPlaying read again after the call, not from the branch just
         // taken.
         if (videoView.isPlaying()) {
             playPauseButton.setImageResource(R.drawable.mediacontroller_pause);
         } else {
             playPauseButton.setImageResource(R.drawable.mediacontroller_play);
         }
     }

     private void bindViews() {
         mediaControllerLayout = (LinearLayout) findViewById(R.id.layoutMediaController);
         mediaNameText = (TextView) findViewById(R.id.textMediaName);
         currentTimeText = (TextView) findViewById(R.id.textCurrentTime);
         totalTimeText = (TextView) findViewById(R.id.textTotalTime);
         playPauseButton = (ImageButton) findViewById(R.id.buttonPlayPause);
         seekBar = (SeekBar) findViewById(R.id.mediacontrollerSeekbar);
         videoView = (CustomVideoView) findViewById(R.id.video_player);
         progressBar = (ProgressBar) findViewById(R.id.progress_bar_player);
         downloadRateText = (TextView) findViewById(R.id.textview_download_rate);
         loadRateText = (TextView) findViewById(R.id.textview_load_rate);
         serverText = (TextView) findViewById(R.id.textview_server);
         openMenuText = (TextView) findViewById(R.id.textview_open_menu);

         RelativeLayout layoutTip = (RelativeLayout) findViewById(R.id.layoutPlayerTip);
         TextView tipButton = (TextView) findViewById(R.id.buttonTipDone);
         TextView brightnessInfo = (TextView) findViewById(R.id.brightnessInfo);
         // The brightness label is passed to the base class.
         setInfoView(brightnessInfo);

         setupTipView(layoutTip,  tipButton);
         // Tapping close hides the ads only until the next pause, when the pause listener shows
         // them again.
         closeButton.setOnClickListener(new OnClickListener() {
             @Override
             public void onClick(View v) {
                 hideAds(adView, startAppBanner);
                 closeButton.setVisibility(View.GONE);
             }
         });
         // The screen size read here sets the sliding menu width and the size the video view is
         // stretched to.
         ScreenMetrics metrics = new ScreenMetrics(this);
         screenHeight = metrics.getHeight();
         screenWidth = metrics.getWidth();

         // A fade_out view animation doesn't change visibility by itself, so when it ends the
         // controller is set GONE, and the video view is stretched to the screen again.
         controlsFadeAnim = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
         controlsFadeAnim.setAnimationListener(new Animation.AnimationListener() {

             @Override
             public void onAnimationStart(Animation animation) {
             }

             @Override
             public void onAnimationRepeat(Animation animation) {
             }

             @Override
             public void onAnimationEnd(Animation animation) {
                 if (mediaControllerLayout != null) {
                     mediaControllerLayout.setVisibility(View.GONE);
                 }
                 fitVideoToScreen();
             }
         });

         // Starts the first 2.7-second countdown so the controls hide without user action.
         scheduleControlsFade();

         final ImageButton unlockButton = (ImageButton) findViewById(R.id.buttonLockScreen);
         ImageButton lockButton = (ImageButton) findViewById(R.id.image_lock);

         // Locking through the base setLocked shows a separate unlock button; tapping that button
         // unlocks and hides itself again.
         lockButton.setOnClickListener(new OnClickListener() {
             @Override
             public void onClick(View v) {
                 setLocked(true);
                 unlockButton.setVisibility(View.VISIBLE);
             }
         });

         unlockButton.setOnClickListener(new OnClickListener() {

             @Override
             public void onClick(View v) {
                 setLocked(false);
                 unlockButton.setVisibility(View.GONE);
             }
         });

     }

     /**
      * Registers this activity as click handler for the two labels and prepares their shared fade,
      * then starts the first hide countdown.
      */
     private void setupMenuControls() {
         serverText.setOnClickListener(this);
         openMenuText.setOnClickListener(this);
         serverFadeAnim = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
         serverFadeAnim.setAnimationListener(new Animation.AnimationListener() {

             @Override
             public void onAnimationStart(Animation animation) {
             }

             @Override
             public void onAnimationRepeat(Animation animation) {
             }

             @Override
             public void onAnimationEnd(Animation animation) {
                 // When the fade ends, each label is hidden only if what it opens is closed: the
                 // server label stays while the server popup shows, and the menu label stays while
                 // the sliding menu is open. serverMenu may still be null at this point.
                 if (serverMenu == null || !serverMenu.getPopupWindow().isShowing()) {
                     serverText.setVisibility(View.GONE);
                 }

                 if (slidingMenu != null && !slidingMenu.isMenuShowing()) {
                     openMenuText.setVisibility(View.GONE);
                 }
             }
         });

         scheduleServerTextFade();
     }

     /**
      * Reads the launch extras and starts the first server. The launching intent must carry an
      * extras bundle, with a Parcelable channel under "channel"; category_type defaults to 0.
      */
     private void readIntentExtras() {
         Bundle extras = getIntent().getExtras();

         categoryType = extras.getInt("category_type", 0);
         channel = extras.getParcelable("channel");

         // A missing channel posts the error dialog with its finish flag set, and nothing is
         // loaded.
         if (channel == null) {
             try {
                 showErrorMessage(getString(R.string.txt_msg_error_occurred), true);
             } catch (Exception ex) {
                 ex.printStackTrace();
             }
         } else {
             showChannelTitle();

             parseServers(channel.getLink());
             // No usable link: the dialog is posted and finish() runs straight away; the dialog is
             // queued through a helper thread, so it is shown after this method returns.
             if (serverUrls == null || serverUrls.size() == 0) {
                 try {
                     showErrorMessage(getString(R.string.txt_error_channel), true);
                 } catch (Exception ex) {
                     ex.printStackTrace();
                 }
                 finish();

             } else {
                 // The first entry plays first, matching the initial serverIndex of 1.
                 currentUrl = serverUrls.get(0);
                 // packageName is set only here, so later channel changes through the sliding menu
                 // keep the value chosen for the first channel.
                 AppUpdate profile = AppController.getInstance().getAppUpdate();
                 if (profile != null) {
                     packageName = profile.getPackageName();
                 } else {
                     packageName = getPackageName();
                 }
                 loadStream();
             }
         }

     }

     private void showChannelTitle() {
         if (channel != null && mediaNameText != null) {
             // The title is HTML: the localized prefix followed by the channel name inside a
             // yellow font tag.
             String title = getString(R.string.txt_watching_channel) + " <font color=\"#FFD510\">" + channel.getName()
                     + "</font>";
             mediaNameText.setText(HtmlUtils.fromHtml(title));
             // Selection is what lets a TextView with marquee ellipsizing scroll its text.
             mediaNameText.setSelected(true);
         }
     }

     /**
      * Points the video view at currentUrl, adding a User-Agent header when some userAgents key is
      * a prefix of the URL; the first matching entry wins. Example: if an entry's key equals the
      * start of currentUrl, that entry's value is sent as the User-Agent and the later entries are
      * not checked. Any exception while setting the source moves to the next server.
      */
     private void setVideoSource() {
         boolean headerFound = false;
         Map<String, String> headers = new HashMap<String, String>();

         try {
             if (userAgents != null) {
                 for (int i = 0; i < userAgents.size(); i++) {
                     ChannelEntry item = userAgents.get(i);
                     if (currentUrl.indexOf(item.getKey()) == 0) {
                         headers.put("User-Agent", item.getValue());
                         headerFound = true;
                         break;
                     }
                 }
             }

             // Without a match the plain overload is used, so no extra headers are sent.
             if (!headerFound) {
                 videoView.setVideoURI(Uri.parse(currentUrl));
             } else {
                 videoView.setVideoURI(Uri.parse(currentUrl), headers);
             }

             videoView.requestFocus();
         } catch (Exception ex) {
             ex.printStackTrace();
             playNextServer("");
         }

     }

     /**
      * First-time playback setup: sets the source and registers the prepared, completion and error
      * listeners, which stay on the video view for later reloadVideo calls. An empty URL is
      * replaced with the placeholder "http" and skipped. playbackStarted is set on both paths, so
      * later lookups take the reloadVideo route.
      */
     private void startVideoPlayer() {
         if (currentUrl == null || currentUrl.isEmpty()) {
             currentUrl = "http";
             playbackStarted = true;
             playNextServer("");
             return;
         }
         playbackStarted = true;
         try {
             surfaceHolder = videoView.getHolder();
             // Requests the RGBX_8888 pixel format on the video surface before the source is set.
             surfaceHolder.setFormat(PixelFormat.RGBX_8888);
             videoView.setOnInfoListener(PlayerDefaultActivity.this);
             setVideoSource();

             videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                 @Override
                 public void onPrepared(MediaPlayer mp) {
                     wrapped = false;
                     // On prepare: stretch to the screen, start, hide the spinner, attach the
                     // surface, keep the screen on and show the total time. The seek bar is reset
                     // to a 0 to 100 range and startProgressUpdates starts the periodic refresh.
                     applyVideoSize(mp);
                     videoView.start();
                     progressBar.setVisibility(View.GONE);
                     mp.setDisplay(surfaceHolder);
                     mp.setScreenOnWhilePlaying(true);
                     mp.setOnBufferingUpdateListener(PlayerDefaultActivity.this);
                     totalTimeText.setText("" + formatTime((long) mp.getDuration()));
                     seekBar.setProgress(0);
                     seekBar.setMax(100);
                     startProgressUpdates();

                     // From here on, any info event only hides the spinner and is reported as
                     // handled.
                     mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                         @Override
                         public boolean onInfo(MediaPlayer mp, int what, int extra) {
                             progressBar.setVisibility(View.GONE);
                             return true;
                         }
                     });

                     // The controls are shown once playback starts and their fade timer restarts,
                     // so they hide about 2.7 s later.
                     fitVideoToScreen();
                     mediaControllerLayout.setVisibility(View.VISIBLE);
                     scheduleControlsFade();
                 }
             });
         } catch (NoClassDefFoundError ex) {
             ex.printStackTrace();
             playNextServer("");
             return;
         } catch (Exception ex) {
             ex.printStackTrace();
             playNextServer("");
             return;
         }

         // At the end of a stream the player pauses and hides the spinner; it does not move to
         // another server.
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

         // Any playback error tries the next server. Returning true tells MediaPlayer the error
         // was handled, so the completion listener is not called as well.
         videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
             @Override
             public boolean onError(MediaPlayer mp, int what, int extra) {
                 try {
                     playNextServer("");
                 } catch (Exception ex) {
                     ex.printStackTrace();
                 }
                 return true;
             }
         });
     }

     /**
      * Swaps the stream on the existing player: stops the current stream, sets the new source and
      * relies on the listeners registered by startVideoPlayer. An empty currentUrl becomes the
      * placeholder "http" and the next server is tried.
      */
     private void reloadVideo() {
         if (videoView != null) {
             videoView.stopPlayback();
             videoView.clearFocus();
         }
         if (currentUrl == null || currentUrl.isEmpty()) {
             currentUrl = "http";
             playNextServer("");
             return;
         }
         setVideoSource();
         // Reports the zero-based index of the current server to the menu, as the other load paths
         // do.
         serverMenu.removeItem((serverIndex - 1));
     }

     /**
      * The view always takes screenWidth by screenHeight; the video's own dimensions play no part,
      * so its aspect ratio is not kept.
      */
     private void applyVideoSize(MediaPlayer mp) {
         ViewGroup.LayoutParams params = videoView.getLayoutParams();
         params.width = screenWidth;
         params.height = screenHeight;
         videoView.setLayoutParams(params);
     }

     @Override
     public boolean onInfo(MediaPlayer mp, int what, int extra) {
         // Buffering start pauses a playing video and shows the spinner with blank rate labels.
         // Buffering end restarts playback unless userPaused, hiding the ads, and then hides the
         // indicators in every case. Returns true for all codes, so other info events also count
         // as handled.
         switch (what) {
             case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                 if (videoView.isPlaying()) {
                     videoView.pause();
                     progressBar.setVisibility(View.VISIBLE);
                     downloadRateText.setText("");
                     loadRateText.setText("");
                     downloadRateText.setVisibility(View.VISIBLE);
                     loadRateText.setVisibility(View.VISIBLE);
                 }
                 break;
             case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                 if (!userPaused) {
                     hideAds(adView, startAppBanner);
                     closeButton.setVisibility(View.GONE);
                     if (!videoView.isPlaying()) {
                         try {
                             videoView.start();
                         } catch (Exception ex) {
                             ex.printStackTrace();
                             // A failed restart after buffering moves to the next server.
                             playNextServer("");
                         }
                     }
                 }
                 progressBar.setVisibility(View.GONE);
                 downloadRateText.setVisibility(View.GONE);
                 loadRateText.setVisibility(View.GONE);
                 break;
         }

         return true;
     }

     @Override
     public void onBufferingUpdate(MediaPlayer mp, int percent) {
         // The buffered percentage is shown as text on each update.
         loadRateText.setText(percent + "%");

         // Below 15% only the rate labels are shown. From 15% up, the spinner hides and, unless
         // userPaused, start() is called on every update, with ads hidden only above 25%. Example:
         // 20% starts playback with the ads still up; 30% also hides them.
         if (percent < 15) {
             downloadRateText.setVisibility(View.VISIBLE);
             loadRateText.setVisibility(View.VISIBLE);
         } else {
             progressBar.setVisibility(View.GONE);
             if (!userPaused) {
                 if (percent > 25) {
                     hideAds(adView, startAppBanner);
                     closeButton.setVisibility(View.GONE);
                 }
                 try {
                     videoView.start();
                 } catch (Exception ex) {
                     ex.printStackTrace();
                     playNextServer("");
                 }
             }
         }
     }

     @Override
     public void onPause() {
         super.onPause();
     }

     /**
      * Posts showMessageDialog to the UI thread from a short-lived helper thread, so the dialog is
      * queued after the UI thread's current work, such as the rest of onCreate, instead of being
      * shown inside the caller. It can be called from any thread.
      */
     private synchronized void showErrorMessage(final String message, final boolean finishActivity) {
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
      * Needs serverMenu, which parseServers creates.
      */
     private void showServerMenu() {
         serverMenu.showAt(serverText);
     }

     /**
      * Wires a freshly built popup: picking a row makes that server current and loads it, and
      * dismissing the popup hides both labels.
      */
     private void setupServerMenu() {
         serverMenu.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
             @Override
             public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                 serverMenu.dismiss();
                 userPaused = false;
                 // The row position is zero-based and serverIndex is 1-based: picking the second
                 // row sets serverIndex to 2, and a later failure in playNextServer moves on to
                 // the third entry.
                 serverIndex = position + 1;
                 serverMenu.removeItem(position);

                 PopupMenuItem menuItem = null;

                 try {
                     // The URL is read back from the adapter row; a failed read or a null row
                     // shows a toast instead of loading.
                     menuItem = (PopupMenuItem) parent.getAdapter().getItem(position);
                 } catch (Exception ex) {
                     ex.printStackTrace();
                 }

                 if (menuItem == null) {
                     Toast.makeText(PlayerDefaultActivity.this, getString(R.string.txt_error_channel), Toast.LENGTH_LONG).show();
                 } else {
                     progressBar.setVisibility(View.VISIBLE);
                     currentUrl = menuItem.getUrl();
                     // The old stream is stopped before loadStream, because loadStream only
                     // cancels lookups and leaves the player running.
                     if (videoView != null) {
                         videoView.stopPlayback();
                         videoView.clearFocus();
                     }
                     loadStream();
                 }
             }
         });

         serverMenu.getPopupWindow().setOnDismissListener(new PopupWindow.OnDismissListener() {

             @Override
             public void onDismiss() {
                 serverText.setVisibility(View.GONE);
                 openMenuText.setVisibility(View.GONE);
             }
         });
     }

     /**
      * Restarts the server label's 2.7-second hide timer. The old thread is interrupted, so its
      * sleep throws and it never starts its fade, and any fade already running is cancelled.
      * Example: calls at 0 s and 2 s start the fade at about 4.7 s instead of 2.7 s.
      */
     private void scheduleServerTextFade() {
         if (hideServerThread != null) {
             hideServerThread.interrupt();
         }

         if (serverText.getAnimation() != null) {
             serverText.getAnimation().cancel();
             serverText.clearAnimation();
         }

         hideServerThread = new Thread(new Runnable() {
             @Override
             public void run() {
                 try {
                     Thread.sleep(2700);
                     // After the delay the fade is posted to the UI thread, because views may only
                     // be animated from there.
                     runOnUiThread(new Runnable() {
                         @Override
                         public void run() {
                             serverText.startAnimation(serverFadeAnim);
                         }
                     });
                 } catch (InterruptedException ex) {
                     ex.printStackTrace();
                 }
             }
         });
         hideServerThread.start();
     }

     /**
      * Same timer as scheduleServerTextFade, applied to the media controller; when its fade ends,
      * the controller is hidden and the video view resized.
      */
     private void scheduleControlsFade() {
         if (hideControlsThread != null) {
             hideControlsThread.interrupt();
         }

         if (mediaControllerLayout.getAnimation() != null) {
             mediaControllerLayout.getAnimation().cancel();
             mediaControllerLayout.clearAnimation();
         }
         hideControlsThread = new Thread(new Runnable() {
             @Override
             public void run() {
                 try {
                     Thread.sleep(2700);
                     runOnUiThread(new Runnable() {
                         @Override
                         public void run() {
                             mediaControllerLayout.startAnimation(controlsFadeAnim);
                         }
                     });
                 } catch (InterruptedException ex) {
                     ex.printStackTrace();
                 }
             }
         });
         hideControlsThread.start();
     }

     /**
      * Refreshes the time labels and seek bar every 100 ms once startProgressUpdates has posted it.
      * It reposts itself, and only the seek handlers and finish remove it.
      */
     private Runnable progressRunnable = new Runnable() {
         @Override
         public void run() {
             long duration = videoView.getDuration();
             long position = videoView.getCurrentPosition();
             totalTimeText.setText("" + formatTime(duration));
             currentTimeText.setText("" + formatTime(position));

             // A zero duration, as before the length is known, keeps the bar at 0 instead of
             // dividing by it.
             if (duration == 0) {
                 PlayerDefaultActivity.this.seekBar.setProgress(0);
             } else {
                 int progress = calcProgressPercent(position, duration);
                 PlayerDefaultActivity.this.seekBar.setProgress(progress);
             }

             // Refresh again after 100 milliseconds
             progressHandler.postDelayed(this, 100);
         }
     };

     /**
      * Resolves a link that matches a configured ChannelGroup group by POSTing package_name and the link
      * to the group's API URL. A response code other than 100, or a blank body, moves to the next
      * server. The group type says what the body holds: 1 is the stream URL itself; 2 is JSON with
      * a page URL, regex, user agent and request method; 3 has a site type in place of the regex.
      * Any other type moves on.
      */
     private void resolveChannelUrl(final ChannelGroup group, final String link) {
         resolveTask = new ForegroundAsyncTask<Void, ApiResponse>(false, this) {
             @Override
             protected ApiResponse runInBackground(Void... params) throws Exception {
                 List<RequestParam> postData = new ArrayList<RequestParam>();
                 postData.add(new RequestParam("package_name", packageName));
                 postData.add(new RequestParam("channel", link));
                 formClient = new HttpClient();
                 return formClient.request(group.getApiUrl(), "POST", postData);
             }

             @Override
             protected void onResult(ApiResponse result) {
                 if (result.getCode() != 100) {
                     playNextServer("");
                 } else {
                     String data = result.getData();
                     if (data == null || data.trim().isEmpty()) {
                         playNextServer("");
                         return;
                     }

                     // Bodies from encoded groups go through AppUtils.cleanText before use.
                     if (group.isEncoded()) {
                         data = AppUtils.cleanText(data);
                     }

                     if (group.getType() == 1) {
                         try {
                             // Type 1 sends the result back through loadStream, so the returned
                             // URL may carry a resolver prefix of its own and be resolved again.
                             currentUrl = data;
                             loadStream();
                         } catch (Exception ex) {
                             ex.printStackTrace();
                             playNextServer("");
                         }
                     } else if (group.getType() == 2) {
                         try {
                             JSONObject json = new JSONObject(data);
                             String pageUrl = JsonDataParser.getString(json, "url");
                             String pattern = JsonDataParser.getString(json, "pattern");
                             String userAgent = JsonDataParser.getString(json, "user_agent");
                             String requestMethod = JsonDataParser.getString(json, "request_method");
                             // The regex is applied to the fetched page in resolveWithRegex;
                             // siteType stays null on this path.
                             resolveWithRegex(group, pageUrl, pattern, userAgent, requestMethod, null, link);
                         } catch (JSONException ex) {
                             ex.printStackTrace();
                             playNextServer("");
                         } catch (Exception ex) {
                             ex.printStackTrace();
                             playNextServer("");
                         }
                     } else if (group.getType() == 3) {
                         try {
                             JSONObject json = new JSONObject(data);
                             String pageUrl = JsonDataParser.getString(json, "url");
                             String siteType = JsonDataParser.getString(json, "site_type");
                             String userAgent = JsonDataParser.getString(json, "user_agent");
                             String requestMethod = JsonDataParser.getString(json, "request_method");
                             // No regex here: resolveWithRegex hands the fetched page to
                             // fetchSiteUrl together with this site type.
                             resolveWithRegex(group, pageUrl, null, userAgent, requestMethod, siteType, link);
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
         };

         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
             resolveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
         } else {
             resolveTask.execute();
         }

     }

     /**
      * Fetches pageUrl with the given method and user agent. For type 2 it extracts the stream URL
      * with the regex; for type 3 it hands the whole page to fetchSiteUrl. Runs as resolveTask,
      * replacing the handle of the task that called it.
      */
     private void resolveWithRegex(final ChannelGroup group, final String pageUrl, final String regexPattern, final String userAgent,
                                   final String requestMethod, final String siteType, final String link) {
         resolveTask = new ForegroundAsyncTask<Void, ApiResponse>(false, this) {
             @Override
             protected ApiResponse runInBackground(Void... params) throws Exception {
                 resolveClient = new HttpClient();
                 return resolveClient.requestWithUserAgent(pageUrl, requestMethod, null, userAgent);
             }

             @Override
             protected void onResult(ApiResponse result) {
                 if (result.getCode() != 100) {
                     playNextServer("");
                 } else {
                     String data = result.getData();
                     if (data == null || data.trim().isEmpty()) {
                         playNextServer("");
                         return;
                     }

                     if (group.getType() == 2) {
                         Pattern pattern = Pattern.compile(regexPattern);
                         Matcher matcher = pattern.matcher(data);
                         // Only the first match counts, and its first capture group is taken as
                         // the URL. Example: a pattern src="([^"]+)" applied to a page containing
                         // src="live.m3u8" yields live.m3u8.
                         if (matcher.find()) {
                             currentUrl = matcher.group(1);
                             // The extracted URL is played directly, without going back through
                             // loadStream, so it is not checked for prefixes.
                             if (playbackStarted) {
                                 reloadVideo();
                             } else {
                                 startVideoPlayer();
                             }
                         } else {
                             playNextServer("");
                         }
                     } else if (group.getType() == 3) {
                         fetchSiteUrl(data, siteType, link);
                     } else {
                         playNextServer("");
                     }
                 }
             }
         };

         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
             resolveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
         } else {
             resolveTask.execute();
         }
     }

     /**
      * Sends the fetched page content, with package name, site type and channel id, to the site
      * API set in preferences, and plays the URL that comes back. Without a configured API URL it
      * goes straight to the next server.
      */
     private void fetchSiteUrl(final String content, final String siteType, final String channelId) {
         final String apiUrl = AppController.getInstance().getPreferences().getChangeContentUrl();
         if (apiUrl == null || apiUrl.isEmpty()) {
             playNextServer("");
             return;
         }
         resolveTask = new ForegroundAsyncTask<Void, ApiResponse>(false, this) {
             @Override
             protected ApiResponse runInBackground(Void... params) throws Exception {
                 List<RequestParam> postData = new ArrayList<RequestParam>();
                 postData.add(new RequestParam("package_name", packageName));
                 postData.add(new RequestParam("siteType", siteType));
                 postData.add(new RequestParam("channel", channelId));
                 postData.add(new RequestParam("content", content));
                 formClient = new HttpClient();
                 return formClient.request(apiUrl, "POST", postData);
             }

             @Override
             protected void onResult(ApiResponse result) {
                 if (result.getCode() != 100) {
                     playNextServer("");
                 } else {
                     String data = result.getData();
                     if (data == null || data.trim().isEmpty()) {
                         playNextServer("");
                         return;
                     }
                     try {
                         // The reply is cleaned and sent through loadStream, so it may be another
                         // prefixed link.
                         data = AppUtils.cleanText(data);
                         currentUrl = data;
                         loadStream();
                     } catch (Exception ex) {
                         ex.printStackTrace();
                         playNextServer("");
                     }
                 }
             }
         };

         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
             resolveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
         } else {
             resolveTask.execute();
         }
     }

     /**
      * Handles vhtv1= links: GETs the base URL returned by AppController.decodeUrl with the id
      * appended, using the stored vhtv1 config's user agent, and extracts the stream URL from the
      * reply.
      */
     private void resolveVhtv1(final String channelId) {
         final Vhtv1Config vhtv1Config = AppController.getInstance().getVhtv1Config();
         vhtv1Task = new ForegroundAsyncTask<Void, ApiResponse>(false, this) {
             @Override
             protected ApiResponse runInBackground(Void... params) throws Exception {
                 String url = AppController.getInstance().decodeUrl("oRHdwVyMBViMGViMGd3d35Ca0Z3buxWauVmLj9WbuYnblIjRoRndf12bulGdvJnLwhGc");
                 final String requestUrl = url + channelId;
                 vhtv1Client = new HttpClient();
                 return vhtv1Client.requestWithUserAgent(requestUrl, "GET", null, vhtv1Config.getUserAgent());
             }

             @Override
             protected void onResult(ApiResponse result) {
                 if (result.getCode() != 100) {
                     playNextServer("");
                 } else {
                     String data = result.getData();
                     if (data == null || data.trim().isEmpty()) {
                         playNextServer("");
                         return;
                     }

                     try {
                         currentUrl = data;
                         // A non-empty vhtv1 pattern takes priority: group 1 of its first
                         // match is the URL, and no match moves on. Without a pattern, the URL is
                         // the text between the first " src='" and the next quote. Example: a
                         // reply containing <source src='a.m3u8'> gives a.m3u8. A reply without "
                         // src='" throws on parts[1], and the catch below moves on.
                         if (vhtv1Config.getPattern() != null && !vhtv1Config.getPattern().isEmpty()) {
                             Pattern pattern = Pattern.compile(vhtv1Config.getPattern());
                             Matcher matcher = pattern.matcher(currentUrl);

                             if (matcher.find()) {
                                 currentUrl = matcher.group(1);
                             } else {
                                 playNextServer("");
                                 return;
                             }
                         } else {
                             String[] parts = currentUrl.split(" src='");
                             parts = parts[1].split("'");
                             currentUrl = parts[0];
                         }
                     } catch (Exception ex) {
                         ex.printStackTrace();
                         playNextServer("");
                         return;
                     }
                     // playbackStarted chooses between first-time setup and a plain source swap, as
                     // in every resolver.
                     if (playbackStarted) {
                         reloadVideo();
                     } else {
                         startVideoPlayer();
                     }
                 }
             }
         };

         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
             vhtv1Task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
         } else {
             vhtv1Task.execute();
         }
     }

     /**
      * Handles vhtv2= links with no request: looks the id up, ignoring case, in AppController's
      * category items and plays the first match's URL. A missing entry, or a URL shorter than 5
      * characters after trimming, becomes the placeholder "http", which is still handed to the
      * player.
      */
     private void resolveVhtv2(final String channelId) {
         vhtv2Task = new ForegroundAsyncTask<Void, String>(false, this) {
             @Override
             protected String runInBackground(Void... params) throws Exception {
                 String url = null;
                 ArrayList<Vhtv2Channel> channels = AppController.getInstance().getVhtv2Channels();
                 if (channels != null) {
                     int i = 0;
                     while (i < channels.size()) {
                         Vhtv2Channel item = channels.get(i);
                         if (item.getKey().equalsIgnoreCase(channelId)) {
                             url = item.getUrl();
                             break;
                         }
                         i++;
                     }
                 }
                 if (url == null || url.trim().length() < 5) {
                     url = "http";
                 }
                 return url;
             }

             @Override
             protected void onResult(String url) {
                 currentUrl = url;
                 if (playbackStarted) {
                     reloadVideo();
                 } else {
                     startVideoPlayer();
                 }
             }
         };

         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
             vhtv2Task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
         } else {
             vhtv2Task.execute();
         }
     }

     /**
      * Handles talktv= links: formats the preference URL pattern with the id as its only argument,
      * GETs it without a user agent, and plays the streamPath field of the JSON reply. An empty id
      * or a missing format moves on at once.
      */
     private void resolveTalkTv(final String channelId) {
         final String talkUrlFormat = AppController.getInstance().getPreferences().getLinkTalktv();
         if (channelId.isEmpty() || talkUrlFormat == null || talkUrlFormat.isEmpty()) {
             playNextServer("");
             return;
         }

         talkTask = new ForegroundAsyncTask<Void, ApiResponse>(false, this) {
             @Override
             protected ApiResponse runInBackground(Void... params) throws Exception {
                 String requestUrl = String.format(Locale.ENGLISH, talkUrlFormat, channelId);
                 talkClient = new HttpClient();
                 return talkClient.requestWithUserAgent(requestUrl, "GET", null, null);
             }

             @Override
             protected void onResult(ApiResponse result) {
                 if (result.getCode() != 100) {
                     playNextServer("");
                 } else {
                     String data = result.getData();
                     if (data == null || data.isEmpty()) {
                         playNextServer("");
                     } else {
                         try {
                             JSONObject json = new JSONObject(data);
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

         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
             talkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
         } else {
             talkTask.execute();
         }
     }

     /**
      * Handles tv24= links, where the id is the page URL to fetch with session cookies. A session
      * config with a login URL is required. If the shared CookieManager already holds any cookie
      * the login is skipped; otherwise the config's login parameters are POSTed first, and the
      * page is fetched only when the JSON reply's success flag is true.
      */
     private void resolveTv24(final String link) {
         if (link == null || link.isEmpty()) {
             playNextServer("");
             return;
         }
         // 1. Check if the cookies are empty or not
         final LinkTv24Config config = AppController.getInstance().getTv24Config();
         if (config == null || config.getLoginUrl() == null || config.getLoginUrl().isEmpty()) {
             playNextServer("");
             return;
         }

         CookieManager cookieManager = AppController.getInstance().getCookieManager();
         if (cookieManager != null && cookieManager.getCookieStore().getCookies().size() > 0) {
             fetchWithCookie(link);
         } else {
             // 2. Login to the website
             cookieTask = new ForegroundAsyncTask<Void, ApiResponse>(false, this) {
                 @Override
                 protected ApiResponse runInBackground(Void... params) throws Exception {
                     List<RequestParam> postData = new ArrayList<RequestParam>();
                     ArrayList<ChannelEntry> loginParams = config.getLoginParams();
                     if (loginParams != null) {
                         for (int i = 0; i < loginParams.size(); i++) {
                             ChannelEntry item = loginParams.get(i);
                             // Keys and values are concatenated with empty strings, which turns a
                             // null into the text "null".
                             postData.add(new RequestParam("" + item.getKey() + "", "" + item.getValue() + ""));
                         }
                     }
                     cookieClient = new CookieHttpClient();
                     return cookieClient.requestWithCookies(config.getLoginUrl(), "POST", postData, config.getUserAgent());
                 }

                 @Override
                 protected void onResult(ApiResponse result) {
                     if (result.getCode() != 100) {
                         playNextServer("");
                     } else {
                         String data = result.getData();

                         try {
                             JSONObject json = new JSONObject(data);
                             boolean success = JsonDataParser.getBoolean(json, "success");
                             if (success) {
                                 fetchWithCookie(link);
                             } else {
                                 playNextServer("");
                             }
                         } catch (JSONException ex) {
                             ex.printStackTrace();
                             playNextServer("");
                         }
                     }
                 }
             };

             if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                 cookieTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
             } else {
                 cookieTask.execute();
             }
         }
     }

     /**
      * GETs the page with the stored cookies and the session's user agent, and takes group 1 of
      * the first match of the session's regex as the stream URL. No match yields the placeholder
      * "http", which then goes through the same checks. A URL containing the session's invalid
      * marker is rejected and the next server is tried.
      */
     private void fetchWithCookie(final String url) {
         final LinkTv24Config config = AppController.getInstance().getTv24Config();
         cookieTask = new ForegroundAsyncTask<Void, ApiResponse>(false, this) {
             @Override
             protected ApiResponse runInBackground(Void... params) throws Exception {
                 cookieClient = new CookieHttpClient();
                 return cookieClient.requestWithCookies(url, "GET", null, config.getUserAgent());
             }

             @Override
             protected void onResult(ApiResponse result) {
                 if (result.getCode() != 100) {
                     playNextServer("");
                 } else {
                     try {
                         String content = result.getData();
                         Pattern pattern = Pattern.compile(config.getPattern());
                         Matcher matcher = pattern.matcher(content);
                         String streamUrl;
                         if (matcher.find()) {
                             streamUrl = matcher.group(1);
                         } else {
                             streamUrl = "http";
                         }

                         if (streamUrl == null || streamUrl.isEmpty() || streamUrl.contains(config.getExcludedText())) {
                             playNextServer("");
                         } else {
                             currentUrl = streamUrl;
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
             }
         };

         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
             cookieTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
         } else {
             cookieTask.execute();
         }
     }

     /**
      * Handles fptplay= links through the shared FptPlayClient instance; an unsuccessful or empty
      * result and a network failure both move to the next server.
      */
     private void resolveFptplay(String id) {
         if (id == null || id.isEmpty()) {
             playNextServer("");
             return;
         }

         if (fptplayResolver == null) {
             fptplayResolver = new FptPlayClient(this);
         }

         fptplayResolver.load(1, id, new RequestCallback() {
             @Override
             public void onRequestResult(boolean success, String streamUrl) {
                 if (!success || streamUrl == null || streamUrl.isEmpty()) {
                     playNextServer("");
                 } else {
                     currentUrl = streamUrl;
                     if (playbackStarted) {
                         reloadVideo();
                     } else {
                         startVideoPlayer();
                     }
                 }
             }

             @Override
             public void onRequestFailed(Request request, IOException ex) {
                 playNextServer("");
             }
         });
     }

     /**
      * Handles fptplay2= links through the shared FptPlay2Client instance, with the same success and
      * failure handling as resolveFptplay.
      */
     private void resolveFptplay2(String id) {
         if (id == null || id.isEmpty()) {
             playNextServer("");
             return;
         }

         if (fptplay2Resolver == null) {
             fptplay2Resolver = new FptPlay2Client(this);
         }

         fptplay2Resolver.requestStream(1, id, new RequestCallback() {
             @Override
             public void onRequestResult(boolean success, String streamUrl) {
                 if (!success || streamUrl == null || streamUrl.isEmpty()) {
                     playNextServer("");
                 } else {
                     currentUrl = streamUrl;
                     if (playbackStarted) {
                         reloadVideo();
                     } else {
                         startVideoPlayer();
                     }
                 }
             }

             @Override
             public void onRequestFailed(Request request, IOException ex) {
                 playNextServer("");
             }
         });
     }

     /**
      * Handles vmt= links with a new VietmobiClient on every call. The first call in this activity
      * goes through checkCountry and every later one through fetchChannel. vmtStarted is set
      * before the reply arrives, so even a failed first check is not repeated. onNotFound and any
      * failed or empty result move to the next server.
      */
     private void resolveVmt(String id) {
         if (id == null || id.isEmpty()) {
             playNextServer("");
             return;
         }

         VietmobiClient vietmobiClient = new VietmobiClient(this);
         if (vmtStarted) {
             vietmobiClient.fetchChannel(id, new ResultListener() {
                 @Override
                 public void onNotFound() {
                     playNextServer("");
                 }

                 @Override
                 public void onResult(boolean success, String streamUrl) {
                     if (!success || streamUrl == null || streamUrl.isEmpty()) {
                         playNextServer("");
                     } else {
                         currentUrl = streamUrl;
                         if (playbackStarted) {
                             reloadVideo();
                         } else {
                             startVideoPlayer();
                         }
                     }
                 }
             });
         } else {
             vmtStarted = true;
             vietmobiClient.checkCountry(id, new ResultListener() {
                 @Override
                 public void onNotFound() {
                     playNextServer("");
                 }

                 @Override
                 public void onResult(boolean success, String streamUrl) {
                     if (!success || streamUrl == null || streamUrl.isEmpty()) {
                         playNextServer("");
                     } else {
                         currentUrl = streamUrl;
                         if (playbackStarted) {
                             reloadVideo();
                         } else {
                             startVideoPlayer();
                         }
                     }
                 }
             });
         }
     }

     /**
      * Handles hplus= links in three steps. First the id is POSTed to the API set in preferences,
      * which answers, after cleanText, with JSON naming a page, regex and user agent. Then
      * resolveHplusPage fetches that page and extracts a URL. Finally resolveHplusStream posts that
      * URL back to the page and plays the answer. Both preference URLs must be non-empty before
      * anything is sent.
      */
     private void resolveHplus(final String link) {
         final HplusLinks hplusLinks = AppController.getInstance().getPreferences().getHplusLinks();
         if (hplusLinks == null || hplusLinks.getApiUrl() == null || hplusLinks.getPageUrl() == null || hplusLinks.getApiUrl().isEmpty()
                 || hplusLinks.getPageUrl().isEmpty()) {
             playNextServer("");
             return;
         }

         resolveTask = new ForegroundAsyncTask<Void, ApiResponse>(false, this) {
             @Override
             protected ApiResponse runInBackground(Void... params) throws Exception {
                 List<RequestParam> postData = new ArrayList<RequestParam>();
                 postData.add(new RequestParam("package_name", packageName));
                 postData.add(new RequestParam("channel", link));
                 formClient = new HttpClient();
                 return formClient.request(hplusLinks.getApiUrl(), "POST", postData);
             }

             @Override
             protected void onResult(ApiResponse result) {
                 if (result.getCode() != 100) {
                     playNextServer("");
                 } else {
                     String data = result.getData();
                     if (data == null || data.trim().isEmpty()) {
                         playNextServer("");
                         return;
                     }

                     data = AppUtils.cleanText(data);
                     try {
                         JSONObject json = new JSONObject(data);
                         String pageUrl = JsonDataParser.getString(json, "url");
                         String pattern = JsonDataParser.getString(json, "pattern");
                         String userAgent = JsonDataParser.getString(json, "user_agent");
                         resolveHplusPage(pageUrl, pattern, userAgent);
                     } catch (JSONException ex) {
                         ex.printStackTrace();
                         playNextServer("");
                     } catch (Exception ex) {
                         ex.printStackTrace();
                         playNextServer("");
                     }
                 }
             }
         };

         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
             resolveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
         } else {
             resolveTask.execute();
         }

     }

     /**
      * Handles tv101= links of the form urlExt&sv=n, where n is a zero-based index into the
      * comma-separated server list of the ChannelInfo whose url_ext equals urlExt. A missing or
      * non-numeric n counts as 0. Example: "news&sv=1" with servers "u0, tv=abc" selects "tv=abc"
      * and resolves "abc" through resolveTv101Stream, while sv=0 plays "u0" directly.
      */
     private void resolveTv101(String id) {
         if (id == null || id.isEmpty()) {
             playNextServer("");
             return;
         }

         if (!id.contains("&sv=")) {
             playNextServer("");
             return;
         }

         String[] parts = id.split("&sv=");
         String channelUrlExt = parts[0];
         // A local variable that shadows the serverIndex field; this method never changes the
         // field.
         int serverIndex = 0;
         if (parts.length == 2) {
             try {
                 serverIndex = Integer.parseInt(parts[1]);
             } catch (NumberFormatException ex) {
                 ex.printStackTrace();
             }
         }

         final ArrayList<ChannelInfo> list = AppController.getInstance().getPreferences().getTv101Channels();
         if (list == null || list.size() == 0) {
             playNextServer("");
             return;
         }

         // find url_ext
         String servers = null;
         for (int i = 0; i < list.size(); i++) {
             ChannelInfo item = list.get(i);
             if (item.getName().equals(channelUrlExt)) {
                 servers = item.getLinks();
                 break;
             }
         }

         if (servers == null || servers.isEmpty()) {
             playNextServer("");
             return;
         }

         String[] serverUrls = servers.trim().split(",");
         // An index past the end moves on. A negative index throws on the array access below, and
         // loadStream's catch, which this synchronous call runs inside, moves on.
         if (serverIndex >= serverUrls.length) {
             playNextServer("");
             return;
         }

         String url = serverUrls[serverIndex].trim();

         // Entries that don't start with "tv=" are played as they are, without going through
         // rewriteStreamUrl.
         if (url.indexOf("tv=") != 0) { // no "tv=" sign
             currentUrl = url;
             if (playbackStarted) {
                 reloadVideo();
             } else {
                 startVideoPlayer();
             }
             return;
         }
         // "tv=" alone splits into a single empty string and is rejected by the length check.
         parts = url.split("tv=");
         if (parts.length < 2) {
             playNextServer("");
             return;
         }
         resolveTv101Stream(parts[1]);

     }

     /**
      * POSTs AppController's VOD key/value pairs, skipping null entries, to the base URL returned
      * by decodeUrl with the channel extension appended, and plays the response body as the stream
      * URL.
      */
     private void resolveTv101Stream(final String channelExt) {
         if (channelExt == null || channelExt.isEmpty()) {
             playNextServer("");
             return;
         }

         tv101Task = new ForegroundAsyncTask<Void, ApiResponse>(false, this) {
             @Override
             protected ApiResponse runInBackground(Void... params) throws Exception {
                 String url = AppController.getInstance().decodeUrl("==Aa0RHclMTQlIjRlIjRhBHcuEDMxYnbuM2btViMG92alIjR");
                 url += channelExt;
                 tv101Client = new HttpClient();

                 List<RequestParam> postData = new ArrayList<RequestParam>();
                 ArrayList<ChannelEntry> entries = AppController.getInstance().getTv101Params();

                 if (entries != null) {
                     for (int i = 0; i < entries.size(); i++) {
                         ChannelEntry item = entries.get(i);
                         if (item != null) {
                             postData.add(new RequestParam("" + item.getKey() + "", "" + item.getValue() + ""));
                         }
                     }
                 }
                 return tv101Client.request(url, "POST", postData);
             }

             @Override
             protected void onResult(ApiResponse result) {
                 if (result.getCode() != 100) {
                     playNextServer("");
                 } else {
                     String content = result.getData();
                     if (content == null || content.isEmpty()) {
                         playNextServer("");
                         return;
                     }
                     currentUrl = content;
                     if (playbackStarted) {
                         reloadVideo();
                     } else {
                         startVideoPlayer();
                     }
                 }
             }
         };

         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
             tv101Task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
         } else {
             tv101Task.execute();
         }
     }

     /**
      * Handles sctv= links of the form ekt&cate=cate through ChannelApi. Text after &cate= becomes
      * cate; without it the split has one part and cate stays "-10". Example: "abc&cate=" gives
      * ekt abc with cate -10, while "abc&cate=5" gives cate 5.
      */
     private void resolveSctv(String id) {
         if (id == null || id.isEmpty()) {
             playNextServer("");
             return;
         }

         if (!id.contains("&cate=")) {
             playNextServer("");
             return;
         }

         String[] params = id.split("&cate=");
         String ekt = params[0];
         String cate = "-10";
         if (params.length == 2) {
             cate = params[1];
         }

         ChannelApi channelApi = new ChannelApi(this);
         channelApi.requestChannelPlay(cate, ekt, new JsonResponseListener() {
             @Override
             public void onErrorResponse(VolleyError error) {
                 playNextServer("");
             }

             @Override
             public void onJsonResponse(JSONObject data) {
                 playSctvResult(data);
             }
         });
     }

     /**
      * Plays the RESULT_URL of the first object in the reply's data array; a null reply, a missing
      * or empty array, or a blank URL moves to the next server.
      */
     private void playSctvResult(JSONObject data) {
         if (data == null) {
             playNextServer("");
             return;
         }

         JSONArray array = JsonDataParser.getArray(data, "data");

         if (array == null || array.length() == 0) {
             playNextServer("");
             return;
         }
         try {
             JSONObject streamInfo = array.getJSONObject(0);
             String streamUrl = JsonDataParser.getString(streamInfo, "RESULT_URL");

             if (streamUrl == null || streamUrl.isEmpty()) {
                 playNextServer("");
             } else {
                 currentUrl = streamUrl;
                 if (playbackStarted) {
                     reloadVideo();
                 } else {
                     startVideoPlayer();
                 }
             }
         } catch (JSONException ex) {
             ex.printStackTrace();
             playNextServer("");
         }
     }

     /**
      * Starts resolving currentUrl; every new attempt goes through here. Pending lookups are
      * cancelled and their connections closed first, so requests from the previous server are
      * dropped before the new one starts. Any exception during dispatch moves to the next server.
      */
     private void loadStream() {
         try {
             cancelTasks();
             ChannelGroup group = AppController.getInstance().findChannelGroup(currentUrl);
             if (group != null) {
                 // A configured group prefix is checked before the built-in ones. split takes a
                 // regular expression, so the prefix is matched as a regex, and the link is the
                 // text after its first occurrence, up to any second one.
                 String[] parts = currentUrl.split(group.getPrefix());
                 resolveChannelUrl(group, parts[1]);
             } else {
                 // Built-in prefixes must start the URL. A prefix with nothing after it splits
                 // into one element, so [1] throws and the catch moves on; "vhtv1=" alone is an
                 // example. Links starting "fptplay2=" don't start with "fptplay=", so the order
                 // of those two checks doesn't matter.
                 if (currentUrl.indexOf("vhtv1=") == 0) {
                     resolveVhtv1(currentUrl.split("vhtv1=")[1]);
                 } else if (currentUrl.indexOf("vhtv2=") == 0) {
                     resolveVhtv2(currentUrl.split("vhtv2=")[1].trim());
                 } else if (currentUrl.indexOf("talktv=") == 0) {
                     resolveTalkTv(currentUrl.split("talktv=")[1].trim());
                 } else if (currentUrl.indexOf("tv101=") == 0) {
                     resolveTv101(currentUrl.split("tv101=")[1].trim());
                 } else if (currentUrl.indexOf("tv24=") == 0) {
                     resolveTv24(currentUrl.split("tv24=")[1].trim());
                 } else if (currentUrl.indexOf("fptplay=") == 0) {
                     resolveFptplay(currentUrl.split("fptplay=")[1].trim());
                 } else if (currentUrl.indexOf("fptplay2=") == 0) {
                     resolveFptplay2(currentUrl.split("fptplay2=")[1].trim());
                 } else if (currentUrl.indexOf("vmt=") == 0) {
                     resolveVmt(currentUrl.split("vmt=")[1].trim());
                 } else if (currentUrl.indexOf("hplus=") == 0) {
                     resolveHplus(currentUrl.split("hplus=")[1].trim());
                 } else if (currentUrl.indexOf("sctv=") == 0) {
                     resolveSctv(currentUrl.split("sctv=")[1].trim());
                 } else {
                     // Anything else is treated as a direct stream URL after the base
                     // rewriteStreamUrl.
                     currentUrl = rewriteStreamUrl(currentUrl, 1);
                     if (playbackStarted) {
                         reloadVideo();
                     } else {
                         startVideoPlayer();
                     }
                 }
             }
         } catch (Exception ex) {
             ex.printStackTrace();
             playNextServer("");
         }
     }

     /**
      * GETs the page with the given user agent through a new HttpConnector stored in pageClient,
      * then passes group 1 of the first regex match to resolveHplusStream with the page URL as
      * referer. resolveHplusStream uses that same pageClient, so it must only run after this task
      * has created it.
      */
     private void resolveHplusPage(final String pageUrl, final String pattern, final String userAgent) {
         pageTask = new ForegroundAsyncTask<Void, ApiResponse>(false, this) {
             @Override
             protected ApiResponse runInBackground(Void... params) throws Exception {
                 pageClient = new HttpConnector();
                 return pageClient.request(pageUrl, "GET", null, userAgent);
             }

             @Override
             protected void onResult(ApiResponse result) {
                 if (result.getCode() != 100) {
                     playNextServer("");
                 } else {
                     try {
                         String content = result.getData();
                         Pattern compiledPattern = Pattern.compile(pattern);
                         Matcher m = compiledPattern.matcher(content);

                         String streamUrl = "";
                         if (m.find()) {
                             streamUrl = m.group(1);
                         }
                         if (streamUrl == null || streamUrl.isEmpty()) {
                             playNextServer("");
                         } else {
                             resolveHplusStream(streamUrl, pageUrl, userAgent);
                         }
                     } catch (Exception ex) {
                         ex.printStackTrace();
                         playNextServer("");
                     }
                 }
             }
         };

         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
             pageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
         } else {
             pageTask.execute();
         }
     }

     /**
      * POSTs url and type=1 through pageClient.postWithReferer with the page URL as referer, and
      * plays the body as the stream URL. The task replaces the page task in pageTask, so
      * cancelTasks reaches it.
      */
     private void resolveHplusStream(final String videoUrl, final String referer, final String userAgent) {
         ForegroundAsyncTask<Void, ApiResponse> task = new ForegroundAsyncTask<Void, ApiResponse>(false, this) {
             @Override
             protected ApiResponse runInBackground(Void... params) throws Exception {
                 List<RequestParam> postData = new ArrayList<RequestParam>();
                 postData.add(new RequestParam("url", videoUrl));
                 postData.add(new RequestParam("type", "1"));
                 return pageClient.postWithReferer(referer, postData, userAgent);
             }

             @Override
             protected void onResult(ApiResponse result) {
                 if (result.getCode() != 100) {
                     playNextServer("");
                 } else {
                     try {
                         String content = result.getData();
                         if (content == null || content.isEmpty()) {
                             playNextServer("");
                         } else {
                             currentUrl = content;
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
             }
         };

         pageTask = task;
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
             task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
         } else {
             task.execute();
         }
     }

     /**
      * For each tracked task that exists and is not already cancelled, its client is disconnected
      * and the task cancelled with interruption. The two library resolvers are cancelled whenever
      * they exist. Tasks already cancelled are skipped, so loadStream and finish can both call
      * this.
      */
     private void cancelTasks() {
         if (resolveTask != null && !resolveTask.isCancelled()) {
             // resolveTask may be behind either an HttpClient request or an HttpClient form
             // post, so both clients are checked.
             if (resolveClient != null) {
                 resolveClient.disconnect();
             }
             if (formClient != null) {
                 formClient.disconnect();
             }
             resolveTask.cancel(true);
         }
         if (vhtv1Task != null && !vhtv1Task.isCancelled()) {
             if (vhtv1Client != null) {
                 vhtv1Client.disconnect();
             }
             vhtv1Task.cancel(true);
         }
         if (vhtv2Task != null && !vhtv2Task.isCancelled()) {
             vhtv2Task.cancel(true);
         }
         if (talkTask != null && !talkTask.isCancelled()) {
             if (talkClient != null) {
                 talkClient.disconnect();
             }
             talkTask.cancel(true);
         }
         if (tv101Task != null && !tv101Task.isCancelled()) {
             if (tv101Client != null) {
                 tv101Client.disconnect();
             }
             tv101Task.cancel(true);
         }
         if (cookieTask != null && !cookieTask.isCancelled()) {
             if (cookieClient != null) {
                 cookieClient.disconnect();
             }
             cookieTask.cancel(true);
         }
         if (fptplayResolver != null) {
             fptplayResolver.cancel();
         }
         if (fptplay2Resolver != null) {
             fptplay2Resolver.cancel();
         }
         if (pageTask != null && !pageTask.isCancelled()) {
             if (pageClient != null) {
                 pageClient.disconnect();
             }
             pageTask.cancel(true);
         }
     }

     /**
      * The server label opens the server popup, and the menu label toggles the sliding channel
      * list.
      */
     @Override
     public void onClick(View view) {
         switch (view.getId()) {
             case R.id.textview_server:
                 showServerMenu();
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
         // D-pad centre or Enter shows the controls and restarts their fade, except while the
         // sliding menu is open or missing, when the key gets the default handling. Play/pause
         // shows the controls and toggles playback. Menu toggles the sliding menu and resizes the
         // video. Back closes the sliding menu if open, otherwise finishes. Handled keys return
         // true.
         switch (keyCode) {
             case KeyEvent.KEYCODE_DPAD_CENTER:
             case KeyEvent.KEYCODE_ENTER:
                 if (slidingMenu == null || slidingMenu.isMenuShowing()) {
                     return super.onKeyUp(keyCode, event);
                 }
                 mediaControllerLayout.setVisibility(View.VISIBLE);
                 scheduleControlsFade();
                 break;
             case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                 mediaControllerLayout.setVisibility(View.VISIBLE);
                 scheduleControlsFade();
                 togglePlayPause();
                 break;
             case KeyEvent.KEYCODE_MENU:
                 if (slidingMenu != null) {
                     slidingMenu.toggle();
                 }
                 fitVideoToScreen();
                 break;
             case KeyEvent.KEYCODE_BACK:
                 if (slidingMenu != null && slidingMenu.isMenuShowing()) {
                     slidingMenu.toggle();
                 } else {
                     finish();
                 }
                 break;
             default:
                 return super.onKeyUp(keyCode, event);
         }
         return true;
     }

     @Override
     public void finish() {
         // Stops playback, the time refresh and lookups before the activity finishes; an exception
         // here is only logged, so super.finish() still runs.
         try {
             if (videoView != null) {
                 videoView.stopPlayback();
                 videoView.clearFocus();
             }
             progressHandler.removeCallbacks(progressRunnable);
             cancelTasks();
         } catch (Exception ex) {
             ex.printStackTrace();
         }
         super.finish();
     }

     @Override
     public boolean onOptionsItemSelected(MenuItem item) {
         switch (item.getItemId()) {
             // After finish() the home item still falls through to the superclass call.
             case android.R.id.home:
                 finish();
                 break;

         }
         return super.onOptionsItemSelected(item);
     }

     @Override
     public boolean onTouchEvent(MotionEvent event) {
         // When the base isLocked returns true, the event is reported as unhandled and nothing
         // else happens.
         if (isLocked()) {
             return false;
         }
         switch (event.getAction()) {
             // Each finger lift first checks for a double tap, then toggles the overlay.
             case MotionEvent.ACTION_UP:
                 openMenuOnDoubleTap();
                 toggleControls();
                 break;
         }

         return super.onTouchEvent(event);
     }

     /**
      * Net effect: a tap while the controller is hidden shows the controller, server label and
      * menu label and restarts both fade timers. A tap while it is shown hides the controller and
      * resizes the video. When the server popup exists but isn't open, the labels are hidden too,
      * except that the menu label stays while the sliding menu is open.
      */
     private void toggleControls() {
         if (mediaControllerLayout == null) {
             return;
         }

         boolean isVisible = (mediaControllerLayout.getVisibility() == View.VISIBLE);

         // Toggles the labels when the controller is hidden and the video isn't playing, or when
         // the controller is shown without the server label; the blocks below can override the
         // result.
         if ((!isVisible && !videoView.isPlaying()) || (isVisible && serverText.getVisibility() != View.VISIBLE)) {
             if (serverText.getVisibility() != View.VISIBLE) {
                 serverText.setVisibility(View.VISIBLE);
                 openMenuText.setVisibility(View.VISIBLE);
                 scheduleServerTextFade();
             } else {
                 serverText.setVisibility(View.GONE);
                 if (slidingMenu != null && !slidingMenu.isMenuShowing()) {
                     openMenuText.setVisibility(View.GONE);
                 }
             }
         }

         if (isVisible) {
             mediaControllerLayout.setVisibility(View.GONE);
             fitVideoToScreen();

             if (serverMenu != null && !serverMenu.getPopupWindow().isShowing()) {
                 serverText.setVisibility(View.GONE);
                 if (slidingMenu != null && !slidingMenu.isMenuShowing()) {
                     openMenuText.setVisibility(View.GONE);
                 }
             }
         } else {
             mediaControllerLayout.setVisibility(View.VISIBLE);
             serverText.setVisibility(View.VISIBLE);
             openMenuText.setVisibility(View.VISIBLE);
             scheduleServerTextFade();
             scheduleControlsFade();
         }
     }

     /**
      * Two lifts less than 200 ms apart open the sliding menu; they never close it. Example: the
      * previous lift at 1000 ms and this one at 1150 ms gives 1200 > 1150, so the menu opens.
      * lastTapTime updates on every lift, so a third quick tap is compared with the second.
      */
     private void openMenuOnDoubleTap() {
         if ((lastTapTime + 200) > System.currentTimeMillis()) {
             if (slidingMenu != null && !slidingMenu.isMenuShowing()) {
                 slidingMenu.toggle();
             }
         }
         lastTapTime = System.currentTimeMillis();
     }

     /**
      * Posts progressRunnable 100 ms from now; called when a stream is prepared and after a seek
      * ends.
      */
     public void startProgressUpdates() {
         progressHandler.postDelayed(progressRunnable, 100);
     }

 }
