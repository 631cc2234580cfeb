/*
 * Tests the cartoon and TV-show screens, which share TVShowCategoryActivity, and holds the
 * categoryIntent and waitForRows helpers the other entertainment tests use. One test goes from
 * categories to shows and checks which player each tap starts: the stored subscription flag
 * chooses between the two stream players, and "ytb=" links go to the YouTube player. The other
 * stops the server so the first load fails, then restarts it and taps the retry text to reload.
 * resetSubscription sets the flag back to false after each test.
 */
package com.ralbevan.vn.entertainment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralbevan.vn.R;
import com.ralbevan.vn.ServerTestBase;
import com.ralbevan.vn.activity.PlayerEntertainmentActivity;
import com.ralbevan.vn.activity.PlayerEntertainmentDefaultActivity;
import com.ralbevan.vn.activity.YoutubePlayerActivity;
import com.ralbevan.vn.activity.entertainment.TVShowCategoryActivity;
import com.ralbevan.vn.activity.entertainment.TVShowListActivity;
import com.ralbevan.vn.application.AppController;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class TvShowScreensTest extends ServerTestBase {

    /** The extras the entertainment tab gives for cartoons or TV shows. */
    static Intent categoryIntent(String title, String categoryToken, String listToken) {
        // The category screen reads three keys: the action-bar title and the two server tokens for
        // the category and list requests, passed as given.
        Bundle extras = new Bundle();
        extras.putString("screen_title", title);
        extras.putString("url_category", categoryToken);
        extras.putString("url_list", listToken);
        return new Intent(RuntimeEnvironment.getApplication(), TVShowCategoryActivity.class).putExtras(extras);
    }

    /**
     * Matches an exact count, not a minimum, so a list holding more rows than expected does not
     * satisfy the wait.
     */
    static void waitForRows(final ListView list, final int rows) throws Exception {
        waitFor(new Condition() {
            @Override
            public boolean met() {
                // The adapter is null until the first reply is shown, hence the check before
                // counting.
                return list.getAdapter() != null && list.getAdapter().getCount() == rows;
            }
        });
    }

    @After
    public void resetSubscription() {
        // Set back to false after each test because the first test turns the stored flag on.
        AppController.getInstance().getPreferences().setSubscribed(false);
    }

    @Test
    public void cartoonCategoryListsItsShowsAndTapsOpenTheSubscribersPlayer() throws Exception {
        TVShowCategoryActivity categories = Robolectric.buildActivity(TVShowCategoryActivity.class,
                categoryIntent("Hoạt hình", "==wYhJHdv9mbDFGdld2bylHTpNHd", "=MWYyR3bv5GTpNHd")).setup().get();
        ListView categoryList = (ListView) categories.findViewById(R.id.list_content);
        waitForRows(categoryList, 2);
        assertEquals("Hoạt hình", categories.getSupportActionBar().getTitle());

        categoryList.performItemClick(null, 0, 0);
        Intent intent = shadowOf(categories).getNextStartedActivity();
        assertEquals(TVShowListActivity.class.getName(), intent.getComponent().getClassName());
        TVShowListActivity shows = Robolectric.buildActivity(TVShowListActivity.class, intent).setup().get();
        ListView showList = (ListView) shows.findViewById(R.id.list_content);
        waitForRows(showList, 2);
        assertEquals("Hoạt hình Việt Nam", shows.getSupportActionBar().getTitle());

        // One shadow is kept, so successive getNextStartedActivity calls return the started
        // intents in order.
        ShadowActivity shadow = shadowOf(shows);
        showList.performItemClick(null, 0, 0);
        intent = shadow.getNextStartedActivity();
        // With the flag unset, a show starts PlayerEntertainmentActivity with the show's title.
        assertEquals(PlayerEntertainmentActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Thánh Gióng", intent.getStringExtra("video_title"));
        // the stored subscription flag chooses the other player
        AppController.getInstance().getPreferences().setSubscribed(true);
        showList.performItemClick(null, 0, 0);
        intent = shadow.getNextStartedActivity();
        assertEquals(PlayerEntertainmentDefaultActivity.class.getName(), intent.getComponent().getClassName());
        // Row 1 has a "ytb=" link and starts the YouTube player instead, even with the flag set.
        showList.performItemClick(null, 1, 0);
        intent = shadow.getNextStartedActivity();
        assertEquals(YoutubePlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("ytb=9bZkp7q19f0", intent.getStringExtra("video_link"));
    }

    @Test
    public void failedReplyShowsRetryTextAndATapReloads() throws Exception {
        // Stopping the server first makes the category request fail, so the screen shows its retry
        // text.
        server.stop();
        TVShowCategoryActivity categories = Robolectric.buildActivity(TVShowCategoryActivity.class,
                categoryIntent("TV Show", "0Z3co92dDFGdld2bylHTpNHd", "==No5KCjevOZpPYd")).setup().get();
        final TextView retryText = (TextView) categories.findViewById(R.id.text_not_connect);
        waitFor(new Condition() {
            @Override
            public boolean met() {
                return retryText.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(categories.getString(R.string.txt_not_connect_tryagain), retryText.getText().toString());

        // The server is back before the tap, so the reload succeeds, the retry text is hidden and
        // the list is shown again.
        server.start();
        retryText.performClick();
        ListView categoryList = (ListView) categories.findViewById(R.id.list_content);
        waitForRows(categoryList, 2);
        assertEquals(View.GONE, retryText.getVisibility());
        assertEquals(View.VISIBLE, categoryList.getVisibility());
    }
}
