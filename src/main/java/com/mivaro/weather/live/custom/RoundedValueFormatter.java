package com.mivaro.weather.live.custom;

import android.content.Context;
import android.os.Build;

import com.github.mikephil.charting.d.i;
import com.github.mikephil.charting.e.f;

/**
 * Chart value label formatter that rounds the value to a whole number.
 */
public class RoundedValueFormatter implements f {

    private Context context;

    public RoundedValueFormatter(Context context) {
        this.context = context;
    }

    @Override
    public String a(float value, i entry, int dataSetIndex, com.github.mikephil.charting.j.i viewPortHandler) {
        StringBuilder degree = new StringBuilder();
        // Math.round on a float rounds half up, so 21.5 becomes 22 and -0.5 becomes 0.
        degree.append(Math.round(value));
        // The suffix is added only from API 21 up, so older devices show the bare number.
        if (Build.VERSION.SDK_INT >= 21) degree.append("\u1d52");
        return degree.toString().trim();
    }

}
