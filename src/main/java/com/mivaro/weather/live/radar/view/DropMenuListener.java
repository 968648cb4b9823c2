/*
 * Receives the radar type whose menu tile was tapped.
 */
package com.mivaro.weather.live.radar.view;

import com.mivaro.weather.live.models.radar.RadarType;

public interface DropMenuListener {
  void onRadarTypeSelected(RadarType radarType);
}
