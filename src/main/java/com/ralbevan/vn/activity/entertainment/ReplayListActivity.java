/*
 * Shows the replays of the category passed in the launching intent, fetched from a server and
 * shown in a list that fades rows in. onCreate reads the category, builds the views, starts the
 * first request and then wires the listeners. The first response also carries the available dates,
 * which fill a popup picker; picking a date sends a second request for that date's replays. Both
 * requests run on background tasks and write their parsed results into the shared replays field,
 * which the adapter and the item-click handler both read. A tapped replay opens a YouTube player
 * when its cleaned link starts with "ytb=", and otherwise opens one of two player screens chosen
 * by a preference.
 */
package com.ralbevan.vn.activity.entertainment;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralbevan.vn.R;
import com.ralbevan.vn.adapter.ReplayAdapter;
import com.ralbevan.vn.activity.BaseActivity;
import com.ralbevan.vn.activity.PlayerEntertainmentActivity;
import com.ralbevan.vn.activity.PlayerEntertainmentDefaultActivity;
import com.ralbevan.vn.activity.YoutubePlayerActivity;
import com.ralbevan.vn.application.AppController;
import com.ralbevan.vn.model.Replay;
import com.ralbevan.vn.model.ReplayCategory;
import com.ralbevan.vn.model.ReplayDate;
import com.ralbevan.vn.service.ApiResponse;
import com.ralbevan.vn.service.ForegroundAsyncTask;
import com.ralbevan.vn.service.HttpClient;
import com.ralbevan.vn.service.RequestParam;
import com.ralbevan.vn.util.JsonDataParser;
import com.ralbevan.vn.util.AppUtils;
import com.ralbevan.vn.util.ReplayDatePopup;
import com.nhaarman.listviewanimations.appearance.simple.AlphaInAnimationAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ReplayListActivity extends BaseActivity {

    private TextView textNotConnect;
    private ProgressBar progressBar;
    private ListView listContent;
    private SwipeRefreshLayout refreshLayout;
    private ReplayAdapter adapter;
    /**
     * The category this screen shows. Its id goes into every request and its name fills the
     * toolbar title.
     */
    private ReplayCategory category;
    /**
     * The latest list parsed from either request. The adapter is built on it, and the click
     * handler indexes into it by row position.
     */
    private ArrayList<Replay> replays;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_replay_list);

        // The category must arrive as a parcelable extra under "replay_category_key". Without it
        // the screen closes before any view is looked up.
        category = getIntent().getExtras().getParcelable("replay_category_key");
        if (category == null) {
            finish();
        } else {
            // initViews must run before startLoading, because loading and its result callbacks use
            // the progress bar, error text and refresh layout that initViews looks up.
            loadBanners();
            initViews();
            startLoading();
            bindListeners();
        }
    }

    private void initViews() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        // The title resource is a format pattern that receives the category name. Locale.ENGLISH
        // keeps the formatting the same whatever the device locale is.
        getSupportActionBar().setTitle(String.format(Locale.ENGLISH, getString(R.string.txt_replay_list_title), category.getTitle()));

        textNotConnect = (TextView) findViewById(R.id.text_not_connect);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        listContent = (ListView) findViewById(R.id.list_content);

        int sdkVersion = AppController.getInstance().getSdkVersion();
        // Fast scroll is turned off when the platform level is 11 or when AppController reports 12
        // or 13, and turned on for every other level.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB
                || sdkVersion == Build.VERSION_CODES.HONEYCOMB_MR1 || sdkVersion == Build.VERSION_CODES.HONEYCOMB_MR2)
        {
            listContent.setFastScrollEnabled(false);
        } else {
            listContent.setFastScrollEnabled(true);
        }
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.layoutRefresh);
        refreshLayout.setColorSchemeResources(R.color.red2, R.color.bg_color_actionbar, R.color.color_green_light);
    }

    /**
     * Only the first load shows the progress bar. Later reloads from pull-to-refresh or the retry
     * text call loadReplays directly and rely on the refresh spinner alone.
     */
    private void startLoading() {
        progressBar.setVisibility(View.VISIBLE);
        textNotConnect.setVisibility(View.GONE);

        loadReplays();
    }

    @SuppressLint("NewApi")
    private void loadReplays() {
        // When offline, no request is sent. The spinner is stopped so a pull-to-refresh does not
        // stay spinning, and a dialog reports the problem.
        if (!AppController.getInstance().isNetworkAvailable()) {
            refreshLayout.setRefreshing(false);
            showMessageDialog(getString(R.string.txt_check_error_network), true);
        } else {
            refreshLayout.setRefreshing(true);
            // runInBackground builds and sends the POST off the main thread, and onResult then
            // updates the views with the response.
            ForegroundAsyncTask<Void, ApiResponse> request = new ForegroundAsyncTask<Void, ApiResponse>(false, this) {
                @Override
                protected ApiResponse runInBackground(Void... params) throws Exception {
                    List<RequestParam> requestParams = new ArrayList<>();
                    requestParams.add(new RequestParam("package_name", getPackageName()));
                    requestParams.add(new RequestParam("replay_category_id", ""+category.getId()));

                    // The endpoint is derived from a fixed key through AppController.encodeUrl;
                    // loadReplaysByDate uses a different key.
                    String url = AppController.getInstance().encodeUrl("yVGcsFWeBxGb");
                    return new HttpClient().request(url, "POST", requestParams);
                }

                @Override
                protected void onResult(ApiResponse result) {
                    refreshLayout.setRefreshing(false);
                    progressBar.setVisibility(View.GONE);

                    // Only status 100 counts as success. Any other status shows the retry text and
                    // hides the list, and bindListeners makes that text reload when tapped.
                    if (result.getCode() != 100) {
                        textNotConnect.setText(R.string.txt_not_connect_tryagain);
                        textNotConnect.setVisibility(View.VISIBLE);

                        listContent.setVisibility(View.GONE);
                    } else {
                        String data = result.getData();
                        // A null or whitespace-only body shows the empty state instead of being
                        // parsed.
                        if (data != null && !data.trim().isEmpty()) {
                            parseResponse(data);
                        } else {
                            showEmptyState();
                        }
                    }
                }
            };
            // On Honeycomb and later, a plain execute() queues tasks on one serial thread, so the
            // thread pool executor is used to keep this request from waiting behind other tasks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                request.execute();
            }
        }
    }

    /**
     * Expects a JSON object whose "code" is 1 on success; any other code shows the server's
     * "message". On success a non-empty "replay_date" array is needed before "replay_data" is read
     * at all. For example, two dates with no replays still fill the date picker and then show the
     * updating-data dialog. Parse errors are printed and show the empty state, whose text retries
     * on tap.
     */
    private void parseResponse(String result) {
        try {
            JSONObject response = new JSONObject(result);
            int code = JsonDataParser.getInt(response, "code");
            if (code != 1) {
                String message = JsonDataParser.getString(response, "message");
                showMessageDialog(message, true);
            } else {
                ArrayList<ReplayDate> dates = JsonDataParser.parseReplayDates(JsonDataParser.getArray(response, "replay_date"));

                if (dates == null || dates.size() == 0) {
                    showMessageDialog(getString(R.string.txt_updating_data), true);
                } else {
                    // The picker is filled before the replays are checked, so another date can
                    // still be chosen when this list is empty.
                    showDateSpinner(dates);

                    String replayData = JsonDataParser.getString(response, "replay_data");
                    // "replay_data" is read as a string and handed whole to the replay parser.
                    replays = JsonDataParser.parseReplays(replayData);

                    if (replays == null || replays.size() == 0) {
                        // The rows of the previous list are hidden with it.
                        showEmptyState();
                        showMessageDialog(getString(R.string.txt_updating_data), true);
                    } else {

                        showReplays();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            showEmptyState();
        } catch (Exception e) {
            e.printStackTrace();
            showEmptyState();
        }
    }

    /**
     * A new adapter and animation wrapper are built on every load, so the fade-in plays again each
     * time the list changes.
     */
    private void showReplays() {
        if (replays == null || replays.size() == 0) {
            showEmptyState();
        } else {
            textNotConnect.setVisibility(View.GONE);
            listContent.setVisibility(View.VISIBLE);

            adapter = new ReplayAdapter(this, replays);
            AlphaInAnimationAdapter animationAdapter = new AlphaInAnimationAdapter(adapter);
            // The wrapper is given the list it animates before it is installed as that list's
            // adapter.
            animationAdapter.setAbsListView(listContent);
            listContent.setAdapter(animationAdapter);
        }
    }

    /**
     * The empty state reuses the error text view, which stays clickable and reruns the first
     * request.
     */
    private void showEmptyState() {
        textNotConnect.setText(getString(R.string.txt_empty_data));
        textNotConnect.setVisibility(View.VISIBLE);
        listContent.setVisibility(View.GONE);
    }

    private void bindListeners() {
        textNotConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadReplays();
            }
        });

        listContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position check skips any position at or beyond the size of the current list.
                if (replays.size() > position) {
                    Replay replay = replays.get(position);
                    if(replay.getLink() != null && !replay.getLink().trim().isEmpty()){
                    	Bundle bundle = new Bundle();
                    	// The link is cleaned and trimmed only for this prefix test, and the raw
                    	// link is what gets passed on. For example, "ytb=abc" opens
                    	// YoutubePlayerActivity, and any other non-blank value opens a regular
                    	// player.
                    	if(AppUtils.cleanText(replay.getLink()).trim().indexOf("ytb=") == 0){
	                        bundle.putString("video_link", replay.getLink());
	                        openScreen(YoutubePlayerActivity.class, bundle);
                    	} else {
                            bundle.putString("video_link", replay.getLink());
                            // The regular players also receive the replay title, while the YouTube
                            // screen gets only the link.
                            bundle.putString("video_title", replay.getTitle());

                            if (AppController.getInstance().getPreferences().isDefaultPlayer()) {
                                openScreen(PlayerEntertainmentDefaultActivity.class, bundle);
                            } else {
                                openScreen(PlayerEntertainmentActivity.class, bundle);
                            }
                    	}
                    } else {
                    	// A replay with a blank link is not opened; a short toast is shown
                    	// instead.
                    	Toast.makeText(ReplayListActivity.this, getResources().getString(R.string.txt_updating_data), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        listContent.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // This is the pixel offset of the first visible row's top edge. It is 0 when the
                // list has no rows yet.
                int topRowVerticalPosition = (listContent == null || listContent.getChildCount() == 0) ? 0 : listContent.getChildAt(0).getTop();

                // Pull-to-refresh is enabled only when the list sits exactly at its top. For
                // example, if row 0 is visible but scrolled up so its top is -20, refresh stays
                // disabled and a downward swipe scrolls the list instead.
                boolean enable = false;
                if (listContent != null && listContent.getChildCount() > 0) {
                    boolean firstItemVisible = listContent.getFirstVisiblePosition() == 0;
                    boolean topOfFirstItemVisible = topRowVerticalPosition == 0;
                    enable = firstItemVisible && topOfFirstItemVisible;
                }

                refreshLayout.setEnabled(enable);
            }
        });

        // A refresh reruns the first request, which rebuilds the date picker and shows the first
        // date's name again.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadReplays();
            }
        });
    }

    /**
     * Follows the same network, status and body checks as loadReplays, but also sends the chosen
     * date id and parses the response inline. It reads only "replay_data", so the date picker
     * keeps its entries.
     */
    @SuppressLint("NewApi")
    private void loadReplaysByDate(final int dateId) {
        if (!AppController.getInstance().isNetworkAvailable()) {
            refreshLayout.setRefreshing(false);
            // Unlike the first load, dialogs from this path pass false as the second argument to
            // showMessageDialog.
            showMessageDialog(getString(R.string.txt_check_error_network), false);
        } else {
            refreshLayout.setRefreshing(true);
            ForegroundAsyncTask<Void, ApiResponse> request = new ForegroundAsyncTask<Void, ApiResponse>(false, this) {
                @Override
                protected ApiResponse runInBackground(Void... params) throws Exception {
                    List<RequestParam> requestParams = new ArrayList<>();
                    requestParams.add(new RequestParam("package_name", getPackageName()));
                    requestParams.add(new RequestParam("replay_date_id", dateId+""));
                    requestParams.add(new RequestParam("replay_category_id", ""+category.getId()));

                    // The per-date endpoint is derived from its own fixed key.
                    String url = AppController.getInstance().encodeUrl("yVGcsFWeClHRhRXZ");
                    return new HttpClient().request(url, "POST", requestParams);
                }

                @Override
                protected void onResult(ApiResponse result) {
                    refreshLayout.setRefreshing(false);
                    progressBar.setVisibility(View.GONE);

                    if (result.getCode() != 100) {
                        textNotConnect.setText(R.string.txt_not_connect_tryagain);
                        textNotConnect.setVisibility(View.VISIBLE);

                        listContent.setVisibility(View.GONE);
                    } else {

                        String data = result.getData();
                        if (data != null && !data.trim().isEmpty()) {
                            try {
                                JSONObject response = new JSONObject(data);
                                int code = JsonDataParser.getInt(response, "code");
                                if (code != 1) {
                                    String message = JsonDataParser.getString(response, "message");
                                    showMessageDialog(message, false);
                                } else {
                                    String replayData = JsonDataParser.getString(response, "replay_data");
                                    // The newly parsed list replaces the shared replays field
                                    // before it is shown, so clicks index into the per-date list
                                    // from now on.
                                    replays = JsonDataParser.parseReplays(replayData);

                                    if (replays == null || replays.size() == 0) {
                                        // The rows of the previous date are hidden with it.
                                        showEmptyState();
                                        showMessageDialog(ReplayListActivity.this.getString(R.string.txt_updating_data), false);
                                    } else {

                                        showReplays();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                showEmptyState();
                            } catch (Exception e) {
                                e.printStackTrace();
                                showEmptyState();
                            }
                        } else {
                            showEmptyState();
                        }
                    }
                }
            };
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                request.execute();
            }
        }
    }

    /**
     * Turns a text view into a date picker backed by a ReplayDatePopup. The caller ensures dates
     * is non-empty, because the first date's name is shown as the initial choice. Each call builds
     * a new popup and replaces the click listeners, so a refresh installs the fresh dates.
     */
    private void showDateSpinner(final ArrayList<ReplayDate> dates) {

        final TextView dateText = (TextView) findViewById(R.id.spinner_select_type);
        dateText.setText(dates.get(0).getName() + "");

        dateText.setVisibility(View.VISIBLE);
        final ReplayDatePopup datePopup = new ReplayDatePopup(this, dates);
        dateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePopup.showAt(v);
            }
        });

        datePopup.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                datePopup.dismiss();
                // The position indexes the same list that the popup was built from, so the row and
                // the date line up.
                ReplayDate date = dates.get(position);

                dateText.setText(date.getName() + "");

                // Loads the chosen date's replays. The label is updated first, so it changes even
                // if the request then fails.
                loadReplaysByDate(date.getId());
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case (android.R.id.home):
                // The toolbar's up arrow closes this screen.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
