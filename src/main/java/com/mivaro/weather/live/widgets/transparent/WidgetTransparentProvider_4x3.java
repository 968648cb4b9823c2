/*
 * Drives a 4x3 home-screen weather widget with a transparent layout. updateWidget picks a layout
 * by row height and resolves the widget's saved address through the navigator. With no address it
 * pushes a placeholder at once; otherwise it starts a background WeatherLoadTask, which fetches
 * weather for a lat/lng key off the main thread. The task hands the result back to renderWeather
 * on the main thread. renderWeather fills the same RemoteViews, wires click and list template
 * intents, may ask for a refresh, and pushes the views to AppWidgetManager. The single weatherTask
 * field is shared by all widget ids served by this provider instance.
 */
package com.mivaro.weather.live.widgets.transparent;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.RemoteViews;

import com.mivaro.weather.live.R;
import com.mivaro.weather.live.activities.SettingActivity;
import com.mivaro.weather.live.helpers.DateFormatter;
import com.mivaro.weather.live.helpers.WeatherFormatter;
import com.mivaro.weather.live.models.Location.Address;
import com.mivaro.weather.live.models.weather.DataDay;
import com.mivaro.weather.live.models.weather.WeatherEntity;
import com.mivaro.weather.live.widgets.WidgetAddressNavigator;
import com.mivaro.weather.live.widgets.WidgetPrefs;
import com.mivaro.weather.live.widgets.base.WeatherWidgetProvider;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.Calendar;
import java.util.TimeZone;

public class WidgetTransparentProvider_4x3 extends WeatherWidgetProvider {
    /**
     * Holds only the most recent task. Starting a load for any widget replaces it, so a task for a
     * different widget id is left running and is not cancelled.
     */
    private WeatherLoadTask weatherTask = null;

    /**
     * Tries the base class row-height checks in a fixed order (high, then mid, then low), and the
     * first true one picks the layout; when none holds, the default 4x3 layout is used. Reordering
     * the checks changes which layout wins if more than one is true.
     */
    public int getLayoutId(Context context) {
        if (isRowHeightHigh(context)) {
            return R.layout.view_widget_transparent_4x3_note8;
        }
        if (isRowHeightMid(context)) {
            return R.layout.view_widget_transparent_4x3_s8;
        }
        if (isRowHeightLow(context)) {
            return R.layout.view_widget_transparent_4x3_hl;
        }
        return R.layout.view_widget_transparent_4x3;
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // Created lazily on the first update; WeatherLoadTask later uses this same instance for
        // its data lookup.
        if (navigator == null) {
            navigator = new WidgetAddressNavigator();
        }
        int addressPosition = WidgetPrefs.getWidgetAddressPosition(context, appWidgetId);
        Address address = navigator.loadAddress(context, addressPosition, appWidgetId);
        RemoteViews rv = new RemoteViews(context.getPackageName(), getLayoutId(context));
        // The header is first filled using the device's zone, so the views have a date before any
        // result arrives. renderWeather replaces it with the forecast's zone once data loads.
        String timeZoneId = TimeZone.getDefault().getID();
        String date = buildDateHeader(context, timeZoneId);
        rv.setTextViewText(R.id.tv_widget_day, date);
        // With no saved address, a separate placeholder view set is pushed synchronously and rv,
        // with its date, is dropped.
        if (address == null) {
            RemoteViews placeholder = buildPlaceholderViews(context, appWidgetId);
            appWidgetManager.updateAppWidget(appWidgetId, placeholder);

        } else {
            // Built from the address coordinates. The same string identifies the location both for
            // the data lookup and for the fetchedKeys check in renderWeather.
            String locationKey = WeatherFormatter.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
            // The last load is tracked per provider instance. An earlier task for this widget is
            // cancelled, so AsyncTask skips its onPostExecute and a stale result cannot overwrite
            // newer views.
            if (weatherTask != null && weatherTask.widgetId == appWidgetId) {
                weatherTask.cancel(true);
            }
            weatherTask = new WeatherLoadTask(context, appWidgetManager, appWidgetId, rv, address, locationKey);
            // The string argument is passed through doInBackground to loadWeather, which does not
            // use it.
            weatherTask.execute("");
        }
    }

    /**
     * Non-static inner task, so it reads the provider's navigator and calls renderWeather on the
     * outer instance. The RemoteViews built in updateWidget are carried in and filled after the
     * load.
     */
    private class WeatherLoadTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private AppWidgetManager appWidgetManager;
        private int widgetId;
        private RemoteViews views;
        private Address address;
        private String locationKey;

        public WeatherLoadTask(Context context, AppWidgetManager appWidgetManager,
                               int widgetId, RemoteViews views, Address address, String locationKey) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.widgetId = widgetId;
            this.views = views;
            this.address = address;
            this.locationKey = locationKey;
        }

        /**
         * Runs on the worker thread via doInBackground. A null return is allowed and sends
         * renderWeather down its placeholder branch.
         */
        protected WeatherEntity loadWeather(String... params) {
            return navigator.getWeatherData(context, locationKey);
        }

        /**
         * Called from onPostExecute on the main thread, where the RemoteViews are filled and
         * pushed.
         */
        protected void onWeatherLoaded(WeatherEntity entity) {
            renderWeather(context, appWidgetManager, widgetId, views, address, locationKey, entity);
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            return loadWeather(params);
        }

        @Override
        protected void onPostExecute(WeatherEntity weather) {
            onWeatherLoaded(weather);

        }
    }


    /**
     * Fills rv from entity, or with "--" placeholders when entity is null. In both cases it then
     * wires the refresh button, list templates and tap target, and pushes rv for appWidgetId.
     * address must be non-null, since its formatted name is read here and again for the settings
     * intent.
     */
    private void renderWeather(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
                               RemoteViews rv, Address address, String locationKey, WeatherEntity entity) {
        // offset is milliseconds from UTC, used for the clock text; it stays 0 if parsing the
        // reported value throws.
        int offset = 0;
        rv.setTextViewText(R.id.tv_address_name,
                address.getFormatted_address());
        boolean fetched = false;
        if (entity != null) {
            try {
                // The reported offset is in hours: "5.5" gives 5.5 × 3,600,000 = 19,800,000 ms.
                // Both branches below then replace it, so this value survives only when the zone
                // lookup throws after the parse succeeded.
                offset = (int) (Float.parseFloat(entity.getOffset()) * 60 * 60 * 1000);
                // The zone's current offset (with daylight saving) takes precedence over the reported one
                if (address.isCurrentAddress) {
                    offset = TimeZone.getDefault().getRawOffset();
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                        offset += TimeZone.getDefault().getDSTSavings();
                    }
                } else {
                    // An unknown zone id makes TimeZone.getTimeZone return GMT, giving an offset
                    // of 0 rather than an exception.
                    TimeZone tz = TimeZone.getTimeZone(entity.getTimezone());
                    offset = tz.getRawOffset();
                    if (tz.inDaylightTime(Calendar.getInstance().getTime())) {
                        offset += tz.getDSTSavings();
                    }
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }
            // The header is rebuilt in the forecast's zone, replacing the device-zone date set
            // before the load.
            String date = buildDateHeader(context, entity.getTimezone());
            rv.setTextViewText(R.id.tv_widget_day, date);
            rv.setTextViewText(R.id.tv_summary, WeatherFormatter.translateSummary(
                    entity.getCurrently().getSummary(), context));
            rv.setTextViewText(R.id.tv_humidity,
                    String.valueOf(Math.round(entity.getCurrently().getHumidity() * 100.0)) + "%");
            rv.setTextViewText(R.id.tv_uv_index, WeatherFormatter.formatUvIndex(context,
                    entity.getCurrently().getUvIndex()));
            rv.setImageViewResource(R.id.iv_summary,
                    getWeatherIcon(entity.getCurrently().getSummary(), entity.getCurrently().getIcon()));
            // The moon phase and the max/min temperatures all come from index 0 of the daily list,
            // so that list must hold at least one day.
            rv.setImageViewResource(R.id.iv_moon_phases,
                    WeatherFormatter.getMoonPhaseIcon(Double.parseDouble(entity.getDaily().getData().get(0).getMoonPhase())));

            // "C" converts the stored values through toCelsius before rounding; any other unit
            // shows the stored values rounded as they are.
            if (temperatureUnit.equals("C")) {
                rv.setTextViewText(R.id.tv_temp, String.valueOf(
                        Math.round(WeatherFormatter.toCelsius(entity.getCurrently()
                                .getTemperature()))));
                rv.setTextViewText(R.id.tv_temp_max, String.valueOf(
                        Math.round(WeatherFormatter.toCelsius(entity.getDaily().getData()
                                .get(0).getTemperatureMax()))));
                rv.setTextViewText(R.id.tv_temp_min, String.valueOf(
                        Math.round(WeatherFormatter.toCelsius(entity.getDaily().getData()
                                .get(0).getTemperatureMin()))));
            } else {
                rv.setTextViewText(R.id.tv_temp, String.valueOf(
                        Math.round(Math.round(entity.getCurrently().getTemperature()))));
                rv.setTextViewText(R.id.tv_temp_max, String.valueOf(
                        Math.round(Math.round(entity.getDaily().getData()
                                .get(0).getTemperatureMax()))));
                rv.setTextViewText(R.id.tv_temp_min, String.valueOf(
                        Math.round(Math.round(entity.getDaily().getData()
                                .get(0).getTemperatureMin()))));
            }
            // In 12-hour mode the AM/PM marker goes in its own view; in 24-hour mode that view is
            // set empty.
            if (timeFormat.equals("12h")) {
                rv.setTextViewText(R.id.tv_time, DateFormatter.formatNowWithPattern(offset, "hh:mm"));
                rv.setTextViewText(R.id.tv_time_type, DateFormatter.formatNowWithPattern(offset, "a"));
            } else {
                rv.setTextViewText(R.id.tv_time, DateFormatter.formatNowWithPattern(offset, "HH:mm"));
                rv.setTextViewText(R.id.tv_time_type, "");
            }


            StringBuilder sb = new StringBuilder();
            // This builds text such as "(<type>) 40%". The parenthesised type is added only when
            // isPrecipTypeEmpty returns false.
            if (!WeatherFormatter.isPrecipTypeEmpty(context, entity.getCurrently().getPrecipType())) {
                sb.append("(");
                sb.append(WeatherFormatter.getPrecipTypeLabel(context, entity.getCurrently().getPrecipType()));
                sb.append(")");
            }
            // A null probability is treated as "0". A value such as "0.4" becomes (int)(40.0) =
            // 40, truncated rather than rounded. If parsing fails, " 0" follows the space already
            // appended.
            float p = 0;
            try {
                sb.append(" ");
                p = Float.parseFloat(entity.getCurrently().getPrecipProbability() == null
                        ? "0" : entity.getCurrently().getPrecipProbability());
                sb.append((int) (p * 100));
            } catch (NumberFormatException e) {
                sb.append(" 0");
            }
            sb.append("%");
            rv.setTextViewText(R.id.tv_rain_probability, sb.toString());

            rv.setTextViewText(R.id.tv_wind,
                    formatWindSpeed(context, entity.getCurrently().getWindSpeed()));

            // Data older than 30 × 60,000 = 1,800,000 ms (30 minutes) triggers a refresh request,
            // but only when a network connection is reported. getUpdatedTime must be epoch
            // milliseconds for this subtraction to hold.
            long timeSpan = System.currentTimeMillis() - entity.getUpdatedTime();
            if (timeSpan >= 30 * 60000) {
                if (UtilsLib.isNetworkConnect(context)) {
                    sendRefreshIntent(context, address, null);
                }
            }

            // List adapters and the refresh helper run only on the data branch, not when entity is
            // null.
            setupListAdapters(context, rv, appWidgetId);
            WeatherFormatter.refreshWidget(context, appWidgetId);

        } else {
            // A location with no data asks for a fetch only if its key is not already in
            // fetchedKeys and a network is reported. fetched then forces the spinning icon below.
            if (!WidgetPrefs.fetchedKeys.contains(locationKey)) {
                if (UtilsLib.isNetworkConnect(context)) {
                    sendRefreshIntent(context, address, null);
                    fetched = true;
                }
            }
            // The no-data branch formats the date and clock from the device's current time
            // directly, with no zone offset.
            rv.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
            rv.setTextViewText(R.id.tv_summary, "--");
            rv.setTextViewText(R.id.tv_temp, "--");
            rv.setTextViewText(R.id.tv_temp_max, "--");
            rv.setTextViewText(R.id.tv_temp_min, "--");
            rv.setTextViewText(R.id.tv_wind, "--");
            rv.setTextViewText(R.id.tv_rain_probability, "--");
            rv.setTextViewText(R.id.tv_humidity, "--");
            rv.setTextViewText(R.id.tv_uv_index, "--");
            rv.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
            if (timeFormat.equals("12h")) {
                rv.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                rv.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
            } else {
                rv.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                rv.setTextViewText(R.id.tv_time_type, "");
            }
        }

        rv.setOnClickPendingIntent(R.id.iv_refresh_widget,
                createActionIntent(context, appWidgetId, "com.mivaro.weather.liveWIDGET_REFRESH"));

        // Template intents let each item in the hourly and daily collection views fill in its own
        // click; both are built for this appWidgetId.
        PendingIntent hourlyTemplateIntent = createActionIntent(context, appWidgetId,
                "com.mivaro.weather.live.WIDGET_HOURLY_NEXT");
        PendingIntent dailyTemplateIntent = createActionIntent(context, appWidgetId,
                "com.mivaro.weather.live.WIDGET_DAILY_NEXT");
        rv.setPendingIntentTemplate(R.id.widget_hourly_list, hourlyTemplateIntent);
        rv.setPendingIntentTemplate(R.id.widget_daily_list, dailyTemplateIntent);

        // Clicks on the spinning refresh icon go to a no-op action
        rv.setOnClickPendingIntent(R.id.iv_refresh_widget_animation,
                createActionIntent(context, 11, "fake"));

        // Exactly one of the two refresh icons ends up visible. The fetched check comes after the
        // flag check, so a request sent during this render overrides a false isRefreshing.
        if (WidgetPrefs.isRefreshing(appWidgetId)) {
            rv.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            rv.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            rv.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            rv.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        if (fetched) {
            rv.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            rv.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        Intent intent = new Intent(context, SettingActivity.class);
        // Using the widget id as the action keeps PendingIntents of different widgets distinct,
        // since intent matching compares actions but not extras. With request code 0 and
        // FLAG_UPDATE_CURRENT, a shared action would make them one PendingIntent whose extra is
        // overwritten.
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(context,
                0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.rl_widget, contentIntent);

        appWidgetManager.updateAppWidget(appWidgetId, rv);

    }

    /**
     * Builds a complete view set for a widget with no resolvable address, using the 4x2
     * transparent layout, a not-found label, and "--" for every value.
     */
    public RemoteViews buildPlaceholderViews(Context context, int appWidgetId) {
        RemoteViews rv = new RemoteViews(context.getPackageName(),
                R.layout.view_widget_transparent_4x2);
        rv.setTextViewText(R.id.tv_address_name,
                context.getString(R.string.lbl_location_not_found));
        rv.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
        rv.setTextViewText(R.id.tv_summary, "--");
        rv.setTextViewText(R.id.tv_temp, "--");
        rv.setTextViewText(R.id.tv_temp_max, "--");
        rv.setTextViewText(R.id.tv_temp_min, "--");
        rv.setTextViewText(R.id.tv_wind, "--");
        rv.setTextViewText(R.id.tv_rain_probability, "--");
        rv.setTextViewText(R.id.tv_humidity, "--");
        rv.setTextViewText(R.id.tv_uv_index, "--");
        rv.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
        if (timeFormat.equals("12h")) {
            rv.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            rv.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        } else {
            rv.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            rv.setTextViewText(R.id.tv_time_type, "");
        }


        Intent intent = new Intent(context, SettingActivity.class);
        intent.setAction(String.valueOf(appWidgetId));
        // Unlike renderWeather, the tap intent here carries the widget id extra instead of an
        // address and omits FLAG_ACTIVITY_CLEAR_TASK.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context,
                0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.rl_widget, contentIntent);
        return rv;
    }

    @Override
    public Class getWidgetClass() {
        return WidgetTransparentProvider_4x3.class;
    }

    /**
     * Fixed at three rows for this provider.
     */
    @Override
    public int getRowCount() {
        return 3;
    }
}
