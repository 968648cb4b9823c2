/*
 * Base class for the app's home-screen weather widgets. It turns launcher size changes into stored
 * heights and a size flag, formats dates, wind speeds and icons for subclasses, and routes button
 * broadcasts to address navigation, refresh and list-paging actions. onUpdate refreshes the shared
 * count and unit fields first, then calls each subclass's updateWidget, so those fields are
 * current while a widget is drawn. Buttons built with createActionIntent come back to onReceive on
 * the same concrete subclass, which reads the action extra and the widget id.
 */
package com.mivaro.weather.live.widgets.base;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.mivaro.weather.live.R;
import com.mivaro.weather.live.helpers.DateFormatter;
import com.mivaro.weather.live.helpers.WeatherFormatter;
import com.mivaro.weather.live.database.ApplicationModules;
import com.mivaro.weather.live.models.Location.Address;
import com.mivaro.weather.live.models.WindSpeed;
import com.mivaro.weather.live.service.WidgetService;
import com.mivaro.weather.live.widgets.WidgetAddressNavigator;
import com.mivaro.weather.live.widgets.WidgetPrefs;
import com.mivaro.weather.live.widgets.hourly.WidgetDailyService;
import com.mivaro.weather.live.widgets.hourly.WidgetHourlyService;
import com.utility.DebugLog;
import com.utility.SharedPreference;

import java.util.List;

public abstract class WeatherWidgetProvider extends AppWidgetProvider {

    /**
     * Stays "C" until refreshUnits runs, which onUpdate does before any widget is drawn.
     */
    protected String temperatureUnit = "C";
    protected String timeFormat = "12h";

    /**
     * Size of the saved address list, read again on each onUpdate.
     */
    protected int addressCount = 0;
    /**
     * Created on the first action broadcast that onReceive handles.
     */
    protected WidgetAddressNavigator navigator;

    public abstract Class getWidgetClass();

    public abstract void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetID);

    /**
     * Selects which height key and thresholds the size methods use; only 1 to 4 are handled, and
     * any other value makes every height check below return false.
     */
    public abstract int getRowCount();

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

        // Width is read only for the log output below.
        int maxWidth = (int) newOptions.get(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        int maxHeight = (int) newOptions.get(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

        // The stored height key has no widget id in it, so all widgets with the same row count
        // share one value and the most recent resize wins. For example, a two-row widget resized
        // to 230 stores 230 and sets the large flag because 230 >= 224.
        if (getRowCount() == 1) {
            SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", maxHeight);

            if (maxHeight >= 100) {
                // The large-resolution flag also takes no widget id, so it reflects the last
                // widget resized, whatever its row count.
                WidgetPrefs.setLargeResolution(context, true);
            } else {
                WidgetPrefs.setLargeResolution(context, false);
            }
        } else if (getRowCount() == 2) {
            SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", maxHeight);

            if (maxHeight >= 224) {
                WidgetPrefs.setLargeResolution(context, true);
            } else {
                WidgetPrefs.setLargeResolution(context, false);
            }
        } else if (getRowCount() == 3) {
            SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", maxHeight);

            if (maxHeight >= 345) {
                WidgetPrefs.setLargeResolution(context, true);
            } else {
                WidgetPrefs.setLargeResolution(context, false);
            }
        } else if (getRowCount() == 4) {

            SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", maxHeight);

            if (maxHeight >= 468) {
                WidgetPrefs.setLargeResolution(context, true);
            } else {
                WidgetPrefs.setLargeResolution(context, false);
            }

        }


        // Redraw the widgets with the new size
        WeatherFormatter.refreshAllWidgets(context);


        DebugLog.loge("---------------");
        DebugLog.loge("appWidgetId: " + appWidgetId);
        DebugLog.loge("maxWidth: " + maxWidth);
        DebugLog.loge("maxHeight: " + maxHeight);
        DebugLog.loge("---------------");

    }


    // True when the stored height reaches the lowest size threshold for this row count
    protected boolean isRowHeightLow(Context context) {

        // Besides the height test, a fixed model-string prefix forces true for one- and two-row
        // widgets only.
        String model = android.os.Build.MODEL;

        if (getRowCount() == 1) {
            // With no stored height the default of 1 fails every threshold, so only the model
            // check can give true.
            return SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", 1) >= 89 || model.startsWith("SM-G950F");
        } else if (getRowCount() == 2) {
            return SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", 1) >= 198 || model.startsWith("SM-G950F");
        } else if (getRowCount() == 3) {
            return SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", 1) >= 308;
        } else if (getRowCount() == 4) {
            return SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", 1) >= 417;
        }
        return false;

    }

    /**
     * Uses the same thresholds that onAppWidgetOptionsChanged uses to set the large-resolution
     * flag, so this matches that flag for the last resize of this row count. A stored two-row
     * height of 230 gives true here and false in isRowHeightHigh, which needs 270.
     */
    protected boolean isRowHeightMid(Context context) {

        if (getRowCount() == 1) {
            return SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", 1) >= 100;
        } else if (getRowCount() == 2) {
            return SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", 1) >= 224;
        } else if (getRowCount() == 3) {
            return SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", 1) >= 345;
        } else if (getRowCount() == 4) {
            return SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", 1) >= 468;
        }
        return false;

    }


    /**
     * Highest of the three size tiers; each threshold is above the matching mid threshold, so a
     * true here implies true from isRowHeightMid.
     */
    protected boolean isRowHeightHigh(Context context) {

        if (getRowCount() == 1) {
            return SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", 1) >= 125;
        } else if (getRowCount() == 2) {
            return SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", 1) >= 270;
        } else if (getRowCount() == 3) {
            return SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", 1) >= 415;
        } else if (getRowCount() == 4) {
            return SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", 1) >= 560;
        }
        return false;
    }

    protected String buildDateHeader(Context context, String dateFormatPattern) {


        StringBuilder stringBuilder = new StringBuilder();
        // The short weekday is formatted on its own so it can be compared with the start of the
        // patterned header.
        String dayOfWeek = WeatherFormatter.formatTime(System.currentTimeMillis(), "EEE");
        String header = DateFormatter.formatDateInTimeZone(context, System.currentTimeMillis(), dateFormatPattern);

        // The weekday and a comma are added only when the pattern output does not already begin
        // with that weekday, so it never appears twice.
        if (!header.startsWith(dayOfWeek)) {
            stringBuilder.append(dayOfWeek).append(", ");
        }

        stringBuilder.append(header);

        return stringBuilder.toString().trim();

    }

    protected String formatWindSpeed(Context context, double windSpeed) {

        StringBuilder result = new StringBuilder();

        // The stored unit is read again in each branch, with km/h as the default when none is
        // saved.
        if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
            // Math.round returns a whole number, so 12.5 is shown as 13.
            result.append(String.valueOf(Math.round(WeatherFormatter.toKmh(windSpeed))));
            result.append(" ");
            result.append(context.getString(R.string.distance_km));

        } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
            result.append(String.valueOf(Math.round(WeatherFormatter.toMetersPerSecond(windSpeed))));
            result.append(" ");
            result.append(context.getString(R.string.distance_ms));

        } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())) {
            result.append(String.valueOf(Math.round(WeatherFormatter.toKnots(windSpeed))));
            result.append(" ");
            result.append(context.getString(R.string.distance_knot));

        } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())) {
            result.append(String.valueOf(Math.round(WeatherFormatter.toFeetPerSecond(windSpeed))));
            result.append(" ");
            result.append(context.getString(R.string.distance_fts));

        } else {
            result.append(String.valueOf(Math.round(windSpeed)));
            result.append(" ");
            result.append(context.getString(R.string.distance_mi));
        }

        return result.toString().trim();
    }

    protected int getWeatherIcon(String summary, String iconStr) {

        int weatherIcon = WeatherFormatter.getWeatherIcon(iconStr);

        // The check is case sensitive; a summary containing "Humid" replaces the icon chosen from
        // iconStr.
        if (summary.contains("Humid")) {
            weatherIcon = R.drawable.humidity;
        }

        return weatherIcon;

    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        List<Address> addressList = ApplicationModules.getAddressList(context);
        addressCount = addressList.size();

        // Units are refreshed before the loop so every updateWidget call reads the current
        // settings.
        refreshUnits(context);

        for (int widgetID : appWidgetIds) {

            DebugLog.logd("appWidgetId: " + widgetID);

            // Each widget is updated inside its own try, so one failing widget does not stop the
            // rest from drawing.
            try {
                updateWidget(context, appWidgetManager, widgetID);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }


    @Override
    public void onReceive(Context context, Intent widgetInte) {

        // The superclass call comes first so the standard widget broadcasts still reach onUpdate
        // and the other callbacks; custom actions are then read from the extras.
        super.onReceive(context, widgetInte);

        if (widgetInte != null && widgetInte.getExtras() != null) {
            Bundle params = widgetInte.getExtras();

            String action = "";
            // Stays -1 when the broadcast carries no widget id.
            int appWidgetId = -1;

            if (params.containsKey("com.mivaro.weather.liveWIDGET_ACTION")) {
                action = String.valueOf(params.getString("com.mivaro.weather.liveWIDGET_ACTION", ""));
            }

            if (params.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
                appWidgetId = params.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            }

            if (!action.isEmpty()) {
                DebugLog.loge("[" + appWidgetId + "]: " + action);

                if (navigator == null) {
                    navigator = new WidgetAddressNavigator();
                }

                // The action checks are separate ifs, but the strings differ, so at most one of
                // them matches.
                if (action.equals("com.mivaro.weather.liveWIDGET_NEXT")) {
                    navigator.moveToNextAddress(context, appWidgetId, getWidgetClass());
                }

                if (action.equals("com.mivaro.weather.liveWIDGET_PREVIOUS")) {
                    navigator.moveToPreviousAddress(context, appWidgetId, getWidgetClass());
                }

                if (action.equals("com.mivaro.weather.liveWIDGET_REFRESH")) {

                    // A refresh first removes the widget's address key from fetchedKeys and
                    // records the key against this widget id. It then redraws every widget and
                    // asks WidgetService to refresh that address by id only, with a null address.
                    String key = WidgetPrefs.getWidgetAddressId(context, appWidgetId);

                    if (WidgetPrefs.fetchedKeys.contains(key)) {
                        WidgetPrefs.fetchedKeys.remove(key);
                    }

                    WidgetPrefs.setWidgetKey(appWidgetId, key);

                    WeatherFormatter.refreshAllWidgets(context);

                    sendRefreshIntent(context, null, key);
                }

                if (action.equals("com.mivaro.weather.live.WIDGET_HOURLY_NEXT")) {
                    // The id is stored as a string and only this widget is redrawn; the list
                    // services are expected to read the entry when building the next page.
                    WidgetPrefs.hourlyNextPageWidgetIds.add(String.valueOf(appWidgetId));
                    WeatherFormatter.refreshWidget(context, appWidgetId);
                }

                if (action.equals("com.mivaro.weather.live.WIDGET_DAILY_NEXT")) {
                    WidgetPrefs.dailyNextPageWidgetIds.add(String.valueOf(appWidgetId));
                    WeatherFormatter.refreshWidget(context, appWidgetId);
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    protected void setupListAdapters(Context context, RemoteViews rootView, int appWidgetId) {

        Intent dailyIntent = new Intent(context, WidgetDailyService.class);
        dailyIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Intent equality ignores extras, so the intent's own URI is set as its data to make each
        // widget id's adapter intent distinct; without it, all widgets could share one list
        // factory.
        dailyIntent.setData(Uri.parse(dailyIntent.toUri(Intent.URI_INTENT_SCHEME)));
        rootView.setRemoteAdapter(R.id.widget_daily_list, dailyIntent);
        rootView.setEmptyView(R.id.widget_daily_list, R.layout.view_widget_empty);


        Intent hourlyIntent = new Intent(context, WidgetHourlyService.class);
        hourlyIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        hourlyIntent.setData(Uri.parse(hourlyIntent.toUri(Intent.URI_INTENT_SCHEME)));
        rootView.setRemoteAdapter(R.id.widget_hourly_list, hourlyIntent);
        rootView.setEmptyView(R.id.widget_hourly_list, R.layout.view_widget_empty);
    }

    protected void refreshUnits(Context context) {

        if (WeatherFormatter.is12HourFormat(context)) {
            timeFormat = "12h";
        } else {
            timeFormat = "24h";
        }

        if (WeatherFormatter.isFahrenheit(context)) {
            temperatureUnit = "F";
        } else {
            temperatureUnit = "C";
        }

    }

    protected PendingIntent createActionIntent(Context context, int appWidgetId, String action) {
        // Targets the concrete subclass, so the broadcast returns to its onReceive.
        Intent intent = new Intent(context, getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra("com.mivaro.weather.liveWIDGET_ACTION", action);
        // Every PendingIntent here uses request code 0 with FLAG_UPDATE_CURRENT, so the action
        // string with the widget id appended keeps each widget's buttons separate instead of
        // overwriting one another's extras.
        intent.setAction(action + String.valueOf(appWidgetId));
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    protected void sendRefreshIntent(Context context, Address address, String addressId) {
        try {

            // Both the address and its id are sent; the refresh action in onReceive passes null
            // for the address and relies on the id.
            Intent refreshIntent = new Intent(context, WidgetService.class);
            refreshIntent.putExtra("com.mivaro.weather.liveWIDGET_REFRESH", "com.mivaro.weather.liveWIDGET_REFRESH");
            refreshIntent.putExtra("ADDRESS_ENTITY", address);
            refreshIntent.putExtra("ADDRESS_ENTITY_ID", addressId);

            WidgetService.enqueueWork(context, refreshIntent);

        } catch (Exception e) {
            // Failures are only logged, so callers never see an exception from a refresh request.
            DebugLog.loge(e);
        }
    }

}
