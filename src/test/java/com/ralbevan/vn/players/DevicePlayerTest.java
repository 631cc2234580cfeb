package com.ralbevan.vn.players;

import android.content.Intent;
import android.media.MediaPlayer;

import com.ralbevan.vn.R;
import com.ralbevan.vn.activity.PlayerEntertainmentDefaultActivity;
import com.ralbevan.vn.widget.CustomVideoView;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DevicePlayerTest extends PlayerTestBase {

    /**
     * Does what the device's player does with the stream the view was given: a stream that
     * answers is prepared, one that does not is an error.
     */
    private static void playOnDevice(CustomVideoView view) throws Exception {
        ShadowVideoView shadow = Shadows.shadowOf(view);
        HttpURLConnection connection = (HttpURLConnection) new URL(shadow.getVideoURIString()).openConnection();
        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
            MediaPlayer player = new MediaPlayer();
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(shadow.getVideoURIString()), new ShadowMediaPlayer.MediaInfo(0, 0));
            player.setDataSource(shadow.getVideoURIString());
            player.prepare();
            shadow.getOnPreparedListener().onPrepared(player);
        } else {
            shadow.getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Test
    public void deadFirstLinkFailsOverToTheSecond() throws Exception {
        PlayerEntertainmentDefaultActivity player = start(PlayerEntertainmentDefaultActivity.class, new Intent()
                .putExtra("video_link", BASE + "vod/da-xoa.m3u8," + BASE + "vod/phim-hanh-dong.m3u8")
                .putExtra("video_title", "Phim hành động"));
        CustomVideoView view = (CustomVideoView) player.findViewById(R.id.video_player);
        assertEquals(BASE + "vod/da-xoa.m3u8", Shadows.shadowOf(view).getVideoURIString());
        playOnDevice(view);
        assertEquals(BASE + "vod/phim-hanh-dong.m3u8", Shadows.shadowOf(view).getVideoURIString());
        playOnDevice(view);
        assertTrue(view.isPlaying());
    }
}
