/*
 * Keeps favourite film ids as one comma-joined string, such as "12,7,30", in the private
 * preferences file film_favorite. Every call rereads that string and each change rewrites all of
 * it, so nothing is cached between calls. Tokens that are not ints are skipped when read and
 * dropped at the next save.
 */
package com.ralbevan.vn.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

/**
 * Stores the ids of the favourite films in a single preference as comma-separated text, like
 * FavoriteChannelStore does for channels.
 */
public class FavoriteStore {
    private String PREFS_NAME = "film_favorite";
    private String KEY_FILM_IDS = "film_id_list";
    private Context context;

    public FavoriteStore(Context context) {
        this.context = context;
    }

    public ArrayList<Integer> getFavoriteIds() {
        ArrayList<Integer> ids = new ArrayList<>();
        String rawIds = getPrefs().getString(KEY_FILM_IDS, "");
        // An absent or blank value means no favourites; without this check split would give one
        // empty token that fails to parse.
        if (rawIds.trim().isEmpty()) {
            return ids;
        }
        for (String rawId : rawIds.split(",")) {
            try {
                // parseInt does not trim, so "1, 2" keeps 1 and skips " 2".
                ids.add(Integer.parseInt(rawId));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return ids;
    }

    public boolean isFavorite(int filmId) {
        return getFavoriteIds().contains(filmId);
    }

    public void addFavorite(int filmId) {
        ArrayList<Integer> ids = getFavoriteIds();
        // Adding an id already present writes nothing; new ids go to the end, keeping the order
        // they were added in.
        if (!ids.contains(filmId)) {
            ids.add(filmId);
            saveIds(ids);
        }
    }

    public void removeFavorite(int filmId) {
        ArrayList<Integer> ids = getFavoriteIds();
        // Integer.valueOf makes remove drop the value rather than the element at index filmId; the
        // list is saved even when the id was absent.
        ids.remove(Integer.valueOf(filmId));
        saveIds(ids);
    }

    private void saveIds(ArrayList<Integer> ids) {
        String mergeIds = "";
        for (int i = 0; i < ids.size(); i++) {
            // Commas go only between ids: [12, 7] gives "12,7", an empty list gives "".
            if (i != 0) mergeIds += ",";
            mergeIds += ids.get(i);
        }
        // apply writes to disk in the background, but a read right after in this process already
        // sees the new value.
        getPrefs().edit().putString(KEY_FILM_IDS, mergeIds).apply();
    }

    private SharedPreferences getPrefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
