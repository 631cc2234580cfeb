/*
 * Checks that the device-player entertainment screen, given two comma-separated video links, first
 * sets its view to the first link, and after one playback attempt on it moves the view to the
 * second link, which then plays.
 */
package com.ralbevan.vn.players;

import android.content.Intent;

import com.ralbevan.vn.R;
import com.ralbevan.vn.activity.PlayerEntertainmentDefaultActivity;
import com.ralbevan.vn.widget.CustomVideoView;

import org.junit.Test;
import org.robolectric.Shadows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DevicePlayerTest extends PlayerTestBase {

    @Test
    public void deadFirstLinkFailsOverToTheSecond() throws Exception {
        PlayerEntertainmentDefaultActivity player = start(PlayerEntertainmentDefaultActivity.class, new Intent()
                .putExtra("video_link", BASE + "vod/da-xoa.m3u8," + BASE + "vod/phim-hanh-dong.m3u8")
                .putExtra("video_title", "Phim hành động"));
        CustomVideoView view = (CustomVideoView) player.findViewById(R.id.video_player);
        assertEquals(BASE + "vod/da-xoa.m3u8", Shadows.shadowOf(view).getVideoURIString());
        // A single playback attempt on the first link is enough to make the view switch links.
        playOnDevice(view);
        assertEquals(BASE + "vod/phim-hanh-dong.m3u8", Shadows.shadowOf(view).getVideoURIString());
        playOnDevice(view);
        assertTrue(view.isPlaying());
    }
}
