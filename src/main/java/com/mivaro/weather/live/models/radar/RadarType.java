package com.mivaro.weather.live.models.radar;

/**
 * A radar overlay: its title, type name and menu icons.
 */
public class RadarType {
    public String title;
    public String type;
    /**
     * Both are drawable resource ids taken from RadarTypeRepository's arrays.
     */
    public int icon;
    public int iconActive;

    public RadarType(String title, String type, int icon, int iconActive) {
        this.title = title;
        this.type = type;
        this.icon = icon;
        this.iconActive = iconActive;
    }
}
