package com.ralbevan.vn.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

/**
 * Stores favourite ids in a single preference as comma-separated text, for example "3,17,42".
 */
public class FavoriteChannelStore {
    private String PREFS_NAME = "channel_favorite";
    private String KEY_CHANNEL_IDS = "channel_id_list";
    private Context context;

    public FavoriteChannelStore(Context context) {
        this.context = context;
    }

    public ArrayList<Integer> getChannelIds() {
        String rawStrings = getRawIds();

        if (rawStrings == null) {
            return null;
        } else {
            ArrayList<Integer> ids = new ArrayList<>();

            String[] rawArray = rawStrings.split(",");
            for (int i = 0; i < rawArray.length; i++) {
                try {
                    ids.add(Integer.parseInt(rawArray[i]));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    // One unparseable entry makes the whole list read as null, which callers treat
                    // as empty.
                    return null;
                }
            }

            // Returns null rather than an empty list; callers must check for null.
            return ids.size() == 0 ? null : ids;
        }
    }

    public String getRawIds() {
        SharedPreferences prefs = getPrefs();
        String ids = prefs.getString(KEY_CHANNEL_IDS, "");
        // A blank stored value counts the same as no value.
        return ids.trim().isEmpty() ? null : ids;
    }

    public void addChannelId(int id) {
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = prefs.edit();

        String rawIds = getRawIds();
        String mergeIds;

        if (rawIds == null) {
            mergeIds = "" + id;
        } else {
            // Nothing checks for duplicates, so adding an existing id appends it again.
            mergeIds = rawIds + "," + id;
        }

        editor.putString(KEY_CHANNEL_IDS, mergeIds);
        editor.apply();
    }

    public void removeChannelId(int id) {
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = prefs.edit();

        ArrayList<Integer> ids = getChannelIds();
        if (ids != null) {
            for (int i = 0; i < ids.size(); i++) {
                // Compares an Integer with an int, so it compares values, not references. Only the
                // first matching entry is removed.
                if (ids.get(i) == id) {
                    ids.remove(i);
                    break;
                }
            }

            String mergeIds = "";
            for (int i = 0; i < ids.size(); i++) {
                if (i != 0) mergeIds += ",";
                mergeIds += ids.get(i);
            }

            // Removing the last id stores "", which reads back as null.
            editor.putString(KEY_CHANNEL_IDS, mergeIds);
            editor.apply();
        }
    }

    public void clearChannelIds() {
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_CHANNEL_IDS, "");
        editor.apply();
    }

    public boolean containsChannelId(int channelId) {
        ArrayList<Integer> ids = getChannelIds();
        if (ids == null) {
            return false;
        } else {
            return ids.contains(channelId);
        }
    }

    private SharedPreferences getPrefs() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        return prefs;
    }
}
