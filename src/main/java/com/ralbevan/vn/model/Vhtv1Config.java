package com.ralbevan.vn.model;

/**
 * Pairs a user agent with a pattern string, both set once by the constructor and only read
 * afterwards.
 */
public class Vhtv1Config {
    private String userAgent;
    private String pattern;

    public Vhtv1Config(String userAgent, String pattern) {
        this.userAgent = userAgent;
        this.pattern = pattern;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getPattern() {
        return pattern;
    }
}
