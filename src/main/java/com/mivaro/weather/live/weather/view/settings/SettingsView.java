package com.mivaro.weather.live.weather.view.settings;

/**
 * A screen with precipitation: redraws it in the chosen unit.
 */
public interface SettingsView {
    /**
     * Takes no unit; the implementer reads the current precipitation setting itself.
     */
    void onPrecipitationUnitChanged();
}
