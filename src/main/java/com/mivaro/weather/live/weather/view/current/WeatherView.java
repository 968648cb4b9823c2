package com.mivaro.weather.live.weather.view.current;

/**
 * A screen showing current weather: redraws its times, the pressure and the background when those settings change.
 */
public interface WeatherView {
    /**
     * No value is passed, so each screen must read the new setting itself.
     */
    void onTimeFormatChanged();

    void onPressureUnitChanged();

    void onBackgroundSettingChanged();
}
