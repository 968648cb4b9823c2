// Replacement for MPAndroidChart 3.0.x com.github.mikephil.charting.interfaces.datasets.ILineDataSet
// (a plain chart stand-in), written from the app's caller HomeFragment and from what LineChart
// reads to draw a data set.
package com.github.mikephil.charting.interfaces.datasets;

import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;

import java.util.List;

public interface ILineDataSet {
    List<Entry> getValues();

    int getColor();

    float getLineWidth();

    boolean isDrawCirclesEnabled();

    boolean isDrawFilledEnabled();

    Drawable getFillDrawable();

    int getFillColor();

    IValueFormatter getValueFormatter();

    float getValueTextSize();

    int getValueTextColor();
}
