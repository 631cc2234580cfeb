/*
 * Carries a category's id, image, title, description and url, and parcels them so a category can
 * be passed between Android components.
 */
package com.ralbevan.vn.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A replay, TV-show, cartoon or football category. The url stays null: the server's category
 * entries carry none.
 */
public class ReplayCategory implements Parcelable {
    private int id;
    private String image;
    private String title;
    private String description;
    private String url;

    /**
     * Leaves url null, and no setter exists; only the Parcel constructor can give it a value,
     * taken from what was written.
     */
    public ReplayCategory(int id, String image, String title, String description) {
        this.id = id;
        this.image = image;
        this.title = title;
        this.description = description;
    }

    /**
     * Reads an int and four strings in the same order writeToParcel writes them, url last, so a
     * null url written there comes back null.
     */
    protected ReplayCategory(Parcel in) {
        id = in.readInt();
        image = in.readString();
        title = in.readString();
        description = in.readString();
        url = in.readString();
    }

    public static final Creator<ReplayCategory> CREATOR = new Creator<ReplayCategory>() {
        @Override
        public ReplayCategory createFromParcel(Parcel in) {
            return new ReplayCategory(in);
        }

        @Override
        public ReplayCategory[] newArray(int size) {
            return new ReplayCategory[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(image);
        dest.writeString(title);
        dest.writeString(description);
        // Written even when null, so the read side stays aligned.
        dest.writeString(url);
    }

    public int getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }
}
