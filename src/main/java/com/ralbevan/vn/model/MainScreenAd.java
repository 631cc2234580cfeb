package com.ralbevan.vn.model;

/**
 * Holds an ad's int type, its content and a link, all set once by the constructor; the type's
 * value is not checked here.
 */
public class MainScreenAd {
    private int type;
    private String content;
    private String link;

    public MainScreenAd(int type, String content, String link) {
        this.type = type;
        this.content = content;
        this.link = link;
    }

    public int getType() {
        return type;
    }

    public String getContent() {
        return content;
    }

    public String getLink() {
        return link;
    }
}
