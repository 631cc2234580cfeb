/*
 * Tests LivePlayerActivity, which plays an ItemLive passed under "live" with category_type 1,
 * whose link holds one or more servers. Besides failover, the server popup and the sliding event
 * list, it covers links that must be resolved before playing: fptplay= through an API, tv24=
 * through a login and a page fetch, a talktv= lookup that yields no stream, and a kenh4= channel
 * group whose page config has no pattern. Each one must end on the expected stream or fall through
 * to the next server, and the media play/pause key must toggle playback.
 */
package com.ralbevan.vn.players;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralbevan.vn.R;
import com.ralbevan.vn.activity.LivePlayerActivity;
import com.ralbevan.vn.application.AppController;
import com.ralbevan.vn.model.ChannelGroup;
import com.ralbevan.vn.model.ItemLive;
import com.ralbevan.vn.service.ApiResponse;
import com.ralbevan.vn.service.CookieHttpClient;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Arrays;

import io.vov.vitamio.widget.VideoView;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LivePlayerTest extends PlayerTestBase {

    private static Intent event(ItemLive item) {
        return new Intent().putExtra("live", item).putExtra("category_type", 1);
    }

    @Test
    public void deadFirstServerFailsOverToTheSecond() throws Exception {
        LivePlayerActivity player = start(LivePlayerActivity.class,
                event(live(1, "Việt Nam", "Thái Lan", BASE + "live/mat-tin-hieu.m3u8, " + BASE + "live/thethao.m3u8")));
        assertEquals(BASE + "live/thethao.m3u8", playedStream(player));
    }

    @Test
    public void serverPopupPlaysThePickedServer() throws Exception {
        LivePlayerActivity player = start(LivePlayerActivity.class,
                event(live(1, "Việt Nam", "Thái Lan", BASE + "live/vtv1.m3u8," + BASE + "live/vtv3.m3u8")));
        assertEquals(BASE + "live/vtv1.m3u8", playedStream(player));

        player.findViewById(R.id.textview_server).performClick();
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView servers = (ListView) popup.getContentView().findViewById(R.id.listview_menu);
        assertEquals(2, servers.getAdapter().getCount());
        servers.performItemClick(null, 1, 1);
        assertEquals(BASE + "live/vtv3.m3u8", playedStream(player));
    }

    @Test
    public void slidingMenuSwitchesToAnotherEvent() throws Exception {
        ItemLive first = live(1, "Hà Nội FC", "Viettel", BASE + "live/vtv1.m3u8");
        ItemLive second = live(2, "HAGL", "SLNA", BASE + "live/htv7.m3u8");
        // Both events are registered so that the sliding list can offer the second.
        AppController.getInstance().setLiveItems(new ArrayList<ItemLive>(Arrays.asList(first, second)));
        LivePlayerActivity player = start(LivePlayerActivity.class, event(first));
        assertEquals(BASE + "live/vtv1.m3u8", playedStream(player));

        TextView openMenu = (TextView) player.findViewById(R.id.textview_open_menu);
        openMenu.performClick();
        assertEquals(player.getString(R.string.txt_close_menu), openMenu.getText().toString());
        final ListView events = (ListView) player.findViewById(R.id.listview_content);
        // The list must be visible as soon as the menu opens, before its adapter is filled.
        assertTrue(events.isShown());
        waitFor(new Condition() {
            @Override
            public boolean met() {
                return events.getAdapter() != null && events.getAdapter().getCount() == 2;
            }
        });
        // Row 1, with id 2, is the second event; picking it must close the menu and play that
        // event's stream.
        events.performItemClick(null, 1, 2);
        assertEquals(player.getString(R.string.txt_open_menu), openMenu.getText().toString());
        assertEquals(BASE + "live/htv7.m3u8", playedStream(player));
    }

    @Test
    public void fptplayLinkPlaysTheStreamItsApiGives() throws Exception {
        loadConfig();
        LivePlayerActivity player = start(LivePlayerActivity.class, event(live(1, "VTV1", "", "fptplay=vtv1")));
        String stream = playedStream(player);
        // Only the prefix up to "key=k" is checked, leaving the rest of the query free.
        assertTrue(stream, stream.startsWith(BASE + "live/vtv1.m3u8?key=k"));
    }

    @Test
    public void tv24LinkLogsInThenPlaysTheStreamOfThePage() throws Exception {
        loadConfig();
        // The cookie manager is set to null before the tv24 login.
        AppController.getInstance().setCookieManager(null);
        LivePlayerActivity player = start(LivePlayerActivity.class,
                event(live(1, "HAGL", "SLNA", "tv24=" + BASE + "tv24/page?channel=thethao")));
        assertEquals(BASE + "live/thethao.m3u8", playedStream(player));
        // the session cookie goes only to its host: the same page under another host name is a visitor's page
        String otherHost = BASE.replace("127.0.0.1", "localhost") + "tv24/page?channel=thethao";
        ApiResponse page = new CookieHttpClient().requestWithCookies(otherHost, "GET", null, null);
        // A fresh CookieHttpClient fetches that page; the test expects code 100, and a page
        // without the stream link shows the session cookie was not sent there.
        assertEquals(100, page.getCode());
        assertFalse(page.getData(), page.getData().contains("live/thethao.m3u8"));
    }

    @Test
    public void serverAfterAResolverWithoutStreamStillPlays() throws Exception {
        loadConfig();
        LivePlayerActivity player = start(LivePlayerActivity.class,
                event(live(1, "VTV3", "", "talktv=khong-co-kenh," + BASE + "live/vtv3.m3u8")));
        assertEquals(BASE + "live/vtv3.m3u8", playedStream(player));
    }

    @Test
    public void playPauseKeyPausesAndResumes() throws Exception {
        LivePlayerActivity player = start(LivePlayerActivity.class, event(live(1, "VTV1", "", BASE + "live/vtv1.m3u8")));
        // The result is ignored; the call only makes sure playback is under way before the key
        // presses.
        playedStream(player);
        VideoView video = (VideoView) player.findViewById(R.id.video_player);
        KeyEvent key = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        // The same ACTION_UP key sent twice must toggle playback: the first press pauses and the
        // second resumes.
        player.onKeyUp(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, key);
        assertFalse(video.isPlaying());
        player.onKeyUp(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, key);
        assertTrue(video.isPlaying());
    }

    @Test
    public void pageConfigWithoutPatternMovesToTheNextServer() throws Exception {
        final String userAgent = server.data().getString("pageUserAgent");
        // The route answers the group's config request with a url, user_agent and request_method
        // but no pattern field, echoing the request's channel parameter into the page URL.
        server.route("group/no-pattern", new StubServer.Route() {
            @Override
            public StubServer.Reply handle(StubServer.Request request) throws Exception {
                return StubServer.Reply.text(new JSONObject().put("url", BASE + "page?channel=" + request.param("channel"))
                        .put("user_agent", userAgent).put("request_method", "GET").toString());
            }
        });
        // The group registered under kenh4= points at that route, so the player must give up on
        // the first server and play vtv3.
        AppController.getInstance().setChannelGroups(new ArrayList<ChannelGroup>(Arrays.asList(
                new ChannelGroup(2, "kenh4=", BASE + "group/no-pattern", false))));
        LivePlayerActivity player = start(LivePlayerActivity.class,
                event(live(1, "VTV1", "", "kenh4=vtv1," + BASE + "live/vtv3.m3u8")));
        assertEquals(BASE + "live/vtv3.m3u8", playedStream(player));
    }
}
