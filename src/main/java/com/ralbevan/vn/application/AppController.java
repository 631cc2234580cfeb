/*
 * Holds application-wide state and helpers. onCreate makes the running application the static
 * instance, stores its context in a static field and sets up the image loader's disk cache; methods
 * that read appContext, such as isNetworkAvailable and getAndroidId, depend on that having run.
 * Screens reach the static instance through getInstance and use it as a shared store for channel
 * lists, banners, categories, session objects and cookie managers that one screen sets and another
 * reads, with no locking except in getTracker. It also builds the shared OkHttpClient, answers
 * connectivity and device questions, and turns stored endpoint strings into request URLs.
 */
package com.ralbevan.vn.application;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.telephony.TelephonyManager;

import com.ralbevan.vn.R;
import com.ralbevan.vn.model.AppUpdate;
import com.ralbevan.vn.model.Category;
import com.ralbevan.vn.model.Channel;
import com.ralbevan.vn.model.ChannelEntry;
import com.ralbevan.vn.model.ChannelGroup;
import com.ralbevan.vn.model.ItemLive;
import com.ralbevan.vn.model.LinkTv24Config;
import com.ralbevan.vn.model.SiteItem;
import com.ralbevan.vn.model.User;
import com.ralbevan.vn.model.Vhtv1Config;
import com.ralbevan.vn.model.Vhtv2Channel;
import com.ralbevan.vn.util.AppUtils;
import com.ralbevan.vn.util.SessionData;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.cache.disc.impl.LimitedAgeDiscCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.squareup.okhttp.Cache;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.internal.tls.OkHostnameVerifier;

import java.io.File;
import java.net.CookieManager;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Locale;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class AppController extends MultiDexApplication {

	private static Context appContext;
	private static AppController instance = new AppController();

	/**
	 * A single static client shared by all callers, created on the first getHttpClient call.
	 */
	private static OkHttpClient httpClient;
	/**
	 * Returns the static instance, which already exists once the class has loaded, so the
	 * double-checked block runs only if the field is null. onCreate replaces it with the running
	 * application, whose context analytics and other callers use.
	 */
	public static AppController getInstance() {
		if (instance == null) {
			synchronized (AppController.class) {
				if (instance == null) {
					instance = new AppController();
				}
			}
		}
		return instance;
	}
	private CookieManager cookieManager;
	private CookieManager cookieManagerAlt;

	private ArrayList<Vhtv2Channel> vhtv2Channels = new ArrayList<Vhtv2Channel>();
	private ArrayList<Channel> channels = new ArrayList<Channel>();
	private ArrayList<ItemLive> liveItems = new ArrayList<ItemLive>();
	/**
	 * Filled from comma-separated text by setAllowedDomains and setExcludedDomains, and null until
	 * the first non-blank call.
	 */
	private ArrayList<String> allowedDomains;
	private ArrayList<String> excludedDomains;

	private AppUpdate appUpdate;
	private boolean showAdultCategory = false;
	private DisplayImageOptions displayOptions;

	private DisplayImageOptions displayOptionsNoCache;
	private Vhtv1Config vhtv1Config;
	private ArrayList<ChannelEntry> tv101Params;
	private ArrayList<SiteItem> banners;
	private ArrayList<Category> categories;
	private ArrayList<ChannelGroup> channelGroups;
	private LinkTv24Config tv24Config;
	private SessionData preferences;
	private ArrayList<ChannelEntry> playUserAgents;
	private Tracker tracker;
	private User user;
	private int adsType;
	private ArrayList<String> uninstallAppList;
	private ArrayList<String> removeAdsAppList;
	/**
	 * Stays -1 until a caller sets an index.
	 */
	private int selectedIndex = -1;
	public int getSelectedIndex() {
		return selectedIndex;
	}
	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}
	/**
	 * Synchronized so that concurrent first calls create only one tracker from the global_tracker
	 * XML configuration.
	 */
	public synchronized Tracker getTracker() {
		if (tracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			tracker = analytics.newTracker(R.xml.global_tracker);
		}
		return tracker;
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// MultiDex.install runs here, before onCreate and before any class in a secondary dex file
		// is loaded.
		MultiDex.install(this);
	}

	/**
	 * Until the client has a cache, this attaches a 2 MB cache (2 * 1024 * 1024 = 2,097,152 bytes)
	 * in the app cache directory and runs configureSsl. A failure is only logged and the client is
	 * still returned. getContext must already have been set by onCreate.
	 */
	public OkHttpClient getHttpClient() {
		if (httpClient == null) {
			httpClient = new OkHttpClient();
		}
		try {
			if (httpClient.getCache() == null) {
				Cache cache = new Cache(getContext().getCacheDir(), 2 * 1024 * 1024);
				if (!cache.isClosed()) {
					httpClient.setCache(cache);
					configureSsl();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return httpClient;
	}
	/**
	 * Initializing the SSLContext with null key and trust managers makes it use the platform
	 * defaults. It writes into the static httpClient, so it must only run after getHttpClient has
	 * created the client.
	 */
	@SuppressLint("TrulyRandom")
	private static void configureSsl() {
		try {
			// Install the platform's default trust managers and hostname verifier
			final SSLContext sslContext = SSLContext.getInstance("SSL");
			SecureRandom secureRandom = new SecureRandom();
			sslContext.init(null, null, secureRandom);
			SSLSocketFactory factory = sslContext.getSocketFactory();
			httpClient.setSslSocketFactory(factory);
			httpClient.setHostnameVerifier(OkHostnameVerifier.INSTANCE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static Context getContext() {
		return appContext;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// Must be assigned before anything calls getContext or the helpers that read appContext.
		appContext = getApplicationContext();

		File cacheDir = StorageUtils.getCacheDirectory(appContext);
		// Disk-cached images older than 3 * 24 * 3600 = 259,200 seconds (three days) are treated
		// as expired.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				appContext).diskCache(
				new LimitedAgeDiscCache(cacheDir, 3 * 24 * 3600))
				.build();
		ImageLoader.getInstance().init(config);
	}

	public ArrayList<Channel> getChannels() {
		return this.channels;
	}

	public boolean isShowAdultCategory() {
		return showAdultCategory;
	}

	public void setShowAdultCategory(boolean showAdultCategory) {
		this.showAdultCategory = showAdultCategory;
	}

	/**
	 * Copies into the existing list instead of replacing the reference, so a list returned earlier
	 * by getChannels shows the new contents.
	 */
	public void setChannels(final ArrayList<Channel> channels) {
		if (this.channels == null)
			this.channels = new ArrayList<Channel>();
		this.channels.clear();
		this.channels.addAll(channels);
	}

	public ArrayList<ItemLive> getLiveItems() {
		return liveItems;
	}

	public void setLiveItems(ArrayList<ItemLive> liveItems) {
		this.liveItems = liveItems;
	}

	public ArrayList<Vhtv2Channel> getVhtv2Channels() {
		return vhtv2Channels;
	}

	public void setVhtv2Channels(ArrayList<Vhtv2Channel> vhtv2Channels) {
		this.vhtv2Channels = vhtv2Channels;
	}

	/**
	 * Matches a case-insensitive substring in either the name or the alias, lowercased with
	 * English rules, so the keyword "VTV" matches the alias "vtv1". showAdultCategory holds the
	 * settings' "show 18+ category" choice (is_showed_category_18): when it is true every match is
	 * returned; when it is false, matches of type 9 are left out. Returns null only if channels is null.
	 */
	public ArrayList<Channel> searchChannels(String keyword) {
		ArrayList<Channel> searchResults = new ArrayList<Channel>();
		String lowerKeyword = keyword.toLowerCase(Locale.ENGLISH);
		if (channels == null)
			return null;
		for (int i = 0; i < channels.size(); i++) {
			Channel channel = channels.get(i);
			if (channel.getName().toLowerCase(Locale.ENGLISH).contains(lowerKeyword)
					|| channel.getDescription().toLowerCase(Locale.ENGLISH).contains(lowerKeyword)) {
				if (showAdultCategory) {
					searchResults.add(channel);
				} else if (channel.getCategoryId() != 9) {
					searchResults.add(channel);
				}
			}
		}
		return searchResults;
	}
	/**
	 * Keeps channels whose type is exactly equal, in their original order.
	 */
	public ArrayList<Channel> getChannelsByType(int type) {
		ArrayList<Channel> channelsByType = new ArrayList<Channel>();
		if (channels == null)
			return null;
		for (int i = 0; i < channels.size(); i++) {
			Channel channel = channels.get(i);
			if (channel.getCategoryId() == type) {
				channelsByType.add(channel);
			}
		}
		return channelsByType;
	}

	/**
	 * Returns true only when an active network is connected and isProxyEnabled finds no proxy, so
	 * a detected proxy gives false even when online.
	 */
	public boolean isNetworkAvailable() {
		ConnectivityManager conMgr = (ConnectivityManager) appContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
		return activeNetwork != null && activeNetwork.isConnected()
				? !isProxyEnabled(appContext) : false;
	}

	public boolean isProxyEnabled(Context context) {
		try {
			// Before Honeycomb the settings come from android.net.Proxy, where port -1 means none.
			// A non-blank host or any other port counts as a proxy.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				String host = Proxy.getHost(context);
				int port = Proxy.getPort(context);
				return (host != null && !host.trim().isEmpty())
						|| port != -1;
			}
			// From Honeycomb on, the http.proxyHost and http.proxyPort system properties are read,
			// and a non-blank value in either one counts. Any exception falls through to false.
			String proxyAddress = System.getProperty("http.proxyHost");
			String portStr =
					System.getProperty("http.proxyPort");
			return (proxyAddress != null && !proxyAddress.trim().isEmpty())
					|| (portStr != null && !portStr.trim().isEmpty());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Built once and reused. The loading drawable is shown while loading, on failure and for an
	 * empty URI.
	 */
	public DisplayImageOptions getImageOptions() {
		if (displayOptions == null) {
			displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
					.cacheOnDisk(true)
					.showImageOnLoading(getLoadingImageRes())
					.showImageOnFail(getLoadingImageRes())
					.showImageForEmptyUri(getLoadingImageRes())
					.build();
		}
		return displayOptions;
	}

	/**
	 * Built once. It enables memory and disk caching like getImageOptions, but sets no placeholder
	 * images.
	 */
	public DisplayImageOptions getImageOptionsNoCache() {
		if (displayOptionsNoCache == null)
			displayOptionsNoCache = new DisplayImageOptions.Builder()
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.build();
		return displayOptionsNoCache;
	}

	public int getLoadingImageRes() {
		return R.drawable.ic_loading;
	}

	public boolean isTablet(final Context context) {
		final Configuration config = context.getResources().getConfiguration();
		// Masks the size bits of screenLayout, so large and xlarge screens count as tablets and
		// normal and small screens do not.
		return (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >=
				Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public String getDeviceModel() {
		return android.os.Build.MODEL;
	}

	public String getAndroidId() {
		return android.provider.Settings.Secure.getString(appContext.getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID);
	}

	public String getDeviceId(Context context) {
		TelephonyManager manager =
				(TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (manager == null)
			return "";
		// From Android M (API 23) an empty string is returned without querying the telephony
		// service. An empty string is also returned when that service is unavailable.
		if (getSdkVersion() < Build.VERSION_CODES.M) {
			return manager.getDeviceId();
		} else {
			return "";
		}
	}

	/**
	 * The hardware serial number, or "unknown" where the platform withholds it.
	 */
	public String getSerialNumber(Context context) {
		return android.os.Build.SERIAL;
	}

	public int getSdkVersion() {
		return android.os.Build.VERSION.SDK_INT;
	}

	public int getAppVersionCode(Context context) {
		// 4 is returned when the package info cannot be read.
		int versionCode = 4;
		try {
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			if (pinfo != null) {
				versionCode = pinfo.versionCode;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}
	public AppUpdate getAppUpdate() {
		return appUpdate;
	}
	public void setAppUpdate(AppUpdate appUpdate) {
		this.appUpdate = appUpdate;
	}

	public ArrayList<String> getExcludedDomains() {
		return excludedDomains;
	}
	/**
	 * Splits on commas, trims each piece and drops blank ones, so "a.com, ,b.com " gives [a.com,
	 * b.com]. Null or blank text returns early and leaves the earlier list, possibly null, as it
	 * was; otherwise the list is rebuilt from scratch.
	 */
	public void setExcludedDomains(final String domainsText) {
		if (domainsText == null || domainsText.trim().isEmpty())
			return;
		excludedDomains = new ArrayList<String>();
		String[] array = domainsText.split(",");
		for (int i = 0; i < array.length; i++) {
			if (array[i] == null || array[i].trim().isEmpty())
				continue;
			excludedDomains.add(array[i].trim());
		}
	}

	public User getLoggedInUser() {
		return user;
	}

	public void setLoggedInUser(User user) {
		this.user = user;
	}

	/**
	 * True when a login is saved on the device (the last successful login, until logout), so the
	 * app can log in again by itself.
	 */
	public boolean isAutoLoginEnabled() {
		android.content.SharedPreferences prefs = appContext.getSharedPreferences("prefs_login", Context.MODE_PRIVATE);
		return !prefs.getString("email", "").isEmpty() && !prefs.getString("password", "").isEmpty();
	}

	/**
	 * True while the logged-in user is a VIP.
	 */
	public boolean isVip() {
		return user != null && user.isVip();
	}

	public void setAdsType(int adsType) {
		this.adsType = adsType;
	}

	public ArrayList<String> getUninstallAppList() {
		return uninstallAppList;
	}
	/**
	 * The packages of old versions of the app, comma-separated like setExcludedDomains.
	 */
	public void setUninstallAppList(final String packagesText) {
		uninstallAppList = splitList(packagesText);
	}

	public ArrayList<String> getRemoveAdsAppList() {
		return removeAdsAppList;
	}
	/**
	 * The packages of ad-removing apps, comma-separated like setExcludedDomains.
	 */
	public void setRemoveAdsAppList(final String packagesText) {
		removeAdsAppList = splitList(packagesText);
	}

	private static ArrayList<String> splitList(final String text) {
		ArrayList<String> list = new ArrayList<String>();
		if (text != null) {
			for (String item : text.split(",")) {
				if (!item.trim().isEmpty())
					list.add(item.trim());
			}
		}
		return list;
	}

	/**
	 * Never returns null. An empty Vhtv1Config with null user agent and pattern is created on first
	 * use and kept until setVhtv1Config replaces it.
	 */
	public Vhtv1Config getVhtv1Config() {
		if(vhtv1Config == null) {
			vhtv1Config = new Vhtv1Config(null, null);
		}
		return vhtv1Config;
	}
	public void setVhtv1Config(String userAgent, String pattern) {
		this.vhtv1Config = new Vhtv1Config(userAgent, pattern);
	}

	public ArrayList<ChannelEntry> getTv101Params() {
		return tv101Params;
	}
	public void setTv101Params(ArrayList<ChannelEntry> tv101Params) {
		this.tv101Params = tv101Params;
	}
	public ArrayList<SiteItem> getBanners() {
		return banners;
	}
	public void setBanners(ArrayList<SiteItem> banners) {
		this.banners = banners;
	}
	public ArrayList<Category> getCategories() {
		return categories;
	}
	public void setCategories(ArrayList<Category> categories) {
		this.categories = categories;
	}
	public void setChannelGroups(ArrayList<ChannelGroup> channelGroups) {
		this.channelGroups = channelGroups;
	}
	/**
	 * Returns the first group whose prefix starts the link, so list order decides when several
	 * match: with prefixes [x, xy] and the link "xyz", x is returned. A null link or a null or
	 * empty group list gives null.
	 */
	public ChannelGroup findChannelGroup(final String channelLink) {
		if (channelLink == null ||
				channelGroups == null || channelGroups.size() == 0)
			return null;
		for (int i = 0; i < channelGroups.size(); i++) {
			ChannelGroup item = channelGroups.get(i);
			if (channelLink.indexOf(item.getPrefix()) == 0)
				return item;
		}
		return null;
	}

	public LinkTv24Config getTv24Config() {
		return tv24Config;
	}
	public void setTv24Config(LinkTv24Config tv24Config) {
		this.tv24Config = tv24Config;
	}

	public CookieManager getCookieManager() {
		return cookieManager;
	}
	public void setCookieManager(CookieManager cookieManager) {
		this.cookieManager = cookieManager;
	}
	public CookieManager getCookieManagerAlt() {
		return cookieManagerAlt;
	}
	public void setCookieManagerAlt(CookieManager cookieManagerAlt) {
		this.cookieManagerAlt = cookieManagerAlt;
	}

	public ArrayList<ChannelEntry> getPlayUserAgents() {
		return playUserAgents;
	}
	public void setPlayUserAgents(ArrayList<ChannelEntry> playUserAgents) {
		this.playUserAgents = playUserAgents;
	}

	public ArrayList<String> getAllowedDomains() {
		return allowedDomains;
	}
	/**
	 * Follows the same parsing rules as setExcludedDomains.
	 */
	public void setAllowedDomains(final String domainsText) {
		if (domainsText == null || domainsText.trim().isEmpty())
			return;
		allowedDomains = new ArrayList<String>();
		String[] array = domainsText.split(",");
		for (int i = 0; i < array.length; i++) {
			if (array[i] == null || array[i].trim().isEmpty())
				continue;
			allowedDomains.add(array[i].trim());
		}
	}

	/**
	 * Creates one SessionData on the first call and returns that same object afterwards.
	 */
	public SessionData getPreferences() {
		if(preferences == null) {
			preferences = new SessionData();
		}
		return preferences;
	}

	/**
	 * Builds a request URL by decoding a fixed prefix and the given value with AppUtils.decodeUrl
	 * and joining them, prefix first. Callers pass the still-encoded value, as TVShowListActivity
	 * does with its list URL.
	 */
	public String encodeUrl(final String url) {
		String suffix = decodeUrl("oRHdwVyMBViMGViMGd3bhBHb1NnLj9WblIjRhBHczViMGZGb5RndlIjRhBXalIjR");
		return suffix + decodeUrl(url);
	}
	public String decodeUrl(String value) {
		return AppUtils.decodeUrl(value);
	}
}
