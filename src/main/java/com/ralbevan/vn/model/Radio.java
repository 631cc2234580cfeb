package com.ralbevan.vn.model;

/**
 * Holds a radio entry's id, name, image, link and description, all set once by the constructor and
 * exposed only through getters. The strings are stored as given, so any of them may be null.
 */
public class Radio {
    private int id;
    private String name;
    private String image;
    private String link;
    private String description;

    public Radio(int id, String name, String image, String link, String description) {
        this.id = id;
        this.name = name;
        this.image = image;
        this.link = link;
        this.description = description;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public String getLink() {
        return link;
    }

    public String getDescription() {
        return description;
    }
}
