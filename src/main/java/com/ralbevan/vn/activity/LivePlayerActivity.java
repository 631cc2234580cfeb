/*
 * Plays a live channel passed in the intent, turning its comma-separated link field into a list of
 * servers and trying them in turn until one plays. playCurrentUrl is the hub: it cancels any
 * lookups in flight, then routes currentUrl by its prefix to one of many resolvers. Each resolver
 * fetches an api reply or a page, pulls a playable url into currentUrl, and calls startPlayback
 * the first time or restartPlayback after that. Every failure, from a bad reply to a player error,
 * ends in advanceServer, which moves serverIndex to the next entry and wraps back to the first.
 * Around playback the activity runs a sliding channel menu, a server popup, two overlay text
 * buttons that fade out on a timer, lock and zoom controls, and banner ads that hide while the
 * stream plays and come back on pause.
 */
package com.ralbevan.vn.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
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
import com.ralbevan.vn.adapter.LiveAdapter;
import com.ralbevan.vn.application.AppController;
import com.ralbevan.vn.callback.JsonResponseListener;
import com.ralbevan.vn.callback.RequestCallback;
import com.ralbevan.vn.callback.ResultListener;
import com.ralbevan.vn.model.AppUpdate;
import com.ralbevan.vn.model.ChannelEntry;
import com.ralbevan.vn.model.ChannelGroup;
import com.ralbevan.vn.model.ChannelInfo;
import com.ralbevan.vn.model.HplusLinks;
import com.ralbevan.vn.model.ItemLive;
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
 * startPlayback registers this activity with the VideoView as its info, completion, error and
 * buffering listener. restartPlayback only swaps the source, so that registration stays in place
 * and these callbacks serve every server tried after the first.
 */
@SuppressLint("NewApi")
public class LivePlayerActivity extends BasePlayerActivity implements
		View.OnClickListener, MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnInfoListener {

	private VideoView videoView;
	private TextView downloadRateText, loadRateText, serverText, openMenuText;
	private ProgressBar progressBar;
	private MediaController mediaController;

	private Animation fadeOutAnimation;
	private Thread fadeThread;
	private SurfaceHolder surfaceHolder;
	/**
	 * Zoom-cycle state read by the zoom listener in setupMediaController. Mode 1, the starting
	 * value, is also the only mode in which fitVideoToScreen stretches the view to the full
	 * adjusted screen size.
	 */
	private int videoLayoutMode = 1;

	/**
	 * Pairs of url prefix and user-agent value; setVideoSource scans them to choose the User-Agent
	 * header for the current url.
	 */
	private ArrayList<ChannelEntry> userAgents;

	private ArrayList<ItemLive> channels;
	private SlidingMenu menu;
	private ListView menuList;

	/**
	 * Playable entries split from the current channel's link by parseServers; entries are read
	 * through serverIndex.
	 */
	private ArrayList<String> serverUrls;
	/**
	 * The link being dispatched or played. Resolvers overwrite it with the url they extract, so
	 * during one attempt it changes from a prefixed link to a stream url.
	 */
	private String currentUrl;
	/**
	 * One-based position of currentUrl in serverUrls, so the entry is serverUrls.get(serverIndex -
	 * 1). advanceServer increments it and wraps back to 1.
	 */
	private int serverIndex = 1;
	private ItemLive currentItem;

	private MenuPopup serverPopup = null;

	/**
	 * Network clients kept in fields so cancelPendingTasks can disconnect the request of the
	 * matching task. Each one is replaced by a new instance whenever its task runs.
	 */
	private HttpClient vhtv1Fetcher, tvFetcher, linkFetcher,

	talkFetcher;

	private HttpClient postClient;
	private CookieHttpClient cookieFetcher;
	private FptPlayClient fptplayClient;
	private FptPlay2Client fptplay2Client;
	private HttpConnector pageClient;

	/**
	 * Only the latest task of each kind is held. Starting a new lookup overwrites the field, so
	 * cancelPendingTasks reaches only that newest task.
	 */
	private ForegroundAsyncTask<Void, ApiResponse> vhtv1Task, tvTask,
			mainTask, tv24Task, talkTask, pageTask;

	private ForegroundAsyncTask<Void, String> vhtv2Task;

	/**
	 * Set from ScreenMetrics in bindViews. On tablets addNavigationBarSize then adds the navigation
	 * bar size to it; on phones screenWidth gets that addition instead.
	 */
	private int screenHeight;

	/**
	 * loadRequested is false until the first start: resolvers call startPlayback while it is false
	 * and restartPlayback afterwards. paused mirrors the user's play/pause choice and stops the
	 * buffering callbacks from starting the video on their own.
	 */
	private boolean loadRequested = false, paused = false;

	/**
	 * Time of the last finger-up, compared by openMenuOnDoubleTap to detect a double tap.
	 */
	private long lastTapTime;

	private String packageName;

	/**
	 * navBarHeight is cached once it is non-zero, so the resource lookup in addNavigationBarSize
	 * happens only until it succeeds.
	 */
	private int navBarHeight = 0, screenWidth = 0;
	private ImageView closeButton;
	private AdView adView;
	private Banner startAppBanner;
	private boolean adsDisabled = false;
	/**
	 * Set by the first vmt lookup, so later lookups skip checkCountry and call fetchChannel
	 * directly.
	 */
	private boolean vmtStarted = false;
	/**
	 * Set when advanceServer wraps to the first server, cleared when a stream is prepared: a
	 * second wrap means every server failed, and the servers are not tried again.
	 */
	private boolean wrapped = false;

	/**
	 * Setup order matters here. The close button is looked up before bindViews gives it a click
	 * listener. bindViews creates mediaController and reads the screen size before
	 * addNavigationBarSize enlarges that size. readIntentItem may start playback at once, which
	 * attaches that controller. setupSlidingMenu builds the sliding menu last, using the adjusted
	 * width.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be done before setContentView
		try {
			// When the player library reports it is not initialized, the method returns before
			// setContentView, so no views are bound.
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

		// Without a network only the message is shown, with the finish flag set; views, listeners
		// and playback are never set up.
		if (!AppController.getInstance().isNetworkAvailable()) {
			showMessage(getString(R.string.network_error), true);
		} else {
			adView = (AdView) findViewById(R.id.adView);
			startAppBanner = (Banner) findViewById(R.id.startAppBanner);
			closeButton = (ImageView) findViewById(R.id.button_close);

			// A missing config leaves adsDisabled false, so ads are shown by default.
			User user = AppController.getInstance().getLoggedInUser();
			if (user != null)
				this.adsDisabled = user.isVip();

			if (!this.adsDisabled) {
				loadBanners();
				closeButton.setVisibility(View.VISIBLE);
			}
			else {
				hideAds(adView, startAppBanner);
				closeButton.setVisibility(View.GONE);
			}

			// getPlayUserAgents supplies the prefix and user-agent pairs that setVideoSource reads.
			userAgents = AppController.getInstance().getPlayUserAgents();

			trackScreen();
			bindViews();
			addNavigationBarSize();
			setupViewListeners();
			readIntentItem();
			setupMediaController();
			setupSlidingMenu();
			
			registerInfoReceiver((TextView) findViewById(R.id.textDeviceInfo));
			showChannelLogo(null, currentItem, 1);

		}
	}

	/**
	 * Does anything only when hasNavigationBar() is true. It reads the system navigation bar
	 * dimension from the android package resources and adds it to the screen size, so later
	 * full-screen sizing also covers the bar. On tablets the bar height is used in both
	 * orientations and is added to screenHeight. On phones in landscape the bar width resource is
	 * read, and the value always goes into screenWidth. Each call adds again, so this runs once,
	 * after bindViews has set the base size.
	 */
	private void addNavigationBarSize() 
	{
		if (hasNavigationBar()) 
		{
			hideSystemBars();
			
			if (this.navBarHeight == 0) 
			{ 
				int orientation = getResources().getConfiguration().orientation;
				Resources resource = getResources();
				int resId = 0;

				if (AppController.getInstance().isTablet(this)) 
				{
					
					resId = orientation == Configuration.ORIENTATION_PORTRAIT ? resource.getIdentifier("navigation_bar_height", "dimen", "android")
							: resource.getIdentifier("navigation_bar_height_landscape","dimen", "android");
				} 
				else 
				{
					resId = orientation == Configuration.ORIENTATION_PORTRAIT ? resource.getIdentifier("navigation_bar_height", "dimen", "android") 
							: resource.getIdentifier("navigation_bar_width", "dimen", "android");
				}

				// getIdentifier returns 0 when the platform has no such resource, and navBarHeight
				// then stays 0.
				if (resId > 0) {
					this.navBarHeight = getResources().getDimensionPixelSize(
							resId);
				}
			}

			if (AppController.getInstance().isTablet(this)) 
			{
				this.screenHeight += this.navBarHeight;
			} 
			else 
			{
				this.screenWidth += this.navBarHeight;
			}
		}
	}

	/**
	 * When hasNavigationBar() holds and the zoom state is mode 1, sets the video view to the full
	 * adjusted screen size. Mode 1 means the last zoom press applied layout 2, or no press has
	 * happened yet. It runs when the controller hides, after a stream is prepared and on menu key
	 * presses. It therefore replaces any aspect-fit size that adjustVideoSize gave a portrait
	 * video.
	 */
	private void fitVideoToScreen() {
		if (hasNavigationBar() && this.videoView != null) {
			hideSystemBars();
			
			if (this.videoLayoutMode == 1) {
				ViewGroup.LayoutParams params = this.videoView.getLayoutParams();
				params.width = this.screenWidth;
				params.height = this.screenHeight;
				
				this.videoView.setLayoutParams(params);
			}	
		}
	}
	
	/**
	 * Loads the channel now in currentItem; it is used when a channel is picked from the menu.
	 * loadRequested is set first so the playCurrentUrl chain takes the restartPlayback path. That
	 * path stops the old stream instead of registering the listeners again. If parseServers yields
	 * no servers, an error is shown and the activity finishes.
	 */
	private void loadCurrentChannel() {
		this.loadRequested = true;
		//parse link
		parseServers(this.currentItem.getLink());
		
		if (this.serverUrls == null || this.serverUrls.size() == 0) {
			try {
				showMessage(getString(R.string.txt_error_channel), true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			finish();
		}
		else {
			// Always the first entry; the menu click has already reset serverIndex to 1.
			this.currentUrl = serverUrls.get(0);
			
			//start play
			playCurrentUrl();
			
		}
	}
	
	/**
	 * Builds the left sliding channel menu and attaches it to the whole window. The behind width
	 * is two thirds of screenWidth on phones and half on tablets, so a 1920 px width gives 1280 or
	 * 960. Fast scroll is turned off only on SDK 11 to 13. Opening the menu hides the controller
	 * and relabels the toggle text. Closing it restores the label and restarts the overlay fade
	 * timer.
	 */
	private void setupSlidingMenu() {
		this.menu = new SlidingMenu(this);
		this.menu.setMode(SlidingMenu.LEFT);
		this.menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		this.menu.setShadowWidthRes(R.dimen.shadow_width);
		this.menu.setShadowDrawable(R.drawable.shadow_left);
		this.menu.setBehindOffsetRes(R.dimen.sliding_offset);
		int sdk_version = AppController.getInstance().getSdkVersion();
		int width = screenWidth * 2 / 3;

		if (AppController.getInstance().isTablet(this))
			width = screenWidth / 2;

		this.menu.setBehindWidth(width);
		this.menu.setFadeDegree(0.35f);
		//attatch to player here
		this.menu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
		this.menu.setMenu(R.layout.layout_media_player_sliding_menu);
		this.menuList = (ListView) this.menu
				.findViewById(R.id.listview_content);
		if (sdk_version == Build.VERSION_CODES.HONEYCOMB || sdk_version == Build.VERSION_CODES.HONEYCOMB_MR1
				|| sdk_version == Build.VERSION_CODES.HONEYCOMB_MR2) {
			this.menuList.setFastScrollEnabled(false);
		} else {
			this.menuList.setFastScrollEnabled(true);
		}

		menu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {

			@Override
			public void onOpened() {
				openMenuText.setText(getString(R.string.txt_close_menu));
				openMenuText.setVisibility(View.VISIBLE);
				mediaController.hide();
			}
		});

		menu.setOnClosedListener(new SlidingMenu.OnClosedListener() {

			@Override
			public void onClosed() {
				openMenuText.setText(getString(R.string.txt_open_menu));

				if (!mediaController.isShowing()) {

					openMenuText.setVisibility(View.GONE);
				}

				scheduleHideOverlay();
			}
		});

		// The adapter is set asynchronously, so the menu list stays empty until the
		// loadChannelList task finishes.
		loadChannelList();

		menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A channel without a non-blank link only produces a dialog. A valid channel
				// resets to its first server and clears the paused flag before loading.
				ItemLive channel = channels.get(position);
				if (channel != null && channel.getLink() != null
						&& !channel.getLink().trim().isEmpty()) { // got link proper
					// to play

					if (menu != null && menu.isMenuShowing()) {
						menu.toggle();
					}
					progressBar.setVisibility(View.VISIBLE); // loading
					serverIndex = 1; // first server
					currentItem = channel;
					paused = false;
					
					loadCurrentChannel();
					showChannelLogo(null, currentItem, 1);

				} else {
					showInfoDialog(getString(R.string.notification),
							getString(R.string.txt_updating_data_tab_live_no_update));
				}
			}
		});
	}

	/**
	 * fetchChannels runs off the main thread and fills the channels field from AppController.
	 * onResult puts in an empty list if none came back, so the adapter never gets null. On SDK 11
	 * and later the task runs on the shared thread-pool executor rather than the default serial
	 * one.
	 */
	private void loadChannelList() {
		ForegroundAsyncTask<Void, Void> task = new ForegroundAsyncTask<Void, Void>(
				false, this) {

			@Override
			protected Void runInBackground(Void... params) throws Exception {
				fetchChannels();
				return null;
			}

			@Override
			protected void onResult(Void result) {
				if (channels == null)
					channels = new ArrayList<ItemLive>();

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						LiveAdapter adapter = new LiveAdapter(
								LivePlayerActivity.this, channels);
						menuList.setAdapter(adapter);
					}
				});
			}
		};

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}

	private ArrayList<ItemLive> fetchChannels() {

		// Returns null and leaves channels untouched when no item came with the intent.
		if (currentItem == null)
			return null;

		channels = AppController.getInstance().getLiveItems();
		return channels;
	}

	/**
	 * Reads the ItemLive parcelled under the key live, fills serverUrls from its link and starts
	 * with the first entry. packageName is sent as package_name to the resolver apis. It comes
	 * from AppUpdate when present, otherwise from the activity's own package. A missing item only
	 * shows an error, with the finish flag passed to showMessage. An item with no usable servers
	 * also calls finish().
	 */
	private void readIntentItem() {
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		currentItem = extras.getParcelable("live");

		if (currentItem == null) {
			try {
				showMessage(getString(R.string.txt_msg_error_occurred),
						true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			//parse link
			parseServers(this.currentItem.getLink());
			
			if (this.serverUrls == null || this.serverUrls.size() == 0) {
				try {
					showMessage(getString(R.string.txt_error_channel), true);
				} catch (Exception e) {
					e.printStackTrace();
				}
				finish();
			}
			else {
				this.currentUrl = serverUrls.get(0); // first loading
			
				// package name sent with channel requests
				AppUpdate appInfo = AppController.getInstance().getAppUpdate();
				
				if (appInfo != null)
					packageName = appInfo.getPackageName();
				else
					packageName = getPackageName();
				
				//start play
				playCurrentUrl();
			}
		}
	}

	/**
	 * Cleans the raw link with AppUtils.cleanText and splits it on commas. Trimmed entries shorter
	 * than 2 characters are skipped. Server names are numbered over the kept entries only: for a,
	 * u1, u2 the names use 1 and 2. It rebuilds both serverUrls and serverPopup and wires the
	 * popup clicks. For a null, empty or blank-after-cleaning link it returns null without
	 * touching serverUrls, so a caller's check of the field reads the list it held before.
	 */
	private ArrayList<String> parseServers(String link) {
		if (link != null && !link.isEmpty()) {
			link = AppUtils.cleanText(link);
			if (link == null || link.trim().length() == 0)
				return null;
			String[] server_array = link.split(",");

			// A link made only of commas, such as two commas in a row, splits into an empty array.
			if (server_array.length == 0)
				return null;
			serverUrls = new ArrayList<String>();
			ArrayList<PopupMenuItem> serverMenus = new ArrayList<PopupMenuItem>();

			for (int k = 0; k < server_array.length; k++) {

				String url_item = server_array[k].trim();
				if (url_item.length() < 2)
					continue;
				serverUrls.add(url_item);
				String itemName = String.format(Locale.ENGLISH,
						getString(R.string.txt_server_name),
						serverUrls.size());
				serverMenus.add(new PopupMenuItem(itemName, url_item));
			}

			this.serverPopup = new MenuPopup(this, serverMenus);
			// Called with serverIndex - 1, the position of the server about to play.
			this.serverPopup.removeItem(serverIndex - 1);

			setupServerMenu();

			return serverUrls;
		}

		return null;

	}

	private void setupMediaController() {
		mediaController.setOnZoomStretchListener(new OnZoomStretchListener() {

			@Override
			public void setOnClickZoomStretchListener() {
				// Each press applies a layout and stores the next mode. From the starting mode 1
				// the applied setVideoLayout values run 1, 0, 2, 1, 0, 2 and so on. The default
				// branch is reached only for values outside 0 to 2.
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
				}
			}
		});

		mediaController.setOnPlayPauseListener(new OnPlayPauseListener() {

			@Override
			public void setOnClickPlayPauseListener(boolean isPlaying) {
				// Stores the user's choice in paused, which gates auto-start in onInfo and
				// onBufferingUpdate. With ads enabled, playing hides the banners and the close
				// button, and pausing brings them back.
				paused = !isPlaying;
				
				if (!adsDisabled) {
					if (isPlaying) {
						hideAds(adView, startAppBanner);
						closeButton.setVisibility(View.GONE);
					}
					else {
						refreshBanners(adView, startAppBanner);
						closeButton.setVisibility(View.VISIBLE);
					}
				}
			}
		});

		mediaController
				.setOnHiddenListener(new MediaController.OnHiddenListener() {

					@Override
					public void onHidden() {
						// Reapplies full-screen sizing, then hides the overlay texts unless the
						// server popup or the sliding menu is open, so their labels stay visible
						// while in use.
						fitVideoToScreen();
						
						if (serverPopup != null
								&& !serverPopup.getPopupWindow().isShowing()) {
							serverText.setVisibility(View.GONE);
						}

						if (!menu.isMenuShowing()) {
							openMenuText.setVisibility(View.GONE);
						}
					}
				});

		mediaController.setOnShownListener(new MediaController.OnShownListener(){

			@Override
			public void onShown() {
				// Shows both overlay texts together with the controller and restarts the 2.7 s
				// fade timer.
				serverText.setVisibility(View.VISIBLE);
				openMenuText.setVisibility(View.VISIBLE);
				scheduleHideOverlay();
			}
			
		});
	}

	/**
	 * Binds the player views and creates mediaController. In lock mode the controller's lock
	 * action hides and disables the controller and shows a separate unlock button. Clicking that
	 * button re-enables the controller and hides the button again. The screen size read here is
	 * the base that addNavigationBarSize later enlarges.
	 */
	private void bindViews() {
		this.videoView = (VideoView) findViewById(R.id.video_player);
		this.progressBar = (ProgressBar) findViewById(R.id.progress_bar_player);
		this.downloadRateText = (TextView) findViewById(R.id.textview_download_rate);
		this.loadRateText = (TextView) findViewById(R.id.textview_load_rate);
		this.serverText = (TextView) findViewById(R.id.textview_server);
		this.openMenuText = (TextView) findViewById(R.id.textview_open_menu);

		RelativeLayout playerTipLayout = (RelativeLayout) findViewById(R.id.layoutPlayerTip);
		TextView buttonTipClose = (TextView) findViewById(R.id.buttonTipDone);

		setInfoView((TextView) findViewById(R.id.brightnessInfo));

		setupTipView(playerTipLayout, buttonTipClose);
		// closeButton must already be bound; onCreate looks it up before calling bindViews. Its
		// click only hides the ads temporarily.
		this.closeButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				hideAds(adView, startAppBanner);
				closeButton.setVisibility(View.GONE);
			}
			
		});
		this.mediaController = new MediaController(this, false);

		ScreenMetrics metrics = new ScreenMetrics(this);
		this.screenHeight = metrics.getHeight();
		this.screenWidth = metrics.getWidth();

		final ImageButton lockButton = (ImageButton) findViewById(R.id.buttonLockScreen);

		this.mediaController.setOnLockScreenListener(new OnLockScreenListener() {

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
			public void onClick(View v) {
				setLocked(false);
				mediaController.setEnableMediaController(true);
				lockButton.setVisibility(View.GONE);
			}
		});

	}

	/**
	 * Routes clicks on the two overlay texts to onClick and prepares the fade-out animation used
	 * by scheduleHideOverlay. When the fade ends, each text is hidden unless its popup or menu is
	 * open. The first fade is scheduled right away.
	 */
	private void setupViewListeners() {
		this.serverText.setOnClickListener(this);
		this.openMenuText.setOnClickListener(this);

		fadeOutAnimation = AnimationUtils.loadAnimation(this,
				android.R.anim.fade_out);
		fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation arg0) {
				if (serverPopup == null || !serverPopup.getPopupWindow().isShowing()) {
					serverText.setVisibility(View.GONE);
				}

				if (menu != null && !menu.isMenuShowing()) {
					openMenuText.setVisibility(View.GONE);
				}

			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});

		scheduleHideOverlay();
	}

	/**
	 * Sends a User-Agent header when currentUrl starts with the key of one of the userAgents
	 * entries; the first match wins. For a key K with value X and a url beginning with K, the map
	 * holds headers mapped to User-Agent: X followed by CRLF. If setting the uri fails, the next
	 * server is tried.
	 */
	private void setVideoSource() {
		boolean headerFound = false;
		Map<String, String> headerMap = new HashMap<String, String>();
		
		if (userAgents != null) {
			for (int k = 0; k < userAgents.size(); k++) {
				ChannelEntry item =  userAgents.get(k);
				if (currentUrl.indexOf(item.getKey()) == 0) {
					headerFound = true;
					headerMap.put("headers", "User-Agent: " + item.getValue() + "\r\n");
					break;
				}
				
			}
		}
		
		try {
			if (headerFound) {
				this.videoView.setVideoURI(Uri.parse(currentUrl), headerMap);
			} else {
				this.videoView.setVideoURI(Uri.parse(currentUrl));
			}

			this.videoView.requestFocus();
		} catch (Exception e) {
			e.printStackTrace();
			advanceServer("");
		}
	}


	/**
	 * First-start path. It sets quality and surface format, loads the source, and registers the
	 * activity's listeners. It also adds an onPrepared handler that attaches the display, sizes
	 * the view, titles the controller with the channel name and description, and shows it.
	 * loadRequested becomes true before any of this, so every later resolution uses
	 * restartPlayback.
	 */
	private void startPlayback() {

		if (this.currentUrl == null || this.currentUrl.isEmpty()) {
			// http marks a failed lookup; advanceServer normally replaces it with the next server
			// entry.
			this.currentUrl = "http";
			advanceServer("");
			return;
		}

		this.loadRequested = true;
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
			videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer player) {
					wrapped = false;
					player.setPlaybackSpeed(1.0f);
					player.setDisplay(surfaceHolder);
					adjustVideoSize(player);

					String liveText = getString(R.string.txt_watching)
							+ " " + currentItem.getTeam1()
							+ " - "
							+ currentItem.getTeam2();
					
					mediaController.setIsHtmlFileName(true);
					mediaController.setFileName(liveText);

					player.setScreenOnWhilePlaying(true);

					fitVideoToScreen();
					mediaController.show();
				}
			});
		} catch (NoClassDefFoundError e) {
			e.printStackTrace();
			advanceServer("");
		} catch (Exception e) {
			e.printStackTrace();
			advanceServer("");
		}
	}

	/**
	 * Later-start path. It stops the current stream and loads currentUrl into the same VideoView,
	 * relying on the listeners startPlayback registered. The prepared handler from startPlayback
	 * then resizes and retitles as before.
	 */
	private void restartPlayback() {
		
		if (this.videoView != null) {
			this.videoView.stopPlayback();
			this.videoView.clearFocus();
		}
		
		if (this.currentUrl == null || this.currentUrl.isEmpty()) { // auto
																	// choose
																	// other
																	// server
			this.currentUrl = "http";
			advanceServer("");
			return;
		}

		setVideoSource(); // load new source into stopped video

		this.serverPopup.removeItem(this.serverIndex - 1);
	}

	/**
	 * Landscape video, with height below width, uses layout mode 2. Other video is fitted to the
	 * adjusted screen by aspect ratio. A 720x1280 video on a 1920x1080 screen has ratio 0.5625
	 * against 1.78, so the view gets width 0.5625 x 1080 = 607 and height 1080. A video whose
	 * ratio is wider than the screen's gets the full width instead.
	 */
	private void adjustVideoSize(MediaPlayer player) {
		int w = player.getVideoWidth();
		int h = player.getVideoHeight();

		if (h < w) {
			videoView.setVideoLayout(VideoView.VIDEO_LAYOUT_STRETCH, 0);
		} else {

			float ratio = (float) w / h;

			float screen_ratio = (float) this.screenWidth / this.screenHeight;
			ViewGroup.LayoutParams params = videoView.getLayoutParams();

			if (ratio > screen_ratio) {
				params.width = this.screenWidth;
				params.height = (int) (this.screenWidth / ratio);
			} else {
				params.width = (int) (ratio * this.screenHeight);
				params.height = this.screenHeight;
			}

			videoView.setLayoutParams(params);
		}

	}

	/**
	 * auto play when ready
	 */

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		// Buffering start pauses a playing stream and shows the spinner with the rate texts
		// cleared. Buffering end resumes only when the user has not paused, hiding the ads first;
		// if start fails, the next server is tried. A download-rate change prints extra as kb/s.
		// Returning true reports every info event as handled.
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
			
			if (!this.paused) {
				
				hideAds(adView, startAppBanner);
				closeButton.setVisibility(View.GONE);
				

				
				if (!videoView.isPlaying()) {
					try {
						videoView.start();
					} catch (Exception e) {
						e.printStackTrace();
						
						advanceServer("");
					}
				}
			}

			progressBar.setVisibility(View.GONE);
			downloadRateText.setVisibility(View.GONE);
			loadRateText.setVisibility(View.GONE);
			break;
		case MediaPlayer.MEDIA_INFO_DOWNLOAD_RATE_CHANGED:
			downloadRateText.setText(extra + "kb/s" + "  ");
			break;
		}
		return true;
	}

	/**
	 * Below 15% the rate texts stay visible. At 15% or more the spinner is hidden and, unless
	 * paused, start() is called on every update, while the ads are hidden only above 25%. So at
	 * 20% playback begins with the ads still up; at 30% they are hidden too.
	 */
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		loadRateText.setText(percent + "%");
		if (percent < 15) { // under 15% loaded, preparing
			downloadRateText.setVisibility(View.VISIBLE);
			loadRateText.setVisibility(View.VISIBLE);
		} else { // enough loaded to play
			progressBar.setVisibility(View.GONE);
			if (!paused) {

				if (percent > 25) {
					
					hideAds(adView, startAppBanner);
					closeButton.setVisibility(View.GONE);
				
				}
				
				try {
					videoView.start();
				} catch (Exception e) {
					e.printStackTrace();
					advanceServer("");
					return;
				}
			}
		}
	}

	/**
	 * on web-stream play completed
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// A stream that ends is only paused; no other server is tried.
		try {
			if (this.videoView != null)
				this.videoView.pause();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * On video web-stream play error
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {

		// Any player error moves to the next server. Returning true reports the error as handled
		// to the player.
		try {
			advanceServer("");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	@Override
	public void onClick(View v) {

		// The server text opens the server popup; the menu text toggles the sliding menu.
		switch (v.getId()) {
		case R.id.textview_server:
			showServerMenu();
			break;

		case R.id.textview_open_menu:
			if (this.menu != null) {
				this.menu.toggle();
			}
			break;
		}

	}

	/**
	 * When isLocked() returns true, the touch returns false with no overlay handling. On
	 * finger-up, a double tap may open the menu, then the overlay texts toggle. They are shown,
	 * with the fade timer restarted, when hidden and either the controller is showing or the video
	 * is stopped. They are hidden only when visible while the controller is hidden and the video
	 * is not playing.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (isLocked()) {
			return false;
		}

		switch (event.getAction()) {

		case MotionEvent.ACTION_UP:
			openMenuOnDoubleTap();

			if (mediaController != null) {
				if (!mediaController.isShowing() && !videoView.isPlaying()
						|| mediaController.isShowing()
						&& serverText.getVisibility() != View.VISIBLE) {
					if (serverText.getVisibility() != View.VISIBLE) {
						serverText.setVisibility(View.VISIBLE);
						openMenuText.setVisibility(View.VISIBLE);
						scheduleHideOverlay();
					} else {
						serverText.setVisibility(View.GONE);
						openMenuText.setVisibility(View.GONE);
					}

				}
			} else {
				return false;
			}
			break;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Enter or d-pad center opens the menu when it is closed and otherwise falls through to the
	 * default handling. The menu key toggles the menu. The play/pause key also shows the
	 * controller. Back closes an open menu before it would finish the activity.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			if (this.menu != null && !this.menu.isMenuShowing()) {
				this.menu.toggle();
				fitVideoToScreen();
			} else {
				handled = super.onKeyUp(keyCode, event);
			}

			break;
		case KeyEvent.KEYCODE_MENU:
			if (this.menu != null)
				this.menu.toggle();
			fitVideoToScreen();
			break;
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			if (mediaController != null) {
				mediaController.show();
			}
			if (videoView == null)
				return super.onKeyUp(keyCode, event);
			if (!videoView.isPlaying())
				videoView.start();
			else
				videoView.pause();
			break;
		case KeyEvent.KEYCODE_BACK:
			if (this.menu != null && this.menu.isMenuShowing()) {
				this.menu.toggle();
			} else {
				finish();
			}
			break;
		default:
			handled = super.onKeyUp(keyCode, event);
			break;
		}
		return handled;
	}

	/**
	 * Stops playback and cancels pending lookups and their connections before the activity closes.
	 * Any exception there is only logged, so super.finish() always runs.
	 */
	@Override
	public void finish() {

		try {
			if (this.videoView != null) {
				this.videoView.stopPlayback();
				this.videoView.clearFocus();
			}
			cancelPendingTasks();

		} catch (Exception e) {
			e.printStackTrace();
		}

		super.finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The home action finishes the activity like the back key.
			finish();
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * The failure path for the whole file. It shows the spinner, increments serverIndex, stops the
	 * current stream and plays the entry at the new index through playCurrentUrl. Past the end it
	 * sets the index to 0 and calls itself, which increments it to 1 and replays the first server.
	 * With 3 servers at index 3, the index goes to 4, then 0, then 1. The reason argument is never
	 * read. It returns true only when this call itself started an entry, so after a wrap the outer
	 * call returns false. A second wrap with no stream prepared since the first, or an empty list,
	 * stops with txt_error_channel instead.
	 */
	private boolean advanceServer(String reason) {
		boolean played = false;

		progressBar.setVisibility(View.VISIBLE);

		this.serverIndex++;

		// The stop is posted with runOnUiThread, so the VideoView is touched on the UI thread
		// whatever thread called advanceServer.
		if (this.videoView != null) { // prevent leaked error
			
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

		if (this.serverUrls == null || this.serverUrls.size() < this.serverIndex
				|| this.serverIndex <= 0) { // out of range, autoplay first server loop
			if (this.wrapped || this.serverUrls == null || this.serverUrls.isEmpty()) {
				progressBar.setVisibility(View.GONE);
				showMessage(getString(R.string.txt_error_channel), false);
				return false;
			}
			this.wrapped = true;
			this.serverIndex = 0;
			this.advanceServer("");
			 
		} else {
			this.currentUrl = this.serverUrls.get(this.serverIndex - 1);
			this.serverPopup.removeItem(this.serverIndex - 1);

			// start play new link
			this.playCurrentUrl();
			played = true;
		}

		return played;
	}

	/**
	 * Anchors the server popup at the server text.
	 */
	private void showServerMenu() {
		this.serverPopup.showAt(this.serverText);
	}

	/**
	 * Makes a chosen server current. serverIndex is set to its one-based position, so a later
	 * advanceServer continues after it. paused is cleared, the stream is stopped and the item's
	 * url is dispatched through playCurrentUrl. A selection that cannot be read as a PopupMenuItem
	 * only shows a toast. Dismissing the popup hides both overlay texts.
	 */
	private void setupServerMenu() {
		this.serverPopup.getListView().setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					@SuppressWarnings({ "unchecked", "rawtypes" })
					@Override
					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {

						serverPopup.dismiss();

						paused = false;
						serverIndex = position + 1; // set current server index
						
						serverPopup.removeItem(position);
						
						PopupMenuItem selectedItem = null;

						try {
							selectedItem = (PopupMenuItem) parent.getAdapter()
									.getItem(position);
						} catch (Exception e) {
							e.printStackTrace();
						}

						if (selectedItem == null) { // error
							Toast.makeText(LivePlayerActivity.this,
									getString(R.string.txt_error_channel),
									Toast.LENGTH_LONG).show();
						} else {
							progressBar.setVisibility(View.VISIBLE); // loading
							currentUrl = selectedItem.getUrl();

							if (videoView != null) {
								videoView.stopPlayback();
								videoView.clearFocus();
							}
							// start play new link
							playCurrentUrl();
						}
					}
				});

		this.serverPopup.getPopupWindow().setOnDismissListener(
				new PopupWindow.OnDismissListener() {

					@Override
					public void onDismiss() {
						serverText.setVisibility(View.GONE);
						openMenuText.setVisibility(View.GONE);
					}

				});
	}

	/**
	 * Passes the message to showMessageDialog on the UI thread by way of a short-lived thread, so it can
	 * be called from any thread; finishActivity is passed through unchanged.
	 */
	private synchronized void showMessage(final String message,
			final boolean finishActivity) {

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
	 * Restarts the overlay's 2.7 s countdown. The previous waiting thread is interrupted, which
	 * makes its sleep throw and skip its fade, and any running fade is cancelled. The new thread
	 * sleeps 2700 ms, then starts the fade-out on both texts on the UI thread; the animation
	 * listener then hides them.
	 */
	private void scheduleHideOverlay() {
		if (fadeThread != null)
			fadeThread.interrupt();

		if (serverText.getAnimation() != null) {
			serverText.getAnimation().cancel();
			serverText.clearAnimation();
		}

		fadeThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {

					Thread.sleep(2700L);

					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							serverText.startAnimation(fadeOutAnimation);
							openMenuText.startAnimation(fadeOutAnimation);

						}
					});

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});

		fadeThread.start();
	}

	/**
	 * Resolve a channel group link through the api configured for its group
	 */

	private void resolveChannelSource(final ChannelGroup linkItem, final String channel) {

		// Handles links that AppController.findChannelGroup matched to a channel group. It posts
		// package_name and channel to the group's api; code 100 with a non-blank body counts as
		// success. The body goes through AppUtils.cleanText when the group is marked encoded, then
		// is read by group type. Type 1 is a link dispatched again through playCurrentUrl, so it
		// may carry its own prefix. Types 2 and 3 are JSON configs for a page fetch. Any other
		// type, and any parse failure, moves to the next server.
		mainTask = new ForegroundAsyncTask<Void, ApiResponse>(false, this) {

			@Override
			protected ApiResponse runInBackground(Void... params) throws Exception {

				List<RequestParam> paramList = new ArrayList<RequestParam>();

				paramList.add(new RequestParam("package_name", packageName));
				paramList.add(new RequestParam("channel", channel));

				postClient = new HttpClient();
				
				return postClient.request(linkItem.getApiUrl(), "POST", paramList);
			}

			@Override
			protected void onResult(ApiResponse result) {
				if (result.getCode() != 100) { // request failed
					advanceServer("");
				} else {
					String link = result.getData();

					if (link == null || link.trim().isEmpty()) {
						advanceServer("");
					} else {

						if (linkItem.isEncoded())
							link = AppUtils.cleanText(link);

						// Type 2 carries url, pattern, user_agent and request_method for
						// extracting the stream by regex. Type 3 carries site_type instead of
						// pattern and sends the fetched page on to the site api.
						if (linkItem.getType() == 1) {
							try {
								currentUrl = link;
								playCurrentUrl();
								
							} catch (Exception e) {
								e.printStackTrace();
								advanceServer("");
							}
						} else if (linkItem.getType() == 2) {
							try {
								JSONObject linkConfig = new JSONObject(link);

								String url = JsonDataParser.getString(linkConfig, "url");
								String regex = JsonDataParser.getString(linkConfig, "pattern");
								String user_agent = JsonDataParser.getString(linkConfig, "user_agent");
								String request_method = JsonDataParser.getString(linkConfig, "request_method");
								
								resolveRegexSource(linkItem, url, regex, user_agent, request_method, null, channel);

							} catch (JSONException e) {
								e.printStackTrace();
								advanceServer("");
							} catch (Exception e) {
								e.printStackTrace();
								advanceServer("");
							}
						} else if (linkItem.getType() == 3) {
							try {
								JSONObject linkConfig = new JSONObject(link);

								String url = JsonDataParser.getString(linkConfig, "url");
								String siteType = JsonDataParser.getString(linkConfig, "site_type");
								String user_agent = JsonDataParser.getString(linkConfig, "user_agent");
								String request_method = JsonDataParser.getString(linkConfig, "request_method");
								
								resolveRegexSource(linkItem, url, null, user_agent, request_method, siteType, channel);

							} catch (JSONException e) {
								e.printStackTrace();
								advanceServer("");
							} catch (Exception e) {
								e.printStackTrace();
								advanceServer("");
							}
						} else {
							advanceServer("");
						}
					}
				}
			}
		};

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mainTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} 
		else {
			mainTask.execute();
		}

	}
	
	/**
	 * Requests url with the given method and user agent through linkFetcher. For type 2, the first
	 * capture group of regex in the body becomes currentUrl; no match, a missing pattern or one
	 * without group 1 moves on. For type 3, the whole body goes to fetchSiteStream with siteType and
	 * channel. The new task is stored in mainTask, replacing the task that called it.
	 */
	private void resolveRegexSource(final ChannelGroup linkItem, final String url, final String regex, final String user_agent, final String request_method, final String siteType, final String channel) {
		mainTask =  new ForegroundAsyncTask<Void, ApiResponse>(false, this) {

			@Override
			protected ApiResponse runInBackground(Void... arg0) throws Exception {
				linkFetcher = new HttpClient();
				return linkFetcher.requestWithUserAgent(url, request_method, null, user_agent);
			}

			@Override
			protected void onResult(ApiResponse result) {
				if (result.getCode() != 100) { // request failed
					advanceServer("");
				} else {
					String content = result.getData();

					if (content == null || content.trim().isEmpty()) {
						advanceServer("");
					} else {

						if (linkItem.getType() == 2) { // stream url matched in the page
							try {
								Pattern pattern = Pattern.compile(regex);
								Matcher m = pattern.matcher(content);
								if (m.find() == true) {
									currentUrl = m.group(1);
									if (loadRequested)
										restartPlayback(); // start play new link
									else
										startPlayback(); // start play link first
								} else {
									advanceServer("");
								}
							} catch (Exception e) {
								e.printStackTrace();
								advanceServer("");
							}
						} else if (linkItem.getType() == 3) { // page content resolved
														// by the site api
							fetchSiteStream(content, siteType, channel);
							
						} else
							advanceServer("");
					}
				}
			}
		};
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mainTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} 
		else {
			mainTask.execute();
		}
	}
	
	/**
	 * Needs the site api url from preferences; without it the next server is tried. It posts
	 * package_name, siteType, channel and the fetched page as content. The cleaned reply body is
	 * then treated as a link for playCurrentUrl.
	 */
	private void fetchSiteStream(final String content, final String siteType, final String channel) {
		
		final String apiUrl = AppController.getInstance().getPreferences().getChangeContentUrl();
		
		if (apiUrl == null || apiUrl.isEmpty()) {
			advanceServer("");
			return;
		}
		
		mainTask = new ForegroundAsyncTask<Void, ApiResponse>(false, this) {

			@Override
			protected ApiResponse runInBackground(Void... params) throws Exception {

				List<RequestParam> paramList = new ArrayList<RequestParam>();

				paramList.add(new RequestParam("package_name", packageName));
				paramList.add(new RequestParam("siteType", siteType));
				paramList.add(new RequestParam("channel", channel));
				paramList.add(new RequestParam("content", content));

				postClient = new HttpClient();
				
				return postClient.request(apiUrl, "POST", paramList);
			}

			@Override
			protected void onResult(ApiResponse result) {
				if (result.getCode() != 100) { // request failed
					advanceServer("");
				} else {
					String link = result.getData();

					if (link == null || link.trim().isEmpty()) {
						advanceServer("");
					} else {

						try {
							link = AppUtils.cleanText(link);

							currentUrl = link;
							playCurrentUrl();
							
						} catch (Exception e) {
							e.printStackTrace();
							advanceServer("");
						}
					}
				}
			}
		};

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mainTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} 
		else {
			mainTask.execute();
		}
		
	}

	/**
	 * Play stream from a tv24 channel, logging in first when no session
	 * cookie is stored
	 */

	private void fetchTv24Stream(final String channel) {
		// Uses the session config from AppController. If the shared CookieManager already holds
		// any cookie, the login is skipped and the page is fetched at once. Otherwise the config's
		// login params are posted to its login url with its user agent through CookieHttpClient. A
		// JSON success flag of true in the reply then leads to the page fetch. The channel string
		// itself is passed to fetchSessionStream as the page url.
		if (channel == null || channel.isEmpty()) {
			advanceServer("");
			return;
		}

		final LinkTv24Config session = AppController.getInstance().getTv24Config();
		if (session == null || session.getLoginUrl() == null
				|| session.getLoginUrl().isEmpty()) {
			advanceServer("");
			return;
		}

		CookieManager cm = AppController.getInstance().getCookieManager();

		if (cm != null && cm.getCookieStore().getCookies().size() > 0) { // session
																			// exists
			fetchSessionStream(channel); // session exist, reuse
		}
		else {
			tv24Task = new ForegroundAsyncTask<Void, ApiResponse>(false, this) {

				@Override
				protected ApiResponse runInBackground(Void... arg0) throws Exception {
					List<RequestParam> paramList = new ArrayList<RequestParam>();
					ArrayList<ChannelEntry> params = session.getLoginParams();
					if (params != null) {
						for (int k = 0; k < params.size(); k++) {
							ChannelEntry item = params.get(k);
							paramList.add(new RequestParam(item.getKey()+ "", item
									.getValue() + ""));
						}
					}

					cookieFetcher = new CookieHttpClient();
					return cookieFetcher.requestWithCookies(session.getLoginUrl(), "POST",
							paramList, session.getUserAgent());
				}

				@Override
				protected void onResult(ApiResponse result) {
					if (result.getCode() != 100) { // request failed
						advanceServer("");
					} else {

						String json = result.getData();
						
						try {
							JSONObject loginConfig = new JSONObject(json);

							boolean loginStatus = JsonDataParser.getBoolean(loginConfig, "success");
							
							if (loginStatus)
								fetchSessionStream(channel); // session exist
							else
								advanceServer("");
						} catch (JSONException e) {
							e.printStackTrace();
							advanceServer("");
						} 
					}
				}
			};

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				tv24Task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} 
			else {
				tv24Task.execute();
			}
		}
	}

	/**
	 * GETs the page with the stored cookies and the session user agent, and takes group 1 of the
	 * session pattern.
	 */
	private void fetchSessionStream(final String playUrl) {
		final LinkTv24Config session = AppController.getInstance().getTv24Config();

		tv24Task = new ForegroundAsyncTask<Void, ApiResponse>(false, this) {

			@Override
			protected ApiResponse runInBackground(Void... params) throws Exception {
				cookieFetcher = new CookieHttpClient();
				return cookieFetcher.requestWithCookies(playUrl, "GET", null, session.getUserAgent());
			}

			@Override
			protected void onResult(ApiResponse result) {
				if (result.getCode() != 100) { // request failed
					advanceServer("");
				} else {

					try {
						String html = result.getData();
						Pattern pattern = Pattern
								.compile(session.getPattern());

						Matcher m = pattern.matcher(html);
						// Without a match the url stays http, which is not empty. It then goes to
						// the player unless it contains the session's excluded text. A match that
						// contains that text moves to the next server.
						String url = "http";
						if (m.find() == true) {
							url = m.group(1);
						}

						if (url != null && !url.isEmpty()
								&& !url.contains(session.getExcludedText())) { // got
																					// link
							currentUrl = url;
							if (loadRequested)
								restartPlayback(); // start play new url
							else
								startPlayback();
						} else {
							advanceServer("");
						}
					} catch (Exception e) {
						e.printStackTrace();
						advanceServer("");
					}
				}
			}
		};

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			tv24Task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} 
		else {
			tv24Task.execute();
		}
	}
	
	/**
	 * Stream from an hplus link, resolved through the configured hplus api
	 * 
	 * @param channel
	 */
	
	private void fetchHplusStream(final String channel){
		
		// Requires both the api url and the page url in the HplusLinks preferences, though only
		// the api url is used here. It posts package_name and channel. The cleaned body must be
		// JSON with url, pattern and user_agent, which go to fetchPageStream.
		final HplusLinks hplusLinks = AppController.getInstance().getPreferences().getHplusLinks();
		
		if (hplusLinks == null || hplusLinks.getApiUrl() == null || hplusLinks.getPageUrl() == null || hplusLinks.getApiUrl().isEmpty()
				|| hplusLinks.getPageUrl().isEmpty()) {
			this.advanceServer("");
			return;
		}
		
		mainTask = new ForegroundAsyncTask<Void, ApiResponse>(false, this) {
			@Override
			protected ApiResponse runInBackground(Void... params) throws Exception {
				
				List<RequestParam> paramList = new ArrayList<RequestParam>();

				paramList.add(new RequestParam("package_name", packageName));
				paramList.add(new RequestParam("channel", channel));

				postClient = new HttpClient();
				
				return postClient.request(hplusLinks.getApiUrl(), "POST", paramList);
			}

			@Override
			protected void onResult(ApiResponse result) {
				if (result.getCode() != 100) { // request failed
					advanceServer("");
				} else {
					String link = result.getData();

					if (link == null || link.trim().isEmpty()) {
						advanceServer("");
					} else {

						link = AppUtils.cleanText(link);
						
						try {
							
							JSONObject linkConfig = new JSONObject(link);

							String url = JsonDataParser.getString(linkConfig, "url");
							String regex = JsonDataParser.getString(linkConfig, "pattern");
							String user_agent = JsonDataParser.getString(linkConfig, "user_agent");
							
							fetchPageStream(url, regex, user_agent);

						} catch (JSONException e) {
							e.printStackTrace();
							advanceServer("");
						} catch (Exception e) {
							e.printStackTrace();
							advanceServer("");
						}
					}
				}
			}
		};

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mainTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} 
		else {
			mainTask.execute();
		}
	}
	
	/**
	 * GETs the page with the given user agent through a new HttpConnector kept in pageClient, then
	 * takes group 1 of regex. playResolvedUrl reuses that same pageClient, so it must run after
	 * this task has created it. Any exception while matching moves to the next server.
	 */
	private void fetchPageStream(final String url, final String regex, final String userAgent) {
		pageTask = new ForegroundAsyncTask<Void, ApiResponse>(false, this) {

			@Override
			protected ApiResponse runInBackground(Void... arg0) throws Exception {
				pageClient = new HttpConnector();
				
				return pageClient.request(url, "GET", null, userAgent);
			}

			@Override
			protected void onResult(ApiResponse result) {
				if (result.getCode() != 100) { // request failed
					advanceServer("");
				} else {
					
					try{
						String html = result.getData();
						Pattern pattern = Pattern.compile(regex);

						Matcher m = pattern.matcher(html);
						String streamUrl = "";
						
						if (m.find() == true) 
						{
							streamUrl = m.group(1);
						}
						
						if (streamUrl==null || streamUrl.isEmpty()) 
						{
							advanceServer("");
						}
						else {
							playResolvedUrl(streamUrl, url, userAgent);
						}
							
					}catch(Exception e){
						e.printStackTrace();
						advanceServer("");
					}
				}
			}
		};
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			pageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} 
		else {
			pageTask.execute();
		}
		
		
	}
	
	/**
	 * Posts url and type=1 to the page url through pageClient.postWithReferer, using the same user
	 * agent; the reply body is the final stream url. The task replaces the page task in pageTask,
	 * so cancelPendingTasks reaches it.
	 */
	private void playResolvedUrl(final String playUrl, final String endpoint, final String userAgent) {
		ForegroundAsyncTask<Void, ApiResponse> resolveTask = new ForegroundAsyncTask<Void, ApiResponse>(false, this) {

			@Override
			protected ApiResponse runInBackground(Void... param) throws Exception {
				List<RequestParam> paramList = new ArrayList<RequestParam>();
				
				paramList.add(new RequestParam("url", playUrl));
				paramList.add(new RequestParam("type", "1"));
				
				return pageClient.postWithReferer(endpoint, paramList, userAgent);
			}

			@Override
			protected void onResult(ApiResponse result) {
				
				if (result.getCode() != 100) { // request failed
					advanceServer("");
				} else {

					try {
						String url = result.getData();
						
						if (url == null || url.isEmpty()) {
							advanceServer("");
						} 
						else {
							currentUrl = url;
							if (loadRequested)
								restartPlayback(); // start play new url
							else
								startPlayback();
						}
					} catch (Exception e) {
						e.printStackTrace();
						advanceServer("");
					}
				}
					
			}
		};
		
		pageTask = resolveTask;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			resolveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} 
		else {
			resolveTask.execute();
		}
	}

	/**
	 * Stream from a tv101 link: picks the channel's server link from the
	 * config, resolving "tv=" links through the api
	 * 
	 * @param content
	 */

	private void fetchTv101Stream(String content) 
	{
		// Parses content of the form channel&sv=N. For abc&sv=1 it finds the tv101 channel named
		// exactly abc, splits its links on commas and takes entry 1, counting from zero. A
		// non-number after &sv=, or nothing after it, selects entry 0. A missing channel, empty
		// links or an index past the list moves on. The local serverIndex is separate from the
		// field of the same name.
		if (content == null || content.isEmpty()) {
			advanceServer("");
		} 
		else {
			if (!content.contains("&sv=")) {
				advanceServer("");
				return;
			}

			String channel = null;
			int serverIndex = 0;

			String[] matches = content.split("&sv=");

			channel = matches[0];

			if (matches.length == 2) {
				try {
					serverIndex = Integer.parseInt(matches[1]);
				} catch (NumberFormatException e) {
					e.printStackTrace();
					serverIndex = 0;
				}
			}

			ArrayList<ChannelInfo> channelList = AppController.getInstance().getPreferences().getTv101Channels();

			String links = null;

			if (channelList == null || channelList.size() == 0) {
				advanceServer("");
				return;
			}

			for (int k = 0; k < channelList.size(); k++) {
				ChannelInfo info = channelList.get(k);
				if (info.getName().equals(channel)) {
					links = info.getLinks();
					break;
				}
			}

			if (links == null || links.isEmpty()) {
				advanceServer("");
				return;
			}

			links = links.trim();

			String[] serverLinks = links.split(",");
			String link = null;

			if (serverIndex < serverLinks.length) {
				link = serverLinks[serverIndex];
				link = link.trim();
			} 
			else {
				advanceServer("");
				return;
			}

			// An entry not starting with tv= is played directly. For tv=xyz the split gives an
			// empty string and then xyz, and xyz goes to fetchTvStream.
			if (link.indexOf("tv=") != 0) {
				//not tv link 
				currentUrl = link;
				if (loadRequested)
					restartPlayback(); // start play new link
				else
					startPlayback(); // start play link first
			} 
			else {
				matches = link.split("tv=");

				if (matches.length < 2) {
					advanceServer("");
					return;
				}

				fetchTvStream(matches[1]);
			}
		}

	}

	/**
	 * Builds the request url from the string returned by AppController.decodeUrl followed by path.
	 * It posts the VOD items from AppController as parameters, skipping null entries. A non-empty
	 * reply body is the stream url.
	 */
	private void fetchTvStream(final String path) 
	{
		if (path == null || path.isEmpty()) {
			this.advanceServer("");
			return;
		}

		tvTask = new ForegroundAsyncTask<Void, ApiResponse>(false, this) {

			@Override
			protected ApiResponse runInBackground(Void... arg0) throws Exception {
				String playUrl = AppController
						.getInstance()
						.decodeUrl(
								"==Aa0RHclMTQlIjRlIjRhBHcuEDMxYnbuM2btViMG92alIjR")
						+ path;

				tvFetcher = new HttpClient();

				List<RequestParam> paramList = new ArrayList<RequestParam>();
				ArrayList<ChannelEntry> params = AppController.getInstance()
						.getTv101Params();
				if (params != null) {
					for (int k = 0; k < params.size(); k++) {
						ChannelEntry item =  params.get(k);
						if (item == null)
							continue;
						paramList.add(new RequestParam(item.getKey() + "", item.getValue()
								+ ""));
					}
				}

				return tvFetcher.request(playUrl, "POST", paramList);
			}

			@Override
			protected void onResult(ApiResponse result) {
				if (result.getCode() != 100) { // request failed
					advanceServer("");
				} else {

					String url = result.getData();
					if (url == null || url.isEmpty()) {
						advanceServer("");
					} else { // got link
						currentUrl = url;
						if (loadRequested)
							restartPlayback(); // start play new link
						else
							startPlayback(); // start play link first
					}
				}

			}
		};

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			tvTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} 
		else {
			tvTask.execute();
		}

	}

	/**
	 * Stream from a vhtv2 link, looked up by name in the cached channel list
	 * 
	 * @param channel
	 */

	private void fetchVhtv2Stream(final String channel){

		// Searches the cached vhtv2 channel list off the main thread by case-insensitive name. A
		// missing channel, or a url that is null or shorter than 5 characters once trimmed, yields
		// http. That value is then played like any other url, and a failure there reaches onError,
		// which advances.
		vhtv2Task = new ForegroundAsyncTask<Void, String>(false, this) {

			@Override
			protected String runInBackground(Void... arg0) throws Exception 
			{
				ArrayList<Vhtv2Channel> channelList = AppController.getInstance().getVhtv2Channels();
				if (channelList != null) {
					for (int k = 0; k < channelList.size(); k++) {
						Vhtv2Channel item = channelList.get(k);
						if (item.getKey().equalsIgnoreCase(channel)) {
							String stream = item.getUrl();
							return stream == null || stream.trim().length() < 5 ? "http" : stream;
						}
					}
				}
				return "http";
			}

			@Override
			protected void onResult(String result) {
				currentUrl = result;
				if (loadRequested)
					restartPlayback(); // start play new link
				else
					startPlayback(); // start play link first
			}

		};

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			vhtv2Task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			vhtv2Task.execute();
		}
	}

	/**
	 * The channel is never null here, because playCurrentUrl passes a trimmed split element. The
	 * talk api url from preferences is a format string filled by String.format with the channel as
	 * its only argument. It is fetched with GET, and the JSON field streamPath becomes currentUrl.
	 * If parsing fails, currentUrl keeps its previous value and the start or restart still runs
	 * with it.
	 */
	private void fetchTalkStream(final String channel) {

		final String apiFormat = AppController.getInstance().getPreferences().getLinkTalktv();

		if (channel.isEmpty() || apiFormat == null || apiFormat.isEmpty()) {
			this.advanceServer("");
			return;
		}

		this.talkTask = new ForegroundAsyncTask<Void, ApiResponse>(false, this) {

			@Override
			protected ApiResponse runInBackground(Void... arg0)
					throws Exception {

				String playUrl = String.format(Locale.ENGLISH, apiFormat, channel);

				talkFetcher = new HttpClient();
				return talkFetcher.requestWithUserAgent(playUrl, "GET", null, null);
			}

			@Override
			protected void onResult(ApiResponse result) {
				if (result.getCode() != 100) { // request failed
					advanceServer("");
				} else {

					String content = result.getData();
					if (content == null || content.isEmpty()) {
						advanceServer("");
					} else {
						try {
							JSONObject streamInfo = new JSONObject(content);
							currentUrl = JsonDataParser.getString(streamInfo, "streamPath");
						} catch (JSONException e) {
							e.printStackTrace();
							advanceServer("");
							return;
						}

						if (loadRequested)
							restartPlayback(); // start play new link
						else
							startPlayback(); // start play link first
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
	 * Stream from a vhtv1 link: fetch the channel page, then take the stream
	 * url by the configured pattern or from the player's src attribute
	 * 
	 * @param channel
	 */

	private void fetchVhtv1Stream(final String channel){
		// GETs a page whose url is the string returned by AppController.decodeUrl followed by the
		// channel, sent with the Vhtv1Config user agent. With a configured pattern, group 1 of its
		// first match is the stream url.
		final Vhtv1Config config = AppController.getInstance().getVhtv1Config();

		vhtv1Task = new ForegroundAsyncTask<Void, ApiResponse>(false, this) {

			@Override
			protected ApiResponse runInBackground(Void... arg0) throws Exception {
				String pageUrl = AppController
						.getInstance()
						.decodeUrl(
								"oRHdwVyMBViMGViMGd3d35Ca0Z3buxWauVmLj9WbuYnblIjRoRndf12bulGdvJnLwhGc")
						+ channel;

				vhtv1Fetcher = new HttpClient();
				return vhtv1Fetcher.requestWithUserAgent(pageUrl, "GET", null, config.getUserAgent());
			}

			@Override
			protected void onResult(ApiResponse result) {
				if (result.getCode() != 100) { // request failed
					advanceServer("");
				} else {

					String content = result.getData();
					if (content == null || content.trim().isEmpty()) {
						advanceServer("");
					} else {
						try {
							currentUrl = content;

							if (config.getPattern() != null && !config.getPattern().isEmpty()) {
								Matcher m = Pattern.compile(config.getPattern()).matcher(currentUrl);
								if (!m.find()) {
									advanceServer("");
									return;
								}
								currentUrl = m.group(1);
							} else {
								// Without a pattern, the text between the first space-src='
								// marker and the next single quote is taken, so src='U' yields U.
								// A page without that marker throws here and moves on.
								String[] parts = currentUrl.split(" src='")[1].split("'");
								currentUrl = parts[0];
							}
						} catch (Exception e) {
							e.printStackTrace();
							advanceServer("");
							return;
						}

						if (loadRequested)
							restartPlayback(); // start play new link
						else
							startPlayback(); // start play link first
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
	 * Stream from an sctv link of the form channel&cate=category
	 * 
	 * @param content
	 */
	
	private void fetchSctvStream(String content){
		// Parses content of the form channel&cate=category and passes both to fetchSctvChannel.
		// When nothing follows &cate=, the category is -10. Content without &cate= moves on.
		if (content == null || content.isEmpty()) {
			advanceServer("");
		} 
		else if (!content.contains("&cate=")) {
			advanceServer("");
		}
		else {

			String channel = null;
			String category = null;

			String[] matches = content.split("&cate=");

			channel = matches[0];

			if (matches.length == 2) {
				category = matches[1];
			}
			else
				category = "-10";  //all channel in one
			
			fetchSctvChannel(category, channel);
		}

	}
	
	/**
	 * Asks ChannelApi for the channel's play data. A network error advances to the next server; a
	 * JSON reply goes to handleSctvResponse.
	 */
	private void fetchSctvChannel(final String cate, final String channel){

		ChannelApi api = new ChannelApi(this);
		
		api.requestChannelPlay(cate, channel, new JsonResponseListener() {
			
			@Override
			public void onJsonResponse(JSONObject result) {
				handleSctvResponse(result);
			}
			
			@Override
			public void onErrorResponse(VolleyError error) {
				advanceServer("");
			}
		});
		
	}
	
	/**
	 * Takes RESULT_URL from the first object of the data array. A null reply, an empty array or an
	 * empty url moves to the next server.
	 */
	private void handleSctvResponse(JSONObject jsonResponse){
		
		if (jsonResponse == null) {
			this.advanceServer("");
			return;
		}

		String url = null;
        
		JSONArray data = JsonDataParser.getArray(jsonResponse, "data");

        if (data == null || data.length() == 0) {
        	this.advanceServer("");
        	return;
        }
        
		try {
			url = JsonDataParser.getString(data.getJSONObject(0), "RESULT_URL");
		} catch (JSONException e) {
			e.printStackTrace();
			advanceServer("");
			return;
		}
		
        if (url == null || url.isEmpty()) {
        	this.advanceServer("");
        	return;
        }

        
        this.currentUrl = url;

        // start play new link
        if (this.loadRequested)
            restartPlayback(); 
        else
            startPlayback(); // start play link first
	}
	
	/**
	 * Play stream from an fptplay link
	 * 
	 * @param channel
	 */
	private void fetchFptplayStream(String channel) {
		
		// The FptPlayClient client is created once and reused, so cancelPendingTasks can cancel its
		// call. A successful, non-empty result is the stream url; any other outcome advances.
		if (channel == null || channel.isEmpty()) {
			this.advanceServer("");
			return;
		}

		if (this.fptplayClient == null) {
			this.fptplayClient = new FptPlayClient(this); 
		}
			
		this.fptplayClient.load(1, channel, new RequestCallback() {

			@Override
			public void onRequestResult(boolean success, String responseResult) {
				
				if (success && responseResult != null && !responseResult.isEmpty()) {
					currentUrl = responseResult;
					if (loadRequested)
						restartPlayback(); // start play new link
					else
						startPlayback(); // start play link first
				} 
				else {
					advanceServer("");
				}
				
			}

			@Override
			public void onRequestFailed(Request request, IOException ex) {
				advanceServer("");
			}
			
		});
	}
	
	/**
	 * Play stream from an fptplay2 link
	 * 
	 * @param channel
	 */
	private void fetchFptplay2Stream(String channel) {
		
		// Same flow as fetchFptplayStream, through a single FptPlay2Client client created on first
		// use.
		if (channel == null || channel.isEmpty()) {
			this.advanceServer("");
			return;
		}
		
		if (this.fptplay2Client == null) {
			this.fptplay2Client = new FptPlay2Client(this);
		}
		
		this.fptplay2Client.requestStream(1, channel, new RequestCallback() {

			@Override
			public void onRequestResult(boolean success, String responseResult) {
				if (success && responseResult != null && !responseResult.isEmpty()) {
					currentUrl = responseResult;
					if (loadRequested)
						restartPlayback(); // start play new link
					else
						startPlayback(); // start play link first
				} 
				else {
					advanceServer("");
				}
			}
			
			@Override
			public void onRequestFailed(Request request, IOException ex) {
				advanceServer("");
			}
		});
	
	}

	/**
	 * Play stream from a vmt link; the first request goes through checkCountry
	 * 
	 * @param channel
	 */
	private void fetchVmtStream(String channel) {

		// Creates a new VietmobiClient on each call. The first vmt lookup in this activity goes through
		// checkCountry and sets vmtStarted; later lookups call fetchChannel directly. In both
		// cases a successful, non-empty result plays, anything else advances, and onNotFound also
		// calls advanceServer.
		if (channel == null || channel.isEmpty()) {
			this.advanceServer("");
			return;
		}

		VietmobiClient client = new VietmobiClient(this);

		if (this.vmtStarted)
			client.fetchChannel(channel, new ResultListener() {

				@Override
				public void onResult(boolean success, String responseResult) {
					if (success && responseResult != null && !responseResult.isEmpty()) {
						currentUrl = responseResult;
						if (loadRequested)
							restartPlayback(); // start play new link
						else
							startPlayback(); // start play link first
					}
					else {
						advanceServer("");
					}

				}

				@Override
				public void onNotFound() {
					advanceServer("");
				}


			});
		else {
			this.vmtStarted = true;
			client.checkCountry(channel, new ResultListener(){

				@Override
				public void onResult(boolean success, String responseResult) {
					if (success && responseResult != null && !responseResult.isEmpty()) {
						currentUrl = responseResult;
						if (loadRequested)
							restartPlayback(); // start play new link
						else
							startPlayback(); // start play link first
					} 
					else {
						advanceServer("");
					}

				}

				@Override
				public void onNotFound() {
					advanceServer("");
				}		
			});
		}
	}

	/**
	 * Dispatch the current url to the resolver of its link type
	 */
	private void playCurrentUrl() {
		// Cancels every pending lookup, then routes currentUrl by prefix. Channel groups known to
		// AppController are tried first, then the fixed prefixes, each tested at position 0.
		// fptplay2= does not start with fptplay=, so the order of those two tests does not matter.
		// Anything else is treated as a stream url, rewritten by rewriteStreamUrl and started. Any
		// exception here moves to the next server.
		try {
			cancelPendingTasks();
			
			ChannelGroup linkConfig = AppController.getInstance().findChannelGroup(
					this.currentUrl);
			if (linkConfig != null) { // got channel group link pattern

				// split treats getPrefix() as a regular expression. A url holding only the prefix
				// gives a one-element array, so element 1 throws and the catch below advances; the
				// fixed-prefix branches behave the same way.
				String[] channel_array = this.currentUrl
						.split(linkConfig.getPrefix());
				this.resolveChannelSource(linkConfig,
						channel_array[1]);

			} else if (this.currentUrl.indexOf("vhtv1=") == 0) {

				String[] url_array = this.currentUrl.split("vhtv1=");
				this.fetchVhtv1Stream(url_array[1]);
			} else if (this.currentUrl.indexOf("vhtv2=") == 0) {

				String[] url_array = this.currentUrl.split("vhtv2=");

				String channel = url_array[1].trim();
				this.fetchVhtv2Stream(channel);

			} else if (this.currentUrl.indexOf("talktv=") == 0) {
				String[] url_array = this.currentUrl.split("talktv=");

				String channel = url_array[1].trim();
				this.fetchTalkStream(channel);

			} else if (this.currentUrl.indexOf("tv101=") == 0) { // tv101 streams
				
				String[] url_array = this.currentUrl.split("tv101=");

				String content = url_array[1].trim();
				this.fetchTv101Stream(content);
				
			} else if (this.currentUrl.indexOf("tv24=") == 0) { // tv24 streams
				String[] url_array = this.currentUrl.split("tv24=");

				String content = url_array[1].trim();
				this.fetchTv24Stream(content);

			} else if (this.currentUrl.indexOf("fptplay=") == 0) {
				String[] url_array = this.currentUrl.split("fptplay=");

				String content = url_array[1].trim();
				this.fetchFptplayStream(content);
			} else if (this.currentUrl.indexOf("fptplay2=") == 0) {
				String[] url_array = this.currentUrl.split("fptplay2=");

				String content = url_array[1].trim();
				this.fetchFptplay2Stream(content);
			} else if (this.currentUrl.indexOf("vmt=") == 0) {
				String[] url_array = this.currentUrl.split("vmt=");
				String content = url_array[1].trim();
				this.fetchVmtStream(content);
			} else if (this.currentUrl.indexOf("hplus=") == 0) {
				String[] url_array = this.currentUrl.split("hplus=");
				String content = url_array[1].trim();
				this.fetchHplusStream(content);
			} else if(this.currentUrl.indexOf("sctv=") == 0) {
				String[] url_array = this.currentUrl.split("sctv=");
				String content = url_array[1].trim();
				this.fetchSctvStream(content);
			} else {
				// got stream link directly
				this.currentUrl = rewriteStreamUrl(this.currentUrl, 1); // rewrite 
																// stream url 
																// for the video view player
				if (this.loadRequested)
					restartPlayback(); // start play new link
				else
					startPlayback(); // start play link first
			}
		} catch (Exception e) {
			e.printStackTrace();
			advanceServer("");
		}
	}
	
	/**
	 * For every task field not already cancelled, disconnects its client once the task has made
	 * one and cancels the task with interruption. Tasks that finished normally still count as not
	 * cancelled, so their clients are disconnected again. The two lazily created stream clients
	 * are cancelled whenever they exist. Tasks held only in local variables are not reached: the
	 * one in loadChannelList, and the ChannelApi and VietmobiClient calls.
	 */
	private void cancelPendingTasks(){
		if (mainTask != null && !mainTask.isCancelled()) {
			
			if (this.linkFetcher != null) {
				this.linkFetcher.disconnect(); // disconnect all
			}
			
			if (this.postClient != null) {
				this.postClient.disconnect();
			}
			
			
			this.mainTask.cancel(true);
		}
		
		if (vhtv1Task != null && !vhtv1Task.isCancelled()) {
			if (vhtv1Fetcher != null) {
				vhtv1Fetcher.disconnect();
			}
			vhtv1Task.cancel(true);
		}
		
		if (vhtv2Task != null && !vhtv2Task.isCancelled()) {
			vhtv2Task.cancel(true);
		}
		
		if (talkTask != null && !talkTask.isCancelled()) {
			if (talkFetcher != null) {
				talkFetcher.disconnect();
			}
			talkTask.cancel(true);
		}
		
		if (tvTask != null && !tvTask.isCancelled()) {
			if (tvFetcher != null) {
				tvFetcher.disconnect();
			}
			tvTask.cancel(true);
		}
		
		if (tv24Task != null && ! tv24Task.isCancelled()) {
			if (cookieFetcher != null) {
				cookieFetcher.disconnect();
			}
			tv24Task.cancel(true);
		}
		
		if (this.fptplayClient != null) {
			this.fptplayClient.cancel();
		}
		
		if (this.fptplay2Client != null) {
			this.fptplay2Client.cancel();
		}
		
		if (this.pageTask != null && !this.pageTask.isCancelled()) {
			if (this.pageClient != null) {
				this.pageClient.disconnect();
			}
			this.pageTask.cancel(true);
		}
	}
	
	/**
	 * Two finger-ups within 200 ms open the sliding menu; this method only opens it, never closes
	 * it. lastTapTime is updated on every call, so a third quick tap counts as another double tap.
	 */
	private void openMenuOnDoubleTap(){
		if (lastTapTime + 200 > System.currentTimeMillis()) {
			if (this.menu != null && !this.menu.isMenuShowing()) {
				this.menu.toggle();
			}
		}

		lastTapTime = System.currentTimeMillis();
	}
	
}
