package com.ralbevan.vn.util;

import com.ralbevan.vn.application.AppController;
import com.ralbevan.vn.model.AccountSettings;
import com.ralbevan.vn.model.ChannelInfo;
import com.ralbevan.vn.model.CryptoKeys;
import com.ralbevan.vn.model.DeviceProfile;
import com.ralbevan.vn.model.HplusLinks;
import com.ralbevan.vn.model.MainScreenAd;
import com.ralbevan.vn.service.network.ChannelApi;

import java.util.ArrayList;

public class SessionData {
    private String sessionId;
    private String phoneNumber;
    private ArrayList<ChannelInfo> tv101Channels;
    private boolean premium;
    private String refreshToken;
    private String email;
    private boolean subscribed;
    private String avatarUrl;
    private String sessionToken;
    private String nickname;
    private String address;
    private String streamUrl;
    private boolean loggedIn;
    private String lastError = null;
    private MainScreenAd mainScreenAd;
    private boolean darkMode;
    private boolean autoPlay;
    private HplusLinks hplusLinks;
    private boolean debugMode = false;
    private DeviceProfile deviceProfile;
    private String channelId;
    private CryptoKeys cryptoKeys;
    private AccountSettings fptPlay2Account;
    private String changeContentUrl;
    private String linkTalktv;
    private boolean defaultPlayer;
    private boolean bstFolder;
    private boolean bigNoxFolder;
    private String channelScheduleUrl;
    private boolean enableGetTV101;
    private boolean hasNavigationBar;
    private String ip;
    private String linkShare;
    private String mailFeedback;
    private String paramGetFptToken;
    private String paramGetFptVod;
    private String streamKey;
    private String streamToken;
    private String topupUrl;
    private String userAgent;
    private boolean autoRefreshLive;
    private String configUrl;
    private String watchUrl;

    public AccountSettings getFptPlay2Account() {
        return fptPlay2Account;
    }

    public void setFptPlay2Account(AccountSettings fptPlay2Account) {
        this.fptPlay2Account = fptPlay2Account;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public CryptoKeys getCryptoKeys() {
        return cryptoKeys;
    }

    public void setCryptoKeys(CryptoKeys cryptoKeys) {
        // A null argument is ignored and the previous keys are kept.
        if (cryptoKeys != null) {
            String iv = cryptoKeys.getIv();
            String key = cryptoKeys.getKey();
            String plainIv = AppUtils.base64Decode(iv);
            String plainKey = AppUtils.base64Decode(key);
            // This changes the caller's object, so passing the same keys in twice decodes them
            // twice.
            cryptoKeys.setIv(plainIv);
            cryptoKeys.setKey(plainKey);
            this.cryptoKeys = cryptoKeys;
        }
    }

    public DeviceProfile getDeviceProfile() {
        // Builds default values lazily on first access; a later setDeviceProfile call replaces
        // them.
        if (deviceProfile == null) {
            AppController appCtrl = AppController.getInstance();

            String deviceModel = appCtrl.getDeviceModel();
            String productId = "1";
            String deviceId = "-1";
            // A throwaway DeviceProfile is created only to read its default manufacturer id.
            String manufacturerId = new DeviceProfile().getManufacturerId();
            String apiBaseUrl = null;
            String memberId = "0";
            String version = "17";

            String token = "VlRsZFJTc1NaRkpUUjFOYVJuQlVVbXhPVUZaclNsTlZSbEYzVUZFOVBRPT0=";

            String fallbackAuth = ChannelApi.FALLBACK_AUTH_URL;
            // Type "2" makes the auth request read the Wi-Fi MAC.
            String macType = "2";

            deviceProfile = new DeviceProfile(deviceModel, productId, deviceId, manufacturerId, apiBaseUrl,
                    memberId, version, token, fallbackAuth, macType);
        }
        return deviceProfile;
    }

    public void setDeviceProfile(DeviceProfile deviceProfile) {
        this.deviceProfile = deviceProfile;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public String displayName;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public MainScreenAd getMainScreenAd() {
        return mainScreenAd;
    }

    public void setMainScreenAd(MainScreenAd mainScreenAd) {
        this.mainScreenAd = mainScreenAd;
    }

    private boolean ready = false;

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public boolean isPremium() {
        return premium;
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    private String fullName;

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    public String getAddress() {
        if (address != null) {
            // The trimmed value is stored back into the field, so later reads return the trimmed
            // text too.
            address = address.trim();
        }
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getLastError() {
        return lastError;
    }

    public void setLastError(String lastError) {
        this.lastError = lastError;
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public boolean isDarkMode() {
        return darkMode;
    }

    public void setDarkMode(boolean darkMode) {
        this.darkMode = darkMode;
    }

    public ArrayList<ChannelInfo> getTv101Channels() {
        return tv101Channels;
    }

    public void setTv101Channels(ArrayList<ChannelInfo> tv101Channels) {
        this.tv101Channels = tv101Channels;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public HplusLinks getHplusLinks() {
        return hplusLinks;
    }

    public void setHplusLinks(HplusLinks hplusLinks) {
        this.hplusLinks = hplusLinks;
    }

    public String getChangeContentUrl() {
        return changeContentUrl;
    }

    public void setChangeContentUrl(String changeContentUrl) {
        this.changeContentUrl = changeContentUrl;
    }

    public String getLinkTalktv() {
        return linkTalktv;
    }

    public void setLinkTalktv(String linkTalktv) {
        this.linkTalktv = linkTalktv;
    }

    public boolean isDefaultPlayer() {
        return defaultPlayer;
    }

    public void setDefaultPlayer(boolean defaultPlayer) {
        this.defaultPlayer = defaultPlayer;
    }

    public void setBstFolder(boolean bstFolder) {
        this.bstFolder = bstFolder;
    }

    public void setBigNoxFolder(boolean bigNoxFolder) {
        this.bigNoxFolder = bigNoxFolder;
    }

    public String getChannelScheduleUrl() {
        return channelScheduleUrl;
    }

    public void setChannelScheduleUrl(String channelScheduleUrl) {
        this.channelScheduleUrl = channelScheduleUrl;
    }

    public boolean isEnableGetTV101() {
        return enableGetTV101;
    }

    public void setEnableGetTV101(boolean enableGetTV101) {
        this.enableGetTV101 = enableGetTV101;
    }

    public boolean hasNavigationBar() {
        return hasNavigationBar;
    }

    public void setHasNavigationBar(boolean hasNavigationBar) {
        this.hasNavigationBar = hasNavigationBar;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getLinkShare() {
        return linkShare;
    }

    public void setLinkShare(String linkShare) {
        this.linkShare = linkShare;
    }

    public String getMailFeedback() {
        return mailFeedback;
    }

    public void setMailFeedback(String mailFeedback) {
        this.mailFeedback = mailFeedback;
    }

    public String getParamGetFptToken() {
        return paramGetFptToken;
    }

    public void setParamGetFptToken(String paramGetFptToken) {
        this.paramGetFptToken = paramGetFptToken;
    }

    public String getParamGetFptVod() {
        return paramGetFptVod;
    }

    public void setParamGetFptVod(String paramGetFptVod) {
        this.paramGetFptVod = paramGetFptVod;
    }

    public String getStreamKey() {
        return streamKey;
    }

    public void setStreamKey(String streamKey) {
        this.streamKey = streamKey;
    }

    public String getStreamToken() {
        return streamToken;
    }

    public void setStreamToken(String streamToken) {
        this.streamToken = streamToken;
    }

    public String getTopupUrl() {
        return topupUrl;
    }

    public void setTopupUrl(String topupUrl) {
        this.topupUrl = topupUrl;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * True while the live list should be loaded again when the home screen resumes.
     */
    public boolean isAutoRefreshLive() {
        return autoRefreshLive;
    }

    /**
     * The live tab's fetch marks the list as current (false).
     */
    public void setAutoRefreshLive(boolean autoRefreshLive) {
        this.autoRefreshLive = autoRefreshLive;
    }

    public String getConfigUrl() {
        return configUrl;
    }

    public String getWatchUrl() {
        return watchUrl;
    }
}
