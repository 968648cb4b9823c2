/*
 * Renders a 5x3 transparent home-screen weather widget. updateWidget resolves the widget's saved
 * address through a WidgetAddressNavigator. When no address resolves, it pushes a placeholder
 * layout; otherwise it starts a background WeatherLoadTask keyed by a location string built from
 * latitude and longitude. When the task finishes on the main thread, populateViews fills the
 * RemoteViews with weather values or "--" placeholders, wires the click intents and hands the
 * views to AppWidgetManager. The inherited navigator, temperatureUnit and timeFormat, plus the
 * single loadTask field, are state shared across calls.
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
import com.mivaro.weather.live.models.weather.WeatherEntity;
import com.mivaro.weather.live.widgets.WidgetAddressNavigator;
import com.mivaro.weather.live.widgets.WidgetPrefs;
import com.mivaro.weather.live.widgets.base.WeatherWidgetProvider;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.Calendar;
import java.util.TimeZone;

public class WidgetTransparentProvider_5x3 extends WeatherWidgetProvider {

    /**
     * Checks row heights in a fixed order: high, then mid, then low, then the default layout. The
     * first check that passes wins, so if several are true, the high-row layout is used.
     */
    public int getLayoutResId(Context context) {
        if (isRowHeightHigh(context)) {
            return R.layout.view_widget_transparent_5x3_note8;
        } else if (isRowHeightMid(context)) {
            return R.layout.view_widget_transparent_5x3_s8;
        } else if (isRowHeightLow(context)) {
            return R.layout.view_widget_transparent_5x3_hl;
        } else {
            return R.layout.view_widget_transparent_5x3;
        }
    }

    /**
     * Holds only the most recently started task for this provider instance, across all widget ids.
     * Starting a task for a different widget replaces this reference without cancelling the
     * earlier task.
     */
    private WeatherLoadTask loadTask = null;

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // Creates the navigator lazily on first use and reuses it for later updates and for the
        // task's background lookup.
        if (navigator == null) {
            navigator = new WidgetAddressNavigator();
        }
        // The stored position selects which of the widget's addresses to show.
        int navigationIndex = WidgetPrefs.getWidgetAddressPosition(context, appWidgetId);
        Address currentAddress = navigator.loadAddress(context, navigationIndex, appWidgetId);
        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutResId(context));

        if (currentAddress == null) {
            // The fallback builds its own views from a different layout, so the views created
            // above are dropped on this path.
            RemoteViews fallback = buildFallbackViews(context, appWidgetId);
            appWidgetManager.updateAppWidget(appWidgetId, fallback);
            return;

        } else {
            // The same key is used to load weather in the background and, when no data comes back,
            // to check WidgetPrefs.fetchedKeys.
            String locationKey = WeatherFormatter.buildLocationKey(currentAddress.getGeometry().getLocation().getLat(),
                    currentAddress.getGeometry().getLocation().getLng());
            // The last load is tracked per provider instance; a newer update of the same widget
            // cancels the older one so stale data does not overwrite the newer request's views.
            if (loadTask != null && loadTask.widgetId == appWidgetId) {
                // With AsyncTask, a task cancelled this way gets onCancelled instead of
                // onPostExecute, so its populateViews call never runs.
                loadTask.cancel(true);
            }
            loadTask = new WeatherLoadTask(context, appWidgetManager, appWidgetId,
                    views, currentAddress, locationKey);
            // The string argument reaches doInBackground, but loadWeather ignores it and looks
            // weather up by locationKey alone.
            loadTask.execute("");
        }
    }

    /**
     * Captures every input at construction, so the result can be rendered on the main thread
     * without rereading prefs. The task reads the outer provider's navigator.
     */
    private class WeatherLoadTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private AppWidgetManager appWidgetManager;
        private int widgetId;
        private RemoteViews views;
        private Address address;
        private String locationKey;

        public WeatherLoadTask(Context context, AppWidgetManager appWidgetManager, int widgetId,
                               RemoteViews views, Address address,
                               String locationKey) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.widgetId = widgetId;
            this.views = views;
            this.address = address;
            this.locationKey = locationKey;
        }

        /**
         * Runs on the background thread through doInBackground. The varargs parameter is not used.
         */
        protected WeatherEntity loadWeather(String... addresses) {
            return navigator.getWeatherData(context, locationKey);
        }

        /**
         * Runs on the main thread through onPostExecute. A null entity is passed through
         * unchanged, and populateViews switches to placeholders for it.
         */
        protected void onWeatherLoaded(WeatherEntity weatherEntity) {
            populateViews(context, appWidgetManager, widgetId, views, address, locationKey, weatherEntity);
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            return loadWeather(params);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            onWeatherLoaded(weatherEntity);
        }
    }

    /**
     * Fills one widget's views from weatherEntity or from placeholders when it is null, then sets
     * refresh and click behaviour and pushes the result. This is the only place the loaded views
     * reach AppWidgetManager.
     */
    private void populateViews(Context context, AppWidgetManager appWidgetManager,
                               int appWidgetId, RemoteViews views, Address currentAddress,
                               String locationKey, WeatherEntity weatherEntity) {
        views.setTextViewText(R.id.tv_address_name, currentAddress.getFormatted_address());
        // This header uses the device time zone and is overwritten with the location's time zone
        // when weather data exists.
        views.setTextViewText(R.id.tv_widget_day, buildDateHeader(context, TimeZone.getDefault().getID()));
        boolean requestFetching;
        if (weatherEntity != null) {
            //update Timezone

            int mCurrentOffset = 0;
            try {
                // Offset is given in hours and converted to milliseconds: "5.5" becomes
                // 5.5*3,600,000 = 19,800,000. If parsing throws, the offset stays 0 and the zone
                // lookups below are skipped.
                mCurrentOffset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
                // For the device's own location, the device zone wins: raw offset plus DST savings
                // while daylight time is active. For example, a raw offset of +1h with 1h of DST
                // gives 7,200,000. The comparison only decides whether to overwrite, so the parsed
                // value is always replaced.
                if (currentAddress.isCurrentAddress) {
                    final int offSet = TimeZone.getDefault().getRawOffset() + (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime()) ? TimeZone.getDefault().getDSTSavings(): 0);
                    if (mCurrentOffset != offSet) {
                        mCurrentOffset = offSet;
                    }
                } else {
                    // TimeZone.getTimeZone returns GMT for an unrecognised ID, which would give an
                    // offset of 0 here.
                    TimeZone mTimeZone = TimeZone.getTimeZone(weatherEntity.getTimezone());
                    // Add daylight savings if the location is currently in daylight time
                    final int offSet = mTimeZone.getRawOffset() + (mTimeZone.inDaylightTime(Calendar.getInstance().getTime()) ? mTimeZone.getDSTSavings() : 0);
                    if (mCurrentOffset != offSet) {
                        mCurrentOffset = offSet;
                    }
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }
            views.setTextViewText(R.id.tv_widget_day, buildDateHeader(context, weatherEntity.getTimezone()));
            views.setTextViewText(R.id.tv_summary, WeatherFormatter.translateSummary(weatherEntity.getCurrently().getSummary(), context));
            // Humidity arrives as a fraction: 0.63 rounds to 63 and is shown as "63%".
            views.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weatherEntity.getCurrently().getHumidity() * 100.0)) + "%");
            views.setTextViewText(R.id.tv_uv_index, WeatherFormatter.formatUvIndex(context, weatherEntity.getCurrently().getUvIndex()));
            views.setImageViewResource(R.id.iv_summary, getWeatherIcon(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));
            // Moon phase and the daily max/min come from the first entry of the daily list, so
            // that list must contain at least one element.
            views.setImageViewResource(R.id.iv_moon_phases, WeatherFormatter.getMoonPhaseIcon(Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase())));
            // Only "C" converts. Any other unit shows the temperature as received, rounded to a
            // whole number.
            if (temperatureUnit.equals("C")) {
                views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherFormatter.toCelsius(weatherEntity.getCurrently().getTemperature()))));
                views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherFormatter.toCelsius(weatherEntity.getDaily().getData().get(0).getTemperatureMax()))));
                views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherFormatter.toCelsius(weatherEntity.getDaily().getData().get(0).getTemperatureMin()))));
            } else {
                views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weatherEntity.getCurrently().getTemperature()))));
                views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax()))));
                views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin()))));
            }
            // In "12h" mode the time is split into "hh:mm" and an AM/PM marker. In 24h mode the
            // marker view is blanked. Both use the offset computed above.
            if (timeFormat.equals("12h")) {
                views.setTextViewText(R.id.tv_time, DateFormatter.formatNowWithPattern(mCurrentOffset, "hh:mm"));
                views.setTextViewText(R.id.tv_time_type, DateFormatter.formatNowWithPattern(mCurrentOffset, "a"));
            } else {
                views.setTextViewText(R.id.tv_time, DateFormatter.formatNowWithPattern(mCurrentOffset, "HH:mm"));
                views.setTextViewText(R.id.tv_time_type, "");
            }

            // Builds text such as "(Rain) 40%" from label "Rain" and probability "0.4". Without a
            // type label it becomes " 40%", with a leading space.
            StringBuilder rainDescriptionBuilder = new StringBuilder();
            // The type label in parentheses is added only when isPrecipTypeEmpty returns false for the
            // current type.
            if (!WeatherFormatter.isPrecipTypeEmpty(context, weatherEntity.getCurrently().getPrecipType())) {
                rainDescriptionBuilder.append("(");
                rainDescriptionBuilder.append(WeatherFormatter.getPrecipTypeLabel(context, weatherEntity.getCurrently().getPrecipType()));
                rainDescriptionBuilder.append(")");
            }
            try {
                rainDescriptionBuilder.append(" ");
                // A null probability is treated as "0". The int cast truncates rather than rounds,
                // so "0.455" shows as 45.
                rainDescriptionBuilder.append((int) (Float.parseFloat(weatherEntity.getCurrently().getPrecipProbability() == null ? "0" : weatherEntity.getCurrently().getPrecipProbability()) * 100));
            } catch (NumberFormatException e) {
                rainDescriptionBuilder.append(" ");
                rainDescriptionBuilder.append(0);
            }
            rainDescriptionBuilder.append("%");
            views.setTextViewText(R.id.tv_rain_probability,
                    rainDescriptionBuilder.toString());
            views.setTextViewText(R.id.tv_wind, formatWindSpeed(context,
                    weatherEntity.getCurrently().getWindSpeed()));

            // Data older than 30 minutes (1,800,000 ms) triggers a refresh request when the
            // network is up. The stale values are still shown for now.
            if ((System.currentTimeMillis() - weatherEntity.getUpdatedTime()) >= (30 * 60 * 1000L)) {
                if (UtilsLib.isNetworkConnect(context)) {
                    sendRefreshIntent(context, currentAddress, null);
                }
            }
            // Binds the daily list and then asks for a widget refresh.
            setupListAdapters(context, views, appWidgetId);
            WeatherFormatter.refreshWidget(context, appWidgetId);
            // Existing data never forces the spinner on. The refresh icon then depends only on
            // WidgetPrefs.isRefreshing.
            requestFetching = false;
        } else {
            // A fetch is requested at most while the key is absent from fetchedKeys and a network
            // connection exists. Otherwise the placeholders are shown with no request.
            if (!WidgetPrefs.fetchedKeys.contains(locationKey) && UtilsLib.isNetworkConnect(context)) {
                sendRefreshIntent(context, currentAddress, null);
                requestFetching = true;
            } else {
                requestFetching = false;
            }
            // The placeholder date and time come from the device clock, because no location time
            // zone is known.
            views.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
            views.setTextViewText(R.id.tv_summary, "--");
            views.setTextViewText(R.id.tv_temp, "--");
            views.setTextViewText(R.id.tv_temp_max, "--");
            views.setTextViewText(R.id.tv_temp_min, "--");
            views.setTextViewText(R.id.tv_wind, "--");
            views.setTextViewText(R.id.tv_rain_probability, "--");
            views.setTextViewText(R.id.tv_humidity, "--");
            views.setTextViewText(R.id.tv_uv_index, "--");
            views.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
            if (timeFormat.equals("12h")) {
                views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                views.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
            } else {
                views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                views.setTextViewText(R.id.tv_time_type, "");
            }
        }


        // The refresh icon gets a direct click intent. The daily list gets a template that each
        // row's fill-in intent is merged into.
        PendingIntent pendingUpdateClickIntent = createActionIntent(context, appWidgetId, "com.mivaro.weather.liveWIDGET_REFRESH");
        PendingIntent pendingListClickIntent = createActionIntent(context, appWidgetId, "com.mivaro.weather.live.WIDGET_DAILY_NEXT");
        views.setOnClickPendingIntent(R.id.iv_refresh_widget, pendingUpdateClickIntent);
        views.setPendingIntentTemplate(R.id.widget_daily_list, pendingListClickIntent);
        // The animated refresh view gets a separate intent with fixed id 11 and its own action,
        // not the widget id.
        views.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, createActionIntent(context, 11, "fake"));

        // The static refresh icon and the spinning one are mutually exclusive.
        // WidgetPrefs.isRefreshing decides which one shows.
        if (WidgetPrefs.isRefreshing(appWidgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        // A fetch started in this call shows the spinner even if isRefreshing was false.
        if (requestFetching) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }
        Intent clickIntent = new Intent(context, SettingActivity.class);
        // Using the widget id as the action makes each widget's intent distinct. PendingIntents
        // with the same request code 0 are matched by action, so without it FLAG_UPDATE_CURRENT
        // would overwrite one widget's extra with another's.
        clickIntent.setAction(String.valueOf(appWidgetId));
        clickIntent.putExtra("KEY_LOCATION_WIDGET", currentAddress.getFormatted_address());
        // Clearing the task opens the settings screen as a fresh task instead of on top of an
        // existing back stack.
        clickIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingClickIntent = PendingIntent.getActivity(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.rl_widget, pendingClickIntent);

        // All setters above only record changes in the views. Nothing appears on screen until this
        // push.
        appWidgetManager.updateAppWidget(appWidgetId, views);

    }

    /**
     * Placeholder views for a widget whose address could not be resolved. They use the 4x2
     * transparent layout and show the "location not found" label. Unlike populateViews, the click
     * intent carries the widget id extra instead of an address name, and it does not clear the
     * task.
     */
    public RemoteViews buildFallbackViews(Context context, int widgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_transparent_4x2);
        views.setTextViewText(R.id.tv_address_name, context.getString(R.string.lbl_location_not_found));
        views.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
        views.setTextViewText(R.id.tv_summary, "--");
        views.setTextViewText(R.id.tv_temp, "--");
        views.setTextViewText(R.id.tv_temp_max, "--");
        views.setTextViewText(R.id.tv_temp_min, "--");
        views.setTextViewText(R.id.tv_wind, "--");
        views.setTextViewText(R.id.tv_rain_probability, "--");
        views.setTextViewText(R.id.tv_humidity, "--");
        views.setTextViewText(R.id.tv_uv_index, "--");
        views.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
        // Follows the same 12h/24h split as populateViews, using the device clock.
        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            views.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        } else {
            views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            views.setTextViewText(R.id.tv_time_type, "");
        }
        Intent clickIntent = new Intent(context, SettingActivity.class);
        clickIntent.setAction(String.valueOf(widgetId));
        clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        clickIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingClickIntent = PendingIntent.getActivity(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.rl_widget, pendingClickIntent);
        return views;
    }

    @Override
    public Class getWidgetClass() {
        // Returns this concrete provider class.
        return WidgetTransparentProvider_5x3.class;
    }

    @Override
    public int getRowCount() {
        // Three rows, matching the 5x3 size of this widget.
        return 3;
    }


}
