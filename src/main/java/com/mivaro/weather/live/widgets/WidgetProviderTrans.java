/*
 * Renders a transparent-styled weather widget. updateWidget looks up the saved address for the
 * widget's stored position and, if there is none, pushes a placeholder layout at once. Otherwise
 * it starts a WeatherLoadTask that fetches weather for the address's location key off the main
 * thread. When the task finishes, renderWidget fills the same RemoteViews with the time, date,
 * address and either the current conditions or the hourly entry for the present hour, wires the
 * next, previous, refresh and open-settings taps, and pushes the views. One loadTask field is
 * shared by every widget id this provider instance updates, and navigator is created lazily before
 * any load reads it.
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
import com.mivaro.weather.live.helpers.DateFormatter;
import com.mivaro.weather.live.helpers.BackgroundResolver;
import com.mivaro.weather.live.helpers.WeatherFormatter;
import com.mivaro.weather.live.models.Location.Address;
import com.mivaro.weather.live.models.weather.DataHour;
import com.mivaro.weather.live.models.weather.WeatherEntity;
import com.mivaro.weather.live.widgets.base.WeatherWidgetProvider;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class WidgetProviderTrans extends WeatherWidgetProvider {
    /**
     * Only the most recent load is tracked. A new load for a different widget id replaces this
     * reference without cancelling the earlier task.
     */
    private WeatherLoadTask loadTask = null;


    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // Both the address lookup below and the background fetch in WeatherLoadTask read
        // navigator, so it must exist before either runs.
        if (navigator == null) {
            navigator = new WidgetAddressNavigator();
        }
        // The stored position picks which of the saved addresses this widget currently shows.
        int addressOrderNumber = WidgetPrefs.getWidgetAddressPosition(context, appWidgetId);
        Address address = navigator.loadAddress(context, addressOrderNumber, appWidgetId);
        RemoteViews view = new RemoteViews(context.getPackageName(), getLayoutId(context));

        // With no address there is nothing to fetch, so the placeholder is pushed synchronously
        // and no task is started.
        if (address == null) {
            appWidgetManager.updateAppWidget(appWidgetId, buildPlaceholderViews(context, appWidgetId));
        } else {
            // The latitude/longitude key selects the weather data the task fetches. On a miss it
            // is also checked against WidgetPrefs.fetchedKeys, so the automatic request is made
            // only once per key.
            String key = WeatherFormatter.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
            // Cancelling this widget's earlier load means it cannot render over this newer
            // update's views.
            if (loadTask != null && loadTask.appWidgetId == appWidgetId) {
                loadTask.cancel(true);
            }
            // The views built here are handed to the task and filled by renderWidget on the main
            // thread once the fetch returns.
            loadTask = new WeatherLoadTask(context, appWidgetManager, appWidgetId, view, address, key);
            loadTask.execute("");

        }
    }

    /**
     * Captures the arguments of one update, so rendering uses the values from when that update
     * started rather than whatever later updates set on the provider.
     */
    private class WeatherLoadTask extends AsyncTask<String, String, WeatherEntity> {
        private Context context;
        private AppWidgetManager appWidgetManager;
        private int appWidgetId;
        private RemoteViews view;
        private Address address;
        private String key;

        public WeatherLoadTask(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews view, Address address, String key) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.appWidgetId = appWidgetId;
            this.view = view;
            this.address = address;
            this.key = key;
        }

        @Override
        protected WeatherEntity doInBackground(String... strings) {
            // Runs off the main thread. A null result sends renderWidget to its branch that shows
            // dashes and requests a refresh.
            return navigator.getWeatherData(context, key);
        }

        @Override
        protected void onPostExecute(WeatherEntity entity) {
            // AsyncTask skips onPostExecute for a cancelled task, so a superseded load never
            // pushes its views.
            renderWidget(context, appWidgetManager, appWidgetId, view, address, key, entity);
        }
    }


    /**
     * Writes the device-clock time, weekday and address, then weather from entity, then the tap
     * actions and refresh-icon state, and finally pushes the views. A refresh is requested when
     * data is missing, or when it is stale in the hourly-fallback path.
     */
    private void renderWidget
            (Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews
                    view, Address address, String key, WeatherEntity entity) {
        boolean fetchRequested = false;
        String dateNow, hourNow, currentHourKey;
        String dayLabel = WeatherFormatter.formatTime(System.currentTimeMillis(), "EEE") + " " + DateFormatter.formatDateInTimeZone(context, System.currentTimeMillis(), TimeZone.getDefault().getID());

        // The device offset includes daylight saving when it is active. For example, a zone with a
        // raw offset of +1h in summer gives 3,600,000 + 3,600,000 = 7,200,000 ms.
        int timezoneOffset = TimeZone.getDefault().getRawOffset();
        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
            timezoneOffset += TimeZone.getDefault().getDSTSavings();
        }
        String time = DateFormatter.formatNowWithPattern(timezoneOffset, "HH:mm");
        // Only the value "12h" selects the am/pm pattern. Any other timeFormat gives 24-hour time.
        view.setTextViewText(R.id.tv_date_time, timeFormat.equals("12h") ? DateFormatter.formatNowWithPattern(timezoneOffset, "hh:mm a") : time);

        view.setTextViewText(R.id.tv_day_widget, dayLabel);
        view.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());


        if (entity != null) {
            int entityTimezoneOffset = 0;
            try {
                // getOffset is hours given as text, so "5.5" becomes 5.5 × 3,600,000 = 19,800,000
                // ms. A parse failure is logged and leaves 0.
                entityTimezoneOffset = (int) (Float.parseFloat(entity.getOffset()) * 60 * 60 * 1000);
            } catch (Exception e) {
                DebugLog.loge(e);
            }
            // Any difference is settled in favour of the device offset, so the hour keys below are
            // always computed in the device's zone.
            if (entityTimezoneOffset != timezoneOffset) {
                entityTimezoneOffset = timezoneOffset;
            }

            dateNow = DateFormatter.formatNowWithPattern(entityTimezoneOffset, "HH:mm");
            hourNow = timeFormat.equals("12h") ? DateFormatter.formatNowWithPattern(entityTimezoneOffset, "hh:mm a") : dateNow;
            // yyMMddHH keys compare at hour granularity. A current time of 14:35 and a forecast
            // stamp of 14:00 on the same day give the same key.
            currentHourKey = DateFormatter.formatNowWithPattern(entityTimezoneOffset, "yyMMddHH");
            // getTime is in seconds, hence the multiplication by 1000 to get milliseconds before
            // formatting.
            String keyFromForecast = DateFormatter.formatWithPattern(entity.getCurrently().getTime() * 1000L, entityTimezoneOffset, "yyMMddHH");


            // A null key from the formatter counts as a mismatch and falls through to the hourly
            // search.
            if (keyFromForecast != null && currentHourKey.equals(keyFromForecast)) {
                view.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                view.setTextViewText(R.id.tv_summary_widget, WeatherFormatter.translateSummary(entity.getCurrently().getSummary(), context));
                view.setImageViewResource(R.id.iv_weather_status_widget, WeatherFormatter.getWeatherIcon(entity.getCurrently().getIcon()));
                // toCelsius converts the stored temperature only when the unit is "C". Any other
                // unit shows it unchanged with an F label.
                if (temperatureUnit.equals("C")) {
                    view.setTextViewText(R.id.tv_temperature_widget, Math.round(WeatherFormatter.toCelsius(entity.getCurrently().getTemperature())) + "");
                    view.setTextViewText(R.id.tv_temperature_type, "O" + " C");
                } else {
                    view.setTextViewText(R.id.tv_temperature_widget, Math.round(entity.getCurrently().getTemperature()) + "");
                    view.setTextViewText(R.id.tv_temperature_type, "O" + " F");
                }

                view.setImageViewBitmap(R.id.iv_background_widget, null);
            } else {
                // The current conditions are not for this hour, so look for the matching hourly entry
                DataHour dataHour = null;
                ArrayList<DataHour> dataHours = new ArrayList<>();
                dataHours = entity.getHourly().getData();
                boolean foundDataHour = false;
                // The loop stops at the first entry whose hour key matches and skips null entries.
                // If nothing matches, dataHour ends up holding the last element, but foundDataHour
                // stays false, so nothing is drawn from it and the weather views are left unset.
                for (int i = 0; i < dataHours.size(); i++) {
                    dataHour = dataHours.get(i);
                    if (dataHour != null) {
                        String hourKey = DateFormatter.formatWithPattern(dataHour.getTime() * 1000L, entityTimezoneOffset, "yyMMddHH");
                        if (currentHourKey.equals(hourKey)) {
                            foundDataHour = true;
                            break;
                        }
                    }
                }
                if (foundDataHour) {
                    view.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                    view.setTextViewText(R.id.tv_summary_widget, WeatherFormatter.translateSummary(dataHour.getSummary(), context));
                    view.setImageViewResource(R.id.iv_weather_status_widget, WeatherFormatter.getWeatherIcon(dataHour.getIcon()));
                    if (temperatureUnit.equals("C")) {
                        view.setTextViewText(R.id.tv_temperature_widget, Math.round(WeatherFormatter.toCelsius((Math.round(dataHour.getTemperature())))) + "");
                        view.setTextViewText(R.id.tv_temperature_type, "O" + " C");
                    } else {
                        view.setTextViewText(R.id.tv_temperature_widget, Math.round(dataHour.getTemperature()) + "");
                        view.setTextViewText(R.id.tv_temperature_type, "O" + " F");
                    }

                    view.setImageViewBitmap(R.id.iv_background_widget, null);
                    // Staleness is checked only on this hourly-fallback path. Data whose current
                    // conditions match the hour is not refreshed from here.
                    long diff = System.currentTimeMillis() - entity.getUpdatedTime();
                    // Refresh when the data is at least 30 minutes old
                    if (diff >= 1800000L) {
                        sendRefreshIntent(context, address, null);
                    }
                }
            }

        } else {
            // fetchedKeys stops an update with no data from resending a refresh for a key already
            // fetched. fetchRequested later switches on the spinning refresh icon.
            if (!WidgetPrefs.fetchedKeys.contains(key)) {
                fetchRequested = true;
                sendRefreshIntent(context, address, null);
            }
            view.setTextViewText(R.id.tv_address_widget, "--");
            view.setTextViewText(R.id.tv_summary_widget, "--");
            view.setImageViewResource(R.id.iv_weather_status_widget, WeatherFormatter.getWeatherIcon(""));
            view.setImageViewResource(R.id.iv_default_background_widget, BackgroundResolver.resolveBackground(""));
            view.setTextViewText(R.id.tv_temperature_widget, "");
            view.setTextViewText(R.id.tv_temperature_type, "");
        }

        // createActionIntent receives these exact action strings together with the widget id, so
        // any receiver of these actions must compare against the same strings.
        PendingIntent nextIntent = createActionIntent(context, appWidgetId, "com.mivaro.weather.liveWIDGET_NEXT");
        PendingIntent previousIntent = createActionIntent(context, appWidgetId, "com.mivaro.weather.liveWIDGET_PREVIOUS");
        PendingIntent refreshIntent = createActionIntent(context, appWidgetId, "com.mivaro.weather.liveWIDGET_REFRESH");

        view.setOnClickPendingIntent(R.id.iv_next_widget, nextIntent);
        view.setOnClickPendingIntent(R.id.iv_previous_widget, previousIntent);
        view.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshIntent);

        DebugLog.loge("isWidgetRefreshing: " + WidgetPrefs.isRefreshing(appWidgetId));
        // The animated icon replaces the static one while WidgetPrefs reports a refresh for this
        // widget. The fetchRequested check after it overrides this choice, so a request made
        // during this render always shows the animation.
        if (WidgetPrefs.isRefreshing(appWidgetId)) {
            {
                view.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                view.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }
        } else {
            view.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            view.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        if (fetchRequested) {
            view.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            view.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }


        Intent appIntent = new Intent(context, SettingActivity.class);
        // Using the widget id as the action makes each widget's intent distinct under
        // Intent.filterEquals. Without it, request code 0 with FLAG_UPDATE_CURRENT would make all
        // widgets share one PendingIntent.
        appIntent.setAction(String.valueOf(appWidgetId));
        appIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        // Starting an activity from a widget requires NEW_TASK. Adding CLEAR_TASK clears the
        // existing task first, which the placeholder's intent does not do.
        appIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingAppIntent = PendingIntent.getActivity(context, 0, appIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.ll_widget, pendingAppIntent);
        appWidgetManager.updateAppWidget(appWidgetId, view);
    }


    /**
     * Uses the fixed 3x2 layout with dashes, a cloudy icon and the device time and date. Its tap
     * opens settings with the widget id passed as an extra instead of an address.
     */
    public RemoteViews buildPlaceholderViews(Context context, int appWidgetId) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.view_widget_trans_3x2);
        rv.setTextViewText(R.id.tv_address_name, context.getString(R.string.lbl_location_not_found));
        rv.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
        rv.setTextViewText(R.id.tv_summary, "--");
        rv.setTextViewText(R.id.tv_temp, "--");
        rv.setTextViewText(R.id.tv_temp_max, "--");
        rv.setTextViewText(R.id.tv_temp_min, "--");
        rv.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);

        // In 12-hour mode the am/pm marker goes into its own view. In 24-hour mode that view is
        // emptied.
        if (timeFormat.equals("12h")) {
            rv.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            rv.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));

        } else {
            rv.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            rv.setTextViewText(R.id.tv_time_type, "");
        }

        Intent appIntent = new Intent(context, SettingActivity.class);
        appIntent.setAction(String.valueOf(appWidgetId));
        appIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        appIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingAppIntent = PendingIntent.getActivity(context, 0, appIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.rl_widget, pendingAppIntent);

        return rv;
    }

    public int getLayoutId(Context context) {
        return R.layout.view_widget_trans_3x2;
    }

    @Override
    public Class getWidgetClass() {
        return WidgetProviderTrans.class;
    }

    @Override
    public int getRowCount() {
        return 1;
    }
}
