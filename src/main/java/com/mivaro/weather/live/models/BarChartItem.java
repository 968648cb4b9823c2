package com.mivaro.weather.live.models;

/**
 * One bar of the daily temperature chart: its range, position and the scale's largest range.
 */
public class BarChartItem {
    public int progress;
    public int progressMax;
    public int min;
    public int max;

    /**
     * progressMax is not set here and stays 0 until it is assigned separately.
     */
    public BarChartItem(int progress, int min, int max) {
        this.progress = progress;
        this.min = min;
        this.max = max;
    }
}
