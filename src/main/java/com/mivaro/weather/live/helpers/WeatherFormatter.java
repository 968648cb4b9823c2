/*
 * Gathers static helpers used across the app, plus one piece of shared state: the static loading
 * dialog. Several parallel tables are indexed together. ICONS gives the index into WEATHER_ICONS
 * and BackgroundResolver's table, SUMMARIES pairs with SUMMARY_TEXTS, and the moon and wind
 * helpers compute an index into their eight-entry tables. Forecast values arrive in the server's
 * units and are converted when shown, using preferences read on each call, so a settings change
 * needs only the redraw that notifySettingsChanged starts. That redraw runs refreshAllWidgets over
 * every provider and, when the ongoing notification is on, AlarmScheduler.
 */
package com.mivaro.weather.live.helpers;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.Layout;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.mivaro.weather.live.R;
import com.mivaro.weather.live.database.ApplicationModules;
import com.mivaro.weather.live.database.PreferenceHelper;
import com.mivaro.weather.live.models.Location.Address;
import com.mivaro.weather.live.models.Precipitation;
import com.mivaro.weather.live.models.Pressure;
import com.mivaro.weather.live.models.WindSpeed;
import com.mivaro.weather.live.models.weather.WeatherEntity;
import com.mivaro.weather.live.service.LockScreen;
import com.mivaro.weather.live.weather.WeatherAdsHolder;
import com.mivaro.weather.live.widgets.WidgetAddressNavigator;
import com.mivaro.weather.live.widgets.WidgetProviderTrans;
import com.mivaro.weather.live.widgets.WidgetProvider_4x1;
import com.mivaro.weather.live.widgets.WidgetProvider_4x2;
import com.mivaro.weather.live.widgets.WidgetProvider_4x3;
import com.mivaro.weather.live.widgets.WidgetProvider_5x1;
import com.mivaro.weather.live.widgets.WidgetProvider_5x2;
import com.mivaro.weather.live.widgets.WidgetProvider_5x3;
import com.mivaro.weather.live.widgets.hourly.WidgetProvider_4x4;
import com.mivaro.weather.live.widgets.transparent.WidgetTransparentProvider_4x1;
import com.mivaro.weather.live.widgets.transparent.WidgetTransparentProvider_4x2;
import com.mivaro.weather.live.widgets.transparent.WidgetTransparentProvider_4x3;
import com.mivaro.weather.live.widgets.transparent.WidgetTransparentProvider_4x4;
import com.mivaro.weather.live.widgets.transparent.WidgetTransparentProvider_5x1;
import com.mivaro.weather.live.widgets.transparent.WidgetTransparentProvider_5x2;
import com.mivaro.weather.live.widgets.transparent.WidgetTransparentProvider_5x3;
import com.mivaro.weather.live.widgets.transparent.WidgetTransparentProvider_5x4;
import com.utility.RuntimePermissions;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;
import java.util.TimeZone;

/**
 * Static helpers: the proxy protocol, unit conversions from the server's units (°F, mph, inches,
 * hPa), icons and localised texts for the forecast, the user's display settings, and the notices
 * that redraw widgets and the ongoing notification.
 */
public class WeatherFormatter {

    /** Dark Sky icon ids, in the order of the drawable tables here and in BackgroundResolver. */
    static final String[] ICONS = {"clear-day", "clear-night", "rain", "snow", "sleet", "wind", "fog",
            "cloudy", "partly-cloudy-day", "partly-cloudy-night"};
    /**
     * Parallel to ICONS: entry i is the drawable for ICONS[i], so both tables must keep the same
     * length and order when an id is added.
     */
    private static final int[] WEATHER_ICONS = {R.drawable.ic_clear_day, R.drawable.ic_clear_night,
            R.drawable.ic_rain, R.drawable.ic_snow, R.drawable.ic_sleet, R.drawable.ic_wind, R.drawable.ic_fog,
            R.drawable.ic_cloudy, R.drawable.ic_partly_cloudy_day, R.drawable.ic_partly_cloudy_night};
    /**
     * Matched case-insensitively by translateSummary; entry i pairs with SUMMARY_TEXTS[i], and
     * each table has 15 entries.
     */
    private static final String[] SUMMARIES = {"Clear", "Partly Cloudy", "Mostly Cloudy", "Overcast", "Foggy",
            "Windy", "Breezy", "Drizzle", "Light Rain", "Rain", "Heavy Rain", "Light Snow", "Snow", "Sleet", "Humid"};
    private static final int[] SUMMARY_TEXTS = {R.string.summary_clear, R.string.summary_partly_cloudy,
            R.string.summary_mostly_cloudy, R.string.summary_overcast, R.string.summary_foggy, R.string.summary_windy,
            R.string.summary_breezy, R.string.summary_drizzle, R.string.summary_light_rain, R.string.summary_rain,
            R.string.summary_heavy_rain, R.string.summary_light_snow, R.string.summary_snow, R.string.summary_sleet,
            R.string.summary_humid};
    /**
     * Eight phases, starting at new and reaching full at index 4; moonPhaseIndex picks the entry,
     * and MOON_NAMES uses the same order.
     */
    private static final int[] MOON_ICONS = {R.drawable.ic_moon_new, R.drawable.ic_moon_waxing_crescent,
            R.drawable.ic_moon_first_quarter, R.drawable.ic_moon_waxing_gibbous, R.drawable.ic_moon_full,
            R.drawable.ic_moon_waning_gibbous, R.drawable.ic_moon_last_quarter, R.drawable.ic_moon_waning_crescent};
    private static final int[] MOON_NAMES = {R.string.moon_new, R.string.moon_waxing_crescent,
            R.string.moon_first_quarter, R.string.moon_waxing_gibbous, R.string.moon_full,
            R.string.moon_waning_gibbous, R.string.moon_last_quarter, R.string.moon_waning_crescent};
    /**
     * Compass points clockwise from north in 45° steps, which is the order getWindDirection's
     * index assumes.
     */
    private static final int[] DIRECTIONS = {R.string.dir_n, R.string.dir_ne, R.string.dir_e, R.string.dir_se,
            R.string.dir_s, R.string.dir_sw, R.string.dir_w, R.string.dir_nw};
    /**
     * The providers refreshAllWidgets notifies; a widget class left out of this list is not
     * reached by that refresh.
     */
    private static final Class<?>[] WIDGET_PROVIDERS = {WidgetProvider_4x1.class, WidgetProvider_4x2.class,
            WidgetProvider_4x3.class, WidgetProvider_5x1.class, WidgetProvider_5x2.class, WidgetProvider_5x3.class,
            WidgetProviderTrans.class, WidgetProvider_4x4.class, WidgetTransparentProvider_4x1.class,
            WidgetTransparentProvider_4x2.class, WidgetTransparentProvider_4x3.class,
            WidgetTransparentProvider_4x4.class, WidgetTransparentProvider_5x1.class,
            WidgetTransparentProvider_5x2.class, WidgetTransparentProvider_5x3.class,
            WidgetTransparentProvider_5x4.class};

    /**
     * The one loading dialog shared by all screens; showLoadingDialog replaces it and
     * dismissLoadingDialog clears it, so at most one is held at a time.
     */
    private static MaterialDialog loadingDialog;

    // ---- Proxy protocol: URL-safe Base64 both ways ----

    public static String encodeQuery(String query) {
        // URL_SAFE swaps + and / for - and _, and NO_WRAP drops line breaks, so the result can go
        // straight into a URL; the "=" padding is kept.
        return Base64.encodeToString(query.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    public static String encodeParam(String value) {
        try {
            // Form encoding, so "km/h" becomes "km%2Fh" and a space becomes "+".
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this checked exception is rethrown unchecked instead
            // of being declared.
            throw new RuntimeException(e);
        }
    }

    public static String decodeResponse(String body) {
        try {
            // Decodes with the same URL-safe alphabet that encodeQuery uses, then reads the bytes
            // as UTF-8.
            return new String(Base64.decode(body, Base64.URL_SAFE), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            // Malformed Base64 gives null rather than an exception, so callers must check for
            // null.
            return null;
        }
    }

    /** The key that the weather cache, the fetch and the widget refresh marker all meet on. */
    public static String buildLocationKey(double lat, double lng) {
        // Plain double text joined by a comma, e.g. 48.8566 and 2.3522 give "48.8566,2.3522".
        // Every side must build the key from the same doubles for equals to match.
        return lat + "," + lng;
    }

    public static Address getAddressById(Context context, String id) {
        // Scans the saved addresses in order and returns the first whose key equals id; addresses
        // without geometry are skipped, and no match gives null.
        for (Address address : ApplicationModules.getAddressList(context)) {
            if (address.getGeometry() != null && buildLocationKey(address.getGeometry().getLocation().getLat(),
                    address.getGeometry().getLocation().getLng()).equals(id)) {
                return address;
            }
        }
        return null;
    }

    public static WeatherEntity parseWeatherEntity(String json) {
        // Malformed JSON makes Gson throw JsonSyntaxException.
        return new Gson().fromJson(json, WeatherEntity.class);
    }

    // ---- Unit conversions ----

    public static double toCelsius(double fahrenheit) {
        // Subtracts first, e.g. 212 °F gives 180 * 5 / 9 = 100 °C; all operands are doubles, so no
        // integer division happens.
        return (fahrenheit - 32) * 5 / 9;
    }

    public static double toKmh(double mph) {
        // E.g. 10 mph gives 16.09 km/h.
        return mph * 1.609344;
    }

    public static double toMetersPerSecond(double mph) {
        // E.g. 10 mph gives 4.47 m/s.
        return mph * 0.44704;
    }

    public static double toKnots(double mph) {
        // E.g. 10 mph gives 8.69 knots.
        return mph * 0.868976;
    }

    public static double toFeetPerSecond(double mph) {
        // 5280 feet per mile over 3600 seconds per hour, so 60 mph gives 88 ft/s.
        return mph * 5280 / 3600;
    }

    public static double toMillimeter(double inches) {
        // E.g. 0.1 inch gives 2.54 mm.
        return inches * 25.4;
    }

    public static double toMmHg(double hPa) {
        // Standard pressure of 1013.25 hPa gives about 760 mmHg.
        return hPa * 0.750062;
    }

    public static double toInHg(double hPa) {
        // 1013.25 hPa gives about 29.92 inHg.
        return hPa * 0.02953;
    }

    public static String formatTemperature(long temperature) {
        // Digits only; the degree sign and unit are left to the caller.
        return String.valueOf(temperature);
    }

    /** The speed in the unit chosen under WIND_SPEED_UNIT, with the unit's name. */
    public static String formatWindSpeed(Context context, double mph) {
        // An unset preference falls back to km/h; a stored text that is not a WindSpeed constant
        // name makes valueOf throw IllegalArgumentException.
        WindSpeed unit = WindSpeed.valueOf(SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()));
        // Indexed by the enum's ordinal, so WindSpeed must declare mph, km/h, m/s, knots and ft/s
        // in this order.
        double[] values = {mph, toKmh(mph), toMetersPerSecond(mph), toKnots(mph), toFeetPerSecond(mph)};
        // Rounds to the nearest whole unit: 10 mph with km/h chosen gives 16.09, shown as "16"
        // followed by the unit name.
        return Math.round(values[unit.ordinal()]) + " " + getWindSpeedUnitName(context, unit);
    }

    public static String getWindSpeedUnitName(Context context, WindSpeed unit) {
        // The unit name lists are also indexed by ordinal, so each list must follow its enum's
        // declaration order.
        return WindSpeed.getList(context).get(unit.ordinal());
    }

    public static String getPressureUnitName(Context context, Pressure unit) {
        return Pressure.getList(context).get(unit.ordinal());
    }

    public static String getPrecipitationUnitName(Context context, Precipitation unit) {
        return Precipitation.getList(context).get(unit.ordinal());
    }

    // ---- Icons and texts ----

    /** The drawable for a Dark Sky icon id; an unknown or empty id gives the placeholder. */
    public static int getWeatherIcon(String icon) {
        int i = indexOfIcon(icon);
        // ic_cloudy_max covers null, empty and any id missing from ICONS.
        return i < 0 ? R.drawable.ic_cloudy_max : WEATHER_ICONS[i];
    }

    /** As getWeatherIcon, but a summary containing "Humid" shows the humidity icon. */
    public static int getWeatherIcon(String summary, String icon) {
        // The check is case-sensitive, so "humid" in lower case does not switch the icon; a null
        // summary falls through to the icon id.
        return summary != null && summary.contains("Humid") ? R.drawable.humidity : getWeatherIcon(icon);
    }

    static int indexOfIcon(String icon) {
        for (int i = 0; i < ICONS.length; i++) {
            // Calling equals on ICONS[i] rather than on icon keeps a null icon from throwing.
            if (ICONS[i].equals(icon)) return i;
        }
        return -1;
    }

    public static int rainIcon(String precipType) {
        // Only snow gets its own icon; rain, sleet, null or anything else gets the rain one.
        return "snow".equalsIgnoreCase(precipType) ? R.drawable.ic_snow_probability : R.drawable.ic_rain_probability;
    }

    /** Moon phase 0..1 (0 new, 0.5 full) to one of eight phases. */
    private static int moonPhaseIndex(double phase) {
        // Scaling to eighths and rounding centres each phase on its point, and % 8 folds the top
        // back to new. E.g. 0.5 gives 4 (full), 0.06 gives round(0.48) = 0, and 0.97 gives
        // round(7.76) = 8, which becomes 0.
        return (int) Math.round(phase * 8) % 8;
    }

    public static int getMoonPhaseIcon(double phase) {
        return MOON_ICONS[moonPhaseIndex(phase)];
    }

    public static String getMoonPhaseName(double phase, Context context) {
        return context.getString(MOON_NAMES[moonPhaseIndex(phase)]);
    }

    /** The localised text of a known summary; other summaries are shown as the server sent them. */
    public static String translateSummary(String summary, Context context) {
        // A null summary matches nothing and comes back as null.
        for (int i = 0; i < SUMMARIES.length; i++) {
            if (SUMMARIES[i].equalsIgnoreCase(summary)) return context.getString(SUMMARY_TEXTS[i]);
        }
        return summary;
    }

    /** "Rain", "Snow" or "Sleet" localised; "" for no or an unknown type. */
    public static String getPrecipTypeLabel(Context context, String precipType) {
        // Case-insensitive; a null type is fine because the constant is the receiver.
        if ("rain".equalsIgnoreCase(precipType)) return context.getString(R.string.precip_rain);
        if ("snow".equalsIgnoreCase(precipType)) return context.getString(R.string.precip_snow);
        if ("sleet".equalsIgnoreCase(precipType)) return context.getString(R.string.precip_sleet);
        return "";
    }

    /** True when there is no precipitation type to show next to the probability. */
    public static boolean isPrecipTypeEmpty(Context context, String precipType) {
        return getPrecipTypeLabel(context, precipType).isEmpty();
    }

    public static String getUvIndexLevel(Context context, double uvIndex) {
        // Bands: below 3 is low, 3 up to 6 moderate, 6 up to 8 high, 8 up to 11 very high, and 11
        // or more extreme. Each test needs only an upper bound because the earlier tests have
        // already returned.
        if (uvIndex < 3) return context.getString(R.string.uv_low);
        if (uvIndex < 6) return context.getString(R.string.uv_moderate);
        if (uvIndex < 8) return context.getString(R.string.uv_high);
        if (uvIndex < 11) return context.getString(R.string.uv_very_high);
        return context.getString(R.string.uv_extreme);
    }

    /** The whole UV index with its level, e.g. "6 (High)". */
    public static String formatUvIndex(Context context, double uvIndex) {
        // The cast truncates, so 7.9 shows "7", while its level is still worked out from 7.9.
        return (int) uvIndex + " (" + getUvIndexLevel(context, uvIndex) + ")";
    }

    public static String getWindDirection(double bearing, Context context) {
        // The double modulo maps any bearing, including negative ones, into 0..360, then picks a
        // 45° sector centred on each point. E.g. -90 gives 270 / 45 = 6 (W), and 350 gives
        // round(7.78) = 8, which % 8 turns back to N.
        return context.getString(DIRECTIONS[(int) Math.round(((bearing % 360) + 360) % 360 / 45) % 8]);
    }

    // ---- Settings and dates ----

    public static boolean isFahrenheit(Context context) {
        // Stored as text; only "true" in any letter case counts, so a missing value reads as °C.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
    }

    public static boolean is12HourFormat(Context context) {
        // Read the same way: anything but "true" means 24-hour time.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
    }

    public static boolean isFullAddressEnabled(Context context) {
        return PreferenceHelper.getBooleanSPR("KEY_FULL_ADDRESS", context);
    }

    public static String getTimePattern(Context context) {
        // E.g. 14:05 shows as "02:05 PM" with the first pattern and "14:05" with the second.
        return is12HourFormat(context) ? "hh:mm a" : "HH:mm";
    }

    /** The user's date pattern (DATE_FORMAT), or the system's one when none or the system is chosen. */
    public static String getDateFormatPattern(Context context) {
        String pattern = SharedPreference.getString(context, "DATE_FORMAT", "");
        // A saved pattern wins unless it is the SYSTEM_DATE_FORMAT marker.
        if (!pattern.isEmpty() && !pattern.equalsIgnoreCase("SYSTEM_DATE_FORMAT")) return pattern;
        // Next comes the device's date format setting; when that is unset, the locale's medium
        // date pattern is used.
        pattern = Settings.System.getString(context.getContentResolver(), Settings.System.DATE_FORMAT);
        return TextUtils.isEmpty(pattern) ? ((SimpleDateFormat) DateFormat.getMediumDateFormat(context)).toPattern() : pattern;
    }

    /** A time in the device's zone. */
    public static String formatTime(long millis, String pattern) {
        return UtilsLib.getDateTime(millis, pattern);
    }

    /** A time in the given zone, such as the weekday of a forecast day at its place. */
    public static String formatDayName(long millis, String timeZoneId, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        // An unknown zone id makes TimeZone fall back to GMT rather than fail.
        format.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        return format.format(new Date(millis));
    }

    /** A time given in seconds, in the locale's best pattern for the skeleton. */
    public static String formatDayDate(long seconds, String skeleton, Context context) {
        // Uses the configuration's locale, where formatDayName uses Locale.getDefault.
        Locale locale = context.getResources().getConfiguration().locale;
        // The skeleton sets the fields and the locale sets their order and punctuation; seconds
        // are multiplied by 1000 to give the milliseconds Date expects.
        return new SimpleDateFormat(DateFormat.getBestDateTimePattern(locale, skeleton), locale).format(new Date(seconds * 1000L));
    }

    // ---- Device and app state ----

    public static boolean isNetworkConnected(Context context) {
        return UtilsLib.isNetworkConnect(context);
    }

    public static boolean isLocationServiceOn(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either the GPS or the network provider being on is enough.
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service the system will report, and a match is
        // made on the fully qualified class name.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(info.service.getClassName())) return true;
        }
        return false;
    }

    /** Whether the app may draw over other apps, which the lock screen needs. */
    public static boolean hasOverlayPermission(Context context) {
        return RuntimePermissions.checkOverlayPermission(context);
    }

    /** Opens the system's overlay permission screen; the result comes back with request code 1102. */
    @TargetApi(Build.VERSION_CODES.M)
    public static void requestOverlayPermission(Activity activity) {
        // The package URI opens the setting for this app only; the action exists from API 23, so
        // callers must check the version first.
        activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName())), 1102);
    }

    public static void disableLockScreen(Context context) {
        // Stopping a service that is not running does nothing.
        context.stopService(new Intent(context, LockScreen.class));
    }

    /** The first run starts from the units the unit readers fall back on. */
    public static void prepareFirstRun(Context context) {
        // Saved as the constants' text, which formatWindSpeed and the radar metric read back
        // through valueOf, so the stored text must stay a constant name.
        SharedPreference.setString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
        SharedPreference.setString(context, "PRESSURE_UNIT", Pressure.mbar.toString());
        SharedPreference.setString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString());
    }

    public static String readAsset(Context context, String name) throws java.io.IOException {
        try (InputStream in = context.getAssets().open(name); Scanner scanner = new Scanner(in, "UTF-8")) {
            // "\\A" matches only the start of input, so the first token is the whole file, and an
            // empty asset gives "". The try block closes the scanner and the stream even when
            // reading fails.
            return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        }
    }

    // ---- Views ----

    public static void loadBackground(Context context, int drawableRes, ImageView imageView) {
        // Sets the drawable at once, on the calling thread.
        imageView.setImageResource(drawableRes);
    }

    public static void setAdsVisible(Context context, boolean visible) {
        // With no banner loaded there is nothing to do; GONE also gives up the banner's space,
        // unlike INVISIBLE.
        if (WeatherAdsHolder.mainBannerAd != null) {
            WeatherAdsHolder.mainBannerAd.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public static boolean isTextEllipsized(TextView textView) {
        Layout layout = textView.getLayout();
        // Only the last line is checked, since that is where a line-limit cut shows its ellipsis;
        // before the first layout pass getLayout is null and the answer is false.
        return layout != null && layout.getLineCount() > 0 && layout.getEllipsisCount(layout.getLineCount() - 1) > 0;
    }

    /** The hour strip starts at its end in right-to-left layouts. */
    public static boolean shouldScrollHourList(Context context) {
        // Reads the current configuration, so the result follows a change of locale.
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    public static MaterialDialog buildMaterialDialog(Context context) {
        // An indeterminate spinner with the generic loading text; it is not cancelable, so back
        // presses and outside taps leave it up until code dismisses it.
        return new MaterialDialog.Builder(context).content(R.string.alert_loading_data).progress(true, 0).cancelable(false).build();
    }

    public static void showLoadingDialog(Context context, String message) {
        // Any earlier dialog is dismissed first, so it is not left on screen without a reference.
        dismissLoadingDialog();
        loadingDialog = buildMaterialDialog(context);
        // The given message replaces the builder's default text before the dialog shows.
        loadingDialog.setContent(message);
        loadingDialog.show();
    }

    public static void dismissLoadingDialog() {
        // Dismissing only while the dialog is showing avoids calling dismiss on one that is
        // already closed.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        // Cleared in all cases, so the static field stops holding the dialog and its context.
        loadingDialog = null;
    }

    // ---- Widgets and notices ----

    /** Sends APPWIDGET_UPDATE with all ids to every widget provider. */
    public static void refreshAllWidgets(Context context) {
        WidgetAddressNavigator navigator = new WidgetAddressNavigator();
        // Sends one update per class in WIDGET_PROVIDERS, 16 in all.
        for (Class<?> provider : WIDGET_PROVIDERS) {
            navigator.sendWidgetUpdate(context, provider);
        }
    }

    /** Makes the hourly and daily lists of one widget reload their rows. */
    public static void refreshWidget(Context context, int appWidgetId) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Each call makes the collection's factory reload its data for that list.
        manager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_hourly_list);
        manager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_daily_list);
    }

    /** The widget clocks advance with each tick. */
    public static void handleClockTick(Context context) {
        // Each tick redraws every widget fully, through the same path as a weather update.
        refreshAllWidgets(context);
    }

    /** New weather is saved: widgets and the ongoing notification redraw. */
    public static void notifyWeatherUpdated(Context context) {
        refreshAllWidgets(context);
        // The ongoing notification redraws only when the user has it switched on.
        if (PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", context)) {
            AlarmScheduler.refreshNotification(context);
        }
    }

    /** A display setting changed: widgets and the ongoing notification redraw in it. */
    public static void notifySettingsChanged(Context context) {
        // Settings are read at draw time, so the same full redraw as a weather update is enough.
        notifyWeatherUpdated(context);
    }
}
