package com.mivaro.weather.live.weather.listeners;

import android.view.View;

/**
 * Told of a tapped item and of the clock to redraw.
 */
public interface OnUnitChangeListener {
    /**
     * position is the index of the tapped item in its list.
     */
    void onItemClicked(View view, int position);

    void updateClock();
}
