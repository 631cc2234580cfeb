/*
 * Carries ten string settings of a device, filled all at once by the full constructor. Only
 * productId and apiUrl can change afterwards through setters; the other eight are read-only once
 * built.
 */
package com.ralbevan.vn.model;

/**
 * Device profile sent to the sctv channel API. The empty constructor only carries the default
 * manufacturer id, which the parser falls back to when the config leaves it blank.
 */
public class DeviceProfile {
    private static final String DEFAULT_MANUFACTURER_ID = "1";

    private String deviceModel;
    private String productId;
    private String deviceId;
    private String manufacturerId;
    private String apiUrl;
    private String memberId;
    private String version;
    private String token;
    private String authUrl;
    private String macType;

    /**
     * Every field but manufacturerId stays null here, and of those only productId and apiUrl can
     * be set later, so the other getters on such a profile return null.
     */
    public DeviceProfile() {
        this.manufacturerId = DEFAULT_MANUFACTURER_ID;
    }

    /**
     * Stores each argument as given, with no null or blank check, so a blank manufacturerId passed
     * here stays blank rather than taking the default.
     */
    public DeviceProfile(String deviceModel, String productId, String deviceId, String manufacturerId, String apiUrl,
                     String memberId, String version, String token, String authUrl, String macType) {
        this.deviceModel = deviceModel;
        this.productId = productId;
        this.deviceId = deviceId;
        this.manufacturerId = manufacturerId;
        this.apiUrl = apiUrl;
        this.memberId = memberId;
        this.version = version;
        this.token = token;
        this.authUrl = authUrl;
        this.macType = macType;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getManufacturerId() {
        return manufacturerId;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public String getMemberId() {
        return memberId;
    }

    public String getVersion() {
        return version;
    }

    public String getToken() {
        return token;
    }

    public String getAuthUrl() {
        return authUrl;
    }

    public String getMacType() {
        return macType;
    }
}
