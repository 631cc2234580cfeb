/*
 * Tests the radio screen against the test server: the station list loads, every station link
 * answers HTTP 200, and playing a station marks its row and the now-playing text. A long press
 * stores a station as a favourite, and a new RadioActivity keeps it, showing only that station
 * once the favourite menu item is chosen.
 */
package com.ralbevan.vn.misc;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralbevan.vn.R;
import com.ralbevan.vn.ServerTestBase;
import com.ralbevan.vn.activity.RadioActivity;
import com.ralbevan.vn.model.Radio;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.net.HttpURLConnection;
import java.net.URL;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class RadioActivityTest extends ServerTestBase {

    /**
     * Waits until the list has at least one row, and expects its adapter to be set by the end of
     * setup.
     */
    private static ListView openList(RadioActivity activity) throws Exception {
        final ListView list = (ListView) activity.findViewById(R.id.list_content);
        waitFor(new Condition() {
            @Override
            public boolean met() {
                return list.getAdapter().getCount() > 0;
            }
        });
        return list;
    }

    /**
     * Builds a new row view with a null convertView, so the result follows the adapter's current
     * state rather than rows on screen.
     */
    private static int playingIcon(ListView list, int position) {
        return list.getAdapter().getView(position, null, list).findViewById(R.id.image_playing).getVisibility();
    }

    @Test
    public void stationsArePlayedMarkedAndKeptAsFavourites() throws Exception {
        RadioActivity activity = Robolectric.buildActivity(RadioActivity.class).setup().get();
        ListView list = openList(activity);
        assertEquals(3, list.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            String link = ((Radio) list.getAdapter().getItem(i)).getLink();
            // A real HTTP request goes to each link, and the link is the failure message.
            assertEquals(link, 200, ((HttpURLConnection) new URL(link).openConnection()).getResponseCode());
        }
        Radio station = (Radio) list.getAdapter().getItem(1);
        assertEquals("VOV Giao thông", station.getName());
        assertEquals(StubServer.baseUrl() + "radio/vovgt", station.getLink());

        // the device's media player, here Robolectric's, finds this stream playable
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(station.getLink()), new ShadowMediaPlayer.MediaInfo(0, 0));
        // The click plays the station at position 1. The condition then waits for the now-playing
        // text to name it.
        list.performItemClick(null, 1, 1);
        final TextView playing = (TextView) activity.findViewById(R.id.text_playing);
        waitFor(new Condition() {
            @Override
            public boolean met() {
                return playing.getText().toString().equals("Đang phát: VOV Giao thông");
            }
        });
        assertEquals(View.VISIBLE, playingIcon(list, 1));
        assertEquals(View.GONE, playingIcon(list, 0));

        // The long-click listener is called directly for position 2, and the activity is finished
        // before a new one opens.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
        activity.finish();

        RadioActivity again = Robolectric.buildActivity(RadioActivity.class).setup().get();
        ListView favourites = openList(again);
        // The favourite menu item switches the list, and exactly one entry, the long-pressed
        // station, must remain.
        shadowOf(again).clickMenuItem(R.id.action_favorite);
        assertEquals(1, favourites.getAdapter().getCount());
        assertEquals("VOH FM 99.9", ((Radio) favourites.getAdapter().getItem(0)).getName());
    }
}
