/*
 * Keeps the user's favorite radio ids in a private preferences file as one comma-separated string,
 * such as "3,7,12". Every operation rereads the stored string, so there is no cached copy to go
 * stale. getIds parses the string, and the other methods build on getIds or getIdsString.
 */
package com.ralbevan.vn.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

public class RadioFavorites {
    private String prefsName = "radio_favorite";
    private String keyIds = "radio_id_list";

    private Context context;

    public RadioFavorites (Context context) {
        this.context = context;
    }

    /**
     * Returns null, never an empty list, when nothing is stored. It also returns null when any
     * entry fails to parse, so "3,x" gives null rather than [3].
     */
    public ArrayList<Integer> getIds () {
        String idsString = getIdsString();
        if (idsString == null) return null;

        ArrayList<Integer> ids = new ArrayList<>();
        String [] separated = idsString.split(",");
        for (int i = 0; i < separated.length; ++i) {
            try {
                int id = Integer.parseInt(separated[i]);
                ids.add(id);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return null;
            }
        }

        if (ids.size() == 0) return null;
        else return ids;
    }

    public String getIdsString () {
        SharedPreferences prefs = getPrefs();
        String idsString = prefs.getString(keyIds, "");
        if (idsString.trim().isEmpty()) return null;
        else return idsString;
    }

    /**
     * Appends without checking for duplicates, so adding 7 to "3,7" stores "3,7,7".
     */
    public void addId (int id) {
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        String idsString = getIdsString();
        if (idsString == null) {
            idsString = id + "";
        } else {
            idsString += "," + id;
        }
        editor.putString(keyIds, idsString);
        editor.apply();
    }

    /**
     * Removes only the first matching id, then joins the list back with commas. Removing the last
     * id writes an empty string, which getIdsString reads as null.
     */
    public void removeId (int id) {
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        ArrayList<Integer> ids = getIds();
        if (ids == null) return;
        for (int i = 0; i < ids.size(); ++i) {
            // The Integer element is unboxed for the comparison, so values are compared rather
            // than references.
            if (ids.get(i) == id) {
                ids.remove(i);
                break;
            }
        }

        String idsString = "";
        for (int i = 0; i < ids.size(); ++i) {
            if (i != 0) idsString += ",";
            idsString += ids.get(i);
        }
        editor.putString(keyIds, idsString);
        editor.apply();
    }

    public void clear () {
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(keyIds, "");
        editor.apply();
    }

    public boolean containsId (int id) {
        ArrayList<Integer> ids = getIds();
        if (ids == null) return false;
        else {
            return ids.contains(id);
        }
    }

    private SharedPreferences getPrefs () {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }
}
