/*
 * Pairs an int id with a name, both set once by the constructor and only read.
 */
package com.ralbevan.vn.model;

public class ReplayDate {
    private int id;
    private String name;

    public ReplayDate(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
