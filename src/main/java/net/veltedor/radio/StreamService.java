/*
 * Streams one station URL through an ExoMedia AudioPlayer inside a foreground service that is
 * driven entirely by intent actions sent to onStartCommand. A start-foreground action builds the
 * notification, registers a call-state listener, loads the stream and starts a one-second progress
 * loop. Play, pause and update actions only change the notification after that start action has
 * built it. Playback state reaches the rest of the app through three reused broadcast intents:
 * buffering, playing or stopped, and position. The player and station fields are static and shared
 * by every callback, so any callback may find the player null after another callback has released
 * it.
 */
package net.veltedor.radio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.devbrackets.android.exomedia.AudioPlayer;
import com.devbrackets.android.exomedia.listener.OnBufferUpdateListener;
import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnErrorListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;
import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * Foreground service that streams one station at a time. The station fields and the player are
 * static, so they outlive a single instance of this service while the process lives. This service
 * registers itself as all four AudioPlayer listeners on each player it creates.
 */
public class StreamService extends Service implements OnPreparedListener, OnBufferUpdateListener, OnCompletionListener, OnErrorListener {

    /**
     * Only used as the "stationIndex" extra of the notification's tap intent, so opening the
     * notification returns to this station.
     */
    private static int stationIndex;
    /**
     * Sent as the "song_ended" extra of every progress broadcast, as a string.
     */
    private static int songEnded;
    private String tag = getClass().getSimpleName();
    private TelephonyManager telephonyManager;
    private PhoneStateListener phoneStateListener;
    /**
     * Set only when a ringing or off-hook state paused a playing player, so the idle state resumes
     * playback that a call interrupted but not playback the user paused.
     */
    private boolean pausedByCall=false;
    /**
     * Replaced together with streamUrl and stationImageUrl whenever a start command carries
     * "stationURL"; shown as the notification's station name.
     */
    private static String stationName;
    /**
     * Mapped through ImageCache.getCacheFileName to a local file, which becomes the notification
     * logo.
     */
    private static String stationImageUrl;
    /**
     * Becomes null whenever a player is discarded, in onCompletion, onBufferingUpdate, updateProgress, releasePlayer and
     * onDestroy, and loadStream creates a new one.
     */
    private static AudioPlayer mediaPlayer;
    /**
     * loadStream parses this, so some start command, this one or an earlier one, must have carried
     * a "stationURL" extra.
     */
    private static String streamUrl;
    /**
     * Non-null only after a start-foreground action has built the notification; the play, pause
     * and update actions test it before calling notify.
     */
    private NotificationCompat.Builder notificationBuilder;
    private Notification notification;
    /**
     * Last values read by updateProgress and sent as strings in the progress broadcast.
     */
    long position;
    long duration;
    /**
     * Created once in onCreate and reused; putExtra overwrites the same key, so each broadcast
     * carries only the latest value.
     */
    Intent bufferingIntent;
    Intent progressIntent;
    Intent playbackIntent;
    RemoteViews remoteViews;
    /**
     * Created while the service is constructed on the main thread, so progressRunnable runs on the
     * main looper alongside the player callbacks.
     */
    private final Handler handler = new Handler();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Called only by the call listener, after it has checked that the player exists and is
     * playing.
     */
    private void pausePlayer(){
        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        } catch (IllegalStateException e){
            e.printStackTrace();
        }
    }

    /**
     * Reuses the current player or builds one with this service as all four listeners; the outcome
     * arrives later through onPrepared or onError.
     */
    private void loadStream(){
        Uri songUri = Uri.parse(streamUrl);
        Log.v("url", streamUrl);
        try {
            if (mediaPlayer == null) {
                mediaPlayer = new AudioPlayer(getApplicationContext());
                mediaPlayer.setOnCompletionListener(this);
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.setOnErrorListener(this);
                mediaPlayer.setOnBufferUpdateListener(this);
            }

            // Clears any earlier source, since the same player may already hold the previous
            // station.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(songUri);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            // Sent before prepareAsync(), so the buffering start always precedes the buffering end
            // that onPrepared or onError sends.
            broadcastBufferingStart();
            // Returns at once; onPrepared starts playback once the stream is ready.
            mediaPlayer.prepareAsync();
            Log.d(tag,"LoadClip Done");

        } catch (Throwable t) {
            Log.d(tag, t.toString()+"111111");
            // Ends the buffering state that may have been broadcast, as a player error would.
            onError(new Exception(t));
        }
    }

    /**
     * Called only by the call listener when the call ends, after it has checked that the player
     * exists.
     */
    private void resumePlayer (){
        try {
            if (!mediaPlayer.isPlaying()) {
                mediaPlayer.start();
            }
        }
        catch (IllegalStateException e){
            e.printStackTrace();
            Log.e("PlayerService", "Problem");
        }
    }

    /**
     * Builds a player as soon as the service is created; loadStream builds another only if an
     * error or a restart has dropped this one.
     */
    @Override
    public void onCreate() {

        // Receivers filter on these action strings; the extras they carry are string values "1" or
        // "0", plus the progress numbers.
        bufferingIntent = new Intent("net.veltedor.radio.broadcastbuffer");
        progressIntent = new Intent("net.veltedor.radio.seekprogress");
        playbackIntent = new Intent("net.veltedor.radio.broadcastplaystop");
        mediaPlayer = new AudioPlayer(getApplicationContext());
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnBufferUpdateListener(this);
        mediaPlayer.reset();
    }

    private void broadcastBufferingEnd() {
        bufferingIntent.putExtra("buffering","0");
        sendBroadcast(bufferingIntent);
    }

    private void broadcastBufferingStart() {
        bufferingIntent.putExtra("buffering","1");
        sendBroadcast(bufferingIntent);
    }

    private void broadcastPlaying() {
        playbackIntent.putExtra("isPlaying","1");
        sendBroadcast(playbackIntent);
    }

    private void broadcastStopped() {
        playbackIntent.putExtra("isPlaying","0");
        sendBroadcast(playbackIntent);
    }

    /**
     * Re-posts itself 1000 ms after each update; if anything throws before the re-post, the loop
     * ends until startProgressUpdates runs again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                updateProgress();
                handler.postDelayed(this, 1000);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private void startProgressUpdates() {
        // Removing the pending run first keeps a second start command from running two loops at
        // once.
        handler.removeCallbacks(progressRunnable);
        handler.postDelayed(progressRunnable, 1000);
    }

    /**
     * Releases the player and drops the reference so the next loadStream builds a fresh one.
     * "Stopped" is broadcast even when there was no player.
     */
    private void releasePlayer(){
        try {
                if (mediaPlayer != null) {

                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stopPlayback();
                    }
                    mediaPlayer.reset();
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                broadcastStopped();
            }
            catch (IllegalStateException e){
                e.printStackTrace();
                Log.e("PlayerService", "Problem");
            }
    }

    /**
     * Acts and broadcasts only when the isPlaying() check differs from the request, so repeated taps send
     * no duplicate broadcasts. Without a player, after an error released it, nothing happens.
     */
    private void togglePlayback(boolean playOn){
        try {
            if (mediaPlayer == null) {
                return;
            }
            if (!playOn && mediaPlayer.isPlaying()){
                mediaPlayer.pause();
                broadcastStopped();
            }
            else if (playOn && !mediaPlayer.isPlaying()){
                mediaPlayer.start();
                broadcastPlaying();
            }
        }
        catch (IllegalStateException e){
            e.printStackTrace();
        }
    }

    /**
     * Ends the buffering state before starting playback, so receivers see buffering "0" and then
     * isPlaying "1".
     */
    @Override
    public void onPrepared() {
        Log.d(tag, "Stream is prepared");

        broadcastBufferingEnd();
        mediaPlayer.start();
        broadcastPlaying();
    }

    @Override
    public boolean onError(Exception e) {

        // releasePlayer also broadcasts "stopped" and nulls the player, so later play taps do
        // nothing until a new start command loads the stream.
        broadcastBufferingEnd();
        releasePlayer();
        // Returning true tells the player the error was handled.
        return true;
    }

    /**
     * The end of a live stream is treated as a dropout: with internet the player is discarded and
     * loadStream builds a new one, and without internet only a toast is shown and the old player
     * stays.
     */
    @Override
    public void onCompletion() {
        Log.v(tag, " onCompletion");
        broadcastStopped();
        if (((RadioApp)getApplication()).isInternetAvailable()) {
        try {
            if (!mediaPlayer.isPlaying()){
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
                loadStream();
            }
        }
        catch (IllegalStateException e){
            e.printStackTrace();
        }}
        else {
            Toast noInt = Toast.makeText(this, getResources().getString(R.string.network_problem),
                    Toast.LENGTH_LONG);
            noInt.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            noInt.show();
        }
    }

    @Override
    public void onBufferingUpdate(int percent) {

        Log.d(tag, "PlayerService onBufferingUpdate : " + percent + "%");

        // At 100 percent with a network, a player failing the isPlaying() check is
        // rebuilt and the stream reloaded.
        if (percent == 100 && ((RadioApp)getApplication()).isNetworkConnected()){
            try {
                if (!mediaPlayer.isPlaying()){
                    mediaPlayer.reset();
                    mediaPlayer.release();
                    mediaPlayer = null;
                    loadStream();
                }
            }
            catch (IllegalStateException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs once a second from progressRunnable; any exception is treated as a broken player and,
     * with a network, leads to a fresh player and a reload.
     */
    protected void updateProgress() {
        try {
            // only while the player is playing
            if (mediaPlayer.isPlaying()) {
                // take current position and duration from mediaPlayer
                position = mediaPlayer.getCurrentPosition();
                duration = mediaPlayer.getDuration();
                // broadcast seekbar position and duration
                progressIntent.putExtra("position", String.valueOf(position));
                progressIntent.putExtra("mediamax", String.valueOf(duration));
                progressIntent.putExtra("song_ended", String.valueOf(songEnded));
                sendBroadcast(progressIntent);
            }
        }
        catch (Exception e){
            e.printStackTrace();
            Log.e("PlayerService", "Problem");
            if (((RadioApp)getApplication()).isNetworkConnected()){
                // An error may have released the player already.
                if (mediaPlayer != null) {
                    mediaPlayer.reset();
                    mediaPlayer.release();
                }
                mediaPlayer = null;
                loadStream();
            }
        }
    }


    /**
     * Tears down in the order the other paths depend on: unregistering the call listener, removing
     * the notification, stopping the progress loop and then releasing the player.
     */
    @Override
    public void onDestroy() {
        if(phoneStateListener != null){
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        ((RadioApp)getApplication()).cancelNotification();
        // Without this, a later tick would find the player null, fail inside updateProgress and
        // call loadStream, building a new player after the service is destroyed.
        handler.removeCallbacks(progressRunnable);
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stopPlayback();
                }
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
        catch (IllegalStateException e){
            e.printStackTrace();
            Log.e("PlayerService", "Problem2");
        }
        stopSelf();
        super.onDestroy();
    }

    /**
     * stationIndex keeps its old value without its extra. "stationURL" replaces the URL, name and
     * image URL together. The audio title is read again on every call; without one, the shown
     * title stays.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        // A restart after the process was killed brings no intent and nothing to play.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (intent.hasExtra("stationIndex")) {
            // The current value is the fallback, although hasExtra already guarantees the extra
            // exists.
            stationIndex = intent.getIntExtra("stationIndex", stationIndex);
        }
        if (intent.hasExtra("stationURL")) {
            streamUrl = intent.getStringExtra("stationURL");
            stationName = intent.getStringExtra("stationName");
            stationImageUrl = intent.getStringExtra("stationImgUrl");
        }

        // Null when the extra is absent; the shared path below then leaves the shown title alone.
        String stationStreamTitle = intent.getStringExtra("stationAudioTitle");
        // Each start builds the view anew; the other actions change the one that shows the title
        // and the logo drawn into it.
        if (remoteViews == null || intent.getAction().equals("net.veltedor.foregroundservice.action.startforeground")) {
            remoteViews = new RemoteViews(getPackageName(), R.layout.streaming_notification);
        }
        // All five PendingIntents use request code 0 but differ in action, so Android keeps them
        // as separate intents; flags 0 reuses an existing PendingIntent for the same intent.
        Intent previousIntent = new Intent(this, StreamService.class);
        previousIntent.setAction("net.veltedor.foregroundservice.action.prev");
        PendingIntent ppreviousIntent = PendingIntent.getService(this, 0,
                previousIntent, 0);

        Intent playIntent = new Intent(this, StreamService.class);
        playIntent.setAction("net.veltedor.foregroundservice.action.play");
        PendingIntent pplayIntent = PendingIntent.getService(this, 0,
                playIntent, 0);

        Intent stopIntent = new Intent(this, StreamService.class);
        stopIntent.setAction("net.veltedor.foregroundservice.action.stopforeground");
        PendingIntent pstopIntent = PendingIntent.getService(this, 0,
                stopIntent, 0);

        Intent pauseIntent = new Intent(this, StreamService.class);
        pauseIntent.setAction("net.veltedor.foregroundservice.action.pause");
        PendingIntent ppauseIntent = PendingIntent.getService(this, 0,
                pauseIntent, 0);

        Intent nextIntent = new Intent(this, StreamService.class);
        nextIntent.setAction("net.veltedor.foregroundservice.action.next");
        PendingIntent pnextIntent = PendingIntent.getService(this, 0,
                nextIntent, 0);


        // The shared path always shows the pause button, which suits a start action that begins
        // playback; the pause branch switches it back to play.
        remoteViews.setOnClickPendingIntent(R.id.notif_play_button, ppauseIntent);
        remoteViews.setOnClickPendingIntent(R.id.notif_stop_button, pstopIntent);
        remoteViews.setImageViewResource(R.id.notif_play_button, R.drawable.img_btn_notif_pause);
        remoteViews.setTextViewText(R.id.notif_station_name, stationName);
        if (stationStreamTitle != null) {
            remoteViews.setTextViewText(R.id.notif_current_audio, stationStreamTitle);
        }

        // Tapping the notification opens MainActivity with the current stationIndex; NEW_TASK
        // together with CLEAR_TASK replaces any existing task.
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction("net.veltedor.foregroundservice.action.main");
        notificationIntent.putExtra("stationIndex",stationIndex);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);

        if (intent.getAction().equals("net.veltedor.foregroundservice.action.startforeground")) {
            //Intent radio start intent filter
            Log.i(tag, "Received Start Foreground Intent ");

            //Starting telephonyManager listener
            Log.v(tag, "Starting telephony");
            telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

            //Defining behaviour if listener state changes
            Log.v(tag, "Starting Listener");
            // A station started before left its listener registered.
            if (phoneStateListener != null) {
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
            phoneStateListener = new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int state, String incomingNumber) {
                    Log.v(tag, "Starting CallStateChanged");
                    switch (state) {
                        //when the call is over, resume playback if a call paused it
                        case TelephonyManager.CALL_STATE_IDLE:
                            if (mediaPlayer != null && pausedByCall) {
                                pausedByCall = false;
                                resumePlayer();
                            }
                            break;
                        //if phone is ringing or in call radio is paused, but state is remembered
                        case TelephonyManager.CALL_STATE_OFFHOOK:
                        case TelephonyManager.CALL_STATE_RINGING:
                            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                                pausePlayer();
                                pausedByCall = true;
                            }
                            break;
                    }
                }
            };
            //Register the listener with the telephony manager
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

            // The builder only supplies the channel; the layout, flags, icon, tap intent and
            // priority are then set directly on the built notification.
            notificationBuilder = new NotificationCompat.Builder(this, PlaybackUtils.audioChannelId);
            notification = notificationBuilder.build();
            notification.contentView = remoteViews;
            notification.flags = Notification.FLAG_ONGOING_EVENT;
            notification.icon = R.mipmap.appicon;
            notification.contentIntent = pendingIntent;
            notification.priority = Notification.PRIORITY_MAX;
            // The play, pause and update branches call notify with the same id 1111, so they
            // replace this notification.
            startForeground(1111, notification);
            final File f = getFileStreamPath(ImageCache.getCacheFileName(stationImageUrl));
            // Picasso loads the cached logo asynchronously, resizes it to 184 by 128 and posts
            // notification 1111 again with the image set in the view.
            Picasso.with(this)
                    .load(f)
                    .resize(184, 128)
                    .into(remoteViews, R.id.notif_station_icon, 1111, notification);
            // Loading starts before the progress loop; updateProgress sends nothing until
            // isPlaying is true.
            loadStream();
            startProgressUpdates();

        }

        //Intent radio play intent filter
        else if (intent.getAction().equals("net.veltedor.foregroundservice.action.play")) {
            Log.i(tag, "Clicked Play");
            // togglePlayback broadcasts only when the state really changes, but the button below
            // flips either way.
            togglePlayback(true);
            if (notificationBuilder != null) {
                remoteViews.setOnClickPendingIntent(R.id.notif_play_button, ppauseIntent);
                remoteViews.setImageViewResource(R.id.notif_play_button, R.drawable.img_btn_notif_pause);
                notification.contentView = remoteViews;
                NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(1111, notification);
            }
        }

        //Intent radio pause intent filter
        else if (intent.getAction().equals("net.veltedor.foregroundservice.action.pause")) {
            Log.i(tag, "Clicked Play");
            togglePlayback(false);
            if (notificationBuilder != null) {
                // The button now sends the play action, so each tap alternates between the pause
                // and play branches.
                remoteViews.setOnClickPendingIntent(R.id.notif_play_button, pplayIntent);
                remoteViews.setImageViewResource(R.id.notif_play_button, R.drawable.img_btn_noif_play);
                notification.contentView = remoteViews;
                NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(1111, notification);
            }
        }

        //Intent notification text update intent filter
        else if (intent.getAction().equals("net.veltedor.foregroundservice.action.update")) {
            Log.i(tag, "Clicked Play");
            if (notificationBuilder != null) {
                remoteViews.setTextViewText(R.id.notif_station_name, stationName);
                // Unlike the shared path, this sets the title even when the extra is absent.
                remoteViews.setTextViewText(R.id.notif_current_audio, stationStreamTitle);
                notification.contentView = remoteViews;
                NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(1111, notification);
            }
        }
        //Intent radio previous intent filter
        else if (intent.getAction().equals("net.veltedor.foregroundservice.action.prev")) {
            Log.i(tag, "Clicked Previous");
        }


        //Intent radio next intent filter
        else if (intent.getAction().equals("net.veltedor.foregroundservice.action.next")) {
            Log.i(tag, "Clicked Next");
        }


        //Intent radio foreground stop intent filter
        else if (intent.getAction().equals("net.veltedor.foregroundservice.action.stopforeground")) {
            Log.i(tag, "Received Stop Foreground Intent");
            // stopForeground(true) also removes the notification; releasePlayer broadcasts
            // "stopped", and stopSelf leads to onDestroy.
            stopForeground(true);
            releasePlayer();
            stopSelf();
        }
        // Only an explicit stop returns START_NOT_STICKY; after any other action the system may
        // restart the service with a null intent, which the check at the top of this method
        // handles.
        if (intent.getAction().equals("net.veltedor.foregroundservice.action.stopforeground")){
            return START_NOT_STICKY ;
        }
        else {
            return START_STICKY;
        }
    }
}
