/*
 * Tests how the YouTube player picks a video from a comma-separated link. playedVideo builds the
 * activity from one link and waits until the player view's content description names the video
 * being played. The tests expect the first ID to play, and an unplayable or non-"ytb=" entry to be
 * passed over for the next one. A link holding only a malformed ID should keep the player open
 * without naming a video, and a link with no ID should close the player.
 */
package com.ralbevan.vn.entertainment;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.ralbevan.vn.R;
import com.ralbevan.vn.ServerTestBase;
import com.ralbevan.vn.activity.YoutubePlayerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class YoutubePlayerTest extends ServerTestBase {

    /** The video the player plays (the YouTube stand-in names it in the view's description). */
    private static String playedVideo(String videoLink) throws Exception {
        // The activity is built inside the helper, so each call makes a fresh player for its link.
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
        // With two playable IDs, the first one is played.
        assertEquals("dQw4w9WgXcQ", playedVideo("ytb=dQw4w9WgXcQ,ytb=kJQP7kiw5Fk"));
        // The first entry's ID is not playable and the file link is not a "ytb=" entry, so the
        // third entry is the one played.
        assertEquals("kJQP7kiw5Fk", playedVideo("ytb=removed,http://x/y.mp4,ytb=kJQP7kiw5Fk"));
    }

    @Test
    public void onlyAMalformedIdKeepsRetryingWithoutBlockingTheApp() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), YoutubePlayerActivity.class)
                .putExtra("video_link", "ytb=bad-id!");
        // each retry waits for the player's answer, so the main looper comes back to idle
        YoutubePlayerActivity player = Robolectric.buildActivity(YoutubePlayerActivity.class, intent).setup().get();
        // After three seconds of looper time, no video may be named and the activity must still be
        // open.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(player.findViewById(R.id.youtube_view).getContentDescription());
        assertFalse(player.isFinishing());
    }

    @Test
    public void aLinkWithoutAVideoIdClosesThePlayer() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), YoutubePlayerActivity.class)
                .putExtra("video_link", "ytb=,http://x/y.mp4");
        YoutubePlayerActivity player = Robolectric.buildActivity(YoutubePlayerActivity.class, intent).setup().get();
        // Runs the posted work once, so the player can handle the empty ID and finish.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isFinishing());
    }
}
