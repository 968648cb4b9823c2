package com.mivaro.weather.live.helpers.radar;

import android.content.Context;

import com.mivaro.weather.live.R;
import com.mivaro.weather.live.helpers.WeatherFormatter;
import com.mivaro.weather.live.models.WindSpeed;
import com.utility.SharedPreference;

import java.util.Arrays;

/**
 * The radar types: each type's title, map overlay, metric and URL suffix. An unknown or empty
 * type counts as the default one.
 */
public class RadarLayerUtils {
    public static final String DEFAULT_RADAR_TYPE = "RADAR";
    /**
     * TYPES, OVERLAYS and TITLES are parallel: index i of each belongs to the same type.
     */
    static final String[] TYPES = {"RADAR", "RAIN", "WIND", "TEMPERATURE", "CLOUDS", "PRESSURE"};
    private static final String[] OVERLAYS = {"radar", "rain", "wind", "temp", "clouds", "pressure"};
    private static final int[] TITLES = {R.string.radar_radar, R.string.radar_rain, R.string.radar_wind,
            R.string.radar_temperature, R.string.radar_clouds, R.string.radar_pressure};
    /** The overlay's wind metric for each WindSpeed unit; the overlay has none for ft/s. */
    private static final String[] WIND_METRICS = {"mph", "km/h", "m/s", "kt", ""};

    static int indexOf(String type) {
        // An unknown or null type gives -1, which max turns into 0, the RADAR entry.
        return Math.max(0, Arrays.asList(TYPES).indexOf(type));
    }

    public static String getTitle(Context context, String type) {
        return context.getString(TITLES[indexOf(type)]);
    }

    public static String getOverlay(String type) {
        return OVERLAYS[indexOf(type)];
    }

    /** The unit the overlay shows, from the user's settings; "" when the type has none. */
    public static String getMetric(Context context, String type) {
        String overlay = getOverlay(type);
        // This follows the app's temperature setting, not the wind unit.
        if (overlay.equals("temp")) return WeatherFormatter.isFahrenheit(context) ? "°F" : "°C";
        // WIND_METRICS is indexed by WindSpeed's ordinal, so it keeps the enum's order. A stored
        // name that is not a constant throws.
        if (overlay.equals("wind")) return WIND_METRICS[WindSpeed.valueOf(SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString())).ordinal()];
        return "";
    }

    public static String getUrlSuffix(Context context, String type) {
        String metric = getMetric(context, type);
        // An empty metric adds nothing; otherwise the value is URL-encoded. For example, "km/h"
        // gives "&metric=km%2Fh" and "°C" gives "&metric=%C2%B0C".
        return metric.isEmpty() ? "" : "&metric=" + WeatherFormatter.encodeParam(metric);
    }
}
