/*
 * Holds a site entry's int type, icon url, title and url, all set once by the constructor; the
 * type value is not checked here.
 */
package com.ralbevan.vn.model;

public class SiteItem {
    private int type;
    private String iconUrl;
    private String title;
    private String url;

    public SiteItem(int type, String iconUrl, String title, String url) {
        this.type = type;
        this.iconUrl = iconUrl;
        this.title = title;
        this.url = url;
    }

    public int getType() {
        return type;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
