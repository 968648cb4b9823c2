package com.mivaro.weather.live;

/**
 * Class that holds feature flags.
 */

public final class FeatureFlags {

    /**
     * Each flag is parsed from a string literal, so its value is fixed per build.
     */
    public static final boolean featureOne = Boolean.parseBoolean("false");
    public static final boolean featureTwo = Boolean.parseBoolean("false");
    public static final boolean featureThree = Boolean.parseBoolean("true");
    public static final boolean featureFour = Boolean.parseBoolean("false");

}
