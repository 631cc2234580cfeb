/*
 * Shows the list of live events fetched from the server and opens a player for a tapped item. A
 * fetch starts from loadIfNeeded (first time only), pull-to-refresh, a tap on the empty-state
 * text, retryLoad or the update dialog; fetchLiveData posts the package name in a
 * ForegroundAsyncTask and passes the result to handleResponse. handleResponse parses the body into
 * liveItems and calls updateList, which switches between the empty text and the list and sets a
 * new adapter. The idle flag keeps a second request from starting while one is running.
 */
package com.ralbevan.vn.fragment;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralbevan.vn.R;
import com.ralbevan.vn.activity.BaseActivity;
import com.ralbevan.vn.activity.LivePlayerActivity;
import com.ralbevan.vn.activity.MainActivity;
import com.ralbevan.vn.activity.YoutubePlayerActivity;
import com.ralbevan.vn.adapter.LiveAdapter;
import com.ralbevan.vn.application.AppController;
import com.ralbevan.vn.callback.DialogButtonListener;
import com.ralbevan.vn.model.ItemLive;
import com.ralbevan.vn.service.ApiResponse;
import com.ralbevan.vn.service.ForegroundAsyncTask;
import com.ralbevan.vn.service.HttpClient;
import com.ralbevan.vn.service.RequestParam;
import com.ralbevan.vn.util.AppUtils;
import com.ralbevan.vn.util.DialogUtils;
import com.ralbevan.vn.util.JsonDataParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveFragment extends BaseFragment {

    private View rootView;
    private ListView listView;
    private ProgressBar progressBar;
    private TextView noEventText;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Null until a response is parsed; updateEmptyState swaps a null list for an empty one before
     * the adapter sees it.
     */
    private ArrayList<ItemLive> liveItems;
    private LiveAdapter adapter;
    /**
     * Acts as a guard: true means no request is running. It is cleared when a request starts and
     * set again in handleResponse.
     */
    private boolean idle = true;
    /**
     * Set before the fetch, so later loadIfNeeded calls never fetch again, even if that first
     * fetch was skipped for lack of network or a running request.
     */
    private boolean loaded;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container no view is built, and the view fields stay null.
        if (container == null) {
            return null;
        }
        rootView = inflater.inflate(R.layout.fragment_live_new, container, false);
        initViews();
        setupListeners();
        return rootView;
    }

    public void loadIfNeeded() {
        if (!loaded) {
            loaded = true;
            fetchLiveData();
        }
    }

    private void initViews() {
        listView = (ListView) rootView.findViewById(R.id.listview_content);
        noEventText = (TextView) rootView.findViewById(R.id.text_no_event);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressbar);
        int apiLevel = AppController.getInstance().getSdkVersion();
        // Fast scroll is turned off only on API levels 11 to 13.
        if (apiLevel == 11 || apiLevel == 12 || apiLevel == 13) {
            listView.setFastScrollEnabled(false);
        } else
            listView.setFastScrollEnabled(true);

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.layoutRefresh);
        refreshLayout.setColorSchemeResources(R.color.red2, R.color.bg_color_actionbar, R.color.color_green_light);

    }

    /**
     * A new adapter is built on each call over the current liveItems; updateEmptyState runs first
     * so that list is never null.
     */
    public void updateList() {
        updateEmptyState();
        adapter = new LiveAdapter(getActivity(), liveItems);
        listView.setAdapter(adapter);
    }

    private void updateEmptyState() {
        // For example, a null or zero-size list shows the empty text and hides the list; one item
        // or more does the reverse.
        if (liveItems == null || liveItems.size() == 0) {
            liveItems = new ArrayList<>();
            noEventText.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            noEventText.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    private void setupListeners() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                ((BaseActivity) getActivity()).setSoftInputAdjustPan(getActivity());
                if (liveItems != null && pos < liveItems.size() && pos >= 0) {
                    ItemLive item = liveItems.get(pos);
                    if (item == null) {
                        showUpdateDialog();
                        return;
                    }

                    // A null item or a link that cleans to null or blank shows the update dialog,
                    // whose positive button fetches again.
                    String linkPlay = AppUtils.cleanText(item.getLink());

                    if (linkPlay == null || linkPlay.trim().isEmpty()) {
                        showUpdateDialog();
                        return;
                    }
                    Bundle bundle = new Bundle();
                    // Only links that start with "ytb=" go to the YouTube player, which gets the
                    // raw link rather than the cleaned one; all others pass the whole item to the
                    // live player with category_type 1.
                    if (linkPlay.indexOf("ytb=") == 0) {
                        bundle.putString("video_link", item.getLink());
                        ((BaseActivity) getActivity()).openScreen(YoutubePlayerActivity.class, bundle);
                    } else {
                        bundle.putParcelable("live", item);
                        bundle.putInt("category_type", 1);
                        ((BaseActivity) getActivity()).openScreen(LivePlayerActivity.class, bundle);
                    }
                }
            }
        });
        noEventText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a network the tap does nothing, and the empty text stays.
                if (AppController.getInstance().isNetworkAvailable()) {
                    progressBar.setVisibility(View.VISIBLE);
                    noEventText.setVisibility(View.GONE);
                    fetchLiveData();
                }
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pull-to-refresh is allowed only at the very top: first visible position 0 with
                // its top at 0 enables it, while a list scrolled by a single pixel or an empty
                // list (no children) disables it, so a downward drag scrolls the list instead.
                boolean enabled = false;
                if (listView != null && listView.getChildCount() > 0) {
                    // check if the first item of the list is visible
                    boolean firstItemVisible = listView.getFirstVisiblePosition() == 0;
                    // check if the top of the first item is visible
                    boolean topOfFirstItemVisible = listView.getChildAt(0).getTop() == 0;
                    // enabling or disabling the refresh layout
                    enabled = firstItemVisible && topOfFirstItemVisible;
                }
                refreshLayout.setEnabled(enabled);
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchLiveData();
            }
        });
    }

    protected void showUpdateDialog() {
        DialogUtils.showAlertDialog(getActivity(), getString(R.string.notification), getString(R.string.update_later), getString(R.string.re_update),
                getString(R.string.txt_updating_data_tab_live), false, true, new DialogButtonListener() {
                    @Override
                    public void onPositive() {
                        retryLoad();
                    }

                    @Override
                    public void onNegative() {

                    }
                });
    }

    public void retryLoad() {
        fetchLiveData();
    }

    private void fetchLiveData() {
        // The auto-refresh preference is cleared on every call, even when the guard below returns.
        AppController.getInstance().getPreferences().setAutoRefreshLive(false);

        if (!idle)
            return;
        // Without a network idle stays true and no request starts, so the next call can try again.
        if (!AppController.getInstance().isNetworkAvailable()) {
            ((MainActivity) getActivity()).showInfoDialog(getString(R.string.notification), getString(R.string.txt_check_error_network));
            progressBar.setVisibility(View.GONE);
            refreshLayout.setRefreshing(false);
        } else {
            // idle stays false until handleResponse runs, so refreshes and taps in between are
            // ignored.
            refreshLayout.setRefreshing(true);
            idle = false;
            ForegroundAsyncTask<Void, ApiResponse> request = new ForegroundAsyncTask<Void, ApiResponse>(false, getActivity()) {
                @Override
                protected ApiResponse runInBackground(Void... voids) throws Exception {
                    List<RequestParam> params = new ArrayList<>();
                    params.add(new RequestParam("package_name", getActivity().getPackageName()));
                    // The endpoint comes from AppController.encodeUrl; the request is a POST with
                    // one package_name parameter.
                    String apiUrl = AppController.getInstance().encodeUrl("==AbpZXZ");
                    HttpClient requester = new HttpClient();
                    return requester.request(apiUrl, "POST", params);
                }

                @Override
                protected void onResult(ApiResponse res) {
                    handleResponse(res);
                }
            };
            // On API 11 and up, executeOnExecutor with the thread pool runs this task alongside
            // other AsyncTasks instead of queuing it behind them; older versions use plain
            // execute.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                request.execute();
            }
        }
    }

    private void handleResponse(ApiResponse resp) {
        // The guard, spinner and refresh indicator are reset before the code is checked, so no
        // outcome leaves a fetch blocked.
        idle = true;
        progressBar.setVisibility(View.GONE);
        refreshLayout.setRefreshing(false);
        // Only code 100 changes the list; any other code just hides the spinners and keeps the
        // items already shown.
        if (resp.getCode() == 100) {
            String body = resp.getData();
            // An empty body clears both this list and the copy held by AppController, and shows
            // the empty text.
            if (body == null || body.trim().isEmpty()) {
                if (liveItems != null)
                    liveItems.clear();
                AppController.getInstance().setLiveItems(null);
                updateList();
                return;
            } else {
                JSONObject json = null;
                try {
                    json = new JSONObject(body);
                    int code = JsonDataParser.getInt(json, "code");
                    // Only a JSON code of 1 replaces the list. Any other code clears
                    // AppController's copy, but liveItems keeps its old contents, so updateList
                    // shows the previous items again.
                    if (code == 1) {
                        // parseLiveMatches also stores the list in AppController.
                        liveItems = JsonDataParser.parseLiveMatches(json);
                        updateList();
                    } else {
                        AppController.getInstance().setLiveItems(null);
                        updateList();
                    }
                } catch (JSONException e) {
                    // On malformed JSON the list is left as it was and the user sees a data-empty
                    // dialog.
                    e.printStackTrace();
                    ((BaseActivity) getActivity()).showInfoDialog(null, getString(R.string.msg_data_empty));
                }
            }
        }
    }
}
