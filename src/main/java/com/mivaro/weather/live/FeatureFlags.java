/*
 * Fixed boolean switches parsed once at class load from string literals; only adsEnabled comes out
 * true, the other three false.
 */
package com.mivaro.weather.live;

/**
 * Class that holds feature flags.
 */

public final class FeatureFlags {

    public static final boolean debugMode = Boolean.parseBoolean("false");
    public static final boolean isFullVersion = Boolean.parseBoolean("false");
    public static final boolean adsEnabled = Boolean.parseBoolean("true");
    public static final boolean featureFour = Boolean.parseBoolean("false");

}
