/*
 * Formats chart values as whole numbers for display, rounding with Math.round and, on Lollipop or
 * newer, adding a fixed suffix character.
 */
package com.mivaro.weather.live.custom;

import android.content.Context;
import android.os.Build;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;

public class RoundedValueFormatter implements IValueFormatter {

    private Context context;

    public RoundedValueFormatter(Context context) {
        this.context = context;
    }

    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex, com.github.mikephil.charting.utils.ViewPortHandler viewPortHandler) {
        StringBuilder degree = new StringBuilder();
        // Math.round rounds halves upward, so 21.5 shows as 22 and -0.5 as 0.
        degree.append(Math.round(value));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) degree.append("\u1d52");
        return degree.toString().trim();
    }

}
