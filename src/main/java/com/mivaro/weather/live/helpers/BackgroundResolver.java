package com.mivaro.weather.live.helpers;

import com.mivaro.weather.live.R;

/**
 * The background picture for a Dark Sky icon id, for the widgets and the app's screens.
 */
public class BackgroundResolver {

    /**
     * Kept in the order of WeatherFormatter.ICONS, since an icon's index there picks the entry
     * here.
     */
    private static final int[] BACKGROUNDS = {R.drawable.clear_day_widget_bg, R.drawable.clear_night_widget_bg,
            R.drawable.rain_widget_bg, R.drawable.snow_widget_bg, R.drawable.sleet_widget_bg, R.drawable.wind_widget_bg,
            R.drawable.fog_widget_bg, R.drawable.cloudy_widget_bg, R.drawable.partly_cloudy_day_widget_bg,
            R.drawable.partly_cloudy_night_widget_bg};

    /** An unknown or empty id gives the partly-cloudy day picture. */
    public static int resolveBackground(String icon) {
        int i = WeatherFormatter.indexOfIcon(icon);
        // A null id also gives -1 and so the fallback picture.
        return i < 0 ? R.drawable.partly_cloudy_day_widget_bg : BACKGROUNDS[i];
    }
}
