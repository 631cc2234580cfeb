package com.ralbevan.vn.players;

import android.app.Activity;
import android.content.Intent;

import com.ralbevan.vn.R;
import com.ralbevan.vn.ServerTestBase;
import com.ralbevan.vn.activity.MyTestActivity;
import com.ralbevan.vn.application.AppController;
import com.ralbevan.vn.callback.LoadListener;
import com.ralbevan.vn.model.ItemLive;
import com.ralbevan.vn.service.SettingsService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import io.vov.vitamio.widget.VideoView;
import stubserver.StubServer;

/**
 * Starts the players with the stub server's config and waits for their video view.
 */
abstract class PlayerTestBase extends ServerTestBase {
    static final String BASE = StubServer.baseUrl();

    /** Fetches and applies the app config that the stub server serves (the resolvers' settings). */
    void loadConfig() throws Exception {
        AppController.getInstance().setAppConfig(null);
        MyTestActivity activity = Robolectric.buildActivity(MyTestActivity.class).setup().get();
        final boolean[] finished = new boolean[1];
        new SettingsService(activity).fetchSettings(new LoadListener() {
            @Override
            public void onLoadStarted() {
            }

            @Override
            public void onLoadFinished() {
                finished[0] = true;
            }
        });
        waitFor(new Condition() {
            @Override
            public boolean met() {
                return finished[0];
            }
        });
    }

    static ItemLive live(int id, String team1, String team2, String link) {
        return new ItemLive(id, team1, "", team2, "", "V.League", "Vòng 1", "19:00", "20/12/2026", link, "", false, "");
    }

    static <T extends Activity> T start(Class<T> player, Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), player).putExtras(extras);
        return Robolectric.buildActivity(player, intent).setup().get();
    }

    /** Waits until the Vitamio video view plays, and gives the stream it plays. */
    static String playedStream(Activity activity) throws Exception {
        final VideoView videoView = (VideoView) activity.findViewById(R.id.video_player);
        waitFor(new Condition() {
            @Override
            public boolean met() {
                return videoView.isPlaying();
            }
        });
        return videoView.getVideoURI().toString();
    }
}
