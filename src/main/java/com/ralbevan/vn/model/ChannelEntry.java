/*
 * A pair of strings, a key and a value, set by the constructor and read through two getters.
 */
package com.ralbevan.vn.model;

public class ChannelEntry {
    private String key;
    private String value;

    public ChannelEntry(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
