package com.mivaro.weather.live.weather.view.daily;

/**
 * A screen with temperatures: redraws them in the chosen unit.
 */
public interface DailyWeatherView {
    /**
     * Takes no unit; the implementer reads the current temperature setting itself.
     */
    void onTemperatureUnitChanged();
}
