/*
 * Holds the Location of a geocode result, and is Serializable so an Address that holds it can be
 * serialized whole.
 */
package com.mivaro.weather.live.models.Location;

import java.io.Serializable;

/**
 * The "geometry" of a geocode result.
 */
public class Geometry implements Serializable {
    private Location location;

    public Geometry(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }
}
