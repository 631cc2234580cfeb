/*
 * Holds a channel name and its links string, set once by the constructor and only read afterwards.
 */
package com.ralbevan.vn.model;

public class ChannelInfo {
    private String name;
    private String links;

    public ChannelInfo(String name, String links) {
        this.name = name;
        this.links = links;
    }

    public String getName() {
        return name;
    }

    public String getLinks() {
        return links;
    }
}
