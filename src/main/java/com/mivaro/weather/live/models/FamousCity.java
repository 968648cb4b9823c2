package com.mivaro.weather.live.models;

/**
 * A well-known city from the bundled "Famous_Cities" list.
 */
public class FamousCity {
    public String name;
    public String country;
    /**
     * If left unfilled, both stay 0.0, which still reads as a valid point.
     */
    public double latitude;
    public double longitude;
}
