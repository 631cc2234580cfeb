package com.ralbevan.vn.model;

/**
 * Pairs a menu item's name with its url, both set once by the constructor and read-only.
 */
public class PopupMenuItem {
    private String name;
    private String url;

    public PopupMenuItem(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
