package com.ralbevan.vn.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One episode of a series film.
 */
public class TapFilm implements Parcelable {
    private String title;
    private String videoLink;

    public TapFilm(String title, String videoLink) {
        this.title = title;
        this.videoLink = videoLink;
    }

    protected TapFilm(Parcel in) {
        title = in.readString();
        videoLink = in.readString();
    }

    public static final Creator<TapFilm> CREATOR = new Creator<TapFilm>() {
        @Override
        public TapFilm createFromParcel(Parcel in) {
            return new TapFilm(in);
        }

        @Override
        public TapFilm[] newArray(int size) {
            return new TapFilm[size];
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
