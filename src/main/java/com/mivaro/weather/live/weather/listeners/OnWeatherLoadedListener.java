package com.mivaro.weather.live.weather.listeners;

import android.view.View;

/**
 * Told of a tapped day, place or search result.
 */
public interface OnWeatherLoadedListener {
    /**
     * Called on each tap with the tapped view, its index in the list, and whether it is now
     * selected.
     */
    void onDayClicked(View view, int position, boolean isSelected);
}
