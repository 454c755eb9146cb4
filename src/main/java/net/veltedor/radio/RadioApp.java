/*
 * Application object, created once per process before any activity. onCreate sets up a silent
 * notification channel, push notifications through OneSignal, and the two stores that activities
 * reach by casting getApplication(): stationStore for stations and linkStore for social links. It
 * also offers connectivity checks and a no-connection dialog for activities to call.
 */
package net.veltedor.radio;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.onesignal.OneSignal;

public class RadioApp extends Application {
    /**
     * Both are assigned in onCreate. SplashScreen fills them and MainActivity reads them.
     */
    public StationStore stationStore;
    public LinkStore linkStore;

    private void createNotificationChannel() {
        // Notification channels exist only from API 26 onward, so on older versions nothing is
        // created. Creating a channel whose id already exists does not change its settings.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // The id comes from PlaybackUtils, so notifications meant for this channel must be
            // posted with that same id. A null sound keeps the channel silent, and badges are
            // turned off.
            NotificationChannel channel = new NotificationChannel(PlaybackUtils.audioChannelId,
                    "Audio Service Channel",
                    NotificationManager.IMPORTANCE_DEFAULT);
            // Create the notification channel with a name, id, and importance level
            channel.setSound(null, null);
            channel.setShowBadge(false);
            // Create the notification channel

            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.createNotificationChannel(channel);
        }
    }

    public void cancelNotification() {
        NotificationManager nMgr = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // 1111 must equal the id the notification was posted with; cancelling an id that has no
        // notification does nothing.
        nMgr.cancel(1111);
    }

    //------------------Return true if a network connection exists and is connected--------------------------------
    public boolean isNetworkConnected() {
        // Returns the active network's connected flag, or false when there is no active network.
        ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        if (mNetworkInfo != null) {
            return mNetworkInfo.isConnected();
        }
        return false;
    }

    //------------------Return true if the data connection is operational--------------------------------
    public boolean isInternetAvailable() {
        // Uses the same test as isNetworkConnected: false with no active network, otherwise its
        // connected flag.
        ConnectivityManager cm = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) {
            return activeNetwork.isConnected();

        }
        return false;
    }

    /**
     * ctx should be an activity, since a dialog needs a window to show in. The OK button has an
     * empty handler and only closes the dialog.
     */
    public void showNoConnectionDialog(Context ctx) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(getResources().getString(R.string.no_connection_title));
        builder.setMessage(getResources().getString(R.string.no_connection_content));
        builder.setPositiveButton(getResources().getString(R.string.alert_ok_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setIcon(R.drawable.ic_launcher);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public void onCreate() {

        super.onCreate();
        createNotificationChannel();

        // OneSignal Initialization
        OneSignal.initWithContext(this);
        // Tapped push notifications go to NotificationHandler, which is given this application as
        // its context.
        OneSignal.setNotificationOpenedHandler(new NotificationHandler(this));
        OneSignal.unsubscribeWhenNotificationsAreDisabled(false);
        OneSignal.setAppId("YOUR_ONESIGNAL_APP_ID");


        // The stores are built at the end of onCreate, before any activity can read them.
        stationStore = new StationStore(this);
        linkStore = new LinkStore(this);

        Log.v("RadioApp", " app created...");


    }

    @Override
    public void onTerminate() {
        // The platform calls onTerminate only in emulated processes, so on real devices the
        // notification is not cancelled here.
        cancelNotification();
        super.onTerminate();
    }





}
