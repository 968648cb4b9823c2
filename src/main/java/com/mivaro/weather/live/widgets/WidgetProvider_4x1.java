/*
 * Renders the 4x1 weather widget, choosing one of four layouts by the launcher row height.
 * updateWidget resolves the widget's saved address and either pushes a placeholder immediately or
 * starts a WeatherLoadTask that fetches weather for the location key in the background. When the
 * task completes, renderWidget fills in the time, date, address, current conditions and
 * temperature, hides the navigation arrows when there is at most one address, wires the tap
 * actions and pushes the views. The time is first drawn from the device clock and, when data
 * exists, redrawn in the location's own zone. The loadTask field is shared across every widget id
 * this provider instance updates.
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

public class WidgetProvider_4x1 extends WeatherWidgetProvider {

    /**
     * Only the latest load is tracked. A newer update for the same widget id cancels it, while an
     * update for a different id just replaces the reference.
     */
    private WeatherLoadTask loadTask = null;

    public int getLayoutId(Context context) {
        // The checks run from high to low, so the first row-height test that matches wins and the
        // plain 4x1 layout is the fallback.
        return isRowHeightHigh(context) ? R.layout.view_widget_4x1_note8 :
                isRowHeightMid(context) ? R.layout.view_widget_4x1_s8 :
                        isRowHeightLow(context) ? R.layout.view_widget_4x1_hl
                                : R.layout.view_widget_4x1;
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        if (navigator == null) {
            navigator = new WidgetAddressNavigator();
        }
        int addressOrderNumber = WidgetPrefs.getWidgetAddressPosition(context, appWidgetId);
        Address address = navigator.loadAddress(context, addressOrderNumber, appWidgetId);
        RemoteViews view = new RemoteViews(context.getPackageName(), getLayoutId(context));

        if (address == null) {
            appWidgetManager.updateAppWidget(appWidgetId, buildPlaceholderViews(context, appWidgetId));
        } else {
            String key = WeatherFormatter.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
            // Cancelling stops the earlier task's onPostExecute from running, so an older fetch
            // cannot overwrite this update's views.
            if (loadTask != null && loadTask.appWidgetId == appWidgetId) {
                loadTask.cancel(true);
            }

            loadTask = new WeatherLoadTask(context, appWidgetManager, appWidgetId, view, address, key);
            loadTask.execute("");

        }

    }

    /**
     * Holds the arguments of one update so the render after the fetch uses them rather than later
     * provider state.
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
            // A null result sends renderWidget to its branch that fills the views with dashes.
            return navigator.getWeatherData(context, key);
        }

        @Override
        protected void onPostExecute(WeatherEntity entity) {
            renderWidget(context, appWidgetManager, appWidgetId, view, address, key, entity);
        }
    }

    private void renderWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews view, Address address, String key, WeatherEntity entity) {
        boolean newDataWasRequested = false;

        // The device-clock values are written first so the header is filled even when entity is
        // null. The data branch overwrites them with the location's time.
        view.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        view.setTextViewText(R.id.tv_widget_hour_type, "");

        if (timeFormat.equals("12h")) {
            view.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            view.setTextViewText(R.id.tv_widget_hour_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        }

        view.setTextViewText(R.id.tv_widget_date, buildDateHeader(context, TimeZone.getDefault().getID()));
        view.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());

        view.setImageViewResource(R.id.iv_default_background_widget, BackgroundResolver.resolveBackground(""));


        if (entity != null) {
            int offset = 0;
            try {
                // The offset is hours given as text converted to ms, so "-3" gives -10,800,000.
                // For the user's current address the device zone replaces it; for any other
                // address the entity's named zone does, daylight saving included. Because t
                // replaces offset whenever they differ, the parsed value survives only when it
                // already equals t. A parse failure skips all of this and leaves 0.
                offset = (int) (Float.parseFloat(entity.getOffset()) * 60 * 60 * 1000);
                if (address.isCurrentAddress) {
                    int t = TimeZone.getDefault().getRawOffset();
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                        t += TimeZone.getDefault().getDSTSavings();
                    }
                    if (offset != t) {
                        offset = t;
                    }
                } else {
                    TimeZone tz = TimeZone.getTimeZone(entity.getTimezone());
                    int t = tz.getRawOffset();
                    if (tz.inDaylightTime(Calendar.getInstance().getTime())) {
                        t += tz.getDSTSavings();
                    }
                    if (offset != t) {
                        offset = t;
                    }
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }


            // The date header is rebuilt in the entity's timezone, so a saved address in another
            // zone can show a different day from the device.
            view.setTextViewText(R.id.tv_widget_date, buildDateHeader(context, entity.getTimezone()));
            view.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatNowWithPattern(offset, "HH:mm"));
            view.setTextViewText(R.id.tv_widget_hour_type, "");

            // 12-hour mode splits the time and the am/pm marker into two views, matching the
            // device-clock block above.
            if (timeFormat.equals("12h")) {
                view.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatNowWithPattern(offset, "hh:mm"));
                view.setTextViewText(R.id.tv_widget_hour_type, DateFormatter.formatNowWithPattern(offset, "a"));
            }

            view.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
            view.setTextViewText(R.id.tv_widget_summary, WeatherFormatter.translateSummary(entity.getCurrently().getSummary(), context));
            view.setImageViewResource(R.id.iv_widget_summary, getWeatherIcon(entity.getCurrently().getSummary(), entity.getCurrently().getIcon()));
            view.setImageViewResource(R.id.iv_default_background_widget, BackgroundResolver.resolveBackground(entity.getCurrently().getIcon()));
            if (temperatureUnit.equals("C")) {
                view.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(WeatherFormatter.toCelsius(entity.getCurrently().getTemperature()))));
                view.setTextViewText(R.id.tv_widget_temp_unit, "C");
            } else {
                view.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(entity.getCurrently().getTemperature())));
                view.setTextViewText(R.id.tv_widget_temp_unit, "F");
            }

            view.setImageViewBitmap(R.id.iv_background_widget, null);

            StringBuilder precipSb = new StringBuilder();
            if (!WeatherFormatter.isPrecipTypeEmpty(context, entity.getCurrently().getPrecipType())) {
                precipSb.append("(").append(WeatherFormatter.getPrecipTypeLabel(context, entity.getCurrently().getPrecipType())).append(")");
            }
            try {
                precipSb.append(" ").append((int) (Float.parseFloat(entity.getCurrently().getPrecipProbability() == null ? "0" : entity.getCurrently().getPrecipProbability()) * 100));
            } catch (NumberFormatException e) {
                precipSb.append(" 0");
            }
            precipSb.append("%");



            // This check runs on every render that has data, so stale data triggers a refresh
            // request on each widget update until getUpdatedTime advances.
            long updatedDiff = System.currentTimeMillis() - entity.getUpdatedTime();
            // Refresh when the data is at least 30 minutes old and a network is available
            if (updatedDiff >= 1800000L && UtilsLib.isNetworkConnect(context)) {
                sendRefreshIntent(context, address, null);
            }
        } else {
            // When offline, no request is made and the spinner stays off, so only the dashes
            // appear.
            if (!WidgetPrefs.fetchedKeys.contains(key) && UtilsLib.isNetworkConnect(context)) {
                newDataWasRequested = true;
                sendRefreshIntent(context, address, null);
            }
            view.setTextViewText(R.id.tv_widget_address_name, "--");
            view.setTextViewText(R.id.tv_widget_summary, "--");
            view.setImageViewResource(R.id.iv_widget_summary, WeatherFormatter.getWeatherIcon(""));
            view.setImageViewResource(R.id.iv_default_background_widget, BackgroundResolver.resolveBackground(""));
            view.setTextViewText(R.id.tv_widget_temperature, "--");
            view.setTextViewText(R.id.tv_widget_temp_unit, "");
        }

        // These exact action strings are passed to createActionIntent with this widget's id; any
        // receiver must compare against the same strings.
        PendingIntent nextIntent = createActionIntent(context, appWidgetId, "com.mivaro.weather.liveWIDGET_NEXT");
        PendingIntent previousIntent = createActionIntent(context, appWidgetId, "com.mivaro.weather.liveWIDGET_PREVIOUS");
        PendingIntent refreshIntent = createActionIntent(context, appWidgetId, "com.mivaro.weather.liveWIDGET_REFRESH");

        view.setOnClickPendingIntent(R.id.iv_next_widget, nextIntent);
        view.setOnClickPendingIntent(R.id.iv_previous_widget, previousIntent);
        view.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshIntent);

        //fake pending intent
        PendingIntent fi = createActionIntent(context, 11, "fake");
        view.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, fi);

        // addressCount comes from the base provider. With zero or one address there is nothing to
        // switch to, so both arrows are hidden.
        if (addressCount <= 1) {
            view.setViewVisibility(R.id.iv_next_widget, View.GONE);
            view.setViewVisibility(R.id.iv_previous_widget, View.GONE);
        } else {
            view.setViewVisibility(R.id.iv_next_widget, View.VISIBLE);
            view.setViewVisibility(R.id.iv_previous_widget, View.VISIBLE);
        }


        if (WidgetPrefs.isRefreshing(appWidgetId)) {
            {
                view.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                view.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }
        } else {
            view.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            view.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        // This overrides the WidgetPrefs-based choice above, so a fetch requested during this
        // render shows the spinner immediately.
        if (newDataWasRequested) {
            view.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            view.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }


        Intent appIntent = new Intent(context, SettingActivity.class);
        // The widget id as the action keeps each widget's PendingIntent distinct under
        // Intent.filterEquals despite the shared request code 0.
        appIntent.setAction(String.valueOf(appWidgetId));
        appIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        appIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingAppIntent = PendingIntent.getActivity(context, 0, appIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.rl_widget, pendingAppIntent);

        appWidgetManager.updateAppWidget(appWidgetId, view);
    }


    /**
     * Always uses the base 4x1 layout whatever the row height. In 12-hour mode the am/pm marker is
     * written inside the hour view, while the separate marker view stays empty.
     */
    public RemoteViews buildPlaceholderViews(Context context, int appWidgetId) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.view_widget_4x1);
        rv.setTextViewText(R.id.tv_widget_date, UtilsLib.getDateTime(System.currentTimeMillis(), "EEE, " + WeatherFormatter.getDateFormatPattern(context)));
        rv.setTextViewText(R.id.tv_widget_hour_type, "");

        rv.setTextViewText(R.id.tv_widget_temp_unit, "");
        rv.setTextViewText(R.id.tv_widget_address_name, "--");
        rv.setTextViewText(R.id.tv_widget_temperature, "--");
        rv.setTextViewText(R.id.tv_widget_summary, "--");
        rv.setImageViewResource(R.id.iv_widget_summary, R.drawable.ic_cloudy_max);
        if (timeFormat.equals("12h")) {
            rv.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            rv.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }

        Intent appIntent = new Intent(context, SettingActivity.class);
        appIntent.setAction(String.valueOf(appWidgetId));
        appIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        appIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingAppIntent = PendingIntent.getActivity(context, 0, appIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.rl_widget, pendingAppIntent);
        return rv;
    }

    @Override
    public Class getWidgetClass() {
        return WidgetProvider_4x1.class;
    }

    @Override
    public int getRowCount() {
        return 1;
    }
}
