package com.mivaro.weather.live.models;

import android.content.Context;

import com.mivaro.weather.live.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Precipitation units; the unit dialog maps the chosen index to values(), so the order is fixed.
 */
public enum Precipitation {
    mm, in;

    /**
     * Labels follow values(): index 0 is mm and 1 is in. The two lists must change together.
     */
    public static List<String> getList(Context context) {
        List<String> list = new ArrayList<>();
        list.add(context.getString(R.string.unit_mm));
        list.add(context.getString(R.string.unit_in));
        return list;
    }
}
