/*
 * Calls BasePlayerActivity's helper methods directly on an activity that is built but not created,
 * checking how stream keys are rewritten and how seek, progress and time values are computed.
 */
package com.ralbevan.vn.players;

import com.ralbevan.vn.activity.BasePlayerActivity;
import com.ralbevan.vn.application.AppController;
import com.ralbevan.vn.util.SessionData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PlayerRulesTest {
    /**
     * get() without setup returns the activity without running its lifecycle.
     */
    private final BasePlayerActivity player = Robolectric.buildActivity(BasePlayerActivity.class).get();

    @Test
    public void keyedStreamLinksGetTheSavedKeyOfTheirKind() {
        SessionData prefs = AppController.getInstance().getPreferences();
        prefs.setStreamKey(null);
        prefs.setStreamToken(null);
        // With no saved key or token, a link keeps its own key.
        assertEquals("http://a/live.m3u8?key=cu", player.rewriteStreamUrl("http://a/live.m3u8?key=cu", 1));
        prefs.setStreamKey("key=moi");
        prefs.setStreamToken("token=phim");
        // Once both are saved, kind 1 links take the saved key and kind 2 links the saved token; a
        // link with no key is left alone, and so is an .mp4 link.
        assertEquals("http://a/live.m3u8?key=moi", player.rewriteStreamUrl("http://a/live.m3u8?key=cu", 1));
        assertEquals("http://a/vod.m3u8?token=phim", player.rewriteStreamUrl("http://a/vod.m3u8?token=cu", 2));
        assertEquals("http://a/live.m3u8", player.rewriteStreamUrl("http://a/live.m3u8", 1));
        assertEquals("http://a/clip.mp4?key=cu", player.rewriteStreamUrl("http://a/clip.mp4?key=cu", 1));
    }

    @Test
    public void seekArithmeticHoldsForLongRecordingsAndUnknownDurations() {
        // Eight hours is 28,800,000 ms, so 75 percent is 21,600,000 ms and that offset converts
        // back to 75 percent; a zero duration yields 0 percent instead of a division by zero.
        int eightHours = 8 * 3600 * 1000;
        assertEquals(eightHours / 4 * 3, player.calcSeekOffset(75, eightHours));
        assertEquals(75, player.calcProgressPercent(eightHours / 4 * 3, eightHours));
        assertEquals(0, player.calcProgressPercent(5000, 0));
        assertEquals("8:00:00", player.formatTime(eightHours));
    }
}
