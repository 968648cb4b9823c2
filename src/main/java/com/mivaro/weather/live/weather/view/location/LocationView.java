package com.mivaro.weather.live.weather.view.location;

/**
 * A screen with the place's date: redraws it in the chosen format.
 */
public interface LocationView {
    /**
     * Takes no format; the implementer reads the current date setting itself.
     */
    void onDateFormatChanged();
}
