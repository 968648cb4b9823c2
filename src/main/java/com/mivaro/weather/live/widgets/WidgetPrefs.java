/*
 * Holds per-widget state in two places. The first is a JSON object persisted in SharedPreference
 * under one key, mapping each widget id to its address id and list position. The second is a set
 * of static in-memory collections that last only as long as the process. saveWidgetAddress does a
 * read-modify-write of the whole JSON object, and the two getters parse it back, returning a
 * default when the entry is missing or unreadable. The in-memory map from widget id to location
 * key marks which widgets are refreshing: setWidgetKey sets it, clearWidgetKey blanks it and
 * isRefreshing tests it.
 */
package com.mivaro.weather.live.widgets;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;

import com.mivaro.weather.live.receiver.ClockReceiver;
import com.utility.DebugLog;
import com.utility.SharedPreference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class WidgetPrefs {

    private static Map<String, Bitmap> bitmapCache = new HashMap<>();
    /**
     * Maps a widget id to the location key it is refreshing. An empty string means not refreshing,
     * and so does a missing entry.
     */
    private static Map<Integer, String> addressIdsByWidget = new HashMap<>();
    /**
     * Location keys for which a fetch has already been made. The provider checks this list before
     * sending a refresh for a key that has no weather data.
     */
    public static List<String> fetchedKeys = new ArrayList<>();
    public static List<String> hourlyNextPageWidgetIds = new ArrayList<>();
    public static List<String> dailyNextPageWidgetIds = new ArrayList<>();
    /**
     * Only the most recently registered receiver is kept here, and that instance is the one
     * unregisterClockReceiver removes.
     */
    private static ClockReceiver clockReceiver;

    /**
     * A widget counts as refreshing only when it has an entry and that entry is not empty.
     */
    public static boolean isRefreshing(int widgetId) {
        return addressIdsByWidget.containsKey(widgetId) && !addressIdsByWidget.get(widgetId).isEmpty();
    }

    /**
     * Clears every widget found with this key, so all widgets showing the same address stop
     * refreshing.
     */
    public static void clearWidgetKey(String key) {
        // Replacing the value of an existing key is not a structural change, so the map can be
        // written while its key set is iterated.
        for (int widgetId : addressIdsByWidget.keySet()) {
            if (addressIdsByWidget.get(widgetId).equals(key)) {
                addressIdsByWidget.put(widgetId, "");
            }
        }
    }

    /**
     * The stored JSON has the form {"<widgetId>": {"address_id": ..., "address_position": ...}}.
     * This call replaces only this widget's object and keeps the entries of other widgets.
     */
    public static void saveWidgetAddress(Context context, int widgetId, String addressId, int address_position) {
        try {
            String jsonString = SharedPreference.getString(context, "com.mivaro.weather.live.WIDGET_APP_IDS", "");
            // A first save has nothing stored yet, so it starts from an empty JSON object.
            if (jsonString.isEmpty()) jsonString = "{}";
            JSONObject mainObject = new JSONObject(jsonString);
            JSONObject currentObject = new JSONObject();
            currentObject.put("address_id", addressId);
            currentObject.put("address_position", address_position);
            mainObject.put(String.valueOf(widgetId), currentObject);
            // Any JSON error is swallowed, and then the previous stored value stays as it was.
            SharedPreference.setString(context, "com.mivaro.weather.live.WIDGET_APP_IDS", mainObject.toString());
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns "" when the widget has no entry or the JSON cannot be parsed. Unlike the position
     * getter, it logs the exception.
     */
    public static String getWidgetAddressId(Context context, int widgetId) {
        String address_id = "";
        try {
            String jsonString = SharedPreference.getString(context, "com.mivaro.weather.live.WIDGET_APP_IDS", "");
            if (jsonString.isEmpty()) jsonString = "{}";
            JSONObject mainObject = new JSONObject(jsonString);
            JSONObject currentObject = mainObject.getJSONObject(String.valueOf(widgetId));
            address_id = currentObject.getString("address_id");
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return address_id;
    }

    public static int getWidgetAddressPosition(Context context, int widgetId) {
        // -1 is the "no entry" result. WidgetAddressNavigator.loadAddress clamps it to 0, and
        // moveToNextAddress turns it into 0.
        int address_position = -1;
        try {
            String jsonString = SharedPreference.getString(context, "com.mivaro.weather.live.WIDGET_APP_IDS", "");
            if (jsonString.isEmpty()) jsonString = "{}";
            JSONObject mainObject = new JSONObject(jsonString);
            JSONObject currentObject = mainObject.getJSONObject(String.valueOf(widgetId));
            address_position = currentObject.getInt("address_position");
        } catch (Exception ignored) {
        }
        return address_position;
    }

    /**
     * ACTION_TIME_TICK is delivered only to receivers registered at runtime, so it is registered
     * here and not in the manifest.
     */
    public static void registerClockReceiver(Context context) {
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_TIME_TICK);
            intentFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
            clockReceiver = new ClockReceiver();
            context.registerReceiver(clockReceiver, intentFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void unregisterClockReceiver(Context context) {
        try {
            // Only the registered instance can be unregistered
            if (clockReceiver != null) {
                context.unregisterReceiver(clockReceiver);
                clockReceiver = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The key is normally the lat/lng location key, so clearWidgetKey can later match every widget
     * that shows that location.
     */
    public static void setWidgetKey(int widgetId, String address_key) {
        addressIdsByWidget.put(widgetId, address_key);
    }

    /**
     * Persisted like the address map, so it outlives the process, unlike the static collections
     * above.
     */
    public static void setLargeResolution(Context context, boolean largeResolution) {
        SharedPreference.setBoolean(context, "com.mivaro.weather.liveLARGE_RESOLUTION", largeResolution);
    }

    public static boolean isLargeResolution(Context context) {
        return SharedPreference.getBoolean(context, "com.mivaro.weather.liveLARGE_RESOLUTION", false);
    }
}
