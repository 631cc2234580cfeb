/*
 * Makes a film passable between Android components as a Parcel. The Parcel constructor reads the
 * fields back in the exact order writeToParcel writes them, and the episode list travels through
 * FilmEpisode.CREATOR.
 */
package com.ralbevan.vn.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A film; a series carries its episodes. The adapters show the title as HTML, so a missing title
 * reads as an empty one.
 */
public class Film implements Parcelable {
    private int id;
    private String imageUrl;
    private String title;
    private String description;
    private String link;
    private String content;
    private ArrayList<FilmEpisode> episodes;
    private boolean series;

    public Film(int id, String imageUrl, String title, String description, String link, String content,
                ArrayList<FilmEpisode> episodes, boolean series) {
        this.id = id;
        this.imageUrl = imageUrl;
        this.title = title;
        this.description = description;
        this.link = link;
        this.content = content;
        this.episodes = episodes;
        this.series = series;
    }

    /**
     * Must read in the same order and types as writeToParcel: int id, five strings, the typed
     * episode list, then one byte for series. A new field has to go into the same slot in both
     * methods, or every later value shifts.
     */
    protected Film(Parcel in) {
        id = in.readInt();
        imageUrl = in.readString();
        title = in.readString();
        description = in.readString();
        link = in.readString();
        content = in.readString();
        episodes = in.createTypedArrayList(FilmEpisode.CREATOR);
        series = in.readByte() != 0;
    }

    public static final Creator<Film> CREATOR = new Creator<Film>() {
        @Override
        public Film createFromParcel(Parcel in) {
            return new Film(in);
        }

        @Override
        public Film[] newArray(int size) {
            return new Film[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(imageUrl);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(link);
        dest.writeString(content);
        // Writes each episode through its own writeToParcel; a null list is written as null and
        // read back by createTypedArrayList as null.
        dest.writeTypedList(episodes);
        dest.writeByte((byte) (series ? 1 : 0));
    }

    public int getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getTitle() {
        return title == null ? "" : title;
    }

    public String getDescription() {
        return description;
    }

    public String getLink() {
        return link;
    }

    public String getContent() {
        return content;
    }

    /**
     * Returns the stored list itself, so changes made by the caller alter this film.
     */
    public ArrayList<FilmEpisode> getEpisodes() {
        return episodes;
    }

    public boolean isSeries() {
        return series;
    }
}
