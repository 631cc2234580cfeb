/*
 * Describes a channel group with an int type, a prefix, an API URL and an encoded flag, all set in
 * the constructor and exposed through getters with no setters.
 */
package com.ralbevan.vn.model;

public class ChannelGroup {
    private int type;
    private String prefix;
    private String apiUrl;
    private boolean encoded;

    public ChannelGroup(int type, String prefix, String apiUrl, boolean encoded) {
        this.type = type;
        this.prefix = prefix;
        this.apiUrl = apiUrl;
        this.encoded = encoded;
    }

    public int getType() {
        return type;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public boolean isEncoded() {
        return encoded;
    }
}
