/*
 * Wraps the default SharedPreferences with the typed getters and setters the app uses, plus two
 * time gates for ads. Booleans and objects are both written through saveStringSPR. Objects are
 * stored as Gson JSON and read back by getObjectSPR with a Type the caller gives. Each ad gate
 * compares now with the time last saved for it, so saving the show time starts the wait again.
 */
package com.mivaro.weather.live.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * Typed get/save of the app's preferences, Gson objects and ad-frequency times. Booleans are kept
 * as the strings "true"/"false", so a flag saved as a string or a boolean reads back either way.
 */
public class PreferenceHelper {
    /**
     * Two minutes, 120,000 ms, between gift ads.
     */
    private static final long ADS_GIFT_INTERVAL = 2 * 60 * 1000;
    /**
     * Ten minutes, 600,000 ms, between OPA ads.
     */
    private static final long ADS_OPA_INTERVAL = 10 * 60 * 1000;

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean getBooleanSPR(String key, Context context) {
        return getBooleanSPR(key, context, false);
    }

    public static boolean getBooleanSPR(String key, Context context, boolean defValue) {
        String value = prefs(context).getString(key, null);
        // Only "true", in any letter case, reads as true; any other stored text is false, and
        // defValue is used only when the key is absent.
        return value == null ? defValue : Boolean.parseBoolean(value);
    }

    public static void saveBooleanSPR(String key, boolean value, Context context) {
        saveStringSPR(key, String.valueOf(value), context);
    }

    public static String getStringKey(String key, Context context) {
        // A missing key reads as the empty string, not null.
        return prefs(context).getString(key, "");
    }

    public static void saveStringSPR(String key, String value, Context context) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static void saveIntSPR(String key, int value, Context context) {
        // Same as setInt, with the arguments in another order.
        setInt(context, key, value);
    }

    public static int getInt(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static void setInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static <T> T getObjectSPR(String key, Type type, Context context) {
        String json = prefs(context).getString(key, null);
        // Returns null when the key is absent; otherwise the result is taken as whatever T the
        // caller expects, so type must match it.
        return json == null ? null : new Gson().fromJson(json, type);
    }

    public static void saveObjectSPR(Object object, String key, Context context) {
        saveStringSPR(key, new Gson().toJson(object), context);
    }

    public static boolean canShowAdsGift(Context context) {
        // A gate never saved reads 0, so the first check passes. If the time was saved 90 s ago,
        // 90,000 < 120,000 and the ad must wait.
        return System.currentTimeMillis() - prefs(context).getLong("KEY_TIME_SHOW_ADS_GIFT", 0) >= ADS_GIFT_INTERVAL;
    }

    public static void saveTimeShowAdsGift(Context context, long time) {
        // time should be on the System.currentTimeMillis() scale, since the gate subtracts it from
        // that.
        prefs(context).edit().putLong("KEY_TIME_SHOW_ADS_GIFT", time).apply();
    }

    public static boolean canShowAdsOPA(Context context) {
        return System.currentTimeMillis() - prefs(context).getLong("KEY_TIME_SHOW_ADS_OPA", 0) >= ADS_OPA_INTERVAL;
    }

    public static void saveTimeShowAdsOPA(Context context, long time) {
        prefs(context).edit().putLong("KEY_TIME_SHOW_ADS_OPA", time).apply();
    }

    public static void saveKeyWeatherDataCurAllChange(Context context, boolean value) {
        // Kept in string form, like every other flag here.
        saveBooleanSPR("KEY_WEATHER_DATA_CUR_ALL_CHANGE", value, context);
    }

    public static boolean isLockScreenEnable(Context context) {
        return getBooleanSPR("KEY_LOCK_SCREEN", context);
    }

    public static String getApiKeyFindLocation(Context context) {
        return getStringKey("KEY_API_KEY_FIND_LOCATION", context);
    }

    public static void saveApiKeyFindLocation(Context context, String apiKey) {
        saveStringSPR("KEY_API_KEY_FIND_LOCATION", apiKey, context);
    }

    public static String getRadarType(Context context) {
        return getStringKey("KEY_RADAR_TYPE", context);
    }

    public static void setRadarType(Context context, String type) {
        saveStringSPR("KEY_RADAR_TYPE", type, context);
    }
}
