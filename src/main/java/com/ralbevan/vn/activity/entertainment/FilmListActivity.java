/*
 * Lists the films from the server and the user's favourite films. onCreate binds the views and
 * loads the list in one request; the toolbar's favourite item switches between all films and the
 * favourites (the loaded films whose id FavoriteStore holds), and its search box filters the
 * loaded films by title into a FilmSearchPopup. A tapped film opens FilmDetailActivity for result
 * 102, which returns the favourite change made there, and the favourites list follows it.
 */
package com.ralbevan.vn.activity.entertainment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralbevan.vn.R;
import com.ralbevan.vn.activity.BaseActivity;
import com.ralbevan.vn.adapter.FavoriteFilmAdapter;
import com.ralbevan.vn.adapter.FilmAdapter;
import com.ralbevan.vn.application.AppController;
import com.ralbevan.vn.model.Film;
import com.ralbevan.vn.service.ApiResponse;
import com.ralbevan.vn.service.ForegroundAsyncTask;
import com.ralbevan.vn.service.HttpClient;
import com.ralbevan.vn.service.RequestParam;
import com.ralbevan.vn.util.FavoriteStore;
import com.ralbevan.vn.util.FilmSearchPopup;
import com.ralbevan.vn.util.JsonDataParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class FilmListActivity extends BaseActivity
{
	/**
	 * onActivityResult only acts on results that come back with this request code.
	 */
	private static final int REQUEST_FILM_DETAIL = 102;

	private TextView	notConnectText;

	private ListView	listView;

	private ProgressBar	progressBar;

	private SwipeRefreshLayout	refreshLayout;

	private SearchView	searchView;

	/**
	 * Every film from the last successful load. Each load replaces this list instead of adding to
	 * it, and both the search and the favourites list are drawn from it.
	 */
	private ArrayList<Film> films = new ArrayList<Film>();

	/**
	 * The loaded films marked as favourite, kept in step with what FilmDetailActivity returns.
	 */
	private ArrayList<Film> favoriteFilms = new ArrayList<Film>();

	private FavoriteStore favoriteStore;

	/**
	 * Chooses which list showFilms draws. It starts false and only the favourite menu item flips
	 * it.
	 */
	private boolean showFavorites = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news);
		// The store must exist before loadFilms, because parseFilms asks it which of the loaded
		// films are favourites.
		favoriteStore = new FavoriteStore(this);

		loadBanners();
		// initViews must run before setupListeners, which attaches listeners to the views that
		// initViews binds.
		initViews();
		setupListeners();

		// The centre progress bar is shown only for this first load; onResult hides it along with
		// the swipe spinner.
		progressBar.setVisibility(View.VISIBLE);
		loadFilms();
	}

	private void initViews()
	{
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(R.string.txt_entertainment_film);

		notConnectText = (TextView) findViewById(R.id.text_not_connect);
		progressBar = (ProgressBar) findViewById(R.id.progressbar);
		listView = (ListView) findViewById(R.id.list_content);
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.layoutRefresh);
		refreshLayout.setColorSchemeResources(R.color.red2,
				R.color.bg_color_actionbar, R.color.color_green_light);
	}

	private void setupListeners()
	{
		// The notice text reloads after an error or an empty result.
		notConnectText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				loadFilms();
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Bundle bundle = new Bundle();
				// getItemAtPosition reads from whichever adapter showFilms set last, so a tap
				// behaves the same in the all-films and favourites lists.
				bundle.putParcelable("film", (Film) parent.getItemAtPosition(position));
				openScreenForResult(FilmDetailActivity.class, bundle, REQUEST_FILM_DETAIL);
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				Film film = (Film) parent.getItemAtPosition(position);
				if (film.getDescription() != null && !film.getDescription().trim().isEmpty())
					showInfoDialog(film.getTitle(), film.getDescription());
				// Returning true consumes the long press even when no dialog opens, so no click
				// follows it.
				return true;
			}
		});

		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				loadFilms();
			}
		});
	}

	/**
	 * Load danh sach phim
	 */
	@SuppressLint("NewApi")
	private void loadFilms()
	{
		// When offline the request is skipped: the swipe spinner stops, a dialog explains why, and
		// the list and notice keep their current state.
		if (!AppController.getInstance().isNetworkAvailable())
		{
			refreshLayout.setRefreshing(false);
			showMessageDialog(getString(R.string.txt_check_error_network), true);
			return;
		}
		// The swipe spinner is also turned on for loads started by onCreate or a notice tap, not
		// only for a pull.
		refreshLayout.setRefreshing(true);

		ForegroundAsyncTask<Void, ApiResponse> task = new ForegroundAsyncTask<Void, ApiResponse>(
				false, FilmListActivity.this)
		{
			@Override
			protected ApiResponse runInBackground(Void... params) throws Exception
			{
				List<RequestParam> parameters = new ArrayList<RequestParam>();
				parameters.add(new RequestParam("package_name", getPackageName()));
				String urlLink = AppController.getInstance().encodeUrl("films");
				return new HttpClient().request(urlLink, "POST", parameters);
			}

			@Override
			protected void onResult(ApiResponse result)
			{
				refreshLayout.setRefreshing(false);
				progressBar.setVisibility(View.GONE);
				// Any ApiResponse code other than 100 hides the list and shows the retry notice,
				// and tapping that notice calls loadFilms again.
				if (result.getCode() != 100)
				{
					notConnectText.setText(R.string.txt_not_connect_tryagain);
					notConnectText.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
					return;
				}
				String data = result.getData();
				// A blank body empties films, and showFilms then shows the matching empty notice.
				if (data == null || data.trim().isEmpty())
				{
					films = new ArrayList<Film>();
					showFilms();
					return;
				}
				parseFilms(data);
			}
		};
		// Runs on the shared thread pool rather than AsyncTask's serial executor, so this load
		// does not wait behind other tasks; the NewApi suppression above covers this call.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void parseFilms(String data)
	{
		try
		{
			JSONObject jsonObject = new JSONObject(data);
			// The body carries its own code. Any value other than 1 shows the server's message and
			// leaves films, favourites and the list as they were.
			if (JsonDataParser.getInt(jsonObject, "code") != 1)
			{
				showMessageDialog(JsonDataParser.getString(jsonObject, "message"), true);
				return;
			}
			films = JsonDataParser.parseFilms(JsonDataParser.getArray(jsonObject, "data"));
			// A null parse result is treated as an empty list, so showFilms and searchFilms can
			// always iterate it.
			if (films == null)
				films = new ArrayList<Film>();
			// Favourites are rebuilt on each load from the loaded films only. For example, if the
			// store holds ids 3 and 9 and the load returns 3 and 5, the list becomes [3].
			favoriteFilms = new ArrayList<Film>();
			for (Film film : films)
			{
				if (favoriteStore.isFavorite(film.getId()))
					favoriteFilms.add(film);
			}
			showFilms();
		}
		catch (Exception e)
		{
			// A malformed body is only logged. The spinner was already stopped in onResult, so the
			// screen keeps its previous content.
			e.printStackTrace();
		}
	}

	/**
	 * Shows all films or the favourites, or the notice text when that list is empty.
	 */
	private void showFilms()
	{
		// With showFavorites true and no favourites, the no-favourites notice appears. With it
		// false and ten films, all ten rows are shown through FilmAdapter.
		ArrayList<Film> shown = showFavorites ? favoriteFilms : films;
		if (shown.size() == 0)
		{
			notConnectText.setText(showFavorites ? R.string.txt_no_favorite_film : R.string.txt_empty_data);
			notConnectText.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			return;
		}
		notConnectText.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
		// A new adapter is set on each call, so the rows always match the current contents of the
		// chosen list.
		if (showFavorites)
			listView.setAdapter(new FavoriteFilmAdapter(this, favoriteFilms));
		else
			listView.setAdapter(new FilmAdapter(this, films));
	}

	private void searchFilms(String queryText)
	{
		if (queryText == null || queryText.trim().isEmpty())
		{
			showToast(R.string.txt_enter_film_name_search);
			return;
		}
		// The match is a case-insensitive substring test with a fixed locale. For example, "
		// Avengers " becomes "avengers" and matches "The Avengers: Endgame".
		String query = queryText.trim().toLowerCase(Locale.ENGLISH);
		ArrayList<Film> results = new ArrayList<Film>();
		// The search always runs over all loaded films, even while the favourites list is on
		// screen.
		for (Film film : films)
		{
			if (film.getTitle().toLowerCase(Locale.ENGLISH).contains(query))
				results.add(film);
		}
		if (results.size() == 0)
			showToast(R.string.txt_film_not_found);
		else
			new FilmSearchPopup(this, results).showAt(searchView);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Ignores other request codes, cancelled returns and results without data.
		if (requestCode != REQUEST_FILM_DETAIL || resultCode != RESULT_OK || data == null)
			return;
		Film film = data.getParcelableExtra("film");
		int change = data.getIntExtra("film_favorite_type_change", 0);
		// Walks backwards so that removing by index does not skip the next entry. It drops every
		// entry with the returned film's id before change decides whether the film is added back.
		for (int i = favoriteFilms.size() - 1; i >= 0; i--)
		{
			if (favoriteFilms.get(i).getId() == film.getId())
				favoriteFilms.remove(i);
		}
		// 1: added in the detail screen, 2: removed
		if (change == 1)
			favoriteFilms.add(film);
		// Favourites [A, B] with B returned and change 2 become [A]; with change 1 they become [A,
		// B], B's entry replaced by the returned film. The list is redrawn only when it is on
		// screen.
		if (showFavorites)
			showFilms();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.film_list_activity_menu, menu);
		// searchFilms anchors its popup to this view, which exists only once the menu has been
		// created.
		searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
		searchView.setQueryHint(getString(R.string.txt_enter_film_name_search));
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
		{
			@Override
			public boolean onQueryTextSubmit(String text)
			{
				searchFilms(text);
				// Returning true consumes the submit, so SearchView does not run its default
				// handling.
				return true;
			}

			@Override
			public boolean onQueryTextChange(String text)
			{
				// Typing does nothing; a search runs only on submit.
				return true;
			}
		});
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				// The up button simply closes the screen.
				finish();
				break;

			case R.id.action_favorite:
				// Toggling only switches the list and the title; no request is made.
				showFavorites = !showFavorites;
				getSupportActionBar().setTitle(showFavorites ? R.string.txt_favorite_films : R.string.txt_entertainment_film);
				showFilms();
				return true;

			default:
				break;
		}
		// The favourite item returns early; every other item, including home, also passes through
		// to the base class.
		return super.onOptionsItemSelected(item);
	}
}
