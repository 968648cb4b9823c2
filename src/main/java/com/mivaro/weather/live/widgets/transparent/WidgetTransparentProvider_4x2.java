/*
 * Keeps a 4x2 home-screen weather widget filled for one saved address at a time. updateWidget
 * looks up the address stored for the widget, then starts a background fetch of cached weather
 * keyed by that address's coordinates, and when it finishes, populateViews fills the RemoteViews
 * and pushes them to AppWidgetManager. With no address a placeholder layout is pushed and nothing
 * is fetched. The navigator, the temperature unit and time format settings come from the base
 * class, and the last started fetch is held in one field. Stale or missing data makes
 * populateViews send a refresh request.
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

public class WidgetTransparentProvider_4x2 extends WeatherWidgetProvider {

    /**
     * Holds the most recently started fetch. It is one field for every widget id this instance
     * serves, so starting a fetch for another widget replaces the reference without cancelling the
     * earlier task.
     */
    private WeatherFetchTask currentTask = null;

    /**
     * Row-height checks run in the order high, mid, low and the first match wins; if none match,
     * the default layout is used. buildPlaceholderViews does not call this and always uses the
     * default layout.
     */
    public int getLayoutId(Context context) {
        if (isRowHeightHigh(context)) {
            return R.layout.view_widget_transparent_4x2_note8;
        } else if (isRowHeightMid(context)) {
            return R.layout.view_widget_transparent_4x2_s8;
        } else if (isRowHeightLow(context)) {
            return R.layout.view_widget_transparent_4x2_hl;
        }
        return R.layout.view_widget_transparent_4x2;
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // navigator is inherited and created on first use; it supplies both the address here and
        // the weather data in the background task.
        if (navigator == null) navigator = new WidgetAddressNavigator();
        int addressPos = WidgetPrefs.getWidgetAddressPosition(context, appWidgetId);
        Address currentAddress = navigator.loadAddress(context, addressPos, appWidgetId);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));
        if (currentAddress == null) {
            // The placeholder path starts no fetch and sends no refresh request.
            appWidgetManager.updateAppWidget(appWidgetId, buildPlaceholderViews(context, appWidgetId));
            return;
        }

        // The key built from latitude and longitude is used by the task to read weather and by
        // populateViews to check WidgetPrefs.fetchedKeys.
        String locationKey = WeatherFormatter.buildLocationKey(currentAddress.getGeometry().getLocation().getLat(),
                currentAddress.getGeometry().getLocation().getLng());
        // Only the newest fetch should paint the widget. cancel(true) keeps a superseded task's
        // onPostExecute from running, so stale data can't overwrite a newer update of it.
        if (currentTask != null && currentTask.widgetId == appWidgetId) {
            currentTask.cancel(true);
        }
        // The task captures these views and the address, and fills the views only in onPostExecute
        // on the main thread.
        currentTask = new WeatherFetchTask(context, appWidgetManager, appWidgetId,
                remoteViews, currentAddress, locationKey);
        // The String array becomes the argument array of doInBackground; fetchEntity does not read
        // it.
        currentTask.execute(new String[]{""});
    }

    /**
     * Runs from onPostExecute. It fills every field either from the entity or with "--", sets the
     * refresh and settings click actions, and finally pushes the views with updateAppWidget.
     */
    private void populateViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
                               RemoteViews remoteViews, Address currentAddress, String locationKey, WeatherEntity weatherEntity) {
        // Set only when the no-data branch sends a refresh, and then forces the spinning refresh
        // view visible whatever WidgetPrefs.isRefreshing says.
        boolean requestRefresh = false;
        remoteViews.setTextViewText(R.id.tv_address_name, currentAddress.getFormatted_address());
        remoteViews.setTextViewText(R.id.tv_widget_day,
                buildDateHeader(context, buildDateHeader(context, TimeZone.getDefault().getID())));
        if (weatherEntity != null) {
            int offsetMillis = 0;
            try {
                // The offset arrives as hours in a string and is turned into milliseconds, e.g.
                // "5.5" gives 5.5 × 3,600,000 = 19,800,000. If parsing or the timezone lookup
                // throws, the exception is only logged, and offsetMillis keeps whatever value it
                // had, 0 if parsing failed.
                offsetMillis = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60f * 60f * 1000f);
                // The device's timezone is used for the current-location address; any other
                // address uses the timezone id carried by the weather data.
                if (currentAddress.isCurrentAddress) {
                    int correctRawOffset = TimeZone.getDefault().getRawOffset();
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                        correctRawOffset += TimeZone.getDefault().getDSTSavings();
                    }
                    // Either way offsetMillis ends up equal to the device's current offset, raw
                    // offset plus DST savings when DST is in effect. The same applies on the other
                    // branch with the location's timezone.
                    offsetMillis = offsetMillis == correctRawOffset ? offsetMillis : correctRawOffset;
                } else {
                    // TimeZone.getTimeZone returns GMT for an id it cannot understand, giving an
                    // offset of 0. For example, a zone with a raw offset of 3,600,000 and DST
                    // savings of 3,600,000 gives 7,200,000 while DST is in effect.
                    TimeZone timeZone = TimeZone.getTimeZone(weatherEntity.getTimezone());
                    int correctRawOffset = timeZone.getRawOffset();
                    if (timeZone.inDaylightTime(Calendar.getInstance().getTime())) {
                        correctRawOffset += timeZone.getDSTSavings();
                    }
                    offsetMillis = offsetMillis == correctRawOffset ? offsetMillis : correctRawOffset;
                }

            } catch (Exception ex) {
                DebugLog.loge(ex);
            }
            String timezoneId = weatherEntity.getTimezone();
            remoteViews.setTextViewText(R.id.tv_widget_day, buildDateHeader(context, timezoneId));
            remoteViews.setTextViewText(R.id.tv_summary,
                    WeatherFormatter.translateSummary(weatherEntity.getCurrently().getSummary(), context));
            // Humidity is a fraction scaled to a percent, e.g. 0.63 gives 63%.
            remoteViews.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weatherEntity.getCurrently().getHumidity() * 100.0)) + "%");
            remoteViews.setTextViewText(R.id.tv_uv_index, WeatherFormatter.formatUvIndex(context, weatherEntity.getCurrently().getUvIndex()));
            remoteViews.setImageViewResource(R.id.iv_summary,
                    getWeatherIcon(weatherEntity.getCurrently().getSummary(),
                            weatherEntity.getCurrently().getIcon()));
            // Moon phase and the max and min temperatures all come from index 0 of the daily data.
            remoteViews.setImageViewResource(R.id.iv_moon_phases,
                    WeatherFormatter.getMoonPhaseIcon(Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase())));
            // A setting of "C" converts with toCelsius; any other value shows the stored numbers,
            // rounded.
            if (temperatureUnit.equals("C")) {
                remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherFormatter.toCelsius(weatherEntity.getCurrently().getTemperature()))));
                remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherFormatter.toCelsius(weatherEntity.getDaily().getData().get(0).getTemperatureMax()))));
                remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherFormatter.toCelsius(weatherEntity.getDaily().getData().get(0).getTemperatureMin()))));
            } else {
                remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weatherEntity.getCurrently().getTemperature()))));
                remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax()))));
                remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin()))));
            }

            // The clock uses offsetMillis from above, so it shows the address's local time. In 12h
            // mode the AM/PM marker goes in tv_time_type, and in 24h mode that view is cleared.
            if (timeFormat.equals("12h")) {
                remoteViews.setTextViewText(R.id.tv_time, DateFormatter.formatNowWithPattern(offsetMillis, "hh:mm"));
                remoteViews.setTextViewText(R.id.tv_time_type, DateFormatter.formatNowWithPattern(offsetMillis, "a"));
            } else {
                remoteViews.setTextViewText(R.id.tv_time, DateFormatter.formatNowWithPattern(offsetMillis, "HH:mm"));
                remoteViews.setTextViewText(R.id.tv_time_type, "");
            }
            // Builds e.g. "(label) 50%" from probability "0.5". Without a precipitation type it is
            // " 50%", and a null probability gives " 0%". The value is truncated, not rounded, so
            // "0.257" gives 25. An unparsable value leaves the space already appended and adds "
            // 0", giving two spaces before "0%".
            StringBuilder builder = new StringBuilder();
            if (!WeatherFormatter.isPrecipTypeEmpty(context, weatherEntity.getCurrently().getPrecipType())) {
                builder.append("(");
                builder.append(WeatherFormatter.getPrecipTypeLabel(context, weatherEntity.getCurrently().getPrecipType()));
                builder.append(")");
            }
            try {
                builder.append(" ");
                String number = weatherEntity.getCurrently().getPrecipProbability() == null ? "0" : weatherEntity.getCurrently().getPrecipProbability();
                int proba = (int) (100 * Float.parseFloat(number));
                builder.append(proba);
            } catch (NumberFormatException e) {
                builder.append(" 0");
            }
            builder.append("%");
            remoteViews.setTextViewText(R.id.tv_rain_probability, builder.toString());
            remoteViews.setTextViewText(R.id.tv_wind, formatWindSpeed(context, weatherEntity.getCurrently().getWindSpeed()));
            // Data older than 30 minutes is refreshed when a network is available
            if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 1800000L && UtilsLib.isNetworkConnect(context)) {
                // The cached values stay on screen, and unlike the no-data branch the spinner is
                // not forced on here.
                sendRefreshIntent(context, currentAddress, null);
            }
        } else {
            // A refresh is requested only for a key not yet in WidgetPrefs.fetchedKeys and only
            // when a network is connected.
            if (!WidgetPrefs.fetchedKeys.contains(locationKey) && UtilsLib.isNetworkConnect(context)) {
                //Send fetch new data
                sendRefreshIntent(context, currentAddress, null);
                requestRefresh = true;
            }
            // Without weather data the date and clock use device time with no offset.
            remoteViews.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(),
                    "EEEE, MMMM dd"));
            remoteViews.setTextViewText(R.id.tv_summary, "--");
            remoteViews.setTextViewText(R.id.tv_temp, "--");
            remoteViews.setTextViewText(R.id.tv_temp_max, "--");
            remoteViews.setTextViewText(R.id.tv_temp_min, "--");
            remoteViews.setTextViewText(R.id.tv_wind, "--");
            remoteViews.setTextViewText(R.id.tv_rain_probability, "--");
            remoteViews.setTextViewText(R.id.tv_humidity, "--");
            remoteViews.setTextViewText(R.id.tv_uv_index, "--");
            remoteViews.setImageViewResource(R.id.iv_summary,
                    R.drawable.ic_cloudy_max);
            if (timeFormat.equals("12h")) {
                remoteViews.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                remoteViews.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
            } else {
                remoteViews.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                remoteViews.setTextViewText(R.id.tv_time_type, "");
            }
        }

        remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget, createActionIntent(context, appWidgetId,
                "com.mivaro.weather.liveWIDGET_REFRESH"));
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, createActionIntent(context, 11, "fake"));
        // The static refresh icon and the spinning one are shown one at a time, following
        // WidgetPrefs' refreshing state for this widget.
        if (WidgetPrefs.isRefreshing(appWidgetId)) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        if (requestRefresh) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        // Setting the action to the widget id keeps each widget's PendingIntent distinct. Request
        // code 0 is shared, and with FLAG_UPDATE_CURRENT intents that compare equal would
        // otherwise share one PendingIntent and overwrite each other's extras.
        Intent intentSetting = new Intent(context, SettingActivity.class);
        intentSetting.setAction(String.valueOf(appWidgetId));
        // This path passes the formatted address, while the placeholder passes the widget id under
        // EXTRA_APPWIDGET_ID.
        intentSetting.putExtra("KEY_LOCATION_WIDGET", currentAddress.getFormatted_address());
        intentSetting.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intentSetting, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.rl_widget, pendingIntent);
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * Shows a "location not found" label, dashes and the device's current date and time. Its only
     * click action opens settings; it wires no refresh buttons and sets no visibility on them.
     */
    public RemoteViews buildPlaceholderViews(Context context, int appWidgetId) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_widget_transparent_4x2);
        remoteViews.setTextViewText(R.id.tv_address_name, context.getString((R.string.lbl_location_not_found)));
        remoteViews.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(),
                "EEEE, MMMM dd"));
        remoteViews.setTextViewText(R.id.tv_summary, "--");
        remoteViews.setTextViewText(R.id.tv_temp, "--");
        remoteViews.setTextViewText(R.id.tv_temp_max, "--");
        remoteViews.setTextViewText(R.id.tv_temp_min, "--");
        remoteViews.setTextViewText(R.id.tv_wind, "--");
        remoteViews.setTextViewText(R.id.tv_rain_probability, "--");
        remoteViews.setTextViewText(R.id.tv_humidity, "--");
        remoteViews.setTextViewText(R.id.tv_uv_index, "--");
        remoteViews.setImageViewResource(R.id.iv_summary,
                R.drawable.ic_cloudy_max);
        if (timeFormat.equals("12h")) {
            remoteViews.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            remoteViews.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        } else {
            remoteViews.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            remoteViews.setTextViewText(R.id.tv_time_type, "");
        }
        Intent intentSetting = new Intent(context, SettingActivity.class);
        intentSetting.setAction(String.valueOf(appWidgetId));
        intentSetting.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Unlike populateViews, this omits FLAG_ACTIVITY_CLEAR_TASK.
        intentSetting.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intentSetting, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.rl_widget, pendingIntent);
        return remoteViews;
    }

    @Override
    public Class getWidgetClass() {
        return WidgetTransparentProvider_4x2.class;
    }

    @Override
    public int getRowCount() {
        return 2;
    }

    /**
     * A raw AsyncTask. doInBackground reads the weather on a worker thread, and onPostExecute
     * casts the result and fills the views on the main thread. A null result reaches populateViews
     * and takes its no-data branch.
     */
    private class WeatherFetchTask extends AsyncTask {
        private Context context;
        private AppWidgetManager manager;
        private int widgetId;
        private RemoteViews views;
        private Address address;
        private String locationKey;

        public WeatherFetchTask(Context context, AppWidgetManager manager, int widgetId, RemoteViews views, Address address, String locationKey) {
            this.context = context;
            this.manager = manager;
            this.widgetId = widgetId;
            this.views = views;
            this.address = address;
            this.locationKey = locationKey;
        }

        protected WeatherEntity fetchEntity(String... strings) {
            return navigator.getWeatherData(context, locationKey);
        }

        protected void applyEntity(WeatherEntity entity) {
            populateViews(context, manager, widgetId, views, address, locationKey, entity);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // The cast holds because execute received a String array, which arrives here unchanged
            // as the argument array.
            return fetchEntity((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object entity) {
            applyEntity((WeatherEntity) entity);
        }
    }

}
