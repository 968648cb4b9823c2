package com.mivaro.weather.live.helpers;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mivaro.weather.live.database.PreferenceHelper;
import com.mivaro.weather.live.models.FamousCity;
import com.mivaro.weather.live.models.GeoPlace;

import java.util.List;

/**
 * Stores the famous cities, the user's country, and the place names found for coordinates
 * (rounded to "#.####") so a later lookup without a geocoder can answer.
 */
public class FamousCityLoader {

    /** json is a JSON array of {name, country, latitude, longitude}. */
    public static void saveFamousCities(Context context, String json) {
        // The anonymous TypeToken keeps the List<FamousCity> element type for Gson.
        List<FamousCity> cities = new Gson().fromJson(json, new TypeToken<List<FamousCity>>() {
        }.getType());
        PreferenceHelper.saveObjectSPR(cities, "KEY_FAMOUS_CITIES", context);
    }

    public static void saveCountry(Context context, String country) {
        PreferenceHelper.saveStringSPR("KEY_COUNTRY", country, context);
    }

    public static void saveGeoPlace(Context context, GeoPlace place) {
        // The key holds the coordinates as written here, so a lookup must use the same text. For
        // example, "10.7769" and "106.7009" give "KEY_GEO_PLACE_10.7769,106.7009".
        PreferenceHelper.saveObjectSPR(place, "KEY_GEO_PLACE_" + place.latitude + "," + place.longitude, context);
    }

    public static GeoPlace findGeoPlace(Context context, String latitude, String longitude) {
        // A coordinate written differently, such as "10.77" against "10.7700", misses the saved
        // place.
        return PreferenceHelper.getObjectSPR("KEY_GEO_PLACE_" + latitude + "," + longitude, GeoPlace.class, context);
    }
}
