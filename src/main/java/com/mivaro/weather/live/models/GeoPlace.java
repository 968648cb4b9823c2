package com.mivaro.weather.live.models;

/**
 * A resolved place name for coordinates rounded to "#.####", kept to answer later lookups.
 */
public class GeoPlace {
    /**
     * Kept as strings so that the "#.####" rounded text compares exactly with later lookups.
     */
    public String latitude;
    public String longitude;
    public String full_address_name;
    public String short_address_name;
}
