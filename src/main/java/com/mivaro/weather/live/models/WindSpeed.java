package com.mivaro.weather.live.models;

import android.content.Context;

import com.mivaro.weather.live.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Wind speed units; the unit dialogs map the chosen index to values(), so the order is fixed.
 */
public enum WindSpeed {
    Mph, Kmh, Ms, Knot, Fts;

    /**
     * Labels follow values(): Mph, Kmh, Ms, Knot, Fts. If either list is reordered alone, the
     * chosen index maps to the wrong unit.
     */
    public static List<String> getList(Context context) {
        List<String> list = new ArrayList<>();
        list.add(context.getString(R.string.distance_mi));
        list.add(context.getString(R.string.distance_km));
        list.add(context.getString(R.string.distance_ms));
        list.add(context.getString(R.string.distance_knot));
        list.add(context.getString(R.string.distance_fts));
        return list;
    }
}
