package com.mivaro.weather.live.weather.view.hourly;

/**
 * A screen with wind speeds: redraws them in the chosen unit.
 */
public interface HourlyWeatherView {
    /**
     * Takes no unit; the implementer reads the current wind-speed setting itself.
     */
    void onWindSpeedUnitChanged();
}
