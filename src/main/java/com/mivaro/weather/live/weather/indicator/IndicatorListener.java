package com.mivaro.weather.live.weather.indicator;

/**
 * Asks the lock screen to keep its parents from taking the touches of a page.
 */
public interface IndicatorListener {
    /**
     * Blocks the parent and the pager in separate calls, so a page can release either one on its
     * own.
     */
    void disallowParentIntercept();

    void disallowPagerIntercept();
}
