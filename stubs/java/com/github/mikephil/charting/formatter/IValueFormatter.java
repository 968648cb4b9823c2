// Replacement for MPAndroidChart 3.0.x com.github.mikephil.charting.formatter.IValueFormatter
// (a plain chart stand-in), written from the app's caller RoundedValueFormatter: the text of a
// value label that LineChart draws.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.ViewPortHandler;

public interface IValueFormatter {
    String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler);
}
