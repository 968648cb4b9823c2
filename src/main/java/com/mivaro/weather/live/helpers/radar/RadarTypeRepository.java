/*
 * Builds the radar overlay list by walking RadarLayerUtils.TYPES in order, pairing each type name
 * with its localized title from RadarLayerUtils.getTitle and the plain and active icons at the
 * same index.
 */
package com.mivaro.weather.live.helpers.radar;

import android.content.Context;

import com.mivaro.weather.live.R;
import com.mivaro.weather.live.models.radar.RadarType;

import java.util.ArrayList;
import java.util.List;

/**
 * The radar types for the drop menu, in RadarLayerUtils' order.
 */
public class RadarTypeRepository {
    /**
     * Parallel to RadarLayerUtils.TYPES and ICONS_ACTIVE: entry i must be the icon for TYPES[i],
     * and each array needs at least TYPES.length entries or getRadarTypes throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final int[] ICONS = {R.drawable.ic_radar_radar, R.drawable.ic_radar_rain, R.drawable.ic_radar_wind,
            R.drawable.ic_radar_temperature, R.drawable.ic_radar_clouds, R.drawable.ic_radar_pressure};
    private static final int[] ICONS_ACTIVE = {R.drawable.ic_radar_radar_active, R.drawable.ic_radar_rain_active,
            R.drawable.ic_radar_wind_active, R.drawable.ic_radar_temperature_active, R.drawable.ic_radar_clouds_active,
            R.drawable.ic_radar_pressure_active};

    public static List<RadarType> getRadarTypes(Context context) {
        List<RadarType> types = new ArrayList<>();
        for (int i = 0; i < RadarLayerUtils.TYPES.length; i++) {
            String type = RadarLayerUtils.TYPES[i];
            types.add(new RadarType(RadarLayerUtils.getTitle(context, type), type, ICONS[i], ICONS_ACTIVE[i]));
        }
        return types;
    }
}
