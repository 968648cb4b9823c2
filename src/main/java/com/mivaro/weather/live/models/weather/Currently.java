/*
 * Holds one forecast's current conditions as private fields with getters only and no logic. There
 * are no setters or field-filling constructor, so values arrive through a deserializer that fills
 * fields by name. Renaming a field would leave it at its default (0, or null for Strings).
 */
package com.mivaro.weather.live.models.weather;

/**
 * The forecast's "currently" block (°F, mph, inches, hPa; time in seconds).
 */
public class Currently {
    /**
     * Seconds, not milliseconds: multiply by 1000 before handing it to Java or Android date APIs
     * that take milliseconds.
     */
    private long time;
    private String summary;
    private String icon;
    private double precipIntensity;
    /**
     * A String, unlike the other numeric readings, so callers must parse it before any arithmetic
     * and handle null when the key is absent.
     */
    private String precipProbability;
    private String precipType;
    private double temperature;
    private double apparentTemperature;
    private double dewPoint;
    private double humidity;
    private double pressure;
    private double windSpeed;
    private double windBearing;
    private double cloudCover;
    private double uvIndex;

    public long getTime() { return time; }
    public String getSummary() { return summary; }
    public String getIcon() { return icon; }
    public double getPrecipIntensity() { return precipIntensity; }
    public String getPrecipProbability() { return precipProbability; }
    public String getPrecipType() { return precipType; }
    public double getTemperature() { return temperature; }
    public double getApparentTemperature() { return apparentTemperature; }
    public double getDewPoint() { return dewPoint; }
    public double getHumidity() { return humidity; }
    public double getPressure() { return pressure; }
    public double getWindSpeed() { return windSpeed; }
    public double getWindBearing() { return windBearing; }
    public double getCloudCover() { return cloudCover; }
    public double getUvIndex() { return uvIndex; }
}
