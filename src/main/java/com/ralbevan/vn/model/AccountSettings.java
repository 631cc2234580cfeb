/*
 * Holds a login configuration: whether login is enabled, a user name, a password, a client id and
 * an access token with its type. All values come from the constructor; only the token and its type
 * can change afterwards, through their setters.
 */
package com.ralbevan.vn.model;

public class AccountSettings {
    private boolean enableLogin;
    private String userName;
    private String password;
    private String accessTokenType;
    private String accessToken;
    private String clientId;

    public AccountSettings(boolean enableLogin, String userName, String password, String accessTokenType, String accessToken, String clientId) {
        this.enableLogin = enableLogin;
        this.userName = userName;
        this.password = password;
        this.accessTokenType = accessTokenType;
        this.accessToken = accessToken;
        this.clientId = clientId;
    }

    /**
     * Returns the enableLogin flag passed to the constructor.
     */
    public boolean isEnabled() {
        return enableLogin;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getClientId() {
        return clientId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getAccessTokenType() {
        return accessTokenType;
    }

    /**
     * Replacing the token leaves its type unchanged, so a change to both needs both setters.
     */
    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setAccessTokenType(String accessTokenType) {
        this.accessTokenType = accessTokenType;
    }
}
