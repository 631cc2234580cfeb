package com.ralbevan.vn.players;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;

import com.ralbevan.vn.R;
import com.ralbevan.vn.ServerTestBase;
import com.ralbevan.vn.activity.MyTestActivity;
import com.ralbevan.vn.application.AppController;
import com.ralbevan.vn.callback.LoadListener;
import com.ralbevan.vn.model.ItemLive;
import com.ralbevan.vn.service.SettingsService;
import com.ralbevan.vn.widget.CustomVideoView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.net.HttpURLConnection;
import java.net.URL;

import io.vov.vitamio.widget.VideoView;
import stubserver.StubServer;

/**
 * Starts the players with the stub server's config and waits for their video view.
 */
abstract class PlayerTestBase extends ServerTestBase {
    static final String BASE = StubServer.baseUrl();

    /** Fetches and applies the app config that the stub server serves (the resolvers' settings). */
    void loadConfig() throws Exception {
        AppController.getInstance().setLoggedInUser(null);
        MyTestActivity activity = Robolectric.buildActivity(MyTestActivity.class).setup().get();
        final boolean[] finished = new boolean[1];
        new SettingsService(activity).fetchSettings(new LoadListener() {
            @Override
            public void onLoadFailed() {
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

    /**
     * Does what the device's player does with the stream the view was given: a stream that
     * answers is prepared (and that player given back), one that does not is an error (null).
     */
    static MediaPlayer playOnDevice(CustomVideoView view) throws Exception {
        ShadowVideoView shadow = Shadows.shadowOf(view);
        HttpURLConnection connection = (HttpURLConnection) new URL(shadow.getVideoURIString()).openConnection();
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            shadow.getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return null;
        }
        MediaPlayer player = new MediaPlayer();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(shadow.getVideoURIString()), new ShadowMediaPlayer.MediaInfo(0, 0));
        player.setDataSource(shadow.getVideoURIString());
        player.prepare();
        shadow.getOnPreparedListener().onPrepared(player);
        return player;
    }
}
