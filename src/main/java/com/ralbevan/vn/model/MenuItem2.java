package com.ralbevan.vn.model;

public class MenuItem2 {
    private String name;
    private String url;

    public MenuItem2(String name, String url) {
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
