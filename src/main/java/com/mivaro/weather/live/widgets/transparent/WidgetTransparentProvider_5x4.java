/*
 * Drives a 5x4 transparent weather widget. updateWidget resolves the widget's saved address, then
 * either pushes a not-found layout or starts a WeatherLoadTask, which reads stored weather off the
 * main thread and passes it to populateViews. populateViews fills in current conditions, the local
 * time and today's range. It also wires the refresh, list and open-settings clicks, asks for a
 * refresh when data is stale or absent, and pushes the views to AppWidgetManager. A single
 * loadTask field is shared by every widget this provider instance updates, and each task carries
 * the inputs captured when its update began.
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

public class WidgetTransparentProvider_5x4 extends WeatherWidgetProvider {

    /**
     * Holds only the most recently started task. Starting one for another widget replaces this
     * reference without cancelling the older task.
     */
    private WeatherLoadTask loadTask = null;

    public int getLayoutId(Context context) {
        // The checks run in the order high, mid, low, so the first matching row height wins and
        // the plain layout is the fallback.
        return isRowHeightHigh(context) ? R.layout.view_widget_transparent_5x4_note8 : isRowHeightMid(context) ? R.layout.view_widget_transparent_5x4_s8 : isRowHeightLow(context) ? R.layout.view_widget_transparent_5x4_hl : R.layout.view_widget_transparent_5x4;
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // Created on first use, then reused by later updates and by WeatherLoadTask.
        if (navigator == null) {
            navigator = new WidgetAddressNavigator();
        }

        int position = WidgetPrefs.getWidgetAddressPosition(context, appWidgetId);
        Address address = navigator.loadAddress(context, position, appWidgetId);

        // Used only when an address is found; the not-found path builds its own views from another
        // layout.
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(context));

        if (address == null) {
            appWidgetManager.updateAppWidget(appWidgetId, createNotFoundViews(context, appWidgetId));
        } else {
            String locationKey = WeatherFormatter.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());

            // Only the newest load may fill the widget. An earlier task for it still running is
            // cancelled so an older result cannot overwrite a newer one.
            if (loadTask != null && loadTask.appWidgetId == appWidgetId) {
                // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so its result
                // never reaches populateViews.
                loadTask.cancel(true);
            }

            loadTask = new WeatherLoadTask(context, appWidgetManager, appWidgetId, views, address, locationKey);
            // doInBackground casts its parameters to String[]. That works only because this
            // String[] itself becomes the varargs array.
            loadTask.execute(new String[]{""});
        }
    }

    private void populateViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views, Address address, String locationKey, WeatherEntity weatherEntity) {
        views.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
        // The device-zone header is a default; the data branch overwrites it with the location's
        // zone.
        views.setTextViewText(R.id.tv_widget_day, buildDateHeader(context, TimeZone.getDefault().getID()));
        boolean fetching = false;

        if (weatherEntity != null) {
            int rawOffsetTimeZone = 0;
            try {
                // The offset text is in hours, so "5.5" gives 5.5 * 3600000 = 19800000 ms. A null
                // or unparsable value lands in the catch, and the offset stays 0.
                rawOffsetTimeZone = (int) ((Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000));

                // The offset from the time zone itself, including daylight saving, takes precedence
                if (address.isCurrentAddress) {
                    // For the device's own location, the device zone is used, with DST savings
                    // added when the current moment is in daylight time.
                    int zoneOffset = TimeZone.getDefault().getRawOffset();
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                        zoneOffset += TimeZone.getDefault().getDSTSavings();
                    }
                    // Both outcomes of the comparison equal zoneOffset, so whenever parsing
                    // succeeds the zone-derived value replaces the parsed one.
                    rawOffsetTimeZone = rawOffsetTimeZone != zoneOffset ? zoneOffset : rawOffsetTimeZone;
                } else {
                    // TimeZone.getTimeZone returns GMT for an unknown id, which gives a zero
                    // offset here.
                    TimeZone timeZone = TimeZone.getTimeZone(weatherEntity.getTimezone());
                    int zoneOffset = timeZone.getRawOffset();
                    if (timeZone.inDaylightTime(Calendar.getInstance().getTime())) {
                        zoneOffset += timeZone.getDSTSavings();
                    }
                    rawOffsetTimeZone = rawOffsetTimeZone != zoneOffset ? zoneOffset : rawOffsetTimeZone;
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }

            views.setTextViewText(R.id.tv_widget_day, buildDateHeader(context, weatherEntity.getTimezone()));
            views.setTextViewText(R.id.tv_summary, WeatherFormatter.translateSummary(weatherEntity.getCurrently().getSummary(), context));
            // Humidity is a fraction, so 0.63 becomes "63%".
            views.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weatherEntity.getCurrently().getHumidity() * 100.0)) + "%");
            views.setTextViewText(R.id.tv_uv_index, WeatherFormatter.formatUvIndex(context, weatherEntity.getCurrently().getUvIndex()));
            views.setImageViewResource(R.id.iv_summary, getWeatherIcon(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));
            // Needs at least one daily entry with a numeric moon phase; this line sits outside the
            // try, so anything else throws before the widget is pushed.
            views.setImageViewResource(R.id.iv_moon_phases, WeatherFormatter.getMoonPhaseIcon(Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase())));

            if (temperatureUnit.equals("C")) {
                // Stored temperatures are treated as Fahrenheit and converted only for "C".
                views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherFormatter.toCelsius(weatherEntity.getCurrently().getTemperature()))));
                views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherFormatter.toCelsius(weatherEntity.getDaily().getData().get(0).getTemperatureMax()))));
                views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherFormatter.toCelsius(weatherEntity.getDaily().getData().get(0).getTemperatureMin()))));
            } else {
                views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weatherEntity.getCurrently().getTemperature()))));
                views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax()))));
                views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin()))));
            }

            // 12h splits the clock into hh:mm and a separate AM/PM field, and 24h blanks that
            // second field. Both use the offset computed above.
            if (timeFormat.equals("12h")) {
                views.setTextViewText(R.id.tv_time, DateFormatter.formatNowWithPattern(rawOffsetTimeZone, "hh:mm"));
                views.setTextViewText(R.id.tv_time_type, DateFormatter.formatNowWithPattern(rawOffsetTimeZone, "a"));
            } else {
                views.setTextViewText(R.id.tv_time, DateFormatter.formatNowWithPattern(rawOffsetTimeZone, "HH:mm"));
                views.setTextViewText(R.id.tv_time_type, "");
            }

            // The text is built as "(label) NN%". A precip type with probability "0.5" gives
            // "(label) 50%"; with no type it starts at the space, giving " 50%".
            StringBuilder precipStringBuilder = new StringBuilder();

            if (!WeatherFormatter.isPrecipTypeEmpty(context, weatherEntity.getCurrently().getPrecipType())) {
                precipStringBuilder.append("(").append(WeatherFormatter.getPrecipTypeLabel(context, weatherEntity.getCurrently().getPrecipType())).append(")");
            }

            float precip;

            try {
                precipStringBuilder.append(" ");
                // A null probability is read as "0". An unparsable one goes to the catch, which
                // appends " 0" after the space already added.
                precip = Float.parseFloat(weatherEntity.getCurrently().getPrecipProbability() == null ? "0" : weatherEntity.getCurrently().getPrecipProbability());
                precipStringBuilder.append((int) (precip * 100));
            } catch (NumberFormatException e) {
                precipStringBuilder.append(" 0");
            }

            precipStringBuilder.append("%");
            views.setTextViewText(R.id.tv_rain_probability, precipStringBuilder.toString());
            views.setTextViewText(R.id.tv_wind, formatWindSpeed(context, weatherEntity.getCurrently().getWindSpeed()));

            // Data older than 30 minutes is refreshed when a network is available
            if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 1800000L && UtilsLib.isNetworkConnect(context)) {
                // The refresh is only requested; the stale values are still drawn in this pass.
                sendRefreshIntent(context, address, null);
            }
            setupListAdapters(context, views, appWidgetId);
            WeatherFormatter.refreshWidget(context, appWidgetId);
        } else {
            // fetchedKeys limits the first fetch to one request per location key. Without a
            // network nothing is sent and the dashes stay.
            if (!WidgetPrefs.fetchedKeys.contains(locationKey) && UtilsLib.isNetworkConnect(context)) {
                sendRefreshIntent(context, address, null);
                fetching = true;
            }

            // With no weather data, the date and clock come from the device time, with no location
            // offset.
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

        // Each action is built per widget id. The two list templates are completed by each row's
        // fill-in intent.
        PendingIntent pendingRefresh = createActionIntent(context, appWidgetId, "com.mivaro.weather.liveWIDGET_REFRESH");
        PendingIntent pendingHourlyNext = createActionIntent(context, appWidgetId, "com.mivaro.weather.live.WIDGET_HOURLY_NEXT");
        PendingIntent pendingDailyNext = createActionIntent(context, appWidgetId, "com.mivaro.weather.live.WIDGET_DAILY_NEXT");

        views.setOnClickPendingIntent(R.id.iv_refresh_widget, pendingRefresh);
        views.setPendingIntentTemplate(R.id.widget_hourly_list, pendingHourlyNext);
        views.setPendingIntentTemplate(R.id.widget_daily_list, pendingDailyNext);

        views.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, createActionIntent(context, 11, "fake"));


        // The spinner replaces the refresh button while a refresh is flagged for this widget, and
        // also when this call has just started a fetch.
        if (WidgetPrefs.isRefreshing(appWidgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        if (fetching) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        Intent openIntent = new Intent(context, SettingActivity.class);
        // The action carries the widget id so that each widget's PendingIntent stays distinct
        // despite request code 0. Without it, FLAG_UPDATE_CURRENT would replace one widget's
        // KEY_LOCATION_WIDGET extra with another's.
        openIntent.setAction(String.valueOf(appWidgetId));
        openIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        openIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent pendingOpenIntent = PendingIntent.getActivity(context, 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.rl_widget, pendingOpenIntent);

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    public RemoteViews createNotFoundViews(Context context, int appWidgetId) {
        // Uses the 4x2 transparent layout with dashes throughout and the device clock for the date
        // and time; the caller pushes the result.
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

        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            views.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        } else {
            views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            views.setTextViewText(R.id.tv_time_type, "");
        }

        Intent openIntent = new Intent(context, SettingActivity.class);
        openIntent.setAction(String.valueOf(appWidgetId));
        // This path passes the widget id as an extra, while the found path passes the address
        // name.
        openIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);


        PendingIntent pendingOpenIntent = PendingIntent.getActivity(context, 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.rl_widget, pendingOpenIntent);

        return views;
    }

    /**
     * Captures all inputs when updateWidget runs. loadWeather runs on a background thread, and
     * onWeatherLoaded runs on the main thread through onPostExecute.
     */
    private class WeatherLoadTask extends AsyncTask {

        private Context context;
        private AppWidgetManager appWidgetManager;
        private int appWidgetId;
        private RemoteViews views;
        private Address address;
        private String locationKey;

        public WeatherLoadTask(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views, Address address, String locationKey) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.appWidgetId = appWidgetId;
            this.views = views;
            this.address = address;
            this.locationKey = locationKey;
        }

        protected WeatherEntity loadWeather(String... strings) {
            return navigator.getWeatherData(context, locationKey);
        }

        protected void onWeatherLoaded(WeatherEntity weatherEntity) {
            // A null entity takes populateViews into its placeholder-and-fetch branch.
            populateViews(context, appWidgetManager, appWidgetId, views, address, locationKey, weatherEntity);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadWeather((String[]) params);
        }

        @Override
        protected void onPostExecute(Object weatherEntity) {
            onWeatherLoaded((WeatherEntity) weatherEntity);
        }

    }

    @Override
    public Class getWidgetClass() {
        return WidgetTransparentProvider_5x4.class;
    }

    @Override
    public int getRowCount() {
        return 4;
    }
}
