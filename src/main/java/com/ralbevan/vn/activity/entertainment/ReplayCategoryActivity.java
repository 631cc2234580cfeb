/*
 * Loads the list of replay categories in one request and shows it. Tapping a category opens
 * ReplayListActivity with that category. loadCategories posts only the package name. onResult
 * filters out failed or blank responses and hands the JSON to parseCategories, which replaces
 * categories and rebuilds the adapter. There is no paging: swipe-to-refresh and tapping the notice
 * text both reload the whole list.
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
import com.nhaarman.listviewanimations.appearance.AnimationAdapter;
import com.nhaarman.listviewanimations.appearance.simple.AlphaInAnimationAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ReplayCategoryActivity extends BaseActivity
{
	private TextView	notConnectText;

	private ListView	listView;

	private ProgressBar	progressBar;

	/**
	 * Replaced wholesale by parseCategories on each successful load. The click listener indexes
	 * into it.
	 */
	private ArrayList<ReplayCategory> categories = new ArrayList<ReplayCategory>();

	private ReplayCategoryAdapter adapter;

	private SwipeRefreshLayout	refreshLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// No network check happens before the views are bound. loadCategories checks on every
		// call, so the listeners are always set up.
		setContentView(R.layout.activity_news);

		//Khoi tao layout banner
		loadBanners();

		// Show toolbar and add navigation back button
		initViews();

		//Show loading tab
		showLoadingState();

		//Xu ly cac tac vu voi control
		setupListeners();
	}

	private void initViews()
	{
		// Kich hoat toolbar va navigation button
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		
		// load bien control
		notConnectText = (TextView) findViewById(R.id.text_not_connect);
		progressBar = (ProgressBar) findViewById(R.id.progressbar);

		listView = (ListView) findViewById(R.id.list_content);
		int sdkVersion = AppController.getInstance().getSdkVersion();
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB || sdkVersion == Build.VERSION_CODES.HONEYCOMB_MR1
				|| sdkVersion == Build.VERSION_CODES.HONEYCOMB_MR2)
			listView.setFastScrollEnabled(false);
		else
			listView.setFastScrollEnabled(true);

		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.layoutRefresh);
		refreshLayout.setColorSchemeResources(R.color.red2,
				R.color.bg_color_actionbar, R.color.color_green_light);
	}

	/**
	 * Loading before show data
	 */
	private void showLoadingState()
	{
		progressBar.setVisibility(View.VISIBLE);
		notConnectText.setVisibility(View.GONE);

		// Bat dau load du lieu
		loadCategories();
	}

	/**
	 * Show categories
	 */
	private void showCategories()
	{
		// A null or empty parse result goes to the empty-state text.
		if (categories == null || categories.size() == 0)
		{
			showEmptyState();
			return;
		}

		notConnectText.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);

		// A new adapter is created on each successful load, so a refresh rebuilds the list view
		// from scratch.
		adapter = new ReplayCategoryAdapter(ReplayCategoryActivity.this, categories);
		AnimationAdapter animAdapter = new AlphaInAnimationAdapter(adapter);
		animAdapter.setAbsListView(listView);
		listView.setAdapter(animAdapter);
	}


	/**
	 * Show empty state
	 */
	private void showEmptyState()
	{
		// Unlike showCategories, this replaces whatever was shown without checking categories, so
		// a blank response after a refresh hides an existing list.
		notConnectText.setText(getString(R.string.txt_empty_data));
		notConnectText.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
	}

	/**
	 * setup listener
	 */
	private void setupListeners()
	{
		// Xu ly khi bam vao nut not connect
		notConnectText.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// The notice text doubles as a retry button after an error or an empty result.
				loadCategories();
			}
		});

		// Xu ly click vao moi item
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				// Ignores positions past the end of categories, so get cannot throw.
				if (categories == null || categories.size() <= position) return;
				ReplayCategory category = categories.get(position);
				Bundle bundle = new Bundle();
				// The chosen category is passed as a parcelable under this key for
				// ReplayListActivity to read.
				bundle.putParcelable("replay_category_key", category);
				openScreen(ReplayListActivity.class, bundle);
			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
								 int visibleItemCount, int totalItemCount) {
				// Check is list item to very top to display refresh layout
				boolean enable = false;
				// Swipe-to-refresh is enabled only when the first item is fully at the top.
				// Otherwise a downward swipe mid-list would reload.
				if (listView != null && listView.getChildCount() > 0) {
					// check if the first item of the list is visible
					boolean firstItemVisible = listView.getFirstVisiblePosition() == 0;
					// check if the top of the first item is visible
					boolean topOfFirstItemVisible = listView.getChildAt(0).getTop() == 0;
					// enabling or disabling the refresh layout
					enable = firstItemVisible && topOfFirstItemVisible;
				}
				refreshLayout.setEnabled(enable);
			}

		});

		// Xu ly when pull to refresh data
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{

			@Override
			public void onRefresh()
			{
				loadCategories();
			}
		});
	}


	/**
	 * Load danh sach the loai
	 */
	@SuppressLint("NewApi")
	private void loadCategories()
	{
		if (AppController.getInstance().isNetworkAvailable() == false)
		{
			// When offline, the spinner is stopped and a dialog is shown. No request is sent.
			refreshLayout.setRefreshing(false);
			showMessageDialog(getString(R.string.txt_check_error_network),true);
			return;
		}
		refreshLayout.setRefreshing(true);

		ForegroundAsyncTask<Void, ApiResponse> task = new ForegroundAsyncTask<Void, ApiResponse>(
				false, ReplayCategoryActivity.this)
		{
			@Override
			protected ApiResponse runInBackground(Void... params) throws Exception
			{
				//set parameters for request
				List<RequestParam> parameters = new ArrayList<RequestParam>();
				parameters.add(new RequestParam("package_name", getPackageName()));
				String urlLink = AppController.getInstance().encodeUrl("yVGcsFWeDFGdld2bylHTpNHd");
				HttpClient httpRequest = new HttpClient();
				return httpRequest.request(urlLink, "POST", parameters);
			}


			@Override
			protected void onResult(ApiResponse result)
			{
				refreshLayout.setRefreshing(false);
				progressBar.setVisibility(View.GONE);
				// Any code other than 100 replaces the list with the retry text, even if
				// categories were already shown.
				if (result.getCode() != 100)
				{
					notConnectText.setText(R.string.txt_not_connect_tryagain);
					notConnectText.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
					return;
				}

				String data = result.getData();
				// A blank body counts as no categories rather than as an error.
				if (data == null || data.trim().isEmpty())
				{
					showEmptyState();
					return;
				}
				parseCategories(data);
			}

		};

		// On Honeycomb and later, the task runs on the shared thread pool instead of the default
		// serial executor.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			task.execute();
	}


	/**
	 * Parse ReplayCategories vao mang categories
	 * @param result chuoi json
	 */
	private void parseCategories(String result)
	{
		try
		{
			JSONObject jsonObject = new JSONObject(result);
			int code = JsonDataParser.getInt(jsonObject, "code");
			if (code == 1)
			{
				// The "data" field is read as a string, trimmed when non-null, and given to the
				// category parser.
				String categoryString = JsonDataParser.getString(jsonObject, "data");
				categoryString = categoryString == null ? categoryString : categoryString.trim();

				categories = JsonDataParser.parseReplayCategories(categoryString);
				showCategories();
			}
			else
			{
				String message = JsonDataParser.getString(jsonObject, "message");
				// The server's own message is shown when the JSON code is not 1. The current list
				// stays unchanged.
				showMessageDialog(message,true);
			}
		}
		catch (JSONException e)
		{
			// Malformed JSON is logged and shown as the empty state, whose text retries on tap.
			e.printStackTrace();
			showEmptyState();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			showEmptyState();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// The toolbar navigation button finishes the screen, and the item is then passed on to
			// the base class.
			case android.R.id.home:
				finish();
				break;

			default:
				break;
		}

		return super.onOptionsItemSelected(item);
	}
}
