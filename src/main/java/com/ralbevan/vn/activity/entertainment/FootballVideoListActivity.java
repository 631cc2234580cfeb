/*
 * Shows a paged list of football videos for the category passed in the launching intent. onCreate
 * checks the network, reads that category, binds the views and starts the first load. loadFilms
 * posts the package name, a start offset and the category id from a ForegroundAsyncTask. On the
 * result, the first page replaces the list and builds a new adapter, while later pages are
 * appended and the adapter is notified. The scroll listener handles two jobs: it turns
 * swipe-to-refresh on or off, and it starts load-more by setting loadOffset to the current list
 * size. loadOffset and isLoading are shared between that listener and the task.
 */
package com.ralbevan.vn.activity.entertainment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralbevan.vn.R;
import com.ralbevan.vn.adapter.FilmChannelStyleListAdapter;
import com.ralbevan.vn.activity.BaseActivity;
import com.ralbevan.vn.activity.PlayerEntertainmentActivity;
import com.ralbevan.vn.activity.PlayerEntertainmentDefaultActivity;
import com.ralbevan.vn.activity.YoutubePlayerActivity;
import com.ralbevan.vn.application.AppController;
import com.ralbevan.vn.model.Film;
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

public class FootballVideoListActivity extends BaseActivity
{
	private TextView	notConnectText;

	private ListView	listView;

	private ProgressBar	progressBar;

	/**
	 * Set from the intent extras in onCreate and used for the toolbar title and the category_id
	 * request parameter, so it must be non-null before initViews or loadFilms run.
	 */
	private ReplayCategory category;

	private	LinearLayout loadMoreLayout;

	private ArrayList<Film> films = new ArrayList<Film>();

	private FilmChannelStyleListAdapter	adapter;

	private SwipeRefreshLayout	refreshLayout;

	/**
	 * Sent as the "start" parameter. A value of 0 makes onResult replace the list; any other value
	 * makes it append. The scroll listener sets it to films.size(); refresh and retry set it to 0.
	 */
	private int	loadOffset = 0;

	/**
	 * True from the start of a request until its onResult runs. While true, the scroll listener
	 * will not start another page.
	 */
	private boolean isLoading = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news);
		//Kiem tra xem co ket noi internet la co the choi dc
		if (AppController.getInstance().isNetworkAvailable() == false)
		{
			// Returning here skips initViews and setupListeners, so the screen has no bound views
			// or listeners and nothing is ever loaded.
			showMessageDialog(getString(R.string.txt_check_error_network), true);
			return;
		}

		//Khoi tao layout banner
		loadBanners();
		Bundle bundle = getIntent().getExtras();
		category = bundle.getParcelable("tvshow_category_key");
		if (category == null)
		{
			// Every later step dereferences category, so the screen closes when the extra is
			// missing.
			finish();
			return;
		}

		//Load cac bien control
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
		// update title for toolbar
		getSupportActionBar().setTitle(category.getTitle());
		
		// load bien control
		notConnectText = (TextView) findViewById(R.id.text_not_connect);
		progressBar = (ProgressBar) findViewById(R.id.progressbar);
		loadMoreLayout = (LinearLayout) findViewById(R.id.loadMore);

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
		loadFilms();
	}

	/**
	 * Show films
	 */
	private void showFilms()
	{
		// A null or empty list goes to the empty-state text instead of building an adapter.
		if (films == null || films.size() == 0)
		{
			showEmptyState();
			return;
		}

		notConnectText.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);

		// Built only when a first page arrives. Later pages reuse this adapter through
		// notifyDataSetChanged in onResult instead of replacing it.
		adapter = new FilmChannelStyleListAdapter(FootballVideoListActivity.this, films);
		AnimationAdapter animAdapter = new AlphaInAnimationAdapter(adapter);
		animAdapter.setAbsListView(listView);
		listView.setAdapter(animAdapter);
	}


	/**
	 * Show empty state
	 */
	private void showEmptyState()
	{
		if (films == null || films.size() <= 0)
		{
			notConnectText.setText(getString(R.string.txt_empty_data));
			notConnectText.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		}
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
				// Retries from the first page, which replaces the list.
				loadOffset = 0;
				loadFilms();
			}
		});

		// Xu ly click vao moi item
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				// Ignores positions past the end of films, so the lookup below cannot go out of
				// range.
				if (films == null || films.size() <= position) return;
				Film film = films.get(position);
				if(film.getLink() != null && !film.getLink().trim().isEmpty())
				{
					String filmUrl = AppUtils.cleanText(film.getLink()).trim();
					Bundle bundle = new Bundle();
					// The check runs on the cleaned, trimmed link, but the raw link is what gets
					// passed on. For example, "ytb=xyz" opens YoutubePlayerActivity, and any other
					// non-blank link opens one of the two player screens.
					if (filmUrl.indexOf("ytb=") == 0)
					{
						bundle.putString("video_link", film.getLink());
						openScreen(YoutubePlayerActivity.class, bundle);
					}
					else
					{
						bundle.putString("video_link", film.getLink());
						bundle.putString("video_title", film.getTitle());
						// A stored preference chooses between the two player screens. Both receive
						// the same link and title.
						if(AppController.getInstance().getPreferences().isDefaultPlayer() == false)
							openScreen(PlayerEntertainmentActivity.class,
									bundle);
						else
							openScreen(PlayerEntertainmentDefaultActivity.class,
									bundle);
					}
				}
				else
					Toast.makeText(FootballVideoListActivity.this, getResources()
							.getString(R.string.txt_updating_data),
							Toast.LENGTH_SHORT).show();
			}
		});

		// Xu ly long click vao moi item
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				// Always returns true, so the long press is consumed even when there is nothing to
				// show. The info dialog appears only for a non-blank description.
				if (films == null || films.size() <= position) return true;

				Film film = films.get(position);
				if (film.getDescription() == null || film.getDescription().trim().isEmpty()) return true;
				showInfoDialog(film.getTitle(), film.getDescription());
				return true;
			}
		});

		// Xu ly when pull to refresh data
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{

			@Override
			public void onRefresh()
			{
				loadOffset = 0;
				loadFilms();
			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			private int previousFirstVisible;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
								 int visibleItemCount, int totalItemCount) {
				// Check is list item to very top to display refresh layout
				boolean enable = false;
				// Swipe-to-refresh is enabled only when item 0 is the first child and its top sits
				// exactly at 0. Otherwise a downward swipe in the middle of the list would trigger
				// a reload.
				if (listView != null && listView.getChildCount() > 0) {
					// check if the first item of the list is visible
					boolean firstItemVisible = listView.getFirstVisiblePosition() == 0;
					// check if the top of the first item is visible
					boolean topOfFirstItemVisible = listView.getChildAt(0).getTop() == 0;
					// enabling or disabling the refresh layout
					enable = firstItemVisible && topOfFirstItemVisible;
				}
				refreshLayout.setEnabled(enable);

				//Check is list item to very botton to load more data
				if (previousFirstVisible < firstVisibleItem) {
					// For example, with totalItemCount 20 the next page starts when position 18 is
					// the last one visible. The visibleItemCount check skips lists that already
					// fit on screen.
					if (listView.getLastVisiblePosition() == totalItemCount - 2
							&& visibleItemCount != totalItemCount && isLoading == false) {
						// start load next page
						loadOffset = films.size();
						Dialog dialog = getMessageDialog();
						// loadOffset is already updated at this point. If a message dialog is
						// open, no request is made and the footer stays hidden.
						if(dialog != null && dialog.isShowing()) return;
						loadMoreLayout.setVisibility(View.VISIBLE);
						loadFilms();
					}
				}
				previousFirstVisible = firstVisibleItem;
			}

		});
	}


	/**
	 * Load danh sach video
	 */
	@SuppressLint("NewApi")
	private void loadFilms()
	{
		// When offline, the spinner stops and a dialog appears. No task runs and isLoading is left
		// unchanged.
		if (AppController.getInstance().isNetworkAvailable() == false)
		{
			refreshLayout.setRefreshing(false);
			showMessageDialog(getString(R.string.txt_check_error_network),false);
			return;
		}
		refreshLayout.setRefreshing(true);
		// Set on the UI thread before the task starts, so the flag blocks load-more for as long as
		// the request is in flight.
		isLoading = true;//Set flag loading so load more is not started again

		ForegroundAsyncTask<Void, ApiResponse> task = new ForegroundAsyncTask<Void, ApiResponse>(
				false, FootballVideoListActivity.this)
		{
			@Override
			protected ApiResponse runInBackground(Void... params) throws Exception
			{
				//set parameters for request
				List<RequestParam> parameters = new ArrayList<RequestParam>();
				parameters.add(new RequestParam("package_name", getPackageName()));
				parameters.add(new RequestParam("start", loadOffset + ""));
				parameters.add(new RequestParam("category_id", category.getId() + ""));
				String urlLink = AppController.getInstance().encodeUrl("=Y2bvRnYhxGbWlGZl9GTpNHd");
				HttpClient httpRequest = new HttpClient();
				return httpRequest.request(urlLink, "POST", parameters);
			}


			@Override
			protected void onResult(ApiResponse result)
			{
				// Flags and indicators are cleared before the result is checked, so every outcome,
				// including the parse failures caught below, leaves the screen idle.
				isLoading = false;//clear flag loading
				loadMoreLayout.setVisibility(View.GONE);
				refreshLayout.setRefreshing(false);
				progressBar.setVisibility(View.GONE);

				// Only code 100 goes on to parse. Any other code shows the retry text only when
				// nothing has loaded yet, which leaves an already shown list in place.
				if (result.getCode() == 100)
				{
					String data = result.getData();
					if (data == null || data.trim().isEmpty())
					{
						showEmptyState();
						return;
					}

					try
					{
						JSONObject jsonObject = new JSONObject(data);
						int code = JsonDataParser.getInt(jsonObject, "code");
						if (code == 1)
						{
							ArrayList<Film> pageFilms = JsonDataParser
									.parseFilmsSimple(JsonDataParser.getArray(jsonObject, "data"));
							// An empty page shows the updating message and leaves films unchanged.
							// At the end of the data, each further load-more ends this way.
							if (pageFilms == null || pageFilms.size() == 0)
							{
								showMessageDialog(getString(R.string.txt_updating_data),false);
								return;
							}
							// An offset of 0 means a first load or a retry before any paging, so
							// the list is replaced and the adapter rebuilt. Otherwise the page is
							// appended to the existing adapter's data.
							if(loadOffset == 0)
							{
								films = pageFilms;
								showFilms();
							}
							else
							{
								films.addAll(pageFilms);
								adapter.notifyDataSetChanged();
							}
						}
						else
						{
							String message = JsonDataParser.getString(jsonObject,
									"message");
							showMessageDialog(message,true);
						}
					}
					catch (JSONException e)
					{
						// Parse errors are only logged, and the list stays as it was.
						e.printStackTrace();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					if(films == null || films.size() == 0)
					{
						notConnectText.setText(R.string.txt_not_connect_tryagain);
						notConnectText.setVisibility(View.VISIBLE);
						listView.setVisibility(View.GONE);
					}
				}
			}

		};

		// On Honeycomb and later, the task runs on the shared thread pool instead of the default
		// serial executor.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			task.execute();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// The toolbar navigation button closes the screen, and the item is then passed on to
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
