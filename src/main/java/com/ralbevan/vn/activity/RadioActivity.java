/*
 * Loads the station list with a background POST. In onResult the JSON is parsed into radios, and
 * showRadios then filters that list into shownRadios, which the adapter displays. Playback state
 * is the player plus playingRadio, so at most one station plays at a time. play always calls
 * stopRadio first, and stopRadio resets the player, the mark and the label together. Favourites
 * are stored by station id in RadioFavorites, and showRadios reads them each time it filters.
 */
package com.ralbevan.vn.activity;

import android.annotation.SuppressLint;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralbevan.vn.R;
import com.ralbevan.vn.adapter.RadioAdapter;
import com.ralbevan.vn.application.AppController;
import com.ralbevan.vn.model.Radio;
import com.ralbevan.vn.service.ApiResponse;
import com.ralbevan.vn.service.ForegroundAsyncTask;
import com.ralbevan.vn.service.HttpClient;
import com.ralbevan.vn.service.RequestParam;
import com.ralbevan.vn.util.JsonDataParser;
import com.ralbevan.vn.util.RadioFavorites;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the radio stations from the server and plays the one tapped in the device's media player,
 * marking it in the list; tapping it again stops it. A long press adds the station to the
 * favourites or removes it, and the favourites menu item shows only the favourite stations.
 */
public class RadioActivity extends BaseActivity {
    /**
     * A relative path; encodeUrl turns it into the request address.
     */
    private static final String RADIO_LIST_URL = "radios";

    private ListView listView;
    private ProgressBar progressBar;
    private TextView errorText;
    private TextView playingText;
    /**
     * The full result of the last successful parse, replaced as a whole list. The adapter never
     * holds this list, so replacing it is fine.
     */
    private ArrayList<Radio> radios = new ArrayList<Radio>();
    /**
     * The stations the list shows: all of them, or only the favourites.
     */
    private ArrayList<Radio> shownRadios = new ArrayList<Radio>();
    /**
     * Bound to shownRadios itself. showRadios therefore clears and refills that list in place,
     * because assigning a new list would leave the adapter showing the old one.
     */
    private RadioAdapter adapter;
    private RadioFavorites favorites;
    /**
     * Switched by the favourites menu item. It is not saved, so each opening starts with all
     * stations.
     */
    private boolean favoritesOnly = false;
    private MediaPlayer player;
    /**
     * The station being connected or played. play compares its id to notice a second tap on the
     * same station.
     */
    private Radio playingRadio;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radio);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(R.string.txt_radio);

        favorites = new RadioFavorites(this);
        listView = (ListView) findViewById(R.id.list_content);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        errorText = (TextView) findViewById(R.id.text_not_connect);
        playingText = (TextView) findViewById(R.id.text_playing);
        adapter = new RadioAdapter(this, shownRadios);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes shownRadios, the list the adapter shows, not radios.
                play(shownRadios.get(position));
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                toggleFavorite(shownRadios.get(position));
                // Returning true consumes the long press, so the item click does not also start
                // playback.
                return true;
            }
        });
        errorText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the error text retries the load.
                loadRadios();
            }
        });
        // Runs after setContentView so the banner views can be found.
        loadBanners();
        loadRadios();
    }

    @SuppressLint("NewApi")
    private void loadRadios() {
        if (!AppController.getInstance().isNetworkAvailable()) {
            // Without a network the dialog closes the whole screen when dismissed.
            showMessageDialog(getString(R.string.txt_check_error_network), true);
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        errorText.setVisibility(View.GONE);
        // executeOnExecutor with the thread pool runs the request in parallel with other
        // AsyncTasks rather than queueing it on the serial default.
        new ForegroundAsyncTask<Void, ApiResponse>(false, this) {

            @Override
            protected ApiResponse runInBackground(Void... params) throws Exception {
                List<RequestParam> requestParams = new ArrayList<RequestParam>();
                requestParams.add(new RequestParam("package_name", getPackageName()));
                return new HttpClient().request(AppController.getInstance().encodeUrl(RADIO_LIST_URL), "POST", requestParams);
            }

            @Override
            protected void onResult(ApiResponse response) {
                progressBar.setVisibility(View.GONE);
                // Any response code other than 100 counts as a failed connection. The retry text
                // is shown, and radios is left unchanged.
                if (response.getCode() != 100) {
                    showError(R.string.txt_radio_not_connect);
                    return;
                }
                try {
                    JSONObject json = new JSONObject(response.getData());
                    // The body's own code must be 1. Otherwise the server message is shown in a
                    // dialog that keeps the screen open, and the list is not refreshed.
                    if (JsonDataParser.getInt(json, "code") != 1) {
                        showMessageDialog(JsonDataParser.getString(json, "message"), false);
                        return;
                    }
                    ArrayList<Radio> list = JsonDataParser.parseRadios(json);
                    // A null parse becomes an empty list, so showRadios shows the empty text
                    // instead of failing.
                    radios = list == null ? new ArrayList<Radio>() : list;
                } catch (Exception e) {
                    e.printStackTrace();
                    // Bad JSON ends the same way as an empty list: the empty text, not the
                    // connection error.
                    radios = new ArrayList<Radio>();
                }
                showRadios();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showRadios() {
        shownRadios.clear();
        for (Radio radio : radios) {
            // Example: stations 3, 5 and 7 with only 5 a favourite. The favourites view shows just
            // 5, while the full view shows all three.
            if (!favoritesOnly || favorites.containsId(radio.getId())) {
                shownRadios.add(radio);
            }
        }
        adapter.notifyDataSetChanged();
        if (shownRadios.isEmpty()) {
            // The empty text depends on the mode: no favourites, or no stations at all.
            showError(favoritesOnly ? R.string.txt_radio_no_favorite : R.string.txt_radio_empty);
        } else {
            errorText.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    private void showError(int message) {
        errorText.setText(message);
        errorText.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
    }

    private void play(final Radio radio) {
        // The check must come before stopRadio, which clears playingRadio. A second tap on the
        // playing station therefore stops it and returns, while a tap on another station stops the
        // old one and starts the new one.
        boolean wasPlaying = playingRadio != null && playingRadio.getId() == radio.getId();
        stopRadio();
        if (wasPlaying) {
            return;
        }
        playingRadio = radio;
        // The row is marked before preparing, so it shows as current while still connecting.
        adapter.setPlayingRadioId(radio.getId());
        adapter.notifyDataSetChanged();
        playingText.setText(getString(R.string.txt_radio_connecting, radio.getName()));
        playingText.setVisibility(View.VISIBLE);
        // A new player is made for each station; stopRadio has already released the previous one.
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Playback starts only after prepareAsync finishes, and then the label changes
                // from connecting to playing.
                mp.start();
                playingText.setText(getString(R.string.txt_radio_playing, radio.getName()));
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                failed(radio);
                // Returning true marks the error as handled, so MediaPlayer does not go on to its
                // completion callback.
                return true;
            }
        });
        try {
            // A bad link can make setDataSource throw; that case is handled like a player error.
            player.setDataSource(radio.getLink());
            player.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            failed(radio);
        }
    }

    private void failed(Radio radio) {
        // Releases the player and clears the mark before telling the user.
        stopRadio();
        showToast(getString(R.string.txt_radio_error, radio.getName()));
    }

    private void stopRadio() {
        if (player != null) {
            // Setting player to null after release makes later stops and onDestroy skip it.
            player.release();
            player = null;
        }
        playingRadio = null;
        adapter.setPlayingRadioId(-1);
        adapter.notifyDataSetChanged();
        playingText.setVisibility(View.GONE);
    }

    private void toggleFavorite(Radio radio) {
        if (favorites.containsId(radio.getId())) {
            favorites.removeId(radio.getId());
            showToast(getString(R.string.txt_radio_removed_favorite, radio.getName()));
            // Only the favourites view must refilter, so a removed station drops out. Adding a
            // favourite never changes which stations show, because the full view already lists it.
            if (favoritesOnly) {
                showRadios();
            }
        } else {
            favorites.addId(radio.getId());
            showToast(getString(R.string.txt_radio_added_favorite, radio.getName()));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.radio_activity_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_favorite:
                favoritesOnly = !favoritesOnly;
                // The checked state follows the filter, so the menu shows which view is active.
                item.setChecked(favoritesOnly);
                showRadios();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Only releases the player, without stopRadio's adapter and label updates, which a
        // destroyed screen no longer needs.
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }
}
