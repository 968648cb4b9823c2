/*
 * Callback that receives the radar type chosen by the user.
 */
package com.mivaro.weather.live.radar;

import com.mivaro.weather.live.models.radar.RadarType;

public interface RadarTypeListener {
  void onRadarTypeSelected(RadarType radarType);
}
