/*
 * Shows the replay entries of one TV-show category in a list, fetched by a POST to a URL passed in
 * the launching intent. onCreate reads the category and URL, binds the views, starts a load and
 * attaches the listeners. Every load goes through loadData: the first open, a pull-to-refresh and
 * a tap on the error text. The response passes from the background task into parseResponse, which
 * fills the shared replays list, and then showReplays or showEmptyState decides what is visible.
 * The item click handler reads the same replays list by position to pick a player screen.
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
import com.ralbevan.vn.adapter.TvShowAdapter;
import com.ralbevan.vn.activity.BaseActivity;
import com.ralbevan.vn.activity.PlayerEntertainmentActivity;
import com.ralbevan.vn.activity.PlayerEntertainmentDefaultActivity;
import com.ralbevan.vn.activity.YoutubePlayerActivity;
import com.ralbevan.vn.application.AppController;
import com.ralbevan.vn.model.Replay;
import com.ralbevan.vn.model.ReplayCategory;
import com.ralbevan.vn.service.ApiResponse;
import com.ralbevan.vn.service.ForegroundAsyncTask;
import com.ralbevan.vn.service.HttpClient;
import com.ralbevan.vn.service.RequestParam;
import com.ralbevan.vn.util.AppUtils;
import com.ralbevan.vn.util.JsonDataParser;
import com.nhaarman.listviewanimations.appearance.AnimationAdapter;
import com.nhaarman.listviewanimations.appearance.simple.AlphaInAnimationAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TVShowListActivity extends BaseActivity {

    private TextView errorText;
    private ProgressBar progressBar;
    private SwipeRefreshLayout refreshLayout;
    private ListView listView;

    /**
     * parseResponse replaces this list as a whole and then calls showReplays at once. The click
     * handler indexes it by list position, so it must stay the list the current adapter was built
     * from.
     */
    private ArrayList<Replay> replays  = new ArrayList<Replay>();

    private TvShowAdapter adapter;
    private ReplayCategory category;
    /**
     * Holds the endpoint exactly as it arrives in the intent. It goes through
     * AppController.encodeUrl only right before each request.
     */
    private String listUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);

        Bundle bundle = getIntent().getExtras();
        category = bundle.getParcelable("tvshow_category_key");
        listUrl = bundle.getString("url_list");

        // Both extras are required. The category supplies the title and the id sent in the
        // request, and listUrl supplies the endpoint, so without either the screen closes at once.
        if(category == null || listUrl == null) {
            finish();
            return;
        }

        // initViews must run before showLoadingState, because the load touches progressBar,
        // errorText and refreshLayout. The listeners are attached only after the first load has
        // started.
        loadBanners();
        initViews();
        showLoadingState();
        setupListeners();
    }

    private void initViews() {
        // Setup ActionBar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(category.getTitle());

        errorText = (TextView) findViewById(R.id.text_not_connect);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);

        // Get ListView object from xml
        listView = (ListView) findViewById(R.id.list_content);

        // sdkVersion and Build.VERSION.SDK_INT hold the same value, so fast scroll is off on API
        // levels 11 through 13 and on for every other level.
        int sdkVersion = AppController.getInstance().getSdkVersion();
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB || sdkVersion == Build.VERSION_CODES.HONEYCOMB_MR1
                || sdkVersion == Build.VERSION_CODES.HONEYCOMB_MR2) {
            listView.setFastScrollEnabled(false);
        } else {
            listView.setFastScrollEnabled(true);
        }

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.layoutRefresh);
        // These three colors cycle in the pull-to-refresh spinner.
        refreshLayout.setColorSchemeResources(R.color.red2, R.color.bg_color_actionbar, R.color.color_green_light);
    }

    /**
     * Shows the progress bar and hides any earlier error before the first fetch. loadData hides
     * the bar again only once a result arrives.
     */
    private void showLoadingState() {
        progressBar.setVisibility(View.VISIBLE);
        errorText.setVisibility(View.GONE);
        loadData();
    }

    /**
     * Stops with a dialog when offline; otherwise it turns the refresh spinner on and runs the
     * request task.
     */
    @SuppressLint("NewApi")
    private void loadData() {
        // isNetworkAvailable also reports false when a proxy is set, so a proxied connection ends
        // here too, with the spinner stopped and a dialog shown.
        if (!AppController.getInstance().isNetworkAvailable()) {
            refreshLayout.setRefreshing(false);
            showMessageDialog(getString(R.string.txt_check_error_network), true);
            return;
        }
        refreshLayout.setRefreshing(true);
        // The task's background step builds and sends the request, and its result step updates the
        // views.
        ForegroundAsyncTask<Void, ApiResponse> task = new ForegroundAsyncTask<Void,
                ApiResponse>(false, this) {

            @Override
            protected ApiResponse runInBackground(Void... voids) throws Exception {
                List<RequestParam> params = new ArrayList<RequestParam>();
                // The server receives the app's package name and the numeric category id as POST
                // parameters.
                params.add(new RequestParam("package_name", TVShowListActivity.this.getPackageName()));
                params.add(new RequestParam("category_id", String.valueOf(category.getId())));
                // The stored value is turned into the full URL by AppController.encodeUrl on every
                // request.
                String url = AppController.getInstance().encodeUrl(listUrl);
                return new HttpClient().request(url, "POST", params);
            }

            @Override
            protected void onResult(ApiResponse response) {
                refreshLayout.setRefreshing(false);
                progressBar.setVisibility(View.GONE);
                // An ApiResponse code other than 100 is treated as a failure. The list is hidden
                // and the error text, which retries on tap, is shown.
                if(response.getCode() != 100) {
                    errorText.setText(R.string.txt_not_connect_tryagain);
                    errorText.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                } else {
                    String responseString = response.getData();
                    // A null or blank body counts as no data rather than as a failure.
                    if (responseString == null || responseString.trim().isEmpty()) {
                        showEmptyState();
                    } else {
                        parseResponse(responseString);
                    }
                }
            }
        };

        // From API 11, execute() runs tasks one at a time on a shared serial executor, so the
        // thread pool keeps this fetch from waiting behind other tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    /**
     * The JSON envelope must carry "code" equal to 1, for example {"code":1,"data":...}; any other
     * code shows the server's "message" field in a dialog. Parsing errors are logged and show the
     * empty state, whose text retries on tap.
     */
    private void parseResponse(String responseString) {
        try {
            JSONObject jsonObject = new JSONObject(responseString);
            int code = JsonDataParser.getInt(jsonObject, "code");
            if (code != 1) {
                showMessageDialog(JsonDataParser.getString(jsonObject, "message"),
                        true);
            } else {
                // The "data" field is read as a string and then parsed into the replay list.
                replays = JsonDataParser.parseReplays(JsonDataParser.getString(jsonObject,
                    "data"));
                showReplays();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            showEmptyState();
        } catch (Exception e) {
            e.printStackTrace();
            showEmptyState();
        }
    }

    private void showReplays() {
        // A null or empty parse result shows the empty-data message instead of the list.
        if(replays == null || replays.size() == 0) {
            showEmptyState();
        } else {
            errorText.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);

            // A new adapter is built on every successful load, so a refresh replaces the list
            // contents rather than adding to them.
            adapter = new TvShowAdapter(TVShowListActivity.this, replays);

            AnimationAdapter animAdapter = new AlphaInAnimationAdapter(adapter);
            // The fade-in wrapper is given the ListView it animates before it is set as that
            // list's adapter.
            animAdapter.setAbsListView(listView);
            listView.setAdapter(animAdapter);
        }
    }

    private void showEmptyState() {
        errorText.setText(getString(R.string.txt_empty_data));
        errorText.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
    }

    private void setupListeners() {
        // Tapping the error or empty-data message runs the load again.
        errorText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadData();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View itemView,
                int position, final long id) {
                // Skips a click whose position lies past the current list, for example position 5
                // when replays holds 5 items.
                if (replays == null || replays.size() <= position)
                    return;

                Replay replay = replays.get(position);
                // An item without a link only shows a short "updating" toast.
                if (replay.getLink() == null || replay.getLink().trim().isEmpty()) {
                    Toast.makeText(TVShowListActivity.this,
                            getResources().getString(R.string.txt_updating_data),
                            Toast.LENGTH_SHORT).show();
                } else {
                    String url = AppUtils.cleanText(replay.getLink()).trim();
                    Bundle bundle = new Bundle();
                    // The "ytb=" test uses the cleaned, trimmed link, but the raw link is what
                    // goes to the YouTube player, and no title is sent on that path.
                    if(url.indexOf("ytb=") == 0) {
                        bundle.putString("video_link", replay.getLink());
                        openScreen(YoutubePlayerActivity.class, bundle);
                        return;
                    }
                    bundle.putString("video_link", replay.getLink());
                    bundle.putString("video_title", replay.getTitle());

                    // Every other link opens one of two player screens, chosen by the stored
                    // subscription flag; both receive the raw link and the title.
                    if (AppController.getInstance().getPreferences().isSubscribed()) {
                        openScreen(PlayerEntertainmentDefaultActivity.class, bundle);
                    } else {
                        openScreen(PlayerEntertainmentActivity.class, bundle);
                    }
                }
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
                // Pull-to-refresh is on only while the list sits at its very top. With first
                // visible position 0 but the first child's top at -5 pixels it stays off, so a
                // downward drag scrolls the list instead. With no child views it is also off.
                boolean enable = false;
                if (listView != null && listView.getChildCount() > 0) {
                    // check if the first item of the list is visible
                    boolean firstItemVisible = listView.getFirstVisiblePosition() == 0;
                    // check if the top of the first item is visible
                    boolean topOfFirstItemVisible =
                            listView.getChildAt(0).getTop() == 0;
                    // enabling or disabling the refresh layout
                    enable = firstItemVisible && topOfFirstItemVisible;
                }
                refreshLayout.setEnabled(enable);
            }
        });
        // A pull gesture reruns loadData, which checks connectivity itself and sets the spinner.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            // The action bar's home button closes the screen, and super is still called for every
            // item.
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
