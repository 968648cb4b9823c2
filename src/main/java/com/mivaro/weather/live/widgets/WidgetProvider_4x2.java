/*
 * Renders the two-row weather widget for one widget id. updateWidget turns the widget's saved
 * address position into an Address through the shared navigator, picks a layout by row height, and
 * starts a LoadWeatherTask that reads the weather for the address's location key off the main
 * thread. The task's onPostExecute passes the same RemoteViews to bindWeatherData. That method
 * fills in time, date, temperatures, rain chance and humidity, wires the navigation, refresh and
 * settings clicks, and pushes the views to AppWidgetManager. Without an address the empty views
 * are pushed at once and no task runs.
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

import java.util.Calendar;
import java.util.TimeZone;

public class WidgetProvider_4x2 extends WeatherWidgetProvider {
    /**
     * Latest load started by this provider instance. It is kept so a later update of the same
     * widget id can cancel it; when the id differs it is replaced without being cancelled.
     */
    private WidgetProvider_4x2.LoadWeatherTask pendingLoad = null;

    /**
     * Tests high, then mid, then low row height, so the first true check wins; when none match,
     * the plain 4x2 layout is the fallback.
     */
    public int chooseLayout(Context context) {
        // Check Size
        if (isRowHeightHigh(context)) {
            return R.layout.view_widget_4x2_note8;
        }
        if (isRowHeightMid(context)) {
            return R.layout.view_widget_4x2_s8;
        }
        if (isRowHeightLow(context)) {
            return R.layout.view_widget_4x2_hl;
        }
        return R.layout.view_widget_4x2;
    }
    /**
     * Returns before any data is loaded. The widget is redrawn later from the task's
     * onPostExecute, or at once with the empty views when loadAddress yields null.
     */
    @Override
    public  void updateWidget(Context context, AppWidgetManager widgetManager, int appWidgetId) {
        // navigator is inherited and created lazily here, so loadAddress below and the task's
        // getWeatherData share this one instance.
        if (navigator == null)
            navigator = new WidgetAddressNavigator();
        int index = WidgetPrefs.getWidgetAddressPosition(context, appWidgetId);
        Address currentAddress = navigator.loadAddress(context, index, appWidgetId);
        int layout = chooseLayout(context);
        RemoteViews views = new RemoteViews(context.getPackageName(), layout);

        if (currentAddress == null) {
            widgetManager.updateAppWidget(appWidgetId,buildEmptyViews(context, appWidgetId));
            return;
        } else {
            // Built from the address's latitude and longitude; the task reads weather under this
            // key, and bindWeatherData checks it against WidgetPrefs.fetchedKeys.
            String location = WeatherFormatter.buildLocationKey(currentAddress.getGeometry().getLocation().getLat(), currentAddress.getGeometry().getLocation().getLng());
            // Only the latest load of a widget may draw: a running task for an earlier call for
            // the same widget is cancelled so its result cannot overwrite newer views.
            if (pendingLoad != null && pendingLoad.appWidgetId == appWidgetId)
                pendingLoad.cancel(true);
            pendingLoad = new LoadWeatherTask(context, widgetManager, appWidgetId, views, currentAddress, location);
            pendingLoad.execute("");
        }
    }

    /**
     * Runs on the main thread from onPostExecute with the views made in updateWidget, and
     * weatherEntity may be null. It first writes device-local time, date, address and a default
     * background, so the face is complete without data, then overwrites those fields from the
     * entity when there is one.
     */
    private void bindWeatherData(Context context, AppWidgetManager widgetManager, int appWidgetId, RemoteViews views, Address currentAddress, String location, WeatherEntity weatherEntity) {
        views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        views.setTextViewText(R.id.tv_widget_hour_type, "");
        // In 12h mode the hour text drops the AM/PM marker, which goes to its own view; in 24h
        // mode that view is cleared so no stale marker stays.
        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            views.setTextViewText(R.id.tv_widget_hour_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        }
        views.setTextViewText(R.id.tv_widget_date, buildDateHeader(context, TimeZone.getDefault().getID()));
        views.setTextViewText(R.id.tv_widget_address_name, currentAddress.getFormatted_address());

        views.setImageViewResource(R.id.iv_default_background_widget, BackgroundResolver.resolveBackground(""));
        boolean needRefresh = false;
        if (weatherEntity != null) {
            int offset = 0;
            // The reported offset is replaced by the current offset of the matching time zone
            try {
                // The offset arrives as a string of hours and becomes milliseconds, e.g. "5.5"
                // gives 5.5 * 3,600,000 = 19,800,000. If parsing throws, offset stays 0 and the
                // zone lookup below is skipped, so formatNowWithPattern receives 0.
                offset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
                if (currentAddress.isCurrentAddress) {
                    // For the device's own location the device zone decides, daylight saving
                    // included: a +1 h zone in summer time gives 3,600,000 + 3,600,000 =
                    // 7,200,000.
                    int offsetNew = TimeZone.getDefault().getRawOffset();
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                        offsetNew += TimeZone.getDefault().getDSTSavings();
                    }
                    if (offset != offsetNew)
                        offset = offsetNew;
                } else {
                    // TimeZone.getTimeZone returns GMT for an unknown ID, which makes the offset 0
                    // here.
                    TimeZone tz = TimeZone.getTimeZone(weatherEntity.getTimezone());
                    int offsetNew = tz.getRawOffset();
                    if (tz.inDaylightTime(Calendar.getInstance().getTime())) {
                        offsetNew += tz.getDSTSavings();
                    }
                    if (offset != offsetNew)
                        offset = offsetNew;
                }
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
            // For "C" the temperatures pass through toCelsius; any other unit setting shows the
            // stored values unchanged under "F". The daily max and min come from the first daily
            // entry and are set only for the low-row layout.
            if (temperatureUnit.equals("C")) {
                views.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(WeatherFormatter.toCelsius(weatherEntity.getCurrently().getTemperature()))));
                views.setTextViewText(R.id.tv_widget_temp_unit, "C");
                if (isRowHeightLow(context)) {

                    views.setTextViewText(R.id.tv_widget_temperature_max, String.valueOf(Math.round(WeatherFormatter.toCelsius(weatherEntity.getDaily().getData().get(0).getTemperatureMax()))));
                    views.setTextViewText(R.id.tv_widget_temperature_min, String.valueOf(Math.round(WeatherFormatter.toCelsius(weatherEntity.getDaily().getData().get(0).getTemperatureMin()))));
                }

            } else {
                views.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(weatherEntity.getCurrently().getTemperature())));
                views.setTextViewText(R.id.tv_widget_temp_unit, "F");
                if (isRowHeightLow(context)) {
                    views.setTextViewText(R.id.tv_widget_temperature_max, String.valueOf(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())));
                    views.setTextViewText(R.id.tv_widget_temperature_min, String.valueOf(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())));
                }
            }
            views.setImageViewBitmap(R.id.iv_background_widget, null);
            // Builds text such as "(label) 50%". The label in parentheses appears only when a
            // precipitation type is present, followed by the probability string times 100,
            // truncated to an int, so "0.5" gives 50. A null probability counts as "0" and an
            // unparsable one falls back to 0, and without a label the text starts with a space.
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

            views.setTextViewText(R.id.tv_widget_chance_of_rain, chanceOfRain.toString());
            // Humidity is a fraction rounded to a whole percent: 0.62 gives 62 and "62%".
            views.setTextViewText(R.id.tv_widget_humidity, String.valueOf(Math.round(weatherEntity.getCurrently().getHumidity() * 100.0))  + "%");
            // Data at least 30 * 60 * 1000 = 1,800,000 ms old triggers a refresh request when the
            // network is up, while the stored values are still shown.
            if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 30 * 60 * 1000) {
                if (UtilsLib.isNetworkConnect(context)) {
                    sendRefreshIntent(context, currentAddress, null);
                }
            }
        } else {
            // With no data, a refresh is sent only when the key is not yet in
            // WidgetPrefs.fetchedKeys and the network is up; needRefresh then forces the refresh
            // animation further down.
            if (!WidgetPrefs.fetchedKeys.contains(location) && UtilsLib.isNetworkConnect(context)) {
                needRefresh = true;
                sendRefreshIntent(context, currentAddress, null);

            }
            views.setTextViewText(R.id.tv_widget_address_name, "--");
            views.setTextViewText(R.id.tv_widget_summary, "--");
            views.setImageViewResource(R.id.iv_widget_summary, WeatherFormatter.getWeatherIcon(""));
            views.setImageViewResource(R.id.iv_default_background_widget, BackgroundResolver.resolveBackground(""));
            views.setTextViewText(R.id.tv_widget_temperature, "--");
            views.setTextViewText(R.id.tv_widget_temp_unit, "");
        }

        // Init event
        PendingIntent mIntentNext = createActionIntent(context, appWidgetId, "com.mivaro.weather.liveWIDGET_NEXT");
        PendingIntent mIntentPre = createActionIntent(context, appWidgetId, "com.mivaro.weather.liveWIDGET_PREVIOUS");
        PendingIntent mIntentRefresh = createActionIntent(context, appWidgetId, "com.mivaro.weather.liveWIDGET_REFRESH");
        views.setOnClickPendingIntent(R.id.iv_next_widget, mIntentNext);
        views.setOnClickPendingIntent(R.id.iv_previous_widget, mIntentPre);

        views.setOnClickPendingIntent(R.id.iv_refresh_widget, mIntentRefresh);
        views.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, createActionIntent(context, 11, "fake"));

        // Display action image
        if (addressCount <= 1) {
            views.setViewVisibility(R.id.iv_next_widget, View.GONE);
            views.setViewVisibility(R.id.iv_previous_widget, View.GONE);
        } else {
            views.setViewVisibility(R.id.iv_next_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_previous_widget, View.VISIBLE);
        }

        // While WidgetPrefs reports a refresh for this widget id, the spinning image replaces the
        // refresh button.
        if (WidgetPrefs.isRefreshing(appWidgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        // Must follow the isRefreshing block, which it overrides, so a refresh sent just above
        // shows the animation before WidgetPrefs marks the widget as refreshing.
        if (needRefresh) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }
        Intent intentMain = new Intent(context, SettingActivity.class);
        // Using the widget id as the action keeps each widget's settings PendingIntent distinct.
        // All of them use request code 0, and PendingIntent matching compares actions but not
        // extras, so with FLAG_UPDATE_CURRENT each widget refreshes only its own extra.
        intentMain.setAction(String.valueOf(appWidgetId));
        intentMain.putExtra("KEY_LOCATION_WIDGET", currentAddress.getFormatted_address());
        intentMain.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntentA = PendingIntent.getActivity(context,
                0, intentMain, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.rl_widget, pendingIntentA);

        // Update widget
        widgetManager.updateAppWidget(appWidgetId, views);

    }

    /**
     * Placeholder face for a missing address. It always uses the base 4x2 layout whatever the row
     * height, with dashes for text, a fixed cloudy icon and device-local date and time. Tapping it
     * opens SettingActivity with the widget id as an extra, where the bound views pass the address
     * name instead.
     */
    public RemoteViews buildEmptyViews(Context context, int appWidgetId) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_widget_4x2);
        remoteViews.setTextViewText(R.id.tv_widget_date, UtilsLib.getDateTime(System.currentTimeMillis(), "EEE, " + WeatherFormatter.getDateFormatPattern(context)));
        remoteViews.setTextViewText(R.id.tv_widget_hour_type, "");
        remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "");
        remoteViews.setTextViewText(R.id.tv_widget_address_name, "--");
        remoteViews.setTextViewText(R.id.tv_widget_temperature, "--");
        remoteViews.setTextViewText(R.id.tv_widget_summary, "--");
        remoteViews.setImageViewResource(R.id.iv_widget_summary, R.drawable.ic_cloudy_max);

        // Unlike bindWeatherData, the AM/PM marker goes into the hour text itself here, and the
        // marker view stays empty.
        if (timeFormat.equals("12h")) {
            remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));

        } else {
            remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }
        Intent intentMain = new Intent(context, SettingActivity.class);
        intentMain.setAction(String.valueOf(appWidgetId));
        intentMain.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
       intentMain.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                0, intentMain, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.rl_widget, pendingIntent);

        return remoteViews;
    }
    @Override
    public Class getWidgetClass() {
        return  WidgetProvider_4x2.class;
    }
    @Override
    public int getRowCount() {
        return 2;
    }

    /**
     * Carries one widget's update from updateWidget to bindWeatherData: doInBackground reads the
     * weather for the key on a worker thread, and onPostExecute binds it on the main thread. As an
     * inner class it reads the provider's navigator, unit and time-format fields when it runs, not
     * when it was created.
     */
    private class LoadWeatherTask extends AsyncTask<String, String, WeatherEntity> {
        private Context context;
        private AppWidgetManager widgetManager;
        /**
         * updateWidget compares this to decide whether a newer update for the same widget cancels
         * the task.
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
            // bindWeatherData shows a null result as placeholders.
            return navigator.getWeatherData(context, location);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            // AsyncTask does not call this after cancel, so a superseded task leaves the widget
            // untouched.
            bindWeatherData(context, widgetManager, appWidgetId, views, address, location, weatherEntity);
        }


    }
}
