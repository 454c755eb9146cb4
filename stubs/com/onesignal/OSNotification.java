/*
 * Stand-in for the OneSignal 4 SDK's OSNotification.
 */
package com.onesignal;

import org.json.JSONObject;

/**
 * Carries only additional data, unlike OneSignal's notification.
 */
public class OSNotification {

    private final JSONObject additionalData;

    OSNotification(JSONObject additionalData) {
        this.additionalData = additionalData;
    }

    public JSONObject getAdditionalData() {
        return additionalData;
    }
}
