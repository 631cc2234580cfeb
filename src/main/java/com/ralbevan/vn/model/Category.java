/*
 * Holds a category's id, name, image and description. Only the id and name have getters, so the
 * image and description are stored but cannot be read from outside.
 */
package com.ralbevan.vn.model;

public class Category {
    private int id;
    private String name;
    private String image;
    private String description;

    public Category(int id, String name, String image, String description) {
        this.id = id;
        this.name = name;
        this.image = image;
        this.description = description;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
