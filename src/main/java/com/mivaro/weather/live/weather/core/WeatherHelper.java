/*
 * Stores the BaseWeatherFragment it is created with in a final field, so each helper stays tied to
 * exactly one weather screen.
 */
package com.mivaro.weather.live.weather.core;

import com.mivaro.weather.live.fragments.BaseWeatherFragment;

/**
 * Helper bound to one weather screen.
 */
public class WeatherHelper {
    private final BaseWeatherFragment fragment;

    public WeatherHelper(BaseWeatherFragment fragment) {
        this.fragment = fragment;
    }
}
