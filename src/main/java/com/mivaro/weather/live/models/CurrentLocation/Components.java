package com.mivaro.weather.live.models.CurrentLocation;

import java.util.List;

/**
 * One address component of a geocode result.
 */
public class Components {
    public String long_name;
    public String short_name;
    /**
     * types stays null when absent, because no default list is created.
     */
    public List<String> types;
}
