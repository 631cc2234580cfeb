/*
 * Carries one channel between screens as a Parcelable. The plain constructor or the Parcel
 * constructor fills nine fields, writeToParcel writes them out, and CREATOR rebuilds a Channel
 * from a Parcel. The values are fixed once constructed, and every field except channelScheduleId
 * has a getter.
 */
package com.ralbevan.vn.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A TV channel of the app config. The link is the comma-separated server list that the players
 * resolve; it may be encrypted with the server's keys (see AppUtils.cleanText).
 */
public class Channel implements Parcelable {
    private int id;
    private int categoryId;
    private String name;
    private String imageUrl;
    private String link;
    private String description;
    private int channelScheduleId;
    private boolean showLogo;
    private String logoData;

    public Channel(int id, int categoryId, String name, String imageUrl, String link, String description,
                   int channelScheduleId, boolean showLogo, String logoData) {
        this.id = id;
        this.categoryId = categoryId;
        this.name = name;
        this.imageUrl = imageUrl;
        this.link = link;
        this.description = description;
        this.channelScheduleId = channelScheduleId;
        this.showLogo = showLogo;
        this.logoData = logoData;
    }

    /**
     * The reads must follow writeToParcel's order exactly: int, int, four strings, int, byte,
     * string. A new field has to be added at the same position in both methods, or every value
     * after it comes back shifted.
     */
    protected Channel(Parcel in) {
        id = in.readInt();
        categoryId = in.readInt();
        name = in.readString();
        imageUrl = in.readString();
        link = in.readString();
        description = in.readString();
        channelScheduleId = in.readInt();
        // The boolean travels as a byte; writeToParcel writes 1 or 0, and any nonzero byte reads
        // back as true.
        showLogo = in.readByte() != 0;
        logoData = in.readString();
    }

    public static final Creator<Channel> CREATOR = new Creator<Channel>() {
        @Override
        public Channel createFromParcel(Parcel in) {
            return new Channel(in);
        }

        @Override
        public Channel[] newArray(int size) {
            // Gives an array of the requested size filled with nulls, which Parcel fills when it
            // reads Channel arrays.
            return new Channel[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because no field is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(categoryId);
        dest.writeString(name);
        dest.writeString(imageUrl);
        dest.writeString(link);
        dest.writeString(description);
        dest.writeInt(channelScheduleId);
        dest.writeByte((byte) (showLogo ? 1 : 0));
        dest.writeString(logoData);
    }

    public int getId() {
        return id;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLink() {
        return link;
    }

    public String getDescription() {
        return description;
    }

    public boolean isShowLogo() {
        return showLogo;
    }

    public String getLogoData() {
        return logoData;
    }
}
