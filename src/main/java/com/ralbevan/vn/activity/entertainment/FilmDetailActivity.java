/*
 * Shows a film's detail screen with title, description, poster, HTML content, a favorite toggle
 * and a play button. onCreate reads the "film" parcelable and runs three setup methods in order.
 * initViews fills the views and, through setupPlayMode, picks single-film or series mode, with
 * buildEpisodeDialog building the episode picker. initFavoriteButton sets up the favorite button,
 * and initPlayButton wires the play button. Playing opens YoutubePlayerActivity for cleaned links
 * starting with "ytb=", or another player chosen by app config, then calls reportFilmView, which
 * posts a view report in the background. finish() cancels that report and returns any favorite
 * change to the caller.
 */
package com.ralbevan.vn.activity.entertainment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralbevan.vn.R;
import com.ralbevan.vn.activity.BaseActivity;
import com.ralbevan.vn.activity.PlayerEntertainmentActivity;
import com.ralbevan.vn.activity.PlayerEntertainmentDefaultActivity;
import com.ralbevan.vn.activity.YoutubePlayerActivity;
import com.ralbevan.vn.adapter.FilmEpisodeAdapter;
import com.ralbevan.vn.application.AppController;
import com.ralbevan.vn.model.Film;
import com.ralbevan.vn.model.FilmEpisode;
import com.ralbevan.vn.service.ApiResponse;
import com.ralbevan.vn.service.ForegroundAsyncTask;
import com.ralbevan.vn.service.HttpClient;
import com.ralbevan.vn.service.RequestParam;
import com.ralbevan.vn.util.AppUtils;
import com.ralbevan.vn.util.FavoriteStore;
import com.ralbevan.vn.util.HtmlUtils;
import com.ralbevan.vn.widget.TouchWebview;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class FilmDetailActivity extends BaseActivity {

	private Film film;
	private ImageView posterImage;
	private TextView titleView, descriptionView;
	private Button playButton;
	private TouchWebview webContent;
	private ArrayList<FilmEpisode> episodes;
	private Dialog episodeDialog;
	
	private FavoriteStore favoriteManager;
	private ImageView favoriteButton;
	/**
	 * isFavorite tracks the current state, and wasFavorite holds the state at opening; finish()
	 * compares them.
	 */
	private boolean isFavorite, wasFavorite;// save film favorite information
	
	private ForegroundAsyncTask<Void, ApiResponse> reportTask;// reports a film view to the server
	private HttpClient apiClient;
	/**
	 * Set once a report starts and never cleared here, so later reportFilmView calls on this screen
	 * send nothing.
	 */
	private boolean reportStarted = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_film_detail);
		
		//get film model
		film = getIntent().getExtras().getParcelable("film");
		//if empty? finish
		if(film==null) {
			// Setup order matters here: initViews finds playButton, which initPlayButton then
			// uses.
			finish();
		}else{
			//init views and content
			initViews();
			//init favorite button
			initFavoriteButton();
			//init play button
			initPlayButton();
		}
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void initViews(){
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(film.getTitle()); // set title
		//init views
		playButton = (Button) findViewById(R.id.buttonPlay);
		descriptionView = (TextView) findViewById(R.id.textDescription);
		titleView = (TextView) findViewById(R.id.textFilmTitle);
		posterImage = (ImageView) findViewById(R.id.imageFilm);
		webContent = (TouchWebview) findViewById(R.id.webContent);
		// init data-----------
		titleView.setText(HtmlUtils.fromHtml(film.getTitle()));// set film title
		descriptionView.setText(HtmlUtils.fromHtml(film.getDescription()));// set film description
		//load image
		if (film.getImageUrl() != null && !film.getImageUrl().trim().isEmpty())
			ImageLoader.getInstance().displayImage(film.getImageUrl(), posterImage, AppController.getInstance().getImageOptions());
		setupPlayMode();
		//prepare data
		webContent.setWebViewClient(new FilmWebViewClient());
		webContent.getSettings().setBuiltInZoomControls(false);
		webContent.getSettings().setJavaScriptEnabled(true);
		webContent.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		webContent.setScrollbarFadingEnabled(false);
		// The inline style justifies the text and scales images down to the view width. JavaScript
		// is enabled for the film content.
		webContent.loadDataWithBaseURL(null, "<style>*{text-align: justify; text-justify: inter-word;} img{display: inline;height: auto;max-width: 100%;}</style>"+film.getContent(), "text/html", "utf-8", null);
	}
	
	private void setupPlayMode(){
		// Single films play directly from the button. Series keep the episode list and build a
		// picker dialog for it.
		if (!film.isSeries()) {// a single film (not series)
			//set text for button
			playButton.setText(R.string.txt_play_movie);
			
		} else {// series
			//set text for button
			playButton.setText(R.string.txt_chon_tap);
			//init episode data list
			episodes = film.getEpisodes();
			buildEpisodeDialog();
		}
	}
	
	private void buildEpisodeDialog(){
		// With no episodes, no dialog is built and episodeDialog stays null. The play button
		// checks the same condition before showing it.
		if (episodes == null || episodes.size() == 0)
			return;

		episodeDialog = new Dialog(this);
		// no title style dialog
		episodeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		episodeDialog.setCancelable(true);
		episodeDialog.setCanceledOnTouchOutside(true);
		episodeDialog.setContentView(R.layout.layout_chon_tap_film_dialog);
		final TextView titleText = (TextView) episodeDialog.findViewById(R.id.txt_title);
		final ListView episodeList = (ListView) episodeDialog.findViewById(R.id.list_content);
		
		//check android version to define scroll or not.
		int sdkVersion = AppController.getInstance().getSdkVersion();
		// Fast scroll is turned off only on API 11 to 13; every other version gets it.
		if (sdkVersion == Build.VERSION_CODES.HONEYCOMB || sdkVersion == Build.VERSION_CODES.HONEYCOMB_MR1
				|| sdkVersion == Build.VERSION_CODES.HONEYCOMB_MR2)
			//set no fast scroll
			episodeList.setFastScrollEnabled(false);
		else
			// set fastscroll for other sdk versions
			episodeList.setFastScrollEnabled(true);

		// set content
		titleText.setText("" + film.getTitle());
		episodeList.setAdapter(new FilmEpisodeAdapter(this, episodes));

		episodeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// The adapter was given this same list, so a clicked position indexes it directly.
				FilmEpisode episode = episodes.get(position);
				if(episode==null || episode.getVideoLink()==null || episode.getVideoLink().trim().isEmpty()){
					showToast(getResources().getString(R.string.txt_updating_data));
				}else{
					Bundle bundle = new Bundle();
					
					//check if videos come from youtube or setting player for default
					if(AppUtils.cleanText(episode.getVideoLink()).trim().indexOf("ytb=")==0){
						bundle.putString("video_link", episode.getVideoLink());
						openScreen(YoutubePlayerActivity.class, bundle);
					}else{
						bundle.putString("video_link", episode.getVideoLink());
						bundle.putString("video_title", episode.getTitle());
						//if configured, use the default player
						if(AppController.getInstance().getPreferences().isDefaultPlayer())
							openScreen(PlayerEntertainmentDefaultActivity.class, bundle);
						else
							openScreen(PlayerEntertainmentActivity.class, bundle);
					}
					// report film view to server
					reportFilmView();
				}
			}
		});
	}

	private void initPlayButton() {
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (!film.isSeries()) {// play a single film
					// is youtube?
					String videoLink = AppUtils.cleanText(film.getLink()).trim();
					if (videoLink == null || videoLink.trim().isEmpty()){
						showToast(getResources().getString(R.string.txt_updating_data));
						return;
					}else{
						Bundle bundle = new Bundle();
						
						//check if videos come from youtube or setting player for default
						if(videoLink.indexOf("ytb=")==0){
							bundle.putString("video_link", film.getLink());
							openScreen(YoutubePlayerActivity.class, bundle);
							// report film view to server
							reportFilmView();
						} else {
							bundle.putString("video_link", film.getLink());
							bundle.putString("video_title", film.getTitle());
							//if configured, use the default player
							if(AppController.getInstance().getPreferences().isDefaultPlayer())
								openScreen(PlayerEntertainmentDefaultActivity.class, bundle);
							else
								openScreen(PlayerEntertainmentActivity.class, bundle);
							// report film view to server
							reportFilmView();
						}
					}
				} else {// play series
					if (episodes == null || episodes.size() == 0) {
						showToast(getResources().getString(R.string.txt_updating_data));
						return;
					}
					// Not null here, because buildEpisodeDialog built the dialog whenever episodes
					// is non-empty.
					episodeDialog.show();
				}
			}
		});
	}
	
	private void initFavoriteButton(){
		favoriteButton = (ImageView) findViewById(R.id.imageAddFavorite);
		//init favorite store
		favoriteManager = new FavoriteStore(this);
		//check if this film add to favorite or not
		isFavorite = favoriteManager.isFavorite(film.getId());
		// Snapshot taken before any clicks, so toggling twice leaves the two flags equal and
		// reports no change.
		wasFavorite = isFavorite;//save film favorite information
		
		favoriteButton.setVisibility(View.VISIBLE);
		//change image background depend on isFavorite value
		if(isFavorite)
			favoriteButton.setBackgroundResource(R.drawable.ic_favorite_activated);
		else
			favoriteButton.setBackgroundResource(R.drawable.ic_favorite_normal);
		
		//set click listener
		favoriteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The store, the flag and the icon are updated together, so isFavorite always
				// mirrors what the store holds for this film.
				if(isFavorite){//this film was favorite, make unfavorite
					favoriteManager.removeFavorite(film.getId());
					isFavorite = false;
					favoriteButton.setBackgroundResource(R.drawable.ic_favorite_normal);
					//show message
					showToast(R.string.txt_removed_film_favorite);
				}else{//this film wasn't favorite, make favorite
					favoriteManager.addFavorite(film.getId());
					isFavorite = true;
					favoriteButton.setBackgroundResource(R.drawable.ic_favorite_activated);
					//show message
					showToast(R.string.txt_added_film_favorite);
				}
			}
		});
		//show hint text when long click
		favoriteButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if(isFavorite)
					showToast(R.string.txt_remove_film_favorite_hint); 
				else
					showToast(R.string.txt_add_film_favorite_hint);
				return false;
			}
		});
	}

	private void reportFilmView(){
		// Skips the report when there is no film or one has already started.
		if(film==null || reportStarted)// no film or already reported
			return;
		
		reportTask = new ForegroundAsyncTask<Void, ApiResponse>(false, this) {
			@Override
			protected ApiResponse runInBackground(Void... params) throws Exception {
				// Set on the background thread when the request begins, not when reportFilmView is
				// called.
				reportStarted = true;
				//set request params
				List<RequestParam> requestParams = new ArrayList<RequestParam>();
				// add package name param
				requestParams.add(new RequestParam("package_name", getPackageName()));
				// The id is sent as text alongside the package name.
				requestParams.add(new RequestParam("film_id", ""+ film.getId()));
				//create request url
				String url = AppController.getInstance().encodeUrl("=YWas1WQkRmVpV2d");

				// Kept in a field so finish() can disconnect the request in progress.
				apiClient = new HttpClient();
				return apiClient.request(url, "POST", requestParams);
			}
			
			@Override
			protected void onResult(ApiResponse result) {}
		};
		//start load
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)// run on the thread pool from API 11 on
			reportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			reportTask.execute();
	}
	
	@Override
	public void finish() {
		
		// The client, once the task has made it, is disconnected first, then the task is cancelled
		// with interruption allowed.
		if(reportTask!=null && !reportTask.isCancelled()){// if the report task is still running => stop background task
			if(apiClient!=null)
				apiClient.disconnect();
			reportTask.cancel(true);
		}

		//return favorite change to the caller
		Intent intent = new Intent();
		// An unchanged state returns RESULT_CANCELED with an empty intent. A change returns
		// RESULT_OK with "film_favorite_type_change" set to 2 for removal or 1 for addition, plus
		// the film itself.
		if(wasFavorite == isFavorite){// this mean no action
			setResult(RESULT_CANCELED, intent);
			super.finish();
		}else{// this mean add or remove favorite film
			Bundle bundle = new Bundle();
			if (wasFavorite && !isFavorite) {
				bundle.putInt("film_favorite_type_change", 2);
			} else {
				bundle.putInt("film_favorite_type_change", 1);
			}
			//put information about this film.
			bundle.putParcelable("film", film);
			intent.putExtras(bundle);
			//send result
			setResult(RESULT_OK, intent);
			super.finish();// main action
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The toolbar's up button goes through finish(), so the favorite result is set there too.
		case android.R.id.home:
			// back event
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Loads every clicked link inside the same WebView and returns true, so no other app is asked
	 * to open it.
	 */
	private class FilmWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, final String url) {
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}
	}
}
