package com.mivaro.weather.live.models.CurrentLocation;

import com.mivaro.weather.live.models.Location.Geometry;

import java.util.ArrayList;

/**
 * One geocode result: its formatted address, address components and geometry.
 */
public class AddressLocation {
    /**
     * No constructor sets these fields, so each one stays null until it is filled from the geocode
     * answer.
     */
    private String formatted_address;
    public ArrayList<Components> address_components;
    private Geometry geometry;

    public String getFormatted_address() {
        return formatted_address;
    }

    /**
     * Returns the field as it is, which is null when the result carried no geometry.
     */
    public Geometry getGeometry() {
        return geometry;
    }
}
