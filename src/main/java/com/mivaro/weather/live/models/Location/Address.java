package com.mivaro.weather.live.models.Location;

import java.io.Serializable;

/**
 * A place the app shows weather for: one geocode result (formatted_address, geometry), plus
 * whether it is the current location or the ad placeholder page.
 */
public class Address implements Serializable {
    private String formatted_address;
    private Geometry geometry;
    /**
     * False by default. Only places marked as the current location set it.
     */
    public boolean isCurrentAddress;
    private boolean isAdView;

    public Address() {
    }

    /**
     * Used for the ad page. No geometry is set here, so getGeometry() returns null for it.
     */
    public Address(String name, boolean isAdView) {
        this.formatted_address = name;
        this.isAdView = isAdView;
    }

    public String getFormatted_address() {
        return formatted_address;
    }

    public void setFormatted_address(String formatted_address) {
        this.formatted_address = formatted_address;
    }

    /**
     * Null for an ad page, or until setGeometry is called.
     */
    public Geometry getGeometry() {
        return geometry;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    public boolean isAdView() {
        return isAdView;
    }
}
