/*
 * Drives the radio player screen: it picks a station from the app's station list, sends start,
 * stop and title-update commands to StreamService as intents, and redraws itself from three
 * broadcasts the service sends back. The play button only asks for playback; the playing flag
 * changes when a buffering or play/stop broadcast arrives, so the icons and enabled controls
 * follow the service. Progress broadcasts move the seek bar and, every few hundred updates, start
 * a background fetch of the station's stream info. That info's title, bitrate and listener count
 * feed the labels and the share button. The station index and play flags are static, so they
 * outlive a single fragment instance.
 */
package net.veltedor.radio;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PlayerFragment extends Fragment {
    //stations filed
    private static String stationUser = "";
    /**
     * Holds the last title sent to the service. updateSongInfo sends an update only when a new,
     * non-empty title differs from it.
     */
    private static String lastSongTitle = "";
    /**
     * Static, so the selected station survives fragment recreation within the process; it is also
     * saved in the instance state.
     */
    public static int stationIndex = 0;
    private static boolean isPlaying = false;
    /**
     * Set in onCreateView for a fresh launch without a station index, and consumed once in onStart
     * together with startPlayback.
     */
    private static boolean autoPlayPending = false;
    /**
     * Growing scale for streams that report no duration; 0 means it is not yet set. See
     * scaleProgress.
     */
    private static long durationLimit = 0l;
    /**
     * Counts progress broadcasts between stream-info fetches; 0 means the next broadcast fetches.
     */
    private static int titleUpdateCounter = 0;

    public static boolean startPlayback = false;
    private static String fontPath = "fonts/JFFlatregular.ttf";
    private ImageView stationLogo;
    private ImageButton playButton;
    private ImageButton forwardButton;
    private ImageButton backwardButton;
    private ImageButton playlistButton;
    private TextView songTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView stationTitleView;
    private TextView listenerCountView;
    private WebView dateTimeView;
    private LinearLayout dateTimeContainer;
    private Button shareButton;
    private TextView shareTitleView;
    private ProgressDialog progressDialog = null;
    private List<Station> stations = new ArrayList<Station>();
    /**
     * Replaced by the station's stream URL in loadStation; AudioInfoTask derives the info URL from
     * it.
     */
    private String streamUrl = "https://radio.example:9002/stream";
    private boolean networkAvailable;
    /**
     * Each flag guards its receiver, so a second register, or an unregister of a receiver that is
     * not registered, is skipped.
     */
    boolean bufferReceiverRegistered;
    boolean playStopReceiverRegistered;
    boolean progressReceiverRegistered = false;
    private int songEnded;
    private long mediaDuration;
    /**
     * Static, and rebuilt for every command sent to StreamService.
     */
    static Intent serviceIntent;
    private ImageButton nextButton;
    private ImageButton previousButton;
    private SeekBar progressBar;
    private PlaybackUtils timeFormatter;

    private BroadcastReceiver bufferReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            handleBuffering(intent);
        }
    };

    private BroadcastReceiver progressReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            handleProgress(intent);
        }
    };

    private BroadcastReceiver playStopReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra is a numeric string: 0 puts the screen in the paused state and 1 in the
            // playing state, and other numbers are ignored. parseInt throws on a null or
            // non-numeric value.
            String playStopStatus = intent.getStringExtra("isPlaying");
            switch (Integer.parseInt(playStopStatus)) {
                case 0:
                    setPlayState(true);
                    break;
                case 1:
                    setPlayState(false);
                    break;
                default:
                    break;
            }
        }
    };


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the key that onCreate reads back.
        outState.putInt("stationIndex", stationIndex);
    }

    @Override
    public void onStart() {
        // The views exist by now because onCreateView runs before onStart. The current station is
        // shown again, which also clears the song labels.
        updatePlayIcon();
        if (stations.size() > 0) {
            loadStation(stations.get(stationIndex));
        }
        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), fontPath);
        stationTitleView.setTypeface(tf);
        listenerCountView.setTypeface(tf);
        applyTypeface();

        // For a pending autostart, the state is first forced to paused so the click takes the
        // start branch of the play listener rather than the stop branch. Both flags are then
        // cleared so this runs once.
        if (autoPlayPending || startPlayback) {
            setPlayState(true);
            playButton.performClick();
            startPlayback = false;
            autoPlayPending = false;
        }

        super.onStart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RadioApp app = (RadioApp) getActivity().getApplication();
        // The station list comes from the application's store. With an empty list, a play tap
        // sends no intent.
        stations = app.stationStore.getAllStations();
        // A saved index overrides the static value.
        if ((savedInstanceState != null) && savedInstanceState.containsKey("stationIndex")) {
            stationIndex = savedInstanceState.getInt("stationIndex");
        }
        timeFormatter = new PlaybackUtils();
        // The buffer receiver stays registered until onDestroy, unlike the progress receiver, which
        // follows play and stop.
        registerBufferReceiver();
    }

    private void loadStation(Station station) {
        // Clears the title, listener count, times and progress first, which also hides the share
        // button through the watcher on the total-time label.
        resetPlayerState();

        // streamUrl and stationUser are what the next AudioInfoTask uses to build the info URL.
        streamUrl = station.getPlayStreamUrl();
        stationUser = station.getUser();

        stationTitleView.setText(station.getName());
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.actionBar.setTitle(station.getName());
        // The logo is drawn only from the cache. When it is not cached, the view keeps whatever
        // image it already showed.
        if (ImageCache.isCached(stationLogo.getContext(), station.getLogoUrl())) {
            String filename = ImageCache.getCacheFileName(station.getLogoUrl());
            File file = stationLogo.getContext().getFileStreamPath(filename);

            Picasso.with(stationLogo.getContext())
                    .load(file)
                    .into(stationLogo);
        }
        Log.v("playUrl", "playUrl: " + streamUrl);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.main, container, false);
        // player views
        playButton = (ImageButton) view.findViewById(R.id.btnPlay);
        forwardButton = (ImageButton) view.findViewById(R.id.btnForward);
        backwardButton = (ImageButton) view.findViewById(R.id.btnBackward);
        songTitleView = (TextView) view.findViewById(R.id.songTitle);
        currentTimeView = (TextView) view.findViewById(R.id.songCurrentDurationLabel);
        totalTimeView = (TextView) view.findViewById(R.id.songTotalDurationLabel);
        stationLogo = (ImageView) view.findViewById(R.id.img_station_logo);
        stationTitleView = (TextView) view.findViewById(R.id.stationTitle);
        listenerCountView = (TextView) view.findViewById(R.id.listenerNbr);
        // shareTitleView and songTitleView are the same view, so the share text picks up the
        // current song title.
        shareTitleView = (TextView) view.findViewById(R.id.songTitle);
        playlistButton = (ImageButton) view.findViewById(R.id.btnPlaylist);
        nextButton = (ImageButton) view.findViewById(R.id.btnNext);
        previousButton = (ImageButton) view.findViewById(R.id.btnPrevious);
        progressBar = (AppCompatSeekBar) view.findViewById(R.id.songProgressBar);
        dateTimeView = (WebView) view.findViewById(R.id.date_time);
        dateTimeContainer = (LinearLayout) view.findViewById(R.id.date_time_container);
        shareButton = (Button) view.findViewById(R.id.btn_share_title);
        dateTimeContainer.setBackgroundColor(0x80000000);
        dateTimeView.setBackgroundColor(Color.TRANSPARENT);
        // JavaScript is on for the date and time page. The touch listener below returns true to
        // consume every touch, so the page cannot be scrolled or tapped.
        dateTimeView.getSettings().setJavaScriptEnabled(true);
        dateTimeView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // Clearing the cache before loading fetches the page fresh each time the view is created.
        dateTimeView.clearCache(true);
        dateTimeView.loadUrl("https://sp.example/mobile-app/date_time2.html");
        // Selection is what lets a TextView scroll as a marquee when its layout asks for marquee
        // ellipsizing.
        songTitleView.setSelected(true);

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This click never sets isPlaying; the buffering and play/stop broadcasts from the
                // service do. A second tap before those arrive therefore sends another start.
                if (!isPlaying) {
                    checkNetwork();
                    if (networkAvailable) {
                        try {
                            // The station is reloaded before the intent is filled so that
                            // streamUrl matches the current stationIndex. The intent carries the
                            // station's URL, index, name, user and logo URL, and the audio title
                            // starts empty.
                            serviceIntent = new Intent(getActivity().getApplicationContext(), StreamService.class);
                            if (stations.size() > 0) {
                                Station station = stations.get(stationIndex);
                                loadStation(station);
                                serviceIntent.putExtra("stationURL", streamUrl);
                                serviceIntent.putExtra("stationIndex", stationIndex);
                                serviceIntent.putExtra("stationName", station.getName());
                                serviceIntent.putExtra("stationUser", station.getUser());
                                serviceIntent.putExtra("stationImgUrl", station.getLogoUrl());
                                serviceIntent.putExtra("stationAudioTitle", "");
                                serviceIntent.setAction("net.veltedor.foregroundservice.action.startforeground");
                                getActivity().startService(serviceIntent);
                                // Registered here as well as in onResume so progress arrives right after
                                // a start; the flag turns a second call into a no-op.
                                registerProgressReceiver();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Without a network no intent is sent; the app shows its no-connection
                        // dialog instead.
                        RadioApp app = (RadioApp) getActivity().getApplication();
                        app.showNoConnectionDialog(getActivity());
                    }
                } else {
                    // When stopping, progress updates are dropped first and the labels cleared,
                    // then the stop command is sent. Any failure to send is ignored.
                    unregisterProgressReceiver();
                    resetPlayerState();
                    try {
                        serviceIntent = new Intent(getActivity().getApplicationContext(), StreamService.class);
                        serviceIntent.putExtra("stationIndex", stationIndex);
                        serviceIntent.setAction("net.veltedor.foregroundservice.action.stopforeground");
                        getActivity().startService(serviceIntent);
                    } catch (Exception e) {
                    }
                }
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Forcing the paused state makes the click below request a start of the new
                // station instead of a stop. The index wraps: with 3 stations, index 2 goes to 0.
                setPlayState(true);
                if (stationIndex < stations.size() - 1) {
                    stationIndex++;
                } else {
                    stationIndex = 0;
                }
                playButton.performClick();
            }
        });
        previousButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setPlayState(true);
                // Wraps the other way: with 3 stations, index 0 becomes 3 and then 2.
                if (stationIndex > 0) {
                    stationIndex--;
                } else {
                    stationIndex = stations.size();
                    stationIndex--;
                }
                playButton.performClick();
            }
        });
        shareButton.setVisibility(View.INVISIBLE);
        shareButton.setActivated(false);
        shareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // The shared text combines the station name, the current title label and the
                    // station's alternate play URL. Errors are only logged.
                    Station station = stations.get(stationIndex);
                    String shareText = station.getPlayAltUrl();
                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    String titleText = getString(R.string.app_name);
                    String webText = getString(R.string.btn_share_you_listen_now) + " " +
                            stationTitleView.getText() + "\n\n" + shareTitleView.getText() +
                            "\n\n" + shareText;
                    intent.putExtra(android.content.Intent.EXTRA_SUBJECT, titleText);
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, webText);
                    startActivity(Intent.createChooser(intent, getString(R.string.btn_share_you_listen_now_shoser_title)));
                } catch (Exception e) {
                    Log.d("ShareBrodcast", e.toString());
                }

            }
        });

        totalTimeView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // totalTimeView receives the bitrate from stream info and is cleared by
                // resetPlayerState, so the share button shows only while stream info is displayed.
                if (s.length() != 0) {
                    shareButton.setVisibility(View.VISIBLE);
                    shareButton.setActivated(true);
                } else {
                    shareButton.setVisibility(View.INVISIBLE);
                    shareButton.setActivated(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        progressBar.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                //disable touch event on progress bar
                return true;
            }
        });

        Intent eintent = getActivity().getIntent();
        // A recreated fragment has saved state, so recreation does not autostart again.
        if (savedInstanceState == null && !eintent.hasExtra("stationIndex")) {
            // autostart when the activity was not started with a station index
            autoPlayPending = true;
        }

        return view;
    }

    @Override
    public void onPause() {
        // Progress updates are only handled while the fragment is resumed; onResume registers the
        // receiver again.
        unregisterProgressReceiver();
        super.onPause();
    }

    @Override
    public void onResume() {
        registerProgressReceiver();
        registerPlayStopReceiver();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Each unregister call checks its flag, so receivers that were never registered are
        // skipped.
        unregisterProgressReceiver();
        unregisterBufferReceiver();
        unregisterPlayStopReceiver();
        super.onDestroy();
    }


    private void updatePlayIcon() {
        playButton.setImageResource(isPlaying ? R.drawable.btn_pause : R.drawable.btn_play);
    }

    /**
     * Turns a position into a percentage through timeFormatter. A positive reported duration is
     * used as is. Otherwise a window starts at 3600000 and grows by 1800000 whenever the position
     * passes 70 percent of it: at 2600000, 2600000*100/3600000 is 72, so the window becomes
     * 5400000. durationLimit is static and resetPlayerState leaves it alone, so the window carries
     * across stations.
     */
    private long scaleProgress(long elapsedTime, long fullDuration) {
        long duration;

        if (fullDuration > 0) {
            duration = fullDuration;
        } else if (durationLimit == 0l) {
            durationLimit = 3600000l;
            duration = durationLimit;
        } else if (elapsedTime * 100 / durationLimit > 70) {
            durationLimit += 1800000l;
            duration = durationLimit;
        } else {
            duration = durationLimit;
        }

        return timeFormatter.progressPercent(elapsedTime, duration);
    }

    /**
     * btn_loading must be an AnimationDrawable or the cast fails. The controls stay disabled until
     * setPlayState re-enables them.
     */
    private void showLoading() {
        playButton.setImageResource(R.drawable.btn_loading);
        final AnimationDrawable frameAnimation = (AnimationDrawable) playButton.getDrawable();
        frameAnimation.start();
        disableControls();
    }

    private void disableControls() {
        playButton.setEnabled(false);
        nextButton.setEnabled(false);
        previousButton.setEnabled(false);
    }

    private void enableControls() {
        playButton.setEnabled(true);
        nextButton.setEnabled(true);
        previousButton.setEnabled(true);
    }

    /**
     * A network that is still connecting counts as available, so a start may be attempted before
     * the link is fully up. A device without a mobile or Wi-Fi radio has no info for it.
     */
    private void checkNetwork() {
        ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if ((mobile != null && mobile.isConnectedOrConnecting()) || (wifi != null && wifi.isConnectedOrConnecting())) {
            networkAvailable = true;
        } else {
            networkAvailable = false;
        }
    }

    private void registerBufferReceiver() {
        try {
            if (!bufferReceiverRegistered) {
                // Registered on the activity, so the receiver stays in place across view
                // recreation until onDestroy unregisters it.
                getActivity().registerReceiver(bufferReceiver,
                        new IntentFilter("net.veltedor.radio.broadcastbuffer"));
                bufferReceiverRegistered = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void registerPlayStopReceiver() {
        if (playStopReceiverRegistered == false) {
            try {
                getActivity().registerReceiver(playStopReceiver,
                        new IntentFilter("net.veltedor.radio.broadcastplaystop"));
                playStopReceiverRegistered = true;
                Log.v("test", "playing regestred");
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getActivity().getApplicationContext(), e.getClass()
                        .getName()
                        + "  "
                        + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    private void registerProgressReceiver() {
        if (progressReceiverRegistered == false) {
            try {
                // Zeroing the counter makes the first progress broadcast after registration fetch
                // stream info.
                titleUpdateCounter = 0;
                getActivity().registerReceiver(progressReceiver,
                        new IntentFilter("net.veltedor.radio.seekprogress"));
                progressReceiverRegistered = true;
                Log.v("test", "progess regestred");
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getActivity().getApplicationContext(), e.getClass()
                        .getName()
                        + "  "
                        + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    private void resetPlayerState() {
        // Runs on station change, on stop and on the paused state. Resetting titleUpdateCounter
        // and lastSongTitle makes the next broadcast fetch info at once and report its first title
        // to the service.
        titleUpdateCounter = 0;
        songTitleView.setText("");
        lastSongTitle = "";
        listenerCountView.setText("");
        totalTimeView.setText("");
        currentTimeView.setText("");
        progressBar.setProgress(0);
    }

    /**
     * The parameter is true for paused. Both branches re-enable the controls that showLoading
     * disabled, and only the paused branch clears the labels.
     */
    private void setPlayState(boolean paused) {
        if (paused) {
            playButton.setImageResource(R.drawable.btn_play);
            isPlaying = false;
            resetPlayerState();
        } else {
            playButton.setImageResource(R.drawable.btn_pause);
            isPlaying = true;
        }
        enableControls();
    }

    private void applyTypeface() {
        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(),
                fontPath);
        songTitleView.setTypeface(typeface);
        stationTitleView.setTypeface(typeface);
        listenerCountView.setTypeface(typeface);
    }

    private void handleBuffering(Intent intent) {
        String bufferingStatus = intent.getStringExtra("buffering");

        // The extra is a numeric string: 0 ends buffering and shows the playing state, and 1 shows
        // the loading animation. parseInt throws on null.
        switch (Integer.parseInt(bufferingStatus)) {
            case 0:
                setPlayState(false);
                break;
            case 1:
                showLoading();
                break;
            default:
                break;
        }
    }

    private void unregisterBufferReceiver() {
        if (bufferReceiverRegistered) {
            try {
                getActivity().unregisterReceiver(bufferReceiver);
                bufferReceiverRegistered = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void unregisterPlayStopReceiver() {
        if (playStopReceiverRegistered) {
            try {
                getActivity().unregisterReceiver(playStopReceiver);
                playStopReceiverRegistered = false;
                Log.v("test", "playing  unregestred");
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getActivity().getApplicationContext(), e.getClass()
                        .getName()
                        + "  "
                        + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    private void unregisterProgressReceiver() {
        if (progressReceiverRegistered) {
            try {
                getActivity().unregisterReceiver(progressReceiver);
                progressReceiverRegistered = false;
                Log.v("test", "progess unregestred");
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getActivity().getApplicationContext(), e.getClass()
                        .getName()
                        + "  "
                        + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    private void updateSongInfo(String[] audioInfo) {
        // The prefix is U+200F, the right-to-left mark, so the title is laid out right to left.
        // The indexes follow doStream: 0 is the title, 1 the bitrate and 2 the listener count.
        songTitleView.setText("\u200F" + audioInfo[0]);
        listenerCountView.setText(getResources().getString(R.string.lable_listiner_nomber) + ": " +
                audioInfo[2]);
        totalTimeView.setText(audioInfo[1]);

        // The service is told about a title only when it is non-empty and differs from the last
        // one sent, so repeated fetches of the same song send nothing.
        if (!(audioInfo[0].equals(lastSongTitle)) && !(audioInfo[0].equals(""))) {
            serviceIntent = new Intent(getActivity().getApplicationContext(),
                    StreamService.class);
            serviceIntent.putExtra("stationAudioTitle", audioInfo[0]);
            serviceIntent.putExtra("stationIndex", stationIndex);
            serviceIntent.setAction("net.veltedor.foregroundservice.action.update");
            getActivity().startService(serviceIntent);
            lastSongTitle = audioInfo[0];
        }
    }

    /**
     * Runs doInBackground off the UI thread, with the stream URL and the station user as params.
     */
    private class AudioInfoTask extends AsyncTask<String, String, String[]> {

        @Override
        protected void onPreExecute() {
            Log.i("AudioInfoLoadTask", "Loading image...");
        }

        @Override
        protected String[] doInBackground(String... params) {
            Log.i("AudioInfoLoadTask", "Attempting to load xml from URL: " + params[0]);
            String infoUrl = params[0];
            infoUrl = infoUrl.substring(0, infoUrl.lastIndexOf(":"));
            infoUrl = infoUrl + ":2199/rpc/" + params[1] + "/streaminfo.get?x=1";
            return doStream(infoUrl);
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // nothing here
        }

        /**
         * Runs on the UI thread, so updateSongInfo may touch views here.
         */
        protected void onPostExecute(final String[] audioInfo) {
            // The player screen may have been left while the info was fetched.
            if (!isAdded()) {
                return;
            }
            if (audioInfo != null) {
                Log.i("AudioInfoLoadTask", "Successfully loaded Audio Info " + getResources().getDisplayMetrics().density);
                updateSongInfo(audioInfo);
            } else {
                Log.e("AudioInfoLoadTask", "Failed to load Audio Info");
            }
        }

        /**
         * Reads the first item element of the returned XML and takes its rawmeta, bitrate and
         * listeners children. Any failure yields three empty strings rather than null, so the
         * labels are cleared and no title update is sent.
         */
        private String[] doStream(String url) {
            try {
                XmlParser xmlParser = new XmlParser();
                String xml = xmlParser.fetchXml(url);
                Document doc = xmlParser.parseXml(xml);
                NodeList nodes = doc.getElementsByTagName("item");
                Element node = (Element) nodes.item(0);

                String audioinfo[] = new String[3];

                audioinfo[0] = xmlParser.getChildText(node, "rawmeta");
                audioinfo[1] = xmlParser.getChildText(node, "bitrate");
                audioinfo[2] = xmlParser.getChildText(node, "listeners");

                return audioinfo;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return new String[]{"", "", ""};
        }

    }

    /**
     * The extras are numeric strings: position is parsed as an int and mediamax as a long, and any
     * of the three being null or non-numeric throws. The bar's max is set to 100 because
     * scaleProgress returns a percentage.
     */
    protected void handleProgress(Intent intent) {
        String progress = intent.getStringExtra("position");
        String max = intent.getStringExtra("mediamax");
        String song_ended = intent.getStringExtra("song_ended");
        long seekval = Integer.parseInt(progress);
        mediaDuration = Long.parseLong(max);

        songEnded = Integer.parseInt(song_ended);
        progressBar.setMax(100);
        progressBar.setProgress((int) scaleProgress(seekval, mediaDuration));
        currentTimeView.setText(timeFormatter.formatTime(seekval));


        // Tracing the counter: the first broadcast fetches and sets it to 1, the next 299 raise it
        // to 300, and the one after resets it to 0. The broadcast after that fetches again, so
        // fetches are 301 broadcasts apart.
        if (titleUpdateCounter == 0) {
            // streamUrl and stationUser are read when the task starts, so a fetch begun before a
            // station switch still asks about the old station.
            new AudioInfoTask().execute(streamUrl, stationUser);
            titleUpdateCounter++;
            Log.v("test", "title updated");
        } else {
            if (titleUpdateCounter < 300) {// poll for title changes every 300 progress updates
                titleUpdateCounter++;
            } else {
                titleUpdateCounter = 0;
            }
        }
        Log.v("test", "counter " + titleUpdateCounter);
    }

}
