package com.mivaro.weather.live.weather.indicator;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The dot indicator of the lock screen and the widget guide.
 */
public class CirclePageIndicatorLockScreen extends CirclePageIndicator {
    public CirclePageIndicatorLockScreen(Context context) {
        super(context);
    }

    /**
     * Layout inflation calls this AttributeSet constructor, which is needed for XML use.
     */
    public CirclePageIndicatorLockScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
