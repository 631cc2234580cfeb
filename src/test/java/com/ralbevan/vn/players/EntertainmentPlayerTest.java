/*
 * Tests the two entertainment players: PlayerEntertainmentActivity, built on the Vitamio
 * VideoView, and PlayerEntertainmentDefaultActivity, built on the device player, both fed by a
 * video_link extra holding comma-separated links. The tests cover every playable link in the stub
 * server's data, failover and the error dialog, and a group-prefixed link resolved after loading
 * config. They also cover a volume swipe gated by a settings checkbox, the case of no link at all,
 * and the device player's pause and progress-refresh behaviour.
 */
package com.ralbevan.vn.players;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ralbevan.vn.R;
import com.ralbevan.vn.activity.BasePlayerActivity;
import com.ralbevan.vn.activity.PlayerEntertainmentActivity;
import com.ralbevan.vn.activity.PlayerEntertainmentDefaultActivity;
import com.ralbevan.vn.activity.SettingActivity;
import com.ralbevan.vn.widget.CustomVideoView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.vov.vitamio.widget.VideoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class EntertainmentPlayerTest extends PlayerTestBase {

    /**
     * Both players read the links under video_link and a title under video_title.
     */
    private static Intent video(String links) {
        return new Intent().putExtra("video_link", links).putExtra("video_title", "Phim hành động");
    }

    @Test
    public void everyShippedVideoPlaysInBothPlayers() throws Exception {
        List<String> links = new ArrayList<String>();
        // Gathers the link of every item in the replays, shows and films arrays, plus the link of
        // each entry in an item's link_filmbo array when the item has one.
        for (String list : new String[] {"replays", "shows", "films"}) {
            JSONArray items = server.data().getJSONArray(list);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                links.add(item.getString("link"));
                JSONArray episodes = item.optJSONArray("link_filmbo");
                // optJSONArray returns null when link_filmbo is absent, which the loop condition
                // checks before reading the length.
                for (int j = 0; episodes != null && j < episodes.length(); j++) {
                    links.add(episodes.getJSONObject(j).getString("link"));
                }
            }
        }
        int played = 0;
        for (String link : links) {
            if (!link.startsWith("{base}")) {
                continue; // YouTube ids and the series' own empty link
            }
            // Links stored with the {base} placeholder are rewritten to the stub server's address
            // before playing.
            String stream = link.replace("{base}", BASE);
            // Each link is played in a fresh instance of both players; the stream is passed as the
            // assertion message so a failure names its link.
            assertEquals(stream, playedStream(start(PlayerEntertainmentActivity.class, video(stream))));
            CustomVideoView device = (CustomVideoView) start(PlayerEntertainmentDefaultActivity.class, video(stream))
                    .findViewById(R.id.video_player);
            playOnDevice(device);
            assertTrue(stream, device.isPlaying());
            played++;
        }
        // The count pins how many shipped links are playable, so adding or removing one in the
        // data means updating 23.
        assertEquals(23, played);
    }

    @Test
    public void verticalSwipeChangesTheVolumeOnlyWhileTheSettingAllowsIt() throws Exception {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Runs once with the setting off and once with it on, changing it through
        // SettingActivity's own checkbox rather than writing the value directly.
        for (boolean allowed : new boolean[] {false, true}) {
            SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
            ((CheckBox) settings.findViewById(R.id.checkbox_show_control_volume_brightness)).setChecked(allowed);
            settings.finish();
            // Volume is reset to 0 on each round so that any rise can only come from the swipe.
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
            PlayerEntertainmentActivity player = start(PlayerEntertainmentActivity.class, video(BASE + "vod/phim-hanh-dong.m3u8"));
            View root = player.getWindow().getDecorView();
            // The swipe goes down at the bottom-right corner and moves up to y=1 on the same x, a
            // vertical drag along the right edge; volume above 0 afterwards must match whether the
            // setting allowed it.
            float right = root.getWidth() - 1;
            player.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, right, root.getHeight() - 1, 0));
            player.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, right, 1, 0));
            assertEquals(allowed, audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 0);
        }
    }

    @Test
    public void deadFirstLinkFailsOverToTheSecond() throws Exception {
        PlayerEntertainmentActivity player = start(PlayerEntertainmentActivity.class,
                video(BASE + "vod/da-xoa.m3u8," + BASE + "vod/phim-hanh-dong.m3u8"));
        assertEquals(BASE + "vod/phim-hanh-dong.m3u8", playedStream(player));
    }

    @Test
    public void channelGroupLinkPlaysTheStreamOfItsPage() throws Exception {
        loadConfig();
        // After loadConfig, kenh2=bong-da-hom-qua is treated as a group-prefixed link and resolved
        // to a page's stream, not played as a URL.
        PlayerEntertainmentActivity player = start(PlayerEntertainmentActivity.class, video("kenh2=bong-da-hom-qua"));
        assertEquals(BASE + "vod/bong-da-hom-qua.m3u8", playedStream(player));
    }

    @Test
    public void everyLinkDeadStopsWithAMessage() throws Exception {
        final PlayerEntertainmentActivity player = start(PlayerEntertainmentActivity.class,
                video(BASE + "vod/da-xoa.m3u8," + BASE + "vod/het-han.m3u8"));
        // Both links fail, so the test polls for the error dialog, which must show
        // txt_error_channel while the Vitamio view is not playing.
        waitFor(new Condition() {
            @Override
            public boolean met() {
                return player.getMessageDialog() != null && player.getMessageDialog().isShowing();
            }
        });
        TextView message = (TextView) player.getMessageDialog().findViewById(android.R.id.message);
        assertEquals(player.getString(R.string.txt_error_channel), message.getText().toString());
        assertFalse(((VideoView) player.findViewById(R.id.video_player)).isPlaying());
    }

    @Test
    public void withoutAVideoLinkBothPlayersShowTheMessageAndHideTheServerLabel() throws Exception {
        Intent titleOnly = new Intent().putExtra("video_title", "Phim hành động");
        // The same title-only intent, with no video_link, is sent to both player types.
        for (Class<? extends BasePlayerActivity> type : Arrays.<Class<? extends BasePlayerActivity>>asList(
                PlayerEntertainmentActivity.class, PlayerEntertainmentDefaultActivity.class)) {
            BasePlayerActivity player = start(type, titleOnly);
            final View label = player.findViewById(R.id.textview_server);
            // The test waits for the server label to become GONE before reading the dialog, which
            // must then show txt_updating_data.
            waitFor(new Condition() {
                @Override
                public boolean met() {
                    return label.getVisibility() == View.GONE;
                }
            });
            TextView message = (TextView) player.getMessageDialog().findViewById(android.R.id.message);
            assertEquals(player.getString(R.string.txt_updating_data), message.getText().toString());
        }
    }

    @Test
    public void deviceVideoPausedWithTheButtonStaysPausedAndStopsRefreshingOnClose() throws Exception {
        PlayerEntertainmentDefaultActivity player = start(PlayerEntertainmentDefaultActivity.class,
                video(BASE + "vod/phim-hanh-dong.m3u8"));
        CustomVideoView view = (CustomVideoView) player.findViewById(R.id.video_player);
        MediaPlayer device = playOnDevice(view);
        // After the button pauses the view, neither a buffering update of 50 nor
        // MEDIA_INFO_BUFFERING_END, both delivered through the activity's own listener methods,
        // may restart playback.
        player.findViewById(R.id.buttonPlayPause).performClick();
        assertFalse(view.isPlaying());
        player.onBufferingUpdate(device, 50);
        player.onInfo(device, MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        assertFalse(view.isPlaying());

        // After finish the time label is blanked and the main looper advanced by one second; the
        // label must stay blank, so no refresh runs once the player is closed.
        player.finish();
        TextView currentTime = (TextView) player.findViewById(R.id.textCurrentTime);
        currentTime.setText("");
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("", currentTime.getText().toString());
    }
}
