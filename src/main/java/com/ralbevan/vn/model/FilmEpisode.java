/*
 * Carries an episode's title and video link and writes them to a Parcel in a fixed order, title
 * then link, so a Film can parcel its episode list.
 */
package com.ralbevan.vn.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One episode of a series film.
 */
public class FilmEpisode implements Parcelable {
    private String title;
    private String videoLink;

    public FilmEpisode(String title, String videoLink) {
        this.title = title;
        this.videoLink = videoLink;
    }

    /**
     * Reads the two strings in the order writeToParcel writes them; swapping either side would
     * exchange title and link.
     */
    protected FilmEpisode(Parcel in) {
        title = in.readString();
        videoLink = in.readString();
    }

    public static final Creator<FilmEpisode> CREATOR = new Creator<FilmEpisode>() {
        @Override
        public FilmEpisode createFromParcel(Parcel in) {
            return new FilmEpisode(in);
        }

        @Override
        public FilmEpisode[] newArray(int size) {
            return new FilmEpisode[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(videoLink);
    }

    public String getTitle() {
        return title;
    }

    public String getVideoLink() {
        return videoLink;
    }
}
