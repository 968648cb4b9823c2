package com.mivaro.weather.live.news;

import android.content.Context;

/**
 * App start of the daily weather news.
 */
public class NewsManager {

    /**
     * Nothing to prepare: the feature keeps its state in the preferences WeatherNewsHelper reads.
     */
    public static void initialize(Context context) {
    }

    /**
     * With the news setting on, the screen service runs so that a screen-on can show the news.
     */
    public static void register(Context context) {
        // With the setting off nothing is started, and a service that is already running is not
        // stopped here.
        if (WeatherNewsHelper.isEnabled(context)) {
            WeatherNewsHelper.startScreenService(context);
        }
    }
}
