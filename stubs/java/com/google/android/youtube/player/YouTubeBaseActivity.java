/*
 * Stand-in for the YouTube Android Player API (the YouTube app is its host and cannot be had):
 * the activity base class that hosts a YouTubePlayerView, here a plain activity.
 */
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
