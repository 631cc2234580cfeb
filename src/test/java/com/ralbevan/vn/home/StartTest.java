/*
 * Start-up tests: splash then main with the default tab layout, the sectioned grid chosen through
 * the display_type preference, a rebuilt grid, the update and no-network dialogs, and the device
 * auth request. Several tests change the test server's data or the shared preferences before
 * starting, which steers what splash and main do. The tab and grid tests check adapter counts,
 * titles and item positions against that data.
 */
package com.ralbevan.vn.home;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.ralbevan.vn.R;
import com.ralbevan.vn.activity.MainActivity;
import com.ralbevan.vn.activity.SplashActivity;
import com.ralbevan.vn.callback.JsonResponseListener;
import com.ralbevan.vn.fragment.MainChannelFragment;
import com.ralbevan.vn.model.Channel;
import com.ralbevan.vn.service.network.ChannelApi;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class StartTest extends HomeTestBase {

    @Test
    public void homeShowsTheChannelsByCategoryInTabs() throws Exception {
        // the start reads the shipped config's device profile without a fault
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        // System.err is swapped for a buffer during start-up and restored in finally, even if
        // startHome throws. The captured text is the assertion message, so a failure shows what
        // was printed.
        PrintStream console = System.err;
        System.setErr(new PrintStream(errors, true));
        MainActivity main;
        try {
            main = startHome();
        } finally {
            System.setErr(console);
        }
        assertFalse(errors.toString(), errors.toString().contains("NullPointerException"));
        ViewPager pager = (ViewPager) main.findViewById(R.id.channel_pager);
        // The data gives three category pages, and the third page's title is checked.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Thể thao", pager.getAdapter().getPageTitle(2));
        ListView first = (ListView) pager.getChildAt(0).findViewById(R.id.listview_content);
        assertEquals(2, first.getAdapter().getCount());
        assertEquals("VTV3", ((Channel) first.getAdapter().getItem(1)).getName());
    }

    @Test
    public void otherDisplayTypeShowsTheSectionedGrid() throws Exception {
        // commit() writes at once, so MainActivity reads display_type 0 when it starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs_setting", Context.MODE_PRIVATE)
                .edit().putInt("display_type", 0).commit();
        MainActivity main = startHome();
        GridView grid = (GridView) main.findViewById(R.id.grid_content);
        assertTrue(grid.isShown());
        // Position 0 holds null, and the first channel sits at position getNumColumns(), so the
        // first whole row belongs to the header. With 4 columns, for example, positions 0 to 3
        // form the header row and position 4 is the first channel.
        assertNull(grid.getAdapter().getItem(0));
        assertEquals("VTV1", ((Channel) grid.getAdapter().getItem(grid.getNumColumns())).getName());
        // a header reads across its row, and each row starts below the one above it
        assertEquals(grid.getWidth(), grid.getChildAt(0).findViewById(R.id.header_layout).getWidth());
        // Each cell must start at or below the bottom of the cell one row above it, that is, i
        // minus the column count.
        for (int i = grid.getNumColumns(); i < grid.getChildCount(); i++) {
            assertTrue(grid.getChildAt(i).getTop() >= grid.getChildAt(i - grid.getNumColumns()).getBottom());
        }
    }

    /**
     * Returns the grid of the first MainChannelFragment attached to main, or null when there is
     * none.
     */
    private static GridView channelGrid(MainActivity main) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MainChannelFragment) {
                return (GridView) fragment.getView().findViewById(R.id.grid_content);
            }
        }
        return null;
    }

    @Test
    public void gridShownAgainHasEachHeaderOnce() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs_setting", Context.MODE_PRIVATE)
                .edit().putInt("display_type", 0).commit();
        MainActivity main = startHome();
        // The cell count comes from the first build. After switching to page 2 and back without
        // animation, and idling the main looper so pending fragment work runs, the count must be
        // unchanged.
        int cells = channelGrid(main).getAdapter().getCount();
        // the entertainment tab drops the channel page's view; the channel tab builds it again
        ViewPager home = (ViewPager) main.findViewById(R.id.pager_home);
        home.setCurrentItem(2, false);
        home.setCurrentItem(0, false);
        ShadowLooper.idleMainLooper();
        assertEquals(cells, channelGrid(main).getAdapter().getCount());
    }

    @Test
    public void newerVersionShowsTheUpdateDialog() throws Exception {
        // Setting versionCode to 7 in the server's app version data makes splash show the dialog
        // titled for a new version.
        server.data().getJSONObject("appVersion").put("versionCode", 7);
        Robolectric.buildActivity(SplashActivity.class).setup();
        waitFor(new Condition() {
            @Override
            public boolean met() {
                return ShadowDialog.getLatestDialog() != null;
            }
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Phiên bản mới", ((TextView) dialog.findViewById(R.id.text_view_title)).getText().toString());
    }

    @Test
    public void noNetworkShowsTheRetryDialog() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the dialog already exists right after setup, with no waiting, and
        // its positive button reads txt_tryagain.
        Shadows.shadowOf(manager).setActiveNetworkInfo(null);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(splash.getString(R.string.txt_tryagain), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void deviceProfileWithoutMacTypeStillSendsTheDeviceAuth() throws Exception {
        // The macDevice entry is removed from the device profile object in the server's config
        // before start-up.
        server.data().getJSONObject("config").getJSONObject("sctv").remove("macDevice");
        MainActivity main = startHome();
        final boolean[] answered = new boolean[1];
        // Both listener paths set the flag. An error answer passes too, because only a sent and
        // answered request is required.
        new ChannelApi(main).requestAuth(new JsonResponseListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                answered[0] = true;
            }

            @Override
            public void onJsonResponse(JSONObject response) {
                answered[0] = true;
            }
        });
        // the request went out and was answered, whatever the answer
        waitFor(new Condition() {
            @Override
            public boolean met() {
                return answered[0];
            }
        });
    }
}
