package com.ralbevan.vn.players;

import android.content.Intent;
import android.widget.TextView;

import com.ralbevan.vn.R;
import com.ralbevan.vn.activity.PlayerEntertainmentActivity;

import org.junit.Test;

import io.vov.vitamio.widget.VideoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class EntertainmentPlayerTest extends PlayerTestBase {

    private static Intent video(String links) {
        return new Intent().putExtra("video_link", links).putExtra("video_title", "Phim hành động");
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
        PlayerEntertainmentActivity player = start(PlayerEntertainmentActivity.class, video("kenh2=bong-da-hom-qua"));
        assertEquals(BASE + "vod/bong-da-hom-qua.m3u8", playedStream(player));
    }

    @Test
    public void everyLinkDeadStopsWithAMessage() throws Exception {
        final PlayerEntertainmentActivity player = start(PlayerEntertainmentActivity.class,
                video(BASE + "vod/da-xoa.m3u8," + BASE + "vod/het-han.m3u8"));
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
}
