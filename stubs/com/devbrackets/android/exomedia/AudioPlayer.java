/*
 * Stand-in for ExoMedia's AudioPlayer (com.devbrackets.android.exomedia), whose version 4 is not
 * served here. Everything before the audio device is real: it connects to the stream over HTTP,
 * reads it while playing and keeps the time played; the decoded sound goes nowhere. A stream that
 * fails to connect or breaks while playing is reported to onError. Listener calls arrive on the
 * main thread.
 */
package com.devbrackets.android.exomedia;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.devbrackets.android.exomedia.listener.OnBufferUpdateListener;
import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnErrorListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class AudioPlayer {

    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private OnPreparedListener preparedListener;
    private OnErrorListener errorListener;
    private OnCompletionListener completionListener;
    private OnBufferUpdateListener bufferUpdateListener;
    private Uri source;
    private int audioStreamType;
    /** Counts resets, so a connection or reader of an earlier source reports nothing. */
    private volatile int generation;
    private volatile InputStream stream;
    private volatile boolean playing;
    private long playedMillis;
    private long playingSince;

    public AudioPlayer(Context context) {
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    public void setOnBufferUpdateListener(OnBufferUpdateListener listener) {
        bufferUpdateListener = listener;
    }

    public void setDataSource(Uri uri) {
        source = uri;
    }

    public void setAudioStreamType(int streamType) {
        audioStreamType = streamType;
    }

    /** Connects off the main thread; onPrepared follows the first bytes, onError a failure. */
    public void prepareAsync() {
        final int current = generation;
        final String url = source.toString();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream in = new URL(url).openStream();
                    if (in.read() < 0) {
                        throw new IOException("Empty stream: " + url);
                    }
                    if (current != generation) {
                        in.close();
                        return;
                    }
                    stream = in;
                    post(current, new Runnable() {
                        public void run() {
                            preparedListener.onPrepared();
                        }
                    });
                } catch (final IOException e) {
                    post(current, new Runnable() {
                        public void run() {
                            errorListener.onError(e);
                        }
                    });
                }
            }
        }).start();
    }

    /** Plays the prepared stream: a reader consumes it until paused, stopped or ended. */
    public void start() {
        if (stream == null) {
            throw new IllegalStateException("start() before the stream is prepared");
        }
        if (playing) {
            return;
        }
        playing = true;
        playingSince = SystemClock.elapsedRealtime();
        final int current = generation;
        final InputStream in = stream;
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[4096];
                long lastReport = 0;
                try {
                    while (playing && current == generation) {
                        if (in.read(buffer) < 0) {
                            playing = false;
                            post(current, new Runnable() {
                                public void run() {
                                    completionListener.onCompletion();
                                }
                            });
                            return;
                        }
                        long now = System.currentTimeMillis();
                        if (now - lastReport >= 1000) {
                            lastReport = now;
                            // A live stream has no length, so no share of it counts as buffered.
                            post(current, new Runnable() {
                                public void run() {
                                    bufferUpdateListener.onBufferingUpdate(0);
                                }
                            });
                        }
                    }
                } catch (final IOException e) {
                    // A close by stopPlayback, reset or release stays silent; a stream still
                    // meant to play has failed.
                    if (playing && current == generation) {
                        playing = false;
                        post(current, new Runnable() {
                            public void run() {
                                errorListener.onError(e);
                            }
                        });
                    }
                }
            }
        }).start();
    }

    public void pause() {
        if (playing) {
            playedMillis += SystemClock.elapsedRealtime() - playingSince;
            playing = false;
        }
    }

    public void stopPlayback() {
        pause();
        closeStream();
    }

    /** Back to idle: the connection is closed and the clock starts over. */
    public void reset() {
        generation++;
        stopPlayback();
        playedMillis = 0;
    }

    public void release() {
        reset();
    }

    public boolean isPlaying() {
        return playing;
    }

    public long getCurrentPosition() {
        return playedMillis + (playing ? SystemClock.elapsedRealtime() - playingSince : 0);
    }

    /** A live stream has no length. */
    public long getDuration() {
        return 0;
    }

    private void closeStream() {
        InputStream in = stream;
        stream = null;
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private void post(final int sourceGeneration, final Runnable call) {
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                if (sourceGeneration == generation) {
                    call.run();
                }
            }
        });
    }
}
