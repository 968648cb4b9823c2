/*
 * Drives a one-row 5x1 transparent weather widget through the same flow as the larger provider.
 * updateWidget loads the saved address, shows a settings placeholder when none exists, and
 * otherwise starts a WeatherLoadTask that fetches weather for a coordinate key in the background.
 * populateViews then shows only the summary, icon, current temperature, today's high/low and a
 * local clock. It wires a refresh button and a tap-to-settings intent, and pushes the views. Stale
 * or missing data triggers refresh requests.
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

public class WidgetTransparentProvider_5x1 extends WeatherWidgetProvider {

    /**
     * Shared by every widget this provider instance updates, and holds only the latest load.
     */
    private WeatherLoadTask loadTask = null;

    /**
     * The first matching row-height test decides the layout, in the order high, mid, low, falling
     * back to the plain 5x1 layout.
     */
    public int getLayoutId(Context context) {
        return isRowHeightHigh(context) ? R.layout.view_widget_transparent_5x1_note8 :
                isRowHeightMid(context) ? R.layout.view_widget_transparent_5x1_s8 :
                        isRowHeightLow(context) ? R.layout.view_widget_transparent_5x1_hl : R.layout.view_widget_transparent_5x1;
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // Created lazily because the base provider does not set it; the load task depends on it.
        if (navigator == null) {
            navigator = new WidgetAddressNavigator();
        }
        int position = WidgetPrefs.getWidgetAddressPosition(context, appWidgetId);
        // A null address means nothing is configured for this widget position, and the placeholder
        // path returns early.
        Address address = navigator.loadAddress(context, position, appWidgetId);

        RemoteViews widgetData = new RemoteViews(context.getPackageName(), getLayoutId(context));

        if (address == null) {
            // No address yet: show placeholder, tapping opens settings
            appWidgetManager.updateAppWidget(appWidgetId, createPlaceholderViews(context, appWidgetId));
            return;
        }

        // The key from the address coordinates links the cached weather, the fetch request and the
        // fetchedKeys check in populateViews.
        String locationKey = WeatherFormatter.buildLocationKey(
                address.getGeometry().getLocation().getLat(),
                address.getGeometry().getLocation().getLng());

        // Cancelling the previous load of this widget stops its onPostExecute from running, so
        // only the latest result updates the widget.
        if (loadTask != null && loadTask.appWidgetId == appWidgetId) {
            // Only a task for this same widget id is cancelled; loads for other widgets keep
            // running.
            loadTask.cancel(true);
        }
        loadTask = new WeatherLoadTask(context, appWidgetManager, appWidgetId, widgetData, address, locationKey);
        // The String[] argument keeps the runtime array type that doInBackground casts to; its
        // single empty element is ignored.
        loadTask.execute(new String[]{""});
    }

    /**
     * Called from onPostExecute on the main thread. Every path ends in one updateAppWidget call,
     * whether or not weather is present.
     */
    private void populateViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews widgetData, Address address, String locationKey, WeatherEntity weatherEntity) {
        widgetData.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
        widgetData.setTextViewText(R.id.tv_widget_day, buildDateHeader(context, TimeZone.getDefault().getID()));
        // Becomes true only when this pass itself requests the first fetch for the key.
        boolean isFetchNewData = false;
        if (weatherEntity != null) {

            // get time
            int offset = 0;
            try {

                // Hours become milliseconds: "-3" gives -10,800,000. A parse failure leaves offset
                // at 0.
                offset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
                if (address.isCurrentAddress) {//현재 위치
                    // For the device location the device zone decides: raw offset plus DST savings
                    // when daylight time applies now.
                    int utcOffset = TimeZone.getDefault().getRawOffset();
                    boolean isDayLight = TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime());
                    if (isDayLight) {
                        utcOffset += TimeZone.getDefault().getDSTSavings();
                    }
                    // Whenever the parsed value differs it is overwritten, so the zone-based value
                    // is what the clock uses.
                    if (offset != utcOffset) {
                        offset = utcOffset;
                    }
                } else {//장소 추가 위치
                    // For a saved place, the forecast's zone ID supplies the offset. An unknown ID
                    // maps to GMT with no DST.
                    TimeZone timeZone = TimeZone.getTimeZone(weatherEntity.getTimezone());
                    int utcOffset = timeZone.getRawOffset();
                    boolean isDayLight = timeZone.inDaylightTime(Calendar.getInstance().getTime());
                    if (isDayLight) {
                        utcOffset += timeZone.getDSTSavings();
                    }
                    if (offset != utcOffset) {
                        offset = utcOffset;
                    }
                }
            } catch (Exception e) {
                // Logging only; the widget still renders with the offset reached so far.
                DebugLog.loge(e);
            }

            // With weather present, the date header follows the forecast's timezone rather than
            // the device zone.
            widgetData.setTextViewText(R.id.tv_widget_day, buildDateHeader(context, weatherEntity.getTimezone()));
            widgetData.setTextViewText(R.id.tv_summary, WeatherFormatter.translateSummary(weatherEntity.getCurrently().getSummary(), context));
            widgetData.setImageViewResource(R.id.iv_summary, getWeatherIcon(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));

            // Conversion happens only for the "C" setting; any other setting shows the stored
            // values.
            if (temperatureUnit.equals("C")) {
                widgetData.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherFormatter.toCelsius(weatherEntity.getCurrently().getTemperature()))));
                widgetData.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherFormatter.toCelsius(weatherEntity.getDaily().getData().get(0).getTemperatureMax()))));
                widgetData.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherFormatter.toCelsius(weatherEntity.getDaily().getData().get(0).getTemperatureMin()))));
            } else {
                // Shows the stored temperature rounded to a whole number, so 18.4 becomes 18.
                widgetData.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weatherEntity.getCurrently().getTemperature()))));
                widgetData.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax()))));
                widgetData.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin()))));
            }

            // Any value other than "12h" gives the 24-hour clock with an empty AM/PM field.
            if (timeFormat.equals("12h")) {
                widgetData.setTextViewText(R.id.tv_time, DateFormatter.formatNowWithPattern(offset, "hh:mm"));
                widgetData.setTextViewText(R.id.tv_time_type, DateFormatter.formatNowWithPattern(offset, "a"));
            } else {
                widgetData.setTextViewText(R.id.tv_time, DateFormatter.formatNowWithPattern(offset, "HH:mm"));
                widgetData.setTextViewText(R.id.tv_time_type, "");
            }

            // The age limit is 1,800,000 ms (30 minutes). Data 31 minutes old, while online, sends
            // a refresh request, but this pass still shows it.
            if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 30 * 60 * 1000 && UtilsLib.isNetworkConnect(context)) { //if it's older than 30 min, refresh it
                sendRefreshIntent(context, address, null);
            }

        } else {
            // Sends the first request only for keys not listed in WidgetPrefs.fetchedKeys, and
            // only with a network connection.
            if (!WidgetPrefs.fetchedKeys.contains(locationKey) && UtilsLib.isNetworkConnect(context)) {
                sendRefreshIntent(context, address, null);
                isFetchNewData = true;
            }

            // No forecast timezone exists here, so device time formats the date and clock.
            widgetData.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
            widgetData.setTextViewText(R.id.tv_summary, "--");
            widgetData.setTextViewText(R.id.tv_temp, "--");
            widgetData.setTextViewText(R.id.tv_temp_max, "--");
            widgetData.setTextViewText(R.id.tv_temp_min, "--");
            widgetData.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
            if (timeFormat.equals("12h")) {
                widgetData.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                widgetData.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
            } else {
                widgetData.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                widgetData.setTextViewText(R.id.tv_time_type, "");
            }
        }

        // The refresh button fires this widget's refresh action. This size has no list templates.
        PendingIntent refreshIntent = createActionIntent(context, appWidgetId, "com.mivaro.weather.liveWIDGET_REFRESH");
        widgetData.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshIntent);

        // The animation icon is bound to its own action with a fixed request code instead of the
        // widget id.
        PendingIntent fakeIntent = createActionIntent(context, 11, "fake");
        widgetData.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, fakeIntent);

        // Shows either the animation icon or the refresh button, depending on whether WidgetPrefs
        // marks this widget as refreshing.
        if (WidgetPrefs.isRefreshing(appWidgetId)) {
            widgetData.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            widgetData.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
        } else {
            widgetData.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
            widgetData.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
        }

        // A just-requested first fetch overrides the isRefreshing result and shows the animation.
        if (isFetchNewData) {
            widgetData.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            widgetData.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
        }

        Intent settingIntent = new Intent(context, SettingActivity.class);
        // The widget id as action keeps each widget's settings PendingIntent separate, since the
        // request code is always 0 and FLAG_UPDATE_CURRENT replaces extras on a match.
        settingIntent.setAction(String.valueOf(appWidgetId));
        settingIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        // NEW_TASK with CLEAR_TASK opens SettingActivity as the only activity in its task.
        settingIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntentSetting = PendingIntent.getActivity(context, 0, settingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        widgetData.setOnClickPendingIntent(R.id.rl_widget, pendingIntentSetting);
        appWidgetManager.updateAppWidget(appWidgetId, widgetData);
    }

    /**
     * Placeholder layout shown when no address is configured yet.
     */
    public RemoteViews createPlaceholderViews(Context context, int appWidgetId) {
        // The placeholder reuses the transparent 4x2 layout rather than a 5x1 one.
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
        Intent settingIntent = new Intent(context, SettingActivity.class);
        settingIntent.setAction(String.valueOf(appWidgetId));
        // Passes the widget id instead of an address name, because no address exists on this path.
        settingIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        settingIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntentSetting = PendingIntent.getActivity(context, 0, settingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.rl_widget, pendingIntentSetting);
        return views;
    }

    @Override
    public Class getWidgetClass() {
        return WidgetTransparentProvider_5x1.class;
    }

    @Override
    public int getRowCount() {
        // One row, matching the 5x1 size.
        return 1;
    }

    /**
     * An inner task bound to this provider instance. It gathers the update's arguments so the
     * background result can be drawn with them.
     */
    private class WeatherLoadTask extends AsyncTask {

        private Context context;
        private AppWidgetManager appWidgetManager;
        private int appWidgetId;
        private RemoteViews widgetData;
        private Address address;
        private String locationKey;

        public WeatherLoadTask(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews widgetData, Address address, String locationKey) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.appWidgetId = appWidgetId;
            this.widgetData = widgetData;
            this.address = address;
            this.locationKey = locationKey;
        }

        protected WeatherEntity loadWeather(String... params) {
            // Runs off the main thread. Its result, possibly null, goes to onPostExecute and then
            // populateViews.
            return navigator.getWeatherData(context, locationKey);
        }

        protected void showWeather(WeatherEntity weatherEntity) {
            populateViews(context, appWidgetManager, appWidgetId, widgetData, address, locationKey, weatherEntity);
        }

        @Override
        protected Object doInBackground(Object... objects) {
            return loadWeather((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            showWeather((WeatherEntity) o);
        }
    }
}
