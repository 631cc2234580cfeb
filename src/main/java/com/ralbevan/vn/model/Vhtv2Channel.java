package com.ralbevan.vn.model;

/**
 * Pairs a key with a url, both set once by the constructor and only read.
 */
public class Vhtv2Channel {
    private String key;
    private String url;

    public Vhtv2Channel(String key, String url) {
        this.key = key;
        this.url = url;
    }

    public String getKey() {
        return key;
    }

    public String getUrl() {
        return url;
    }
}
