/*
 * Carries one live event: both teams and their logos, league, round, hour, date, link, note and
 * logo display settings. It parcels them so the event can be handed between Android components,
 * which requires the Parcel constructor and writeToParcel to keep the same field order.
 */
package com.ralbevan.vn.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A live event (a match) of the events tab. The link is its comma-separated server list.
 */
public class ItemLive implements Parcelable {
    private int id;
    private String team1;
    private String logo1;
    private String team2;
    private String logo2;
    private String league;
    private String round;
    private String hour;
    private String date;
    private String link;
    private String note;
    /**
     * showLogo and logoData are not checked against each other, so logoData is kept even when
     * showLogo is false.
     */
    private boolean showLogo;
    private String logoData;

    public ItemLive(int id, String team1, String logo1, String team2, String logo2, String league, String round,
                    String hour, String date, String link, String note, boolean showLogo, String logoData) {
        this.id = id;
        this.team1 = team1;
        this.logo1 = logo1;
        this.team2 = team2;
        this.logo2 = logo2;
        this.league = league;
        this.round = round;
        this.hour = hour;
        this.date = date;
        this.link = link;
        this.note = note;
        this.showLogo = showLogo;
        this.logoData = logoData;
    }

    /**
     * Reads an int, ten strings, one byte, then the last string, matching writeToParcel exactly.
     * logoData comes after showLogo in both methods, so a new field must go to the same slot in
     * each, or every later value shifts.
     */
    protected ItemLive(Parcel in) {
        id = in.readInt();
        team1 = in.readString();
        logo1 = in.readString();
        team2 = in.readString();
        logo2 = in.readString();
        league = in.readString();
        round = in.readString();
        hour = in.readString();
        date = in.readString();
        link = in.readString();
        note = in.readString();
        // Any nonzero byte reads as true; writeToParcel writes only 1 or 0.
        showLogo = in.readByte() != 0;
        logoData = in.readString();
    }

    /**
     * Used by Android to rebuild an ItemLive, or an array of them, from a Parcel.
     */
    public static final Creator<ItemLive> CREATOR = new Creator<ItemLive>() {
        @Override
        public ItemLive createFromParcel(Parcel in) {
            return new ItemLive(in);
        }

        @Override
        public ItemLive[] newArray(int size) {
            return new ItemLive[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(team1);
        dest.writeString(logo1);
        dest.writeString(team2);
        dest.writeString(logo2);
        dest.writeString(league);
        dest.writeString(round);
        dest.writeString(hour);
        dest.writeString(date);
        dest.writeString(link);
        dest.writeString(note);
        dest.writeByte((byte) (showLogo ? 1 : 0));
        dest.writeString(logoData);
    }

    public int getId() {
        return id;
    }

    public String getTeam1() {
        return team1;
    }

    public String getLogo1() {
        return logo1;
    }

    public String getTeam2() {
        return team2;
    }

    public String getLogo2() {
        return logo2;
    }

    public String getLeague() {
        return league;
    }

    public String getRound() {
        return round;
    }

    public String getHour() {
        return hour;
    }

    public String getDate() {
        return date;
    }

    /**
     * Returns the list as one unsplit string; a caller that needs single servers must split it on
     * commas.
     */
    public String getLink() {
        return link;
    }

    public String getNote() {
        return note;
    }

    public boolean isShowLogo() {
        return showLogo;
    }

    public String getLogoData() {
        return logoData;
    }
}
