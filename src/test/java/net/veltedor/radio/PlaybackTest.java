/*
 * Plays streams end to end against the local site: MainActivity's autoplay asks for StreamService,
 * the test delivers that intent through AppHost.startService, and then the service's broadcasts,
 * its foreground notification and the player screen are checked. A receiver registered before each
 * test records the buffering, play/stop and progress broadcasts in order in heard, so tests
 * compare leading runs of that list or count progress ticks over a span of looper time. The tests
 * also cover notification actions, phone calls, the end or failure of a stream, the share button
 * and PlayerFragment's progress scaling and stream-info polling.
 */
package net.veltedor.radio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/** Native graphics, so that the logo cached as a real PNG is decoded again for the notification. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaybackTest extends AppHost {

    /**
     * Set by play() or by the test itself, and read by text().
     */
    private MainActivity main;
    /** The service's broadcasts in order, as "extra=value". */
    private final List<String> heard = new ArrayList<>();

    /**
     * One receiver listens to all three actions under the app's package prefix; it is registered
     * before each test so no early broadcast is missed.
     */
    @Before
    public void listen() {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each extra present adds one entry, so an intent with "buffering" set to "1" adds
                // "buffering=1"; position broadcasts are kept only as "progress" since tests only
                // count them.
                for (String extra : new String[]{"buffering", "isPlaying", "position"}) {
                    if (intent.hasExtra(extra)) {
                        heard.add(extra.equals("position") ? "progress" : extra + "=" + intent.getStringExtra(extra));
                    }
                }
            }
        };
        for (String action : new String[]{"broadcastbuffer", "broadcastplaystop", "seekprogress"}) {
            app.registerReceiver(receiver, new IntentFilter("net.veltedor.radio." + action));
        }
    }

    /** Loads the stations, opens the main screen and starts the service that its autoplay asks for. */
    private Intent play() {
        // The site's data drives which service intent the screen sends, and autoplay sends it
        // without any tap.
        main = launchMain(loadFromSite());
        // Waiting for the logo to be cached first lets the notification pick it up from the cache
        // later.
        runUntil(() -> ImageCache.isCached(app, "http://sp.radio-station.example/mobile-app/images/logo1.png"));
        Intent start = nextService();
        startService(start);
        // The pause icon on the play button shows the screen has heard that playback began.
        runUntil(() -> icon(main.findViewById(R.id.btnPlay)) == R.drawable.btn_pause);
        return start;
    }

    /**
     * Gives the resource id the drawable was created from, so icons can be compared with
     * R.drawable values.
     */
    private static int icon(View image) {
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Inflates the RemoteViews of notification 1111, the id the service posts and keeps in the
     * foreground, so its views can be read like ordinary ones.
     */
    private View notificationView() {
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1111);
        return notification.contentView.apply(app, null);
    }

    /**
     * The service picks its behaviour from the action, so each helper call names one of its
     * commands.
     */
    private Intent action(String name) {
        return new Intent(app, StreamService.class).setAction("net.veltedor.foregroundservice.action." + name);
    }

    /**
     * Clears heard, advances the main looper by the given time and counts the progress broadcasts;
     * 0 over three seconds means playback is not ticking.
     */
    private int progressIn(Duration time) {
        heard.clear();
        shadowOf(Looper.getMainLooper()).idleFor(time);
        return (int) heard.stream().filter("progress"::equals).count();
    }

    /**
     * The site reports how many listeners hold the stream, which drops to 0 once the service has
     * closed its connection.
     */
    private String listeners() {
        return new XmlParser().fetchXml("http://stream.radio-station.example:2199/rpc/mainradio/streaminfo.get?x=1");
    }

    @Test
    public void playingAStationStreamsShowsItsInfoAndTappingAgainStops() {
        Intent start = play();

        assertEquals("net.veltedor.foregroundservice.action.startforeground", start.getAction());
        assertEquals("http://stream.radio-station.example:9001/main", start.getStringExtra("stationURL"));
        // Opening a stream always shows buffering first, then its end, then the playing state, in
        // exactly this order.
        assertEquals(List.of("buffering=1", "buffering=0", "isPlaying=1"), heard.subList(0, 3));
        assertEquals(1111, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Veltedor Radio", ((TextView) notificationView().findViewById(R.id.notif_station_name)).getText());
        // The icon leaves the default logo only once the cached logo has been decoded into the
        // notification.
        runUntil(() -> icon(notificationView().findViewById(R.id.notif_station_icon)) != R.drawable.default_starion_logo);

        // Waits for the stream info fetch to fill the duration label.
        runUntil(() -> text(R.id.songTotalDurationLabel).equals("64"));
        assertEquals("Listeners: 1", text(R.id.listenerNbr));
        // The title label carries one leading character before the song, so it is dropped before
        // comparing.
        String song = text(R.id.songTitle).substring(1);
        assertFalse(song.isEmpty());
        // The screen passes each new song title to the service in a fresh start intent; delivering
        // it updates the notification's audio line.
        Intent update = nextService();
        assertEquals(song, update.getStringExtra("stationAudioTitle"));
        startService(update);
        assertEquals(song, ((TextView) notificationView().findViewById(R.id.notif_current_audio)).getText());
        // "0:03" is three seconds of progress ticks formatted as minutes and padded seconds.
        runUntil(() -> text(R.id.songCurrentDurationLabel).equals("0:03"));
        assertTrue(((ProgressBar) main.findViewById(R.id.songProgressBar)).getProgress() >= 0);

        // Tapping while playing asks for a stop, which the service answers with START_NOT_STICKY,
        // leaving the foreground and stopping itself; AppHost then destroys it.
        main.findViewById(R.id.btnPlay).performClick();
        Intent stop = nextService();
        assertEquals(Service.START_NOT_STICKY, startService(stop));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
        runUntil(() -> icon(main.findViewById(R.id.btnPlay)) == R.drawable.btn_play);
        assertTrue(heard.contains("isPlaying=0"));
        runUntil(() -> listeners().contains("<listeners>0</listeners>"));
    }

    @Test
    public void nextAndPreviousWrapRoundTheList() {
        main = launchMain(loadFromSite());
        // Discards the autoplay intent so the next reads are the ones sent by the buttons.
        nextService();

        main.findViewById(R.id.btnPrevious).performClick();
        // With three stations and index 0, previous wraps to 2 and next from 2 wraps back to 0;
        // stationIndex is static and read straight from the class.
        assertEquals(2, PlayerFragment.stationIndex);
        assertEquals("Third Radio", nextService().getStringExtra("stationName"));
        main.findViewById(R.id.btnNext).performClick();
        assertEquals(0, PlayerFragment.stationIndex);
        assertEquals("Veltedor Radio", nextService().getStringExtra("stationName"));
    }

    @Test
    public void notificationButtonsAndCallsPauseAndResume() {
        play();
        Intent[] update = new Intent[1];
        // The title update intent arrives only after the info fetch, so it is awaited rather than
        // read at once.
        runUntil(() -> (update[0] = nextService()) != null);
        startService(update[0]);
        runUntil(() -> icon(notificationView().findViewById(R.id.notif_station_icon)) != R.drawable.default_starion_logo);

        // A pause keeps the service alive (START_STICKY) and keeps the song and logo in the
        // notification, switching only the button icon.
        assertEquals(Service.START_STICKY, startService(action("pause")));
        View paused = notificationView();
        assertEquals(R.drawable.img_btn_noif_play, icon(paused.findViewById(R.id.notif_play_button)));
        assertEquals(update[0].getStringExtra("stationAudioTitle"), ((TextView) paused.findViewById(R.id.notif_current_audio)).getText());
        assertNotEquals(R.drawable.default_starion_logo, icon(paused.findViewById(R.id.notif_station_icon)));
        assertEquals("isPlaying=0", heard.get(heard.size() - 1));
        assertEquals(0, progressIn(Duration.ofSeconds(3)));

        startService(action("play"));
        assertEquals(R.drawable.img_btn_notif_pause, icon(notificationView().findViewById(R.id.notif_play_button)));
        assertEquals("isPlaying=1", heard.get(heard.size() - 1));
        assertTrue(progressIn(Duration.ofSeconds(3)) > 0);

        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        // A ringing call stops the ticks and returning to idle resumes them, because the pause
        // came from the call and not from the user.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(0, progressIn(Duration.ofSeconds(3)));
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(progressIn(Duration.ofSeconds(3)) > 0);

        // a call does not resume what the user paused, and a stop while paused closes the stream
        startService(action("pause"));
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(0, progressIn(Duration.ofSeconds(3)));
        startService(action("stopforeground"));
        runUntil(() -> listeners().contains("<listeners>0</listeners>"));
    }

    @Test
    public void shareSendsTheStationsAltUrlAndSong() {
        play();
        View share = main.findViewById(R.id.btn_share_title);
        assertEquals(View.INVISIBLE, share.getVisibility());
        runUntil(() -> share.getVisibility() == View.VISIBLE);

        share.performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String sent = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(sent.endsWith("https://www.radio-station.example/ar/radio"));
        assertTrue(sent.contains(text(R.id.songTitle)));
    }

    @Test
    public void theEndOfAStreamReconnectsAndAnUnreachableOneStops() {
        play();
        startService(action("pause"));
        heard.clear();

        // Calling onCompletion while paused makes the service reconnect on its own: it reports
        // stopped, buffers again and plays.
        service.onCompletion();
        runUntil(() -> heard.contains("isPlaying=1"));
        assertEquals(List.of("isPlaying=0", "buffering=1", "buffering=0", "isPlaying=1"), heard.subList(0, 4));

        heard.clear();
        // Nothing answers on this port, so after buffering the service reports stopped; the empty
        // logo URL is passed on and is not cached.
        startService(action("startforeground").putExtra("stationURL", "http://stream.radio-station.example:9009/none")
                .putExtra("stationName", "Gone").putExtra("stationImgUrl", ""));
        runUntil(() -> heard.contains("isPlaying=0"));
        assertEquals(List.of("buffering=1", "buffering=0", "isPlaying=0"), heard.subList(0, 3));
    }

    @Test
    public void aStreamErrorStopsAndTheNextTickReconnects() {
        play();
        heard.clear();

        // After an error the play action first reports buffering off and stopped; the reconnection
        // then comes with the next tick and repeats the usual start order.
        service.onError(new IOException("stream broke"));
        startService(action("play"));
        assertEquals(List.of("buffering=0", "isPlaying=0"), heard.subList(0, 2));
        runUntil(() -> heard.contains("isPlaying=1"));
        assertEquals(List.of("buffering=1", "buffering=0", "isPlaying=1"), heard.subList(2, 5));

        // a restart by the system after the process was killed brings no intent
        assertEquals(Service.START_NOT_STICKY, startService(null));
    }

    @Test
    public void bufferingAndPlayStopBroadcastsSetThePlayButton() {
        // No service runs here: the broadcasts are sent by hand to show the screen reacts to them
        // alone.
        main = launchMain(new Intent());
        ImageButton button = main.findViewById(R.id.btnPlay);

        app.sendBroadcast(new Intent("net.veltedor.radio.broadcastbuffer").putExtra("buffering", "1"));
        shadowOf(Looper.getMainLooper()).idle();
        // While buffering the button shows the loading icon and is disabled so it cannot be tapped
        // twice; the end of buffering shows pause and enables it again.
        assertEquals(R.drawable.btn_loading, icon(button));
        assertFalse(button.isEnabled());
        app.sendBroadcast(new Intent("net.veltedor.radio.broadcastbuffer").putExtra("buffering", "0"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.btn_pause, icon(button));
        assertTrue(button.isEnabled());
        app.sendBroadcast(new Intent("net.veltedor.radio.broadcastplaystop").putExtra("isPlaying", "0"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.btn_play, icon(button));
        app.sendBroadcast(new Intent("net.veltedor.radio.broadcastplaystop").putExtra("isPlaying", "1"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.btn_pause, icon(button));
    }

    /**
     * Feeds PlayerFragment one progress update directly, in milliseconds passed as strings,
     * without a running service.
     */
    private void progress(PlayerFragment fragment, long position, long duration) {
        fragment.handleProgress(new Intent().putExtra("position", String.valueOf(position))
                .putExtra("mediamax", String.valueOf(duration)).putExtra("song_ended", "0"));
    }

    /**
     * Each stream-info fetch logs "Loading image..." once under this tag, so the count tells how
     * many fetches were started.
     */
    private static long fetches() {
        return ShadowLog.getLogsForTag("AudioInfoLoadTask").stream().filter(l -> l.msg.equals("Loading image...")).count();
    }

    @Test
    public void progressScalesToADurationCeilingAndPollsStreamInfoEvery301Updates() throws Exception {
        main = launchMain(loadFromSite());
        PlayerFragment fragment = (PlayerFragment) main.getSupportFragmentManager().findFragmentById(R.id.mainHolder);
        ProgressBar bar = main.findViewById(R.id.songProgressBar);
        Field limit = PlayerFragment.class.getDeclaredField("durationLimit");
        limit.setAccessible(true);
        // The limit is a static field, so it is reset to 0 to keep earlier tests from changing the
        // scale.
        limit.setLong(null, 0);

        // With a known duration the bar is a plain percentage: 60000 of 120000 gives 50; this
        // first update also starts the first fetch.
        progress(fragment, 60000, 120000);
        assertEquals(50, bar.getProgress());
        assertEquals(1, fetches());
        // With no duration a ceiling is used: 1800 s showing 50 means a ceiling of 3600 s, and
        // 2520 s then gives 70.
        progress(fragment, 1800000, 0);
        assertEquals(50, bar.getProgress());
        progress(fragment, 2520000, 0);
        assertEquals(70, bar.getProgress());
        // At 2600 s the ceiling has grown to 5400 s, so 2600*100/5400 gives 48 by integer
        // division, and the label shows 2600 s as "43:20".
        progress(fragment, 2600000, 0);
        assertEquals(2600 * 100 / 5400, bar.getProgress());
        assertEquals("43:20", ((TextView) main.findViewById(R.id.songCurrentDurationLabel)).getText());

        // The four updates above were numbers 1 to 4; updates up to 301 start no new fetch, and
        // the 302nd starts the second, 301 updates after the first.
        for (int update = 5; update <= 301; update++) {
            progress(fragment, 1000, 0);
        }
        assertEquals(1, fetches());
        progress(fragment, 1000, 0);
        assertEquals(2, fetches());

        // the player screen is left while the fetches run
        main.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        // Both fetches must log their XML before the wait ends; the sleep and idle then deliver
        // their results after the fragment is gone, and the test passes as long as nothing throws.
        runUntil(() -> ShadowLog.getLogsForTag("xml").stream().filter(l -> l.msg.contains("<streaminfo>")).count() == 2);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
