/*
 * Stand-in for the OneSignal 4 push SDK (com.onesignal), whose pushes need Play services and the
 * OneSignal server. The set-up calls keep what they are given; openNotification does what the
 * push server and a tap on the notification would.
 */
package com.onesignal;

import android.content.Context;

import org.json.JSONObject;

public class OneSignal {

    public interface OSNotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenedResult result);
    }

    static Context appContext;
    static OSNotificationOpenedHandler openedHandler;
    static boolean unsubscribeWhenDisabled;
    static String appId;

    public static void initWithContext(Context context) {
        appContext = context;
    }

    public static void setNotificationOpenedHandler(OSNotificationOpenedHandler handler) {
        openedHandler = handler;
    }

    public static void unsubscribeWhenNotificationsAreDisabled(boolean set) {
        unsubscribeWhenDisabled = set;
    }

    public static void setAppId(String id) {
        appId = id;
    }

    /** Hands the registered handler an opened notification that carries this data. */
    public static void openNotification(JSONObject additionalData) {
        if (openedHandler != null) {
            openedHandler.notificationOpened(new OSNotificationOpenedResult(new OSNotification(additionalData)));
        }
    }
}
