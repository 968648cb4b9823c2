/*
 * Holds a Context and, on each call, asks NotificationManagerCompat for the app's current
 * notification setting, so a change the user makes in system settings shows up at the next call.
 */
package com.mivaro.weather.live.helpers;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

/**
 * Whether the user lets the app post notifications.
 */
public class NotificationChecker {
    private final Context context;

    public NotificationChecker(Context context) {
        this.context = context;
    }

    public boolean areNotificationsEnabled() {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
