package com.mivaro.weather.live.widgets;

import android.content.Context;

import com.mivaro.weather.live.helpers.WeatherFormatter;

/**
 * Widget start-up at app start: placed widgets redraw, and the clock receiver keeps their clocks
 * going.
 */
public class WidgetManager {

    /**
     * Redraws every placed widget at once. register must still be called so their clocks keep
     * ticking.
     */
    public static void initialize(Context context) {
        WeatherFormatter.refreshAllWidgets(context);
    }

    /**
     * TIME_TICK reaches only receivers registered at runtime, so this is done in the app process.
     */
    public static void register(Context context) {
        WidgetPrefs.registerClockReceiver(context);
    }
}
