package com.mivaro.weather.live;

/**
 * App-wide constants.
 */
public class Constants {

    /**
     * The more-days list shows no native ad rows; DailyFragment reads this but keeps the days only.
     */
    public static final boolean USE_AD_NATIVE = false;
}
