/*
 * Plays a queue of YouTube videos full screen. onCreate reads the comma-separated "video_link"
 * extra. loadVideoLinks keeps each entry that starts with "ytb=" as a video id, closes the activity
 * when none does, then starts player initialization with this activity as the listener.
 * onInitializationSuccess stores the player and loads the entry at nextIndex, and onError loads
 * the next entry, wrapping back to the first after the last. All loads share nextIndex, so the
 * playlist order is kept across these callbacks.
 */
package com.ralbevan.vn.activity;

import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Toast;

import com.ralbevan.vn.R;
import com.ralbevan.vn.util.AppUtils;
import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

import java.util.ArrayList;

public class YoutubePlayerActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener, YouTubePlayer.PlaybackEventListener, YouTubePlayer.PlayerStateChangeListener{

	private YouTubePlayerView playerView;
	private String videoLink;
	private ArrayList<String> videoLinks;
	/**
	 * Index of the next link to load, not the one playing; every load reads it and then increments
	 * it.
	 */
	private int nextIndex = 0;
	private YouTubePlayer player;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);// make fullscreen for this activity
		// Hides the status bar for the whole window of this activity.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_youtube_player);
		
		//get parameters
		Bundle extras = getIntent().getExtras();

		//if have errors? finish
		if (extras == null) {
			// finish() does not return from onCreate, so the else branch is what keeps the rest of
			// setup from running without extras.
			finish();
		}else {
			//get video link
			videoLink = extras.getString("video_link");
			//if empty? finish
			if(videoLink==null) {
				finish();
			}else {
				//init views
				initViews();
				//resolve videos
				loadVideoLinks();
			}
		}
	}
	
	private void initViews(){
		playerView = (YouTubePlayerView)findViewById(R.id.youtube_view);
	}
	
	private void loadVideoLinks(){
		videoLinks = new ArrayList<String>();
		// For example, "ytb=abc,ytb=def,x" gives the ids abc and def, and x is dropped because it
		// does not start with "ytb=".
		String[] links = AppUtils.cleanText(videoLink).split(",");
		// split drops trailing empty strings, so text made only of commas gives an empty array and
		// the activity closes.
		if(links.length==0) {
			finish();
			return;
		}
		for(int k=0;k<links.length;k++){
			String video = links[k];
			if(video!=null && video.indexOf("ytb=")==0){
				String[] parts = video.split("ytb=");
				// A bare "ytb=" entry has no part after the prefix and fails this check. An id
				// containing "ytb=" again is cut at that second occurrence.
				if(parts.length>1){
					String link = parts[1].trim();
					if(!link.trim().isEmpty()){
						videoLinks.add(link.trim());
					}
				}
			}
		}
		// No entry held a video id, so there is nothing to load and the activity closes.
		if(videoLinks.isEmpty()) {
			finish();
			return;
		}
		
		// Initialization runs asynchronously, and its outcome arrives in onInitializationSuccess
		// or onInitializationFailure.
		playerView.initialize("YOUR_YOUTUBE_API_KEY", this);
	}

	@Override
	public void onBuffering(boolean isBuffering) {}

	@Override
	public void onPaused() {}

	@Override
	public void onPlaying() {}

	@Override
	public void onSeekTo(int newPositionMillis) {}

	@Override
	public void onStopped() {}

	@Override
	public void onAdStarted() {}

	@Override
	public void onError(YouTubePlayer.ErrorReason reason) {
		if(player!=null){
			// Wraps to the start once past the end. With three links, an error when the index is 3
			// resets it to 0 and reloads the first link.
			if(nextIndex >= videoLinks.size())
				nextIndex = 0;
			String link = videoLinks.get(nextIndex);
			nextIndex ++;
			player.loadVideo(link);
		}
	}

	@Override
	public void onLoaded(String videoId) {}

	@Override
	public void onLoading() {}

	@Override
	public void onVideoEnded() {}

	@Override
	public void onVideoStarted() {}

	@Override
	public void onInitializationFailure(YouTubePlayer.Provider provider,
			YouTubeInitializationResult errorReason) {
		// Recoverable errors show the library's own dialog (request code 1). Others show a toast
		// with the error text formatted into the string resource.
		if (errorReason.isUserRecoverableError()) {
            errorReason.getErrorDialog(this, 1).show();
        } else {
            String errorMessage = String.format(
                    getString(R.string.error_youtube_player),
                    errorReason.toString());
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
	}

	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player,
			boolean wasRestored) {
		Toast.makeText(this, R.string.txt_msg_loading_youtube, Toast.LENGTH_SHORT).show();
		//create video when success
		this.player = player;
		this.player.setFullscreen(true);
		this.player.setPlaybackEventListener(this);
		this.player.setPlayerStateChangeListener(this);
		//play video
        if (!wasRestored) {
        	String link = videoLinks.get(nextIndex);
        	nextIndex++;
    		this.player.loadVideo(link);
        }
	}
}
