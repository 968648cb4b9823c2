/*
 * Renders a one-row home-screen weather widget for one saved address at a time. updateWidget reads
 * the widget's stored address position and loads that address through the lazily created
 * navigator. With no address it pushes a placeholder layout. Otherwise it starts a background task
 * that fetches weather for a lat/lng key and then fills clock, date, temperatures, icons and
 * button intents into RemoteViews on the main thread. The inherited fields timeFormat,
 * temperatureUnit and addressCount, plus WidgetPrefs state, decide what is shown and whether a
 * refresh is requested.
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

public class WidgetProvider_5x1 extends WeatherWidgetProvider {

    /**
     * Holds only the most recently started fetch, whatever widget id it belongs to, so only that
     * task can be cancelled by a later update.
     */
    private WeatherUpdateTask updateTask = null;
    /**
     * The row-height checks run in order high, mid, low and the first match wins; if none match,
     * the plain 5x1 layout is used.
     */
    public int getLayoutId(Context context) {
        if ((isRowHeightHigh(context))) {
            return R.layout.view_widget_5x1_note8;
        } else if (isRowHeightMid(context)) {
            return R.layout.view_widget_5x1_s8;
        } else if (isRowHeightLow(context)) {
            return R.layout.view_widget_5x1_hl;
        }
        return R.layout.view_widget_5x1;
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // The navigator must exist before the task runs, because doInBackground also reads it to
        // fetch weather.
        if (navigator == null) {
            navigator = new WidgetAddressNavigator();
        }

        // The position is stored per widget id, so two widgets can show different addresses.
        int currentIndex = WidgetPrefs.getWidgetAddressPosition(context, appWidgetId);
        Address address = navigator.loadAddress(context, currentIndex, appWidgetId);

        // These views are created on the calling thread but filled only later in onPostExecute; in
        // the no-address branch they are discarded.
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(context));

        if (address == null) {
            appWidgetManager.updateAppWidget(appWidgetId, buildPlaceholderViews(context, appWidgetId));
        } else {

            // The key built from latitude and longitude is used both to fetch weather and to check
            // WidgetPrefs.fetchedKeys when no data comes back.
            final String location = WeatherFormatter.buildLocationKey(
                    address.getGeometry().getLocation().getLat(),
                    address.getGeometry().getLocation().getLng()
            );

            // Only the last fetch is tracked per provider instance; a new update of the same widget
            // cancels the earlier one so its onPostExecute cannot overwrite newer views.
            if (updateTask != null && updateTask.widgetId == appWidgetId) updateTask.cancel(true);
            updateTask = new WeatherUpdateTask(context, appWidgetManager, appWidgetId, views, address, location);
            // The string argument is ignored by doInBackground.
            updateTask.execute("");

        }
    }

    /**
     * Carries everything bindWeatherViews needs, so the result can be bound after the fetch
     * without reading provider state again.
     */
    private class WeatherUpdateTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private AppWidgetManager appWidgetManager;
        private int widgetId;
        private RemoteViews views;
        private Address address;
        private String location;

        public WeatherUpdateTask(Context context, AppWidgetManager manager, int id, RemoteViews views, Address address, String location) {
            this.context = context;
            this.appWidgetManager = manager;
            this.widgetId = id;
            this.views = views;
            this.address = address;
            this.location = location;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            // Runs off the main thread and may return null, which bindWeatherViews treats as
            // having no data yet.
            return navigator.getWeatherData(context, location);
        }

        @Override
        protected void onPostExecute(WeatherEntity weather) {
            // AsyncTask skips onPostExecute for a cancelled task, so a superseded fetch never
            // binds its views.
            bindWeatherViews(context, appWidgetManager, widgetId, views, address, location, weather);
        }
    }

    /**
     * First fills defaults from the device clock and zone, then overwrites them when weather is
     * present, and finally wires buttons and pushes the views; later setters on the same view id
     * replace earlier ones.
     */
    private void bindWeatherViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views, Address address, String location, WeatherEntity weather) {

        views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        views.setTextViewText(R.id.tv_widget_hour_type, "");
        // In 12-hour mode the digits and the AM/PM marker from pattern "a" go into separate views;
        // in 24-hour mode the marker view is left empty.
        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            views.setTextViewText(R.id.tv_widget_hour_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        }

        views.setTextViewText(R.id.tv_widget_date, buildDateHeader(context, TimeZone.getDefault().getID()));
        views.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());

        // An empty icon name is passed to get the default background before any forecast is known.
        views.setImageViewResource(R.id.iv_default_background_widget, BackgroundResolver.resolveBackground(""));

        // Becomes true only when there is no data and a refresh was just requested, which forces
        // the spinner on below.
        boolean isLoading = false;
        if (weather != null) {

            // The device zone is used for the current address, the forecast's zone otherwise;
            // the parsed offset is kept if resolving the zone fails.
            int offset = 0;
            try {
                // The offset string is in hours, so "5.5" gives 5.5 × 3,600,000 = 19,800,000 ms.
                offset = (int) (Float.parseFloat(weather.getOffset()) * 60 * 60 * 1000);
                if (address.isCurrentAddress) {
                    int deviceOffset = TimeZone.getDefault().getRawOffset();
                    // In summer time the zone's DST savings are added; a raw offset of 3,600,000
                    // ms with 3,600,000 ms of savings gives 7,200,000 ms.
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                        deviceOffset = deviceOffset + TimeZone.getDefault().getDSTSavings();
                    }
                    offset = deviceOffset;
                } else {
                    // TimeZone.getTimeZone returns GMT for an unknown id instead of throwing, so
                    // an unrecognised zone yields a zero offset.
                    TimeZone tz = TimeZone.getTimeZone(weather.getTimezone());
                    int zoneOffset = tz.getRawOffset();
                    if (tz.inDaylightTime(Calendar.getInstance().getTime())) {
                        zoneOffset = zoneOffset + tz.getDSTSavings();
                    }
                    offset = zoneOffset;
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }

            // Replaces the device-zone date written earlier with one in the forecast's zone.
            views.setTextViewText(R.id.tv_widget_date, buildDateHeader(context, weather.getTimezone()));

            // The shown time is the current instant shifted by the computed offset, so it follows
            // the address's local time and not the device's.
            views.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatNowWithPattern(offset, "HH:mm"));
            views.setTextViewText(R.id.tv_widget_hour_type, "");
            if (timeFormat.equals("12h")) {
                views.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatNowWithPattern(offset, "hh:mm"));
                views.setTextViewText(R.id.tv_widget_hour_type, DateFormatter.formatNowWithPattern(offset, "a"));
            }
            views.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());

            views.setTextViewText(R.id.tv_widget_summary, WeatherFormatter.translateSummary(weather.getCurrently().getSummary(), context));
            views.setImageViewResource(R.id.iv_widget_summary, getWeatherIcon(weather.getCurrently().getSummary(), weather.getCurrently().getIcon()));
            views.setImageViewResource(R.id.iv_default_background_widget, BackgroundResolver.resolveBackground(weather.getCurrently().getIcon()));

            // Values are converted with toCelsius only for "C" and shown as stored otherwise.
            // Math.round gives the nearest whole number, so 21.5 shows 22 and -0.5 shows 0.
            if (temperatureUnit.equals("C")) {
                views.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(WeatherFormatter.toCelsius(weather.getCurrently().getTemperature()))));
                views.setTextViewText(R.id.tv_widget_temp_unit, "C");
                // Index 0 of the daily data supplies today's max and min, so the list must hold at
                // least one entry or get(0) throws.
                views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherFormatter.toCelsius(weather.getDaily().getData().get(0).getTemperatureMax()))));
                views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherFormatter.toCelsius(weather.getDaily().getData().get(0).getTemperatureMin()))));
            } else {
                views.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(weather.getCurrently().getTemperature())));
                views.setTextViewText(R.id.tv_widget_temp_unit, "F");
                views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weather.getDaily().getData().get(0).getTemperatureMax()))));
                views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weather.getDaily().getData().get(0).getTemperatureMin()))));
            }

            // Clears any bitmap on the upper background view, leaving the resource background set
            // above.
            views.setImageViewBitmap(R.id.iv_background_widget, null);
            StringBuilder chanceOfRain = new StringBuilder();
            if (!WeatherFormatter.isPrecipTypeEmpty(context, weather.getCurrently().getPrecipType())) {
                chanceOfRain.append("(");
                chanceOfRain.append(WeatherFormatter.getPrecipTypeLabel(context, weather.getCurrently().getPrecipType()));
                chanceOfRain.append(")");
            }
            try {
                chanceOfRain.append(" ");
                chanceOfRain.append((int) (Float.parseFloat(weather.getCurrently().getPrecipProbability() == null ? "0" : weather.getCurrently().getPrecipProbability()) * 100));
            } catch (NumberFormatException e) {
                chanceOfRain.append(" ");
                chanceOfRain.append(0);
            }

            chanceOfRain.append("%");

            // Data 30 minutes old (1,800,000 ms) or older triggers a refresh, but only while the
            // network is connected; the stale values are still shown.
            long timeFetch = System.currentTimeMillis() - weather.getUpdatedTime();

            if (timeFetch >= 1000 * 60 * 30) {
                if (UtilsLib.isNetworkConnect(context)) {
                    sendRefreshIntent(context, address, null);
                }
            }

        } else {
            // A refresh is requested only for a location not yet in fetchedKeys and only while
            // online; otherwise dashes are shown without a spinner.
            if (WidgetPrefs.fetchedKeys.contains(location) || !UtilsLib.isNetworkConnect(context)) {
                isLoading = false;
            } else {
                isLoading = true;
                sendRefreshIntent(context, address, null);
            }

            // Dashes replace the address name written earlier, so an address with no data shows no
            // name.
            views.setTextViewText(R.id.tv_widget_address_name, "--");
            views.setTextViewText(R.id.tv_widget_summary, "--");
            views.setTextViewText(R.id.tv_temp_max, "--");
            views.setTextViewText(R.id.tv_temp_min, "--");
            views.setImageViewResource(R.id.iv_widget_summary, WeatherFormatter.getWeatherIcon(""));
            views.setImageViewResource(R.id.iv_default_background_widget, BackgroundResolver.resolveBackground(""));
            views.setTextViewText(R.id.tv_widget_temperature, "--");
            views.setTextViewText(R.id.tv_widget_temp_unit, "");
        }

        // Each button gets an action intent bound to this widget id, so taps are routed back to
        // the right widget.
        PendingIntent pendingNextIntent = createActionIntent(context, appWidgetId, "com.mivaro.weather.liveWIDGET_NEXT");
        PendingIntent pendingPreviousIntent = createActionIntent(context, appWidgetId, "com.mivaro.weather.liveWIDGET_PREVIOUS");
        PendingIntent pendingRefreshIntent = createActionIntent(context, appWidgetId, "com.mivaro.weather.liveWIDGET_REFRESH");

        views.setOnClickPendingIntent(R.id.iv_next_widget, pendingNextIntent);
        views.setOnClickPendingIntent(R.id.iv_previous_widget, pendingPreviousIntent);
        views.setOnClickPendingIntent(R.id.iv_refresh_widget, pendingRefreshIntent);
        // The spinning view gets its own separate intent, so a tap on it during a refresh does not
        // fire the refresh action.
        views.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, createActionIntent(context, 11, "fake"));

        // Previous and next arrows appear only when there is more than one address to cycle
        // through.
        if (addressCount <= 1) {
            views.setViewVisibility(R.id.iv_next_widget, View.GONE);
            views.setViewVisibility(R.id.iv_previous_widget, View.GONE);
        } else {
            views.setViewVisibility(R.id.iv_next_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_previous_widget, View.VISIBLE);
        }

        if (WidgetPrefs.isRefreshing(appWidgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        // Checked after isRefreshing so that a refresh requested in this pass shows the spinner
        // even when that flag is not yet set.
        if (isLoading) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        Intent intent = new Intent(context, SettingActivity.class);
        // Every activity PendingIntent here uses request code 0; a per-widget action keeps them
        // distinct, since without it FLAG_UPDATE_CURRENT would let one widget overwrite another's
        // extras.
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        views.setOnClickPendingIntent(R.id.rl_widget, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        // Nothing reaches the home screen until this single push, so every setter above must run
        // first.
        appWidgetManager.updateAppWidget(appWidgetId, views);

    }

    /**
     * Builds a bare layout with dashes for a widget with no address. It uses the 4x1 layout and
     * puts the AM/PM marker into the hour text itself. Its tap opens settings with the widget id
     * as an extra instead of an address name.
     */
    public RemoteViews buildPlaceholderViews(Context context, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_4x1);

        views.setTextViewText(R.id.tv_widget_date, UtilsLib.getDateTime(
                System.currentTimeMillis(), "EEE, " + WeatherFormatter.getDateFormatPattern(context)));
        views.setTextViewText(R.id.tv_widget_hour_type, "");
        views.setTextViewText(R.id.tv_widget_temp_unit, "");
        views.setTextViewText(R.id.tv_widget_address_name, "--");
        views.setTextViewText(R.id.tv_widget_temperature, "--");
        views.setTextViewText(R.id.tv_widget_summary, "--");
        views.setImageViewResource(R.id.iv_widget_summary, R.drawable.ic_cloudy_max);
        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_widget_hour,
                    UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            views.setTextViewText(R.id.tv_widget_hour,
                    UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }

        Intent intent = new Intent(context, SettingActivity.class);
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        views.setOnClickPendingIntent(R.id.rl_widget, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        return views;
    }

    @Override
    public Class getWidgetClass() {
        return WidgetProvider_5x1.class;
    }

    @Override
    public int getRowCount() {
        // The widget spans a single row.
        return 1;
    }
}
