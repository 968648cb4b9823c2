package com.mivaro.weather.live.helpers;

/**
 * ISO-2 country codes, compared with the IP lookup's country_code to preset the units.
 */
public class CountryCodes {
    /** Countries that use °F. */
    public static final String[] FAHRENHEIT_COUNTRIES = {"US", "BS", "BZ", "KY", "PW", "LR"};
    /** Countries that give wind speed in mph. */
    public static final String[] MPH_COUNTRIES = {"US", "GB", "LR", "MM"};
}
