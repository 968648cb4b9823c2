/*
 * Renders a two-row weather widget. updateWidget finds the saved address for a widget and pushes a
 * placeholder layout if there is none; otherwise it starts a background task that loads weather by
 * coordinate key. When that task finishes, bindWeatherViews fills a RemoteViews, whose layout
 * depends on row height, with local-time conditions or dashes. It then wires the next, previous,
 * refresh and settings clicks. The inherited fields navigator, timeFormat, temperatureUnit and
 * addressCount are read during binding, and timeFormat and temperatureUnit must be non-null there.
 */
package com.mivaro.weather.live.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.RemoteViews;

import com.mivaro.weather.live.R;
import com.mivaro.weather.live.activities.SettingActivity;
import com.mivaro.weather.live.helpers.BackgroundResolver;
import com.mivaro.weather.live.helpers.DateFormatter;
import com.mivaro.weather.live.helpers.WeatherFormatter;
import com.mivaro.weather.live.models.Location.Address;
import com.mivaro.weather.live.models.weather.DataDay;
import com.mivaro.weather.live.models.weather.WeatherEntity;
import com.mivaro.weather.live.widgets.base.WeatherWidgetProvider;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.Calendar;
import java.util.TimeZone;

public class WidgetProvider_5x2 extends WeatherWidgetProvider {
    /**
     * Holds the most recent load started by this provider instance; it is compared by widgetId
     * only, so a load for a different widget is left running when a new one starts.
     */
    private WeatherLoadTask loadTask = null;
    @Override
    public int getRowCount() {
        return 2;
    }

    public int getLayout(Context context) {
        // The checks run from highest row height down: high picks the note8 layout, then mid, then
        // low, and the plain 5x2 layout is the fallback; if several checks are true, the first one
        // wins.
        return isRowHeightHigh(context)? R.layout.view_widget_5x2_note8: isRowHeightMid(context)? R.layout.view_widget_5x2_s8: isRowHeightLow(context)? R.layout.view_widget_5x2_hl: R.layout.view_widget_5x2;
    }

    @Override
    public void updateWidget(final Context context, AppWidgetManager appWidgetManager, int widgetId) {
        // The navigator is created on first update and reused afterwards, including by the load
        // task when it reads weather.
        if(navigator == null) {
            navigator = new WidgetAddressNavigator();
        }
        int position = WidgetPrefs.getWidgetAddressPosition(context, widgetId);
        Address address = navigator.loadAddress(context, position, widgetId);
        // The views are built here on the caller's thread and handed to the task, which fills and
        // pushes them after loading.
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayout(context));
        if(address == null) {
            // With no address, the placeholder layout is pushed and no load starts.
            appWidgetManager.updateAppWidget(widgetId, createPlaceholderViews(context, widgetId));
            return;
        }
        // The key is built only from latitude and longitude, so two addresses at the same
        // coordinates share stored weather and the fetchedKeys check.
        String locationKey = WeatherFormatter.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
        // Cancel the previous load of this widget so an older result cannot overwrite this one.
        // Once cancelled, AsyncTask never calls its onPostExecute.
        if(loadTask != null && loadTask.widgetId == widgetId) {
            loadTask.cancel(true);
        }
        loadTask = new WeatherLoadTask(context, appWidgetManager, widgetId, views, address, locationKey);
        // The single empty-string argument travels through doInBackground to loadWeather, which
        // ignores it.
        loadTask.execute(new String[]{""});

    }

    /**
     * Runs on the main thread from onPostExecute. Clock, date and address are set first from
     * device values so they exist even when weatherEntity is null. When data exists they are
     * overwritten with values in the location's time, and the views are pushed at the end.
     */
    private void bindWeatherViews(
            Context context,
            AppWidgetManager appWidgetManager,
            int widgetId,
            RemoteViews views,
            Address address,
            String locationKey,
            WeatherEntity weatherEntity
    ) {
        // Set only when there is no data and a first fetch for this key is sent; it forces the
        // spinning refresh icon further down.
        boolean shouldAutoRefresh = false;

        views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        views.setTextViewText(R.id.tv_widget_hour_type, "");
        // In 12-hour mode the time is split into "hh:mm" and a separate AM/PM marker; 24-hour mode
        // leaves the marker empty.
        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            views.setTextViewText(R.id.tv_widget_hour_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        }

        views.setTextViewText(R.id.tv_widget_date, buildDateHeader(context, TimeZone.getDefault().getID()));
        views.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
        views.setImageViewResource(R.id.iv_default_background_widget, BackgroundResolver.resolveBackground(""));

        if (weatherEntity != null) {
            // Only the first daily entry is read, for sunrise, sunset and the max/min
            // temperatures, so the daily list is expected to hold at least one item.
            DataDay today = weatherEntity.getDaily().getData().get(0);

            int offset = 0;
            try {
                // The offset is hours as text, converted to milliseconds: "5.5" gives 5.5 ×
                // 3,600,000 = 19,800,000. If parsing throws, including on null, offset stays 0 and
                // times are formatted unshifted.
                offset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
                // The parsed value is only a fallback. The current address takes the device zone's
                // offset, and any other address takes the offset of the entity's timezone id; both
                // add daylight saving when it applies now. For example, +1h in summer time gives
                // 3,600,000 + 3,600,000 = 7,200,000.
                if (address.isCurrentAddress) {
                    int zoneOffset = TimeZone.getDefault().getRawOffset();
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                        zoneOffset += TimeZone.getDefault().getDSTSavings();
                    }
                    if (offset != zoneOffset) {
                        offset = zoneOffset;
                    }
                } else {
                    // TimeZone.getTimeZone returns GMT for an unknown id, which makes the offset 0
                    // here.
                    TimeZone tz = TimeZone.getTimeZone(weatherEntity.getTimezone());
                    int zoneOffset = tz.getRawOffset();
                    if (tz.inDaylightTime(Calendar.getInstance().getTime())) {
                        zoneOffset += tz.getDSTSavings();
                    }
                    if (offset != zoneOffset) {
                        offset = zoneOffset;
                    }
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }

            // The date header is rebuilt in the location's timezone, replacing the device-zone
            // header set above.
            views.setTextViewText(R.id.tv_widget_date, buildDateHeader(context, weatherEntity.getTimezone()));
            // Humidity is a 0–1 fraction: 0.634 gives Math.round(63.4) = 63, shown as "63%".
            views.setTextViewText(
                    R.id.tv_humidity,
                    String.valueOf(Math.round(weatherEntity.getCurrently().getHumidity() * 100.0)) + "%"
            );
            views.setTextViewText(
                    R.id.tv_uv_index,
                    WeatherFormatter.formatUvIndex(context, weatherEntity.getCurrently().getUvIndex())
            );
            views.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
            views.setTextViewText(
                    R.id.tv_widget_summary,
                    WeatherFormatter.translateSummary(weatherEntity.getCurrently().getSummary(), context)
            );
            views.setImageViewResource(
                    R.id.iv_widget_summary,
                    getWeatherIcon(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon())
            );
            views.setImageViewResource(
                    R.id.iv_default_background_widget,
                    BackgroundResolver.resolveBackground(weatherEntity.getCurrently().getIcon())
            );
            if (timeFormat.equals("12h")) {
                // Sunrise and sunset are seconds since the epoch; multiplying by 1000L gives
                // milliseconds as a long before the offset is applied.
                views.setTextViewText(R.id.tv_sunrise, DateFormatter.formatWithPattern(today.getSunriseTime() * 1000L, offset, "hh:mm a"));
                views.setTextViewText(R.id.tv_sunset, DateFormatter.formatWithPattern(today.getSunsetTime() * 1000L, offset, "hh:mm a"));

                // The clock set earlier from device time is rewritten here with the same offset as
                // sunrise and sunset.
                views.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatNowWithPattern(offset, "hh:mm"));
                views.setTextViewText(R.id.tv_widget_hour_type, DateFormatter.formatNowWithPattern(offset, "a"));

            } else {
                views.setTextViewText(R.id.tv_sunrise, DateFormatter.formatWithPattern(today.getSunriseTime() * 1000L, offset, "HH:mm"));
                views.setTextViewText(R.id.tv_sunset, DateFormatter.formatWithPattern(today.getSunsetTime() * 1000L, offset, "HH:mm"));

                views.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatNowWithPattern(offset, "HH:mm"));
                views.setTextViewText(R.id.tv_widget_hour_type, "");
            }

            // toCelsius is applied only when the unit is "C"; any other unit shows the raw values
            // with the "F" label, e.g. 71.6 rounds to 72.
            if (temperatureUnit.equals("C")) {
                views.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(WeatherFormatter.toCelsius(weatherEntity.getCurrently().getTemperature()))));
                views.setTextViewText(R.id.tv_widget_temp_unit, "C");

                views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherFormatter.toCelsius(weatherEntity.getDaily().getData().get(0).getTemperatureMax()))));
                views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherFormatter.toCelsius(weatherEntity.getDaily().getData().get(0).getTemperatureMin()))));
            } else {
                views.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(weatherEntity.getCurrently().getTemperature())));
                views.setTextViewText(R.id.tv_widget_temp_unit, "F");

                views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax()))));
                views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin()))));
            }

            // Removes any bitmap previously set on the bitmap background view.
            views.setImageViewBitmap(R.id.iv_background_widget, null);

            // Builds text such as "(label) 40%" when a precipitation type exists, or " 40%"
            // without one. The probability string "0.405" becomes 100 × 0.405, truncated by the
            // int cast to 40. A null probability is read as "0", and text that cannot be parsed
            // gives " 0%".
            StringBuilder precipInfoBuilder = new StringBuilder();
            if (!WeatherFormatter.isPrecipTypeEmpty(context, weatherEntity.getCurrently().getPrecipType())) {
                precipInfoBuilder.append("(")
                        .append(WeatherFormatter.getPrecipTypeLabel(context, weatherEntity.getCurrently().getPrecipType()))
                        .append(")");
            }
            try {
                precipInfoBuilder.append(" ")
                        .append((int) (100 * Float.parseFloat(weatherEntity.getCurrently().getPrecipProbability() == null ? "0" : weatherEntity.getCurrently().getPrecipProbability())));
            } catch (NumberFormatException e) {
                precipInfoBuilder.append(" 0");
            }
            precipInfoBuilder.append("%");

            views.setTextViewText(R.id.tv_rain_probability, precipInfoBuilder.toString());

            views.setTextViewText(
                    R.id.tv_wind,
                    formatWindSpeed(context, weatherEntity.getCurrently().getWindSpeed())
            );

            // Data older than 30 minutes is refreshed in the background without the refresh animation
            if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 30 * 60 * 1000 && UtilsLib.isNetworkConnect(context)) {
                sendRefreshIntent(context, address, null);
            }
        } else {
            // With no data, a refresh is sent only when the key is not yet in fetchedKeys and the
            // device is online; otherwise only the dashes are shown.
            if (!WidgetPrefs.fetchedKeys.contains(locationKey) && UtilsLib.isNetworkConnect(context)) {
                shouldAutoRefresh = true;
                sendRefreshIntent(context, address, null);
            }

            // Every weather field is reset to dashes, and the icon and background fall back to the
            // empty-string resources, so no field keeps text from an earlier bind of this view.
            views.setTextViewText(R.id.tv_widget_address_name, "--");
            views.setTextViewText(R.id.tv_widget_summary, "--");
            views.setTextViewText(R.id.tv_humidity, "--");
            views.setTextViewText(R.id.tv_uv_index, "--");
            views.setTextViewText(R.id.tv_wind, "--");
            views.setTextViewText(R.id.tv_rain_probability, "--");
            views.setTextViewText(R.id.tv_temp_max, "--");
            views.setTextViewText(R.id.tv_temp_min, "--");
            views.setTextViewText(R.id.tv_sunrise, "--");
            views.setTextViewText(R.id.tv_sunset, "--");
            views.setImageViewResource(R.id.iv_widget_summary, WeatherFormatter.getWeatherIcon(""));
            views.setImageViewResource(R.id.iv_default_background_widget, BackgroundResolver.resolveBackground(""));
            views.setTextViewText(R.id.tv_widget_temperature, "--");
            views.setTextViewText(R.id.tv_widget_temp_unit, "");
        }


        // Each action intent is built with the widgetId, so next, previous and refresh clicks are
        // tied to this widget.
        PendingIntent pIntentNext = createActionIntent(context, widgetId, "com.mivaro.weather.liveWIDGET_NEXT");
        PendingIntent pIntentPrevious = createActionIntent(context, widgetId, "com.mivaro.weather.liveWIDGET_PREVIOUS");
        PendingIntent pIntentRefresh = createActionIntent(context, widgetId, "com.mivaro.weather.liveWIDGET_REFRESH");

        views.setOnClickPendingIntent(R.id.iv_next_widget, pIntentNext);
        views.setOnClickPendingIntent(R.id.iv_previous_widget, pIntentPrevious);
        views.setOnClickPendingIntent(R.id.iv_refresh_widget, pIntentRefresh);
        // The animated icon gets its own click intent with the fixed id 11, separate from the
        // widget's refresh intent.
        views.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, createActionIntent(context, 11, "fake"));

        // The arrows are hidden when addressCount is one or less, since there is no other address
        // to switch to.
        if (addressCount <= 1) {
            views.setViewVisibility(R.id.iv_next_widget, View.GONE);
            views.setViewVisibility(R.id.iv_previous_widget, View.GONE);
        } else {
            views.setViewVisibility(R.id.iv_next_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_previous_widget, View.VISIBLE);
        }

        // The refresh button and its animation are shown one at a time, chosen by this widget's
        // refreshing flag.
        if (WidgetPrefs.isRefreshing(widgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        // This runs after the flag check so that a first fetch started just above shows the
        // animation even if the flag is not set yet.
        if (shouldAutoRefresh) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        // Click event
        Intent clickIntent = new Intent(context, SettingActivity.class);
        // Using the widget id as the action makes each widget's Intent distinct when
        // PendingIntents are matched, since extras are not compared; with request code 0 for every
        // widget, FLAG_UPDATE_CURRENT would otherwise let widgets share one PendingIntent.
        clickIntent.setAction(String.valueOf(widgetId));
        clickIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        // CLEAR_TASK together with NEW_TASK clears the existing task before SettingActivity
        // starts.
        clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        views.setOnClickPendingIntent(R.id.rl_widget, PendingIntent.getActivity(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        appWidgetManager.updateAppWidget(widgetId, views);
    }

    /**
     * Used when the widget has no address. It builds the 4x2 layout with the device-local date and
     * clock, dashes and a cloudy icon, and makes a tap open SettingActivity.
     */
    public RemoteViews createPlaceholderViews(Context mContext, int appWidgetId) {
        RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.view_widget_4x2);
        rv.setTextViewText(R.id.tv_widget_date, UtilsLib.getDateTime(System.currentTimeMillis(), "EEE, " + WeatherFormatter.getDateFormatPattern(mContext)));
        rv.setTextViewText(R.id.tv_widget_hour_type, "");
        rv.setTextViewText(R.id.tv_widget_temp_unit, "");

        rv.setTextViewText(R.id.tv_widget_address_name, "--");
        rv.setTextViewText(R.id.tv_widget_temperature, "--");
        rv.setTextViewText(R.id.tv_widget_summary, "--");
        rv.setImageViewResource(R.id.iv_widget_summary, R.drawable.ic_cloudy_max);

        if (timeFormat.equals("12h")) {
            // The placeholder puts the AM/PM marker inside the hour text because the marker view
            // is left blank.
            rv.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            rv.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));

        }

        Intent clickIntent = new Intent(mContext, SettingActivity.class);
        clickIntent.setAction(String.valueOf(appWidgetId));
        // Unlike the bound view, which passes the address name, the placeholder passes the widget
        // id extra and leaves out CLEAR_TASK.
        clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        rv.setOnClickPendingIntent(R.id.rl_widget, PendingIntent.getActivity(mContext, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        return rv;
    }

    @Override
    public Class getWidgetClass() {
        return WidgetProvider_5x2.class;
    }

    /**
     * doInBackground loads off the main thread and onPostExecute binds on it. Results travel as
     * Object and are cast back to WeatherEntity.
     */
    private class WeatherLoadTask extends AsyncTask {
        /**
         * These fields keep everything bindWeatherViews needs, so the views built in updateWidget
         * are the ones filled after loading.
         */
        private Context context;
        private AppWidgetManager appWidgetManager;
        private int widgetId;
        private RemoteViews views;
        private Address address;
        private String locationKey;

        public WeatherLoadTask(Context context, AppWidgetManager appWidgetManager, int widgetId, RemoteViews views, Address address, String locationKey) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.widgetId = widgetId;
            this.views = views;
            this.address = address;
            this.locationKey = locationKey;
        }

        protected WeatherEntity loadWeather(String... params) {
            // A null result sends bindWeatherViews down the dash branch.
            return navigator.getWeatherData(context, locationKey);
        }

        protected void showWeather(WeatherEntity weatherEntity) {
            bindWeatherViews(context, appWidgetManager, widgetId, views, address, locationKey, weatherEntity);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // The cast to String[] works because execute was given a String[] array, which becomes
            // this parameter.
            return loadWeather((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            showWeather((WeatherEntity) o);
        }
    }
}
