/*
 * Tests the home screen's channel lists. A tap starts the player chosen by the default-player
 * setting. A channel is added to favourites from its row menu, swiped away and undone, then
 * dismissed, and a second favourites list is cleared through a confirmation dialog, with
 * FavoriteChannelStore checked after each change. A last test gives ChannelAdapter a null entry
 * and checks that it still lays out a row for it. Each test begins with startHome from
 * HomeTestBase.
 */
package com.ralbevan.vn.home;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.ralbevan.vn.R;
import com.ralbevan.vn.activity.MainActivity;
import com.ralbevan.vn.activity.PlayerActivity;
import com.ralbevan.vn.activity.PlayerDefaultActivity;
import com.ralbevan.vn.adapter.ChannelAdapter;
import com.ralbevan.vn.application.AppController;
import com.ralbevan.vn.model.Channel;
import com.ralbevan.vn.util.FavoriteChannelStore;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ChannelTest extends HomeTestBase {

    private static ListView firstTab(MainActivity main) {
        // The pager's first child holds the first tab's channel list.
        ViewPager pager = (ViewPager) main.findViewById(R.id.channel_pager);
        return (ListView) pager.getChildAt(0).findViewById(R.id.listview_content);
    }

    @Test
    public void tapOpensThePlayerThatTheSettingChooses() throws Exception {
        MainActivity main = startHome();
        ListView list = firstTab(main);
        // With the setting off, tapping row 1 starts PlayerActivity with that channel as a
        // Parcelable extra.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("VTV3", ((Channel) intent.getParcelableExtra("channel")).getName());

        // Turning on the default-player setting makes the next tap start PlayerDefaultActivity,
        // with category_type 0 for this tab.
        AppController.getInstance().getPreferences().setDefaultPlayer(true);
        list.performItemClick(list.getChildAt(0), 0, 0);
        intent = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(PlayerDefaultActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(0, intent.getIntExtra("category_type", -1));
    }

    @Test
    public void favouritesAreAddedFromTheMenuSwipedAwayUndoneAndCleared() throws Exception {
        final MainActivity main = startHome();
        firstTab(main).getChildAt(0).findViewById(R.id.image_menu).performClick();
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView actions = (ListView) popup.getContentView().findViewById(R.id.listview_menu);
        // The first menu action adds the channel to favourites; the store keeps ids as a raw
        // string, here "1".
        actions.performItemClick(null, 0, 0);
        assertEquals("VTV1", main.getFavouriteChannels().get(0).getName());
        assertEquals("1", new FavoriteChannelStore(main).getRawIds());

        DynamicListView favourites = (DynamicListView) main.findViewById(R.id.listview_favourite_channel);
        // The favourites list is measured and laid out by hand so it has child views to fling and
        // undo.
        favourites.measure(0, 0);
        favourites.layout(0, 0, 480, 800);
        favourites.fling(0);
        // Each idle lets the swipe or undo animation finish before the next step.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        favourites.undo(favourites.getChildAt(0));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // Undoing the swipe keeps the single favourite.
        assertEquals(1, main.getFavouriteChannels().size());

        favourites.fling(0);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // dismiss removes the row for good, and the activity sees the removal later, so the test
        // waits for an empty list.
        favourites.dismiss(0);
        waitFor(new Condition() {
            @Override
            public boolean met() {
                return main.getFavouriteChannels().isEmpty();
            }
        });
        // With no favourites left, the store returns null rather than an empty string.
        assertNull(new FavoriteChannelStore(main).getRawIds());

        // The third channel is added both to the screen and to the store, so Clear all has
        // something to remove in each.
        main.addChannel(AppController.getInstance().getChannels().get(2));
        new FavoriteChannelStore(main).addChannelId(3);
        main.findViewById(R.id.textClearAll).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, main.getFavouriteChannels().size());
        assertTrue(main.findViewById(R.id.textview_empty_favourite).getVisibility() == View.VISIBLE);
        assertNull(new FavoriteChannelStore(main).getRawIds());
    }

    @Test
    public void aMissingChannelShowsAsAnEmptyRow() throws Exception {
        MainActivity main = startHome();
        ListView list = new ListView(main);
        // Arrays.asList accepts the null entry, and two laid-out children show that the null still
        // became a row.
        list.setAdapter(new ChannelAdapter(main, Arrays.asList(null, AppController.getInstance().getChannels().get(0))));
        // A bare ListView has no parent to lay it out, so measure and layout are called directly
        // to create its children.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals(2, list.getChildCount());
    }
}
