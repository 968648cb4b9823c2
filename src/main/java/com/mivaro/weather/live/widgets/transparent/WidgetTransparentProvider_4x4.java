/*
 * Drives a 4x4 transparent weather widget. updateWidget loads the widget's saved address and shows
 * a placeholder that opens settings when there is none. Otherwise it starts a WeatherLoadTask,
 * which reads weather for a latitude/longitude key off the main thread. The task's onPostExecute
 * passes the result to populateViews, which fills the conditions, clock, moon phase, rain, wind,
 * humidity, UV and lists, wires the click intents and pushes the views. The navigator,
 * temperatureUnit and timeFormat come from the base provider, and loadTask is shared across this
 * instance's widgets.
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

public class WidgetTransparentProvider_4x4 extends WeatherWidgetProvider {

    /**
     * The most recent load started by this provider instance, for whichever widget it was.
     * updateWidget compares its appWidgetId before replacing it.
     */
    private WeatherLoadTask loadTask = null;

    /**
     * Tests row height in the order high, mid, low and returns the first matching layout, so a
     * device passing several tests gets the earliest one. When none passes, the plain 4x4 layout
     * is used.
     */
    public int getLayoutId(Context context) {
        return isRowHeightHigh(context) ? R.layout.view_widget_transparent_4x4_note8 :
                isRowHeightMid(context) ? R.layout.view_widget_transparent_4x4_s8 :
                        isRowHeightLow(context) ? R.layout.view_widget_transparent_4x4_hl : R.layout.view_widget_transparent_4x4;
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // navigator is inherited and created on first use. The background task reads this same
        // instance through the outer class.
        if (navigator == null) {
            navigator = new WidgetAddressNavigator();
        }
        // The saved position picks which stored address this widget shows. A null result from
        // loadAddress leads to the placeholder below.
        int position = WidgetPrefs.getWidgetAddressPosition(context, appWidgetId);
        Address address = navigator.loadAddress(context, position, appWidgetId);

        // This one RemoteViews object is handed to the task and filled by populateViews, so all
        // setters act on the view tree sent in the final updateAppWidget call.
        RemoteViews widgetData = new RemoteViews(context.getPackageName(), getLayoutId(context));

        if (address == null) {
            // No address yet: show placeholder, tapping opens settings
            appWidgetManager.updateAppWidget(appWidgetId, createPlaceholderViews(context, appWidgetId));
            return;
        }

        // The coordinate key is the lookup key for getWeatherData. It is also the entry checked in
        // WidgetPrefs.fetchedKeys when no weather is returned.
        String locationKey = WeatherFormatter.buildLocationKey(
                address.getGeometry().getLocation().getLat(),
                address.getGeometry().getLocation().getLng());

        // Only the last load per provider instance is kept. An older one for this widget is
        // cancelled, and cancel(true) stops its onPostExecute from running, so a stale result
        // cannot overwrite the newer one.
        if (loadTask != null && loadTask.appWidgetId == appWidgetId) {
            // A task for a different widget id is not cancelled. The field is just overwritten,
            // and that task still posts its own result.
            loadTask.cancel(true);
        }
        loadTask = new WeatherLoadTask(context, appWidgetManager, appWidgetId, widgetData, address, locationKey);
        // Passing a real String[] keeps the varargs array's runtime type as String[], which the
        // cast in doInBackground needs. loadWeather never reads the empty string itself.
        loadTask.execute(new String[]{""});
    }

    /**
     * Runs on the main thread from onPostExecute. A null weatherEntity gives dashes. Both branches
     * end by wiring click intents and refresh-icon visibility, then pushing the views.
     */
    private void populateViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews widgetData, Address address, String locationKey, WeatherEntity weatherEntity) {
        widgetData.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
        widgetData.setTextViewText(R.id.tv_widget_day, buildDateHeader(context, TimeZone.getDefault().getID()));
        // Set only when this pass requests a first fetch, so the refresh animation can be forced
        // on further down.
        boolean isFetchNewData = false;
        if (weatherEntity != null) {

            // get time
            int offset = 0;
            try {

                // The forecast offset is in hours and is turned into milliseconds: 5.5 gives 5.5 *
                // 3,600,000 = 19,800,000. If parsing throws, offset stays 0 for the clock below.
                offset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
                if (address.isCurrentAddress) {//현재 위치
                    // For the device's own location the device zone is used: its raw offset, plus
                    // DST savings while daylight time is in effect. For example, raw +1h with 1h
                    // savings in summer gives 7,200,000 ms.
                    int utcOffset = TimeZone.getDefault().getRawOffset();
                    boolean isDayLight = TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime());
                    if (isDayLight) {
                        utcOffset += TimeZone.getDefault().getDSTSavings();
                    }
                    // Any mismatch is replaced, so offset ends equal to utcOffset in both
                    // branches. The parsed hours value remains only if a later step in this block
                    // throws.
                    if (offset != utcOffset) {
                        offset = utcOffset;
                    }
                } else {//장소 추가 위치
                    // For an added place, the forecast's own zone ID is used the same way.
                    // TimeZone.getTimeZone returns GMT for an ID it does not recognise, which
                    // yields 0 and no DST.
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
                // Failures are only logged, so the display goes on with whatever offset had been
                // reached.
                DebugLog.loge(e);
            }

            widgetData.setTextViewText(R.id.tv_widget_day, buildDateHeader(context, weatherEntity.getTimezone()));
            widgetData.setTextViewText(R.id.tv_summary, WeatherFormatter.translateSummary(weatherEntity.getCurrently().getSummary(), context));
            // Humidity is a fraction: 0.63 * 100 rounds to 63 and is shown as "63%".
            widgetData.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weatherEntity.getCurrently().getHumidity() * 100.0)) + "%");
            widgetData.setTextViewText(R.id.tv_uv_index, WeatherFormatter.formatUvIndex(context, weatherEntity.getCurrently().getUvIndex()));
            widgetData.setImageViewResource(R.id.iv_summary, getWeatherIcon(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));
            // moon phases
            widgetData.setImageViewResource(R.id.iv_moon_phases, WeatherFormatter.getMoonPhaseIcon(Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase())));

            // The stored temperatures are converted to Celsius only for the "C" setting and are otherwise
            // shown as stored.
            if (temperatureUnit.equals("C")) {
                widgetData.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherFormatter.toCelsius(weatherEntity.getCurrently().getTemperature()))));
                widgetData.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherFormatter.toCelsius(weatherEntity.getDaily().getData().get(0).getTemperatureMax()))));
                widgetData.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherFormatter.toCelsius(weatherEntity.getDaily().getData().get(0).getTemperatureMin()))));
            } else {
                // The nested rounding only produces a whole number of the stored value, so 71.6
                // shows as 72.
                widgetData.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weatherEntity.getCurrently().getTemperature()))));
                widgetData.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax()))));
                widgetData.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin()))));
            }

            // Only the exact string "12h" selects the 12-hour pattern, with AM/PM in its own
            // field. Any other value gives 24-hour time and clears that field.
            if (timeFormat.equals("12h")) {
                widgetData.setTextViewText(R.id.tv_time, DateFormatter.formatNowWithPattern(offset, "hh:mm"));
                widgetData.setTextViewText(R.id.tv_time_type, DateFormatter.formatNowWithPattern(offset, "a"));
            } else {
                widgetData.setTextViewText(R.id.tv_time, DateFormatter.formatNowWithPattern(offset, "HH:mm"));
                widgetData.setTextViewText(R.id.tv_time_type, "");
            }
            // The rain text is an optional bracketed precipitation label, then a space and a whole
            // percentage. Label L with probability "0.5" gives "(L) 50%"; with no type it gives "
            // 50%".
            StringBuilder result = new StringBuilder();
            if (!WeatherFormatter.isPrecipTypeEmpty(context, weatherEntity.getCurrently().getPrecipType())) {
                result.append("(").append(WeatherFormatter.getPrecipTypeLabel(context, weatherEntity.getCurrently().getPrecipType())).append(")");
            }
            try {
                // A null probability counts as "0". The int cast truncates rather than rounds.
                result.append(" ").append((int) (100 * Float.parseFloat(weatherEntity.getCurrently().getPrecipProbability() == null ? "0" : weatherEntity.getCurrently().getPrecipProbability())));
            } catch (NumberFormatException e) {
                // A non-numeric probability shows as 0 instead of aborting the whole update.
                result.append(" ").append(0);
            }

            result.append("%");
            widgetData.setTextViewText(R.id.tv_rain_probability, result.toString());
            widgetData.setTextViewText(R.id.tv_wind, formatWindSpeed(context, weatherEntity.getCurrently().getWindSpeed()));

            // 30 * 60 * 1000 = 1,800,000 ms. Data updated 45 minutes ago, with a connection,
            // triggers a refresh request, while this pass still shows the older values.
            if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 30 * 60 * 1000 && UtilsLib.isNetworkConnect(context)) { //if it's older than 30 min, refresh it
                sendRefreshIntent(context, address, null);
            }
            // The list adapters and refreshWidget run only when weather exists; the null branch
            // leaves the lists untouched.
            setupListAdapters(context, widgetData, appWidgetId);
            WeatherFormatter.refreshWidget(context, appWidgetId);

        } else {
            // A first fetch is requested only for a key not yet in WidgetPrefs.fetchedKeys and
            // only while online. Otherwise the widget just shows dashes.
            if (!WidgetPrefs.fetchedKeys.contains(locationKey) && UtilsLib.isNetworkConnect(context)) {
                sendRefreshIntent(context, address, null);
                isFetchNewData = true;
            }

            // With no weather, the date and time come from device time through UtilsLib, not from
            // a forecast offset.
            widgetData.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
            widgetData.setTextViewText(R.id.tv_summary, "--");
            widgetData.setTextViewText(R.id.tv_temp, "--");
            widgetData.setTextViewText(R.id.tv_temp_max, "--");
            widgetData.setTextViewText(R.id.tv_temp_min, "--");
            widgetData.setTextViewText(R.id.tv_wind, "--");
            widgetData.setTextViewText(R.id.tv_rain_probability, "--");
            widgetData.setTextViewText(R.id.tv_humidity, "--");
            widgetData.setTextViewText(R.id.tv_uv_index, "--");
            widgetData.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
            if (timeFormat.equals("12h")) {
                widgetData.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                widgetData.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
            } else {
                widgetData.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                widgetData.setTextViewText(R.id.tv_time_type, "");
            }
        }

        // The refresh action targets this widget id. The hourly and daily PendingIntents are
        // templates that list rows complete with their own fill-in intents.
        PendingIntent refreshIntent = createActionIntent(context, appWidgetId, "com.mivaro.weather.liveWIDGET_REFRESH");
        PendingIntent backgroundIntentHourly = createActionIntent(context, appWidgetId, "com.mivaro.weather.live.WIDGET_HOURLY_NEXT");
        PendingIntent backgroundIntentDaily = createActionIntent(context, appWidgetId, "com.mivaro.weather.live.WIDGET_DAILY_NEXT");
        widgetData.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshIntent);
        widgetData.setPendingIntentTemplate(R.id.widget_hourly_list, backgroundIntentHourly);
        widgetData.setPendingIntentTemplate(R.id.widget_daily_list, backgroundIntentDaily);

        // The animation icon gets its own PendingIntent, built with a fixed request code rather
        // than the widget id.
        PendingIntent fakeIntent = createActionIntent(context, 11, "fake");
        widgetData.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, fakeIntent);

        // Exactly one of the two refresh icons is visible: the animation icon while WidgetPrefs
        // reports a refresh for this widget, otherwise the tappable refresh icon.
        if (WidgetPrefs.isRefreshing(appWidgetId)) {
            widgetData.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            widgetData.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
        } else {
            widgetData.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
            widgetData.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
        }

        // A first fetch requested above forces the animation icon on even when isRefreshing is
        // false.
        if (isFetchNewData) {
            widgetData.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            widgetData.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
        }

        Intent settingIntent = new Intent(context, SettingActivity.class);
        // Using the widget id as the action makes each widget's intent distinct under
        // Intent.filterEquals. With request code 0 and FLAG_UPDATE_CURRENT, widgets would
        // otherwise share one PendingIntent and overwrite each other's extra.
        settingIntent.setAction(String.valueOf(appWidgetId));
        settingIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        // CLEAR_TASK together with NEW_TASK starts SettingActivity in a fresh task, clearing any
        // activities already in it.
        settingIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntentSetting = PendingIntent.getActivity(context, 0, settingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        widgetData.setOnClickPendingIntent(R.id.rl_widget, pendingIntentSetting);
        // Every change made above reaches the home screen in this single push.
        appWidgetManager.updateAppWidget(appWidgetId, widgetData);
    }

    /**
     * Placeholder layout shown when no address is configured yet.
     */
    public RemoteViews createPlaceholderViews(Context context, int appWidgetId) {
        // Uses the transparent 4x2 layout whatever this provider's size, with the
        // location-not-found label and dashes.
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
        Intent settingIntent = new Intent(context, SettingActivity.class);
        settingIntent.setAction(String.valueOf(appWidgetId));
        // Unlike the filled view, this intent carries the widget id extra and no address, and it
        // leaves out FLAG_ACTIVITY_CLEAR_TASK.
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
        return WidgetTransparentProvider_4x4.class;
    }

    @Override
    public int getRowCount() {
        return 4;
    }

    /**
     * Non-static inner task: it uses the outer navigator and populateViews, and holds the
     * arguments captured when updateWidget started it.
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
            // Runs on the AsyncTask background thread. populateViews treats a null result as no
            // data.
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
