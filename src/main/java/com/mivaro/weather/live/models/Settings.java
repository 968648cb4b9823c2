package com.mivaro.weather.live.models;

/**
 * The first-start settings, saved with Gson as KEY_SETTINGS.
 */
public class Settings {
    /**
     * Every flag defaults to false when it is absent from the saved JSON.
     */
    public boolean isTemperatureF;
    public boolean isTimeFormat12;
    public boolean isLockScreen;
    public boolean isDailyNotification;
    public boolean isOngoingNotification;
}
