package com.mivaro.weather.live.weather.listener;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listener that ignores a second tap coming within a second of the last one handled.
 */
public abstract class SafeClickListener implements View.OnClickListener {
    private static final long MIN_INTERVAL_MS = 1000;
    private long lastClickTime;

    public abstract void onSafeClick(View v);

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        // elapsedRealtime ignores wall-clock changes. Each listener instance keeps its own
        // lastClickTime.
        if (now - lastClickTime < MIN_INTERVAL_MS) return;
        lastClickTime = now;
        onSafeClick(v);
    }
}
