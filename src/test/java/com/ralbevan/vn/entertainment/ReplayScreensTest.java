/*
 * Tests the replay screens. openReplays waits for the two categories, taps the first one and waits
 * until the replay list has an adapter. pickDate opens the date selector's popup and taps a row,
 * after which the list loads that date. The tests check the new date text, the title and the rows.
 * They also check that a date with no replays hides the list and shows the not-connected text with
 * a message dialog, instead of leaving the earlier rows up.
 */
package com.ralbevan.vn.entertainment;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralbevan.vn.R;
import com.ralbevan.vn.ServerTestBase;
import com.ralbevan.vn.activity.entertainment.ReplayCategoryActivity;
import com.ralbevan.vn.activity.entertainment.ReplayListActivity;
import com.ralbevan.vn.model.Replay;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ReplayScreensTest extends ServerTestBase {

    @Test
    public void categoryOpensItsReplaysAndAnotherDateLoadsThatDate() throws Exception {
        ReplayListActivity replays = openReplays();
        final ListView replayList = (ListView) replays.findViewById(R.id.list_content);
        TextView dateText = (TextView) replays.findViewById(R.id.spinner_select_type);
        assertEquals("18/12/2026", dateText.getText().toString());
        // The list opens on the selector's first date, which has two replays.
        assertEquals(2, replayList.getAdapter().getCount());
        assertEquals("Xem lại: Thời sự", replays.getSupportActionBar().getTitle());

        // Row 1 of the date popup is the previous day; the list reloads asynchronously, so the
        // test waits for its single row.
        pickDate(replays, 1);
        waitFor(new Condition() {
            @Override
            public boolean met() {
                return replayList.getAdapter().getCount() == 1;
            }
        });
        assertEquals("17/12/2026", dateText.getText().toString());
        assertEquals("Thời sự 19h ngày 17/12", ((Replay) replayList.getAdapter().getItem(0)).getTitle());
        // A successful load keeps the retry text hidden.
        assertEquals(View.GONE, replays.findViewById(R.id.text_not_connect).getVisibility());
    }

    @Test
    public void aDateWithoutReplaysTakesThePreviousRowsAway() throws Exception {
        final ReplayListActivity replays = openReplays();
        // the 17/12 replay is taken off the server while the list is open
        server.data().getJSONArray("replays").remove(2);
        pickDate(replays, 1);
        waitFor(new Condition() {
            @Override
            public boolean met() {
                // getMessageDialog is null until the screen first shows a message, hence the null
                // check.
                return replays.getMessageDialog() != null && replays.getMessageDialog().isShowing();
            }
        });
        // The first date's rows must not stay visible once the new date has none.
        assertEquals(View.GONE, replays.findViewById(R.id.list_content).getVisibility());
        assertEquals(View.VISIBLE, replays.findViewById(R.id.text_not_connect).getVisibility());
    }

    /**
     * The date text view acts as the selector: clicking it opens a popup whose list holds the
     * dates, and position picks one of them.
     */
    private static void pickDate(ReplayListActivity replays, int position) {
        replays.findViewById(R.id.spinner_select_type).performClick();
        PopupWindow popup = shadowOf(replays.getApplication()).getLatestPopupWindow();
        ((ListView) popup.getContentView().findViewById(R.id.listview_menu)).performItemClick(null, position, 0);
    }

    private static ReplayListActivity openReplays() throws Exception {
        ReplayCategoryActivity categories = Robolectric.buildActivity(ReplayCategoryActivity.class).setup().get();
        final ListView categoryList = (ListView) categories.findViewById(R.id.list_content);
        // Categories load asynchronously, and the list gets an adapter only when they arrive.
        waitFor(new Condition() {
            @Override
            public boolean met() {
                return categoryList.getAdapter() != null;
            }
        });
        assertEquals(2, categoryList.getAdapter().getCount());

        categoryList.performItemClick(null, 0, 0);
        Intent intent = shadowOf(categories).getNextStartedActivity();
        ReplayListActivity replays = Robolectric.buildActivity(ReplayListActivity.class, intent).setup().get();
        final ListView replayList = (ListView) replays.findViewById(R.id.list_content);
        // This waits only for an adapter, not for a row count, so each test checks the count
        // itself.
        waitFor(new Condition() {
            @Override
            public boolean met() {
                return replayList.getAdapter() != null;
            }
        });
        return replays;
    }
}
