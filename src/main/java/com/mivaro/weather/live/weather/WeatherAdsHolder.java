package com.mivaro.weather.live.weather;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.mivaro.weather.live.weather.view.current.WeatherView;
import com.mivaro.weather.live.weather.view.daily.DailyWeatherView;
import com.mivaro.weather.live.weather.view.hourly.HourlyWeatherView;
import com.mivaro.weather.live.weather.view.location.LocationView;
import com.mivaro.weather.live.weather.view.settings.SettingsView;

import java.util.ArrayList;

/**
 * App-wide static state: the ad slots shared between screens, a few flags and texts, and the
 * registries through which a changed setting makes every open screen redraw it.
 */
public class WeatherAdsHolder {
    /**
     * Plain int tags, so callers compare them by value. 0 is daily and 1 is hourly.
     */
    public static final int TYPE_DAILY = 0;
    public static final int TYPE_HOURLY = 1;

    public static AdView mainBannerAd;
    public static AdView pageBannerAd;
    public static AdView exitBannerAd;
    public static InterstitialAd giftInterstitial;
    public static String exitAdId;

    public static boolean lockPending;
    public static String appName = "Weather Live";
    /** Where the drawer's feedback and problem reports go; a placeholder address. */
    public static String feedbackEmail = "support@mivaro.example";
    public static int detailScreenCount;

    /** The registered screens; every registry adds to and removes from this one list. */
    private static final ArrayList<Object> screens = new ArrayList<>();

    /**
     * Every registry subclass adds to the one screens list. Registering through any of them
     * enrolls the view for every update below.
     */
    public static class Registry {
        public static void register(Object view) {
            // The contains check stops a view from being notified twice after it registers again.
            if (!screens.contains(view)) screens.add(view);
        }

        public static void unregister(Object view) {
            screens.remove(view);
        }
    }

    /** A copy, so a screen may unregister while it is notified. */
    private static ArrayList<Object> screens() {
        return new ArrayList<>(screens);
    }

    /** Temperature unit. */
    public static class TemperatureUnit extends Registry {
        public static void update() {
            // Only DailyWeatherView screens react; other registered screens are skipped.
            for (Object v : screens()) if (v instanceof DailyWeatherView) ((DailyWeatherView) v).onTemperatureUnitChanged();
        }
    }

    /** Wind speed unit. */
    public static class WindSpeedUnit extends Registry {
        public static void update() {
            for (Object v : screens()) if (v instanceof HourlyWeatherView) ((HourlyWeatherView) v).onWindSpeedUnitChanged();
        }
    }

    public static class DateTime extends Registry {
        /** 12/24-hour format. */
        public static void updateTimeFormat() {
            for (Object v : screens()) if (v instanceof WeatherView) ((WeatherView) v).onTimeFormatChanged();
        }

        /** Minute tick: the shown times are drawn again. */
        public static void minuteTick() {
            // Reuses the time-format redraw, so only WeatherView screens react to the tick.
            updateTimeFormat();
        }

        /** Date format. */
        public static void updateDateFormat() {
            for (Object v : screens()) if (v instanceof LocationView) ((LocationView) v).onDateFormatChanged();
        }
    }

    /**
     * Adds nothing, so registering here is the same as registering through Registry.
     */
    public static class LocationCache extends Registry {
    }

    public static class AddressCache extends Registry {
    }

    public static class SettingsCache extends Registry {
    }

    /** Pressure unit. */
    public static class PressureUnit {
        public static void update() {
            for (Object v : screens()) if (v instanceof WeatherView) ((WeatherView) v).onPressureUnitChanged();
        }
    }

    /** Precipitation unit. */
    public static class PrecipitationUnit {
        public static void update() {
            for (Object v : screens()) if (v instanceof SettingsView) ((SettingsView) v).onPrecipitationUnitChanged();
        }
    }

    /** Hide-background setting. */
    public static class BackgroundImage {
        public static void refresh() {
            for (Object v : screens()) if (v instanceof WeatherView) ((WeatherView) v).onBackgroundSettingChanged();
        }
    }
}
