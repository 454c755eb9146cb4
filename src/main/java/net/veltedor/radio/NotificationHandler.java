/*
 * Handles a tap on a push notification by opening MainActivity with the notification's radio_id as
 * an extra; that extra is null when the payload has no data or no such key.
 */
package net.veltedor.radio;

import android.app.Application;
import android.content.Intent;

import com.onesignal.OSNotificationOpenedResult;
import com.onesignal.OneSignal;

import org.json.JSONObject;

public class NotificationHandler implements OneSignal.OSNotificationOpenedHandler {

    private Application application;
    String radioId;

    public NotificationHandler(Application application) {
        this.application = application;
    }

    private void launchMain() {
        Intent mainIntent = new Intent(application, MainActivity.class);
        mainIntent.putExtra("radio_id", radioId);
        // NEW_TASK is needed to start an activity from the application context. REORDER_TO_FRONT
        // brings an existing MainActivity forward instead of stacking another one.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        application.startActivity(mainIntent);
    }

    @Override
    public void notificationOpened(OSNotificationOpenedResult result) {
        JSONObject data = result.getNotification().getAdditionalData();
        // Without data, no station is picked.
        radioId = null;
        if (data != null) {
            radioId = data.optString("radio_id", null);
        }
        launchMain();
    }
}
