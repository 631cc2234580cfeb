package com.ralbevan.vn.entertainment;

import android.content.Intent;
import android.view.View;

import com.ralbevan.vn.R;
import com.ralbevan.vn.ServerTestBase;
import com.ralbevan.vn.activity.YoutubePlayerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

public class YoutubePlayerTest extends ServerTestBase {

    /** The video the player plays (the YouTube stand-in names it in the view's description). */
    private static String playedVideo(String videoLink) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), YoutubePlayerActivity.class)
                .putExtra("video_link", videoLink);
        final View playerView = Robolectric.buildActivity(YoutubePlayerActivity.class, intent).setup().get()
                .findViewById(R.id.youtube_view);
        waitFor(new Condition() {
            @Override
            public boolean met() {
                return playerView.getContentDescription() != null;
            }
        });
        return playerView.getContentDescription().toString();
    }

    @Test
    public void playsTheFirstIdAndMovesToTheNextOnError() throws Exception {
        assertEquals("dQw4w9WgXcQ", playedVideo("ytb=dQw4w9WgXcQ,ytb=kJQP7kiw5Fk"));
        assertEquals("kJQP7kiw5Fk", playedVideo("ytb=removed,http://x/y.mp4,ytb=kJQP7kiw5Fk"));
    }
}
