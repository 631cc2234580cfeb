/*
 * Holds a replay's id, title, link, image and description. description is stored but has no
 * getter, so only the other four can be read.
 */
package com.ralbevan.vn.model;

public class Replay {
    private int id;
    private String title;
    private String link;
    private String image;
    private String description;

    public Replay(int id, String title, String link, String image, String description) {
        this.id = id;
        this.title = title;
        this.link = link;
        this.image = image;
        this.description = description;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }

    public String getImage() {
        return image;
    }
}
