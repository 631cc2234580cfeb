/*
 * Tests the film list and film detail screens against the stub server. openFilmList waits for
 * three rows. openDetail taps a row and builds the detail activity from the intent the list
 * started for request 102, so detail tests go from list to detail as the app does. The tests cover
 * search through the toolbar popup, toggling a favourite, reporting a view when Play is pressed,
 * and handing the detail's result back to the list. They also cover leaving before the view-report
 * task runs and picking a series episode from a dialog, which starts either the stream player or
 * the YouTube player.
 */
package com.ralbevan.vn.entertainment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralbevan.vn.R;
import com.ralbevan.vn.ServerTestBase;
import com.ralbevan.vn.activity.PlayerEntertainmentActivity;
import com.ralbevan.vn.activity.YoutubePlayerActivity;
import com.ralbevan.vn.activity.entertainment.FilmDetailActivity;
import com.ralbevan.vn.activity.entertainment.FilmListActivity;
import com.ralbevan.vn.model.Film;
import com.ralbevan.vn.model.FilmEpisode;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.concurrent.Executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FilmScreensTest extends ServerTestBase {

    /**
     * Returns only once the list shows exactly three films; the wait helper is shared from
     * TvShowScreensTest.
     */
    private FilmListActivity openFilmList() throws Exception {
        FilmListActivity screen = Robolectric.buildActivity(FilmListActivity.class).setup().get();
        TvShowScreensTest.waitForRows((ListView) screen.findViewById(R.id.list_content), 3);
        return screen;
    }

    /** Taps a row of the film list and opens the detail screen it asks for (request 102). */
    private static FilmDetailActivity openDetail(FilmListActivity list, int row) {
        ((ListView) list.findViewById(R.id.list_content)).performItemClick(null, row, 0);
        // Reads the intent the list started for result instead of launching it, so the test builds
        // the detail activity itself from that intent.
        ShadowActivity.IntentForResult request = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(102, request.requestCode);
        return Robolectric.buildActivity(FilmDetailActivity.class, request.intent).setup().get();
    }

    @Test
    public void filmListSearchOpensTheFoundFilm() throws Exception {
        FilmListActivity screen = openFilmList();
        Toolbar actionBar = (Toolbar) screen.findViewById(R.id.action_bar);
        MenuItem searchItem = actionBar.getMenu().findItem(R.id.action_search);
        // The search view exists only after the action item is expanded.
        searchItem.expandActionView();
        ((SearchView) searchItem.getActionView()).setQuery("TẤM CÁM", true);

        // Search results appear in a popup window, found as the application's latest popup.
        PopupWindow popup = shadowOf(screen.getApplication()).getLatestPopupWindow();
        ListView results = (ListView) popup.getContentView().findViewById(R.id.listview_menu);
        // Exactly one film matches. Tapping it starts the detail screen for request 102, with the
        // film as a Parcelable extra whose id is 3.
        assertEquals(1, results.getAdapter().getCount());
        results.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(102, request.requestCode);
        assertEquals(3, ((Film) request.intent.getParcelableExtra("film")).getId());

        ((SearchView) searchItem.getActionView()).setQuery("không có phim này", true);
        // A query that matches nothing shows a toast instead of results.
        assertEquals(screen.getString(R.string.txt_film_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void filmDetailTogglesFavouriteThatTheListFollowsAndPlays() throws Exception {
        FilmListActivity list = openFilmList();
        FilmDetailActivity detail = openDetail(list, 0);
        assertEquals("Mắt biếc", ((TextView) detail.findViewById(R.id.textFilmTitle)).getText().toString());

        detail.findViewById(R.id.imageAddFavorite).performClick();
        assertEquals(detail.getString(R.string.txt_added_film_favorite), ShadowToast.getTextOfLatestToast());
        detail.findViewById(R.id.buttonPlay).performClick();
        // Play starts the stream player with the film's link. The view report reaches the server
        // separately, so the test waits for film 1's count to reach 1.
        Intent player = shadowOf(detail).getNextStartedActivity();
        assertEquals(PlayerEntertainmentActivity.class.getName(), player.getComponent().getClassName());
        assertTrue(player.getStringExtra("video_link").endsWith("vod/mat-biec.mp4"));
        waitFor(new Condition() {
            @Override
            public boolean met() {
                // optJSONObject returns null until the first report creates "filmViews", hence the
                // null check.
                JSONObject views = server.data().optJSONObject("filmViews");
                return views != null && views.optInt("1") == 1;
            }
        });

        detail.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        // The two activities were built separately, so the detail's result is handed to the list
        // by hand, as the list would receive it on return.
        shadowOf(list).receiveResult(detail.getIntent(), Activity.RESULT_OK, shadowOf(detail).getResultIntent());
        // Switching the list to favourites should now show only the film toggled on the detail
        // screen.
        shadowOf(list).clickMenuItem(R.id.action_favorite);
        ListView favorites = (ListView) list.findViewById(R.id.list_content);
        assertEquals(1, favorites.getAdapter().getCount());
        assertEquals("Mắt biếc", ((Film) favorites.getAdapter().getItem(0)).getTitle());
    }

    @Test
    public void leavingRightAfterPlayBeforeTheViewReportStartsClosesTheScreen() throws Exception {
        FilmDetailActivity detail = openDetail(openFilmList(), 0);
        // the report task is queued but has not started on its worker yet
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
            }
        });
        detail.findViewById(R.id.buttonPlay).performClick();
        detail.finish();
        // Finishing must still work even though the queued task never starts.
        assertTrue(detail.isFinishing());
    }

    @Test
    public void aSeriesEpisodeOnYoutubePlaysThatEpisode() {
        ArrayList<FilmEpisode> episodes = new ArrayList<FilmEpisode>();
        episodes.add(new FilmEpisode("Tập 1", "ytb=OPf0YbXqDm0"));
        // A series with one episode whose link has the "ytb=" form; the detail screen is built
        // straight from this film, with no list or server.
        Film series = new Film(9, "", "Phim bộ", "", "", "<p></p>", episodes, true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FilmDetailActivity.class).putExtra("film", series);
        FilmDetailActivity detail = Robolectric.buildActivity(FilmDetailActivity.class, intent).setup().get();
        detail.findViewById(R.id.buttonPlay).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_content)).performItemClick(null, 0, 0);
        Intent player = shadowOf(detail).getNextStartedActivity();
        assertEquals(YoutubePlayerActivity.class.getName(), player.getComponent().getClassName());
        // A "ytb=" link is passed to the YouTube player unchanged.
        assertEquals("ytb=OPf0YbXqDm0", player.getStringExtra("video_link"));
    }

    @Test
    public void seriesOpensTheEpisodePickerAndPlaysTheChosenEpisode() throws Exception {
        FilmDetailActivity detail = openDetail(openFilmList(), 1);
        Button play = (Button) detail.findViewById(R.id.buttonPlay);
        // For a series, the play button shows the episode-picker text instead of a plain play
        // label.
        assertEquals(detail.getString(R.string.txt_chon_tap), play.getText().toString());
        play.performClick();

        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        ListView episodes = (ListView) picker.findViewById(R.id.list_content);
        assertEquals(2, episodes.getAdapter().getCount());
        // Row 1 is the second episode, so the player gets the title "Tập 2".
        episodes.performItemClick(null, 1, 0);
        Intent player = shadowOf(detail).getNextStartedActivity();
        assertEquals(PlayerEntertainmentActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("Tập 2", player.getStringExtra("video_title"));
    }
}
