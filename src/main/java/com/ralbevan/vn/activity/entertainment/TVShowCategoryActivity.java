/*
 * Lists categories fetched from a server endpoint whose key comes from the launching intent, and
 * hands a tapped category, together with a second endpoint key, to a list screen. onCreate needs
 * extras with both keys and closes otherwise; a boolean extra chooses FootballVideoListActivity or
 * TVShowListActivity as the target. The fetch runs on a background task and stores the parsed
 * categories in a shared field that the adapter and the click handlers read. Pull-to-refresh and
 * tapping the error text both repeat the fetch, and a long press shows a category's name and url
 * in an info dialog.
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

import com.ralbevan.vn.R;
import com.ralbevan.vn.adapter.ReplayCategoryAdapter;
import com.ralbevan.vn.activity.BaseActivity;
import com.ralbevan.vn.application.AppController;
import com.ralbevan.vn.model.ReplayCategory;
import com.ralbevan.vn.service.ApiResponse;
import com.ralbevan.vn.service.ForegroundAsyncTask;
import com.ralbevan.vn.service.HttpClient;
import com.ralbevan.vn.service.RequestParam;
import com.ralbevan.vn.util.JsonDataParser;
import com.nhaarman.listviewanimations.appearance.simple.AlphaInAnimationAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TVShowCategoryActivity extends BaseActivity {

    private TextView textNotConnect;
    private ProgressBar progressBar;
    private ListView listContent;
    private SwipeRefreshLayout refreshLayout;
    private ReplayCategoryAdapter adapter;
    
    /**
     * A new requester is assigned here on each fetch, from the background thread.
     */
    private HttpClient apiClient;
    /**
     * Starts empty, so the handlers see size 0 before the first load. The handlers and
     * showCategories also check for null after a parse.
     */
    private ArrayList<ReplayCategory> categories = new ArrayList<ReplayCategory>();
    
    /**
     * categoryUrl is the key for this screen's fetch. listUrl is never used here and is only
     * forwarded to the next screen.
     */
    private String categoryUrl, listUrl = "";
    /**
     * Read from the extras; it picks which list screen a tapped category opens.
     */
    private boolean footballVideoType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses the activity_news layout, so that layout must provide every view id looked up in
        // initViews.
        setContentView(R.layout.activity_news);

        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            finish();
        } else {
        	categoryUrl = bundle.getString("url_category");
        	listUrl = bundle.getString("url_list");
        	footballVideoType = bundle.getBoolean("football_video_type");
        	final String screenTitle = bundle.getString("screen_title");
        	// The title from the extras is set before the endpoint keys are checked.
        	getSupportActionBar().setTitle(""+screenTitle);
        	
        	// Both keys must be present. If either one is missing, the screen closes without
        	// sending any request.
        	if(categoryUrl != null && listUrl != null){
	            loadBanners();
	            initViews();
	            startLoading();
	            bindListeners();
        	}else
        		finish();
        }
    }

    private void initViews() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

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
     * Only the first load shows the progress bar; refreshes and retries call loadCategories
     * directly.
     */
    private void startLoading() {
        progressBar.setVisibility(View.VISIBLE);
        textNotConnect.setVisibility(View.GONE);

        loadCategories();
    }

    @SuppressLint("NewApi")
    private void loadCategories() {
        // When offline, the spinner is stopped and a dialog is shown instead of sending a request.
        if (!AppController.getInstance().isNetworkAvailable()) {
            refreshLayout.setRefreshing(false);
            showMessageDialog(getString(R.string.txt_check_error_network), true);
        } else {
            refreshLayout.setRefreshing(true);
            ForegroundAsyncTask<Void, ApiResponse> request = new ForegroundAsyncTask<Void, ApiResponse>(false, this) {
                @Override
                protected ApiResponse runInBackground(Void... params) throws Exception {
                    List<RequestParam> requestParams = new ArrayList<RequestParam>();
                    requestParams.add(new RequestParam("package_name", getPackageName()));

                    // The key from the intent goes through AppController.encodeUrl to produce the
                    // request address.
                    String url = AppController.getInstance().encodeUrl(categoryUrl);
                    apiClient = new HttpClient();
                    return apiClient.request(url, "POST", requestParams);
                }

                @Override
                protected void onResult(ApiResponse result) {
                    refreshLayout.setRefreshing(false);
                    progressBar.setVisibility(View.GONE);

                    // Only status 100 counts as success. Anything else shows the tappable retry
                    // text and hides the list.
                    if (result.getCode() != 100) {
                        textNotConnect.setText(R.string.txt_not_connect_tryagain);
                        textNotConnect.setVisibility(View.VISIBLE);

                        listContent.setVisibility(View.GONE);
                    } else {
                        String data = result.getData();
                        if (data != null && !data.trim().isEmpty()) {
                            parseResponse(data);
                        } else {
                            showEmptyState();
                        }
                    }
                }
            };
            // The thread pool executor lets this request run alongside other tasks instead of
            // queuing on the serial default used since Honeycomb.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                request.execute();
            }
        }
    }

    /**
     * A "code" of 1 means success; any other code shows the server's "message". On success the
     * trimmed "data" string is parsed into categories, and showCategories handles an empty result.
     * Exceptions are printed and a malformed body shows the empty state, whose text retries on tap.
     */
    private void parseResponse(String result) {
        try {
            JSONObject response = new JSONObject(result);
            int code = JsonDataParser.getInt(response, "code");
            if (code != 1) {
                String message = JsonDataParser.getString(response, "message");
                showMessageDialog(message, true);
            } else {
                String data = JsonDataParser.getString(response, "data").trim();
                categories = JsonDataParser.parseReplayCategories(data);
                showCategories();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            showEmptyState();
        } catch (Exception e) {
            e.printStackTrace();
            showEmptyState();
        }
    }

    private void showCategories() {
        if (categories == null || categories.size() == 0) {
            showEmptyState();
        } else {
            textNotConnect.setVisibility(View.GONE);
            listContent.setVisibility(View.VISIBLE);

            // The adapter is rebuilt on every load, so the fade-in animation plays again after
            // each refresh.
            adapter = new ReplayCategoryAdapter(this, categories);
            AlphaInAnimationAdapter animationAdapter = new AlphaInAnimationAdapter(adapter);
            animationAdapter.setAbsListView(listContent);
            listContent.setAdapter(animationAdapter);
        }
    }

    private void showEmptyState() {
        textNotConnect.setText(getString(R.string.txt_empty_data));
        textNotConnect.setVisibility(View.VISIBLE);
        listContent.setVisibility(View.GONE);
    }

    private void bindListeners() {
        textNotConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadCategories();
            }
        });

        listContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	if (categories != null && categories.size() > position) {
                    ReplayCategory category = categories.get(position);

                   	Bundle bundle = new Bundle();
                  	// The list endpoint key is forwarded with the category, which is stored under
                  	// "tvshow_category_key" for the target screen.
                  	bundle.putString("url_list", listUrl);
                  	bundle.putParcelable("tvshow_category_key", category);
                  	if(footballVideoType)
                  		openScreen(FootballVideoListActivity.class, bundle);
                  	else
                  		openScreen(TVShowListActivity.class, bundle);
                }
            }
        });
        // Returning true consumes the long press, so the normal click handler does not also open
        // the list screen. This happens even when no dialog is shown.
        listContent.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (categories != null && categories.size() > position) {
		            ReplayCategory category = categories.get(position);
		            // The dialog appears only when the category has a non-blank url.
		            if(category.getUrl() != null && !category.getUrl().trim().isEmpty())
						showInfoDialog(category.getTitle(), category.getUrl());
				}
				return true;
			}
		});

        listContent.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pull-to-refresh is enabled only when row 0 is visible and its top edge sits
                // exactly at 0, so swipes elsewhere scroll the list.
                boolean enable = false;
                if (listContent != null && listContent.getChildCount() > 0) {
                    boolean firstItemVisible = listContent.getFirstVisiblePosition() == 0;
                    boolean topOfFirstItemVisible = listContent.getChildAt(0).getTop() == 0;
                    enable = firstItemVisible && topOfFirstItemVisible;
                }

                refreshLayout.setEnabled(enable);
            }
        });

        // A refresh refetches the whole category list and rebuilds the adapter.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadCategories();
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
