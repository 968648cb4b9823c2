/*
 * Renders the three-row weather widget, which adds hourly and daily lists to the two-row face.
 * updateWidget resolves the widget's saved address through the shared navigator, picks a layout by
 * row height, and starts a LoadWeatherTask that reads the weather for the address's location key
 * off the main thread. onPostExecute then passes the prepared RemoteViews to bindWeatherData. That
 * method fills in current conditions, sets up the list adapters and item click templates, calls
 * WeatherFormatter.refreshWidget and pushes the views. Without an address a separate empty layout
 * is pushed at once.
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
import com.mivaro.weather.live.models.weather.WeatherEntity;
import com.mivaro.weather.live.widgets.base.WeatherWidgetProvider;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.TimeZone;

public class WidgetProvider_4x3 extends WeatherWidgetProvider {
    /**
     * One slot per provider instance for the latest load; a newer update cancels it only when the
     * widget id is the same.
     */
    private WidgetProvider_4x3.LoadWeatherTask pendingLoad = null;

    /**
     * Tests high, mid and low row height in that order, so the first true check decides; when none
     * match, the plain 4x3 layout is the fallback.
     */
    public int chooseLayout(Context context) {
        // Check Size
        if (isRowHeightHigh(context)) {
            return R.layout.view_widget_4x3_note8;
        }
        if (isRowHeightMid(context)) {
            return R.layout.view_widget_4x3_s8;
        }
        if (isRowHeightLow(context)) {
            return R.layout.view_widget_4x3_hl;
        }
        return R.layout.view_widget_4x3;
    }

    /**
     * Returns before any data is loaded. The visible update comes later in onPostExecute, or at
     * once with the empty layout when loadAddress yields null for the position from WidgetPrefs.
     */
    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // The inherited navigator is created lazily, so loadAddress and the task's getWeatherData
        // share one instance.
        if (navigator == null)
            navigator = new WidgetAddressNavigator();
        int index = WidgetPrefs.getWidgetAddressPosition(context, appWidgetId);
        Address currentAddress = navigator.loadAddress(context, index, appWidgetId);
        int layout = chooseLayout(context);
        RemoteViews views = new RemoteViews(context.getPackageName(), layout);

        if (currentAddress == null) {
            appWidgetManager.updateAppWidget(appWidgetId, buildEmptyViews(context, appWidgetId));
            return;
        } else {
            // Latitude and longitude form the key under which weather is read and checked against
            // WidgetPrefs.fetchedKeys.
            String location = WeatherFormatter.buildLocationKey(currentAddress.getGeometry().getLocation().getLat(), currentAddress.getGeometry().getLocation().getLng());
            // Cancels an earlier load of this widget so a late result cannot replace the views
            // for the address chosen now.
            if (pendingLoad != null && pendingLoad.appWidgetId == appWidgetId)
                pendingLoad.cancel(true);
            pendingLoad = new LoadWeatherTask(context, appWidgetManager, appWidgetId, views, currentAddress, location);
            pendingLoad.execute("");
        }
    }

    /**
     * Runs on the main thread from onPostExecute. It first writes device-local time, date, address
     * and a fixed partly-cloudy background, so the face is complete when weatherEntity is null,
     * then overwrites those fields when there is data.
     */
    private void bindWeatherData(Context context, AppWidgetManager widgetManager, int appWidgetId, RemoteViews views, Address currentAddress, String location, WeatherEntity weatherEntity) {
        views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        views.setTextViewText(R.id.tv_widget_hour_type, "");
        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            views.setTextViewText(R.id.tv_widget_hour_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        }
        views.setTextViewText(R.id.tv_widget_date, buildDateHeader(context, TimeZone.getDefault().getID()));
        views.setTextViewText(R.id.tv_widget_address_name, currentAddress.getFormatted_address());
        views.setImageViewResource(R.id.iv_default_background_widget, R.drawable.partly_cloudy_day_widget_bg);
        boolean needRefresh = false;
        if (weatherEntity != null) {
            int offset = 0;
            try {
                // Unlike the two-row widget, the reported offset is used as it is, with no time
                // zone lookup: hours as a string times 3,600,000, so "-4" gives -14,400,000 ms. A
                // parse failure is logged and leaves the offset at 0.
                offset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
            } catch (Exception e) {
                DebugLog.loge(e);
            }
            views.setTextViewText(R.id.tv_widget_date, buildDateHeader(context, weatherEntity.getTimezone()));
            views.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatNowWithPattern(offset, "HH:mm"));
            views.setTextViewText(R.id.tv_widget_hour_type, "");
            if (timeFormat.equals("12h")) {
                views.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatNowWithPattern(offset, "hh:mm"));
                views.setTextViewText(R.id.tv_widget_hour_type, DateFormatter.formatNowWithPattern(offset, "a"));
            }
            views.setTextViewText(R.id.tv_widget_address_name, currentAddress.getFormatted_address());
            views.setTextViewText(R.id.tv_widget_summary, WeatherFormatter.translateSummary(weatherEntity.getCurrently().getSummary(), context));
            views.setImageViewResource(R.id.iv_widget_summary, getWeatherIcon(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));
            views.setImageViewResource(R.id.iv_default_background_widget, BackgroundResolver.resolveBackground(weatherEntity.getCurrently().getIcon()));
            // All three temperatures pass through toCelsius for "C"; otherwise the stored values
            // are shown under "F". Max and min come from the first daily entry and, unlike the
            // two-row widget, are set for every layout.
            if (temperatureUnit.equals("C")) {
                views.setTextViewText(R.id.tv_widget_temperature_max, String.valueOf(Math.round(WeatherFormatter.toCelsius(weatherEntity.getDaily().getData().get(0).getTemperatureMax()))));
                views.setTextViewText(R.id.tv_widget_temperature_min, String.valueOf(Math.round(WeatherFormatter.toCelsius(weatherEntity.getDaily().getData().get(0).getTemperatureMin()))));
                views.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(WeatherFormatter.toCelsius(weatherEntity.getCurrently().getTemperature()))));
                views.setTextViewText(R.id.tv_widget_temp_unit, "C");
            } else {
                views.setTextViewText(R.id.tv_widget_temperature_max, String.valueOf(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())));
                views.setTextViewText(R.id.tv_widget_temperature_min, String.valueOf(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())));
                views.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(weatherEntity.getCurrently().getTemperature())));
                views.setTextViewText(R.id.tv_widget_temp_unit, "F");
            }
            views.setImageViewBitmap(R.id.iv_background_widget, null);
            // Gives "(label) 50%" for a present type and a probability of "0.5". A null or
            // unparsable probability reads as 0, and without a type the text starts with a space.
            StringBuilder chanceOfRain=new StringBuilder();
            if (!WeatherFormatter.isPrecipTypeEmpty(context, weatherEntity.getCurrently().getPrecipType())) {
                chanceOfRain.append("(").append(WeatherFormatter.getPrecipTypeLabel(context, weatherEntity.getCurrently().getPrecipType())).append(")");
            }
            try {
                chanceOfRain.append(" ").append((int) (Float.parseFloat((weatherEntity.getCurrently().getPrecipProbability() == null ? "0" : weatherEntity.getCurrently().getPrecipProbability())) * 100));
            } catch (NumberFormatException e) {
                chanceOfRain.append(" ").append("0");
            }
            chanceOfRain.append("%");

            views.setTextViewText(R.id.tv_widget_chance_of_rain, chanceOfRain.toString() );
            // The humidity fraction becomes a rounded percent, so 0.62 shows "62%".
            views.setTextViewText(R.id.tv_widget_humidity, String.valueOf(Math.round(weatherEntity.getCurrently().getHumidity() * 100.0)) + "%");
            // Data at least 1,800,000 ms (30 minutes) old asks for a refresh when online, while
            // the stored values are still shown.
            if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 30 * 60 * 1000) {
                if (UtilsLib.isNetworkConnect(context)) {
                    sendRefreshIntent(context, currentAddress, null);
                }
            }
            // The lists are wired only when there is data; both branches then call refreshWidget
            // for this widget id.
            setupListAdapters(context, views, appWidgetId);
            WeatherFormatter.refreshWidget(context, appWidgetId);
        } else {
            // A no-data refresh is sent only for a key not yet in WidgetPrefs.fetchedKeys, and
            // only when online; needRefresh then forces the animation below.
            if (!WidgetPrefs.fetchedKeys.contains(location) && UtilsLib.isNetworkConnect(context)) {
                needRefresh = true;
                sendRefreshIntent(context, currentAddress, null);

            }
            views.setTextViewText(R.id.tv_widget_address_name, "--");
            views.setTextViewText(R.id.tv_widget_summary, "--");
            views.setImageViewResource(R.id.iv_widget_summary, WeatherFormatter.getWeatherIcon(""));
            views.setImageViewResource(R.id.iv_default_background_widget, BackgroundResolver.resolveBackground(""));
            // This widget clears the temperature to an empty string, where the two-row widget
            // shows "--".
            views.setTextViewText(R.id.tv_widget_temperature, "");
            views.setTextViewText(R.id.tv_widget_temp_unit, "");
            WeatherFormatter.refreshWidget(context, appWidgetId);
        }

        PendingIntent mIntentNext = createActionIntent(context, appWidgetId, "com.mivaro.weather.liveWIDGET_NEXT");
        PendingIntent mIntentPre = createActionIntent(context, appWidgetId, "com.mivaro.weather.liveWIDGET_PREVIOUS");
        PendingIntent mIntentRefresh = createActionIntent(context, appWidgetId, "com.mivaro.weather.liveWIDGET_REFRESH");
        PendingIntent mIntentHourly = createActionIntent(context, appWidgetId, "com.mivaro.weather.live.WIDGET_HOURLY_NEXT");
        PendingIntent mIntentDaily = createActionIntent(context, appWidgetId, "com.mivaro.weather.live.WIDGET_DAILY_NEXT");
        views.setOnClickPendingIntent(R.id.iv_next_widget, mIntentNext);
        views.setOnClickPendingIntent(R.id.iv_previous_widget, mIntentPre);
        views.setOnClickPendingIntent(R.id.iv_refresh_widget, mIntentRefresh);
        // List items cannot carry their own PendingIntents, so these templates are merged with
        // each tapped item's fill-in intent.
        views.setPendingIntentTemplate(R.id.widget_hourly_list, mIntentHourly);
        views.setPendingIntentTemplate(R.id.widget_daily_list, mIntentDaily);
        views.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, createActionIntent(context, 11, "fake"));
        // Display action image
        if (addressCount <= 1) {
            views.setViewVisibility(R.id.iv_next_widget, View.GONE);
            views.setViewVisibility(R.id.iv_previous_widget, View.GONE);
        } else {
            views.setViewVisibility(R.id.iv_next_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_previous_widget, View.VISIBLE);
        }

        if (WidgetPrefs.isRefreshing(appWidgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        // Comes after the isRefreshing block and overrides it, so a refresh sent above shows the
        // animation at once.
        if (needRefresh) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        Intent intentMain = new Intent(context, SettingActivity.class);
        // Using the widget id as the action keeps each widget's settings PendingIntent separate.
        // Request code 0 is shared, and intents that differ only in extras would match, so
        // FLAG_UPDATE_CURRENT refreshes only this widget's extra.
        intentMain.setAction(String.valueOf(appWidgetId));
        intentMain.putExtra("KEY_LOCATION_WIDGET", currentAddress.getFormatted_address());
        intentMain.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntentA = PendingIntent.getActivity(context,
                0, intentMain, PendingIntent.FLAG_UPDATE_CURRENT);
        // The settings click sits on ll_widget here, not on rl_widget as in the two-row layout.
        views.setOnClickPendingIntent(R.id.ll_widget, pendingIntentA);

        widgetManager.updateAppWidget(appWidgetId, views);


    }

    /**
     * The empty face uses its own view_widget_empty layout, showing only the date, the time (AM/PM
     * inline in 12h mode) and a partly-cloudy background. Tapping it opens SettingActivity with
     * the widget id as an extra.
     */
    public RemoteViews buildEmptyViews(Context context, int appWidgetId) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);
        remoteViews.setTextViewText(R.id.tv_day_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "EEE, " + WeatherFormatter.getDateFormatPattern(context)));
        remoteViews.setImageViewResource(R.id.iv_background_widget_empty, R.drawable.partly_cloudy_day_widget_bg);
        if (timeFormat.equals("12h")) {
            remoteViews.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            remoteViews.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }
        Intent intentMain = new Intent(context, SettingActivity.class);
        intentMain.setAction(String.valueOf(appWidgetId));
        intentMain.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intentMain.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                0, intentMain, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.ll_widget_empty, pendingIntent);
        return remoteViews;
    }
    @Override
    public Class getWidgetClass() {
        return  WidgetProvider_4x3.class;
    }

    @Override
    public int getRowCount() {
        return 3;
    }

    /**
     * Moves one update from updateWidget to bindWeatherData: doInBackground reads the weather off
     * the main thread, and onPostExecute binds it on the main thread. As an inner class it reads
     * the provider's unit, time-format and navigator fields when it runs.
     */
    private class LoadWeatherTask extends AsyncTask<String, String, WeatherEntity> {
        private Context context;
        private AppWidgetManager widgetManager;
        /**
         * updateWidget reads this to decide whether a newer update for the same widget cancels the
         * task.
         */
        private int appWidgetId;
        private RemoteViews views;
        private Address address;
        private String location;

        public LoadWeatherTask(Context context, AppWidgetManager widgetManager, int appWidgetId, RemoteViews views, Address address, String location) {
            this.context = context;
            this.widgetManager = widgetManager;
            this.appWidgetId = appWidgetId;
            this.views = views;
            this.address = address;
            this.location = location;

        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            return navigator.getWeatherData(context, location);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            // AsyncTask skips this after cancel, so a superseded task never pushes views.
            bindWeatherData(context, widgetManager, appWidgetId, views, address, location, weatherEntity);
        }
    }
}
