// Replacement for MPAndroidChart 3.0.x com.github.mikephil.charting.utils.ViewPortHandler (a plain
// chart stand-in), written from the app's caller RoundedValueFormatter: the area of the chart that
// LineChart draws its data in, handed to the value formatter.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

public class ViewPortHandler {
    private final RectF contentRect = new RectF();

    public RectF getContentRect() {
        return contentRect;
    }
}
