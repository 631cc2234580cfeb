package com.ralbevan.vn.util;

import com.ralbevan.vn.application.AppController;
import com.ralbevan.vn.model.AccountSettings;
import com.ralbevan.vn.model.AppUpdate;
import com.ralbevan.vn.model.Category;
import com.ralbevan.vn.model.Channel;
import com.ralbevan.vn.model.ChannelEntry;
import com.ralbevan.vn.model.ChannelGroup;
import com.ralbevan.vn.model.CryptoKeys;
import com.ralbevan.vn.model.DeviceProfile;
import com.ralbevan.vn.model.Film;
import com.ralbevan.vn.model.FilmEpisode;
import com.ralbevan.vn.model.HplusLinks;
import com.ralbevan.vn.model.ItemLive;
import com.ralbevan.vn.model.LinkTv24Config;
import com.ralbevan.vn.model.LogoConfig;
import com.ralbevan.vn.model.MainScreenAd;
import com.ralbevan.vn.model.PromoInfo;
import com.ralbevan.vn.model.Radio;
import com.ralbevan.vn.model.Replay;
import com.ralbevan.vn.model.ReplayCategory;
import com.ralbevan.vn.model.ReplayDate;
import com.ralbevan.vn.model.SiteItem;
import com.ralbevan.vn.model.Telco;
import com.ralbevan.vn.model.TelcoPackage;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * JSON Server response parser
 * 
 */

public class JsonDataParser {

	/**
	 * Returns null for null or blank input and for any parse failure, and "[]" gives an empty
	 * list. One bad element discards the whole list, not just that element.
	 */
	public static ArrayList<ReplayCategory> parseReplayCategories(String response) {
		ArrayList<ReplayCategory> list = null;
		if (response != null && !response.trim().isEmpty()) {
			try {
				JSONArray jsonArray = new JSONArray(response);
				list = new ArrayList<ReplayCategory>();
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					int id = getInt(jsonObject, "id");
					String thumbnail = getString(jsonObject, "thumbnail");
					String title = getString(jsonObject, "title");
					String description = getString(jsonObject, "description");
					ReplayCategory category = new ReplayCategory(id, thumbnail, title, description);
					list.add(category);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				list = null;
			} catch (Exception e) {
				e.printStackTrace();
				list = null;
			}
		}
		return list;
	}

	/**
	 * Unlike the string-based parsers, an empty array gives null, not an empty list.
	 */
	public static ArrayList<ReplayDate> parseReplayDates(JSONArray jsonArray) {
		ArrayList<ReplayDate> list = null;
		if (jsonArray != null && jsonArray.length() != 0) {
			try {
				list = new ArrayList<ReplayDate>();
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					int id = getInt(jsonObject, "id");
					String title = getString(jsonObject, "title");
					ReplayDate replayDate = new ReplayDate(id, title);
					list.add(replayDate);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				list = null;
			} catch (Exception e) {
				e.printStackTrace();
				list = null;
			}
		}
		return list;
	}

	public static ArrayList<Replay> parseReplays(String response) {
		ArrayList<Replay> list = null;
		if (response != null && !response.trim().isEmpty()) {
			try {
				JSONArray jsonArray = new JSONArray(response);
				list = new ArrayList<Replay>();
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					int id = getInt(jsonObject, "id");
					String title = getString(jsonObject, "title");
					String link = getString(jsonObject, "link");
					String thumbnail = getString(jsonObject, "thumbnail");
					String description = getString(jsonObject, "description");
					Replay replay = new Replay(id, title, link, thumbnail, description);
					list.add(replay);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				list = null;
			} catch (Exception e) {
				e.printStackTrace();
				list = null;
			}
		}
		return list;
	}

	/**
	 * A null or empty array gives null. A failure on any element discards the whole list.
	 */
	public static ArrayList<Film> parseFilms(JSONArray jsonArray) {
		ArrayList<Film> list = null;
		if (jsonArray == null || jsonArray.length() == 0) {
			return null;
		}
		try {
			list = new ArrayList<Film>();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				int id = getInt(jsonObject, "id");
				String title = getString(jsonObject, "title");
				String link = getString(jsonObject, "link");
				String thumbnail = getString(jsonObject, "thumbnail");
				String description = getString(jsonObject, "description");
				String content = getString(jsonObject, "content");
				// "link_filmbo" may be missing, in which case the film gets a null episode list.
				JSONArray episodeArray = getArray(jsonObject, "link_filmbo");
				boolean isFilmBo = getBoolean(jsonObject, "is_film_bo");
				ArrayList<FilmEpisode> episodes = parseEpisodes(episodeArray);
				Film film = new Film(id, thumbnail, title, description, link, content, episodes, isFilmBo);
				list.add(film);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			list = null;
		} catch (Exception e) {
			e.printStackTrace();
			list = null;
		}
		return list;
	}

	/**
	 * Failures are caught per element, so a bad entry is skipped and the rest are kept. The result
	 * can be an empty list if every entry fails.
	 */
	private static ArrayList<FilmEpisode> parseEpisodes(JSONArray jsonArray) {
		ArrayList<FilmEpisode> episodes = null;
		if (jsonArray != null && jsonArray.length() != 0) {
			episodes = new ArrayList<FilmEpisode>();
			for (int i = 0; i < jsonArray.length(); i++) {
				try {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					String title = getString(jsonObject, "title");
					String link = getString(jsonObject, "link");
					episodes.add(new FilmEpisode(title, link));
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return episodes;
	}

	/**
	 * This variant reads only the basic fields. Content and episodes are null and the film is
	 * never marked as a series.
	 */
	public static ArrayList<Film> parseFilmsSimple(JSONArray jsonArray) {
		ArrayList<Film> list = null;
		if (jsonArray == null || jsonArray.length() == 0) {
			return null;
		}
		try {
			list = new ArrayList<Film>();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				int id = getInt(jsonObject, "id");
				String title = getString(jsonObject, "title");
				String link = getString(jsonObject, "link");
				String thumbnail = getString(jsonObject, "thumbnail");
				String description = getString(jsonObject, "description");
				Film film = new Film(id, thumbnail, title, description, link, null, null, false);
				list.add(film);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			list = null;
		} catch (Exception e) {
			e.printStackTrace();
			list = null;
		}
		return list;
	}

	/**
	 * Returns data.url, or null when the response is empty, not JSON, or has no "data" object.
	 */
	public static String parseStreamUrl(String response) {
		String link = null;
		if (response != null && !response.isEmpty()) {
			try {
				JSONObject jsonObject = getObject(new JSONObject(response), "data");
				if (jsonObject != null) {
					link = getString(jsonObject, "url");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return link;
	}

	public static void saveStreamKey(String link) {
		String[] values = link.split(".m3u8\\?");
		if (values.length == 2) {
			String key = values[1];
			if (key != null) {
				key = key.trim();
				if (!key.isEmpty()) {
					AppController.getInstance().getPreferences().setStreamKey(key);
				}
			}
		}
	}

	public static void saveStreamToken(String link) {
		// This splits the same way as saveStreamKey, so the text after "m3u8?" goes to the token
		// preference. A link without exactly one such separator leaves the previous token in
		// place.
		String[] values = link.split(".m3u8\\?");
		if (values.length == 2) {
			String token = values[1];
			if (token != null) {
				token = token.trim();
				if (!token.trim().isEmpty()) {
					AppController.getInstance().getPreferences().setStreamToken(token);
				}
			}
		}
	}

	/**
	 * There is no blank check. An empty response fails in JSONArray and returns null, the same as
	 * any parse error. Only a null response skips parsing.
	 */
	public static ArrayList<Telco> parseTelcos(String response) {
		ArrayList<Telco> list = null;
		if (response != null) {
			response = response.trim();
			try {
				list = new ArrayList<Telco>();
				JSONArray jsonArray = new JSONArray(response);
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					String telcoId = getString(jsonObject, "telcoId");
					String telcoName = getString(jsonObject, "telcoName");
					Telco telco = new Telco(telcoId, telcoName);
					list.add(telco);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				list = null;
			} catch (Exception e) {
				e.printStackTrace();
				list = null;
			}
		}
		return list;
	}

	/**
	 * This handles errors like parseTelcos: null on any parse failure, and an empty list for "[]".
	 */
	public static ArrayList<TelcoPackage> parseTelcoServices(String response) {
		ArrayList<TelcoPackage> list = null;
		if (response != null) {
			response = response.trim();
			try {
				list = new ArrayList<TelcoPackage>();
				JSONArray jsonArray = new JSONArray(response);
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					String telcoId = getString(jsonObject, "telcoId");
					String title = getString(jsonObject, "title");
					String syntax = getString(jsonObject, "syntax");
					String telcoNumber = getString(jsonObject, "telcoNumber");
					TelcoPackage telcoService = new TelcoPackage(telcoId, title, syntax, telcoNumber);
					list.add(telcoService);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				list = null;
			} catch (Exception e) {
				e.printStackTrace();
				list = null;
			}
		}
		return list;
	}

	/**
	 * Returns null on a parse failure. Missing fields fall back to false and null.
	 */
	public static PromoInfo parsePromoInfo(String response) {
		PromoInfo status = null;
		if (response != null) {
			response = response.trim();
			try {
				JSONObject jsonObject = new JSONObject(response);
				boolean enable = getBoolean(jsonObject, "enable");
				String message = getString(jsonObject, "message");
				status = new PromoInfo(enable, message);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return status;
	}

	/**
	 * Entries without a title are dropped. The stored categories are replaced only when at least
	 * one entry is kept, and true is returned only in that case. A failure partway leaves the
	 * previous categories.
	 */
	public static boolean applyCategories(JSONObject root) {
		boolean isSuccess = false;
		if (root != null) {
			try {
				JSONArray jsonArray = getArray(root, "category");
				if (jsonArray != null) {
					boolean isVip = AppController.getInstance().isVip();
					ArrayList<Category> list = new ArrayList<Category>();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						int id = getInt(jsonObject, "id");
						if (isVip || id != 9) { // category 9 is hidden unless isVip
							String title = getString(jsonObject, "title");
							Category category = new Category(id, title, null, null);
							if (title != null) {
								list.add(category);
							}
						}
					}
					if (list.size() > 0) {
						AppController.getInstance().setCategories(list);
						isSuccess = true;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return isSuccess;
	}

	/**
	 * The filter is by categoryId, so channels in category 9 are hidden from non-VIP users just as
	 * that category is. Nothing is stored unless at least one channel is kept.
	 */
	public static boolean applyChannels(JSONObject root) {
		boolean isSuccess = false;
		if (root == null) {
			return isSuccess;
		}
		try {
			JSONArray jsonArray = getArray(root, "channel");
			if (jsonArray == null) {
				return isSuccess;
			}
			boolean isVip = AppController.getInstance().isVip();
			ArrayList<Channel> list = new ArrayList<Channel>();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				int categoryId = getInt(jsonObject, "categoryId");
				if (isVip || categoryId != 9) { // category 9 is hidden unless isVip
					int id = getInt(jsonObject, "id");
					String image = getString(jsonObject, "image");
					String title = getString(jsonObject, "title");
					String link = getString(jsonObject, "link");
					String description = getString(jsonObject, "description");
					int channelScheduleId = getInt(jsonObject, "channelScheduleId");
					boolean isShowLogo = getBoolean(jsonObject, "isShowLogo");
					String logoData = getString(jsonObject, "logoData");
					Channel channel = new Channel(id, categoryId, title, image, link, description, channelScheduleId, isShowLogo, logoData);
					list.add(channel);
				}
			}
			if (list.size() > 0) {
				AppController.getInstance().setChannels(list);
				isSuccess = true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return isSuccess;
	}

	/**
	 * The list is stored even when "data" is an empty array. A failure on any element stores
	 * nothing and returns null.
	 */
	public static ArrayList<ItemLive> parseLiveMatches(JSONObject root) {
		ArrayList<ItemLive> list = null;
		if (root == null) {
			return list;
		}
		JSONArray jsonArray = getArray(root, "data");
		if (jsonArray == null) {
			return list;
		}
		list = new ArrayList<ItemLive>();
		try {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				int id = getInt(jsonObject, "id");
				String team1 = getString(jsonObject, "team1");
				String logo1 = getString(jsonObject, "logo1");
				String team2 = getString(jsonObject, "team2");
				String logo2 = getString(jsonObject, "logo2");
				String league = getString(jsonObject, "league");
				String round = getString(jsonObject, "round");
				String hour = getString(jsonObject, "hour");
				String date = getString(jsonObject, "date");
				String link = getString(jsonObject, "link");
				String note = getString(jsonObject, "note");
				boolean isShowLogo = getBoolean(jsonObject, "isShowLogo");
				String logoData = getString(jsonObject, "logoData");
				ItemLive liveMatch = new ItemLive(id, team1, logo1, team2, logo2, league, round, hour, date, link, note, isShowLogo, logoData);
				list.add(liveMatch);
			}
			AppController.getInstance().setLiveItems(list);
		} catch (JSONException e) {
			e.printStackTrace();
			list = null;
		}
		return list;
	}

	/**
	 * Returns null for blank input or a parse error. Missing numbers become 0 and missing flags
	 * become false.
	 */
	public static LogoConfig parseLogoConfig(String response) {
		LogoConfig logoConfig = null;
		if (response != null && !response.trim().isEmpty()) {
			try {
				JSONObject jsonObject = new JSONObject(response);
				boolean useDefaultLogo = getBoolean(jsonObject, "useDefaultLogo");
				String url = getString(jsonObject, "url");
				int width = getInt(jsonObject, "width");
				int height = getInt(jsonObject, "height");
				int topMargin = getInt(jsonObject, "topMargin");
				int rightMargin = getInt(jsonObject, "rightMargin");
				int bottomMargin = getInt(jsonObject, "bottomMargin");
				int leftMargin = getInt(jsonObject, "leftMargin");
				boolean isTop = getBoolean(jsonObject, "isTop");
				boolean isRight = getBoolean(jsonObject, "isRight");
				boolean isBottom = getBoolean(jsonObject, "isBottom");
				boolean isLeft = getBoolean(jsonObject, "isLeft");
				logoConfig = new LogoConfig(useDefaultLogo, url, width, height, topMargin, rightMargin, bottomMargin, leftMargin, isTop, isRight, isBottom, isLeft);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return logoConfig;
	}

	/**
	 * Nothing here can throw, because every getter swallows its own errors. The update is stored
	 * only when "appVersion" is an object.
	 */
	public static AppUpdate parseAppVersion(JSONObject root) {
		AppUpdate appVersion = null;
		if (root != null) {
			JSONObject jsonObject = getObject(root, "appVersion");
			if (jsonObject != null) {
				int versionCode = getInt(jsonObject, "versionCode");
				String title = getString(jsonObject, "title");
				String content = getString(jsonObject, "content");
				String packageName = getString(jsonObject, "packageName");
				String publisher = getString(jsonObject, "publisher");
				String url = getString(jsonObject, "url");
				boolean cancelable = getBoolean(jsonObject, "cancelable");
				boolean isFinish = getBoolean(jsonObject, "isFinish");
				boolean updateInApp = getBoolean(jsonObject, "updateInApp");
				appVersion = new AppUpdate(versionCode, title, content, packageName, publisher, url, cancelable, isFinish, updateInApp);
				AppController.getInstance().setAppUpdate(appVersion);
			}
		}
		return appVersion;
	}

	/**
	 * Both keys are stored together, even when either one is missing and therefore null.
	 */
	public static void applyPrivateKeys(JSONObject root) {
		if (root != null) {
			JSONObject jsonObject = getObject(root, "privateKey");
			if (jsonObject != null) {
				String ivKey = getString(jsonObject, "ivKey");
				String secretKey = getString(jsonObject, "secretKey");
				AppController.getInstance().getPreferences().setCryptoKeys(new CryptoKeys(ivKey, secretKey));
			}
		}
	}

	public static boolean applyConfig(JSONObject root) {
		boolean isSuccess = false;
		if (root == null) {
			return isSuccess;
		}
		// Settings are written to preferences one after another as they are read. A JSONException
		// partway through keeps everything written before it and returns false, so the saved
		// config can end up part new and part old.
		try {
			String response = getString(root, "config");
			if (response == null) {
				return isSuccess;
			}
			// The order here is required: reverse is applied first and the base64 decode second.
			// Swapping them would feed the decoder text that it cannot read.
			response = AppUtils.base64Decode(AppUtils.reverse(response));

			JSONObject rootConfig = new JSONObject(response);
			String mailFeedback = getString(rootConfig, "mailFeedback");
			AppController.getInstance().getPreferences().setMailFeedback(mailFeedback);
			String linkShare = getString(rootConfig, "linkShare");
			AppController.getInstance().getPreferences().setLinkShare(linkShare);
			String linkTalktv = getString(rootConfig, "linkTalktv");
			AppController.getInstance().getPreferences().setLinkTalktv(linkTalktv);
			String uninstallAppList = getString(rootConfig, "uninstall_app_list");
			AppController.getInstance().setUninstallAppList(uninstallAppList);
			String removeAdsAppList = getString(rootConfig, "removeAdsAppList");
			AppController.getInstance().setRemoveAdsAppList(removeAdsAppList);

			/**
			 * VHTV
			 */
			String vhtvUserAgent = getString(rootConfig, "vhtv1_user_agent");
			String vhtvPattern = getString(rootConfig, "vhtv1_pattern");
			AppController.getInstance().setVhtv1Config(vhtvUserAgent, vhtvPattern);

			/**
			 * check navigation bar
			 */
			boolean hasNavigationBar = getBoolean(rootConfig, "hasNavigationBar");
			AppController.getInstance().getPreferences().setHasNavigationBar(hasNavigationBar);

			String paramGetFptVod = getString(rootConfig, "paramGetFptVod");
			AppController.getInstance().getPreferences().setParamGetFptVod(paramGetFptVod);
			String paramGetFptToken = getString(rootConfig, "paramGetFptToken");
			AppController.getInstance().getPreferences().setParamGetFptToken(paramGetFptToken);

			/**
			 * Ads main screen
			 */
			String adsMainScreen = getString(rootConfig, "adsMainScreen");
			if (adsMainScreen != null) {
				// Several config fields hold JSON encoded as a string rather than a nested object.
				// They are read with getString and parsed a second time, so a malformed inner
				// string makes the whole method fail with a JSONException.
				JSONObject jsonObject = new JSONObject(adsMainScreen);
				int type = getInt(jsonObject, "type");
				String content = getString(jsonObject, "content");
				String link = getString(jsonObject, "link");
				AppController.getInstance().getPreferences().setMainScreenAd(new MainScreenAd(type, content, link));
			}
			String topupUrl = getString(rootConfig, "urlTopupInfo");
			AppController.getInstance().getPreferences().setTopupUrl(topupUrl);
			int adsType = getInt(rootConfig, "adsType");
			AppController.getInstance().setAdsType(adsType);

			/**
			 * 1. TV24
			 */
			String getLinkTV24 = getString(rootConfig, "getLinkTV24");
			if (getLinkTV24 != null && !getLinkTV24.trim().isEmpty()) {
				ArrayList<ChannelEntry> entries = new ArrayList<ChannelEntry>();
				// The TV24 config is stored only if its params array is present and parses. If it
				// is not, the exception skips this setter and every setting that follows.
				JSONObject jsonObject = new JSONObject(getLinkTV24);
				String pattern = getString(jsonObject, "pattern");
				String userAgent = getString(jsonObject, "userAgent");
				String loginUrl = getString(jsonObject, "loginUrl");
				String ignoreLink = getString(jsonObject, "ignoreLink");
				response = jsonObject.getString("params");
				JSONArray jsonArray = new JSONArray(response);
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject object = jsonArray.getJSONObject(i);
					String param = getString(object, "param");
					String value = getString(object, "value");
					entries.add(new ChannelEntry(param, value));
				}
				LinkTv24Config tv24Config = new LinkTv24Config(pattern, userAgent, loginUrl, ignoreLink, entries);
				AppController.getInstance().setTv24Config(tv24Config);
			}
			/**
			 * 2. HPLUS
			 */
			String getLinkHplus = getString(rootConfig, "getLinkHplus");
			if (getLinkHplus != null && !getLinkHplus.isEmpty()) {
				JSONObject jsonObject = new JSONObject(getLinkHplus);
				String getUrl = getString(jsonObject, "getUrl");
				String changeUrl = getString(jsonObject, "changeUrl");
				HplusLinks links = new HplusLinks(getUrl, changeUrl);
				AppController.getInstance().getPreferences().setHplusLinks(links);
			}

			/**
			 * 3. TV101
			 */
			boolean enableGetTV101 = getBoolean(rootConfig, "enableGetTV101");
			AppController.getInstance().getPreferences().setEnableGetTV101(enableGetTV101);

			/**
			 * Change Content
			 */
			String changeContentUrl = getString(rootConfig, "changeContentUrl");
			AppController.getInstance().getPreferences().setChangeContentUrl(changeContentUrl);

			/**
			 * Site list
			 */
			response = getString(rootConfig, "siteList");
			if (response != null && !response.trim().isEmpty()) {
				ArrayList<SiteItem> sites = new ArrayList<SiteItem>();
				JSONArray siteArray = new JSONArray(response);
				for (int i = 0; i < siteArray.length(); i++) {
					JSONObject object = siteArray.getJSONObject(i);
					int type = getInt(object, "type");
					String icon = getString(object, "icon");
					String title = getString(object, "title");
					String url = getString(object, "url");
					SiteItem siteItem = new SiteItem(type, icon, title, url);
					sites.add(siteItem);
				}
				AppController.getInstance().setBanners(sites);
			}

			/**
			 * My link list
			 */
			response = getString(rootConfig, "myLinkList");
			if (response != null && !response.trim().isEmpty()) {
				ArrayList<ChannelGroup> channelGroups = new ArrayList<ChannelGroup>();
				JSONArray linkArray = new JSONArray(response);
				for (int i = 0; i < linkArray.length(); i++) {
					JSONObject object = linkArray.getJSONObject(i);
					int type = getInt(object, "type");
					String param = getString(object, "param");
					String link = getString(object, "link");
					boolean isEncrypt = getBoolean(object, "isEncrypt");
					ChannelGroup channelGroup = new ChannelGroup(type, param, link, isEncrypt);
					channelGroups.add(channelGroup);
				}
				AppController.getInstance().setChannelGroups(channelGroups);
			}

			/**
			 * Get stream paramsTv101
			 */
			response = getString(rootConfig, "paramsTv101");
			if (response != null && !response.trim().isEmpty()) {
				ArrayList<ChannelEntry> entries = new ArrayList<ChannelEntry>();
				JSONArray jsonArray = new JSONArray(response);
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject object = jsonArray.getJSONObject(i);
					String param = getString(object, "param");
					String value = getString(object, "value");
					entries.add(new ChannelEntry(param, value));
				}
				AppController.getInstance().setTv101Params(entries);
			}
			/**
			 * useragentPlay
			 */
			response = getString(rootConfig, "useragentPlay");
			if (response != null && !response.trim().isEmpty()) {
				ArrayList<ChannelEntry> entries = new ArrayList<ChannelEntry>();
				JSONArray jsonArray = new JSONArray(response);
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject object = jsonArray.getJSONObject(i);
					String link = getString(object, "link");
					String useragent = getString(object, "useragent");
					// ChannelEntry is reused here as a pair of link and user agent, not param and
					// value.
					entries.add(new ChannelEntry(link, useragent));
				}
				AppController.getInstance().setPlayUserAgents(entries);
			}
			/**
			 * Clear image caches when requested
			 */
			boolean isClearCache = getBoolean(rootConfig, "isClearCache");
			// Both the disk cache and the memory cache of the image loader are cleared. Images
			// shown afterwards are loaded again.
			if (isClearCache) {
				ImageLoader.getInstance().clearDiskCache();
				ImageLoader.getInstance().clearMemoryCache();
			}
			/***
			 * LINK CHANNEL SCHEDULE
			 */
			String channelScheduleUrl = getString(rootConfig, "channelScheduleUrl");
			AppController.getInstance().getPreferences().setChannelScheduleUrl(channelScheduleUrl);
			/**
			 * IP
			 */
			String ip = getString(rootConfig, "ip");
			AppController.getInstance().getPreferences().setIp(ip);

			/**
			 * Api config
			 */
			JSONObject apiObject = getObject(rootConfig, "sctv");
			if (apiObject != null) {
				String device_model = getString(apiObject, "device_model");
				String manufacturer_id = getString(apiObject, "manufacturer_id");
				String device_id = getString(apiObject, "device_id");
				String member_id = getString(apiObject, "member_id");
				String product_id = getString(apiObject, "product_id");
				String api = getString(apiObject, "api");
				String version = getString(apiObject, "version");
				String token = getString(apiObject, "token");
				String authen = getString(apiObject, "authen");
				String macDevice = getString(apiObject, "macDevice");

				// Fallbacks differ by field: device_model is replaced only when it is absent,
				// manufacturer_id also when it is blank, and product_id defaults to "1" when
				// absent.
				if (device_model == null) {
					device_model = AppController.getInstance().getDeviceModel();
				}
				if (manufacturer_id == null || manufacturer_id.trim().isEmpty()) {
					manufacturer_id = new DeviceProfile().getManufacturerId();
				}
				if (product_id == null) {
					product_id = "1";
				}
				DeviceProfile deviceProfile = new DeviceProfile(device_model, product_id, device_id, manufacturer_id, api, member_id, version, token, authen, macDevice);
				AppController.getInstance().getPreferences().setDeviceProfile(deviceProfile);
			}

			JSONObject accountSettingsObject = getObject(rootConfig, "fptUser");
			// A missing "fptUser" object gives null, and applyLoginInfo ignores null, so the
			// account settings already stored are kept.
			applyLoginInfo(accountSettingsObject);
			isSuccess = true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return isSuccess;
	}

	/**
	 * A missing or empty "data" array gives null. A failure on any element gives null.
	 */
	public static ArrayList<Radio> parseRadios(JSONObject root) {
		ArrayList<Radio> list = null;
		if (root == null) {
			return list;
		}
		JSONArray jsonArray = getArray(root, "data");
		if (jsonArray == null || jsonArray.length() == 0) {
			return list;
		}
		try {
			list = new ArrayList<Radio>();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				int id = getInt(jsonObject, "id");
				String link = getString(jsonObject, "link");
				String image = getString(jsonObject, "image");
				String title = getString(jsonObject, "title");
				String description = getString(jsonObject, "description");
				Radio radio = new Radio(id, title, image, link, description);
				list.add(radio);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			list = null;
		}
		return list;
	}

	/**
	 * Missing string fields are stored as null and a missing enableLogin as false. The stored
	 * settings are replaced as a whole.
	 */
	public static void applyLoginInfo(JSONObject accountObject) {
		if (accountObject != null) {
			boolean enableLogin = getBoolean(accountObject, "enableLogin");
			String userName = getString(accountObject, "userName");
			String password = getString(accountObject, "password");
			String accessToken = getString(accountObject, "accessToken");
			String accessTokenType = getString(accountObject, "accessTokenType");
			String clientId = getString(accountObject, "clientId");
			AccountSettings accountSettings = new AccountSettings(enableLogin, userName, password, accessTokenType, accessToken, clientId);
			AppController.getInstance().getPreferences().setFptPlay2Account(accountSettings);
		}
	}

	/**
	 * Both values must be present and non-blank, or neither is changed. The update is made on the
	 * instance returned by getAccountSettings, and no setter is called afterwards.
	 */
	public static void applyAccessToken(String response) {
		if (response == null || response.trim().isEmpty()) {
			return;
		}
		try {
			JSONObject data = getObject(new JSONObject(response), "data");
			if (data != null) {
				String accessToken = getString(data, "access_token");
				String accessTokenType = getString(data, "access_token_type");
				AccountSettings account = AppController.getInstance().getPreferences().getFptPlay2Account();
				if (account != null && accessToken != null && accessTokenType != null) {
					if (!accessToken.trim().isEmpty() && !accessTokenType.trim().isEmpty()) {
						account.setAccessToken(accessToken);
						account.setAccessTokenType(accessTokenType);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// Helpers
	public static boolean hasValue(JSONObject jsonObject, String key) {
		return jsonObject != null && key != null && jsonObject.has(key) && !jsonObject.isNull(key);
	}

	/**
	 * Returns null for a missing or null key. org.json turns a non-string value, such as a number,
	 * into its string form.
	 */
	public static String getString(JSONObject jsonObject, String key) {
		String value = null;
		if (hasValue(jsonObject, key)) {
			try {
				value = jsonObject.getString(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return value;
	}

	/**
	 * Returns 0 when the key is missing, null or not numeric. A numeric string such as "5" is
	 * accepted by org.json. Callers cannot tell 0 from absent.
	 */
	public static int getInt(JSONObject jsonObject, String key) {
		int value = 0;
		if (hasValue(jsonObject, key)) {
			try {
				value = jsonObject.getInt(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return value;
	}

	/**
	 * Returns false when the key is missing, null or not a boolean. org.json also accepts the
	 * strings "true" and "false".
	 */
	public static boolean getBoolean(JSONObject jsonObject, String key) {
		boolean value = false;
		if (hasValue(jsonObject, key)) {
			try {
				value = jsonObject.getBoolean(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return value;
	}

	/**
	 * Returns null when the value is missing or is not an object. An object encoded as a string is
	 * not parsed here.
	 */
	public static JSONObject getObject(JSONObject jsonObject, String key) {
		JSONObject object = null;
		if (hasValue(jsonObject, key)) {
			try {
				object = jsonObject.getJSONObject(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return object;
	}

	/**
	 * Returns null when the value is missing or is not an array.
	 */
	public static JSONArray getArray(JSONObject jsonObject, String key) {
		JSONArray array = null;
		if (hasValue(jsonObject, key)) {
			try {
				array = jsonObject.getJSONArray(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return array;
	}
}
