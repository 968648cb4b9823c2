// Replacement for MPAndroidChart 3.0.x com.github.mikephil.charting.data.Entry (a plain chart
// stand-in), written from the app's callers (HomeFragment, RoundedValueFormatter).
package com.github.mikephil.charting.data;

public class Entry {
    private final float x;
    private final float y;

    /** data is the caller's own object for the point; the chart does not read it. */
    public Entry(float x, float y, Object data) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
