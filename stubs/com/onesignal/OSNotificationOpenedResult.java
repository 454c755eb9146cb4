/*
 * Stand-in for the OneSignal 4 SDK's OSNotificationOpenedResult.
 */
package com.onesignal;

/**
 * Has no getAction, unlike OneSignal's result.
 */
public class OSNotificationOpenedResult {

    private final OSNotification notification;

    OSNotificationOpenedResult(OSNotification notification) {
        this.notification = notification;
    }

    public OSNotification getNotification() {
        return notification;
    }
}
