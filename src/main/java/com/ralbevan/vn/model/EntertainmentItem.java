/*
 * Holds an id, a name and two int ids for an image and a background, all set once by the
 * constructor and exposed only through getters.
 */
package com.ralbevan.vn.model;

public class EntertainmentItem {
    private int id;
    private String name;
    private int imageResId;
    private int backgroundResId;

    public EntertainmentItem(int id, String name, int imageResId, int backgroundResId) {
        this.id = id;
        this.name = name;
        this.imageResId = imageResId;
        this.backgroundResId = backgroundResId;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getImageResId() {
        return imageResId;
    }

    public int getBackgroundResId() {
        return backgroundResId;
    }
}
