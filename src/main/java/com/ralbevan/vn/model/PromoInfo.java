package com.ralbevan.vn.model;

/**
 * Holds an enabled flag and a content string, both set once by the constructor and only read
 * afterwards.
 */
public class PromoInfo {
    private boolean enabled;
    private String content;

    public PromoInfo(boolean enabled, String content) {
        this.enabled = enabled;
        this.content = content;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getContent() {
        return content;
    }
}
