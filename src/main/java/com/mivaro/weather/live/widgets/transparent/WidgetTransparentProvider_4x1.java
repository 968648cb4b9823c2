/*
 * Draws a one-row transparent weather widget with an address, current conditions, today's high and
 * low, and a clock. updateWidget resolves the widget's address synchronously. WeatherLoadTask then
 * fetches weather off the main thread and hands it to fillWeatherViews, which fills the views and
 * pushes them to the AppWidgetManager. Without an address, buildNotFoundViews supplies a
 * placeholder layout instead. Missing or stale weather triggers sendRefreshIntent, and a spinning
 * refresh icon replaces the plain one while a refresh is in progress. Tapping the widget body
 * opens SettingActivity.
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

public class WidgetTransparentProvider_4x1 extends WeatherWidgetProvider {

    /**
     * Only the latest task is held. A newer task for the same widget cancels the older one, while
     * a task for another widget just replaces the reference.
     */
    private WeatherLoadTask loadTask = null;

    @Override
    public int getRowCount() {
        return 1;
    }

    /**
     * The checks run high, mid, low in that order and the first match wins; when none match, the
     * default 4x1 layout is used.
     */
    public int getLayoutId(Context context) {
        return isRowHeightHigh(context) ? R.layout.view_widget_transparent_4x1_note8 :
                isRowHeightMid(context) ? R.layout.view_widget_transparent_4x1_s8 :
                        isRowHeightLow(context) ? R.layout.view_widget_transparent_4x1_hl : R.layout.view_widget_transparent_4x1;
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

        // navigator comes from WeatherWidgetProvider and is created on first use.
        if (navigator == null) {
            navigator = new WidgetAddressNavigator();
        }

        int mAddressPos = WidgetPrefs.getWidgetAddressPosition(context, appWidgetId);
        Address address = navigator.loadAddress(context, mAddressPos, appWidgetId);

        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(context));
        // This header uses the device zone; fillWeatherViews later sets tv_widget_day from the
        // weather data's own zone.
        views.setTextViewText(R.id.tv_widget_date, buildDateHeader(context, TimeZone.getDefault().getID()));

        if (address == null) {
            // The prepared views are discarded and replaced by the not-found layout, which is
            // published at once with no background work.
            views = buildNotFoundViews(context, appWidgetId);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        } else {
            String locationKey = WeatherFormatter.buildLocationKey(address.getGeometry().getLocation().getLat(),
                    address.getGeometry().getLocation().getLng());

            // A cancelled AsyncTask skips onPostExecute, so the older load can't overwrite the
            // views of the newer one.
            if (loadTask != null && loadTask.widgetId == appWidgetId) {
                loadTask.cancel(true);
            }
            loadTask = new WeatherLoadTask(context, appWidgetManager, appWidgetId, views, address, locationKey);
            // The string parameter reaches loadWeather, which does not read it.
            loadTask.execute("");
        }
    }

    private void fillWeatherViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views, Address address, String locationKey, WeatherEntity weatherResult) {

        // Set when a first fetch is sent, so the spinner shows even before isRefreshing reports
        // it.
        boolean forceRefresh = false;
        int offset = 0;

        views.setTextViewText(R.id.tv_address_name, address.getFormatted_address());

        if (weatherResult != null) {

            try {
                // Cached offset hours become milliseconds, then are replaced by the live offset of
                // the chosen zone including daylight saving. For example, a raw +1 hour in summer
                // gives 3,600,000 + 3,600,000 = 7,200,000.
                offset = (int) (Float.parseFloat(weatherResult.getOffset()) * 60 * 60 * 1000);
                // The device's current location uses the device zone. Other places use the zone
                // named in the weather data, and TimeZone.getTimeZone falls back to GMT for an
                // unknown id.
                if (address.isCurrentAddress) {
                    int newOffset = TimeZone.getDefault().getRawOffset();
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                        newOffset = newOffset + TimeZone.getDefault().getDSTSavings();
                    }
                    if (offset != newOffset) {
                        offset = newOffset;
                    }
                } else {
                    TimeZone tz = TimeZone.getTimeZone(weatherResult.getTimezone());
                    int newOffset = tz.getRawOffset();
                    if (tz.inDaylightTime(Calendar.getInstance().getTime())) {
                        newOffset = newOffset + tz.getDSTSavings();
                    }
                    if (offset != newOffset) {
                        offset = newOffset;
                    }
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }
            views.setTextViewText(R.id.tv_widget_day, buildDateHeader(context, weatherResult.getTimezone()));
            views.setTextViewText(R.id.tv_summary, WeatherFormatter.translateSummary(weatherResult.getCurrently().getSummary(), context));
            views.setImageViewResource(R.id.iv_summary, getWeatherIcon(weatherResult.getCurrently().getSummary(), weatherResult.getCurrently().getIcon()));
            // Celsius converts through toCelsius, while the other branch only rounds the stored
            // value. Today's high and low come from daily entry 0, so a non-empty daily list is
            // expected.
            if (temperatureUnit.equals("C")) {
                views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherFormatter.toCelsius(weatherResult.getCurrently().getTemperature()))));
                views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherFormatter.toCelsius(weatherResult.getDaily().getData().get(0).getTemperatureMax()))));
                views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherFormatter.toCelsius(weatherResult.getDaily().getData().get(0).getTemperatureMin()))));
            } else {
                views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weatherResult.getCurrently().getTemperature()))));
                views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weatherResult.getDaily().getData().get(0).getTemperatureMax()))));
                views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weatherResult.getDaily().getData().get(0).getTemperatureMin()))));

            }

            // In 12-hour mode the clock is split across two views, the digits and the AM/PM
            // marker; 24-hour mode blanks the marker.
            if (timeFormat.equals("12h")) {
                views.setTextViewText(R.id.tv_time, DateFormatter.formatNowWithPattern(offset,"hh:mm"));
                views.setTextViewText(R.id.tv_time_type, DateFormatter.formatNowWithPattern(offset,"a"));
            } else {
                views.setTextViewText(R.id.tv_time, DateFormatter.formatNowWithPattern(offset,"HH:mm"));
                views.setTextViewText(R.id.tv_time_type, "");
            }
            // Cached data older than 30 minutes: refresh in the background
            if (System.currentTimeMillis() - weatherResult.getUpdatedTime() >= 1800000L && UtilsLib.isNetworkConnect(context)) {
                sendRefreshIntent(context, address, null);
            }

        } else {
            // No cached weather: request it unless it was already fetched for this location
            if (!WidgetPrefs.fetchedKeys.contains(locationKey) && UtilsLib.isNetworkConnect(context)) {
                sendRefreshIntent(context, address, null);
                forceRefresh = true;
            }
            // Without data, the fields use device time and the default cloudy drawable, because
            // the location's offset is unknown.
            views.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
            views.setTextViewText(R.id.tv_summary, "--");
            views.setTextViewText(R.id.tv_temp, "--");
            views.setTextViewText(R.id.tv_temp_max, "--");
            views.setTextViewText(R.id.tv_temp_min, "--");
            views.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);

            if (timeFormat.equals("12h")) {
                views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                views.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
            } else {
                views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                views.setTextViewText(R.id.tv_time_type, "");
            }

        }
        // The refresh icon's intent carries this widget's id with the refresh action string.
        views.setOnClickPendingIntent(R.id.iv_refresh_widget,
                createActionIntent(context, appWidgetId, "com.mivaro.weather.liveWIDGET_REFRESH"));

        // The spinning icon gets a different action and the fixed id 11, so tapping it does not
        // send the refresh action.
        views.setOnClickPendingIntent(R.id.iv_refresh_widget_animation,
                createActionIntent(context, 11, "fake"));

        // Exactly one of the two icons is visible: the spinner while this widget is refreshing,
        // the plain icon otherwise.
        if (WidgetPrefs.isRefreshing(appWidgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        // Right after a first fetch is requested, this overrides the choice above and shows the
        // spinner.
        if (forceRefresh) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        Intent configIntent = new Intent(context, SettingActivity.class);
        // PendingIntents sharing request code 0 are told apart by action, so using the widget id
        // as the action gives each widget its own intent. FLAG_UPDATE_CURRENT then replaces that
        // intent's extras.
        configIntent.setAction(String.valueOf(appWidgetId));
        configIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        // CLEAR_TASK combined with NEW_TASK clears the existing task before SettingActivity
        // starts.
        configIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.rl_widget, configPendingIntent);

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    public RemoteViews buildNotFoundViews(Context context, int appWidgetId) {
        // Uses the 4x2 transparent layout and sets no refresh button handlers.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_transparent_4x2);
        views.setTextViewText(R.id.tv_address_name, context.getString(R.string.lbl_location_not_found));
        views.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
        views.setTextViewText(R.id.tv_summary, "--");
        views.setTextViewText(R.id.tv_temp, "--");
        views.setTextViewText(R.id.tv_temp_max, "--");
        views.setTextViewText(R.id.tv_temp_min, "--");
        views.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            views.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        } else {
            views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            views.setTextViewText(R.id.tv_time_type, "");
        }
        Intent configIntent = new Intent(context, SettingActivity.class);
        configIntent.setAction(String.valueOf(appWidgetId));
        // Unlike the normal tap intent, this one passes the widget id extra instead of an address
        // name and leaves out CLEAR_TASK.
        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        configIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        views.setOnClickPendingIntent(R.id.rl_widget, PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        return views;
    }

    @Override
    public Class getWidgetClass() {
        // Reports this provider's class to WeatherWidgetProvider.
        return WidgetTransparentProvider_4x1.class;
    }

    /**
     * A non-static inner task: it uses the outer navigator and fillWeatherViews, and it holds
     * views that already carry the device-zone date header.
     */
    private class WeatherLoadTask extends AsyncTask<String, Void, WeatherEntity> {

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

        @Override
        protected WeatherEntity doInBackground(String... params) {
            return loadWeather(params);
        }

        @Override
        protected void onPostExecute(WeatherEntity result) {
            deliverWeather(result);
        }

        protected WeatherEntity loadWeather(String... params) {
            // Looks up by locationKey; a null result makes fillWeatherViews show dashes and may
            // request a fetch.
            return navigator.getWeatherData(context, locationKey);
        }

        protected void deliverWeather(WeatherEntity weather) {
            fillWeatherViews(context, appWidgetManager, widgetId, views, address, locationKey, weather);
        }
    }
}
