/*
 * Holds a pattern, a user agent, a login url, an excluded text and a list of ChannelEntry login
 * parameters, all set once by the constructor.
 */
package com.ralbevan.vn.model;

import java.util.ArrayList;

public class LinkTv24Config {
    private String pattern;
    private String userAgent;
    private String loginUrl;
    private String excludedText;
    private ArrayList<ChannelEntry> loginParams;

    public LinkTv24Config(String pattern, String userAgent, String loginUrl, String excludedText, ArrayList<ChannelEntry> loginParams) {
        this.pattern = pattern;
        this.userAgent = userAgent;
        this.loginUrl = loginUrl;
        this.excludedText = excludedText;
        this.loginParams = loginParams;
    }

    public String getPattern() {
        return pattern;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getLoginUrl() {
        return loginUrl;
    }

    public String getExcludedText() {
        return excludedText;
    }

    /**
     * Returns the list itself, so a caller's changes reach this config.
     */
    public ArrayList<ChannelEntry> getLoginParams() {
        return loginParams;
    }
}
