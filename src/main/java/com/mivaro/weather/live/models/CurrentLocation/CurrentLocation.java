package com.mivaro.weather.live.models.CurrentLocation;

import java.util.List;

/**
 * The geocode answer: its list of results.
 */
public class CurrentLocation {
    private List<AddressLocation> results;

    /**
     * Returns the list reference itself, or null if no results were filled in.
     */
    public List<AddressLocation> getResults() {
        return results;
    }
}
