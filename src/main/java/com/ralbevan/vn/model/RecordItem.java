/*
 * Describes one record with an id, title, thumbnail bitmap, path, size text and duration text. The
 * thumbnail and the duration are the only fields with setters, so they can be filled in after
 * construction.
 */
package com.ralbevan.vn.model;

import android.graphics.Bitmap;

public class RecordItem {
    private int id;
    private String title;
    /**
     * Holds the Bitmap reference as given; the bitmap stays in memory for as long as this item is
     * kept.
     */
    private Bitmap thumbnail;
    private String path;
    /**
     * Size and duration are kept as text, not numbers, so they cannot be compared or summed
     * without parsing.
     */
    private String size;
    private String duration;

    public RecordItem(int id, String title, Bitmap thumbnail, String path, String size, String duration) {
        this.id = id;
        this.title = title;
        this.thumbnail = thumbnail;
        this.path = path;
        this.size = size;
        this.duration = duration;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getPath() {
        return path;
    }

    public String getSize() {
        return size;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }
}
