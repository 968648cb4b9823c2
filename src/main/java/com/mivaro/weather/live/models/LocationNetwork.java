package com.mivaro.weather.live.models;

/**
 * The IP lookup answer: the caller's city, country and coordinates.
 */
public class LocationNetwork {
    private String city;
    private String country;
    /**
     * Public with no getter, unlike the other fields.
     */
    public String country_code;
    private double latitude;
    private double longitude;

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    /**
     * Both coordinates read 0.0 rather than null when the answer lacked them.
     */
    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
