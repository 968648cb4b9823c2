package com.mivaro.weather.live.widgets.hourly;

/**
 * One row of a widget list: an hour (temperature, repeated in temperatureMax) or a day (tempMax,
 * tempMin), in °F as the server sends it; time in epoch milliseconds.
 */
public class HourlyItem {
    public String icon;
    /**
     * Milliseconds, not seconds, so it compares directly with System.currentTimeMillis.
     */
    public long time;
    public double temperature;
    public double temperatureMax;
    public double tempMax;
    public double tempMin;
}
