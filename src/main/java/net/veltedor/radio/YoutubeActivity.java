/*
 * Opens a screen holding a YouTubePlayerView and asynchronously initializes it. On success, it
 * keeps the player, sets its fullscreen control flags, registers this activity as the fullscreen
 * listener, and cues and plays one fixed video. Fullscreen callbacks and initialization failures
 * are ignored.
 */
package net.veltedor.radio;

import android.content.res.Configuration;
import android.os.Bundle;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

public class YoutubeActivity extends YouTubeBaseActivity  implements YouTubePlayer.OnFullscreenListener {

    YouTubePlayerView playerView;
    YouTubePlayer player;
    YouTubePlayer.OnInitializedListener initializedListener;

    @Override
    public void onFullscreen(boolean fullscreen) {
        // fullscreen changes are not handled
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube);

        // The view must come from the layout set above, or findViewById returns null.
        playerView = (YouTubePlayerView) findViewById(R.id.YouTubePlayerView);
        initializedListener = new YouTubePlayer.OnInitializedListener(){
            @Override
            public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer,
                                                boolean wasRestored) {
                // Only assigned here, so player is null until initialization succeeds.
                player=youTubePlayer;

                player.setFullscreenControlFlags(8);
                player.setOnFullscreenListener(YoutubeActivity.this);
                player.cueVideo("nZKKVdAhMwQ");
                // play follows cueVideo, so the cued video starts without user input.
                player.play();
            }

            @Override
            public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
            }
        };

        // Returns before the player is ready; one of the two listener methods receives the result
        // later.
        playerView.initialize("YOUR_YOUTUBE_API_KEY", initializedListener);

    }
}
