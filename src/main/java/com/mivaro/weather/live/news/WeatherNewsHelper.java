/*
 * Stores the weather-news feature's on/off flag, a daily shown marker and a counter in
 * preferences, and starts or stops a ScreenService to match the flag. setEnabled changes the flag:
 * it saves it, announces the change on the default EventBus, then starts or stops the service. A
 * single ScreenStateReceiver for screen on and off broadcasts is held in a static field shared by
 * the register and unregister calls. incrementTurnOffCount raises the counter and
 * canShowDescription reads it.
 */
package com.mivaro.weather.live.news;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.mivaro.weather.live.database.PreferenceHelper;
import com.mivaro.weather.live.models.Event;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import org.greenrobot.eventbus.EventBus;

public class WeatherNewsHelper {

    /**
     * Created on first registration and set back to null after a successful unregister, so the
     * next registration makes a fresh instance.
     */
    private static ScreenStateReceiver screenStateReceiver;

    public static boolean isSupported(Context context) {
        return false;
    }

    public static void markShownToday(Context context) {
        // The value is the current day as a day/month/year string. Calls on the same day write the
        // same value, and the first call of a new day replaces it.
        String value = UtilsLib.getDateTime(System.currentTimeMillis(), "dd/MM/yyyy");
        SharedPreference.setString(context, "com.utilityFLAG_SHOW_WEATHER_NEWS", value);

    }

    public static void incrementTurnOffCount(Context context) {
        // A missing key reads as 0, so the first call stores 1.
        int count = PreferenceHelper.getInt(context, "com.utilityCOUNT_TURN_OFF_DESCRIPTION", 0);
        PreferenceHelper.setInt(context, "com.utilityCOUNT_TURN_OFF_DESCRIPTION", count + 1);
    }

    public static void setEnabled(Context context, boolean enabled) {
        SharedPreference.setBoolean(context, "com.utilitySHOW_WEATHER_NEWS_ENABLE", enabled);
        // The flag is written before the event is posted and before the service is started or
        // stopped.
        EventBus.getDefault().post(Event.WEATHER_NEWS_STATUS_CHANGED);
        if (enabled) {
            startScreenService(context);
        } else {
            stopScreenService(context);
        }
    }

    public static boolean isEnabled(Context context) {
        // Nothing stored yet means disabled.
        return SharedPreference.getBoolean(context, "com.utilitySHOW_WEATHER_NEWS_ENABLE", false);
    }

    public static void registerScreenReceiver(Context context) {
        try {
            IntentFilter screenFilter = new IntentFilter();
            screenFilter.addAction(Intent.ACTION_SCREEN_ON);
            screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
            if (screenStateReceiver == null) {
                screenStateReceiver = new ScreenStateReceiver();
            }
            // The one instance receives both the screen on and the screen off actions.
            context.registerReceiver(screenStateReceiver, screenFilter);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    public static void unregisterScreenReceiver(Context context) {
        try {
            // only the registered instance can be unregistered
            if (screenStateReceiver != null) {
                // unregisterReceiver throws IllegalArgumentException for a receiver not registered
                // with this context; the catch logs it, and the field then stays set.
                context.unregisterReceiver(screenStateReceiver);
                screenStateReceiver = null;
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    public static void startScreenService(Context context) {
        // Stopping first makes each call a restart: a running ScreenService is stopped before the
        // new start request is sent.
        stopScreenService(context);
        context.startService(new Intent(context, ScreenService.class));
    }

    public static void stopScreenService(Context context) {
        context.stopService(new Intent(context, ScreenService.class));
    }

    public static boolean canShowDescription(Context context) {
        int count = PreferenceHelper.getInt(context, "com.utilityCOUNT_TURN_OFF_DESCRIPTION", 0);
        // Example: after ten calls to incrementTurnOffCount the stored count is 10 and this
        // returns false; with no stored count it returns true.
        return count < 10;
    }
}
