package com.ralbevan.vn.model;

public class Channel2 {
    private String key;
    private String url;

    public Channel2(String key, String url) {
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
