/*
 * Tests paging and refresh in the football video list, which is reached from the category screen
 * with the football flag set. openVideos opens the category screen, taps the first category and
 * waits until the video list holds its first page of ten. scrollUntil moves the list down one row
 * per check, so reaching the end asks for the next page. The tests expect a second page of two
 * videos, then an empty page that shows a message and hides the load-more view. They also expect a
 * pull-to-refresh after paging to reload page one.
 */
package com.ralbevan.vn.entertainment;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;

import com.ralbevan.vn.R;
import com.ralbevan.vn.ServerTestBase;
import com.ralbevan.vn.activity.entertainment.FootballVideoListActivity;
import com.ralbevan.vn.activity.entertainment.TVShowCategoryActivity;
import com.ralbevan.vn.model.Film;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class FootballVideoTest extends ServerTestBase {

    /** Scrolls down one row at a time, as a finger would, until the condition holds. */
    private static void scrollUntil(final ListView list, final Condition condition) throws Exception {
        waitFor(new Condition() {
            @Override
            public boolean met() throws Exception {
                if (condition.met()) {
                    return true;
                }
                list.setSelection(Math.min(list.getFirstVisiblePosition() + 1, list.getCount() - 1));
                return false;
            }
        });
    }

    private static FootballVideoListActivity openVideos() throws Exception {
        // Reuses the category intent builder with this section's title and two tokens, plus the
        // flag that makes the category screen open the football list.
        Intent intent = TvShowScreensTest.categoryIntent("Video bóng đá", "m92b0JWYsxmVpRWZvNUY0V2ZvJXe", "=Y3yrBzCxzZzZgCVp1BLbPNf")
                .putExtra("football_video_type", true);
        TVShowCategoryActivity categories = Robolectric.buildActivity(TVShowCategoryActivity.class, intent).setup().get();
        ListView categoryList = (ListView) categories.findViewById(R.id.list_content);
        TvShowScreensTest.waitForRows(categoryList, 2);
        categoryList.performItemClick(null, 0, 0);
        intent = shadowOf(categories).getNextStartedActivity();
        FootballVideoListActivity videos = Robolectric.buildActivity(FootballVideoListActivity.class, intent).setup().get();
        // The first page holds exactly ten videos.
        TvShowScreensTest.waitForRows((ListView) videos.findViewById(R.id.list_content), 10);
        return videos;
    }

    @Test
    public void scrollingToTheEndLoadsNextPagesUntilAnEmptyOne() throws Exception {
        final FootballVideoListActivity videos = openVideos();
        final ListView list = (ListView) videos.findViewById(R.id.list_content);

        scrollUntil(list, new Condition() {
            @Override
            public boolean met() {
                return list.getAdapter().getCount() > 10;
            }
        });
        // The second page adds two, for 12 in all, and item 10 is the first video of that page.
        assertEquals(12, list.getAdapter().getCount());
        assertEquals("Bàn thắng đẹp số 11", ((Film) list.getAdapter().getItem(10)).getTitle());

        // Scrolling further asks for a third page, which is empty. The message dialog marks the
        // end, and the list keeps its 12 rows.
        scrollUntil(list, new Condition() {
            @Override
            public boolean met() {
                Dialog dialog = videos.getMessageDialog();
                return dialog != null && dialog.isShowing();
            }
        });
        assertEquals(12, list.getAdapter().getCount());
        assertEquals(View.GONE, videos.findViewById(R.id.loadMore).getVisibility());
    }

    @Test
    public void pullingToRefreshAfterANextPageReloadsTheFirstPage() throws Exception {
        FootballVideoListActivity videos = openVideos();
        final ListView list = (ListView) videos.findViewById(R.id.list_content);
        scrollUntil(list, new Condition() {
            @Override
            public boolean met() {
                return list.getAdapter().getCount() > 10;
            }
        });
        // Reflection reads the layout's private "mListener" field to call onRefresh directly, as a
        // pull gesture would; this depends on that field name in the support library.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(videos.findViewById(R.id.layoutRefresh))).onRefresh();
        // After the refresh the list is back to exactly ten rows, starting again from the first
        // video.
        TvShowScreensTest.waitForRows(list, 10);
        assertEquals("Bàn thắng đẹp số 1", ((Film) list.getAdapter().getItem(0)).getTitle());
    }
}
