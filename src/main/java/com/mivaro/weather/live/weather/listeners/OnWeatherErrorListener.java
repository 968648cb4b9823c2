package com.mivaro.weather.live.weather.listeners;

import android.view.View;

/**
 * Told when an item's switch or action is used.
 */
public interface OnWeatherErrorListener {
    /**
     * selected is the new state of the item's switch or action.
     */
    void onItemAction(View view, boolean selected);
}
