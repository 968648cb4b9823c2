package com.mivaro.weather.live.models;

import android.content.Context;

import com.mivaro.weather.live.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Pressure units; the unit dialog maps the chosen index to values(), so the order is fixed.
 */
public enum Pressure {
    mmHg, inHg, hPa, mbar;

    /**
     * Label order matches values(): 0 mmHg, 1 inHg, 2 hPa, 3 mbar. Reordering only one of them
     * makes the dialog save a different unit than the one shown.
     */
    public static List<String> getList(Context context) {
        List<String> list = new ArrayList<>();
        list.add(context.getString(R.string.unit_mmHg));
        list.add(context.getString(R.string.unit_inHg));
        list.add(context.getString(R.string.unit_hPa));
        list.add(context.getString(R.string.unit_mbar));
        return list;
    }
}
