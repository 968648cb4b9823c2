package com.mivaro.weather.live.models;

/**
 * The units the radar screen is shown in: temperature ("F"/"C") and wind speed.
 */
public class AppSettings {
    public String tempUnit;
    public String windUnit;

    /**
     * Both units are stored as passed. There is no check, and null is kept.
     */
    public AppSettings(String tempUnit, String windUnit) {
        this.tempUnit = tempUnit;
        this.windUnit = windUnit;
    }
}
