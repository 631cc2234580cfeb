/*
 * Drives the channel players, PlayerActivity and the device-player PlayerDefaultActivity, under
 * Robolectric. Each test builds a Channel whose link field holds one or more comma-separated
 * servers, starts a player with it in the intent, and checks which stream ends up in use. Failover
 * is exercised by putting a server the player must skip first. The sliding channel list, the
 * server popup and the favourites screen are driven by simulated clicks. Two tests hold back
 * background lookups through a replaced AsyncTask executor, so a server can be picked while an
 * earlier lookup is still pending, and then check that the earlier lookup does not win.
 */
package com.ralbevan.vn.players;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralbevan.vn.R;
import com.ralbevan.vn.activity.MainActivity;
import com.ralbevan.vn.activity.PlayerActivity;
import com.ralbevan.vn.activity.PlayerDefaultActivity;
import com.ralbevan.vn.application.AppController;
import com.ralbevan.vn.model.Channel;
import com.ralbevan.vn.util.FavoriteChannelStore;
import com.ralbevan.vn.widget.CustomVideoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import io.vov.vitamio.widget.VideoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ChannelPlayerTest extends PlayerTestBase {

    /**
     * Only the id, category, name and link vary; the other constructor arguments are fixed as
     * empty strings, the id passed again, and false.
     */
    private static Channel channel(int id, int categoryId, String name, String link) {
        return new Channel(id, categoryId, name, "", link, "", id, false, "");
    }

    /**
     * The player reads the channel under "channel" and category_type 0 here; the favourites test
     * shows the main screen sending 3 instead.
     */
    private static Intent play(Channel channel) {
        return new Intent().putExtra("channel", channel).putExtra("category_type", 0);
    }

    /** Keeps the lookups that the player's named method starts waiting for a worker, and gives them. */
    private static List<Runnable> holdLookupsOf(final String method) {
        final List<Runnable> held = new ArrayList<Runnable>();
        // Replaces the executor that ShadowPausedAsyncTask uses for tasks started afterwards, so a
        // task is held only if the named method is on the stack of the execute call, and every
        // other task still goes to the real thread pool.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable lookup) {
                // A fresh Throwable captures the stack of the thread calling execute, so a match
                // means the task was started from within the named method, directly or further
                // down.
                for (StackTraceElement caller : new Throwable().getStackTrace()) {
                    if (caller.getMethodName().equals(method)) {
                        held.add(lookup);
                        return;
                    }
                }
                AsyncTask.THREAD_POOL_EXECUTOR.execute(lookup);
            }
        });
        // The list fills as matching tasks are submitted; a test may run an entry later to make
        // that lookup finish out of order.
        return held;
    }

    /** Picks the server at the position in the player's server popup. */
    private static void pickServer(Activity player, int position) {
        // Clicking the server label opens the popup, which is then fetched as the application's
        // most recent PopupWindow.
        player.findViewById(R.id.textview_server).performClick();
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView servers = (ListView) popup.getContentView().findViewById(R.id.listview_menu);
        // No clicked view is passed, and the position doubles as the row id.
        servers.performItemClick(null, position, position);
    }

    /** Waits for the sliding channel list to fill, and gives it. */
    private static ListView channelList(Activity player, final int count) throws Exception {
        final ListView list = (ListView) player.findViewById(R.id.listview_content);
        waitFor(new Condition() {
            @Override
            public boolean met() {
                // Keeps polling until the adapter exists and holds exactly count rows, so a list
                // that is still empty, or holds more or fewer rows, does not pass.
                return list.getAdapter() != null && list.getAdapter().getCount() == count;
            }
        });
        return list;
    }

    @Test
    public void deadFirstServerFailsOverToTheSecond() throws Exception {
        // The two servers are separated by a comma and a space, and the assertion expects the
        // second URL with no leading space, so the player must drop the blank when it splits the
        // link.
        PlayerActivity player = start(PlayerActivity.class,
                play(channel(1, 1, "VTV1", BASE + "live/mat-tin-hieu.m3u8, " + BASE + "live/vtv1.m3u8")));
        assertEquals(BASE + "live/vtv1.m3u8", playedStream(player));
    }

    @Test
    public void devicePlayerFailsOverToTheSecondServerAndShowsItsBuffering() throws Exception {
        PlayerDefaultActivity player = start(PlayerDefaultActivity.class,
                play(channel(1, 1, "VTV1", BASE + "live/mat-tin-hieu.m3u8, " + BASE + "live/vtv1.m3u8")));
        CustomVideoView view = (CustomVideoView) player.findViewById(R.id.video_player);
        // The first playback attempt yields null, and by then the view has already been pointed at
        // the second server; the next attempt returns the MediaPlayer and starts playback.
        assertNull(playOnDevice(view));
        assertEquals(BASE + "live/vtv1.m3u8", Shadows.shadowOf(view).getVideoURIString());
        MediaPlayer device = playOnDevice(view);
        assertNotNull(device);
        assertTrue(view.isPlaying());
        // What the device's player reports while it buffers the stream.
        ((MediaPlayer.OnBufferingUpdateListener) ReflectionHelpers.getField(device, "mOnBufferingUpdateListener"))
                .onBufferingUpdate(device, 40);
        // A buffering update of 40 must appear in the load-rate label as the text "40%".
        assertEquals("40%", ((TextView) player.findViewById(R.id.textview_load_rate)).getText().toString());
    }

    @Test
    public void slidingListSwitchesToAnotherChannelOfTheCategory() throws Exception {
        Channel vtv1 = channel(1, 1, "VTV1", BASE + "live/vtv1.m3u8");
        Channel vtv3 = channel(2, 1, "VTV3", BASE + "live/vtv3.m3u8");
        // Three channels are registered, two in category 1 and one in category 2, so the sliding
        // list opened from VTV1 must hold only the two that share its category.
        AppController.getInstance().setChannels(new ArrayList<Channel>(Arrays.asList(vtv1, vtv3,
                channel(3, 2, "HTV7", BASE + "live/htv7.m3u8"))));
        PlayerActivity player = start(PlayerActivity.class, play(vtv1));
        assertEquals(BASE + "live/vtv1.m3u8", playedStream(player));

        TextView openMenu = (TextView) player.findViewById(R.id.textview_open_menu);
        openMenu.performClick();
        // Opening the menu flips the label to the close text.
        assertEquals(player.getString(R.string.txt_close_menu), openMenu.getText().toString());
        // Row 1, with id 2, is VTV3; picking it must close the menu, seen as the label returning
        // to the open text, and switch the stream.
        channelList(player, 2).performItemClick(null, 1, 2);
        assertEquals(player.getString(R.string.txt_open_menu), openMenu.getText().toString());
        assertEquals(BASE + "live/vtv3.m3u8", playedStream(player));
    }

    @Test
    public void serverPopupPlaysThePickedServer() throws Exception {
        PlayerActivity player = start(PlayerActivity.class,
                play(channel(1, 1, "VTV1", BASE + "live/vtv1.m3u8," + BASE + "live/hn1.m3u8")));
        assertEquals(BASE + "live/vtv1.m3u8", playedStream(player));

        player.findViewById(R.id.textview_server).performClick();
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView servers = (ListView) popup.getContentView().findViewById(R.id.listview_menu);
        // The popup lists one row per server; picking row 1 must switch to the second URL.
        assertEquals(2, servers.getAdapter().getCount());
        servers.performItemClick(null, 1, 1);
        assertEquals(BASE + "live/hn1.m3u8", playedStream(player));
    }

    @Test
    public void favouriteChannelOpensWithTheFavouritesInItsList() throws Exception {
        loadConfig();
        FavoriteChannelStore store = new FavoriteChannelStore(RuntimeEnvironment.getApplication());
        // The store is cleared first so that ids saved by another test cannot change the count of
        // two.
        store.clearChannelIds();
        store.addChannelId(2);
        store.addChannelId(5);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(new Condition() {
            @Override
            public boolean met() {
                // MainActivity loads the favourites after setup, so the test polls until both are
                // present.
                return main.getFavouriteChannels().size() == 2;
            }
        });
        ListView favourites = (ListView) main.findViewById(R.id.listview_favourite_channel);
        favourites.performItemClick(null, 0, 0);
        // Robolectric records the started activity instead of launching it, so the captured intent
        // is fed to a fresh PlayerActivity by hand.
        Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
        // A favourite opens the player with category_type 3.
        assertEquals(3, intent.getIntExtra("category_type", 0));
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        ListView list = channelList(player, 2);
        // The sliding list built from that intent must hold both favourites in the main screen's
        // order.
        assertEquals(main.getFavouriteChannels().get(1), list.getAdapter().getItem(1));
    }

    @Test
    public void everyServerDeadStopsWithAMessage() throws Exception {
        final PlayerActivity player = start(PlayerActivity.class,
                play(channel(1, 1, "VTV1", BASE + "live/mat-tin-hieu.m3u8," + BASE + "live/het-han.m3u8")));
        // The dialog appears only after the second server has failed too, so the test polls for it
        // instead of checking at once.
        waitFor(new Condition() {
            @Override
            public boolean met() {
                return player.getMessageDialog() != null && player.getMessageDialog().isShowing();
            }
        });
        TextView message = (TextView) player.getMessageDialog().findViewById(android.R.id.message);
        assertEquals(player.getString(R.string.txt_error_channel), message.getText().toString());
        // Playback must be stopped rather than left on the last failed stream.
        assertFalse(((VideoView) player.findViewById(R.id.video_player)).isPlaying());
    }

    @Test
    public void serverPickedWhileTheFirstLookupWaitsPlays() throws Exception {
        loadConfig();
        // The talktv= server is resolved by a task started from loadTalkTvStream; holding that
        // task keeps the first server's lookup pending.
        List<Runnable> held = holdLookupsOf("loadTalkTvStream");
        PlayerActivity player = start(PlayerActivity.class,
                play(channel(1, 1, "VTV1", "talktv=vtv1," + BASE + "live/hn1.m3u8")));
        // Exactly one held task shows that only the first server needed a lookup; picking server 1
        // must then play its plain URL without waiting for it.
        assertEquals(1, held.size());
        pickServer(player, 1);
        assertEquals(BASE + "live/hn1.m3u8", playedStream(player));
    }

    @Test
    public void devicePlayerPausedByItsButtonStaysPausedWhileBuffering() throws Exception {
        PlayerDefaultActivity player = start(PlayerDefaultActivity.class,
                play(channel(1, 1, "VTV1", BASE + "live/vtv1.m3u8")));
        CustomVideoView view = (CustomVideoView) player.findViewById(R.id.video_player);
        MediaPlayer device = playOnDevice(view);
        assertTrue(view.isPlaying());
        // The play/pause button pauses the view.
        player.findViewById(R.id.buttonPlayPause).performClick();
        assertFalse(view.isPlaying());
        ((MediaPlayer.OnBufferingUpdateListener) ReflectionHelpers.getField(device, "mOnBufferingUpdateListener"))
                .onBufferingUpdate(device, 40);
        // A buffering update arriving after the pause must not restart playback.
        assertFalse(view.isPlaying());
    }

    @Test
    public void devicePlayerStopsItsTimeRefreshWhenLeft() throws Exception {
        PlayerDefaultActivity player = start(PlayerDefaultActivity.class,
                play(channel(1, 1, "VTV1", BASE + "live/vtv1.m3u8")));
        playOnDevice((CustomVideoView) player.findViewById(R.id.video_player));
        // The activity's private progressHandler and progressRunnable are read by reflection to
        // see whether the time refresh is queued.
        Handler handler = ReflectionHelpers.getField(player, "progressHandler");
        Runnable refresh = ReflectionHelpers.getField(player, "progressRunnable");
        assertTrue(handler.hasCallbacks(refresh));
        player.finish();
        // While playing the refresh is queued, and finishing the activity must remove it.
        assertFalse(handler.hasCallbacks(refresh));
    }

    @Test
    public void devicePlayerKeepsThePickedServerWhenAnOlderHplusLookupEnds() throws Exception {
        loadConfig();
        // Holds the task started from resolveHplusStream, so the hplus= server's lookup is still
        // pending when server 1 is picked.
        final List<Runnable> held = holdLookupsOf("resolveHplusStream");
        PlayerDefaultActivity player = start(PlayerDefaultActivity.class,
                play(channel(1, 1, "VTV1", "hplus=vtv1," + BASE + "live/hn1.m3u8")));
        // Unlike the talktv test, this one waits for the held task to be submitted rather than
        // asserting straight after start.
        waitFor(new Condition() {
            @Override
            public boolean met() {
                return held.size() == 1;
            }
        });
        pickServer(player, 1);
        CustomVideoView view = (CustomVideoView) player.findViewById(R.id.video_player);
        assertEquals(BASE + "live/hn1.m3u8", Shadows.shadowOf(view).getVideoURIString());
        // Running the stale lookup and draining the main looper delivers its result late; the view
        // must still point at hn1, so an older lookup must not replace a newer pick.
        held.get(0).run();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BASE + "live/hn1.m3u8", Shadows.shadowOf(view).getVideoURIString());
    }
}
