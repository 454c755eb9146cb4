/*
 * Stand-in for the YouTube Android player API's view (never published to a registry). The video
 * renderer is not rebuilt: initialize hands the listener a player that keeps what it is told,
 * and the view shows the cued video id and whether it plays, as text.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class YouTubePlayerView extends TextView implements YouTubePlayer.Provider {

    int fullscreenControlFlags;
    YouTubePlayer.OnFullscreenListener fullscreenListener;
    String videoId;
    boolean playing;

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationSuccess(YouTubePlayerView.this, new Player(), false);
            }
        });
    }

    private void showState() {
        setText("Video " + videoId + (playing ? ": playing" : ": cued"));
    }

    private class Player implements YouTubePlayer {
        @Override
        public void setFullscreenControlFlags(int flags) {
            fullscreenControlFlags = flags;
        }

        @Override
        public void setOnFullscreenListener(OnFullscreenListener listener) {
            fullscreenListener = listener;
        }

        @Override
        public void cueVideo(String id) {
            videoId = id;
            playing = false;
            showState();
        }

        @Override
        public void play() {
            playing = true;
            showState();
        }
    }
}
