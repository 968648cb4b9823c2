/*
 * Drives a 5x2 transparent home-screen weather widget. updateWidget resolves the widget's saved
 * address and either pushes a placeholder layout or starts a WeatherLoadTask that reads weather
 * data on a worker thread and passes it to populateViews on the main thread. populateViews fills
 * text and icons from the data, or dashes when there is none, works out the clock offset, requests
 * a refresh when data is stale or missing, wires the click intents and pushes the views to
 * AppWidgetManager. The navigator, temperatureUnit and timeFormat are inherited fields read along
 * the way, and one load task is remembered per provider instance.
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

public class WidgetTransparentProvider_5x2 extends WeatherWidgetProvider {
    /**
     * Holds only the most recent load. Starting a load for a different widget id replaces this
     * reference without cancelling the earlier task, so that task still completes and delivers its
     * own views.
     */
    private com.mivaro.weather.live.widgets.transparent.WidgetTransparentProvider_5x2.WeatherLoadTask loadTask = null;

    /**
     * The checks run high, then mid, then low, and the first that holds wins, so the high variant
     * is chosen when several are true; the plain layout is the fallback.
     */
    public int getLayoutId(Context context) {
        return isRowHeightHigh(context) ? R.layout.view_widget_transparent_5x2_note8 : (isRowHeightMid(context) ? R.layout.view_widget_transparent_5x2_s8 : (isRowHeightLow(context) ? R.layout.view_widget_transparent_5x2_hl : R.layout.view_widget_transparent_5x2));
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager widgetManager, int widgetId) {
        // Created lazily because both the address lookup below and the background task read it.
        if (this.navigator == null) {
            this.navigator = new WidgetAddressNavigator();
        }

        int index = WidgetPrefs.getWidgetAddressPosition(context, widgetId);
        // A null address means nothing is saved for this slot, and the placeholder layout is
        // pushed at once without starting a load.
        Address address = this.navigator.loadAddress(context, index, widgetId);
        // Built here but only used in the load branch, where the task carries it and fills it
        // later on the main thread.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), this.getLayoutId(context));
        if (address == null) {
            widgetManager.updateAppWidget(widgetId, this.buildPlaceholderViews(context, widgetId));
        } else {
            // The key built from latitude and longitude both selects the cached weather entry and
            // is checked against WidgetPrefs.fetchedKeys when no entry exists.
            String key = WeatherFormatter.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
            // The last load is tracked per provider instance; a newer update of the same widget
            // cancels the pending one so an older result cannot overwrite it.
            if (this.loadTask != null && this.loadTask.widgetId == widgetId) {
                this.loadTask.cancel(true);
            }

            this.loadTask = new WeatherLoadTask(context, widgetManager, widgetId, remoteViews, address, key);
            // The single empty-string argument is never read by loadWeather.
            this.loadTask.execute(new String[]{""});
        }
    }

    /**
     * Called from onPostExecute, so it runs on the main thread. A null weatherData means no entry
     * was found for the key.
     */
    private void populateViews(Context context, AppWidgetManager widgetManager, int widgetId, RemoteViews remoteViews, Address address, String key, WeatherEntity weatherData) {
        boolean needRefresh = false;
        remoteViews.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
        // Default header from the device zone; both branches below overwrite it.
        remoteViews.setTextViewText(R.id.tv_widget_day, this.buildDateHeader(context, TimeZone.getDefault().getID()));
        if (weatherData != null) {
            int timezoneOffset = 0;

            // Offset in milliseconds; the device zone wins for the current address, the data's zone otherwise
            try {
                // An offset string of "5.5" gives 5.5 × 3600 × 1000 = 19,800,000 ms. Whichever
                // branch follows leaves timezoneOffset equal to the zone-derived offSet, so the
                // parsed value matters only in that a failed parse skips the zone lookup and
                // leaves the offset at 0.
                timezoneOffset = (int)(Float.parseFloat(weatherData.getOffset()) * 60.0F * 60.0F * 1000.0F);
                TimeZone timeZone;
                int offSet;
                // A device zone with a raw offset of +1 h that is currently in daylight time
                // yields 3,600,000 + 3,600,000 = 7,200,000 ms.
                if (address.isCurrentAddress) {
                    offSet = TimeZone.getDefault().getRawOffset();
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                        offSet += TimeZone.getDefault().getDSTSavings();
                    }

                    if (timezoneOffset != offSet) {
                        timezoneOffset = offSet;
                    }
                } else {
                    // TimeZone.getTimeZone falls back to GMT for an unrecognised id, so such an id
                    // gives an offset of 0.
                    timeZone = TimeZone.getTimeZone(weatherData.getTimezone());
                    offSet = timeZone.getRawOffset();
                    if (timeZone.inDaylightTime(Calendar.getInstance().getTime())) {
                        offSet += timeZone.getDSTSavings();
                    }

                    if (timezoneOffset != offSet) {
                        timezoneOffset = offSet;
                    }
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }

            remoteViews.setTextViewText(R.id.tv_widget_day, this.buildDateHeader(context, weatherData.getTimezone()));
            remoteViews.setTextViewText(R.id.tv_summary, WeatherFormatter.translateSummary(weatherData.getCurrently().getSummary(), context));
            // Humidity is a fraction; 0.63 becomes "63%".
            remoteViews.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weatherData.getCurrently().getHumidity() * 100.0D)) + "%");
            remoteViews.setTextViewText(R.id.tv_uv_index, WeatherFormatter.formatUvIndex(context, weatherData.getCurrently().getUvIndex()));
            remoteViews.setImageViewResource(R.id.iv_summary, getWeatherIcon(weatherData.getCurrently().getSummary(), weatherData.getCurrently().getIcon()));
            // Moon phase and the day's high and low come from the first daily entry, so the daily
            // list must be non-empty here.
            remoteViews.setImageViewResource(R.id.iv_moon_phases, WeatherFormatter.getMoonPhaseIcon(Double.parseDouble(weatherData.getDaily().getData().get(0).getMoonPhase())));
            // With "C" the stored values go through toCelsius before rounding; otherwise they are
            // only rounded.
            if (this.temperatureUnit.equals("C")) {
                remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherFormatter.toCelsius(weatherData.getCurrently().getTemperature()))));
                remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherFormatter.toCelsius(weatherData.getDaily().getData().get(0).getTemperatureMax()))));
                remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherFormatter.toCelsius(weatherData.getDaily().getData().get(0).getTemperatureMin()))));
            } else {
                remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weatherData.getCurrently().getTemperature()))));
                remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weatherData.getDaily().getData().get(0).getTemperatureMax()))));
                remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weatherData.getDaily().getData().get(0).getTemperatureMin()))));
            }

            // The 12-hour form splits the clock into "hh:mm" and a separate AM/PM marker; the
            // 24-hour form clears the marker view.
            if (this.timeFormat.equals("12h")) {
                remoteViews.setTextViewText(R.id.tv_time, DateFormatter.formatNowWithPattern(timezoneOffset, "hh:mm"));
                remoteViews.setTextViewText(R.id.tv_time_type, DateFormatter.formatNowWithPattern(timezoneOffset, "a"));
            } else {
                remoteViews.setTextViewText(R.id.tv_time, DateFormatter.formatNowWithPattern(timezoneOffset, "HH:mm"));
                remoteViews.setTextViewText(R.id.tv_time_type, "");
            }

            // With a precipitation type of "Rain" and a probability of "0.5" the text becomes
            // "(Rain) 50%". Without a type it starts with a space, as in " 50%".
            StringBuilder chanceOfRain = new StringBuilder();
            if (!WeatherFormatter.isPrecipTypeEmpty(context, weatherData.getCurrently().getPrecipType())) {
                chanceOfRain.append("(");
                chanceOfRain.append(WeatherFormatter.getPrecipTypeLabel(context, weatherData.getCurrently().getPrecipType()));
                chanceOfRain.append(")");
            }

            try {
                // A null probability counts as "0" and an unparsable one falls to the catch below;
                // the int cast truncates rather than rounds.
                chanceOfRain.append(" ").append((int)(Float.parseFloat(weatherData.getCurrently().getPrecipProbability() == null ? "0" : weatherData.getCurrently().getPrecipProbability()) * 100.0F));
            } catch (NumberFormatException e) {
                chanceOfRain.append(" ").append(0);
            }

            chanceOfRain.append("%");
            remoteViews.setTextViewText(R.id.tv_rain_probability, chanceOfRain.toString());
            remoteViews.setTextViewText(R.id.tv_wind, this.formatWindSpeed(context, weatherData.getCurrently().getWindSpeed()));
            // Data older than 30 minutes is refreshed when a network is available
            if (System.currentTimeMillis() - weatherData.getUpdatedTime() >= 1800000L && UtilsLib.isNetworkConnect(context)) {
                this.sendRefreshIntent(context, address, null);
            }
        } else {
            // Only a key that has never been fetched triggers a refresh, and only when a network
            // is available; needRefresh also forces the spinner further down.
            boolean existsCache = WidgetPrefs.fetchedKeys.contains(key);
            needRefresh = !existsCache && UtilsLib.isNetworkConnect(context);
            if (needRefresh) {
                this.sendRefreshIntent(context, address, null);
            }

            // Without data, the date and time come from device time, not from any address zone.
            remoteViews.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
            remoteViews.setTextViewText(R.id.tv_summary, "--");
            remoteViews.setTextViewText(R.id.tv_temp, "--");
            remoteViews.setTextViewText(R.id.tv_temp_max, "--");
            remoteViews.setTextViewText(R.id.tv_temp_min, "--");
            remoteViews.setTextViewText(R.id.tv_wind, "--");
            remoteViews.setTextViewText(R.id.tv_rain_probability, "--");
            remoteViews.setTextViewText(R.id.tv_humidity, "--");
            remoteViews.setTextViewText(R.id.tv_uv_index, "--");
            remoteViews.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
            if (this.timeFormat.equals("12h")) {
                remoteViews.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                remoteViews.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
            } else {
                remoteViews.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                remoteViews.setTextViewText(R.id.tv_time_type, "");
            }
        }

        // The refresh icon carries the widget-specific refresh action, while the spinning icon
        // gets its own intent with request code 11 and action "fake" instead of the refresh
        // action.
        PendingIntent actionIntentRefresh = this.createActionIntent(context, widgetId, "com.mivaro.weather.liveWIDGET_REFRESH");
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget, actionIntentRefresh);
        PendingIntent actionPendingIntent = this.createActionIntent(context, 11, "fake");
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, actionPendingIntent);
        // The static and spinning refresh icons are swapped so that exactly one is visible.
        if (WidgetPrefs.isRefreshing(widgetId)) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        // A refresh sent during this pass shows the spinner even when isRefreshing returned false
        // just above.
        if (needRefresh) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        Intent launchIntent = new Intent(context, SettingActivity.class);
        // Intent equality for PendingIntent includes the action, so using the widget id here keeps
        // each widget's launch intent distinct even though every one uses request code 0;
        // otherwise FLAG_UPDATE_CURRENT would overwrite one widget's extras with another's.
        launchIntent.setAction(String.valueOf(widgetId));
        launchIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent launchPendingIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.rl_widget, launchPendingIntent);
        widgetManager.updateAppWidget(widgetId, remoteViews);
    }

    /**
     * Always uses the 4x2 transparent layout whatever the row height, and passes the widget id as
     * an extra instead of an address name.
     */
    public RemoteViews buildPlaceholderViews(Context context, int widgetId) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_widget_transparent_4x2);
        remoteViews.setTextViewText(R.id.tv_address_name, context.getString(R.string.lbl_location_not_found));
        remoteViews.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
        remoteViews.setTextViewText(R.id.tv_summary, "--");
        remoteViews.setTextViewText(R.id.tv_temp, "--");
        remoteViews.setTextViewText(R.id.tv_temp_max, "--");
        remoteViews.setTextViewText(R.id.tv_temp_min, "--");
        remoteViews.setTextViewText(R.id.tv_wind, "--");
        remoteViews.setTextViewText(R.id.tv_rain_probability, "--");
        remoteViews.setTextViewText(R.id.tv_humidity, "--");
        remoteViews.setTextViewText(R.id.tv_uv_index, "--");
        remoteViews.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
        if (this.timeFormat.equals("12h")) {
            remoteViews.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            remoteViews.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        } else {
            remoteViews.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            remoteViews.setTextViewText(R.id.tv_time_type, "");
        }

        Intent launchIntent = new Intent(context, SettingActivity.class);
        launchIntent.setAction(String.valueOf(widgetId));
        launchIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // Unlike the launch intent in populateViews, this one does not include
        // FLAG_ACTIVITY_CLEAR_TASK.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent launchPendingIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.rl_widget, launchPendingIntent);
        return remoteViews;
    }

    @Override
    public Class getWidgetClass() {
        return WidgetTransparentProvider_5x2.class;
    }

    @Override
    public int getRowCount() {
        return 2;
    }

    /**
     * An inner class, so it reads the provider's navigator and calls populateViews directly. Under
     * AsyncTask, doInBackground runs on a worker thread and onPostExecute on the main thread, and
     * a cancelled task does not reach onPostExecute, which is how the cancel in updateWidget stops
     * a stale result.
     */
    private class WeatherLoadTask extends AsyncTask {
        private String locationKey;
        private Address address;
        private RemoteViews views;
        private Context context;
        private AppWidgetManager manager;
        private int widgetId;

        public WeatherLoadTask(Context context, AppWidgetManager manager, int widgetId, RemoteViews views, Address address, String locationKey) {
            this.context = context;
            this.manager = manager;
            this.widgetId = widgetId;
            this.views = views;
            this.address = address;
            this.locationKey = locationKey;
        }

        /**
         * Reads the provider's navigator at run time; the arguments are ignored.
         */
        protected WeatherEntity loadWeather(String... strings) {
            return navigator.getWeatherData(context, locationKey);
        }

        protected void deliverResult(WeatherEntity data) {
            populateViews(this.context, this.manager, this.widgetId, this.views, this.address, this.locationKey, data);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast holds because updateWidget passes a String[] as the varargs array itself.
            return loadWeather((String[]) params);
        }

        @Override
        protected void onPostExecute(Object data) {
            // A null result passes through and produces the dashed layout in populateViews.
            this.deliverResult((WeatherEntity) data);
        }
    }
}
