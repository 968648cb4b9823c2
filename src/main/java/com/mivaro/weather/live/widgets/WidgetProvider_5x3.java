/*
 * Renders the 5x3 home-screen weather widget. updateWidget resolves the widget's address through
 * WidgetAddressNavigator and shows an empty layout when there is none. Otherwise it starts a
 * WeatherLoadTask that reads the weather data off the main thread and hands it to bindWeather.
 * bindWeather fills the RemoteViews with clock, date, conditions, temperatures and sun times in
 * the location's time zone, and asks for a network refresh when data is missing or stale. It also
 * wires the navigation, refresh and list click intents and pushes the views to AppWidgetManager,
 * using timeFormat, temperatureUnit and addressCount from the WeatherWidgetProvider base.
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

public class WidgetProvider_5x3 extends WeatherWidgetProvider {

    /**
     * Holds the last load started by this provider instance, so a repeat update for the same
     * widget can cancel it.
     */
    private WeatherLoadTask loadTask = null;

    /**
     * The row-height checks run in order high, mid, low, and the first match wins. When none
     * match, the plain 5x3 layout is used.
     */
    public int getLayoutId(Context context) {
        int layout;
        if (isRowHeightHigh(context)) {
            layout = R.layout.view_widget_5x3_note8;
        } else if (isRowHeightMid(context)) {
            layout = R.layout.view_widget_5x3_s8;
        } else if (isRowHeightLow(context)) {
            layout = R.layout.view_widget_5x3_hl;
        } else {
            layout = R.layout.view_widget_5x3;
        }
        return layout;
    }

    @Override
    public void updateWidget(final Context context, final AppWidgetManager appWidgetManager, final int widgetId) {
        // The navigator is created on first use, so the background task can rely on it being
        // non-null.
        if (navigator == null) {
            navigator = new WidgetAddressNavigator();
        }
        final int position = WidgetPrefs.getWidgetAddressPosition(context, widgetId);
        // loadAddress clamps the stored position and saves the result, so a widget whose address
        // was removed moves to a valid one.
        Address address = navigator.loadAddress(context, position, widgetId);
        final RemoteViews rv = new RemoteViews(context.getPackageName(), getLayoutId(context));
        if (address == null) {
            appWidgetManager.updateAppWidget(widgetId, buildEmptyViews(context, widgetId));
        } else {
            final Address finalAddress = address;
            // The key is built the same way as the address id that loadAddress stores, so the
            // weather lookup and the refresh tracking use the same string.
            final String key = WeatherFormatter.buildLocationKey(finalAddress.getGeometry().getLocation().getLat(), finalAddress.getGeometry().getLocation().getLng());
            // Only the last load is tracked per provider instance. A newer update of the same
            // widget cancels it, so an older result cannot overwrite a newer binding through
            // onPostExecute.
            if (loadTask != null && loadTask.widgetId == widgetId) loadTask.cancel(true);
            loadTask = new WeatherLoadTask(context, appWidgetManager, widgetId, rv, finalAddress, key);
            // The string argument is ignored by doInBackground.
            loadTask.execute("");
        }
    }

    /**
     * Runs on the main thread from onPostExecute. The clock first shows device time, and that time
     * is replaced with the location's time only when weather data is present.
     */
    private void bindWeather(Context context, AppWidgetManager appWidgetManager, int widgetId, RemoteViews rv, final Address finalAddress, final String key, WeatherEntity weather) {
        boolean refreshed = false;
        int offSet = 0;
        rv.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        rv.setTextViewText(R.id.tv_widget_hour_type, "");
        if (timeFormat.equals("12h")) {
            rv.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            rv.setTextViewText(R.id.tv_widget_hour_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        }
        rv.setTextViewText(R.id.tv_widget_date, buildDateHeader(context, TimeZone.getDefault().getID()));
        rv.setTextViewText(R.id.tv_widget_address_name, finalAddress.getFormatted_address());
        rv.setImageViewResource(R.id.iv_default_background_widget, BackgroundResolver.resolveBackground(""));
        // With no cached data, a fetch is requested at most once per key, as long as the key is
        // not yet in fetchedKeys and the device is online. The fields then show "--" placeholders,
        // and the address name is replaced as well.
        if (weather == null) {
            if (!WidgetPrefs.fetchedKeys.contains(key)) {
                if (UtilsLib.isNetworkConnect(context)) {
                    sendRefreshIntent(context, finalAddress, null);
                    // Marks that a refresh was sent by this bind, so the spinner is shown below
                    // whatever isRefreshing reports.
                    refreshed = true;
                }
            }
            rv.setTextViewText(R.id.tv_widget_address_name, "--");
            rv.setTextViewText(R.id.tv_widget_summary, "--");
            rv.setTextViewText(R.id.tv_humidity, "--");
            rv.setTextViewText(R.id.tv_uv_index, "--");
            rv.setTextViewText(R.id.tv_wind, "--");
            rv.setTextViewText(R.id.tv_rain_probability, "--");
            rv.setTextViewText(R.id.tv_temp_max, "--");
            rv.setTextViewText(R.id.tv_temp_min, "--");
            rv.setTextViewText(R.id.tv_sunrise, "--");
            rv.setTextViewText(R.id.tv_sunset, "--");
            rv.setImageViewResource(R.id.iv_widget_summary, WeatherFormatter.getWeatherIcon(""));
            rv.setImageViewResource(R.id.iv_default_background_widget, BackgroundResolver.resolveBackground(""));
            rv.setTextViewText(R.id.tv_widget_temperature, "--");
            rv.setTextViewText(R.id.tv_widget_temp_unit, "");
        } else {
            // Today's forecast is the first daily entry, and its sunrise and sunset are shown
            // below.
            DataDay todayWeather = weather.getDaily().getData().get(0);
            try {
                // The provider offset is given in hours. For example, "5.5" becomes 19,800,000 ms.
                // If it cannot be parsed, offSet stays 0.
                offSet = (int) (Float.parseFloat(weather.getOffset()) * 60 * 60 * 1000);
                // The parsed offset is then replaced by the zone's current offset, including DST.
                // The current-location address uses the device zone. Other addresses use the zone
                // named in the weather data, and an unknown zone id resolves to GMT, which gives
                // 0.
                if (finalAddress.isCurrentAddress) {
                    int zoneOffset = TimeZone.getDefault().getRawOffset();
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                        zoneOffset += TimeZone.getDefault().getDSTSavings();
                    }
                    if (offSet != zoneOffset) {
                        offSet = zoneOffset;
                    }
                } else {
                    TimeZone tz = TimeZone.getTimeZone(weather.getTimezone());
                    int zoneOffset = tz.getRawOffset(); // millis
                    if (tz.inDaylightTime(Calendar.getInstance().getTime())) {
                        zoneOffset += tz.getDSTSavings();
                    }
                    if (offSet != zoneOffset) {
                        offSet = zoneOffset;
                    }
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }
            rv.setTextViewText(R.id.tv_widget_date, buildDateHeader(context, weather.getTimezone()));
            // Humidity is a fraction, so 0.63 is shown as "63%".
            rv.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weather.getCurrently().getHumidity() * 100d)) + "%");
            rv.setTextViewText(R.id.tv_uv_index, WeatherFormatter.formatUvIndex(context, weather.getCurrently().getUvIndex()));
            rv.setTextViewText(R.id.tv_widget_address_name, finalAddress.getFormatted_address());
            rv.setTextViewText(R.id.tv_widget_summary, WeatherFormatter.translateSummary(weather.getCurrently().getSummary(), context));
            rv.setImageViewResource(R.id.iv_widget_summary, getWeatherIcon(weather.getCurrently().getSummary(), weather.getCurrently().getIcon()));
            rv.setImageViewResource(R.id.iv_default_background_widget, BackgroundResolver.resolveBackground(weather.getCurrently().getIcon()));
            if (timeFormat.equals("12h")) {
                // Sun times come in epoch seconds, so they are multiplied by 1000 before the
                // offset is applied.
                rv.setTextViewText(R.id.tv_sunrise, DateFormatter.formatWithPattern((long) todayWeather.getSunriseTime() * 1000, offSet, "hh:mm a"));
                rv.setTextViewText(R.id.tv_sunset, DateFormatter.formatWithPattern((long) todayWeather.getSunsetTime() * 1000, offSet, "hh:mm a"));
                rv.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatNowWithPattern(offSet, "hh:mm"));
                rv.setTextViewText(R.id.tv_widget_hour_type, DateFormatter.formatNowWithPattern(offSet, "a"));
            } else {
                rv.setTextViewText(R.id.tv_sunrise, DateFormatter.formatWithPattern((long) todayWeather.getSunriseTime() * 1000, offSet, "HH:mm"));
                rv.setTextViewText(R.id.tv_sunset, DateFormatter.formatWithPattern((long) todayWeather.getSunsetTime() * 1000, offSet, "HH:mm"));
                rv.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatNowWithPattern(offSet, "HH:mm"));
                rv.setTextViewText(R.id.tv_widget_hour_type, "");
            }

            // Source temperatures are Fahrenheit; for Celsius they are converted, then rounded.
            if (temperatureUnit.equals("C")) {
                rv.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(WeatherFormatter.toCelsius(weather.getCurrently().getTemperature()))));
                rv.setTextViewText(R.id.tv_widget_temp_unit, "C");
                rv.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherFormatter.toCelsius(weather.getDaily().getData().get(0).getTemperatureMax()))));
                rv.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherFormatter.toCelsius(weather.getDaily().getData().get(0).getTemperatureMin()))));
            } else {
                rv.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(weather.getCurrently().getTemperature())));
                rv.setTextViewText(R.id.tv_widget_temp_unit, "F");
                rv.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weather.getDaily().getData().get(0).getTemperatureMax()))));
                rv.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weather.getDaily().getData().get(0).getTemperatureMin()))));
            }
            rv.setImageViewBitmap(R.id.iv_background_widget, null);
            StringBuilder sb = new StringBuilder();
            // The rain text is an optional "(precip label)" followed by the probability in
            // percent. For example, a probability of 0.35 with a precip type shows "(label) 35%".
            if (!WeatherFormatter.isPrecipTypeEmpty(context, weather.getCurrently().getPrecipType())) {
                sb.append("(").append(WeatherFormatter.getPrecipTypeLabel(context, weather.getCurrently().getPrecipType())).append(")");
            }
            try {
                sb.append(" ");
                // A null probability counts as "0". The fraction is multiplied by 100 and
                // truncated, not rounded.
                int rainProbability = (int) (Float.parseFloat(weather.getCurrently().getPrecipProbability() == null ? "0" : weather.getCurrently().getPrecipProbability()) * 100);
                sb.append(rainProbability);
            } catch (NumberFormatException e) {
                // A value that cannot be parsed shows as 0% instead of failing the whole bind.
                sb.append(" 0");
            }
            rv.setTextViewText(R.id.tv_rain_probability, sb.append("%").toString());
            rv.setTextViewText(R.id.tv_wind, formatWindSpeed(context, weather.getCurrently().getWindSpeed()));

            // Data older than 30 minutes is refreshed
            if (System.currentTimeMillis() - weather.getUpdatedTime() >= 1800000L) {
                if (UtilsLib.isNetworkConnect(context))
                    sendRefreshIntent(context, finalAddress, null);
            }
            // The hourly and daily list setup and the widget refresh run only when weather data
            // exists.
            setupListAdapters(context, rv, widgetId);
            WeatherFormatter.refreshWidget(context, widgetId);
        }

        // Next, previous and refresh are sent back to the provider as action broadcasts for this
        // widget. The hourly and daily actions serve as templates that list items fill in.
        PendingIntent nextAction = createActionIntent(context, widgetId, "com.mivaro.weather.liveWIDGET_NEXT");
        PendingIntent prevAction = createActionIntent(context, widgetId, "com.mivaro.weather.liveWIDGET_PREVIOUS");
        PendingIntent refreshAction = createActionIntent(context, widgetId, "com.mivaro.weather.liveWIDGET_REFRESH");
        PendingIntent hourlyClickAction = createActionIntent(context, widgetId, "com.mivaro.weather.live.WIDGET_HOURLY_NEXT");
        PendingIntent dailyClickAction = createActionIntent(context, widgetId, "com.mivaro.weather.live.WIDGET_DAILY_NEXT");
        rv.setOnClickPendingIntent(R.id.iv_next_widget, nextAction);
        rv.setOnClickPendingIntent(R.id.iv_previous_widget, prevAction);
        rv.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshAction);
        rv.setPendingIntentTemplate(R.id.widget_hourly_list, hourlyClickAction);
        rv.setPendingIntentTemplate(R.id.widget_daily_list, dailyClickAction);
        rv.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, createActionIntent(context, 11, "fake"));

        // With one address or none, next and previous would just wrap back to the same address, so
        // the arrows are hidden.
        if (addressCount <= 1) {
            rv.setViewVisibility(R.id.iv_next_widget, View.GONE);
            rv.setViewVisibility(R.id.iv_previous_widget, View.GONE);
        } else {
            rv.setViewVisibility(R.id.iv_next_widget, View.VISIBLE);
            rv.setViewVisibility(R.id.iv_previous_widget, View.VISIBLE);
        }

        // The refresh button and its animation are shown one at a time, so that exactly one is
        // visible.
        if (WidgetPrefs.isRefreshing(widgetId)) {
            rv.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            rv.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            rv.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            rv.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        // A refresh started in this bind forces the animation on, even when no refresh key has
        // been recorded for the widget.
        if (refreshed) {
            rv.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            rv.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        // Tapping the widget opens the settings screen
        Intent onClick = new Intent(context, SettingActivity.class);
        // PendingIntent matching ignores extras but compares actions, so using the widget id as
        // the action gives each widget its own PendingIntent under request code 0. Without it,
        // FLAG_UPDATE_CURRENT would make all widgets share one intent and its latest extras.
        onClick.setAction(String.valueOf(widgetId));
        onClick.putExtra("KEY_LOCATION_WIDGET", finalAddress.getFormatted_address());
        onClick.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent platformPendingIntent = PendingIntent.getActivity(context, 0, onClick, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.rl_widget, platformPendingIntent);
        // The views are pushed only here, after every field and click target has been set.
        appWidgetManager.updateAppWidget(widgetId, rv);
    }

    /**
     * The layout shown when no address is saved. It displays only the date and time and opens the
     * settings screen with the widget id.
     */
    public RemoteViews buildEmptyViews(Context context, int widgetId) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);
        rv.setTextViewText(R.id.tv_day_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "EEE, " + WeatherFormatter.getDateFormatPattern(context)));
        rv.setImageViewResource(R.id.iv_background_widget_empty, R.drawable.partly_cloudy_day_widget_bg);
        if (timeFormat.equals("12h"))
            rv.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        else
            rv.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        Intent onClick = new Intent(context, SettingActivity.class);
        onClick.setAction(String.valueOf(widgetId));
        // Unlike the populated layout, the empty view passes the widget id and not the address,
        // since no address exists yet.
        onClick.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        onClick.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent platformPendingIntent = PendingIntent.getActivity(context, 0, onClick, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.ll_widget_empty, platformPendingIntent);
        return rv;
    }

    /**
     * An inner class, so it uses the outer provider's navigator and bindWeather. It carries
     * everything the bind needs from the update that started it.
     */
    private class WeatherLoadTask extends AsyncTask<String, Void, WeatherEntity> {

        private Context context;
        private AppWidgetManager appWidgetManager;
        private int widgetId;
        private RemoteViews rv;
        private Address finalAddress;
        private String key;

        public WeatherLoadTask(Context context, AppWidgetManager appWidgetManager, int widgetId, RemoteViews rv, final Address finalAddress, final String key) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.widgetId = widgetId;
            this.rv = rv;
            this.finalAddress = finalAddress;
            this.key = key;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            // Runs on a worker thread, so the data read stays off the main thread.
            return navigator.getWeatherData(context, key);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            // Runs on the main thread, and only if the task was not cancelled, so a canceled load
            // never binds.
            bindWeather(context, appWidgetManager, widgetId, rv, finalAddress, key, weatherEntity);
        }
    }

    @Override
    public Class getWidgetClass() {
        return WidgetProvider_5x3.class;
    }

    @Override
    public int getRowCount() {
        return 3;
    }
}
