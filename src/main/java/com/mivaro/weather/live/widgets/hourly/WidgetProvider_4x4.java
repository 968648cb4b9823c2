/*
 * Renders a four-row weather widget for the address each widget instance currently points at.
 * updateWidget resolves that address through the inherited navigator. With no address it shows a
 * placeholder layout; otherwise it starts a WeatherLoadTask, which loads weather for the location
 * key off the main thread and passes the result to populateWidget on the main thread.
 * populateWidget fills the clock, date, place, current conditions and today's high and low, wires
 * the navigation, refresh, settings and list-item click intents, requests a refresh when data is
 * missing or stale, and pushes the views. Display choices come from inherited settings such as
 * timeFormat and temperatureUnit.
 */
package com.mivaro.weather.live.widgets.hourly;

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
import com.mivaro.weather.live.models.weather.WeatherEntity;
import com.mivaro.weather.live.widgets.WidgetAddressNavigator;
import com.mivaro.weather.live.widgets.WidgetPrefs;
import com.mivaro.weather.live.widgets.base.WeatherWidgetProvider;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.TimeZone;

public class WidgetProvider_4x4 extends WeatherWidgetProvider {

    /**
     * Most recently started load. It is shared by every widget id this provider instance updates,
     * so updateWidget cancels it only when it belongs to the same id; a task for another id keeps
     * running, but this field stops referring to it.
     */
    private WeatherLoadTask loadTask = null;

    @Override
    public int getRowCount() {
        return 4;
    }

    /**
     * Captures the views, address and key when it starts, so the background load and the
     * main-thread render always work on the same widget state even if updateWidget runs again
     * meanwhile.
     */
    private class WeatherLoadTask extends AsyncTask<String, Integer, WeatherEntity> {

        private Context context;
        private AppWidgetManager manager;
        private int appWidgetId;
        private RemoteViews views;
        private Address address;
        private String locationKey;

        public WeatherLoadTask(Context context, AppWidgetManager manager, int appWidgetId, RemoteViews views, Address address, String locationKey) {
            this.context = context;
            this.manager = manager;
            this.appWidgetId = appWidgetId;
            this.views = views;
            this.address = address;
            this.locationKey = locationKey;
        }

        protected WeatherEntity loadWeather(String... params) {
            // The params are ignored; the captured location key selects the data. A null result is
            // rendered by populateWidget as the no-data state.
            return navigator.getWeatherData(context, locationKey);
        }

        protected void applyWeather(WeatherEntity result) {
            populateWidget(context, manager, appWidgetId, views, address, locationKey, result);
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            // Runs on a worker thread, so the load does not block the widget broadcast.
            return loadWeather(params);
        }

        @Override
        protected void onPostExecute(WeatherEntity result) {
            // Runs on the main thread and is skipped by AsyncTask if the task was cancelled, so a
            // superseded load never overwrites newer views.
            applyWeather(result);
        }
    }

    /**
     * Tests the row-height checks in the order high, mid, low; the first that holds picks its
     * layout, and the plain 4x4 layout is the fallback.
     */
    public int chooseLayoutId(Context context) {
        if (isRowHeightHigh(context)) {
            return R.layout.view_widget_4x4_note8;
        }
        if (isRowHeightMid(context)) {
            return R.layout.view_widget_4x4_s8;
        }
        if (isRowHeightLow(context)) {
            return R.layout.view_widget_4x4_hl;
        }
        return R.layout.view_widget_4x4;
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager manager, int appWidgetId) {
        // The inherited navigator may not be set yet, so it is created on first use.
        if (navigator == null) {
            navigator = new WidgetAddressNavigator();
        }
        int selectedIndex = WidgetPrefs.getWidgetAddressPosition(context, appWidgetId);
        // The stored per-widget position picks the address; a null address means there is nothing
        // to show for this widget.
        Address address = navigator.loadAddress(context, selectedIndex, appWidgetId);

        // Built with the height-specific layout now, but replaced by the empty layout when there
        // is no address.
        RemoteViews views = new RemoteViews(context.getPackageName(),
                chooseLayoutId(context));
        if (address == null) {
            views = buildEmptyViews(context, appWidgetId);
            manager.updateAppWidget(appWidgetId, views);
        } else {
            // The key is derived from the address coordinates; it selects the weather data and is
            // checked against WidgetPrefs.fetchedKeys when no data exists.
            String key = WeatherFormatter.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
            if (loadTask != null && loadTask.appWidgetId == appWidgetId)
                loadTask.cancel(true);
            loadTask = new WeatherLoadTask(context, manager, appWidgetId, views, address, key);
            // The empty argument is ignored by loadWeather.
            loadTask.execute("");

        }
    }

    /**
     * Populate widget with data
     */
    private void populateWidget(Context context, AppWidgetManager manager, int appWidgetId, RemoteViews views, Address address, String key, WeatherEntity result) {

        // Device-clock time is written first as a fallback; it stays only when there is no weather
        // result, otherwise the location's offset time replaces it.
        views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        views.setTextViewText(R.id.tv_widget_hour_type, "");
        // Only the value "12h" switches to a 12-hour clock with the AM/PM marker in its own view;
        // any other value keeps 24-hour time with that view blank.
        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            views.setTextViewText(R.id.tv_widget_hour_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        }
        // The device time zone dates the header until the result supplies its own zone below.
        String timeZone = TimeZone.getDefault().getID();
        views.setTextViewText(R.id.tv_widget_date, buildDateHeader(context, timeZone));
        views.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
        views.setImageViewResource(R.id.iv_default_background_widget, R.drawable.partly_cloudy_day_widget_bg);
        boolean needsRefresh = false;
        if (result != null) {
            int offset = 0;
            try {
                // The offset string is in hours and is turned into milliseconds, e.g. "5.5" gives
                // 5.5 × 3,600,000 = 19,800,000. A null or unparsable value throws, is logged, and
                // leaves the offset at 0, which is still passed to the time formatting below.
                offset = (int) (Float.parseFloat(result.getOffset()) * 60 * 60 * 1000);
            } catch (Exception ex) {
                DebugLog.loge(ex);
            }
            views.setTextViewText(R.id.tv_widget_date, buildDateHeader(context, result.getTimezone()));
            views.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatNowWithPattern(offset,"HH:mm"));
            views.setTextViewText(R.id.tv_widget_hour_type, "");
            if (timeFormat.equals("12h")) {
                views.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatNowWithPattern(offset,"hh:mm"));
                views.setTextViewText(R.id.tv_widget_hour_type, DateFormatter.formatNowWithPattern(offset,"a"));
            }
            views.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());

            // The summary text is translated for display, and the icon is picked from both the
            // summary and the icon code.
            views.setTextViewText(R.id.tv_widget_summary, WeatherFormatter.translateSummary(result.getCurrently().getSummary(), context));
            views.setImageViewResource(R.id.iv_widget_summary, getWeatherIcon(result.getCurrently().getSummary(), result.getCurrently().getIcon()));
            views.setImageViewResource(R.id.iv_default_background_widget, BackgroundResolver.resolveBackground(result.getCurrently().getIcon()));

            // With unit "C", values are converted by toCelsius; any other unit shows them as
            // delivered and labels them F. Today's high and low come from the first daily entry,
            // so the daily list must not be empty.
            if (temperatureUnit.equals("C")) {
                views.setTextViewText(R.id.tv_widget_temperature_max, String.valueOf(Math.round(WeatherFormatter.toCelsius(result.getDaily().getData().get(0).getTemperatureMax()))));
                views.setTextViewText(R.id.tv_widget_temperature_min, String.valueOf(Math.round(WeatherFormatter.toCelsius(result.getDaily().getData().get(0).getTemperatureMin()))));
                views.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(WeatherFormatter.toCelsius(result.getCurrently().getTemperature()))));
                views.setTextViewText(R.id.tv_widget_temp_unit, "C");
            } else {
                views.setTextViewText(R.id.tv_widget_temperature_max, (String.valueOf(Math.round(result.getDaily().getData().get(0).getTemperatureMax()))));
                views.setTextViewText(R.id.tv_widget_temperature_min, (String.valueOf(Math.round(result.getDaily().getData().get(0).getTemperatureMin()))));
                views.setTextViewText(R.id.tv_widget_temperature, (String.valueOf(Math.round(result.getCurrently().getTemperature()))));
                views.setTextViewText(R.id.tv_widget_temp_unit, "F");
            }
            // Clears any bitmap in the upper background view so the resource background set above
            // is what shows.
            views.setImageViewBitmap(R.id.iv_background_widget, null);
            StringBuilder precipitation = new StringBuilder();
            // The precipitation type, when present, is prefixed in parentheses.
            if (!WeatherFormatter.isPrecipTypeEmpty(context, result.getCurrently().getPrecipType())) {
                precipitation.append("(").append(WeatherFormatter.getPrecipTypeLabel(context, result.getCurrently().getPrecipType())).append(")");
            }
            try {
                // The probability is a fraction scaled to a truncated percent: "0.5" gives 50,
                // shown as "(label) 50%" or " 50%" without a type. A null value counts as "0", and
                // a non-numeric one falls back to " 0".
                precipitation.append(" ").
                        append((int) (100 * (Float.parseFloat(result.getCurrently().getPrecipProbability() == null ? "0" : result.getCurrently().getPrecipProbability()))));
            } catch (NumberFormatException e) {
                precipitation.append(" ").append("0");
            }


            views.setTextViewText(R.id.tv_widget_chance_of_rain,
                    precipitation.append("%").toString());
            // Humidity is a fraction rounded to a percent, e.g. 0.64 shows as 64%.
            views.setTextViewText(R.id.tv_widget_humidity, String.valueOf(Math.round((result.getCurrently().getHumidity() * 100))) + "%");
            // Data at least 30 minutes old (1,800,000 ms) triggers a refresh request when the
            // network is up; the stale values are still shown meanwhile.
            if (System.currentTimeMillis() - result.getUpdatedTime() >= 30 * 60 * 1000 && UtilsLib.isNetworkConnect(context)) {
                sendRefreshIntent(context, address, null);
            }
            // The hourly and daily lists are wired only when weather data exists.
            setupListAdapters(context, views, appWidgetId);
            needsRefresh = false;
            WeatherFormatter.refreshWidget(context, appWidgetId);
        } else {
            // Without data, a refresh is requested only once per location key and only with a
            // network connection; needsRefresh then forces the spinner on further down.
            if (!WidgetPrefs.fetchedKeys.contains(key) && UtilsLib.isNetworkConnect(context)) {
                sendRefreshIntent(context, address, null);
                needsRefresh = true;
            }

            // Placeholders replace the place name and summary; the device time and date written
            // above remain.
            views.setTextViewText(R.id.tv_widget_address_name, "--");
            views.setTextViewText(R.id.tv_widget_summary, "--");

            views.setImageViewResource(R.id.iv_widget_summary, WeatherFormatter.getWeatherIcon(""));
            views.setImageViewResource(R.id.iv_default_background_widget, BackgroundResolver.resolveBackground(""));

            views.setTextViewText(R.id.tv_widget_temperature, "");
            views.setTextViewText(R.id.tv_widget_temp_unit, "");
            WeatherFormatter.refreshWidget(context, appWidgetId);
        }

        // Broadcast intents for the header buttons and list items, built by the inherited
        // createActionIntent with this widget's id.
        PendingIntent nextPendingIntent = createActionIntent(context, appWidgetId, "com.mivaro.weather.liveWIDGET_NEXT");
        PendingIntent previousPendingIntent = createActionIntent(context, appWidgetId, "com.mivaro.weather.liveWIDGET_PREVIOUS");
        PendingIntent refreshPendingIntent = createActionIntent(context, appWidgetId, "com.mivaro.weather.liveWIDGET_REFRESH");
        PendingIntent hourlyWidgetNextPendingIntent = createActionIntent(context, appWidgetId, "com.mivaro.weather.live.WIDGET_HOURLY_NEXT");
        PendingIntent dailyWidgetNextPendingIntent = createActionIntent(context, appWidgetId, "com.mivaro.weather.live.WIDGET_DAILY_NEXT");

        views.setOnClickPendingIntent(R.id.iv_next_widget, nextPendingIntent);
        views.setOnClickPendingIntent(R.id.iv_previous_widget, previousPendingIntent);
        views.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshPendingIntent);
        // Clicks on items in the hourly and daily lists are sent through these templates.
        views.setPendingIntentTemplate(R.id.widget_hourly_list, hourlyWidgetNextPendingIntent);
        views.setPendingIntentTemplate(R.id.widget_daily_list, dailyWidgetNextPendingIntent);
        views.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, createActionIntent(context, 11, "fake"));
        // The next and previous arrows are hidden when there are zero or one addresses to cycle
        // through.
        if (addressCount <= 1) {
            views.setViewVisibility(R.id.iv_next_widget, View.GONE);
            views.setViewVisibility(R.id.iv_previous_widget, View.GONE);
        } else {
            views.setViewVisibility(R.id.iv_next_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_previous_widget, View.VISIBLE);
        }
        // The refresh button and its spinner are mutually exclusive, chosen by this widget's
        // stored refresh state.
        if (WidgetPrefs.isRefreshing(appWidgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        // Overrides the check above so the spinner also shows for a refresh requested during this
        // call.
        if (needsRefresh) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }
        Intent settingIntent = new Intent(context, SettingActivity.class);
        // PendingIntent matching ignores extras but compares the action. Setting the widget id as
        // the action therefore gives each widget its own settings intent despite the shared
        // request code 0, and FLAG_UPDATE_CURRENT refreshes its address extra.
        settingIntent.setAction(String.valueOf(appWidgetId));
        settingIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        settingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, settingIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.ll_widget, pendingIntent);

        // All changes above reach the widget only through this single update.
        manager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public Class getWidgetClass() {
        return WidgetProvider_4x4.class;
    }


    /**
     * Placeholder layout for a widget with no address: it shows the device date and time and opens
     * settings with the widget id when tapped.
     */
    public RemoteViews buildEmptyViews(Context context, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);
        // The weekday abbreviation is prefixed to the user's date pattern.
        views.setTextViewText(R.id.tv_day_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "EEE, " + WeatherFormatter.getDateFormatPattern(context)));
        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            views.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }
        Intent settingIntent = new Intent(context, SettingActivity.class);
        settingIntent.setAction(String.valueOf(appWidgetId));
        // Unlike the populated layout, which passes the address name, this intent hands settings
        // the widget id.
        settingIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        settingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, settingIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.ll_widget_empty, pendingIntent);
        return views;
    }

}
