/*
 * Keeps track of which saved address each widget shows, and moves a widget forward or back through
 * the address list with wrap-around. Every method reads the list again from ApplicationModules and
 * the widget's stored position from WidgetPrefs. It then writes the chosen address's location key
 * and index back through WidgetPrefs.saveWidgetAddress. After a move, sendWidgetUpdate broadcasts
 * an update to every instance of the given provider class so they rebind to the new address.
 * getWeatherData is the lookup the provider's background task runs for a location key.
 */
package com.mivaro.weather.live.widgets;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.mivaro.weather.live.database.ApplicationModules;
import com.mivaro.weather.live.helpers.WeatherFormatter;
import com.mivaro.weather.live.models.Location.Address;
import com.mivaro.weather.live.models.weather.WeatherEntity;
import com.utility.DebugLog;

import java.util.List;

public class WidgetAddressNavigator {

    /**
     * Returns the address at the stored position and saves that choice again for the widget. It
     * returns null when there are no addresses or when reading the address or its geometry throws.
     */
    public Address loadAddress(Context context, int addressPosition, int widgetId) {
        List<Address> addresses = ApplicationModules.getAddressList(context);
        if (!addresses.isEmpty()) {
            // Out-of-range positions are clamped, not rejected. The -1 that
            // getWidgetAddressPosition returns for a widget with no entry becomes 0. A position of
            // 5 with three addresses becomes 2.
            if (addressPosition < 0) addressPosition = 0;
            if (addressPosition >= addresses.size()) addressPosition = addresses.size() - 1;
            try {
                Address address = addresses.get(addressPosition);
                // The stored address id is the lat/lng location key, the same key the provider
                // later uses to fetch weather.
                WidgetPrefs.saveWidgetAddress(context, widgetId, WeatherFormatter.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng()), addressPosition);
                return address;
            } catch (Exception ignore) {
            }
        } else {
            // With no addresses the widget's entry is reset to an empty key at position 0, so a
            // later lookup starts from the first address.
            WidgetPrefs.saveWidgetAddress(context, widgetId, "", 0);
        }
        return null;
    }

    /**
     * Advances to the next address, wrapping to the first. The provider is notified even when the
     * list is empty, so the widget can redraw its empty state.
     */
    public void moveToNextAddress(Context context, int widgetId, Class cls) {
        List<Address> addresses = ApplicationModules.getAddressList(context);
        int addressPosition = WidgetPrefs.getWidgetAddressPosition(context, widgetId);
        DebugLog.loge("[" + widgetId + "]: " + addressPosition);
        if (!addresses.isEmpty()) {
            // Any position at or past the last index wraps to 0, including a stale index left
            // after addresses were deleted. A missing entry (-1) takes the else branch and becomes
            // 0.
            if (addressPosition >= addresses.size() - 1) {
                Address address = addresses.get(0);
                WidgetPrefs.saveWidgetAddress(context, widgetId, WeatherFormatter.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng()), 0);
            } else {
                addressPosition += 1;
                Address address = addresses.get(addressPosition);
                WidgetPrefs.saveWidgetAddress(context, widgetId, WeatherFormatter.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng()), addressPosition);
            }
        }
        sendWidgetUpdate(context, cls);
        DebugLog.loge("-> [" + widgetId + "]: " + WidgetPrefs.getWidgetAddressPosition(context, widgetId));
    }

    public void moveToPreviousAddress(Context context, int widgetId, Class cls) {
        List<Address> addresses = ApplicationModules.getAddressList(context);
        int addressPosition = WidgetPrefs.getWidgetAddressPosition(context, widgetId);
        DebugLog.loge("[" + widgetId + "]: " + addressPosition);
        if (!addresses.isEmpty()) {
            // Wraps to the last address both from index 0 and from any index beyond the current
            // list. With three addresses and a stored 7, the widget moves to index 2 instead of 6.
            if (addressPosition <= 0 || addressPosition > addresses.size() - 1) {
                Address address = addresses.get(addresses.size() - 1);
                WidgetPrefs.saveWidgetAddress(context, widgetId, WeatherFormatter.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng()), addresses.size() - 1);
            } else {
                addressPosition -= 1;
                Address address = addresses.get(addressPosition);
                WidgetPrefs.saveWidgetAddress(context, widgetId, WeatherFormatter.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng()), addressPosition);
            }
        }
        sendWidgetUpdate(context, cls);
        DebugLog.loge("-> [" + widgetId + "]: " + WidgetPrefs.getWidgetAddressPosition(context, widgetId));
    }

    public void sendWidgetUpdate(Context context, Class cls) {
        Intent updateIntent = new Intent(context, cls);
        updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // The broadcast targets only the instances of this one provider class, and nothing is sent
        // when none are placed.
        int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, cls));
        if (ids != null && ids.length > 0) {
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            context.sendBroadcast(updateIntent);
        }
    }

    /**
     * This lookup runs inside the provider's AsyncTask, off the main thread.
     */
    public WeatherEntity getWeatherData(Context context, String key) {
        return ApplicationModules.getInstants().getWeatherData(context, key);
    }
}
