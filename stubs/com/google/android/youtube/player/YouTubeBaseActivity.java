/*
 * Stand-in for the YouTube Android player API (never published to a registry): the base activity
 * that hosts a YouTubePlayerView. The video renderer is not rebuilt.
 */
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
