/*
 * Reads and writes the location and forecast data the screens share. Places come from the default
 * preferences: getAddressList puts the current-location address first when it is stored and the
 * switch is on, then the saved places. Forecasts are stored as Gson JSON in two private preference
 * files. Whole forecasts sit under their key and hourly ones under the key plus the day's time;
 * clearOldDataOfHourlyWeather prunes the hourly file by that time.
 */
package com.mivaro.weather.live.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mivaro.weather.live.models.FamousCity;
import com.mivaro.weather.live.models.Location.Address;
import com.mivaro.weather.live.models.weather.WeatherEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * The places the pager shows, the current-location address, the forecast caches (by "lat,lng",
 * and the hourly ones by time in seconds) and the famous cities.
 */
public class ApplicationModules {
    public static final boolean IS_NEED_UPDATE_CURRENT = true;
    /**
     * Created eagerly; the instance methods keep no state of their own.
     */
    private static final ApplicationModules instance = new ApplicationModules();

    public static ApplicationModules getInstants() {
        return instance;
    }

    public static List<Address> getAddressList(Context context) {
        List<Address> list = new ArrayList<>();
        Address current = getCurrentAddress(context);
        // The current address comes first, so while the switch is on, pager positions run one
        // ahead of MyLocationActivity's saved list.
        if (current != null && PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context)) {
            list.add(current);
        }
        list.addAll(Preference.getAddressList(context));
        return list;
    }

    public static Address getCurrentAddress(Context context) {
        // A new object is read on every call, so isCurrentAddress is set here rather than stored.
        Address address = PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", new TypeToken<Address>() {
        }.getType(), context);
        if (address != null) {
            address.isCurrentAddress = true;
        }
        return address;
    }

    public WeatherEntity getWeatherData(Context context, String key) {
        return read(context, "weather_data", key);
    }

    public void saveWeatherData(Context context, String key, WeatherEntity entity) {
        write(context, "weather_data", key, entity);
    }

    /** The hourly forecast of one place ("lat,lng") for the day that starts at time, keyed "lat,lng,time". */
    public WeatherEntity getHourlyWeatherData(Context context, String coordinates, long time) {
        return read(context, "hourly_weather_data", coordinates + "," + time);
    }

    public void saveHourlyWeatherData(Context context, String coordinates, String time, WeatherEntity entity) {
        write(context, "hourly_weather_data", coordinates + "," + time, entity);
    }

    /**
     * Drops the hourly forecasts of days that ended more than a day ago, reading the day's time
     * from the end of each key.
     */
    public void clearOldDataOfHourlyWeather(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("hourly_weather_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : prefs.getAll().keySet()) {
            // The tail after the last comma is the day's time in seconds. A day that started 48
            // hours ago is past the 24-hour limit of 86,400,000 ms and is removed; one that
            // started 20 hours ago stays. A tail that is not a number makes Long.parseLong throw
            // before apply.
            if (Long.parseLong(key.substring(key.lastIndexOf(',') + 1)) * 1000 < System.currentTimeMillis() - 24 * 60 * 60 * 1000) {
                editor.remove(key);
            }
        }
        // All removals are written once, after the loop.
        editor.apply();
    }

    public List<FamousCity> getFamousCities(Context context) {
        // Returns null when no list has been stored.
        return PreferenceHelper.getObjectSPR("KEY_FAMOUS_CITIES", new TypeToken<List<FamousCity>>() {
        }.getType(), context);
    }

    private WeatherEntity read(Context context, String name, String key) {
        String json = context.getSharedPreferences(name, Context.MODE_PRIVATE).getString(key, null);
        // Returns null when the key has never been written.
        return json == null ? null : new Gson().fromJson(json, WeatherEntity.class);
    }

    private void write(Context context, String name, String key, WeatherEntity entity) {
        context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putString(key, new Gson().toJson(entity)).apply();
    }
}
